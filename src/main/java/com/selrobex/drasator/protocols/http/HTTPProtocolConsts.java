/*
 * Names the strings and numbers used on the HTTP protocol: custom header names, resource path
 * segments, query-parameter names, result property keys and an enum of error kinds. As interface
 * fields they are implicitly public static final. The String and int values are compile-time
 * constants, which javac inlines into the classes that use them, so a changed value reaches only
 * classes that are recompiled.
 */
package com.selrobex.drasator.protocols.http;

/**
 *  HTTP Protocol consts
 */
@SuppressWarnings("SpellCheckingInspection")
public interface HTTPProtocolConsts {
	// Constants
	int DEFAULT_PORT = 5820;
	// HTTP Headers
	String HEADER_PROTOCOL = "SD-Protocol";
	/**
	 * Every custom header name here starts with "SD-".
	 */
	String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";
	String HEADER_QUERY_ID = "SD-Query-Id";
	String HEADER_RUN_AS = "SD-Run-As";
	String HEADER_CONNECTION_TYPE = "SD-Connection-Type";
	int VERSION = 4;

	// Resources
	String TRANSACTION = "transaction";
	String BEGIN = "begin";
	String ROLLBACK = "rollback";
	String COMMIT = "commit";
	String ADD = "add";
	String REMOVE = "remove";
	String QUERY = "query";
	String CLEAR = "clear";
	String SIZE = "size";
	String EXPLAIN = "explain";
	String INCONSISTENCY = "inconsistency";
	String UPDATE = "update";
	String EXPORT = "export";
	String AUTH = "authenticate";
	String BINDINGS_PREFIX = "$";

	// Query parameters
	String MODEL = "model";
	String INPUT = "input";
	String OUTPUT = "output";
	String SEARCH = "search";
	String DEFAULT = "default";
	String GRAPH_URI = "graph-uri";
	String TX_ID = "txid";
	String KB = "kb";
	String DB = "db";

	/**
	 * The query parameter for indicating the query should be run server-side.
	 */
	String SERVER_SIDE = "server-side";

	/**
	 * query parameter for format
	 */
	String FORMAT = "format";

	/**
	 * query parameter for compression
	 */
	String COMPRESSION = "compression";

	String OBF = "obf";
	String LIMIT = "limit";
	String OFFSET = "offset";
	String TIMEOUT = "timeout";
	String THRESHOLD = "threshold";
	String BASE_URI = "baseURI";
	/**
	 * The first four names match the dataset parameters of the SPARQL 1.1 Protocol. Renaming them
	 * would break clients that follow that standard.
	 */
	String DEFAULT_GRAPH_URI = "default-graph-uri";
	String NAMED_GRAPH_URI = "named-graph-uri";
	String USING_GRAPH_URI = "using-graph-uri";
	String USING_NAMED_GRAPH_URI = "using-named-graph-uri";
	String INSERT_GRAPH_URI = "insert-graph-uri";
	String REMOVE_GRAPH_URI = "remove-graph-uri";
	String SEARCH_SCORE = "score";
	String SEARCH_INDEX = "index";
	String SEARCH_HIT = "hit";
	String REASONING = "reasoning";
	String VERBOSE = "verbose";
	String REFRESH_GRAPH_ALIASES = "refresh_ga";
	String EXACT_SIZE = "exact";
	String PRETTIFY = "prettify";
	String USE_NAMESPACES = "useNamespaces";
	String INFER = "infer";
	String CONSISTENCY = "consistency";
	String SCHEMA = "schema";
	String ICV = "icv";
	String ICV_VALIDATE = "validate";
	String ICV_VIOLATIONS = "violations";
	String ICV_CONVERT = "convert";
	String ICV_REPORT = "report";
	/**
	 * ICV_CLEAR, ICV_REMOVE and ICV_ADD have the same values as CLEAR, REMOVE and ADD above, so
	 * comparing strings alone cannot tell the ICV operations from the plain ones.
	 */
	String ICV_CLEAR = "clear";
	String ICV_REMOVE = "remove";
	String ICV_ADD = "add";

	// property names

	/**
	 * Property names for the number of start and end variables in path results.
	 */
	String PATH_START_VARS_COUNT = "paths.start.vars.count";
	String PATH_END_VARS_COUNT = "paths.end.vars.count";

	/**
	 * Reordering or inserting constants changes ordinal() and compareTo results, while name()
	 * returns exactly the identifiers below.
	 */
	enum Error {

		Authentication,
		Authorization,
		QueryEval,
		MalformedQuery,
		UnknownQuery,
		UnknownTx,
		UnknownDatabase,
		DatabaseExists,
		QueryExists,
		InvalidDatabaseName,
		ResourceExists,
		InvalidConnectionConfiguration,
		InvalidDatabaseState,
		ResourceInUse,
		ResourceNotFound,
		NotSupported,
		NotInCluster,
		InvalidPassword,
		FunctionNotFound,
		FunctionExists,
		Shutdown

	}


}
