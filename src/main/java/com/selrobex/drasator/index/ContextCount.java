package com.selrobex.drasator.index;

/**
 * The number of quads in a context. Ordered by context.
 */
public interface ContextCount extends Comparable<ContextCount> {
	long getContext();

	long getCount();
}
