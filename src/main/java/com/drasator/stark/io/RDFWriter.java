package com.drasator.stark.io;

/**
 * A handler that writes what it is given in an RDF format.
 */
public interface RDFWriter extends RDFHandler {

	void comment(String theComment);

	/**
	 * The format written, which also gives the charset of the output.
	 */
	RDFFormat format();
}
