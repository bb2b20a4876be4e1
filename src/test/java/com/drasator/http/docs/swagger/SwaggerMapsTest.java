/*
 * Checks the statically built OpenAPI component maps for schemas, parameters, request bodies and
 * responses by reading them directly. It pins their sizes, checks that enum-valued schemas list
 * the Java enum names, and checks that $ref strings point at the right components. It also checks
 * which media types each content map offers, in order, and how 404 responses for path parameters
 * combine into one response.
 */
package com.drasator.http.docs.swagger;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.security.ActionType;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SwaggerMapsTest {

    /**
     * The expected media types in order; tests compare them against List.copyOf of content key
     * sets, so the content maps must iterate in this insertion order.
     */
    private static final List<String> RDF_TYPES = List.of("text/turtle", "application/trig", "application/rdf+xml",
            "application/n-triples", "application/n-quads", "application/ld+json");

    /**
     * Reads one property schema of a named component schema; a missing component or property gives
     * null or a NullPointerException and fails the test.
     */
    private static Schema property(String theSchema, String theProperty) {
        return (Schema) Schemas.SCHEMA_MAP.get(theSchema).getProperties().get(theProperty);
    }

    @Test
    void mapsLoadAndHoldWhatTheCodePutsInThem() {
        // Exact counts, so adding or removing any component means updating these numbers.
        assertEquals(63, Schemas.SCHEMA_MAP.size());
        assertEquals(18, Parameters.PARAMETER_MAP.size());
        assertEquals(9, RequestBodies.REQUEST_BODY_MAP.size());
        assertEquals(25, Responses.RESPONSE_MAP.size());

        // The permission action enum must list every ActionType name in declaration order, and
        // likewise the query status enum for QueryInfo.Status.
        assertEquals(Arrays.stream(ActionType.values()).map(Enum::name).collect(Collectors.toList()),
                property(Schemas.PERMISSION, "action").getEnum());
        assertEquals(Arrays.stream(QueryInfo.Status.values()).map(Enum::name).collect(Collectors.toList()),
                property(Schemas.QUERY, "status").getEnum());
        // The schema is recursive: each child item refers back to PLAN_NODE by $ref.
        assertEquals("#/components/schemas/PLAN_NODE", property(Schemas.PLAN_NODE, "children").getItems().get$ref());

        Parameter aDb = Parameters.PARAMETER_MAP.get("db");
        assertEquals("path", aDb.getIn());
        assertTrue(aDb.getRequired());
        assertEquals("name", Parameters.PARAMETER_MAP.get(Parameters.NAME_QUERY).getName());
        // Every parameter that has its own 404 response must also be a registered parameter.
        assertTrue(Parameters.PARAMETER_MAP.keySet().containsAll(Responses.PARAMETER_404S.keySet()));

        Content aRoles = Responses.RESPONSE_MAP.get(Responses.ROLE_LIST).getContent();
        assertEquals("#/components/schemas/ROLE_LIST", aRoles.get("application/json").getSchema().get$ref());

        Content aIcv = RequestBodies.REQUEST_BODY_MAP.get(RequestBodies.ICV_CONSTRAINT).getContent();
        assertEquals(RDF_TYPES, List.copyOf(aIcv.keySet()));
        assertEquals("#/components/examples/ICV_CONSTRAINT_JSONLD",
                aIcv.get("application/ld+json").getExamples().get("ICV_CONSTRAINT_JSONLD").get$ref());
        assertEquals("#/components/examples/ICV_CONSTRAINT_RDFXML",
                aIcv.get("application/rdf+xml").getExamples().get("ICV_CONSTRAINT_RDFXML").get$ref());
        Content aRdf = RequestBodies.REQUEST_BODY_MAP.get(RequestBodies.RDF_REQUIRED).getContent();
        assertEquals("#/components/schemas/GENERIC_JSONLD", aRdf.get("application/ld+json").getSchema().get$ref());
        Content aStored = Responses.RESPONSE_MAP.get(Responses.STORED_QUERIES).getContent();
        // The stored-queries JSON-LD entry carries neither a schema nor examples.
        assertNull(aStored.get("application/ld+json").getExamples());
        assertNull(aStored.get("application/ld+json").getSchema());
    }

    @Test
    void response404WithAndWithoutCodeAndCombined() {
        ApiResponse aPlain = Responses.RESPONSE_MAP.get(Responses.NAME_VG_404);
        assertEquals("Virtual Graph does not exist", aPlain.getDescription());
        assertEquals(List.of("text/plain"), List.copyOf(aPlain.getContent().keySet()));
        assertEquals("Virtual Graph does not exist", aPlain.getContent().get("text/plain").getExample());

        // Combining the db and txid 404s joins their subjects in the description, while the body's
        // message example stays the db response's text.
        ApiResponse aCombined = Responses.PARAMETER_404S.get("db").combineWith(Responses.PARAMETER_404S.get("txid")).toApiResponse();
        assertEquals("Database/Transaction does not exist", aCombined.getDescription());
        Schema aBody = aCombined.getContent().get("application/json").getSchema();
        assertEquals("Database does not exist", ((Schema) aBody.getProperties().get("message")).getExample());
        assertEquals("0D0DU2", ((Schema) aBody.getProperties().get("code")).getExample());
        assertTrue(aBody.getRequired().containsAll(List.of("message", "code")));
        // Combining leaves the db entry's own description unchanged.
        assertEquals("Database does not exist", Responses.PARAMETER_404S.get("db").toApiResponse().getDescription());
    }

    @Test
    void rdfResponsesDoNotAdvertiseSparqlResultsAndExamplesAreNotObjects() {
        // The key is passed as the failure message so a failing response is named.
        for (String aKey : List.of(Responses.DATABASE, Responses.SHACL_VALIDATION_REPORT, Responses.REASONING_MODEL, Responses.NAMED_GRAPH)) {
            assertEquals(RDF_TYPES, List.copyOf(Responses.RESPONSE_MAP.get(aKey).getContent().keySet()), aKey);
        }
        Content aResults = Responses.RESPONSE_MAP.get(Responses.SPARQL_RESULTS).getContent();
        assertTrue(aResults.keySet().containsAll(RDF_TYPES));
        assertTrue(aResults.keySet().containsAll(List.of("application/sparql-results+xml", "application/sparql-results+json", "text/csv", "text/tsv")));

        Object aExample = property(Schemas.ICV_SPARQL_QUERY, "query").getExample();
        // The example must be plain text, not text beginning with "class Example", which is how an
        // Example object's string form starts.
        assertFalse(String.valueOf(aExample).contains("class Example"), String.valueOf(aExample));
    }
}
