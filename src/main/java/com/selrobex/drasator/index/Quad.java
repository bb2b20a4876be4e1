package com.selrobex.drasator.index;

/**
 * A quad of dictionary ids: x, y, z and context (subject, predicate, object and graph in the
 * canonical order).
 */
public interface Quad {
	long getX();

	long getY();

	long getZ();

	long getContext();
}
