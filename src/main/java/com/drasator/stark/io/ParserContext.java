package com.drasator.stark.io;

/**
 * The state of a parser over one document.
 */
public class ParserContext {

	/**
	 * The kinds of syntax error a parser reports.
	 */
	public enum ParseError {
		/**
		 * Renaming a constant changes its name() and breaks references to it.
		 */
		InvalidIRI,
		Invalid_IRI_Escapes,
		Invalid_BNode_Start,
		Invalid_Number,
		INVALID_STRING_ENCODING
	}
}
