/*
 * Reads Turtle text from a byte stream and passes each parsed statement to an RDFHandler,
 * including `<< s p o >>` subjects and `{ ... }` annotations that attach extra statements to a
 * triple. parse loops over top-level items. skipWSC peeks the next significant character, and
 * parseStatement chooses between a directive and a triples block. A recursive-descent chain
 * (parseTriples, parsePredicateObjectList, parseObjectList, parseObject, parseValue) then reads
 * the terms. The current subject, predicate and object live on the parser context. Nested
 * constructs such as collections and bracketed blank nodes save and restore them, and the context
 * also holds the edge-property buffer and its flag. Lookahead depends on the context's unread
 * pushback: most methods push back the first character they do not consume, so the next method
 * sees it.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.util.ASCIIUtil;
import com.drasator.stark.util.ParsedURI;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.io.input.BOMInputStream;

/**
 * RDFParser for Turtle.
 */
public class TurtleParser implements RDFParser {

	/**
	 * parse uses this format's charset to decode the input bytes.
	 */
	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.TURTLE;
	}

	/**
	 * Calls the handler's start, then parses top-level items until skipWSC reports end of input
	 * (-1), then calls end. An exception thrown while parsing a statement propagates and skips the
	 * call to end.
	 */
	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theHandler, @Nonnull Options theOptions) throws IOException {

		// BOMInputStream is given false, so a leading byte-order mark is dropped before the reader
		// decodes the text.
		final TurtleParserContext aContext = new TurtleParserContext(new InputStreamReader(new BOMInputStream(theStream, false), format().charset()), theHandler, theOptions);
		theHandler.start();

		// skipWSC pushes back the character it returns, so parseStatement still sees that
		// character as the start of the item.
		for (int c = skipWSC(aContext); c != -1; c = skipWSC(aContext)) {
			parseStatement(aContext);
		}

		theHandler.end();
	}

	/**
	 * The keywords are matched without the leading '@'; parseDirective decides whether case
	 * matters.
	 */
	private static final String BASE   = "base";
	private static final String PREFIX = "prefix";

	/**
	 * Appends one code point as UTF-16. A BMP value becomes one char, and a supplementary value
	 * such as 0x1F600 becomes a high/low surrogate pair. Anything beyond the valid code point
	 * range throws.
	 */
	private static void appendCodepoint(final StringBuilder dst, final int codePoint) {
		if (Character.isBmpCodePoint(codePoint)) {
			dst.append((char) codePoint);
		}
		else if (Character.isValidCodePoint(codePoint)) {
			dst.append(Character.highSurrogate(codePoint));
			dst.append(Character.lowSurrogate(codePoint));
		} else {
			throw new IllegalArgumentException("Invalid codepoint " + codePoint);
		}
	}

	protected void parseStatement(final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		final StringBuilder aBuffer = new StringBuilder(8);
		// The limit counts UTF-16 chars, so a supplementary code point uses two of the eight.
		do {
			int codePoint = theContext.readCodePoint();
			if (codePoint == -1 || TurtleUtil.isWhitespace(codePoint)) {
				// The terminating whitespace or -1 is pushed back, leaving it for skipWSC.
				theContext.unread(codePoint);
				break;
			}

			appendCodepoint(aBuffer, codePoint);
		}
		while (aBuffer.length() < 8);

		final String aDirective = aBuffer.toString();

		// A directive consumes its own arguments and, in '@' form, its '.', so only trailing
		// whitespace and comments remain to be skipped here.
		if (parseDirective(theContext, aDirective)) {
			skipWSC(theContext);
		}
		else {
			// Pushes back every character read into the word, so the triples parser sees the item
			// from its first character.
			theContext.unread(aDirective);
			parseTriples(theContext);

			skipWSC(theContext);
			theContext.verifyCharacterOrFail('.');
		}
	}

	/**
	 * Sets the context subject from one of three subject forms and then parses the
	 * predicate-object list against it. c2 is only peeked; it is used to recognise a "<<" pair
	 * without consuming the second '<'.
	 */
	protected void parseTriples(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		int c = theContext.readCodePoint();
		int c2 = theContext.peekCodePoint();

		// For "[]" the predicate-object list that follows is required. For "[ p o ]" the bracket
		// already carries properties, so a following list is optional (see the '.' check below).
		if (c == '[') { // An implicit blank node
			skipWSC(theContext);

			c = theContext.peekCodePoint();
			if (c == ']') {
				c = theContext.readCodePoint();
				theContext.mSubject = Values.bnode();
				skipWSC(theContext);
				parsePredicateObjectList(theContext);
			} else {
				// The bracket is pushed back because parseImplicitBlank expects to read the '['
				// itself; any whitespace skipped after it is read again there.
				theContext.unread('[');
				theContext.mSubject = parseImplicitBlank(theContext);
			}

			skipWSC(theContext);

			// if this is not the end of the statement, recurse into the list of predicate and objects, using the subject
			// parsed above
			c = theContext.peekCodePoint();
			// Only a '.' ends the statement here; anything else must start a predicate-object list
			// for the same blank-node subject.
			if (c != '.') {
				parsePredicateObjectList(theContext);
			}
		}
		else if (c == '<' && c2 == '<') {
			// Only the first '<' was consumed, so pushing it back restores "<<" for
			// parseEmbeddedTriple.
			theContext.unread(c);
			theContext.mSubject = parseEmbeddedTriple(theContext);
			skipWSC(theContext);
			parsePredicateObjectList(theContext);
		}
		else {
			theContext.unread(c);
			parseSubject(theContext);

			skipWSC(theContext);
			parsePredicateObjectList(theContext);
		}

		// Clears the per-statement state on the context once the whole subject block has been
		// read, so the next item starts from a fresh statement.
		theContext.resetStatement();
	}

	/**
	 * Reads `<< subject predicate object >>` and returns the context's current statement built
	 * from the three fields it sets. Nothing is reported to the handler here. It is called here
	 * only from parseTriples, and the Statement is used there as a subject Resource.
	 */
	protected Statement parseEmbeddedTriple(final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		theContext.verifyCharacterOrFail('<');
		theContext.verifyCharacterOrFail('<');
		skipWSC(theContext);
		// The subject, predicate and object fields are overwritten, so the caller must assign the
		// returned statement to mSubject afterwards.
		theContext.mSubject = parseSubjectResource(theContext);

		skipWSC(theContext);
		theContext.mPredicate = parsePredicate(theContext);

		skipWSC(theContext);
		theContext.mObject = parseValue(theContext);

		skipWSC(theContext);
		theContext.verifyCharacterOrFail('>');
		theContext.verifyCharacterOrFail('>');

		return theContext.currentStatement();
	}

	/**
	 * Parses "pred objects (; pred objects)*". The list may end with a trailing ';' before '.',
	 * ']' or '}', and repeated ';' are skipped. '}' ends an edge-property block opened in
	 * parsePredicateWithEdgeProperties.
	 */
	protected void parsePredicateObjectList(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		theContext.mPredicate = parsePredicateWithEdgeProperties(theContext);
		parseObjectList(theContext);
		while (skipWSC(theContext) == ';') {
			// skip ';'
			theContext.readCodePoint();
			int c = skipWSC(theContext);
			// The terminator is only peeked; the enclosing construct consumes it.
			if (c == '.' || c == ']' || c == '}') {
				// end of the predicate-object list function
				break;
			} else if (c == ';') {
				// empty predicate-object list
				continue;
			}

			theContext.mPredicate = parsePredicateWithEdgeProperties(theContext);
			parseObjectList(theContext);
		}
	}

	/**
	 * Reads a predicate and, when '{' follows, an edge-property block such as `:s :p { :q :r } :o
	 * .` With the flag set, parseObject buffers the block's statements in edgeProperties instead
	 * of reporting them. The predicate is returned so the caller can restore mPredicate, which the
	 * inner list overwrote.
	 */
	protected IRI parsePredicateWithEdgeProperties(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF {
		IRI predicate = parsePredicate(theContext);
		int next = skipWSC(theContext);
		if (next == '{') {
            // A second '{' inside a block is rejected, so edgeProperties only ever holds
            // statements from one level.
            if (theContext.parsingEdgeProperties) {
                throw theContext.error("Nested edge properties are not allowed");
            }

			theContext.parsingEdgeProperties = true;

			// Parse the predicate properties
			theContext.verifyCharacterOrFail('{');
			skipWSC(theContext);
			parsePredicateObjectList(theContext);
			theContext.verifyCharacterOrFail('}');
			// Move onto the object

			skipWSC(theContext);

			// The flag is cleared before the object is parsed, so that object reaches the
			// reporting path in parseObjectList.
			theContext.parsingEdgeProperties = false;
		}

		return predicate;
	}

	/**
	 * Treats a bare 'a' followed by whitespace as rdf:type. Otherwise both characters are pushed
	 * back, and a name such as "abc:x" is parsed as an ordinary value.
	 */
	protected IRI parsePredicate(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		int c1 = theContext.readCodePoint();

		if (c1 == 'a') {
			int c2 = theContext.readCodePoint();

			if (TurtleUtil.isWhitespace(c2)) {
				return RDF.TYPE;
			}
			else {
				theContext.unread(c2);
			}
		}
		theContext.unread(c1);

		// Any non-IRI value here, such as a literal or blank node, is rejected as a predicate.
		final Value predicate = parseValue(theContext);
		if (predicate instanceof IRI) {
			return (IRI) predicate;
		} else {
			throw theContext.error("Illegal predicate value: " + predicate);
		}
	}

	/**
	 * Parses one or more comma-separated objects for the current subject and predicate. After the
	 * list, any buffered edge properties are reported with the just-completed triple as their
	 * subject.
	 */
	protected void parseObjectList(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		parseObject(theContext);

		while (skipWSC(theContext) == ',') {
			// A pending edge-property buffer allows only one object, because the buffer is emptied
			// after the list. This also applies to a comma inside the block, where the first
			// buffered statement already makes the buffer non-empty.
			if (!theContext.edgeProperties.isEmpty()) {
				throw theContext.error("Object lists cannot be used with edge properties on predicate " + theContext.mPredicate);
			}

			// Read the ','
			theContext.readCodePoint();

			skipWSC(theContext);

			parseObject(theContext);
		}

		// Report the collected edge properties with the current statement as their subject
		if (!theContext.parsingEdgeProperties && !theContext.edgeProperties.isEmpty()) {
			final Resource subject = theContext.mSubject;
			theContext.mSubject = theContext.currentStatement();
			for (Statement edgeProperty : theContext.edgeProperties) {
				theContext.mPredicate = edgeProperty.predicate();
				theContext.mObject = edgeProperty.object();
				theContext.reportStatement();
			}
			theContext.edgeProperties.clear();
			theContext.mSubject = subject;
		}
	}

	/**
	 * A subject may be a collection, a bracketed blank node, or a single IRI or blank-node value;
	 * each one becomes mSubject.
	 */
	protected void parseSubject(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		int c = theContext.peekCodePoint();
		if (c == '(') {
			theContext.mSubject = parseCollection(theContext);
		}
		else if (c == '[') {
			theContext.mSubject = parseImplicitBlank(theContext);
		}
		else {
			theContext.mSubject = parseSubjectResource(theContext);
		}
	}

	/**
	 * Literals are rejected because a subject must be a Resource.
	 */
	protected Resource parseSubjectResource(@Nonnull final IOParserContext theContext) throws IOException {
		Value value = parseValue(theContext);
		if (value instanceof Resource) {
			return (Resource) value;
		} else {
			throw theContext.error("Illegal subject value: " + value);
		}
	}

	/**
	 * Sets mObject from a collection, bracketed blank node or plain value, then decides what to do
	 * with the current statement. Inside an edge-property block it is buffered. With no edge
	 * properties pending it is reported at once. With edge properties pending it is left to
	 * parseObjectList.
	 */
	protected void parseObject(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException  {
		int c = theContext.peekCodePoint();
		if (c == '(') {
			theContext.mObject = parseCollection(theContext);
		}
		else if (c == '[') {
			theContext.mObject = parseImplicitBlank(theContext);
		}
		else {
			theContext.mObject = parseValue(theContext);
		}

		// While parsing edge properties, collect the statement instead of reporting it
		if (theContext.parsingEdgeProperties) {
			theContext.edgeProperties.add(theContext.currentStatement());
		}
		else if (theContext.edgeProperties.isEmpty()) {
			theContext.reportStatement();
		}
	}

	/**
	 * Builds an RDF list and returns its head. For "( a b )" it emits root first a, root rest n2,
	 * n2 first b, n2 rest nil. The rdf:first statements go through parseObject, and the rdf:rest
	 * links are handed straight to the handler in the current graph, or the default graph when
	 * none is set.
	 */
	protected Resource parseCollection(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		theContext.verifyCharacterOrFail('(');

		int c = skipWSC(theContext);
		// "()" produces no statements and stands for rdf:nil itself.
		if (c == ')') {
			// Empty list
			theContext.readCodePoint();
			return RDF.NIL;
		}

		final BNode listRoot = Values.bnode();
		// The caller's subject and predicate are saved because each element is parsed as an object
		// of the list node. They are restored at the end so the caller's own triple uses the list
		// head.
		final Resource oldSubject = theContext.mSubject;
		final IRI oldPredicate = theContext.mPredicate;

		theContext.mSubject = listRoot;
		theContext.mPredicate = RDF.FIRST;

		parseObject(theContext);

		BNode bNode = listRoot;

		while (skipWSC(theContext) != ')') {
			// Create another list node and link it to the previous
			final BNode newNode = Values.bnode();

			// The link is sent through handle directly, so it bypasses the edge-property buffering
			// applied in parseObject.
			theContext.handle(Values.statement(bNode, RDF.REST, newNode, theContext.mContext == null ? Values.DEFAULT_GRAPH : theContext.mContext));

			bNode = newNode;
			theContext.mSubject = newNode;

			parseObject(theContext);
		}

		// skip ')'
		theContext.readCodePoint();

		// Close the list
		theContext.handle(Values.statement(bNode, RDF.REST, RDF.NIL, theContext.mContext == null ? Values.DEFAULT_GRAPH : theContext.mContext));

		theContext.mSubject = oldSubject;
		theContext.mPredicate = oldPredicate;

		return listRoot;
	}

	/**
	 * Creates the blank node first, so "[]" returns a fresh node with no statements. "[ p o ; ...
	 * ]" parses its properties with that node as subject and restores the caller's subject and
	 * predicate afterwards.
	 */
	protected Resource parseImplicitBlank(@Nonnull final TurtleParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException  {
		theContext.verifyCharacterOrFail('[');

		BNode bNode = Values.bnode();

		skipWSC(theContext);
		int c = theContext.readCodePoint();

		if (c != ']') {
			theContext.unread(c);

			final Resource oldSubject = theContext.mSubject;
			final IRI oldPredicate  = theContext.mPredicate;

			// Edge properties already buffered for the enclosing triple are set aside while the
			// bracket's own statements are parsed, then put back. Without this, the bracket's
			// objects would be held back or attached to the outer triple.
			final Collection<Statement> savedEdgeProps;
            if (theContext.edgeProperties.isEmpty()) {
				savedEdgeProps = ImmutableList.of();
			}
			else {
			    savedEdgeProps = Lists.newArrayList(theContext.edgeProperties);
			    theContext.edgeProperties.clear();
			}

			theContext.mSubject = bNode;

			skipWSC(theContext);
			parsePredicateObjectList(theContext);
			skipWSC(theContext);

			theContext.verifyCharacterOrFail(']');

			theContext.mSubject = oldSubject;
			theContext.mPredicate = oldPredicate;
			theContext.edgeProperties.clear();
			theContext.edgeProperties.addAll(savedEdgeProps);
		}

		return bNode;
	}

	/**
	 * Chooses the term parser from the first character without consuming it. Names with a prefix
	 * also cover true and false, and '.', '+' or '-' start a number such as ".5" or "-3".
	 */
	protected Value parseValue(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		int c = theContext.peekCodePoint();

		if (c == '<') {
			// resource or datatype
			return parseURI(theContext);
		}
		else if (c == ':' || TurtleUtil.isPrefixStartChar(c)) {
			// prefixed resource, boolean, or datatype
			return parseQNameOrBoolean(theContext);
		}
		else if (c == '_') {
			// blank node
			return parseNodeID(theContext);
		}
		else if (c == '"' || c == '\'') {
			// quoted literal
			return parseQuotedLiteral(theContext);
		}
		else if (ASCIIUtil.isNumber(c) || c == '.' || c == '+' || c == '-') {
			// integer, decimal or double
			return parseNumber(theContext);
		}
		else if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}

		// The message casts the code point to char, so a supplementary character shows as its high
		// surrogate only.
		throw theContext.error("Expected an RDF value here, found '" + ((char) c) + "'");
	}

	protected IRI parseURI(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		StringBuilder uriBuf = theContext.resetSB();

		// First character should be '<'
		theContext.verifyCharacterOrFail('<');

		while (true) {
			int c = theContext.readCodePoint();

			if (c == '>') {
				String uri = uriBuf.toString();
				try {
					uri = TurtleUtil.decodeString(uri);
				} catch (IllegalArgumentException e) {
					theContext.error(e.getMessage(), ParserContext.ParseError.Invalid_IRI_Escapes);
				}
				return theContext.resolveURI(uri);
			} else if (c == -1) {
				throw theContext.error("Unexpected end of file");
			} else if (c == ' ') {
				// ' ' is not allowed in URI
				throw theContext.error("IRI included an unencoded space: '" + c + "'");
			}

			uriBuf.appendCodePoint(c);

			if (c == '\\') {
				// This escape is preserved, for now; it is decoded once the closing '>' is read.

				c = theContext.readCodePoint();
				if (c == -1) {
					throw theContext.error("Unexpected end of file");
				} else if (c != 'u' && c != 'U') {
					throw theContext.error("IRI includes string escapes: '\\" + c + "'");
				}

				uriBuf.appendCodePoint(c);
			}
		}
	}

	/**
	 * Parses "prefix:local" or ":local" into an IRI by joining the namespace for the prefix with
	 * the local name. A prefix-like word with no ':' is accepted only as true or false. Trailing
	 * dots are pushed back so that a '.' ending the statement is not absorbed.
	 */
	protected Value parseQNameOrBoolean(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		String namespace = null;
		int c = theContext.readCodePoint();

		if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}
		else if (c != ':' && !TurtleUtil.isPrefixStartChar(c)) {
			theContext.error("Expected a ':' or a letter, found '" + ((char) c) + "'", ParserContext.ParseError.InvalidIRI);
		}

		// First character should be ':' or a letter
		if (c == ':') {
			namespace = theContext.namespace("");
		}
		else {
			// c is a letter
			StringBuilder prefix = theContext.resetSB();
			prefix.appendCodePoint(c);
			int previousChar = c;
			for (c = theContext.readCodePoint(); TurtleUtil.isPrefixChar(c); c = theContext.readCodePoint()) {
				prefix.appendCodePoint(c);
				previousChar = c;
			}

			// Without a ':' the word may be a boolean. For "true." the trailing '.' is removed
			// from the word and pushed back after the character that followed it, so '.' is read
			// first and ends the statement.
			if ((c != ':')) {
				// a final '.' ends the statement, as in "true."
				if (previousChar == '.') {
					theContext.unread(c);
					c = previousChar;
					prefix.deleteCharAt(prefix.length() - 1);
				}
				final String value = prefix.toString();
				if (value.equals("true") || value.equals("false")) {
					theContext.unread(c);
					return theContext.createLiteral(value, null, XSD.BOOLEAN);
				}
			} else if (previousChar == '.') {
				// A prefix followed by ':' may not end in '.', as in "ex.:a".
				throw theContext.error("prefix can not end with with '.'");
			}

			// For any other word without a ':', this check rejects the character that ended the
			// word.
			theContext.verifyCharacterOrFail(c, ":");

			namespace = theContext.namespace(prefix.toString());
		}

		// Read optional local name
		StringBuilder localName = theContext.resetSB();

		c = theContext.readCodePoint();
		if (TurtleUtil.isNameStartChar(c)) {
			// A backslash escape contributes the escaped character itself, so "ex:a\.b" gives the
			// local name "a.b".
			if (c == '\\') {
				localName.append(readLocalEscapedChar(theContext));
			}
			else {
				localName.appendCodePoint(c);
			}

			int previousChar = c;

			// previousChar records '\\' for an escape, so an escaped final dot is kept and is not
			// treated as a statement terminator.
			for (c = theContext.readCodePoint(); TurtleUtil.isNameChar(c); c = theContext.readCodePoint()) {
				if (c == '\\') {
					localName.append(readLocalEscapedChar(theContext));
				}
				else {
					localName.appendCodePoint(c);
				}

				previousChar = c;
			}

			theContext.unread(c);

			// Unread last character if it is a dot
			if (previousChar == '.') {
				theContext.unread(previousChar);
				localName.deleteCharAt(localName.length() - 1);
			}
		}
		else {
			theContext.unread(c);
		}

		String localNameString = localName.toString();

		// check for any invalid percent encodings
		for (int i = 0; i < localNameString.length(); i++) {
			if (localNameString.charAt(i) == '%') {
				// percent encoding should be of the form %HH
				// if we have less than 3 chars left, it is invalid
				if (i > localNameString.length()-3
						// i is last or second to last character of the string
						|| !ASCIIUtil.isHex(localNameString.charAt(i+1))
						// character at i+1 is not valid hex
						|| !ASCIIUtil.isHex(localNameString.charAt(i+2))) {
					// character at i+2 is not valid hex
					throw theContext.error("Found incomplete percent-encoded sequence: " + localNameString);
				}
			}
		}

		return Values.iri(namespace + localNameString);
	}

	/**
	 * Returns the character after a backslash in a local name when it is in the permitted escape
	 * set, and fails otherwise. The code point is cast to char.
	 */
	private char readLocalEscapedChar(@Nonnull final IOParserContext theContext) throws InvalidRDF, IOException {
		int c = theContext.readCodePoint();
		if (TurtleUtil.isLocalEscapedChar(c)) {
			return (char) c;
		} else {
			throw theContext.error("found '" + ((char) c) +"', expected one of: " + Arrays.toString(TurtleUtil.LOCAL_ESCAPED_CHARS));
		}
	}

	/**
	 * Reads "_:label" and lets the context map the label to a blank node. A dot is kept in the
	 * label only when the character after it is not end of input, whitespace, '<' or '_'. For
	 * example, "_:b1. " yields "b1", with ". " pushed back.
	 */
	protected BNode parseNodeID(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		theContext.verifyCharacterOrFail('_');
		// Next character should be ':'
		theContext.verifyCharacterOrFail(':');

		// Read the blank node's ID string
		int c = theContext.readCodePoint();
		if (c == -1) {
			throw theContext.error("Unexpected end of file");
		}
		else if (!TurtleUtil.isBLANK_NODE_LABEL_StartChar(c)) {
			theContext.error("Expected a letter, found '" + ((char) c) + "'", ParserContext.ParseError.Invalid_BNode_Start);
		}

		StringBuilder name = theContext.resetSB();
		name.appendCodePoint(c);

		// Read all following letter and numbers, they are part of the name
		c = theContext.readCodePoint();
		// When the label is a single character, the next character goes back unread and the loop
		// below does not run.
		if (!TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
			theContext.unread(c);
		}

		while (TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
			// if we find a . we want to stop unless the next one also allowed
			int previous = c;
			c = theContext.readCodePoint();

			// Both the dot and the character after it are pushed back, so the stream resumes at
			// the '.' that ends the statement.
			if (previous == '.' && (c == -1 || TurtleUtil.isWhitespace(c) || c == '<' || c == '_')) {
				theContext.unread(c);
				theContext.unread(previous);
				break;
			}

			name.append((char) previous);

			if (!TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
				theContext.unread(c);
			}
		}

		return theContext.createBNode(name.toString());
	}

	protected Literal parseQuotedLiteral(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		String label = parseQuotedString(theContext);
		// Check for presence of a language tag or datatype
		int c = theContext.peekCodePoint();

		if (c == '@') {
			// Read language
			theContext.readCodePoint();

			StringBuilder lang = theContext.resetSB();

			c = theContext.readCodePoint();

			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			lang.appendCodePoint(c);

			c = theContext.readCodePoint();
			// The tag runs up to whitespace, end of input or one of . ; , ) ], so for "x"@en. the
			// tag is "en" and the '.' is pushed back.
			while (!TurtleUtil.isWhitespace(c) && c != '.' && c != ';' && c != ',' && c != ')' && c != ']' && c != -1) {
				lang.appendCodePoint(c);
				c = theContext.readCodePoint();
			}
			theContext.unread(c);

			return theContext.createLiteral(label, lang.toString(), null);
		}
		else if (c == '^') {
			theContext.readCodePoint();

			// this should be a datatype
			theContext.verifyCharacterOrFail('^');

			skipWSC(theContext);

			// The datatype is parsed as any value, so a prefixed name or <IRI> is accepted, and a
			// non-IRI is rejected.
			Value datatype = parseValue(theContext);
			if (datatype instanceof IRI) {
				return theContext.createLiteral(label, null, (IRI) datatype);
			} else {
				throw theContext.error("Illegal datatype value: " + datatype);
			}
		}
		else {
			return Values.literal(label);
		}
	}

	/**
	 * Reads one of four quoted forms with ' or ", in short or triple-quoted style. It decodes
	 * escape sequences only after the raw text has been collected.
	 */
	protected String parseQuotedString(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF  {
		String aResult = null;
		// Read opening quote
		final int c1 = theContext.readCodePoint();
		// Verify that the opening character is a quote
		theContext.verifyCharacterOrFail(c1, "\"'");
		// Check for long-string, which starts with three quotes
		int c2 = theContext.readCodePoint();
		int c3 = theContext.readCodePoint();

		// For an empty short string such as "" followed by a space, the second quote and the space
		// are read, and the test fails because the third character is not a quote.
		if ((c1 == '"' && c2 == '"' && c3 == '"') || (c1 == '\'' && c2 == '\'' && c3 == '\'')) {
			aResult = parseLongString(theContext, c2);
		} else {
			// The two extra characters are pushed back in reverse order, so c2 is read next. For
			// "" this means parseString immediately meets the closing quote and returns an empty
			// string.
			theContext.unread(c3);
			theContext.unread(c2);
			aResult = parseString(theContext, c1);
		}
		// Unescape any escape sequences
		try {
		  aResult = TurtleUtil.decodeString(aResult);
		} catch (IllegalArgumentException e) {
		  theContext.error(e.getMessage(), ParserContext.ParseError.INVALID_STRING_ENCODING);
		}

		return aResult;
	}


	/**
	 * Collects raw text up to the closing quote. A backslash and the character after it are copied
	 * unchanged, so \" does not end the string; parseQuotedString decodes them later.
	 */
	protected String parseString(@Nonnull final IOParserContext theContext, int closingCharacter) throws IOException, InvalidRDF  {
		StringBuilder sb = theContext.resetSB();

		while (true) {
			int c = theContext.readCodePoint();

			if (c == closingCharacter) {
				break;
			}
			else if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}

			sb.appendCodePoint(c);

			if (c == '\\') {
				c = theContext.readCodePoint();
				if (c == -1) {
					throw theContext.error("Unexpected end of file");
				}
				sb.appendCodePoint(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Collects raw text until three closing quotes in a row, then drops those three quotes. Any
	 * other character resets the run, so "a""b" inside the string does not end it.
	 */
	protected String parseLongString(@Nonnull final IOParserContext theContext, int closingCharacter) throws IOException, InvalidRDF  {
		StringBuilder sb = theContext.resetSB();

		int doubleQuoteCount = 0;

		while (doubleQuoteCount < 3) {
			int c = theContext.readCodePoint();

			// Newlines inside a long string are counted here, because skipWSC never sees them.
			if (c == '\n') {
				theContext.mLineNumber++;
			}

			if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			else if (c == closingCharacter) {
				doubleQuoteCount++;
			}
			else {
				doubleQuoteCount = 0;
			}

			sb.appendCodePoint(c);

			// The backslash resets the quote run, and the escaped character is appended without
			// being counted, so an escaped quote cannot help close the string.
			if (c == '\\') {
				c = theContext.readCodePoint();
				if (c == -1) {
					throw theContext.error("Unexpected end of file");
				}
				sb.appendCodePoint(c);
			}
		}

		// Remove the three closing quotes
		return sb.substring(0, sb.length() - 3);
	}

	/**
	 * Builds a numeric literal from an optional sign, integer digits, an optional fraction and an
	 * optional exponent. The datatype rises from INTEGER to DECIMAL to DOUBLE, so "-1.5e3" becomes
	 * a double. The first character not used is pushed back.
	 */
	protected Literal parseNumber(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF {
		StringBuilder value = theContext.resetSB();
		Datatype datatype = Datatype.INTEGER;

		// Read sign, if present
		int c = theContext.readCodePoint();
		if (c == '+' || c == '-') {
			value.appendCodePoint(c);
			c = theContext.readCodePoint();
		}

		// Read integer digits, if present
		while (ASCIIUtil.isNumber(c)) {
			value.appendCodePoint(c);
			c = theContext.readCodePoint();
		}

		if (c == '.' || c == 'e' || c == 'E') {
			// Read decimal and/or exponent

			if (c == '.') {
				// a '.' followed by whitespace is not part of the number data but can be statement dot
				if (!TurtleUtil.isWhitespace(theContext.peekCodePoint())) {
					value.appendCodePoint(c);
					// Read digits
					c = theContext.readCodePoint();
					while (ASCIIUtil.isNumber(c)) {
						value.appendCodePoint(c);
						c = theContext.readCodePoint();
					}

					// A length of 1 means only the '.' was collected, with no sign or digits on
					// either side.
					if (value.length() == 1) {
						// if the statement ends with a '.', then we probably get
						// 1 element, which is just the dot
						throw theContext.error("Object for statement missing");
					}
					datatype = Datatype.DECIMAL;
				}

				// '.' symbol will be unread after all numeric characters collected
			} else if (value.length() == 0) {
				throw theContext.error("Object for statement missing");
			}

			if (c == 'e' || c == 'E') {
				// Read exponent
				datatype = Datatype.DOUBLE;
				value.appendCodePoint(c);

				c = theContext.readCodePoint();
				if (c == '+' || c == '-') {
					value.appendCodePoint(c);
					c = theContext.readCodePoint();
				}

				if (!ASCIIUtil.isNumber(c)) {
					theContext.error("Exponent value missing", ParserContext.ParseError.Invalid_Number);
				}
				value.appendCodePoint(c);

				c = theContext.readCodePoint();
				while (ASCIIUtil.isNumber(c)) {
					value.appendCodePoint(c);
					c = theContext.readCodePoint();
				}
			}
		}

		// Reached when a lone '.' is followed by whitespace, so nothing was appended.
		if (value.length() == 0) {
			// there was no actual number data
			throw theContext.error("Number expected but not found.");
		}

		// c is the first character that was not used, such as the '.' of "5. " or a following ';'.
		theContext.unread(c);
		return Values.literal(value.toString(), datatype);
	}

	/**
	 * Tries to read the word as a PREFIX or BASE directive and returns true if one was parsed. '@'
	 * forms are case-sensitive unless the context says otherwise, need a closing '.', and fail on
	 * unknown keywords. SPARQL-style forms ignore case, take no '.', and return false on no match,
	 * so the word is then parsed as triples.
	 */
	protected boolean parseDirective(final TurtleParserContext theContext, final String directive) throws IOException {
		// Turtle directives start with '@', SPARQL-style ones do not
		final boolean turtleDirective = directive.startsWith("@");
		final boolean ignoreCase = !turtleDirective || theContext.caseInsensitiveDirectives;
		final int matchOffset = turtleDirective ? 1 : 0;

		if (directive.regionMatches(ignoreCase, matchOffset, PREFIX, 0, PREFIX.length())) {
			// As for BASE below, "prefix:x" is a prefixed name, not a PREFIX keyword.
			if (!turtleDirective && directive.length() >= 7 && directive.charAt(6) == ':') {
				return false;
			}

			// Push back the characters read after the directive keyword
			if (directive.length() > PREFIX.length() + matchOffset) {
				theContext.unread(directive.substring(PREFIX.length() + matchOffset));
			}

			parsePrefixID(theContext);

			if (turtleDirective) {
				skipWSC(theContext);
				theContext.verifyCharacterOrFail('.');
			}

			return true;
		}
		else if (directive.regionMatches(ignoreCase, matchOffset, BASE, 0, BASE.length())) {

			// "base:x" has ':' at index 4, so it is a prefixed name, not a directive.
			if (!turtleDirective && directive.length() >= 5 && directive.charAt(4) == ':') {
				// Not, in fact, a SPARQL-style base directive but a prefixed name.
				return false;
			}

			// Push back the characters read after the directive keyword
			if (directive.length() > BASE.length() + matchOffset) {
				theContext.unread(directive.substring(BASE.length() + matchOffset));
			}

			parseBase(theContext);

			if (turtleDirective) {
				skipWSC(theContext);
				theContext.verifyCharacterOrFail('.');
			}

			return true;
		}
		else if (turtleDirective) {
			throw theContext.error("Unknown directive \"" + directive + "\"");
		}

		return false;
	}

	protected void parsePrefixID(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		// Read prefix ID
		skipWSC(theContext);

		StringBuilder prefixID = theContext.resetSB();

		while (true) {
			int c = theContext.readCodePoint();
			if (c == ':') {
				theContext.unread(c);
				break;
			}
			else if (TurtleUtil.isWhitespace(c)) {
				break;
			}
			else if (c == -1) {
				throw theContext.error("Unexpected end of file");
			}
			prefixID.appendCodePoint(c);
		}

		String prefixStr = prefixID.toString();

		// Read ':'
		skipWSC(theContext);
		theContext.verifyCharacterOrFail(':');

		// Read the namespace URI
		skipWSC(theContext);

		IRI namespace = parseURI(theContext);
		String namespaceStr = namespace.toString();

		// The stored namespace has already gone through resolveURI, so a relative IRI here is
		// resolved against the current base.
		theContext.namespace(prefixStr, namespaceStr);
	}

	/**
	 * Replaces the context base with the parsed IRI. parseURI has already resolved it, so a
	 * relative base is taken against the previous one.
	 */
	protected void parseBase(@Nonnull final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException  {
		// Read namespace URI
		skipWSC(theContext);
		IRI baseURI = parseURI(theContext);
		theContext.mBaseIRI = new ParsedURI(baseURI.toString());
	}

	/**
	 * Consumes whitespace and '#' comments, counting '\n' as a new line. It pushes back and
	 * returns the first other character, or -1 at end, so callers use it as a peek.
	 */
	protected int skipWSC(IOParserContext theContext) throws RDFHandlerException, IOException  {
		int c = theContext.readCodePoint();
		while (TurtleUtil.isWhitespace(c) || c == '#') {
			if (c == '#') {
				processComment(theContext);
			} else if (c == '\n') {
				// Unix newline, count it now
				theContext.mLineNumber++;
			}
			c = theContext.readCodePoint();
		}
		theContext.unread(c);
		return c;
	}

	/**
	 * Skips the rest of a comment line, treats "\r\n" as one line break, and adds one to the line
	 * count. The consumed newline never reaches skipWSC, so it is counted once. The count also
	 * increases when the comment runs to end of input.
	 */
	protected void processComment(IOParserContext theContext) throws RDFHandlerException, IOException {
		int c = theContext.readCodePoint();
		while (c != -1 && c != '\r' && c != '\n') {
			c = theContext.readCodePoint();
		}

		if (c == '\r') {
			// may be followed by '\n'
			c = theContext.readCodePoint();
			if (c != '\n') {
				// this was not the case, reset
				theContext.unread(c);
			}
		}
		// increment the line number
		theContext.mLineNumber++;
	}
}
