package com.drasator.stark;

/**
 * A prefix bound to a namespace IRI.
 */
public interface Namespace {

	String prefix();

	String iri();

	/**
	 * Throws NullPointerException if either argument is null.
	 */
	static Namespace of(final String thePrefix, final String theIRI) {
		return new Values.NamespaceImpl(thePrefix, theIRI);
	}
}
