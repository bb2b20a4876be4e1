/*
 * Writes RDF statements as N-Quads text, one line per statement: subject, predicate, object, a
 * graph term unless the context is the default graph, then " .". Each term is rendered by
 * NTWriter.serialize, with the XSD string option passed through. Text goes through a character
 * writer in the format's charset and is flushed only in end(), so callers must call end() or
 * buffered text may never reach the stream. The nested factory builds writers for this format.
 */
package com.drasator.stark.io.nquads;

import com.selrobex.common.base.Options;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.ntriples.NTWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Writer implementation for the N-Quads W3C format for writing
 * {@link com.drasator.stark.Statement statements}. This implementation
 * <b>does not</b> support namespaces. Any call to
 * {@link #namespace(String, String)} will result in a no-op.
 */
public final class NQuadsWriter implements RDFWriter {

	private final Writer mWriter;
	private final Options mOptions;

	NQuadsWriter(OutputStream theWriter, Options theOptions) {
		// format() only returns a constant, so calling it here, before mOptions is assigned, does
		// not depend on object state.
		mWriter = new OutputStreamWriter(theWriter, format().charset());
		mOptions = theOptions;
	}

	@Override
	public void comment(@Nonnull final String theComment) {
		try {
			// Each comment becomes its own line starting with "# ".
			mWriter.write("# ");
			mWriter.write(theComment);
			mWriter.write(System.lineSeparator());
		}
		catch (IOException e) {
			throw new WritingFailed("Failed while writing a comment", e);
		}
	}

	@Override
	public void start() {}

	@Override
	public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {}

	@Override
	public void handle(@Nonnull final Statement theStmt) {
		try {
			// N-Quads has no embedded statements, so, as in NTWriter, a statement holding one is skipped
			if (theStmt.subject() instanceof Statement || theStmt.object() instanceof Statement) {
				return;
			}
			serialize(theStmt.subject(), mWriter);
			mWriter.write(' ');
			serialize(theStmt.predicate(), mWriter);
			mWriter.write(' ');
			serialize(theStmt.object(), mWriter);

			// A statement in the default graph comes out as "<s> <p> <o> .", while one in a named
			// graph comes out as "<s> <p> <o> <g> .".
			if (!Values.isDefaultGraph(theStmt.context())) {
				mWriter.write(' ');
				serialize(theStmt.context(), mWriter);
			}

			mWriter.write(" .");
			mWriter.write(System.lineSeparator());
		}
		catch (IOException e) {
			throw new WritingFailed("Failed writing statement", e);
		}
	}

	private void serialize(@Nonnull final Value theObj, final Writer theWriter) throws IOException {
		// The option is read on each term rather than stored, so terms of one statement all see
		// the same setting.
		NTWriter.serialize(theObj, mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL), theWriter);
	}

	@Override
	public void end() {
		try {
			// The writer is flushed but not closed, so the underlying stream stays open for the
			// caller.
			mWriter.flush();
		}
		catch (IOException e) {
			throw new WritingFailed("Unable to flush output after writing is complete", e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return {@link RDFFormats#NQUADS}
	 */
	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.NQUADS;
	}

	/**
	 * Implementation of the {@link RDFWriterFactory} interface for {@link NQuadsWriter}
	 * instances.
	 */
	public static final class NQuadsWriterFactory implements RDFWriterFactory {

		@Nonnull
		@Override
		public RDFFormat format() {
			return RDFFormats.NQUADS;
		}

		@Nonnull
		@Override
		public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
			// Each call wraps the given stream in a new writer with its own buffer.
			return new NQuadsWriter(theStream, theOptions);
		}
	}
}
