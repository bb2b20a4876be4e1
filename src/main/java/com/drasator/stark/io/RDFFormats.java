/*
 * Names the RDF formats the io package uses, each paired with the charset its documents are read
 * and written in. All five use UTF-8.
 */
package com.drasator.stark.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class RDFFormats {

	public static final RDFFormat NTRIPLES = new Format("N-Triples", StandardCharsets.UTF_8);

	public static final RDFFormat NQUADS = new Format("N-Quads", StandardCharsets.UTF_8);

	public static final RDFFormat TURTLE = new Format("Turtle", StandardCharsets.UTF_8);

	/**
	 * Turtle, written with statements grouped by subject and blank nodes inlined.
	 */
	public static final RDFFormat PRETTY_TURTLE = new Format("Pretty Turtle", StandardCharsets.UTF_8);

	public static final RDFFormat JSONLD = new Format("JSON-LD", StandardCharsets.UTF_8);

	private RDFFormats() {
	}

	/**
	 * As a record it compares by name and charset, so the five constants are distinct from one
	 * another.
	 */
	private record Format(String name, Charset charset) implements RDFFormat {
		@Override
		public String toString() {
			// Shows only the format's name, such as "Turtle", rather than the record's default
			// field listing.
			return name;
		}
	}
}
