/*
 * Builds the OpenAPI response definitions that endpoint descriptions look up by string key. Most
 * entries are ApiResponse objects assembled from SwaggerUtils media types, either by schema name
 * or by example name, or from RDF Content shared across entries. Not-found responses go through
 * Response404, which turns a resource name and an optional error code into either a JSON body or a
 * plain-text body. PARAMETER_404S holds these still unconverted, keyed by path-parameter name, so
 * they can be merged with combineWith before toApiResponse runs.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;

public class Responses {

    public static final String EMPTY_SUCCESS = "EMPTY_SUCCESS";
    public static final String GENERIC_RESPONSE_MESSAGE = "GENERIC_RESPONSE_MESSAGE";
    public static final String GENERIC_RESPONSE_ERROR_MESSAGE = "GENERIC_RESPONSE_ERROR_MESSAGE";
    public static final String INVALID_QUERY = "INVALID_QUERY";
    public static final String ROLE_LIST = "ROLE_LIST";
    public static final String USER_LIST = "USER_LIST";
    public static final String USER = "USER";
    public static final String PERMISSION_LIST = "PERMISSION_LIST";
    public static final String QUERY_LIST = "QUERY_LIST";
    public static final String QUERY = "QUERY";
    public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";
    public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";
    public static final String SHACL_VALIDATION_REPORT = "SHACL_VALIDATION_REPORT";
    public static final String ICV_CONSTRAINT_VALIDATION = "ICV_CONSTRAINT_VALIDATION";
    public static final String ICV_CONSTRAINT_VIOLATIONS = "ICV_CONSTRAINT_VIOLATIONS";
    public static final String DATABASE = "DATABASE";
    public static final String DATABASE_OBF = "DATABASE_OBF";
    public static final String REASONING_MODEL = "REASONING_MODEL";
    public static final String NAMED_GRAPH = "NAMED_GRAPH";
    public static final String STORED_QUERIES = "STORED_QUERIES";
    public static final String SPARQL_RESULTS = "SPARQL_RESULTS";

    /**
     * Reuses the generic error-message schema, but its description is specific to a bad request
     * body.
     */
    public static final String MALFORMED_REQUEST_400 = "MALFORMED_REQUEST_400";

    /**
     * Each key selects a prebuilt not-found response for a resource addressed by a "name" path
     * segment. NAME_VG_404 has no error code, so its body is plain text.
     */
    public static final String NAME_FUNCTION_404 = "NAME_FUNCTION_404";
    public static final String NAME_QUERY_404 = "NAME_QUERY_404";
    public static final String NAME_STORED_QUERY_404 = "NAME_STORED_QUERY_404";
    public static final String NAME_DOC_404 = "NAME_DOC_404";
    public static final String NAME_VG_404 = "NAME_VG_404";


    /**
     * Separate from the RequestBodies field of the same name, so responses and request bodies
     * never share a Content instance.
     */
    private static final Content GENERIC_RDF_CONTENT = SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE",
            "GENERIC_TRIG", "GENERIC_RDFXML", "GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD");

    /**
     * Same layout as GENERIC_RDF_CONTENT, but built from the *_OBF example names. Only
     * DATABASE_OBF uses it.
     */
    private static final Content GENERIC_RDF_CONTENT_OBFUSCATED = SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE_OBF",
            "GENERIC_TRIG_OBF", "GENERIC_RDFXML_OBF", "GENERIC_NTRIPLES_OBF", "GENERIC_NQUADS_OBF", "GENERIC_JSONLD_OBF");

    private static final Content STORED_QUERY_CONTENT = SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE",
            "STORED_QUERY_TRIG", "STORED_QUERY_RDFXML", "STORED_QUERY_NTRIPLESQUADS", "STORED_QUERY_NTRIPLESQUADS");


    /**
     * INVALID_QUERY and MALFORMED_REQUEST_400 can call description() safely because
     * jsonResponseWithSchema returns a new object each time, so GENERIC_RESPONSE_ERROR_MESSAGE is
     * not changed. SPARQL_RESULTS builds its own RDF Content rather than reusing
     * GENERIC_RDF_CONTENT. Content.addMediaType changes the instance it is called on and returns
     * it, so adding the SPARQL result types to the shared field would also add them to DATABASE,
     * NAMED_GRAPH and every other entry using it.
     */
    public static final Map<String, ApiResponse> RESPONSE_MAP = ImmutableMap.<String, ApiResponse>builder()
            .put(EMPTY_SUCCESS, new ApiResponse().description("Operation successful"))
            .put(GENERIC_RESPONSE_MESSAGE, jsonResponseWithSchema("GENERIC_RESPONSE_MESSAGE"))
            .put(GENERIC_RESPONSE_ERROR_MESSAGE, jsonResponseWithSchema("GENERIC_RESPONSE_ERROR_MESSAGE"))
            .put(INVALID_QUERY, jsonResponseWithSchema("GENERIC_RESPONSE_ERROR_MESSAGE").description("Invalid query sent"))
            .put(ROLE_LIST, jsonResponseWithSchema("ROLE_LIST"))
            .put(USER_LIST, jsonResponseWithSchema("USER_LIST"))
            .put(MALFORMED_REQUEST_400, jsonResponseWithSchema("GENERIC_RESPONSE_ERROR_MESSAGE").description("Malformed request body"))
            .put(PERMISSION_LIST, jsonResponseWithSchema("PERMISSION_LIST"))
            .put(QUERY_LIST, jsonResponseWithSchema("QUERY_LIST"))
            .put(GRAPHQL_QUERY_RESULT, jsonResponseWithSchema("GRAPHQL_QUERY_RESULT"))
            .put(REASONING_PROOF_LIST, jsonResponseWithSchema("REASONING_PROOF_LIST"))
            .put(SHACL_VALIDATION_REPORT, new ApiResponse().description("SHACL validation report").content(GENERIC_RDF_CONTENT))
            .put(ICV_CONSTRAINT_VALIDATION, new ApiResponse().content(new Content().addMediaType("text/boolean", SwaggerUtils.mediaTypeWithSchema("BOOLEAN"))
                    .addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema("ICV_VALIDATION"))))
            .put(ICV_CONSTRAINT_VIOLATIONS, new ApiResponse().content(new Content().addMediaType("multipart/mixed", SwaggerUtils.mediaTypeWithExample("ICV_VIOLATIONS"))))
            .put(DATABASE, new ApiResponse().description("RDF serialization of the database").content(GENERIC_RDF_CONTENT))
            .put(DATABASE_OBF, new ApiResponse().description("Obfuscated RDF serialization of the database").content(GENERIC_RDF_CONTENT_OBFUSCATED))
            .put(REASONING_MODEL, new ApiResponse().description("RDF serialization of the reasoning model").content(GENERIC_RDF_CONTENT))
            .put(NAMED_GRAPH, new ApiResponse().description("RDF serialization of the named graph").content(GENERIC_RDF_CONTENT))
            .put(STORED_QUERIES, new ApiResponse().description("RDF serialization of server's stored queries").content(STORED_QUERY_CONTENT))
            .put(SPARQL_RESULTS, new ApiResponse().description("Query results").content(SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE", "GENERIC_TRIG", "GENERIC_RDFXML", "GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD")
                    .addMediaType("application/sparql-results+xml", SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_XML"))
                    .addMediaType("application/sparql-results+json", SwaggerUtils.mediaTypeWithSchema("SPARQL_RESULTS_JSON"))
                    .addMediaType("text/csv", SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_CSV"))
                    .addMediaType("text/tsv", SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_TSV"))))
            .put(NAME_FUNCTION_404, new Response404("Stored function", "QEFNF2").toApiResponse())
            .put(NAME_QUERY_404, new Response404("Query", "QEQNF2").toApiResponse())
            .put(NAME_STORED_QUERY_404, new Response404("Stored query", "QEQNF2").toApiResponse())
            .put(NAME_DOC_404, new Response404("Document", "BIUDE2").toApiResponse())
            .put(NAME_VG_404, new Response404("Virtual Graph", null).toApiResponse())
            .build();

    /**
     * Wraps a schema name, resolved by SwaggerUtils, in a new application/json ApiResponse with no
     * description; callers add one if needed.
     */
    private static ApiResponse jsonResponseWithSchema(String theSchema) {
        return new ApiResponse().content(new Content().addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema(theSchema)));
    }

    /**
     * Describes a 404 in terms of the missing resource, which lets two such descriptions be merged
     * before conversion. The result has a JSON body with "message" and "code" when an error code
     * is given, and a plain-text body when it is null.
     */
    public static class Response404 {
        String mResourceName;
        String mErrorCode;
        /**
         * Starts equal to mResourceName. It differs only in objects returned by combineWith, where
         * it holds the slash-joined names used for the description.
         */
        String mAllResourceNames;

        /**
         * Package-private, so instances come only from this package. A null error code is allowed
         * and selects the plain-text form.
         */
        Response404(String theResourceName, String theErrorCode) {
            mResourceName = theResourceName;
            mAllResourceNames = theResourceName;
            mErrorCode = theErrorCode;
        }

        /**
         * The description uses the combined names, but the example message uses only this
         * response's own name. For example, Database combined with Transaction gives the
         * description "Database/Transaction does not exist", while the JSON example message is
         * "Database does not exist" with code "0D0DU2". Each call builds new objects.
         */
        public ApiResponse toApiResponse() {
            String aDoesNotExist = String.format("%s does not exist", mResourceName);
            String aAllDoesNotExist = String.format("%s does not exist", mAllResourceNames);

            ApiResponse aResponse = new ApiResponse().description(aAllDoesNotExist);
            // With no error code there is nothing to put in the "code" property, so the body is
            // just the message as a text/plain example.
            if (mErrorCode == null) {
                return aResponse.content(new Content().addMediaType("text/plain", new MediaType().example(aDoesNotExist)));
            } else {
                return aResponse.content(new Content()
                        .addMediaType("application/json", new MediaType().schema(new Schema<Void>()
                                .addProperties("message", Schemas.STRING_WITH_EXAMPLE(aDoesNotExist))
                                .addProperties("code", Schemas.STRING_WITH_EXAMPLE(mErrorCode))
                                .required(ImmutableList.of("message", "code")))));
            }
        }

        /**
         * Returns a new instance and leaves this one and theOther unchanged, so shared entries in
         * PARAMETER_404S stay intact. The result keeps this side's name and error code. It appends
         * theOther's own mResourceName, not its combined list. For example, Database combined with
         * User gives "Database/User" with code "0D0DU2".
         */
        public Response404 combineWith(Response404 theOther) {
            Response404 aNewResponse404 = new Response404(mResourceName, mErrorCode);
            aNewResponse404.mAllResourceNames = String.format("%s/%s", aNewResponse404.mAllResourceNames, theOther.mResourceName);
            return aNewResponse404;
        }
    }

    /**
     * Keys match path-parameter names used in Parameters. Values stay as Response404 so they can
     * be merged with combineWith before conversion. "user" and "role" carry the same error code.
     */
    public static final Map<String, Response404> PARAMETER_404S = ImmutableMap.<String, Response404>builder()
            .put("db", new Response404("Database", "0D0DU2"))
            .put("txid", new Response404("Transaction", "0D0TU2"))
            .put("user", new Response404("User", "SERNF2"))
            .put("role", new Response404("Role", "SERNF2"))
            .put("schema", new Response404("Schema", "000012"))
            .build();
}
