/*
 * Writes RDF statements to an output stream as N-Triples text, encoded with the format's charset.
 * Each statement handled becomes one line: subject, predicate and object, separated by single
 * spaces and ended by " ." and the platform line separator. The static serialize overloads pick
 * the form for each value type and can be used without a writer instance. Nothing is written by
 * start or namespace, and end only flushes, so output can stay buffered in the stream writer until
 * end is called. The nested factory is how instances are created.
 */
package com.drasator.stark.io.ntriples;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

public final class NTWriter implements RDFWriter {

	/**
	 * The writer buffers encoded output, which only reaches the underlying stream on flush in end.
	 */
	private final OutputStreamWriter mWriter;
	private final Options mOptions;

	NTWriter(final OutputStream theWriter, final Options theOptions) {
		mOptions = theOptions;
		mWriter = new OutputStreamWriter(theWriter, format().charset());
	}

	@Override
	public void end() {
		try {
			mWriter.flush();
		} catch (final IOException e) {
			throw new WritingFailed("Unable to flush output after writing is complete", e);
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
	}

	@Override
	public void comment(@Nonnull final String theComment) {
		try {
			mWriter.write("# ");
			mWriter.write(theComment);
			mWriter.write("\n");
		}
		catch (final IOException e) {
			throw new WritingFailed("Failed while writing a comment", e);
		}
    }

	@Override
	public void handle(@Nonnull final Statement theStmt) {
		try {
			Resource aSubject = theStmt.subject();
			IRI aPredicate = theStmt.predicate();
			Value aObject = theStmt.object();
			// NT doesn't support embedded statements, we'll skip them
			if (aSubject instanceof Statement || aPredicate instanceof Statement || aObject instanceof Statement) {
				return;
			}
			serialize(aSubject, mWriter);
			mWriter.append(' ');
			serialize(aPredicate, mWriter);
			mWriter.append(' ');
			serialize(aObject, mWriter);
			mWriter.append(' ').append('.');

			mWriter.write(System.lineSeparator());
		}
		catch (final IOException e) {
			throw new WritingFailed("Failed writing statement", e);
		}
	}

	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.NTRIPLES;
	}

	private void serialize(@Nonnull final Value theObj, final Writer theWriter) throws IOException {
		// When the option is set, literals typed as xsd string are written without their datatype.
		serialize(theObj, mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL), theWriter);
	}

	/**
	 * A value that is neither an IRI, a blank node nor a literal produces no output at all.
	 */
	public static void serialize(@Nonnull final Value theObj, final boolean theSimplify, final Writer theWriter) throws IOException {
		if (theObj instanceof IRI) {
			serialize((IRI) theObj, theWriter);
		}
		else if (theObj instanceof BNode) {
			serialize((BNode) theObj, theWriter);
		}
		else if (theObj instanceof Literal) {
			serialize((Literal) theObj, theSimplify, theWriter);
		}
	}

	public static void serialize(@Nonnull final IRI theObj, final Writer theWriter) throws IOException {
		theWriter.write('<');
		// The IRI text is written as its toString returns it, with no escaping applied here.
		theWriter.write(theObj.toString());
		theWriter.write('>');
	}

	public static void serialize(@Nonnull final BNode theObj, Writer theWriter) throws IOException {
		final String nextId = theObj.id();
		theWriter.append("_:");

		// An empty id gets a label from the node's hash code, e.g. a hash code of 255 gives
		// "_:genidff".
		if (nextId.isEmpty()) {
			theWriter.append("genid");
			theWriter.append(Integer.toHexString(theObj.hashCode()));
		} else {
			// A first character that fails the letter test is written as hex after "genid" and
			// then again by the loop, e.g. "-x" gives "_:genid2d2dx".
			if (!NTriplesUtil.isLetter(nextId.charAt(0))) {
				theWriter.append("genid");
				theWriter.append(Integer.toHexString(nextId.charAt(0)));
			}
			for (int i = 0; i < nextId.length(); i++) {
				// If the character isn't a letter or number, convert it to hex and write it
				if (NTriplesUtil.isLetterOrNumber(nextId.charAt(i))) {
					theWriter.append(nextId.charAt(i));
				} else {
					theWriter.append(Integer.toHexString(nextId.charAt(i)));
				}
			}
		}
	}

	public static void serialize(@Nonnull final Literal theObj, final boolean theSimplify, final Writer theWriter) throws IOException {
		// The datatype is compared by reference with Datatype.STRING.
		final boolean ignoreDatatype = theObj.datatype() == Datatype.STRING && theSimplify;
		theWriter.append('"').append(NTriplesUtil.escapeString(theObj.label())).append('"');
		// A language tag wins, so a tagged literal never gets a datatype written.
		if (theObj.lang().isPresent()) {
			theWriter.append('@').append(theObj.lang().get());
		} else if (!ignoreDatatype) {
			theWriter.append('^').append('^');
			serialize(theObj.datatypeIRI(), theWriter);
		}
	}

	/**
	 * Each create call returns a new writer over the given stream and options.
	 */
	public static final class NTWriterFactory implements RDFWriterFactory {

		@Nonnull
		@Override
		public RDFFormat format() {
			return RDFFormats.NTRIPLES;
		}

		@Nonnull
		@Override
		public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
			return new NTWriter(theStream, theOptions);
		}
	}
}
