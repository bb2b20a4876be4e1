/*
 * Streams RDF statements as a JSON-LD document: a single top-level object holding an optional
 * "@context" of the known prefixes and a "@graph" array of node objects. Consecutive statements
 * about one subject are buffered in a multimap and written as one node object when the subject,
 * the graph or the buffer limit changes. Statements in a named graph are nested inside an object
 * carrying that graph's "@id" and its own "@graph" array. Callers must call start(), then
 * namespace() and handle(), then end(); namespaces declared after the first handled statement are
 * ignored, because the preamble is written only once.
 */
package com.drasator.stark.io.jsonld;

import com.selrobex.common.base.Options;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class StreamingJSONLDWriter implements RDFWriter {

    /**
     * The JSON object writer
     */
    protected final JsonGenerator mWriter;

    /**
     * The writer options
     */
    protected final Options mOptions;

    /**
     * The known namespaces
     */
    protected final Map<String, String> mNamespaces = Maps.newHashMap();

    /**
     * If writing has started
     */
    protected boolean mStarted = false;

    /**
     * If namespaces have been written
     */
    protected boolean mNamespacesWritten = false;

    /**
     * The subject of the statement that is currently active
     */
    protected Resource currentSubject = null;

    /**
     * All properties and values of the current subject
     */
    protected Multimap<IRI, Value> currentTriples = HashMultimap.create();

    private Resource currentContext;

    private final boolean useNativeTypes;
    private final boolean useRDFType;
    private final int maxBufferSize;

    public StreamingJSONLDWriter(OutputStream theWriter, Options theOptions) {
        try {
            // The character encoding comes from the JSON-LD format, so the stream bytes match what
            // the format declares.
            mWriter = JsonUtils.createGenerator(new OutputStreamWriter(theWriter, format().charset()));
            mOptions = theOptions;
            useNativeTypes = mOptions.is(JSONLDOptions.USE_NATIVE_TYPES);
            useRDFType = mOptions.is(JSONLDOptions.USE_RDF_TYPE);
            maxBufferSize = mOptions.get(WriterOptions.BUFFER_SIZE);
            boolean isPrettyPrint = theOptions.is(WriterOptions.PRETTY_PRINT);
            if (isPrettyPrint) {
                mWriter.useDefaultPrettyPrinter();
            }
            if (theOptions.contains(WriterOptions.NAMESPACES)) {
                // Namespaces are keyed by IRI with the prefix as the value, which is the lookup
                // direction formatIRI needs.
                mOptions.get(WriterOptions.NAMESPACES).forEach(ns -> mNamespaces.put(ns.iri(), ns.prefix()));
            }

        } catch (IOException e) {
            // Generator setup failures surface as an unchecked exception, since the constructor
            // cannot declare IOException to RDFWriter factories.
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the writing process.
     */
    public void start() {
        // A second start() before end() is a no-op, so buffered state is not lost; otherwise all
        // per-document state is reset.
        if (mStarted) {
            return;
        }

        mStarted = true;
        mNamespacesWritten = false;
        currentContext = Values.DEFAULT_GRAPH;
        currentSubject = null;
        currentTriples.clear();
    }

    /**
     * Initialize writing by printing the namespaces and start the top array
     */
    private void writePreamble(boolean writeNamespaces) throws IOException {
        // The preamble is written at most once per start(); handle passes true to include the
        // "@context", while end passes false, so a document with no statements gets no "@context"
        // and an empty "@graph".
        if (mNamespacesWritten) {
            return;
        }

        mNamespacesWritten = true;
        mWriter.writeStartObject();
        if (writeNamespaces && mNamespaces.size() > 0) {
            mWriter.writeFieldName("@context");
            mWriter.writeStartObject();
            for (Map.Entry<String, String> entry : mNamespaces.entrySet()) {
                String name = entry.getKey();
                String prefix = entry.getValue();
                // The empty prefix maps to "@vocab", which matches formatIRI writing a bare local
                // name for IRIs in that namespace (outside "@id", see writeID).
                if (prefix.equals("")) {
                    prefix = "@vocab";
                }
                mWriter.writeStringField(prefix, name);
            }
            mWriter.writeEndObject();
        }
        mWriter.writeFieldName("@graph");
        mWriter.writeStartArray();
    }

    /**
     * End the writing
     */
    public void end() {
        if (!mStarted) {
            return;
        }

        try {
            writePreamble(false);

            // The buffered node must be written before its named graph is closed, so that it lands
            // inside that graph's array.
            closePreviousStatement();
            closeActiveContext();

            mWriter.writeEndArray();
            mWriter.writeEndObject();

            mWriter.flush();
        } catch (IOException e) {
            throw new WritingFailed(e);
        } finally {
            // mStarted is cleared even when writing fails, so a later end() does nothing.
            mStarted = false;
        }
    }

    protected void startActiveContext(Resource context) throws IOException {
        if (!Values.isDefaultGraph(context)) {
            mWriter.writeStartObject();
            writeID(context);
            mWriter.writeFieldName("@graph");
            mWriter.writeStartArray();
        }

        currentContext = context;
    }

    protected void closeActiveContext() throws IOException {
        if (!Values.isDefaultGraph(currentContext)) {
            mWriter.writeEndArray();
            mWriter.writeEndObject();
        }

        currentContext = Values.DEFAULT_GRAPH;
    }

    @Override
    public void comment(@Nonnull String theComment) {
    }

    @Override
    public void handle(@Nonnull Statement theStmt) {
        try {
            writePreamble(true);

            Resource context = theStmt.context();

            // Each switch of graph closes the current node and graph first, so statements that
            // alternate between graphs produce several wrapper objects for the same graph.
            if (!Objects.equals(context, currentContext)) {
                closePreviousStatement();
                closeActiveContext();
                startActiveContext(context);
            }

            Resource subj = theStmt.subject();
            IRI pred = theStmt.predicate();
            Value obj = theStmt.object();

            // A new node object starts when the subject changes or the buffer is full; statements
            // for one subject that are not consecutive therefore end up in separate node objects.
            if (!subj.equals(currentSubject) || currentTriples.size() >= maxBufferSize) {
                closePreviousStatement();
                currentSubject = subj;
            }
            // A HashMultimap drops a repeated predicate-object pair and keeps no insertion order,
            // so property order in the output is not the input order.
            currentTriples.put(pred, obj);
        } catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) {
        // if we are done writing namespaces, skip
        if (mNamespacesWritten) {
            return;
        }

        // The first mapping for an IRI wins, and a prefix already bound to another IRI is ignored,
        // keeping the "@context" free of duplicate keys.
        if (!mNamespaces.containsKey(theIRI) && !mNamespaces.containsValue(thePrefix)) {
            mNamespaces.put(theIRI, thePrefix);
        }
    }

    /**
     * converting the statements that we collected into JSON
     */
    protected void closePreviousStatement() {
        try {
            if (currentSubject != null) {
                mWriter.writeStartObject();
                writeID(currentSubject);

                // Unless rdf:type is to be written as an ordinary property, its values are removed
                // from the buffer so the later loop does not write them a second time.
                if (!useRDFType) {
                    Collection<Value> types = currentTriples.removeAll(RDF.TYPE);
                    if (!types.isEmpty()) {
                        // "@type" may only hold resource strings, so if any type value is a
                        // literal, all of them fall back to a normal rdf:type property.
                        if (Iterables.all(types, Resource.class::isInstance)) {
                            writeTypes(types);
                        } else {
                            writePredicateValues(RDF.TYPE, types);
                        }
                    }

                }

                // The remaining predicates are written one field each, grouping all objects of a
                // predicate under it.
                for (Map.Entry<IRI, Collection<Value>> entry : currentTriples.asMap().entrySet()) {
                    writePredicateValues(entry.getKey(), entry.getValue());
                }

                mWriter.writeEndObject();
                // Clearing the buffer and the subject here is what lets end() and handle() call
                // this method repeatedly without writing the node again.
                currentTriples.clear();
                currentSubject = null;
            }
        } catch (IOException e) {
            throw new WritingFailed("Unable to close statement", e);
        }
    }

    private void writeID(Resource resource) throws IOException {
        // A statement used as a resource is written as an embedded "@id" object holding its
        // subject's id and its single predicate and object.
        if (resource instanceof Statement) {
            Statement stmt = (Statement) resource;
            mWriter.writeFieldName("@id");
            mWriter.writeStartObject();
            writeID(stmt.subject());
            writePredicateValues(stmt.predicate(), Collections.singleton(stmt.object()));
            mWriter.writeEndObject();
        } else if (resource instanceof IRI && "".equals(mNamespaces.get(((IRI) resource).namespace()))) {
            // "@vocab" does not apply to "@id" values, so an IRI of the empty prefix is written in full
            mWriter.writeStringField("@id", resource.toString());
        } else {
            // All other resources go through formatResource, so IRIs of a known non-empty prefix
            // become compact "prefix:local" ids.
            writeResourceField("@id", resource);
        }
    }

    private void writeResourceField(String field, Resource resource) throws IOException {
        mWriter.writeStringField(field, formatResource(resource));
    }

    protected void writeTypes(Collection<Value> types) throws IOException {
        writePredicateValues("@type", types, true);
    }

    protected void writePredicateValues(IRI predicate, Collection<Value> objects) throws IOException {
        writePredicateValues(formatIRI(predicate), objects, false);
    }

    protected void writePredicateValues(String predicate, Collection<Value> objects, boolean onlyResources)
        throws IOException {
        mWriter.writeFieldName(predicate);
        final boolean isArray = objects.size() > 1;
        if (isArray) {
            mWriter.writeStartArray();
        }

        if (onlyResources) {
            for (Value value : objects) {
                // Callers pass onlyResources only after checking every value is a Resource; a
                // statement here makes formatResource throw.
                mWriter.writeString(formatResource((Resource) value));
            }
        } else {
            for (Value obj : objects) {
                writeValue(obj);
            }
        }

        if (isArray) {
            mWriter.writeEndArray();
        }
    }

    /**
     * Serializes a value as a JSON object: resources as "@id", literals as "@value".
     */
    protected void writeValue(@Nonnull Value theValue) throws IOException {
        mWriter.writeStartObject();
        if (theValue instanceof Resource) {
            writeID((Resource) theValue);
        } else {
            writeLiteral((Literal) theValue);
        }
        mWriter.writeEndObject();
    }

    /**
     * Resources that are neither IRIs nor statements are written using their toString form.
     */
    protected String formatResource(Resource res) {
        if (res instanceof IRI) {
            return formatIRI((IRI) res);
        } else if (res instanceof Statement) {
            throw new UnsupportedOperationException();
        } else {
            return res.toString();
        }
    }

    /**
     * Converts an IRI to JSON. If the IRI's namespace is known, then the prefixed local name will be returned
     * otherwise the raw IRI is used.
     */
    protected String formatIRI(IRI iri) {
        final String ns = iri.namespace();
        final String localName = iri.localName();
        final String prefix = mNamespaces.get(ns);

        if (prefix != null && !localName.isEmpty()) {
            return prefix.isEmpty() ? localName : (prefix + ":" + localName);
        } else {
            return iri.toString();
        }
    }

    /**
     * Writes the "@value" of a literal, using native JSON types for booleans and numbers if enabled, followed by
     * its "@language" or "@type".
     */
    protected void writeLiteral(@Nonnull Literal literal) throws IOException {
        // The field name is written once up front, and each branch below writes exactly one value
        // for it.
        mWriter.writeFieldName("@value");
        final String value = literal.label();

        boolean isLang = literal.lang().isPresent();

        if (!isLang) {
            final Datatype datatype = literal.datatype();
            boolean nativeTypeUsed = false;
            // Plain string literals are written as the bare value with no "@type", since that
            // datatype is implied.
            if (datatype.equals(Datatype.STRING)) {
                mWriter.writeString(value);
                return;
            }

            if (useNativeTypes) {
                if (datatype.equals(Datatype.BOOLEAN)) {
                    // Only the exact labels "true" and "false" become JSON booleans; any other
                    // label such as "1" falls through to a string with an explicit "@type".
                    if ("true".equals(value)) {
                        mWriter.writeBoolean(true);
                        return;
                    } else if ("false".equals(value)) {
                        mWriter.writeBoolean(false);
                        return;
                    }
                } else if (Datatype.INTEGER.equals(datatype)) {
                    // writeNumber emits the label verbatim, so the pattern check keeps the JSON
                    // valid; a label like "007" or "+5" is written as a typed string instead.
                    if (PATTERN_INTEGER.matcher(value).matches()) {
                        mWriter.writeNumber(value);
                        return;
                    }
                } else if (Datatype.DOUBLE.equals(datatype)) {
                    if (PATTERN_DOUBLE.matcher(value).matches()) {
                        mWriter.writeNumber(value);
                        return;
                    }
                }
            }
        }

        mWriter.writeString(value);

        if (isLang) {
            mWriter.writeStringField("@language", literal.lang().get());
        } else {
            // Non-string literals that are not written as native values keep their datatype, so
            // "007" of type integer round-trips with "@type".
            writeResourceField("@type", literal.datatypeIRI());
        }
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.JSONLD;
    }

    /**
     * These patterns accept only JSON numbers: an optional '-', no leading zeros and, for doubles,
     * digits after a '.', e.g. "1.5" or "1e3" but not "+5", "007" or ".5". Each anchors the whole label.
     */
    private static final Pattern PATTERN_INTEGER = Pattern.compile("^-?(0|[1-9][0-9]*)$");
    /**
     * The exponent may carry a sign, so "2.5E-3" is accepted as a double.
     */
    private static final Pattern PATTERN_DOUBLE =
        Pattern.compile("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([Ee](\\+|-)?[0-9]+)?$");

    /**
     * Factory for creating StreamingJSONLDWriters
     */
    public static final class StreamingJSONLDWriterFactory implements RDFWriterFactory {

        @Nonnull
        @Override
        public RDFFormat format() {
            return RDFFormats.JSONLD;
        }

        @Nonnull
        @Override
        public RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
            // Each call wraps the given stream in a new writer with its own buffer and namespace
            // map.
            return new StreamingJSONLDWriter(theStream, theOptions);
        }
    }
}
