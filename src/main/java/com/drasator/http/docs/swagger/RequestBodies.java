/*
 * Builds a fixed table of OpenAPI request-body definitions keyed by string constants. JSON bodies
 * come from requestBodyWithJsonSchema, which wraps a schema name passed to SwaggerUtils in an
 * application/json media type. The GraphQL body uses a named example instead. The RDF bodies share
 * Content objects that SwaggerUtils builds once from per-format example names. Static initializers
 * run in textual order, so those Content fields must stay above REQUEST_BODY_MAP; otherwise the
 * map would be built with null content.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;

public class RequestBodies {

    public static final String ROLENAME = "ROLENAME";
    public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
    public static final String PERMISSION = "PERMISSION";
    public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
    public static final String GRAPHQL_SCHEMA = "GRAPHQL_SCHEMA";
    public static final String ICV_CONSTRAINT = "ICV_CONSTRAINT";
    public static final String RDF_REQUIRED = "RDF_REQUIRED";
    public static final String NAMED_GRAPH = "NAMED_GRAPH";
    public static final String STORED_QUERY = "STORED_QUERY";

    private static final Content GENERIC_RDF_CONTENT = SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML", "GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD");

    /**
     * Takes six example names, like GENERIC_RDF_CONTENT. Here the first, second, fourth and fifth
     * repeat the Turtle name, and only the third and sixth differ.
     */
    private static final Content ICV_CONSTRAINT_CONTENT = SwaggerUtils.rdfExampleWithJsonExample("ICV_CONSTRAINT_TTL",
            "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_RDFXML", "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_TTL", "ICV_CONSTRAINT_JSONLD");

    /**
     * Takes a different SwaggerUtils helper with five names, and the last two are the same string.
     */
    private static final  Content STORED_QUERY_CONTENT = SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE",
            "STORED_QUERY_TRIG", "STORED_QUERY_RDFXML", "STORED_QUERY_NTRIPLESQUADS", "STORED_QUERY_NTRIPLESQUADS");

    /**
     * The JSON entries use a schema name equal to their key. Only the four RDF-based bodies call
     * required(true). RDF_REQUIRED and NAMED_GRAPH point to one shared Content instance.
     */
    public static final Map<String, RequestBody> REQUEST_BODY_MAP = ImmutableMap.<String, RequestBody>builder()
        .put(ROLENAME, requestBodyWithJsonSchema("ROLENAME"))
        .put(DB_OFFLINE_ONLINE, requestBodyWithJsonSchema("DB_OFFLINE_ONLINE"))
        .put(PERMISSION, requestBodyWithJsonSchema("PERMISSION"))
        .put(VIRTUAL_GRAPH_CREATE, requestBodyWithJsonSchema("VIRTUAL_GRAPH_CREATE"))
        .put(GRAPHQL_SCHEMA, requestBodyWithExample("application/graphql", "GRAPHQL_SCHEMA"))
        .put(ICV_CONSTRAINT, new RequestBody().required(true).description("The ICV constraint(s)").content(ICV_CONSTRAINT_CONTENT))
        .put(RDF_REQUIRED, new RequestBody().required(true).content(GENERIC_RDF_CONTENT))
        .put(NAMED_GRAPH, new RequestBody().required(true).description("RDF serialization of the named graph").content(GENERIC_RDF_CONTENT))
        .put(STORED_QUERY, new RequestBody().required(true).description("RDF serialization of the stored query").content(STORED_QUERY_CONTENT))
        .build();

    /**
     * Each call creates a new RequestBody and Content, so entries built this way share no objects.
     */
    private static RequestBody requestBodyWithJsonSchema(String theSchema) {
        return new RequestBody().content(new Content().addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema(theSchema)));
    }

    private static RequestBody requestBodyWithExample(String theMediaType, String theExample) {
        return new RequestBody().content(new Content().addMediaType(theMediaType, SwaggerUtils.mediaTypeWithExample(theExample)));
    }

}
