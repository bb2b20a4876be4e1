package com.drasator.http.docs.swagger;

import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;

/**
 * Builds media types and RDF contents that point by name into the components: schemas are keys of
 * Schemas.SCHEMA_MAP ($ref #/components/schemas/NAME), examples are named components
 * ($ref #/components/examples/NAME). Every call returns a new object, so callers may change what
 * they get without touching anything shared.
 */
final class SwaggerUtils {

    /**
     * These are the keys of the Content map; adding a media type under an existing key replaces
     * its value.
     */
    private static final String TURTLE = "text/turtle";
    private static final String TRIG = "application/trig";
    private static final String RDF_XML = "application/rdf+xml";
    private static final String NTRIPLES = "application/n-triples";
    private static final String NQUADS = "application/n-quads";
    private static final String JSONLD = "application/ld+json";

    private SwaggerUtils() {
    }

    /**
     * A media type whose schema is a reference to the named component schema.
     */
    static MediaType mediaTypeWithSchema(String theSchema) {
        // Each call builds a new Schema, so no two media types share one.
        return new MediaType().schema(new Schema<>().$ref(theSchema));
    }

    /**
     * A media type whose single example, keyed by its name, is a reference to the named component
     * example.
     */
    static MediaType mediaTypeWithExample(String theExample) {
        // The example is keyed by the same name it refers to.
        return new MediaType().addExamples(theExample, new Example().$ref(theExample));
    }

    /**
     * Turtle, TriG, RDF/XML, N-Triples and N-Quads with their examples; JSON-LD by its schema.
     */
    static Content rdfExampleWithJsonSchema(String theTurtle, String theTrig, String theRdfXml, String theNTriples,
                                            String theNQuads, String theJsonLdSchema) {
        // Content is a LinkedHashMap, so this replaces the bare JSON-LD entry and keeps its last
        // place in the order.
        return rdfExampleWithNoJsonExample(theTurtle, theTrig, theRdfXml, theNTriples, theNQuads)
                .addMediaType(JSONLD, mediaTypeWithSchema(theJsonLdSchema));
    }

    /**
     * Turtle, TriG, RDF/XML, N-Triples, N-Quads and JSON-LD, each with its example.
     */
    static Content rdfExampleWithJsonExample(String theTurtle, String theTrig, String theRdfXml, String theNTriples,
                                             String theNQuads, String theJsonLdExample) {
        // Replaces the bare JSON-LD entry, keeping its position.
        return rdfExampleWithNoJsonExample(theTurtle, theTrig, theRdfXml, theNTriples, theNQuads)
                .addMediaType(JSONLD, mediaTypeWithExample(theJsonLdExample));
    }

    /**
     * Turtle, TriG, RDF/XML, N-Triples and N-Quads with their examples. JSON-LD is accepted too,
     * but carries neither example nor schema.
     */
    static Content rdfExampleWithNoJsonExample(String theTurtle, String theTrig, String theRdfXml, String theNTriples,
                                               String theNQuads) {
        // The media types keep this insertion order, with JSON-LD last and carrying no schema or
        // example.
        return new Content()
                .addMediaType(TURTLE, mediaTypeWithExample(theTurtle))
                .addMediaType(TRIG, mediaTypeWithExample(theTrig))
                .addMediaType(RDF_XML, mediaTypeWithExample(theRdfXml))
                .addMediaType(NTRIPLES, mediaTypeWithExample(theNTriples))
                .addMediaType(NQUADS, mediaTypeWithExample(theNQuads))
                .addMediaType(JSONLD, new MediaType());
    }
}
