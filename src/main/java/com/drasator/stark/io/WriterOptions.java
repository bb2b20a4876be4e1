package com.drasator.stark.io;

import com.drasator.stark.Namespace;
import com.selrobex.common.base.Option;

import java.util.Collections;

/**
 * Keys share the "stark.io." prefix with ParserOptions; each option needs its own key.
 */
public final class WriterOptions {

	/**
	 * Whether xsd:string literals are written without their datatype. Default: true.
	 */
	public static final Option<Boolean> XSD_STRING_TO_PLAIN_LITERAL = Option.create("stark.io.xsdstringtoplainliteral", true);

	/**
	 * Whether output is laid out for reading (and, in Turtle, numbers and booleans written bare).
	 * Default: false.
	 */
	public static final Option<Boolean> PRETTY_PRINT = Option.create("stark.io.prettyprint", false);

	/**
	 * How many statements (or values of one subject) a writer buffers. Default: 10000.
	 */
	public static final Option<Integer> BUFFER_SIZE = Option.create("stark.io.buffersize", 10_000);

	/**
	 * Namespaces the writer knows before the document starts. Default: none.
	 */
	public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.io.namespaces", Collections.emptyList());

	/**
	 * Constants only; the private constructor keeps the class from being instantiated.
	 */
	private WriterOptions() {
	}
}
