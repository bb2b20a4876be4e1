/*
 * Builds a fixed lookup table of OpenAPI parameter definitions that endpoint descriptions fetch by
 * a short string key. Each entry is a swagger-models PathParameter or QueryParameter filled in
 * through its fluent setters, with a schema taken from Schemas and sometimes an example value.
 * Several keys lead to path parameters that share the wire name "name" and differ only in
 * description, so the map key, not the parameter's own name, picks the definition.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.Map;

/**
 * Has only static members; the map is complete once class initialization finishes.
 */
public class Parameters {

    /**
     * These NAME_* strings are map keys only, not parameter names: each of their entries in
     * PARAMETER_MAP declares a path parameter literally called "name". This lets one URL segment
     * called "name" carry wording for a function, query, document or virtual graph, depending on
     * the key chosen.
     */
    public static final String NAME_FUNCTION = "name_function";
    public static final String NAME_QUERY = "name_query";
    public static final String NAME_STORED_QUERY = "name_stored_query";
    public static final String NAME_DOC = "name_doc";
    public static final String NAME_SCHEMA = "name_schema";
    public static final String NAME_VG = "name_vg";

    /**
     * Guava's builder rejects duplicate keys when build() runs, which would fail class
     * initialization. It keeps insertion order. The map itself cannot be changed, but every lookup
     * returns the same mutable Parameter instance. Only "graph-uri" and "query" set required
     * explicitly, to false and true; the other entries leave it unset.
     */
    public static final Map<String, Parameter> PARAMETER_MAP = ImmutableMap.<String, Parameter>builder()
            .put("db", new PathParameter().name("db").description("Database name").schema(Schemas.STRING).example("myDb"))
            .put("txid", new PathParameter().name("txid").description("Transaction ID").schema(Schemas.UUID))
            .put("graph-uri", new QueryParameter().name("graph-uri").description("Named Graph / Context").schema(Schemas.URI).required(false).example("https://data.example/graphs/myGraph"))
            .put("reasoning", new QueryParameter().name("reasoning").description("Enable Reasoning").schema(Schemas.BOOLEAN))
            .put("query", new QueryParameter().name("query").description("Query to run").required(true).schema(Schemas.STRING))
            .put("baseURI", new QueryParameter().name("baseURI").description("Base URI against which to resolve relative URIs").schema(Schemas.STRING).example("tag:drasator:api:"))
            .put("timeout", new QueryParameter().name("timeout").description("The number of ms after which the query should timeout").schema(Schemas.INTEGER))
            .put("limit", new QueryParameter().name("limit").description("The maximum number of results to return").schema(Schemas.INTEGER))
            .put("offset", new QueryParameter().name("offset").description("How far into the result set to offset").schema(Schemas.INTEGER))
            .put("user", new PathParameter().name("user").description("Username").schema(Schemas.STRING))
            .put("role", new PathParameter().name("role").description("Role name").schema(Schemas.STRING))
            .put(NAME_FUNCTION, new PathParameter().name("name").description("The name of the stored function").schema(Schemas.STRING))
            .put(NAME_QUERY, new PathParameter().name("name").description("The name of the query").schema(Schemas.STRING))
            .put(NAME_STORED_QUERY, new PathParameter().name("name").description("The name of the stored query").schema(Schemas.STRING))
            .put(NAME_DOC, new PathParameter().name("name").description("The name of the document").schema(Schemas.STRING))
            .put(NAME_VG, new PathParameter().name("name").description("The name of the virtual graph").schema(Schemas.STRING))
            .put("schema", new PathParameter().name("schema").description("The name of the schema").schema(Schemas.STRING))
            .put("standbyid", new PathParameter().name("standbyid").description("The UUID of the standby node").schema(Schemas.UUID))
            .build();

}
