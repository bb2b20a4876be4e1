package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.google.common.collect.Maps;
import com.drasator.common.io.block.BlockSpec;
import com.drasator.common.io.block.BlockWriter;
import com.drasator.common.io.block.TextBlockWriter;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

/**
 * A serializer for the Turtle RDF format.
 */
public class TurtleWriter implements RDFWriter {

    /**
     * Default block specification when writing out Turtle
     */
    private static final BlockSpec DEFAULT_BLOCK_SPEC = BlockSpec.INDENTED.copy().indentSize(3).immutable();

    /**
     * The writer to use to write the turtle output
     */
    protected final BlockWriter mWriter;

    /**
     * The options for the writer
     */
    protected final Options mOptions;

    /**
     * The namespaces that are to be written out for this document.
     */
    protected final Map<String, String> mNamespaces = Maps.newHashMap();

    /**
     * Whether or not this writer has created the header information
     */
    protected boolean mStarted = false;

    /**
     * Whether or not the current statement has been written with a dot (.)
     */
    protected boolean mStmtClosed = true;

    /**
     * The last subject to have been written to the current statement
     */
    protected Resource mLastWrittenSubject = null;

    /**
     * The last predicate to have been written to the current statement
     */
    protected IRI mLastWrittenPredicate = null;

    /**
     * The block specification to use when writing statements with the same subject
     */
    protected BlockSpec mBlockSpec = DEFAULT_BLOCK_SPEC;

    public TurtleWriter(final OutputStream theWriter, final Options theOptions) {
        // The charset comes from format(), so a subclass that overrides format() picks its own.
        // This call runs before subclass fields are set, so format() must not depend on them.
        mWriter = new TextBlockWriter(new OutputStreamWriter(theWriter, format().charset()));
        mOptions = theOptions;

        // mNamespaces maps namespace IRI to prefix, the reverse of Namespace, so writeIRI can look
        // up a prefix by namespace. The option value must iterate over Namespace objects.
        if (theOptions.contains(WriterOptions.NAMESPACES)) {
	        mOptions.get(WriterOptions.NAMESPACES).forEach(ns -> mNamespaces.put(ns.iri(), ns.prefix()));
        }
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        // Closed first so the comment line never lands inside an open statement.
        closePreviousStatement();

        if (theComment.indexOf('\r') == -1 && theComment.indexOf('\n') == -1) {
            // Comment is on one line
            writeCommentLine(theComment);
        }
        else {
            // Break comment to avoid multi-line strings
            StringTokenizer st = new StringTokenizer(theComment, "\r\n");
            // StringTokenizer skips empty tokens, so "a\r\nb" gives "# a" and "# b" with no blank
            // comment line between them.
            while (st.hasMoreTokens()) {
                writeCommentLine(st.nextToken());
            }
        }
    }

    /**
     * A line containing a comment.
     */
    protected void writeCommentLine(@Nonnull final String theLine) {
        try {
            mWriter.write("# " + theLine);
            mWriter.println();
        } catch (IOException e) {
            throw new WritingFailed("Failed to write comment", e);
        }
    }

    @Override
    public void start() {
        // Prefixes are written only on the first call after construction or after end().
        if (mStarted) {
            return;
        }
        mStarted = true;

        // Writes the prefixes known so far, plus one separating blank line only if there were any.
        if (mNamespaces.size() > 0) {
	        for (Map.Entry<String, String> entry : mNamespaces.entrySet()) {
	            String name = entry.getKey();
	            String prefix = entry.getValue();

	            writeNamespace(prefix, name);
	        }
	        try {
				mWriter.println();
			} catch (final IOException e) {
				throw new WritingFailed(e);
			}
		}
    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        Resource subj = theStmt.subject();
        IRI pred = theStmt.predicate();
        Value obj = theStmt.object();

        try {
            // Abbreviation only spans consecutive statements. The same subject and predicate
            // continue with a comma, the same subject alone with a semicolon, and anything else
            // closes the statement and starts a new one.
            if (subj.equals(mLastWrittenSubject)) {
                // subject is equal to that of the previous statement, check predicate
                if (pred.equals(mLastWrittenPredicate)) {
                    // Identical predicate, write comma
                    mWriter.write(" , ");
                } else {
                    // Different predicate, write semi-colon
                    mWriter.write(" ;");
                    mWriter.println();
                    writePredicate(pred);
                    mWriter.write(' ');
                    mLastWrittenPredicate = pred;
                }
            } else {
                // Different subject; need to start a new block or write new prefixes
                closePreviousStatement();

                mWriter.println();

                writeResource(subj);

                mWriter.write(' ');

                mLastWrittenSubject = subj;

                writePredicate(pred);

                mWriter.write(' ');

                mLastWrittenPredicate = pred;

                mStmtClosed = false;

                // Opened after the subject line, so continuation lines after ';' are indented per
                // mBlockSpec (3 spaces by default). closePreviousStatement ends it.
                mWriter.beginBlock(mBlockSpec);
            }

            writeValue(obj);
        } catch (final IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void end() {
        // Returns without writing when not started, so a second end() does nothing.
        if (!mStarted) {
            return; // already closed
        }
        closePreviousStatement();
        try {
            mWriter.flush();
        } catch (final IOException e) {
            throw new WritingFailed(e);
        } finally {
            // Reset in finally so a later start() writes the prefixes again even if flushing
            // failed.
            mStarted = false;
        }
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        // Keyed by IRI: the first prefix bound to an IRI wins, and later ones are ignored.
        if (!mNamespaces.containsKey(theIRI)) {
            String prefix = thePrefix;
            final boolean isLegalPrefix = prefix.length() == 0 || TurtleUtil.isPN_PREFIX(prefix);
            // A taken legal prefix gets the smallest free number appended, so "ex" becomes "ex1",
            // then "ex2". An illegal prefix, or a taken empty prefix, becomes the first free
            // "nsN".
            if (!isLegalPrefix || mNamespaces.containsValue(prefix)) {
                if (prefix.length() != 0 && isLegalPrefix) {
                    int number = 1;
                    while (mNamespaces.containsValue(prefix + number)) {
                        ++number;
                    }
                    prefix += number;
                } else {
                    int number = 1;
                    while (mNamespaces.containsValue("ns" + number)) {
                        ++number;
                    }
                    prefix = "ns" + number;
                }
            }
            mNamespaces.put(theIRI, prefix);
            // After start() the prefix is written at once, mid-document, after closing any open
            // statement. It applies only to IRIs written later.
            if (mStarted) {
                closePreviousStatement();
                writeNamespace(prefix, theIRI);
            }
        }
    }

    protected void closePreviousStatement() {
        try {
        	// Does nothing when no statement is open, so it may be called repeatedly. It ends the
        	// block begun in handle().
        	if (!mStmtClosed) {
                mWriter.write(" .");
                mWriter.endBlock();
                mStmtClosed = true;
                // Clearing both makes the next statement begin a new subject line.
                mLastWrittenSubject = null;
                mLastWrittenPredicate = null;
            }
        } catch (final IOException e) {
            throw new WritingFailed("Unable to close statement", e);
        }
    }

    /**
     * Writes the specified Namespace prefix and URI as a Turtle prefix line.
     */
    protected void writeNamespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        try {
            mWriter.write("@prefix ");
            mWriter.write(thePrefix);
            mWriter.write(": <");
            mWriter.write(TurtleUtil.encodeURIString(theIRI));
            mWriter.write("> .");
            mWriter.println();
        } catch (IOException e) {
            throw new WritingFailed("Failed to write namespace", e);
        }
    }

    /**
     * Writes the result of {@link #writeIRI(IRI)}
     * for the provided {@link IRI predicate} unless
     * the predicate is {@link RDF#TYPE} in which case the
     * <code>a</code> shorthand is used.
     */
    protected void writePredicate(@Nonnull final IRI predicate) throws IOException {
        if (predicate.equals(RDF.TYPE)) {
            mWriter.write("a");
        }
        else {
            writeIRI(predicate);
        }
    }

    /**
     * Writes the provided {@link Resource} delegating to
     * either the appropriate {@link #writeIRI(IRI)}, {@link #writeEmbeddedTriple(Statement)}
     * or {@link #writeBNode(BNode)} as necessary.
     */
    protected void writeResource(@Nonnull final Resource res) throws IOException {
        if (res instanceof IRI) {
            writeIRI((IRI) res);
        }
        else if(res instanceof Statement) {
            writeEmbeddedTriple((Statement) res);
        }
        else {
            writeBNode((BNode) res);
        }
    }

    /**
     * Writes RDF★ style embedded triple
     */
    protected void writeEmbeddedTriple(@Nonnull final Statement statement) throws IOException {
        final Resource subject = statement.subject();
        final IRI predicate = statement.predicate();
        final Value object = statement.object();
        mWriter.write("<< ");
        writeResource(subject);
        mWriter.write(' ');
        writePredicate(predicate);
        mWriter.write(' ');
        writeValue(object);
        mWriter.write(" >>");
    }

    protected void writeValue(@Nonnull final Value theValue) throws IOException {
        if (theValue instanceof Resource) {
            writeResource((Resource) theValue);
        }
        else {
            writeLiteral((Literal) theValue);
        }
    }

    protected void writeIRI(@Nonnull final IRI theIRI) throws IOException {
        String uriString = theIRI.toString();

        // Try to find a prefix for the URI's namespace
        String prefix = null;

        int splitIdx = TurtleUtil.findURISplitIndex(uriString);
        // A prefix is looked up only for a split index above 0; otherwise the IRI is written in
        // full. A prefixed name writes the local part without escaping.
        if (splitIdx > 0) {
            String namespace = uriString.substring(0, splitIdx);
            prefix = mNamespaces.get(namespace);
        }

        if (prefix != null) {
            // Namespace is mapped to a prefix; use the prefix
            mWriter.write(prefix);
            mWriter.write(':');
            mWriter.write(uriString.substring(splitIdx));
        }
        else {
            // Write entire URI
            mWriter.write('<');
            mWriter.write(TurtleUtil.encodeURIString(uriString));
            mWriter.write('>');
        }
    }

    protected void writeBNode(@Nonnull final BNode bNode) throws IOException {
        mWriter.write("_:");

        String id = bNode.id();

        // An empty id gets a label built from this object's identity hash.
        if (id.isEmpty()) {
            mWriter.write("genid-hash-" + Integer.toHexString(System.identityHashCode(bNode)));
        }
        else {
            // The id is rewritten character by character: a rejected first, middle or last
            // character becomes the hex of its code, so a rejected char 32 becomes "20". A
            // one-character id writes only its first character.
            if (!TurtleUtil.isNameStartChar(id.charAt(0))) {
                // Write a hex string instead of the start character
                mWriter.write("genid-start-" + Integer.toHexString(id.charAt(0)));
            }
            else {
                mWriter.write(id.charAt(0));
            }

            for (int i = 1; i < id.length() - 1; i++) {
                if (TurtleUtil.isPN_CHARS(id.charAt(i))) {
                    mWriter.write(id.charAt(i));
                }
                else {
                    mWriter.write(Integer.toHexString(id.charAt(i)));
                }
            }

            if (id.length() > 1) {
                if (!TurtleUtil.isNameEndChar(id.charAt(id.length() - 1))) {
                    // Write a hex string instead of the end character
                    mWriter.write(Integer.toHexString(id.charAt(id.length()-1)));
                }
                else {
                    mWriter.write(id.charAt(id.length() - 1));
                }
            }
        }
    }

    protected void writeLiteral(@Nonnull final Literal theLiteral) throws IOException {
        String label = theLiteral.label();
        IRI datatype = theLiteral.datatypeIRI();

        // Pretty printing writes numbers and booleans in bare Turtle shorthand.
        if (mOptions.is(WriterOptions.PRETTY_PRINT)) {
            switch (theLiteral.datatype()) {
                case DOUBLE: {
                    // INF, -INF and NaN have no bare Turtle form, so they stay quoted with the
                    // full xsd:double IRI. Other doubles fall through to normalization.
                    if ("INF".equals(label) || "-INF".equals(label) || "NaN".equals(label)) {
                        mWriter.write(String.format("\"%s\"^^<%s>",label,XSD.DOUBLE));
                        return;
                    }
                }
                case INTEGER:
                case DECIMAL:
                case BOOLEAN: {
                    // If normalization throws, for example on an ill-formed label, the literal is
                    // written in the quoted, typed form below.
                    try {
                        // write the normalized lexical form of the value
                        String normalize = XMLDatatypes.normalize(label, theLiteral.datatype());
                        mWriter.write(normalize);
                        return;
                    } catch (IllegalArgumentException e) {
                        // Ignore and write it as a string below
                    }
                }
            }
        }

        // A newline, carriage return or tab forces the triple-quoted long-string form.
        if (label.indexOf('\n') != -1 || label.indexOf('\r') != -1 || label.indexOf('\t') != -1) {
            // Write label as long string

            mWriter.write("\"\"\"");
            mWriter.write(TurtleUtil.encodeLongString(label));
            mWriter.write("\"\"\"");
        }
        else {
            // Write label as normal string
            mWriter.write("\"");
            mWriter.write(TurtleUtil.encodeString(label));
            mWriter.write("\"");
        }

        if (Literal.isLanguageLiteral(theLiteral)) {
            // Append the literal's language
            mWriter.write("@");
            mWriter.write(theLiteral.lang().get());
        } else if (theLiteral.datatype() == Datatype.STRING && xsdStringToPlainLiteral()) {
            // don't print a datatype for a string literal when option is enabled
        } else {
            // Append the literal's datatype
            mWriter.write("^^");
            writeIRI(datatype);
        }
    }

    private boolean xsdStringToPlainLiteral() {
        // The option must yield a non-null Boolean, or unboxing fails.
        return mOptions.get(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL);
    }

    /**
     * The default RDF format for this writer
     *
     * @see RDFFormats#TURTLE
     */
    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.TURTLE;
    }

    public static final class TurtleWriterFactory implements RDFWriterFactory {
        @Nonnull
        @Override
        public RDFFormat format() {
            return RDFFormats.TURTLE;
        }

        @Nonnull
        @Override
        public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            return new TurtleWriter(theStream, theOptions);
        }
    }
}
