/*
 * Builds the OpenAPI schema objects that document an HTTP API: a few shared primitive schemas,
 * small factory methods that return a fresh schema on each call, and one immutable map from string
 * keys to the schema each key names. Each String constant below is both a key of SCHEMA_MAP and
 * the name other entries pass to $ref, so entries point at each other by name rather than by
 * object. Because of that, an entry can refer to one put later in the builder, or to itself. The
 * map is filled once during static initialization, after the Schema constants it uses, and its
 * values are library objects with setters.
 */
package com.drasator.http.docs.swagger;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds only static members. Each Schema constant is one shared instance, so a chained setter
 * called on it, such as STRING.description(...), would change it in every map entry that uses it.
 * The factory methods return a new instance on each call, which callers can customise without
 * touching anything else.
 */
public class Schemas {
    public static final Schema IP_ADDRESS = new StringSchema()
            .pattern("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{3,5})?$")
            .example("203.0.113.42:5820");
    /**
     * Shared integer with example 42. It is registered under DATATYPE_INTEGER and used as-is for
     * PLAN_NODE "cardinality" and CACHE_STATUS_LIST "size". Use INTEGER(description) instead when
     * a property needs its own text.
     */
    public static final Schema INTEGER = new IntegerSchema().example(42);
    public static final Schema UUID = new UUIDSchema().example("4ea1ebac-48f0-459c-a9a7-6cad7189403d");
    /**
     * Carries no description or example, so it can be reused for many plain properties (usernames,
     * passwords, role and resource lists). Anything added to it would appear on all of them.
     */
    public static final Schema STRING = new StringSchema();
    public static final Schema BOOLEAN = new BooleanSchema();
    /**
     * Used for baseURI, cache names and named_graph. The "base" option in VIRTUAL_GRAPH_OPTIONS
     * builds its own string with the same format, which keeps that option's description off this
     * shared instance.
     */
    public static final Schema URI = new StringSchema().format("URI");

    /**
     * These keys map to the five shared primitive schemas above, so a primitive can be looked up
     * by name in the same way as the composite entries.
     */
    public static final String DATATYPE_INTEGER = "INTEGER";
    public static final String DATATYPE_BOOLEAN = "BOOLEAN";
    public static final String DATATYPE_UUID = "UUID";
    public static final String DATATYPE_URI = "URI";
    public static final String DATATYPE_IP_ADDRESS = "IP_ADDRESS";

    /**
     * Each constant's value equals its name, and the value is what counts: it is both the
     * SCHEMA_MAP key and the $ref target. Changing a value therefore renames the key and all
     * references to it together. Two constants with the same value would make build() throw during
     * class initialization.
     */
    public static final String GENERIC_RESPONSE_MESSAGE = "GENERIC_RESPONSE_MESSAGE";
    /**
     * Only "message" is required; "code" may be left out.
     */
    public static final String GENERIC_RESPONSE_ERROR_MESSAGE = "GENERIC_RESPONSE_ERROR_MESSAGE";
    public static final String GENERIC_JSONLD = "GENERIC_JSONLD";
    /**
     * Same shape as GENERIC_JSONLD, but opaque strings stand in for the IRIs and the literal.
     * Unlike GENERIC_JSONLD, it lists no required keys at any level.
     */
    public static final String GENERIC_JSONLD_OBF = "GENERIC_JSONLD_OBF";
    public static final String JSON_NAMESPACES = "JSON_NAMESPACES";
    /**
     * Has no fixed properties. minProperties(1) together with additionalProperties describes an
     * object with at least one entry, under any key. Each value describes one option: its name,
     * type, mutability, category, label, description, possibleValues and defaultValue. The
     * possibleValues example is set on the new array schema that arrayOf returns, not on the
     * shared STRING.
     */
    public static final String JSON_CONFIG_PROPERTIES = "JSON_CONFIG_PROPERTIES";
    /**
     * Shape is {"timeout": integer}, with the key required and the number meant as milliseconds.
     */
    public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
    /**
     * The required "root" property holds a JSON object whose dbname, options and files are all
     * required. Each file entry needs only "filename"; "context" is optional, as the inline
     * example shows with a file that has no context. Any property other than root must be a binary
     * string, per the outer additionalProperties.
     */
    public static final String DB_CREATE = "DB_CREATE";
    /**
     * INTEGER(description) gives each count example 42. The returned instances are fresh, so
     * resetting the example (to 42 and 29) affects only these two properties.
     */
    public static final String COMMIT_RESULT = "COMMIT_RESULT";
    /**
     * All four keys are required. startTime uses the type name "long" and a millisecond timestamp
     * as its example.
     */
    public static final String TRANSACTION = "TRANSACTION";
    /**
     * Only "query" is required. reasoning, baseURI, timeout, limit and offset may be omitted, and
     * the three integers each get their own INTEGER instance with a description.
     */
    public static final String SPARQL_QUERY = "SPARQL_QUERY";
    /**
     * Both "head" and "results" are required. Each binding is an object whose keys are not fixed
     * and whose values must have both "type" and "value". For example, a row that binds ?label to
     * the literal 42 fits as {"label": {"type": "literal", "value": "42"}}.
     */
    public static final String SPARQL_RESULTS_JSON = "SPARQL_RESULTS_JSON";
    /**
     * "plan" refers to PLAN_NODE by name even though that entry is put after this one; the
     * reference works because it is only a string. "prefixes" is an object with string values
     * under any keys.
     */
    public static final String QUERY_PLAN_JSON = "QUERY_PLAN_JSON";
    /**
     * "children" uses arrayOf(String), so its items are a $ref back to this same entry. That is
     * how the schema describes a plan tree of any depth. No key of a plan node is required.
     */
    public static final String PLAN_NODE = "PLAN_NODE";
    /**
     * DATABASE_LIST, USER_LIST and ROLE_LIST come from jsonList; for example, this one is
     * {"databases": [string, ...]}, and the key is required.
     */
    public static final String DATABASE_LIST = "DATABASE_LIST";
    public static final String USER_LIST = "USER_LIST";
    /**
     * Both username and password are required plain strings. USER_PASSWD below keeps only the
     * password.
     */
    public static final String USER_CREATE = "USER_CREATE";
    public static final String USER_PASSWD = "USER_PASSWD";
    public static final String ROLE_LIST = "ROLE_LIST";
    /**
     * ROLENAME becomes {"rolename": string}. ENABLED and SUPERUSER wrap one required boolean the
     * same way, and they reuse the shared BOOLEAN.
     */
    public static final String ROLENAME = "ROLENAME";
    public static final String ENABLED = "ENABLED";
    public static final String SUPERUSER = "SUPERUSER";
    /**
     * All four keys are required. "permissions" items refer by name to PERMISSION_WITH_EXPLICIT,
     * which is put after this entry.
     */
    public static final String USER = "USER";
    public static final String PERMISSION = "PERMISSION";
    /**
     * Has the same three required keys as PERMISSION, plus an optional "explicit" boolean. The
     * action and resource_type enums are read from ActionType and CoreResourceType during class
     * initialization, so the documented values are those enums' toString output.
     */
    public static final String PERMISSION_WITH_EXPLICIT = "PERMISSION_WITH_EXPLICIT";
    public static final String PERMISSION_LIST = "PERMISSION_LIST";
    public static final String QUERY_LIST = "QUERY_LIST";
    /**
     * Every key except reasoningSchema is required. For endTime and timeout, -1 means still
     * running and no timeout. The status values come from QueryInfo.Status.
     */
    public static final String QUERY = "QUERY";
    /**
     * The three named fields are a string, a string and a boolean, and none is required. Any other
     * property must be a binary string.
     */
    public static final String BITES_POST_DOC = "BITES_POST_DOC";
    public static final String GRAPHQL_QUERY = "GRAPHQL_QUERY";
    /**
     * "query" refers to GRAPHQL_QUERY, which is a bare string schema with an example query. Only
     * "query" is required; "variables" is an object with no fixed keys.
     */
    public static final String GRAPHQL_QUERY_POST = "GRAPHQL_QUERY_POST";
    /**
     * Shape is {"data": [ {any key: string}, ... ]}, with "data" required.
     */
    public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";
    public static final String GRAPHQL_SCHEMAS = "GRAPHQL_SCHEMAS";
    public static final String ICV_SPARQL_QUERY = "ICV_SPARQL_QUERY";
    public static final String ICV_VALIDATION = "ICV_VALIDATION";
    /**
     * A bare boolean, not wrapped in an object as ICV_VALIDATION and CONSISTENT are.
     */
    public static final String SHACL_TARGETCLASS_SIMPLE = "SHACL_TARGETCLASS_SIMPLE";
    public static final String CACHE_TARGET = "CACHE_TARGET";
    public static final String CACHE_TARGET_LIST = "CACHE_TARGET_LIST";
    /**
     * Requires only "name" and "target", and here "target" is a plain string. Both "query" and
     * "graph" are optional properties, so the exclusivity between them exists only in their
     * descriptions.
     */
    public static final String CACHE_OBJ = "CACHE_OBJ";
    /**
     * CACHE_QUERY_LIST and CACHE_GRAPH_LIST are top-level arrays, not wrapped in a key, and they
     * require nothing. Their "target" is a $ref to the full CACHE_TARGET object rather than a name
     * string.
     */
    public static final String CACHE_QUERY_LIST = "CACHE_QUERY_LIST";
    public static final String CACHE_GRAPH_LIST = "CACHE_GRAPH_LIST";
    /**
     * A top-level array. Each item's "type" is limited to "graph" or "query", and "lastRefresh" is
     * a date schema.
     */
    public static final String CACHE_STATUS_LIST = "CACHE_STATUS_LIST";
    /**
     * "children" refers to this same entry by name, so a proof nests to any depth. "status" is
     * limited to INFERRED, ASSERTED or VIOLATED.
     */
    public static final String REASONING_PROOF = "REASONING_PROOF";
    public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";
    public static final String CONSISTENT = "CONSISTENT";
    public static final String VIRTUAL_GRAPH = "VIRTUAL_GRAPH";
    /**
     * VIRTUAL_GRAPH_NAME_LIST and VIRTUAL_GRAPH_LIST share the key "virtual_graphs". The first
     * holds name strings and the second holds VIRTUAL_GRAPH objects.
     */
    public static final String VIRTUAL_GRAPH_NAME_LIST = "VIRTUAL_GRAPH_NAME_LIST";
    public static final String VIRTUAL_GRAPH_LIST = "VIRTUAL_GRAPH_LIST";
    /**
     * Passes the String constant VIRTUAL_GRAPH, so the String overload of singleRequiredKey is
     * chosen and "info" becomes a $ref, not a literal string.
     */
    public static final String SINGLE_VIRTUAL_GRAPH_INFO = "SINGLE_VIRTUAL_GRAPH_INFO";
    /**
     * Only options given a non-empty default carry one. For example, csv.separator defaults to
     * ",", csv.quote to a double quote and csv.hash.function to "SHA1". Boolean options show true
     * or false when the two-argument BOOLEAN is used. Unlisted keys must have string values, as
     * described by additionalProperties.
     */
    public static final String VIRTUAL_GRAPH_OPTIONS = "VIRTUAL_GRAPH_OPTIONS";
    /**
     * All three properties are optional here. "options" refers to VIRTUAL_GRAPH_OPTIONS, which is
     * put after this entry.
     */
    public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
    /**
     * All five keys are required, including "options" and "remove_all". This differs from
     * VIRTUAL_GRAPH_CREATE, which requires none.
     */
    public static final String VIRTUAL_GRAPH_IMPORT = "VIRTUAL_GRAPH_IMPORT";
    public static final String VIRTUAL_GRAPH_AVAILABLE = "VIRTUAL_GRAPH_AVAILABLE";
    /**
     * input_file_type is limited to JSON or DELIMITED. named_graph is the only listed property
     * that is not required.
     */
    public static final String VIRTUAL_GRAPH_IMPORT_FILE = "VIRTUAL_GRAPH_IMPORT_FILE";
    public static final String NODE_LIST = "NODE_LIST";
    /**
     * Each node requires an address that matches the IP_ADDRESS pattern, an object of metadata,
     * and a type of FULL or STANDBY.
     */
    public static final String CLUSTER_STATUS = "CLUSTER_STATUS";
    public static final String STANDBY_NODE_LIST = "STANDBY_NODE_LIST";
    /**
     * The single required key is the upper-case "STATE", with one of four listed states.
     */
    public static final String STANDBY_PAUSED = "STANDBY_PAUSED";

    /**
     * Returns an untyped schema with exactly one property, whose key is also its only required
     * entry. For example, ("timeout", INTEGER("timeout in ms")) gives properties {timeout:
     * integer} and required ["timeout"].
     */
    private static Schema singleRequiredKey(String key, Schema value) {
        return new Schema()
                .addProperties(key, value)
                .required(ImmutableList.of(key));
    }

    /**
     * The String is taken as a $ref name, not as literal text. Java picks the overload from the
     * argument's static type: a String constant such as VIRTUAL_GRAPH lands here, while a Schema
     * such as BOOLEAN goes to the overload above.
     */
    private static Schema singleRequiredKey(String key, String value) {
        return singleRequiredKey(key, new Schema().$ref(value));
    }

    /**
     * Uses the shared STRING as the value; for example, "rolename" gives {"rolename": string},
     * required.
     */
    private static Schema singleRequiredKey(String key) {
        return singleRequiredKey(key, Schemas.STRING);
    }

    /**
     * Gives one required key that holds an array of plain strings; for example, "users" gives
     * {"users": [string, ...]}. No minimum item count is set, so an empty array fits.
     */
    private static Schema jsonList(String key) {
        return singleRequiredKey(key, arrayOf(Schemas.STRING));
    }

    /**
     * The given schema is used inline as the item schema.
     */
    public static Schema arrayOf(Schema schema) {
        return new ArraySchema()
                .items(schema);
    }

    /**
     * The items are a $ref to the named entry. arrayOf(STRING) and arrayOf(PLAN_NODE) look alike,
     * but STRING is a Schema and inlines a string item, while PLAN_NODE is a String and becomes a
     * reference.
     */
    public static Schema arrayOf(String schemaName) {
        return new ArraySchema().items(new Schema().$ref(schemaName));
    }

    /**
     * Returns a new StringSchema on each call, so the example stays on the property it is used
     * for.
     */
    public static Schema STRING_WITH_EXAMPLE(String example) {
        return new StringSchema().example(example);
    }

    /**
     * Passes a null default, which the two-argument version treats as "no default".
     */
    public static Schema STRING_WITH_DESCRIPTION(String description) {
        return STRING_WITH_DESCRIPTION(description, null);
    }

    public static Schema STRING_WITH_DESCRIPTION(String description, String defaultValue) {
        Schema schema = new StringSchema().description(description);

        // isNullOrEmpty skips both null and "", so this method cannot record an empty string as a
        // default. Calling it with "," sets the default ","; calling it with "" leaves no default.
        if (!Strings.isNullOrEmpty(defaultValue)) {
            schema.setDefault(defaultValue);
        }

        return schema;
    }

    /**
     * Converts each constant with toString, not name(), so an enum that overrides toString is
     * listed by that text, in array order. An empty array gives an empty enum list.
     */
    public static Schema ENUM(Enum[] values) {
        StringSchema schema = new StringSchema();
        schema._enum(Arrays.stream(values)
                .map(Object::toString)
                .collect(Collectors.toList()));
        return schema;
    }

    /**
     * ImmutableList.copyOf throws NullPointerException if any value is null. ENUM("JSON",
     * "DELIMITED") gives the enum [JSON, DELIMITED].
     */
    public static Schema ENUM(String... values) {
        StringSchema schema = new StringSchema();
        schema._enum(ImmutableList.copyOf(values));
        return schema;
    }

    /**
     * Shares its name with the BOOLEAN field; Java tells them apart by the call parentheses.
     * Returns a new instance with a description and no default.
     */
    public static Schema BOOLEAN(String description) {
        return new BooleanSchema().description(description);
    }

    /**
     * Always sets the default, including false, which is boxed to Boolean. The docs therefore show
     * an explicit false rather than no default.
     */
    public static Schema BOOLEAN(String description, boolean defaultValue) {
        Schema schema = new BooleanSchema().description(description);
        schema.setDefault(defaultValue);
        return schema;
    }

    /**
     * Returns a new instance with example 42 and a description. A caller can replace the example
     * on the result without affecting other properties, as COMMIT_RESULT does when it sets 29 for
     * "removed".
     */
    public static Schema INTEGER(String description) {
        return new IntegerSchema().example(42).description(description);
    }

    /**
     * Static fields initialize in textual order, so the Schema constants above are already set
     * when this builder runs; placed earlier, they would be null. Guava's ImmutableMap rejects
     * null keys and values and throws IllegalArgumentException from build() on a duplicate key.
     * Either failure surfaces as ExceptionInInitializerError on first use of the class. The order
     * of the put calls only sets the map's iteration order, since references resolve by name.
     */
    public static final Map<String, Schema> SCHEMA_MAP = new ImmutableMap.Builder<String, Schema>()
            .put(DATATYPE_BOOLEAN, BOOLEAN)
            .put(DATATYPE_INTEGER, INTEGER)
            .put(DATATYPE_UUID, UUID)
            .put(DATATYPE_URI, URI)
            .put(DATATYPE_IP_ADDRESS, IP_ADDRESS)
            .put(GENERIC_RESPONSE_MESSAGE, new Schema()
                    .addProperties("message", STRING_WITH_EXAMPLE("Successfully executed request"))
                    .required(ImmutableList.of("message")))
            .put(GENERIC_RESPONSE_ERROR_MESSAGE, new Schema()
                    .addProperties("message", STRING_WITH_EXAMPLE("Unexpected end of file [L9]"))
                    .addProperties("code", STRING_WITH_EXAMPLE("QEIVR2"))
                    .required(ImmutableList.of("message")))
            .put(GENERIC_JSONLD, new Schema()
                    .addProperties("@id", STRING_WITH_EXAMPLE("urn:example:Entity1"))
                    .addProperties("@type", STRING_WITH_EXAMPLE("urn:example:Entity"))
                    .addProperties("urn:example:hasProp", arrayOf(new Schema()
                            .addProperties("@type", STRING_WITH_EXAMPLE("http://www.w3.org/2001/XMLSchema#integer"))
                            .addProperties("@value", STRING_WITH_EXAMPLE("42"))
                            .required(ImmutableList.of("@value"))))
                    .required(ImmutableList.of("@id")))
            .put(GENERIC_JSONLD_OBF, new Schema()
                    .addProperties("@id", STRING_WITH_EXAMPLE("tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154"))
                    .addProperties("@type", STRING_WITH_EXAMPLE("tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42"))
                    .addProperties("tag:drasator:api:obf:223ca9493ab57efa04fdc9b245cb86c22d00c88cf6de8f99135f78d06fd10fab", arrayOf(new Schema()
                            .addProperties("@type", STRING_WITH_EXAMPLE("tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7"))
                            .addProperties("@value", STRING_WITH_EXAMPLE("c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2")))))
            .put(JSON_NAMESPACES, singleRequiredKey("namespaces", arrayOf(new Schema()
                    .addProperties("prefix", STRING_WITH_EXAMPLE("rdfs"))
                    .addProperties("name", STRING_WITH_EXAMPLE("http://www.w3.org/2000/01/rdf-schema#"))
                    .required(ImmutableList.of("prefix", "name")))))
            .put(JSON_CONFIG_PROPERTIES, new Schema()
                    .minProperties(1)
                    .additionalProperties(new Schema()
                            .addProperties("name", STRING_WITH_EXAMPLE("reasoning.sameas"))
                            .addProperties("type", STRING_WITH_EXAMPLE("Enum"))
                            .addProperties("mutable", BOOLEAN)
                            .addProperties("mutableWhileOnline", BOOLEAN("Can be changed while the database is online"))
                            .addProperties("category", STRING_WITH_EXAMPLE("Reasoning"))
                            .addProperties("label", STRING_WITH_EXAMPLE("SameAs"))
                            .addProperties("description", STRING_WITH_EXAMPLE("Option to enable owl:sameAs reasoning. When this option is set to ON reflexive, symmetric, and transitive closure of the owl:sameAs triples in the database is computed. When it is set to FULL, owl:sameAs inferences are computed based on the schema axioms such as functional properties"))
                            .addProperties("possibleValues", arrayOf(STRING).example(new String[]{"OFF", "ON", "FULL"}))
                            .addProperties("defaultValue", STRING_WITH_EXAMPLE("OFF"))))
            .put(DB_OFFLINE_ONLINE, singleRequiredKey("timeout", INTEGER("timeout in ms")))
            .put(DB_CREATE, singleRequiredKey("root", new Schema()
                    .addProperties("dbname", STRING_WITH_EXAMPLE("myDb"))
                    .addProperties("options", new Schema().type("object"))
                    .addProperties("files", arrayOf(new Schema()
                            .addProperties("filename", STRING_WITH_EXAMPLE("fileX.ttl"))
                            .addProperties("context", STRING_WITH_EXAMPLE("urn:my:graph"))
                            .required(ImmutableList.of("filename"))))
                    .required(ImmutableList.of("dbname", "options", "files"))
                    .example("{\"dbname\": \"myDb\", \"options\": {}, \"files\": [ {\"filename\": \"file1.ttl\"} ] }"))
                    .additionalProperties(new StringSchema().format("binary")))
            .put(COMMIT_RESULT, new Schema()
                    .addProperties("added", INTEGER("Approximate number of triples added").example(42))
                    .addProperties("removed", INTEGER("Approximate number of triples removed").example(29))
                    .required(ImmutableList.of("added", "removed")))
            .put(TRANSACTION, new Schema()
                    .addProperties("id", UUID)
                    .addProperties("db", STRING_WITH_EXAMPLE("myDb"))
                    .addProperties("user", STRING_WITH_EXAMPLE("admin"))
                    .addProperties("startTime", new Schema().type("long").description("Unix timestamp when transaction started").example(1579812754096L))
                    .required(ImmutableList.of("id", "db", "user", "startTime")))
            .put(SPARQL_QUERY, new Schema()
                    .addProperties("query", STRING_WITH_EXAMPLE("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
                            "PREFIX : <http://example.org/drasator#>\n \n" +
                            "SELECT ?s ?label WHERE {\n" +
                            "    ?s a :Example ;\n" +
                            "       rdfs:label ?label\n" +
                            "}"))
                    .addProperties("reasoning", BOOLEAN("Enable Reasoning"))
                    .addProperties("baseURI", URI)
                    .addProperties("timeout", INTEGER("The number of ms after which the query should timeout"))
                    .addProperties("limit", INTEGER("The maximum number of results to return"))
                    .addProperties("offset", INTEGER("How far into the result set to offset"))
                    .required(ImmutableList.of("query")))
            .put(SPARQL_RESULTS_JSON, new Schema()
                    .addProperties("head", new Schema()
                            .addProperties("vars", arrayOf(STRING))
                            .required(ImmutableList.of("vars")))
                    .addProperties("results", new Schema()
                            .addProperties("bindings", arrayOf(new Schema()
                                    .additionalProperties(new Schema()
                                            .addProperties("type", STRING_WITH_EXAMPLE("literal"))
                                            .addProperties("value", STRING_WITH_EXAMPLE("42"))
                                            .required(ImmutableList.of("type", "value")))))
                            .required(ImmutableList.of("bindings")))
                    .required(ImmutableList.of("head", "results")))
            .put(QUERY_PLAN_JSON, new Schema()
                    .addProperties("prefixes", new Schema().additionalProperties(STRING))
                    .addProperties("dataset", new Schema().type("object"))
                    .addProperties("plan", new Schema().$ref(PLAN_NODE))
                    .required(ImmutableList.of("prefixes", "dataset", "plan")))
            .put(PLAN_NODE, new Schema()
                    .addProperties("label", STRING_WITH_EXAMPLE("MergeJoin(?s)"))
                    .addProperties("cardinality", INTEGER)
                    .addProperties("children", arrayOf(PLAN_NODE)))
            .put(DATABASE_LIST, jsonList("databases"))
            .put(USER_LIST, jsonList("users"))
            .put(USER_CREATE, new Schema()
                    .addProperties("username", STRING)
                    .addProperties("password", STRING)
                    .required(ImmutableList.of("username", "password")))
            .put(USER_PASSWD, new Schema()
                    .addProperties("password", STRING)
                    .required(ImmutableList.of("password")))
            .put(ROLE_LIST, jsonList("roles"))
            .put(ROLENAME, singleRequiredKey("rolename"))
            .put(ENABLED, singleRequiredKey("enabled", BOOLEAN))
            .put(SUPERUSER, singleRequiredKey("superuser", BOOLEAN))
            .put(USER, new Schema()
                    .addProperties("enabled", BOOLEAN)
                    .addProperties("superuser", BOOLEAN)
                    .addProperties("roles", arrayOf(STRING))
                    .addProperties("permissions", arrayOf(PERMISSION_WITH_EXPLICIT))
                    .required(ImmutableList.of("enabled", "superuser", "roles", "permissions")))
            .put(PERMISSION, new Schema()
                .addProperties("action", ENUM(ActionType.values()))
                .addProperties("resource_type", ENUM(CoreResourceType.values()))
                .addProperties("resource", arrayOf(STRING))
                .required(ImmutableList.of("action", "resource_type", "resource")))
            .put(PERMISSION_WITH_EXPLICIT, new Schema()
                    .addProperties("action", ENUM(ActionType.values()))
                    .addProperties("resource_type", ENUM(CoreResourceType.values()))
                    .addProperties("resource", arrayOf(STRING))
                    .addProperties("explicit", BOOLEAN("Whether this permission is explicitly granted to the user versus granted via a role"))
                    .required(ImmutableList.of("action", "resource_type", "resource")))
            .put(PERMISSION_LIST, singleRequiredKey("permissions", arrayOf(PERMISSION)))
            .put(QUERY_LIST, singleRequiredKey("queries", arrayOf(QUERY)))
            .put(QUERY, new Schema()
                    .addProperties("query", STRING_WITH_EXAMPLE("SELECT * WHERE {?s ?p ?o}"))
                    .addProperties("db", STRING_WITH_DESCRIPTION("The database on which the query is running"))
                    .addProperties("endTime", new Schema().type("long").description("The UNIX timestamp at which the query ended, or -1 if it is still running"))
                    .addProperties("startTime", new Schema().type("long").description("The UNIX timestamp when the query started running"))
                    .addProperties("id", STRING)
                    .addProperties("kernelId", STRING)
                    .addProperties("timeout", new Schema().type("long").description("The amount of time (in ms) after which the query will time out, or -1 if it will not time out"))
                    .addProperties("user", STRING_WITH_DESCRIPTION("The user that initiated the query"))
                    .addProperties("reasoning", BOOLEAN("Whether reasoning/inference is enabled on the query"))
                    .addProperties("reasoningSchema", STRING)
                    .addProperties("status", ENUM(QueryInfo.Status.values()))
                    .required(ImmutableList.of("query", "db", "endTime", "startTime", "id", "kernelId", "timeout", "user", "reasoning", "status")))
            .put(BITES_POST_DOC, new Schema()
                    .addProperties("rdfExtractors", new StringSchema()
                            .example("tika,entities"))
                    .addProperties("testExtractors", new StringSchema()
                            .example("tika"))
                    .addProperties("keyAssertions", new BooleanSchema()
                            .description("Whether named graph contents should be retained for the document if it already exists"))
                    .additionalProperties(new StringSchema().format("binary")))
            .put(GRAPHQL_QUERY, STRING_WITH_EXAMPLE("{ Human { name } }"))
            .put(GRAPHQL_QUERY_POST, new Schema()
                    .addProperties("query", new Schema().$ref(GRAPHQL_QUERY))
                    .addProperties("operationName", new StringSchema())
                    .addProperties("variables", new ObjectSchema())
                    .required(ImmutableList.of("query")))
            .put(GRAPHQL_QUERY_RESULT, singleRequiredKey("data", arrayOf(new ObjectSchema().additionalProperties(new StringSchema()))))
            .put(GRAPHQL_SCHEMAS, singleRequiredKey("schemas", arrayOf(STRING)))
            .put(ICV_SPARQL_QUERY, singleRequiredKey("query",
                    new StringSchema()))
            .put(ICV_VALIDATION, singleRequiredKey("valid", BOOLEAN))
            .put(SHACL_TARGETCLASS_SIMPLE, BOOLEAN("If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations"))
            .put(CACHE_TARGET, new Schema()
                    .addProperties("name", STRING)
                    .addProperties("hostname", STRING)
                    .addProperties("port", new IntegerSchema())
                    .addProperties("username", STRING)
                    .addProperties("password", STRING)
                    .required(ImmutableList.of("name", "hostname", "port", "username", "password")))
            .put(CACHE_TARGET_LIST, arrayOf(CACHE_TARGET))
            .put(CACHE_OBJ, new Schema()
                    .addProperties("name", URI)
                    .addProperties("target", STRING)
                    .addProperties("database", STRING)
                    .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                    .addProperties("query", STRING_WITH_DESCRIPTION("Query to cache. Mutually exclusive with \"graph\""))
                    .addProperties("graph", STRING_WITH_DESCRIPTION("Graph to cache. Mutually exclusive with \"query\""))
                    .required(ImmutableList.of("name", "target")))
            .put(CACHE_QUERY_LIST, arrayOf(new Schema()
                    .addProperties("name", URI)
                    .addProperties("target", new Schema().$ref(CACHE_TARGET))
                    .addProperties("database", STRING)
                    .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                    .addProperties("query", STRING)))
            .put(CACHE_GRAPH_LIST, arrayOf(new Schema()
                    .addProperties("name", URI)
                    .addProperties("target", new Schema().$ref(CACHE_TARGET))
                    .addProperties("database", STRING)
                    .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                    .addProperties("graph", STRING)))
            .put(CACHE_STATUS_LIST, arrayOf(new Schema()
                    .addProperties("name", URI)
                    .addProperties("type", new StringSchema()._enum(ImmutableList.of("graph", "query")))
                    .addProperties("target", STRING)
                    .addProperties("size", INTEGER)
                    .addProperties("lastRefresh", new DateSchema())))
            .put(REASONING_PROOF, new Schema()
                    .addProperties("status", new StringSchema()._enum(ImmutableList.of("INFERRED", "ASSERTED", "VIOLATED")))
                    .addProperties("expression", STRING)
                    .addProperties("children", arrayOf(REASONING_PROOF))
                    .addProperties("namedGraphs", arrayOf(STRING)))
            .put(REASONING_PROOF_LIST, singleRequiredKey("proofs", arrayOf(REASONING_PROOF)))
            .put(CONSISTENT, singleRequiredKey("consistent", BOOLEAN))
            .put(VIRTUAL_GRAPH, new Schema()
                    .addProperties("name", STRING)
                    .addProperties("database", STRING)
                    .addProperties("available", BOOLEAN)
                    .required(ImmutableList.of("name", "available")))
            .put(VIRTUAL_GRAPH_NAME_LIST, singleRequiredKey("virtual_graphs", arrayOf(
                    STRING_WITH_EXAMPLE("virtual://myVG"))))
            .put(VIRTUAL_GRAPH_LIST, singleRequiredKey("virtual_graphs", arrayOf(VIRTUAL_GRAPH)))
            .put(SINGLE_VIRTUAL_GRAPH_INFO, singleRequiredKey("info", VIRTUAL_GRAPH))
            .put(VIRTUAL_GRAPH_OPTIONS, new Schema()
                    .addProperties("base", STRING_WITH_DESCRIPTION("Base IRI used to resolve relative IRIs from virtual graphs")
                            .format("URI"))
                    .addProperties("jdbc.url", STRING_WITH_DESCRIPTION("The URL of the JDBC connection"))
                    .addProperties("jdbc.username", STRING_WITH_DESCRIPTION("The username used to make the JDBC connection"))
                    .addProperties("jdbc.password", STRING_WITH_DESCRIPTION("The password used to make the JDBC connection"))
                    .addProperties("jdbc.driver", STRING_WITH_DESCRIPTION("The driver class name used to make the JDBC connection"))
                    .addProperties("mappings.syntax", ENUM("R2RML", "DRASATOR", "SMS2"))
                    .addProperties("mappings.format", STRING_WITH_DESCRIPTION("For R2RML, the RDF format of the mappings"))
                    .addProperties("csv.separator", STRING_WITH_DESCRIPTION("For CSV import, a single-character separator", ","))
                    .addProperties("csv.quote", STRING_WITH_DESCRIPTION("For CSV import, a single character used to encapsulate values containing special characters", "\""))
                    .addProperties("csv.header", BOOLEAN("For CSV import, should the import process read the header row?", true))
                    .addProperties("csv.skip.empty", BOOLEAN("For CSV import, should empty values be skipped?", true))
                    .addProperties("csv.class", STRING_WITH_DESCRIPTION("For CSV import, which class should imported rows be members of?"))
                    .addProperties("csv.hash.function", STRING_WITH_DESCRIPTION("For CSV import, which hash function should be uses when the # notation is used?", "SHA1"))
                    .addProperties("mongodb.uri", STRING_WITH_DESCRIPTION("The URI for a MongoDB connection"))
                    .addProperties("elasticsearch.rest.urls", STRING_WITH_DESCRIPTION("Whitespace-delimited list of connection host/port values for Elasticsearch"))
                    .addProperties("elasticsearch.username", STRING)
                    .addProperties("elasticsearch.password", STRING)
                    .addProperties("cassandra.contact.point", STRING_WITH_DESCRIPTION("The address of the Cassandra node(s) that the driver uses to discover the cluster topology"))
                    .addProperties("cassandra.keyspace", STRING)
                    .addProperties("cassandra.username", STRING)
                    .addProperties("cassandra.password", STRING)
                    .addProperties("cassandra.allow.filtering", BOOLEAN("Whether to include the ALLOW FILTERING clause at the end of Cassandra CQL queries. Not recommended for production use", false))
                    .addProperties("percent.encode", BOOLEAN("Should IRI template strings be percent-encoded to be valid IRIs?", true))
                    .addProperties("import.optimize", BOOLEAN("Should `virtual import` and `?s ?p ?o` queries use the optimized translation?", true))
                    .addProperties("parser.sql.quoting", STRING_WITH_DESCRIPTION("DB quoting convention used by the parser").example("ANSI"))
                    .addProperties("sql.functions", STRING_WITH_DESCRIPTION("A comma-separated list of SQL function names to register with the parser"))
                    .addProperties("unique.key.sets", STRING_WITH_DESCRIPTION("For data sources that do not express unique constraints in their metadata, either because unique constraints are not supported or because the data source did not include some or all of the valid constraints for reasons such as performance concerns, this property is used to define additional constraints manually. The property value is a comma-separated list of keys that define unique rows in a table. Each key is itself a comma-separated list of schema-qualified columns, enclosed in parentheses. For example, if table `APP.CUSTOMERS` has an `ID` column that serves as a primary key and a pair of columns, `FNAME` and `LNAME`, that together are a unique key, the value to express that is: `(APP.CUSTOMERS.ID),(APP.CUSTOMERS.FNAME,APP.CUSTOMERS.LNAME)`"))
                    .addProperties("sql.dialect", STRING_WITH_DESCRIPTION("The format of the generated SQL, for use when using an unsupported JDBC driver").example("MYSQL"))
                    .addProperties("sql.schemas", STRING_WITH_DESCRIPTION("A comma-separated list of schemas to append to the schema search path"))
                    .addProperties("sql.default.schema", STRING_WITH_DESCRIPTION("Override the default schema for the connected user"))
                    .addProperties("default.mapping.include.tables", STRING_WITH_DESCRIPTION("A comma-separated list of tables to include when generating default mappings. Incompatible with 'default.mapping.exclude.tables'"))
                    .addProperties("default.mapping.exclude.tables", STRING_WITH_DESCRIPTION("A comma-separated list of tables to exclude when generating default mappings. Incompatible with 'default.mapping.include.tables'"))
                    .addProperties("schema.in.generated.mappings", BOOLEAN("Whether to include the name of the schema (along with the table name) in the tamplates for IRIs when automatically generating mappings"))
                    .additionalProperties(new StringSchema()
                            .pattern("ext\\..+")
                            .description("Additional properties to pass directly to the JDBC driver"))
                    .externalDocs(new ExternalDocumentation()
                            .url("https://www.product.example/docs/#_available_properties")))
            .put(VIRTUAL_GRAPH_CREATE, new Schema()
                    .addProperties("name", STRING)
                    .addProperties("mappings", STRING)
                    .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS)))
            .put(VIRTUAL_GRAPH_IMPORT, new Schema()
                    .addProperties("db", STRING_WITH_DESCRIPTION("The database into which to import the graph"))
                    .addProperties("mappings", STRING)
                    .addProperties("named_graph", STRING)
                    .addProperties("remove_all", BOOLEAN("Should the target named graph be cleared before importing?"))
                    .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
                    .required(ImmutableList.of("db", "mappings", "named_graph", "remove_all", "options")))
            .put(VIRTUAL_GRAPH_AVAILABLE, singleRequiredKey("available", BOOLEAN) )
            .put(VIRTUAL_GRAPH_IMPORT_FILE, new Schema()
                    .addProperties("database", STRING)
                    .addProperties("mappings", STRING)
                    .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
                    .addProperties("named_graph", URI)
                    .addProperties("input_file_type", ENUM("JSON", "DELIMITED"))
                    .addProperties("input_file", STRING)
                    .required(ImmutableList.of("database", "mappings", "options", "input_file_type", "input_file")))
            .put(NODE_LIST, singleRequiredKey("nodes", arrayOf(Schemas.IP_ADDRESS)))
            .put(CLUSTER_STATUS, new Schema()
                    .addProperties("nodes", arrayOf(new Schema()
                        .addProperties("address", Schemas.IP_ADDRESS)
                        .addProperties("metadata", new ObjectSchema())
                        .addProperties("type", ENUM("FULL", "STANDBY"))
                        .required(ImmutableList.of("address", "metadata", "type"))))
                    .required(ImmutableList.of("nodes")))
            .put(STANDBY_NODE_LIST, singleRequiredKey("standbynodes", arrayOf(Schemas.IP_ADDRESS)))
            .put(STANDBY_PAUSED, singleRequiredKey("STATE", ENUM("WAITING", "SYNCING", "PAUSING", "PAUSED")))
            .build();

}
