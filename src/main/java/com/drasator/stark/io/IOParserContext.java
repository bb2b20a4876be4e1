package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.ParsedURI;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The context of a parser reading a document from a {@link Reader}: code points with any number
 * of them pushed back, the parts of the statement being read, the line, the prefixes and the base
 * IRI, and the handler statements go to.
 */
public class IOParserContext extends ParserContext {

	/**
	 * The parser sets these public fields directly; resetStatement clears them but leaves
	 * mContext.
	 */
	public Resource mSubject;

	public IRI mPredicate;

	public Value mObject;

	/**
	 * The graph of the statements being read; null for the default graph.
	 */
	public Resource mContext;

	/**
	 * The current line, counted from 1 by the parser as it passes line breaks.
	 */
	public int mLineNumber = 1;

	/**
	 * The base IRI relative IRIs resolve against; null if there is none.
	 */
	public ParsedURI mBaseIRI;

	/**
	 * Whether '@prefix' and '@base' also match in other letter cases. Default: false.
	 */
	public boolean caseInsensitiveDirectives = false;

	private final Reader mReader;

	private final RDFHandler mHandler;

	private final Options mOptions;

	private final Deque<Integer> mPushedBack = new ArrayDeque<>();

	private final Map<String, String> mNamespaces = new HashMap<>();

	private final StringBuilder mBuffer = new StringBuilder();

	private final StringBuilder mLangBuffer = new StringBuilder();

	private final StringBuilder mDatatypeBuffer = new StringBuilder();

	public IOParserContext(final Reader theReader, final RDFHandler theHandler, final Options theOptions) {
		mReader = theReader;
		mHandler = theHandler;
		mOptions = theOptions;

		// An empty base option counts as no base.
		final String aBase = theOptions.get(ParserOptions.BASE_IRI);
		if (aBase != null && !aBase.isEmpty()) {
			mBaseIRI = new ParsedURI(aBase);
		}
	}

	public boolean is(final Option<Boolean> theOption) {
		return mOptions.is(theOption);
	}

	/**
	 * The next code point, -1 at the end of the input.
	 */
	public int readCodePoint() throws IOException {
		// Pushed-back code points come before anything further from the reader.
		if (!mPushedBack.isEmpty()) {
			return mPushedBack.pop();
		}
		final int aChar = mReader.read();
		if (Character.isHighSurrogate((char) aChar)) {
			final int aLow = mReader.read();
			// A high surrogate not followed by a low one is returned alone, and the next char is
			// pushed back; -1 is not pushed.
			if (Character.isLowSurrogate((char) aLow)) {
				return Character.toCodePoint((char) aChar, (char) aLow);
			}
			unread(aLow);
		}
		return aChar;
	}

	public int peekCodePoint() throws IOException {
		final int aCodePoint = readCodePoint();
		// At end of input this returns -1 and pushes nothing.
		unread(aCodePoint);
		return aCodePoint;
	}

	/**
	 * Pushes a code point back to be read next; the end of input (-1) needs no pushing back.
	 */
	public void unread(final int theCodePoint) throws IOException {
		if (theCodePoint != -1) {
			mPushedBack.push(theCodePoint);
		}
	}

	/**
	 * Pushes a string back so that its code points are read next, in order.
	 */
	public void unread(final String theString) throws IOException {
		// The deque is last-in first-out, so pushing from the end makes "ab" read 'a' first.
		// codePointBefore keeps each surrogate pair together as one code point.
		for (int i = theString.length(); i > 0; ) {
			final int aCodePoint = theString.codePointBefore(i);
			unread(aCodePoint);
			i -= Character.charCount(aCodePoint);
		}
	}

	/**
	 * Reads the next code point and fails unless it is the expected one.
	 */
	public void verifyCharacterOrFail(final int theExpected) throws IOException {
		verifyCharacterOrFail(readCodePoint(), new String(Character.toChars(theExpected)));
	}

	/**
	 * Reads the next code point, fails unless it is one of the expected characters, and returns it.
	 */
	public int verifyCharacterOrFail(final String theExpected) throws IOException {
		final int aCodePoint = readCodePoint();
		verifyCharacterOrFail(aCodePoint, theExpected);
		return aCodePoint;
	}

	/**
	 * Fails unless the code point is one of the expected characters.
	 */
	public void verifyCharacterOrFail(final int theCodePoint, final String theExpected) {
		if (theCodePoint == -1) {
			throw error("Unexpected end of file");
		}
		// String.indexOf(int) also finds a supplementary code point as its surrogate pair.
		if (theExpected.indexOf(theCodePoint) == -1) {
			final StringBuilder aMessage = new StringBuilder("Expected ");
			for (int i = 0; i < theExpected.length(); i++) {
				// Gives "Expected 'a'", "Expected 'a' or 'b'", or "Expected 'a', 'b' or 'c'".
				aMessage.append(i == 0 ? "" : i == theExpected.length() - 1 ? " or " : ", ").append('\'').append(theExpected.charAt(i)).append('\'');
			}
			throw error(aMessage.append(", found '").appendCodePoint(theCodePoint).append('\'').toString());
		}
	}

	/**
	 * An error at the current line, for the caller to throw.
	 */
	public InvalidRDF error(final String theMessage) {
		// No column is tracked, so it is always -1.
		return new InvalidRDF(theMessage, mLineNumber, -1);
	}

	/**
	 * Throws an error of the given kind at the current line.
	 */
	public void error(final String theMessage, final ParserContext.ParseError theError) {
		// Always throws, despite its void type.
		throw error(theMessage + " (" + theError + ")");
	}

	/**
	 * The shared buffer for reading a term, emptied.
	 */
	public StringBuilder resetSB() {
		// The same builder is returned on every call, so copy out its contents before calling
		// again.
		mBuffer.setLength(0);
		return mBuffer;
	}

	/**
	 * The buffer for a literal's language tag, emptied.
	 */
	public StringBuilder langBuffer() {
		mLangBuffer.setLength(0);
		return mLangBuffer;
	}

	/**
	 * The buffer for a literal's datatype IRI, emptied.
	 */
	public StringBuilder datatypeBuffer() {
		mDatatypeBuffer.setLength(0);
		return mDatatypeBuffer;
	}

	/**
	 * The blank node with the given label; the same label gives the same node.
	 */
	public BNode createBNode(final String theId) {
		// The label becomes the id unchanged, so equal labels give equal nodes, in this document
		// or any other.
		return Values.bnode(theId);
	}

	/**
	 * A literal with a language tag if one is given, else with the datatype if one is given, else
	 * a plain xsd:string literal.
	 */
	public Literal createLiteral(final String theLabel, final String theLang, final IRI theDatatype) {
		// The language tag takes precedence; a datatype given with it is ignored.
		if (theLang != null) {
			return Values.literal(theLabel, theLang);
		}
		return theDatatype != null ? Values.literal(theLabel, theDatatype) : Values.literal(theLabel);
	}

	/**
	 * The IRI, resolved against the base IRI if there is one.
	 */
	public IRI resolveURI(final String theURI) {
		// Without a base, the IRI is kept exactly as written.
		return Values.iri(mBaseIRI == null ? theURI : mBaseIRI.resolve(theURI));
	}

	/**
	 * The namespace IRI bound to a prefix.
	 *
	 * @throws InvalidRDF if the prefix is not bound
	 */
	public String namespace(final String thePrefix) {
		// A prefix bound again resolves to its latest binding.
		final String aNamespace = mNamespaces.get(thePrefix);
		if (aNamespace == null) {
			throw error("Namespace prefix '" + thePrefix + "' used but not defined");
		}
		return aNamespace;
	}

	/**
	 * Binds a prefix and passes the binding to the handler.
	 */
	public void namespace(final String thePrefix, final String theNamespace) {
		// The handler hears every binding, repeats included.
		mNamespaces.put(thePrefix, theNamespace);
		mHandler.namespace(thePrefix, theNamespace);
	}

	/**
	 * The statement of the current subject, predicate and object in the current graph.
	 */
	public Statement currentStatement() {
		// A null subject, predicate or object throws NullPointerException naming that part.
		return Values.statement(mSubject, mPredicate, mObject, mContext == null ? Values.DEFAULT_GRAPH : mContext);
	}

	public void reportStatement() {
		handle(currentStatement());
	}

	public void resetStatement() {
		// mContext is not cleared, so the graph carries over to the next statement.
		mSubject = null;
		mPredicate = null;
		mObject = null;
	}

	public void handle(final Statement theStatement) {
		mHandler.handle(theStatement);
	}
}
