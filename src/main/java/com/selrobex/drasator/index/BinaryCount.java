package com.selrobex.drasator.index;

/**
 * The number of quads with a given x and y in a given context.
 */
public interface BinaryCount {
	long getX();

	long getY();

	long getContext();

	long getCount();
}
