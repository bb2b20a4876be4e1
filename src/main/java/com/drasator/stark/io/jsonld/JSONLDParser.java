/*
 * Reads a JSON-LD byte stream as UTF-8 JSON, lets jsonld-java's JsonLdProcessor turn it into an
 * RDF dataset, and forwards each resulting quad to an RDFHandler between start() and end() calls.
 * The nested Callback converts jsonld-java nodes into this library's values: blank node labels,
 * IRIs, literals with a language or datatype, and graph names, where "@default" or a null name
 * maps to the default graph. Node strings that begin with "<<" are embedded triples, parsed by a
 * small Turtle-style reader over a PushbackReader that peeks at most two characters ahead. That
 * reader signals bad input with RuntimeExceptions wrapping JsonLdError, while parse() maps
 * jsonld-java and Jackson errors to InvalidRDF.
 */
package com.drasator.stark.io.jsonld;

import com.selrobex.common.base.Options;
import com.fasterxml.jackson.core.JsonParseException;
import com.github.jsonldjava.core.DocumentLoader;
import com.github.jsonldjava.core.JsonLdError;
import com.github.jsonldjava.core.JsonLdOptions;
import com.github.jsonldjava.core.JsonLdProcessor;
import com.github.jsonldjava.core.JsonLdTripleCallback;
import com.github.jsonldjava.core.RDFDataset;
import com.github.jsonldjava.core.RemoteDocument;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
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
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.turtle.TurtleUtil;
import com.drasator.stark.util.ASCIIUtil;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parser for the JSONLD RDF Serialization
 * <p>
 * See: <a href="http://json-ld.org/spec/latest/">http://json-ld.org/spec/latest/</a>
 * </p>
 */
public final class JSONLDParser implements RDFParser {

    static {
        // Set once when the class is initialised, and process-wide: the jsonld-java property
        // asking it not to fetch remote contexts.
        System.setProperty("com.github.jsonldjava.disallowRemoteContextLoading", "true");
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.JSONLD;
    }

    @Override
    public void parse(@Nonnull InputStream theStream, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) throws IOException {
        // The base IRI from the parser options is handed to jsonld-java so relative IRIs in the
        // document resolve against it.
        final var aOpts = new JsonLdOptions(theOptions.get(ParserOptions.BASE_IRI));
        // With namespaces enabled the resulting RDFDataset carries the document's prefix mappings,
        // which Callback.call reads through getNamespaces().
        aOpts.useNamespaces = true;
        // Every context URL, whatever it is, resolves to a document whose @context is an empty
        // map, so no referenced context contributes any terms.
        aOpts.setDocumentLoader(new DocumentLoader() {

            public RemoteDocument loadDocument(final String url) throws JsonLdError {
                return new RemoteDocument(url, ImmutableMap.of("@context", ImmutableMap.of()));
            }
        });

        try {
            // toRDF hands the whole dataset to Callback.call in one go; that call drives the
            // handler, and its null return value is not used here.
            JsonLdProcessor.toRDF(JsonUtils.fromInputStream(theStream, Charsets.UTF_8.displayName()), new Callback(theHandler, theOptions), aOpts);
        } catch (final JsonLdError jlde) {
            // jsonld-java errors carry no position, so line and column are reported as -1.
            throw new InvalidRDF("Could not parse JSONLD: " + jlde.getMessage(), -1, -1);
        } catch (final JsonParseException e) {
            // Malformed JSON reaches here from Jackson with its own location, which is copied into
            // the InvalidRDF.
            throw new InvalidRDF("Could not parse JSONLD: " + e.getMessage(), e.getLocation().getLineNr(), e.getLocation().getColumnNr());
        } catch (final RuntimeException e) {
            // Only a RuntimeException whose cause is an InvalidRDF is unwrapped; all others,
            // including the wrapped JsonLdErrors thrown by the embedded-triple reader below,
            // propagate unchanged.
            if (e.getCause() != null && e.getCause() instanceof InvalidRDF) {
                throw (InvalidRDF) e.getCause();
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Bridges jsonld-java's triple callback to an RDFHandler, converting every node on the way;
     * one instance serves a single parse call.
     */
    private static final class Callback implements JsonLdTripleCallback {

        private final RDFHandler mHandler;

        /**
         * Supplies namespace lookup, literal and blank node creation, and IRI resolution for the
         * embedded-triple reader; it is never read from as input.
         */
        private final IOParserContext mContext;

        Callback(RDFHandler theHandler, Options theOptions) {
            mHandler = theHandler;
            // The context is built over a zero-byte reader because the Callback uses it only for
            // the helper methods above, never for reading characters.
            mContext = new IOParserContext(new InputStreamReader(new ByteArrayInputStream(new byte[0]), RDFFormats.JSONLD.charset()), mHandler, theOptions);
        }

        @Override
        public Object call(final RDFDataset theDataset) {
            // Handler order is start, then every quad of every graph, then end; an exception from
            // a conversion stops the stream before end() is called.
            mHandler.start();

            // Bound in the context too, so prefixed names in embedded triples expand.
            theDataset.getNamespaces().forEach(mContext::namespace);

            // Graph names come through context(), so a null graph or "@default" becomes the
            // default graph; any other name goes through the same resource mapping as subjects,
            // allowing blank node or IRI graph names.
            theDataset.keySet().stream().flatMap(g -> theDataset.getQuads(g).stream()).map(q -> Values.statement(resource(q.getSubject()), iri(q.getPredicate()), value(q.getObject()), context(q.getGraph() == null ? null : q.getGraph().getValue()))).forEach(mHandler::handle);

            mHandler.end();

            return null;
        }

        private Resource context(String g) {
            // "@default" is jsonld-java's name for the default graph; without this check it would
            // become an IRI with that literal text.
            if ("@default".equals(g)) {
                return Values.DEFAULT_GRAPH;
            }
            return resource(g);
        }

        private Literal literal(@Nonnull RDFDataset.Node theNode) {
            // A null datatype stays null rather than being turned into an IRI; the context decides
            // the literal's type from the value, language and datatype it receives.
            return mContext.createLiteral(theNode.getValue(), theNode.getLanguage(), Optional.ofNullable(theNode.getDatatype()).map(Values::iri).orElse(null));
        }

        private Value value(@Nonnull RDFDataset.Node theNode) {
            // Any non-literal object goes through the string mapping in resource(), so blank
            // nodes, IRIs and "<<...>>" embedded triples are all handled.
            if (theNode.isLiteral()) {
                return literal(theNode);
            }
            else {
                return resource(theNode);
            }
        }

        private IRI iri(@Nonnull RDFDataset.Node theNode) {
            return Values.iri(theNode.getValue());
        }

        private Resource resource(@Nonnull RDFDataset.Node theNode) {
            return resource(theNode.getValue());
        }

        private Resource resource(@Nullable String resource) {
            // A missing value maps to the default graph, which matters for graph names rather than
            // subjects or objects.
            if (resource == null) {
                return Values.DEFAULT_GRAPH;
            }
            else if ("_:".equals(resource)) {
                return Values.bnode();
            }
            else if (resource.startsWith("_:")) {
                return Values.bnode(resource.substring(2));
            }
            else if (resource.startsWith("<<")) {
                try {
                    return parseEmbeddedTriple(resource);
                } catch (IOException e) {
                    // IOException is checked and cannot escape the callback interface, so it is
                    // wrapped in an unchecked exception around a JsonLdError.
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT, e));
                }
            }
            else {
                return Values.iri(resource);
            }
        }

        private Statement parseEmbeddedTriple(String buffer) throws IOException {
            Preconditions.checkArgument(buffer.startsWith("<<"));
            Preconditions.checkArgument(buffer.endsWith(">>"));

            // A pushback capacity of two is required: the qname and blank node readers push back
            // the terminating character plus a trailing dot, and the quoted-string reader pushes
            // back two characters after testing for a triple quote.
            final PushbackReader reader = new PushbackReader(new StringReader(buffer), 2);

            // Skip "<<"
            reader.read();
            // The preconditions guarantee these two characters are "<<".
            reader.read();

            // Parse subject
            skipWS(reader);
            // Each component is preceded by skipWS, so spaces and "#" comments may separate the
            // parts.
            final Resource subject = parseResource(reader);

            // Parse predicate
            skipWS(reader);
            final IRI predicate = parsePredicate(reader);

            // Parse object
            skipWS(reader);
            final Value object = parseValue(reader);

            // Skip ">>"
            skipWS(reader);
            // The closing pair is consumed without being checked; whatever follows it in the
            // string is not read.
            reader.read();
            reader.read();

            return Values.statement(subject, predicate, object);
        }

        private Resource parseResource(PushbackReader reader) throws IOException {
            final Value value = parseValue(reader);
            if (value instanceof Resource) {
                return (Resource) value;
            } else {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
            }
        }

        private IRI parsePredicate(PushbackReader reader) throws IOException {
            int c = reader.read();

            // The keyword "a" stands for rdf:type only when whitespace follows; "ab:x", for
            // example, falls through and is read as a qualified name.
            if (c == 'a') {
                final int c2 = reader.read();

                // The whitespace after "a" is consumed here and not pushed back; the following
                // skipWS handles any further spaces.
                if (TurtleUtil.isWhitespace(c2)) {
                    return RDF.TYPE;
                }
                else {
                    reader.unread(c2);
                }
            }

            // When c2 was pushed back first, unreading c puts it in front, so the stream again
            // starts with the original two characters.
            reader.unread(c);
            final Value value = parseValue(reader);
            if (value instanceof IRI) {
                return (IRI)value;
            } else {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
            }
        }

        private void skipWS(final PushbackReader reader) throws IOException {
            // Loops over any mix of whitespace and comments, so "  # note\n  <x>" is skipped up to
            // the "<".
            int c = reader.read();

            while (TurtleUtil.isWhitespace(c) || c == '#') {
                if (c == '#') {
                    // This is a comment, skip everything up to the end of the line
                    processComment(reader);
                }
                c = reader.read();
            }

            // The first character that is neither whitespace nor a comment start, or -1 at end of
            // input, is pushed back for the next reader.
            reader.unread(c);
        }

        private void processComment(final PushbackReader reader) throws IOException {
            int c = reader.read();
            while (c != -1 && c != 0xD && c != 0xA) {
                c = reader.read();
            }

            // A CR LF pair counts as a single line end; after a lone CR the next character is
            // pushed back so it is not lost.
            if (c == 0xD) {
                // may be followed by #xA
                c = reader.read();
                if (c != 0xA) {
                    reader.unread(c);
                }
            }
        }

        /**
         * Peeks one character and dispatches on it without consuming it; every branch's reader
         * starts by reading that same character again.
         */
        private Value parseValue(final PushbackReader reader) throws IOException {
            int c = reader.read();
            reader.unread(c);

            // Determine the value type
            switch (c) {
            case '<':
                // IRI
                return parseIRI(reader);
            case ':':
                // Qualified name starting with empty prefix
                return parseQNameOrBoolean(reader);
            case '_':
                // BlankNode
                return parseNodeID(reader);
            case '"':
            case '\'':
                // Literal
                return parseQuotedLiteral(reader);
            case '.':
            case '-':
            case '+':
                return parseNumber(reader);
            // End of input where a value is required is a syntax error.
            case -1:
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
            // Digits start numbers, prefix start characters start qualified names or booleans, and
            // anything else is read as an IRI without angle brackets.
            default:
                // At this point, if it's not a qname or boolean, then see if it is a number
                if (ASCIIUtil.isNumber(c)) {
                    return parseNumber(reader);
                } else if (TurtleUtil.isPrefixStartChar(c)) {
                    // Qualified name or boolean
                    return parseQNameOrBoolean(reader);
                } else {
                    // IRI without < >
                    return parseIRINoTokens(reader);
                }
            }
        }

        /**
         * Consumes one character and fails with SYNTAX_ERROR unless it is the expected one.
         */
        private void verifyCharacterOrFail(final PushbackReader reader, final int expected) throws IOException {
            if (reader.read() != expected) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
            }
        }

        /**
         * Same check for a character the caller has already read, so nothing more is consumed.
         */
        private void verifyCharacterOrFail(final int c, final int expected) {
            if (c != expected) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
            }
        }

        private IRI parseIRI(final PushbackReader reader) throws IOException {
            verifyCharacterOrFail(reader, '<');
            skipWS(reader);
            final IRI result = parseIRINoTokens(reader);
            skipWS(reader);
            verifyCharacterOrFail(reader, '>');
            return result;
        }

        private IRI parseIRINoTokens(final PushbackReader reader) throws IOException {
            final StringBuilder buffer = new StringBuilder();
            int c = reader.read();
            // The IRI ends at ">" or a space, which is pushed back afterwards so parseIRI can skip
            // spaces and then demand ">".
            while (c != '>' && c != ' ') {
                if (c == -1) {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                }

                buffer.appendCodePoint(c);

                // The backslash and its "u" or "U" are both kept in the buffer so that
                // decodeString receives the escape intact; any other escaped character is
                // rejected.
                if (c == '\\') {
                    // This escapes the next character, which must be an 'u' or 'U'
                    c = reader.read();

                    if (c == -1) {
                        throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                    }

                    if (c != 'u' && c != 'U') {
                        throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
                    } else {
                        buffer.appendCodePoint(c);
                    }

                }
                c = reader.read();
            }
            reader.unread(c);

            String uri = buffer.toString();
            // Escapes are decoded only after the full IRI text has been collected.
            uri = TurtleUtil.decodeString(uri);

            // The decoded text is resolved through the context, so a relative IRI resolves against
            // its base.
            return mContext.resolveURI(uri);
        }

        /**
         * Reads "prefix:local" or ":local" and returns the IRI formed from the bound namespace
         * plus the local name; a bare "true" or "false" instead yields an xsd:boolean literal.
         */
        protected Value parseQNameOrBoolean(final PushbackReader reader) throws IOException {
            int c = reader.read();

            if (c == -1) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
            }

            if (c != ':' && !TurtleUtil.isPrefixStartChar(c)) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Expected a ':' or a letter, found '" + (char) c + "'"));
            }

            // Read prefix and name
            String namespace = null;
            // A leading ":" uses the empty prefix, whose namespace is looked up in the context.
            if (c == ':') {
                namespace = mContext.namespace("");
            } else {
                StringBuilder prefix = new StringBuilder();
                prefix.appendCodePoint(c);
                int previousChar = c;

                // The loop stops on the first non-prefix character, which for a qualified name is
                // the ":".
                for (c = reader.read(); TurtleUtil.isPrefixChar(c); c = reader.read()) {
                    prefix.appendCodePoint(c);
                    previousChar = c;
                }

                // c == ':' if reading a qname
                if (c != ':') {
                    String value = prefix.toString();
                    // Only "true" and "false" are accepted without a colon; for them the
                    // terminator is pushed back, while any other word fails the colon check below.
                    if (value.equals("true") || value.equals("false")) {
                        reader.unread(c);
                        return mContext.createLiteral(value, null, XSD.BOOLEAN);
                    }
                } else if (previousChar == '.') {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "prefix can not end with with '.'"));
                }
                // Reached only when c is ":" or the word was not a boolean, so for "foo " this
                // throws SYNTAX_ERROR.
                verifyCharacterOrFail(c, ':');

                namespace = mContext.namespace(prefix.toString());
            }

            // c was ':'
            StringBuilder localName = new StringBuilder();

            // The local name may be empty, as in "ex:"; then the character read here is simply
            // pushed back.
            c = reader.read();
            if (TurtleUtil.isNameStartChar(c)) {
                if (c == '\\') {
                    localName.append(readLocalEscapedChar(reader));
                } else {
                    localName.appendCodePoint(c);
                }
                int previousChar = c;

                for (c = reader.read(); TurtleUtil.isNameChar(c); c = reader.read()) {
                    if (c == '\\') {
                        localName.append(readLocalEscapedChar(reader));
                    } else {
                        localName.appendCodePoint(c);
                    }
                    previousChar = c;
                }
                reader.unread(c);

                // A trailing '.' is not part of the local name
                if (previousChar == '.') {
                    // For "ex:foo." the local name becomes "foo" and the dot is pushed back, after
                    // the terminator, so it is read before the terminator.
                    reader.unread(previousChar);
                    localName.deleteCharAt(localName.length() - 1);
                }
            } else {
                reader.unread(c);
            }

            // Percent encoded character sequences must be complete
            String localNameString = localName.toString();

            for (int i = 0; i < localNameString.length(); i++) {
                // Each "%" needs two hex digits after it: "a%41" passes, while "a%4" fails because
                // the "%" sits fewer than three places from the end.
                if ((localNameString.charAt(i) == '%') && (i > localNameString.length() - 3 || !ASCIIUtil.isHex(localNameString.charAt(i + 1)) || !ASCIIUtil.isHex(localNameString.charAt(i + 2)))) {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Found incomplete percent-encoded sequence: " + localNameString));
                }
            }

            // The result is the namespace IRI of the prefix followed by the local name.
            return Values.iri(namespace + localNameString);
        }

        /**
         * Returns the escaped character itself without the backslash, so "\-" in a local name
         * contributes just "-".
         */
        private char readLocalEscapedChar(final PushbackReader reader) throws IOException {
            int c = reader.read();
            if (TurtleUtil.isLocalEscapedChar(c)) {
                return (char) c;
            } else {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Found '" + (char) c + "', expected one of: " + Arrays.toString(TurtleUtil.LOCAL_ESCAPED_CHARS)));
            }
        }

        /**
         * Reads a "_:label" blank node whose label must start with a valid label start character;
         * the node is created through the context.
         */
        private BNode parseNodeID(final PushbackReader reader) throws IOException {
            verifyCharacterOrFail(reader, '_');
            verifyCharacterOrFail(reader, ':');

            int c = reader.read();

            if (c == -1) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
            }

            // End of input after "_:" gives UNKNOWN_FORMAT, while an invalid first character gives
            // SYNTAX_ERROR.
            if (!TurtleUtil.isBLANK_NODE_LABEL_StartChar(c)) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Expected a letter, found '" + (char) c + "'"));
            }

            // c is the first character of the node ID
            StringBuilder name = new StringBuilder();
            name.appendCodePoint(c);

            // Read all following letter and numbers, they are part of the name
            c = reader.read();
            // If the second character already ends the label it is pushed back here and the loop
            // below does not run.
            if (!TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
                reader.unread(c);
            }

            // Each iteration appends the previous character and reads the next; for "_:b1 " the
            // label is "b1" and the space is pushed back.
            while (TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
                int previous = c;
                c = reader.read();

                // Allow dots as long as they do not appear at the end
                // of the nodeID, e.g. "<subj> <pred> _:node . # end
                // of triple"
                if (previous == '.' && (c == -1 || TurtleUtil.isWhitespace(c) || c == '<' || c == '_')) {
                    // A dot followed by end of input, whitespace, "<" or "_" ends the label
                    // instead of belonging to it: for "_:n. " the label is "n" and both the dot
                    // and the space are pushed back.
                    reader.unread(c);
                    reader.unread(previous);
                    break;
                } else {
                    name.append((char) previous);

                    if (!TurtleUtil.isBLANK_NODE_LABEL_Char(c)) {
                        reader.unread(c);
                    }
                }
            }

            return mContext.createBNode(name.toString());
        }

        private Literal parseQuotedLiteral(final PushbackReader reader) throws IOException {
            String label = parseQuotedString(reader);

            // Check for presence of a language tag or datatype
            int c = reader.read();

            if (c == '@') {
                // Read language
                StringBuilder lang = new StringBuilder();

                c = reader.read();
                if (c == -1) {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                }
                lang.appendCodePoint(c);

                // The tag runs until whitespace, ".", ";", ",", ")", "]" or end of input; its
                // first character is taken without any check.
                for (c = reader.read(); !TurtleUtil.isWhitespace(c) && c != '.' && c != ';' && c != ',' && c != ')' && c != ']' && c != -1; c = reader.read()) {
                    lang.appendCodePoint(c);
                }

                reader.unread(c);

                return mContext.createLiteral(label, lang.toString(), null);
            } else if (c == '^') {
                verifyCharacterOrFail(reader, '^');

                skipWS(reader);

                Value datatype = parseValue(reader);
                if (datatype instanceof IRI) {
                    return mContext.createLiteral(label, null, (IRI)datatype);
                } else {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                }
            } else {
                // Without a suffix the character is pushed back and a plain literal is built
                // through Values rather than the context.
                reader.unread(c);
                return Values.literal(label);
            }
        }

        /**
         * Supports both quote styles in single and triple form; escapes are kept raw while reading
         * and decoded once at the end.
         */
        private String parseQuotedString(final PushbackReader reader) throws IOException {
            String aResult = null;
            int c1 = reader.read();
            if (c1 != '"' && c1 != '\'') {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
            }

            int c2 = reader.read();
            int c3 = reader.read();

            // A triple quote selects the long form, which may contain single quote characters; for
            // "", c3 is not a quote, so the short form returns an empty string.
            if ((c1 == '"' && c2 == '"' && c3 == '"') || (c1 == '\'' && c2 == '\'' && c3 == '\'')) {
                aResult = parseLongString(reader, c2);
            } else {
                // c3 is unread before c2 so c2 is read first again; this is where both pushback
                // slots are used.
                reader.unread(c3);
                reader.unread(c2);
                aResult = parseString(reader, c1);
            }

            // Bad escape sequences surface from decodeString as IllegalArgumentException and are
            // reported as a syntax error.
            try {
                return TurtleUtil.decodeString(aResult);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Invalid string encoding"));
            }
        }

        /**
         * Collects characters up to the matching closing quote, which is consumed but not
         * included; end of input before it is an error.
         */
        private String parseString(final PushbackReader reader, final int closingCharacter) throws IOException {
            StringBuilder buffer = new StringBuilder();
            while (true) {
                int c = reader.read();

                if (c == closingCharacter) {
                    return buffer.toString();
                } else if (c == -1) {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                }

                buffer.appendCodePoint(c);

                if (c == '\\') {
                    // This escapes the next character, which must be included but
                    // should not close the string
                    c = reader.read();
                    if (c == -1) {
                        throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                    }
                    buffer.appendCodePoint(c);
                }
            }
        }

        /**
         * Ends after three consecutive closing quotes; for the content ab followed by three quotes
         * the buffer is ab plus those quotes, which are then cut off.
         */
        private String parseLongString(final PushbackReader reader, final int closingCharacter) throws IOException {
            StringBuilder buffer = new StringBuilder();

            // Any other character resets the count, so two quotes inside the text, as in a""b, do
            // not end the string.
            int closingCharacterCount = 0;
            while (closingCharacterCount < 3) {
                int c = reader.read();

                if (c == -1) {
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                } else if (c == closingCharacter) {
                    closingCharacterCount++;
                } else {
                    closingCharacterCount = 0;
                }

                // Closing quotes are appended like any other character, which is why the last
                // three are removed at the end.
                buffer.appendCodePoint(c);

                if (c == '\\') {
                    // This escapes the next character, which must be included but
                    // should not close the string

                    c = reader.read();
                    if (c == -1) {
                        throw new RuntimeException(new JsonLdError(JsonLdError.Error.UNKNOWN_FORMAT));
                    }

                    buffer.appendCodePoint(c);
                }
            }

            // Drops exactly the three closing quotes counted above.
            return buffer.substring(0, buffer.length() - 3);
        }

        /**
         * Returns an integer, decimal or double literal depending on whether a fraction or
         * exponent was seen: "42" gives INTEGER, "-0.5" gives DECIMAL and "1.5e-3" gives DOUBLE.
         */
        protected Literal parseNumber(final PushbackReader reader) throws IOException {
            StringBuilder value = new StringBuilder();
            Datatype datatype = Datatype.INTEGER;

            int c = reader.read();
            // A leading sign is kept in the lexical value.
            if (c == '+' || c == '-') {
                value.appendCodePoint(c);
                c = reader.read();
            }

            while (ASCIIUtil.isNumber(c)) {
                value.appendCodePoint(c);
                c = reader.read();
            }

            // A dot followed by whitespace is left unconsumed and pushed back at the end, so "5. "
            // yields the integer 5.
            if (c == '.' || c == 'e' || c == 'E') {
                if (c == '.') {
                    // Could be decimal or double, or could be end of statement
                    // Need to read one more character to be able to decide
                    int c2 = reader.read();
                    reader.unread(c2);
                    if (!TurtleUtil.isWhitespace(c2)) {
                        // Optional dot followed by numbers
                        value.appendCodePoint(c);

                        c = reader.read();

                        while (ASCIIUtil.isNumber(c)) {
                            value.appendCodePoint(c);
                            c = reader.read();
                        }
                        // If the only character collected is the dot itself, as in ".x", no digits
                        // exist and the input is rejected.
                        if (value.length() == 1) {
                            throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
                        }
                        datatype = Datatype.DECIMAL;
                    }
                } else if (value.length() == 0) {
                    // We need at least one digit before an exponent
                    throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR));
                }

                // An exponent turns any integer or decimal into a double, and it needs at least
                // one digit after its optional sign.
                if (c == 'e' || c == 'E') {
                    // Exponent
                    datatype = Datatype.DOUBLE;
                    value.appendCodePoint(c);

                    c = reader.read();
                    if (c == '+' || c == '-') {
                        value.appendCodePoint(c);
                        c = reader.read();
                    }

                    if (!ASCIIUtil.isNumber(c)) {
                        throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Exponent value missing"));
                    }
                    value.appendCodePoint(c);

                    c = reader.read();
                    while (ASCIIUtil.isNumber(c)) {
                        value.appendCodePoint(c);
                        c = reader.read();
                    }
                }
            }

            // Reached with an empty value only when no sign, digit, dot or exponent was consumed.
            if (value.length() == 0) {
                throw new RuntimeException(new JsonLdError(JsonLdError.Error.SYNTAX_ERROR, "Number expected but not found."));
            } else {
                // The first character after the number is pushed back for whatever follows.
                reader.unread(c);
                return Values.literal(value.toString(), datatype);
            }
        }
    }
}
