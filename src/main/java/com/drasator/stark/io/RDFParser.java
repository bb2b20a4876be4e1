package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;

public interface RDFParser {

	RDFFormat format();

	/**
	 * Reads a document from the stream and passes its contents to the handler.
	 *
	 * @throws InvalidRDF if the document is not valid in this format
	 */
	void parse(InputStream theStream, RDFHandler theHandler, Options theOptions) throws IOException;

	/**
	 * Parses with the default options.
	 */
	default void parse(final InputStream theStream, final RDFHandler theHandler) throws IOException {
		// Any base IRI or strict line handling must come through the three-argument form; see
		// ParserOptions.
		parse(theStream, theHandler, Options.create());
	}
}
