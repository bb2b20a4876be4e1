package com.drasator.stark;

/**
 * A statement in a context (graph). A statement is also a resource, so it can be the subject or
 * object of another statement (an embedded triple).
 */
public interface Statement extends Resource {

	Resource subject();

	IRI predicate();

	/**
	 * Any value, including another statement.
	 */
	Value object();

	/**
	 * The graph of the statement, {@link Values#DEFAULT_GRAPH} for the default graph.
	 */
	Resource context();
}
