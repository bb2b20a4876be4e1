package com.drasator.stark;

/**
 * An IRI. Its {@link #toString()} is the bare IRI.
 */
public interface IRI extends Resource {

	/**
	 * The IRI up to and including its last '#', '/' or ':'.
	 */
	String namespace();

	/**
	 * The IRI after its {@link #namespace()}.
	 */
	String localName();
}
