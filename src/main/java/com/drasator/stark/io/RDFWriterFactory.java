/*
 * Makes writers of one format over an output stream, set up by options.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

public interface RDFWriterFactory {

	RDFFormat format();

	RDFWriter create(OutputStream theStream, Options theOptions);
}
