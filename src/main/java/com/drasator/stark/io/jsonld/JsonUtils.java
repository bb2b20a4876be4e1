/*
 * Wraps jsonld-java's JSON reading and writing, and adds Jackson generators for writing JSON token
 * by token.
 */
package com.drasator.stark.io.jsonld;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * JSON reading and writing: jsonld-java's, plus a streaming generator.
 */
final class JsonUtils {

	/**
	 * One factory serves every generator; a Jackson factory may be shared once it is configured.
	 */
	private static final JsonFactory FACTORY = new JsonFactory();

	private JsonUtils() {
	}

	/**
	 * The delegate has the same simple name as this class, so it is named in full here and below.
	 */
	static Object fromInputStream(final InputStream theStream, final String theEncoding) throws IOException {
		return com.github.jsonldjava.utils.JsonUtils.fromInputStream(theStream, theEncoding);
	}

	static void write(final Writer theWriter, final Object theJson) throws IOException {
		com.github.jsonldjava.utils.JsonUtils.write(theWriter, theJson);
	}

	static void writePrettyPrint(final Writer theWriter, final Object theJson) throws IOException {
		com.github.jsonldjava.utils.JsonUtils.writePrettyPrint(theWriter, theJson);
	}

	/**
	 * Jackson buffers the generator's output, so it must be flushed or closed before the writer
	 * holds everything.
	 */
	static JsonGenerator createGenerator(final Writer theWriter) throws IOException {
		return FACTORY.createGenerator(theWriter);
	}
}
