package com.selrobex.drasator.index;

/**
 * A {@link Quad} that can be changed in place, for reuse while scanning.
 */
public interface MutableQuad extends Quad {
	void setX(long theX);

	void setY(long theY);

	void setZ(long theZ);

	void setContext(long theContext);
}
