package com.drasator.stark.io;

import java.nio.charset.Charset;

/**
 * An RDF serialization format.
 */
public interface RDFFormat {

	/**
	 * The charset documents of this format are read and written in.
	 */
	Charset charset();
}
