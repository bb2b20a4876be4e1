package com.drasator.stark;

import java.util.Optional;

/**
 * A literal: a label with either a language tag (datatype rdf:langString) or a datatype.
 */
public interface Literal extends Value {

	String label();

	Optional<String> lang();

	/**
	 * The datatype among those known to {@link Datatype}, {@link Datatype#OTHER} for any other.
	 */
	Datatype datatype();

	IRI datatypeIRI();

	/**
	 * True for every literal from Values.literal(label, lang), whose datatype is rdf:langString.
	 */
	static boolean isLanguageLiteral(final Literal theLiteral) {
		return theLiteral.lang().isPresent();
	}
}
