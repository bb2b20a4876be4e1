package com.selrobex.drasator.index;

/**
 * The number of quads with a given x in a given context.
 */
public interface UnaryCount {
	long getX();

	long getContext();

	long getCount();
}
