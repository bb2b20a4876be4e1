/*
 * Holds IRIs of the RDF vocabulary, each made by appending a local name to the namespace.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The RDF vocabulary.
 */
public final class RDF {

	/**
	 * Ends in '#', so a term's IRI is this string followed directly by its local name.
	 */
	private static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	public static final IRI TYPE = Values.iri(NAMESPACE + "type");

	/**
	 * FIRST, REST and NIL are the terms that build RDF lists.
	 */
	public static final IRI FIRST = Values.iri(NAMESPACE + "first");

	public static final IRI REST = Values.iri(NAMESPACE + "rest");

	public static final IRI NIL = Values.iri(NAMESPACE + "nil");

	private RDF() {
	}
}
