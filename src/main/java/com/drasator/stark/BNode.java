package com.drasator.stark;

/**
 * A blank node. Its {@link #toString()} is "_:" followed by its id.
 */
public interface BNode extends Resource {

	/**
	 * The id without the "_:" prefix; blank nodes with equal ids are equal.
	 */
	String id();
}
