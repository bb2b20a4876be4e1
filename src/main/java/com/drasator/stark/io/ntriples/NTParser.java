package com.drasator.stark.io.ntriples;

import com.selrobex.common.base.Options;
import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RDF parser that operates on the N-Triples format
 */
public class NTParser implements RDFParser {

	protected static final Logger LOGGER = LoggerFactory.getLogger(NTParser.class);

	public NTParser() {

	}

	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.NTRIPLES;
	}

	/**
	 * Decodes the stream with the N-Triples charset and calls start before, and end after, the
	 * statements. End is skipped if parsing throws.
	 */
	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theRDFHandler, @Nonnull final Options theOptions) throws IOException {
		final IOParserContext aContext = new IOParserContext(new InputStreamReader(theStream, RDFFormats.NTRIPLES.charset()), theRDFHandler, theOptions);

		theRDFHandler.start();

		int c = aContext.readCodePoint();

		c = skipWhitespace(aContext, c);

		// Each pass starts on the first non-blank character of a line. Comment and empty lines are
		// consumed whole, and anything else must be one triple.
		while (c != -1) {
			if (c == '#') {
				c = skipLine(c, aContext);
			}
			else if (c == '\r' || c == '\n') {
				// Empty line, do nothing
				c = skipLine(c, aContext);
			}
			else {
				c = parseTriple(aContext, c);
			}

			c = skipWhitespace(aContext, c);
		}

		theRDFHandler.end();
	}

	/**
	 * Parses one triple and always returns the first character of the next line. Unless
	 * FAIL_ON_INVALID_LINES is set, an InvalidRDF error logs a warning and drops the line, and no
	 * statement is reported for it. A part that fails on a character it has read pushes it back,
	 * so the line break that may end the failed line is not skipped past.
	 */
	private int parseTriple(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {

		int c = theChar;

		boolean ignoredAnError = false;

		try {
			c = parseSubject(theContext, c);
			c = skipWhitespace(theContext, c);
			c = parsePredicate(theContext, c);
			c = skipWhitespace(theContext, c);
			c = parseObject(theContext, c);
			c = skipWhitespace(theContext, c);

			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else if (c != '.') {
				throw theContext.error("Expected '.', found: " + new String(Character.toChars(c)));
			}

			// Anything after the '.' other than spaces, tabs or a comment makes the whole line
			// invalid.
			c = assertLineTerminates(theContext);
		}
		catch (final InvalidRDF e) {
			if (theContext.is(ParserOptions.FAIL_ON_INVALID_LINES)) {
				throw e;
			}
			LOGGER.warn("Skipping triple: {}", e.getMessage());
			ignoredAnError = true;
		}

		// This consumes the trailing comment and the line break. After an error it skips whatever
		// remains of the failed line.
		c = skipLine(c, theContext);

		if (!ignoredAnError) {
			theContext.reportStatement();
		}

		// Runs on both paths so fields from a failed or finished line never carry into the next
		// one.
		theContext.resetStatement();

		return c;
	}

	/**
	 * Parses the subject from the supplied input.  c should already be set to the first character of the subject
	 * @param theContext the current parser context
	 * @param theChar the character to start reading at
	 * @return the first character after the subject
	 * @throws IOException If an I/O error occurred while data was read from the InputStream.
	 */
	protected int parseSubject(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
		int c = theChar;

		// Peeking without consuming tells "<<", which starts an embedded triple, apart from "<",
		// which starts a plain IRI.
		final int next = theContext.peekCodePoint();

		final StringBuilder sb = theContext.resetSB();

		// First, check for an embedded triple
		if (c == '<' && next == '<') {
			// Skip over the second <
			theContext.readCodePoint();
			c = parseEmbeddedTriple(theContext, theContext.readCodePoint());
			c = skipWhitespace(theContext, c);
		}
		else if (c == '<') {
			c = parseUriRef(theContext, c, sb);

			try {
				theContext.mSubject = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
			}
			catch (final IllegalArgumentException theE) {
				throw theContext.error(theE.getMessage());
			}
		}
		else if (c == '_') {
			// Node ID
			c = parseNodeID(theContext, c, sb);
			theContext.mSubject = theContext.createBNode(sb.toString());
		}
		else {
			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else {
				throw theContext.error("Expected '<' or '_', found: " + new String(Character.toChars(c)));
			}
		}

		return c;
	}

	/**
	 * Fills the same subject, predicate and object fields as a normal triple, recursing for nested
	 * "<<" subjects. The enclosing statement's predicate and object overwrite them afterwards.
	 */
	private int parseEmbeddedTriple(IOParserContext theContext, int c) throws IOException {
		c = skipWhitespace(theContext, c);
		try {
			c = parseSubject(theContext, c);
			c = skipWhitespace(theContext, c);
			c = parsePredicate(theContext, c);
			c = skipWhitespace(theContext, c);
			c = parseObject(theContext, c);
			c = skipWhitespace(theContext, c);

			// Both characters of ">>" are verified: the current one, then the next one read.
			theContext.verifyCharacterOrFail(c, ">");
			c = theContext.verifyCharacterOrFail(">");

			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
		}
		catch (final InvalidRDF e) {
			if (theContext.is(ParserOptions.FAIL_ON_INVALID_LINES)) {
				throw e;
			}
			// Passed on so that parseTriple drops the whole line, which has no valid subject.
			theContext.unread(c);
			throw e;
		}

		// The embedded triple becomes the subject of the enclosing statement
		theContext.mSubject = theContext.currentStatement();
		// Reads past the second '>' so the caller gets the first character after the embedded
		// triple.
		return theContext.readCodePoint();
	}

	protected int parsePredicate(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {

		int c = theChar;

		final StringBuilder sb = theContext.resetSB();

		if (c == '<') {
			c = parseUriRef(theContext, c, sb);

			try {
				theContext.mPredicate = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
			}
			catch (final IllegalArgumentException theE) {
				throw theContext.error(theE.getMessage());
			}
		}
		else if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}
		else {
			throw theContext.error("Expected '<', found: " + new String(Character.toChars(c)));
		}

		return c;
	}

	protected int parseObject(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {

		int c = theChar;

		final StringBuilder sb = theContext.resetSB();

		if (c == '<') {

			c = parseUriRef(theContext, c, sb);

			try {
				theContext.mObject = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
			}
			catch (final IllegalArgumentException e) {
				throw theContext.error(e.getMessage());
			}

		}
		else if (c == '_') {
			// Node ID
			c = parseNodeID(theContext, c, sb);
			theContext.mObject = theContext.createBNode(sb.toString());

		}
		else if (c == '"') {
			// Literal

			final StringBuilder lang = theContext.langBuffer();
			final StringBuilder datatype = theContext.datatypeBuffer();

			c = parseLiteral(theContext, c, sb, lang, datatype);

			try {
				// An empty lang or datatype buffer becomes null, giving a literal with neither.
				theContext.mObject = theContext.createLiteral(NTriplesUtil.unescapeString(sb.toString()), lang.length() > 0 ? lang.toString() : null,
				                                              datatype.length() > 0 ? Values.iri(datatype.toString()) : null);
			}
			catch (final IllegalArgumentException e) {
				throw theContext.error(e.getMessage());
			}

		}
		else {
			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else {
				throw theContext.error("Expected '<', '_' or '\"', found: " + new String(Character.toChars(c)) + "");
			}
		}
		return c;
	}

	/**
	 * Collects the raw text between '<' and '>' into uriRef and returns the character after '>'.
	 * Spaces are rejected. A backslash must be followed by 'u' or 'U', and both characters are
	 * kept for later unescaping.
	 */
	protected int parseUriRef(@Nonnull final IOParserContext theContext, final int theChar, final StringBuilder uriRef) throws IOException {

		int c = theChar;

		if (c != '<') {
			throw theContext.error("Supplied char should be a '<', is: " + new String(Character.toChars(c)));
		}

		// Read up to the next '>' character
		c = theContext.readCodePoint();

		while (c != '>') {
			if (c == -1) {
				// Unexpected end of file
				throw theContext.error("Unexpected end of file");
			}
			else if (c == ' ') {
				throw theContext.error("IRI included an unencoded space: " + new String(Character.toChars(c)));
			}

			uriRef.appendCodePoint(c);
			if (c == '\\') {
				if ((c = theContext.readCodePoint()) == -1) {
					// Unexpected end of file
					throw theContext.error("Unexpected end of file");
				}
				else if (c != 'u' && c != 'U') {
					throw theContext.error("IRI includes string escapes: '\\" + c + "'");
				}
				uriRef.appendCodePoint(c);
			}

			c = theContext.readCodePoint();
		}

		return theContext.readCodePoint();
	}

	/**
	 * Parses a node ID, c is assumed to point to the first '_' character.
	 *
	 * @param theContext the current parser context
	 * @param c        the character to start with
	 * @param name     the StringBuilder to write the node ID to
	 * @return the last character that was read from reader.
	 * @throws IOException  If an I/O error occurred while data was read from the InputStream.
	 * @throws InvalidRDF If the node ID was invalid.
	 */
	protected int parseNodeID(@Nonnull final IOParserContext theContext, int c, @Nonnull StringBuilder name) throws IOException {

		if (c != '_') {
			throw theContext.error("Supplied char should be a '_', is: " + new String(Character.toChars(c)));
		}

		// Read the next character to see if it's a ':'
		c = theContext.readCodePoint();

		if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}
		else if (c != ':') {
			theContext.unread(c);
			throw theContext.error("Expected ':', found: " + new String(Character.toChars(c)));
		}

		// Read the first letter of the ID
		c = theContext.readCodePoint();

		if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}

		if (!NTriplesUtil.isStartingBnodeLabelChar(c)) {
			theContext.unread(c);
			throw theContext.error("Expected bnode label to start with a letter, number or underscore, found: " + new String(Character.toChars(c)));
		}

		name.appendCodePoint(c);

		// Read all following letter and numbers, they are part of the name
		c = theContext.readCodePoint();

		// A '.' belongs to the label only if another label character follows it. For "_:b1 ." and
		// "_:b1." alike the label is "b1", and the '.' is left to end the triple.
		while (c != -1 && NTriplesUtil.isBnodeLabelChar(c)) {
			if (c == '.') {
				final int next = theContext.peekCodePoint();
				if (!NTriplesUtil.isBnodeLabelChar(next)) {
					break;
				}
			}
			name.appendCodePoint(c);
			c = theContext.readCodePoint();
		}
		return c;
	}

	/**
	 * Parses the supplied input stream for a literal.  The first character of the
	 * literal is assumed to be in the c char
	 *
	 * @param theContext  the current parser context
	 * @param theChar     the character to start parsing with
	 * @param value    a string builder to write the literal to
	 * @param lang     a string builder to write the language to
	 * @param datatype a string builder to write the IRI to
	 * @return the last character read from reader
	 * @throws IOException  If an I/O error occurred while data was read from the InputStream.
	 * @throws InvalidRDF If the literal is invalid.
	 */
	private int parseLiteral(@Nonnull final IOParserContext theContext, int theChar, @Nonnull StringBuilder value, @Nonnull StringBuilder lang, @Nonnull StringBuilder datatype)
		throws IOException {

		int c = theChar;

		if (c != '\"') {
			throw theContext.error("Supplied char should be a '\"', is: " + c);
		}

		// Read up to the next '"' character
		c = theContext.readCodePoint();

		// A backslash and its following character are kept raw, so an escaped quote does not close
		// the literal. The escapes are decoded in parseObject.
		while (c != '\"') {
			if (c == -1) {
				// Unexpected end of file
				throw theContext.error("Unexpected end of file");
			}

			value.appendCodePoint(c);
			if (c == '\\') {
				if ((c = theContext.readCodePoint()) == -1) {
					// Unexpected end of file
					throw theContext.error("Unexpected end of file");
				}

				value.appendCodePoint(c);
			}

			c = theContext.readCodePoint();
		}

		// c is now the quote character that marked the end of the literal, read on to see if
		// it ends with a @ or ^^.  Otherwise we assume it's an ending quote.
		c = theContext.readCodePoint();

		if (c == '@') {
			// Language
			c = theContext.readCodePoint();
			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			if (!NTriplesUtil.isLetter(c)) {
				theContext.unread(c);
				throw theContext.error("Expected a letter, found: " + new String(Character.toChars(c)));
			}

			// The tag ends at '.', '^', space, tab or end of file. For "\"chat\"@fr ." the tag is
			// "fr".
			while (c != -1 && c != '.' && c != '^' && c != ' ' && c != '\t') {
				lang.appendCodePoint(c);
				c = theContext.readCodePoint();
			}
		}
		else if (c == '^') {
			// Datatype
			c = theContext.readCodePoint();
			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else if (c != '^') {
				theContext.unread(c);
				throw theContext.error("Expected '^', found: " + new String(Character.toChars(c)));
			}

			// The datatype has to be an IRI in angle brackets, directly after "^^".
			c = theContext.readCodePoint();
			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else if (c != '<') {
				theContext.unread(c);
				throw theContext.error("Expected '<', found: " + new String(Character.toChars(c)));
			}

			c = parseUriRef(theContext, c, datatype);
		}

		return c;
	}

	/**
	 * Asserts that the contents of the supplied input stream is followed by any
	 * number of whitespaces or commentlines or the end of the file.
	 * @param theContext the current parser context
	 * @throws IOException  If an I/O error occurred while data was read from the InputStream.
	 * @throws InvalidRDF If a non-whitespace is encountered.
	 */
	protected int assertLineTerminates(@Nonnull final IOParserContext theContext) throws IOException {
		// Returns the '#', line break or -1 that ends the line, which the caller then consumes
		// with skipLine.
		int c = theContext.readCodePoint();

		c = skipWhitespace(theContext, c);

		if (c != '#' && c != -1 && c != '\r' && c != '\n') {
			throw theContext.error("Content after '.' is not allowed");
		}
		return c;
	}

	/**
	 * Unlike skipLine, this leaves the line break unread and does not change the line number.
	 */
	protected int skipToEndOfLine(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
		int c = theChar;
		while (c != -1 && c != '\r' && c != '\n') {
			c = theContext.readCodePoint();
		}
		return c;
	}

	/**
	 * Skips all content from the input stream until the end of the line is reached.
	 * @param theChar the character to start reading at
	 * @param theContext the current parser context
	 * @throws IOException  If an I/O error occurred while data was read from the InputStream.
	 */
	protected int skipLine(int theChar, @Nonnull final IOParserContext theContext) throws IOException {

		int c = theChar;
		while (c != -1 && c != '\n' && c != '\r') {
			c = theContext.readCodePoint();
		}

		// "\n", "\r" and "\r\n" each count as one line break, so the line number rises once. At
		// end of file it does not change.
		if (c == '\n') {
			// Skip past the newline to the second character
			c = theContext.readCodePoint();
			theContext.mLineNumber++;
		}
		else if (c == '\r') {
			// Skip past the newline to the second character
			c = theContext.readCodePoint();
			if (c == '\n') {
				// Skip past the linefeed to the second character
				c = theContext.readCodePoint();
			}
			theContext.mLineNumber++;
		}

		return c;
	}


	/**
	 * Skips all whitespaces (space, tab, ...) in the supplied input stream.
	 * @param theContext the current parser context
	 * @param theChar    the first character to start reading at
	 * @return theChar the first character that is not a whitespace
	 * @throws IOException If an I/O error occurred while data was read from the InputStream.
	 */
	protected int skipWhitespace(@Nonnull final IOParserContext theContext, int theChar) throws IOException {
		int c = theChar;
		// Only spaces and tabs are skipped. Line breaks stay visible because they end triples.
		while (c == ' ' || c == '\t') {
			c = theContext.readCodePoint();
		}

		return c;
	}
}
