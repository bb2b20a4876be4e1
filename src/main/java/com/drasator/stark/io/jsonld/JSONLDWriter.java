/*
 * Collects statements and namespaces in an in-memory graph between start and end, and only at end
 * renders them as JSON-LD on the stream. The graph goes through jsonld-java's fromRDF with the
 * nested Parser, which turns each statement into a quad and writes any statement used as a subject
 * as Turtle text wrapped in << >>. The result is then expanded, flattened or compacted as the
 * options ask. If an embedded subject was seen, a breadth-first pass parses those << >> ids back
 * and replaces them with nested JSON objects before the JSON is written.
 */
package com.drasator.stark.io.jsonld;

import com.selrobex.common.base.Options;
import com.github.jsonldjava.core.JsonLdError;
import com.github.jsonldjava.core.JsonLdOptions;
import com.github.jsonldjava.core.JsonLdProcessor;
import com.github.jsonldjava.core.RDFDataset;
import com.github.jsonldjava.core.RDFParser;
import com.github.jsonldjava.utils.Obj;
import com.google.common.base.Charsets;
import com.google.common.collect.Queues;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.turtle.TurtleParser;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * JSONLD writer
 */
@Deprecated
public final class JSONLDWriter implements RDFWriter {

    /**
     * Read in end and in toObject, so a change made to these options before end still takes
     * effect.
     */
    private final Options mOptions;

    /**
     * Encodes with the charset of format(), which is the JSONLD format.
     */
    private final Writer mWriter;

    /**
     * Replaced in start, so each start/end pair renders only the statements and namespaces handled
     * since that start.
     */
    private RDFHandlers.GraphBuilder mGraph = RDFHandlers.toGraph();

    /**
     * Gates the costly post-processing in end; it is set only when some handled statement has a
     * Statement as its subject.
     */
    private boolean mEdgePropertyExists;

    public JSONLDWriter(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
        mOptions = theOptions;
        mWriter = new OutputStreamWriter(theStream, format().charset());
    }

    @Override
    public void comment(@Nonnull String theComment) {
        // Not supported
    }

    @Override
    public void start() {
        // Reset per document so a writer reused across start/end pairs neither writes the earlier
        // statements again nor post-processes needlessly.
        mGraph = RDFHandlers.toGraph();
        mEdgePropertyExists = false;
    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        // The statement is buffered whatever its shape; nothing reaches the stream until end.
        mGraph.handle(theStmt);

        // Only the subject position is checked, matching Parser.serialize, which only rewrites
        // subjects as << >> text.
        if (theStmt.subject() instanceof Statement) {
            mEdgePropertyExists = true;
        }
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) {
        // Namespaces kept here become the @context in COMPACT mode.
        mGraph.namespace(thePrefix, theIRI);
    }

    @Override
    public void end() {
        try {
            JsonLdOptions opts = new JsonLdOptions();
            opts.setUseRdfType(mOptions.get(JSONLDOptions.USE_RDF_TYPE));
            opts.setUseNativeTypes(mOptions.get(JSONLDOptions.USE_NATIVE_TYPES));

            // fromRDF calls Parser.parse on the buffered graph, and Parser turns each statement
            // into a quad with its graph name.
            Object output = JsonLdProcessor.fromRDF(mGraph.graph(), opts, new Parser());

            JSONLDMode mode = mOptions.get(JSONLDOptions.JSONLD_MODE);

            // The modes are checked one after another; a mode that matches none of them keeps the
            // plain fromRDF output.
            if (mode == JSONLDMode.EXPAND) {
                output = JsonLdProcessor.expand(output, opts);
            }

            // flatten gets this null as its second argument, so it runs without a context.
            Object inframe = null;

            if (mode == JSONLDMode.FLATTEN) {
                output = JsonLdProcessor.flatten(output, inframe, opts);
            }

            if (mode == JSONLDMode.COMPACT) {
                Map<String, Object> ctx = new LinkedHashMap<>();
                mGraph.namespaces()
                        .forEach(ns -> ctx.put(ns.prefix().isEmpty() ? "@vocab" : ns.prefix(), ns.iri()));

                Map<String, Object> localCtx = new HashMap<>();
                localCtx.put("@context", ctx);

                output = JsonLdProcessor.compact(output, localCtx, opts);
            }

            // Runs after the mode step, so it rewrites the ids in the final shape of the output.
            if (mEdgePropertyExists) {
                postProcessEdgeProperties(output);
            }

            if (mOptions.get(WriterOptions.PRETTY_PRINT)) {
                JsonUtils.writePrettyPrint(mWriter, output);
            } else {
                JsonUtils.write(mWriter, output);
            }
        } catch (JsonLdError | IOException e) {
            // JSON-LD and IO errors both surface as the unchecked WritingFailed.
            throw new WritingFailed("Could not render JSONLD", e);
        }
    }

    /**
     * Runs after conversion from RDF to JSON and post processes embedded triples, whose ids are
     * serialized as {@code <<...>>}, into nested JSON objects.
     *
     * @param obj - The JSON object by reference
     * @throws IOException if an embedded triple cannot be parsed
     */
    private void postProcessEdgeProperties(Object obj) throws IOException {
        // One parser serves every embedded id found in the tree.
        TurtleParser parser = new TurtleParser();

        // Breadth-first walk over maps and lists; values are queued before an @id is rewritten, so
        // the nested object that replaces it is not visited again.
        Queue<Object> queue = Queues.newArrayDeque();

        queue.add(obj);

        while (!queue.isEmpty()) {
            obj = queue.remove();

            if (obj instanceof Map) {
                final Map map = (Map) obj;
                queue.addAll(map.values());

                String id = (String) map.get("@id");

                //
                // It must be an embedded triple, i.e. begin with `<<` and end with `>>`
                //
                if (id != null && id.startsWith("<<") && id.endsWith(">>")) {
                    // Strips the two-character delimiters on each side, so "<<X>>" yields "X", the
                    // Turtle text Parser.serialize produced.
                    byte[] bytes = id.substring(2, id.length() - 2).getBytes(Charsets.UTF_8);

                    // Each parsed statement overwrites the map's @id, so if the text held several
                    // statements, the last one wins.
                    parser.parse(new ByteArrayInputStream(bytes), new AbstractRDFHandler() {
                        @Override
                        public void handle(@Nonnull Statement stmt) {
                            RDFDataset.Node s = toNode(stmt.subject());
                            RDFDataset.Node o = toNode(stmt.object());

                            try {
                                // Example: <a> <p> "x" becomes {"@id": "a", "p": {"@value": "x"}},
                                // and this object replaces the string id.
                                Map embeddedStmt = toObject(s);
                                embeddedStmt.put(stmt.predicate().toString(), toObject(o));

                                map.put("@id", embeddedStmt);
                            } catch (JsonLdError e) {
                                // handle cannot throw the checked JsonLdError, so it is wrapped in
                                // an unchecked exception.
                                throw new RDFHandlerException(e);
                            }
                        }
                    });
                }
            } else if (obj instanceof List) {
                queue.addAll((List) obj);
            }
        }
    }

    /**
     * Anything that is neither an IRI nor a blank node is cast to Literal; a missing language tag
     * becomes null.
     */
    private RDFDataset.Node toNode(Value value) {
        if (value instanceof IRI) {
            return new RDFDataset.IRI(value.toString());
        } else if (value instanceof BNode) {
            return new RDFDataset.BlankNode(value.toString());
        } else {
            Literal literal = ((Literal) value);
            String label = literal.label();
            return new RDFDataset.Literal(label, literal.datatypeIRI().toString(), literal.lang().orElse(null));
        }
    }

    /**
     * Optional sign and digits only, so "+42" and "007" match but "4.0" does not.
     */
    private static final Pattern PATTERN_INTEGER = Pattern.compile("^[\\-+]?[0-9]+$");

    /**
     * Accepts forms such as "1.", ".5" and "1.5e-3", with optional sign and exponent.
     */
    private static final Pattern PATTERN_DOUBLE = Pattern.compile(
        "^(\\+|-)?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([Ee](\\+|-)?[0-9]+)?$");

    /**
     * Turns a jsonld-java node into its JSON-LD object form, honouring USE_NATIVE_TYPES for
     * literals.
     */
    public Map<String, Object> toObject(RDFDataset.Node node) throws JsonLdError {

        // IRI or blank node handling
        boolean useNativeTypes = mOptions.get(JSONLDOptions.USE_NATIVE_TYPES);
        // IRIs and blank nodes become {"@id": value} with no type information.
        if (node.isIRI() || node.isBlankNode()) {
            return Obj.newMap("@id", node.getValue());
        }

        // literal handling
        Map<String, Object> rval = Obj.newMap("@value", node.getValue());
        // Language-tagged literals get @language and never @type.
        if (node.getLanguage() != null) {
            rval.put("@language", node.getLanguage());
        } else {
            String type = node.getDatatype();
            String value = node.getValue();
            if (useNativeTypes) {
                // xsd:string literals never get @type, whether native types are on or off.
                if (!"http://www.w3.org/2001/XMLSchema#string".equals(type)) {
                    if ("http://www.w3.org/2001/XMLSchema#boolean".equals(type)) {
                        // Only the exact strings "true" and "false" become JSON booleans; "1"
                        // stays a string with @type xsd:boolean.
                        if ("true".equals(value)) {
                            rval.put("@value", true);
                        } else if ("false".equals(value)) {
                            rval.put("@value", false);
                        } else {
                            rval.put("@type", type);
                        }
                    } else if (("http://www.w3.org/2001/XMLSchema#integer".equals(type) && PATTERN_INTEGER.matcher(value).matches()) ||
                               ("http://www.w3.org/2001/XMLSchema#double".equals(type) && PATTERN_DOUBLE.matcher(value).matches())) {
                        // Integer and double literals that match their pattern are parsed through
                        // a double; a value that overflows to infinity is left as the plain string
                        // value with no @type.
                        try {
                            Double d = Double.parseDouble(value);
                            if (!(Double.isNaN(d) || Double.isInfinite(d))) {
                                if ("http://www.w3.org/2001/XMLSchema#integer".equals(type)) {
                                    // Example: "42" gives 42.0 and then 42, whose text equals the
                                    // input, so 42 is stored; "+42" or "3000000000" (intValue caps
                                    // at 2147483647) fail that comparison and keep the original
                                    // string with no @type.
                                    Integer i = d.intValue();
                                    if (i.toString().equals(value)) {
                                        rval.put("@value", i);
                                    }
                                } else if ("http://www.w3.org/2001/XMLSchema#double".equals(type)) {
                                    // Example: "1.5e2" is stored as the number 150.0.
                                    rval.put("@value", d);
                                } else {
                                    throw new RuntimeException(
                                            "This should never happen as we checked the type was either integer or double");
                                }
                            }
                        } catch (NumberFormatException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Any other datatype keeps its lexical string and states the datatype in
                        // @type.
                        rval.put("@type", type);
                    }
                }
            } else if (!"http://www.w3.org/2001/XMLSchema#string".equals(type)) {
                // With native types off, every non-string datatype, numbers and booleans included,
                // is written with @type.
                rval.put("@type", type);
            }
        }
        return rval;
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        // Also picks the charset the constructor uses for the stream.
        return RDFFormats.JSONLD;
    }

    /**
     * Lets one byte buffer be emptied and refilled for each embedded statement instead of making a
     * new one.
     */
    private static final class ResettableByteArrayOutputStream extends ByteArrayOutputStream {

        @Override
        public final void reset() {
            count = 0;
        }
    }

    private static final class Parser implements RDFParser {
        /**
         * Holds the Turtle text of one embedded statement at a time; serialize empties it before
         * each use.
         */
        private ResettableByteArrayOutputStream bytes = new ResettableByteArrayOutputStream();
        /**
         * A single Turtle writer over that buffer is reused, with one start/end pair per embedded
         * statement.
         */
        private TurtleWriter writer = new TurtleWriter(bytes, Options.create());

        public void handle(RDFDataset theResult, Statement theStmt) {
            // The default graph is passed under the name "@default"; any other context passes its
            // string form.
            String graphName =
                    Values.DEFAULT_GRAPH.equals(theStmt.context()) ? "@default" : theStmt.context().toString();

            String subject = serialize(theStmt.subject());
            String predicate = theStmt.predicate().toString();
            Value object = theStmt.object();

            // Literals are passed as label, datatype IRI and optional language, so toObject and
            // fromRDF can type them.
            if (object instanceof Literal) {
                Literal literal = (Literal) object;
                String value = literal.label();
                theResult.addQuad(subject, predicate, value,
                                  literal.datatypeIRI().toString(), literal.lang().orElse(null),
                                  graphName);
            } else {
                // IRI and blank-node objects are passed as their string form.
                theResult.addQuad(subject, predicate, object.toString(), graphName);
            }
        }

        private String serialize(Resource res) {
            if (res instanceof Statement) {
                // Emptying the buffer first means the text holds only this statement and not any
                // written earlier.
                bytes.reset();
                writer.start();
                writer.handle((Statement) res);
                writer.end();
                // remove potential whitespace from string
                return "<<" + new String(bytes.toByteArray(), Charsets.UTF_8).trim() + ">>";
            } else {
                return res.toString();
            }
        }

        @Override
        public RDFDataset parse(Object input) throws JsonLdError {
            // Takes a single statement or an Iterable of them; any other input yields an empty
            // dataset.
            RDFDataset aResult = new RDFDataset();
            if (input instanceof Statement) {
                handle(aResult, (Statement) input);
            } else if (input instanceof Iterable) {
                @SuppressWarnings("unchecked")
                Iterable<Statement> aStmts = (Iterable<Statement>) input;
                aStmts.forEach(stmt -> handle(aResult, stmt));
            }
            return aResult;
        }
    }

    /**
     * Makes a new writer for each stream, so no graph or flag is shared between outputs.
     */
    public static final class JSONLDWriterFactory implements RDFWriterFactory {

        @Nonnull
        @Override
        public RDFFormat format() {
            return RDFFormats.JSONLD;
        }

        @Nonnull
        @Override
        public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            // The writer buffers until end, so the caller must call start, handle and end in that
            // order.
            return new JSONLDWriter(theStream, theOptions);
        }
    }
}
