package com.drasator.stark.io;

/**
 * The input is not valid RDF in the format being parsed.
 */
public class InvalidRDF extends RuntimeException {

	private final int mLine;

	/**
	 * @param theLine the line of the error, -1 if not known
	 * @param theColumn the column of the error, -1 if not known
	 */
	public InvalidRDF(final String theMessage, final int theLine, final int theColumn) {
		super(theLine < 0 ? theMessage : theMessage + " [line " + theLine + (theColumn < 0 ? "" : ", column " + theColumn) + "]");
		mLine = theLine;
	}

	public int getLine() {
		return mLine;
	}
}
