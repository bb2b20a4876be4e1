/*
 * Holds XML Schema datatype IRIs, each made by appending the type name to a namespace ending in
 * '#'.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The XML Schema datatypes.
 */
public final class XSD {

	private static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema#";

	public static final IRI BOOLEAN = Values.iri(NAMESPACE + "boolean");

	public static final IRI DOUBLE = Values.iri(NAMESPACE + "double");

	private XSD() {
	}
}
