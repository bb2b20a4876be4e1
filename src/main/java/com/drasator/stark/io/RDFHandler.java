package com.drasator.stark.io;

import com.drasator.stark.Statement;

/**
 * Receives the contents of an RDF document: start, then namespaces and statements, then end.
 */
public interface RDFHandler {

	void start();

	void end();

	/**
	 * Handlers decide what a repeated prefix means; GraphBuilder keeps the last binding.
	 */
	void namespace(String thePrefix, String theIRI);

	void handle(Statement theStatement);
}
