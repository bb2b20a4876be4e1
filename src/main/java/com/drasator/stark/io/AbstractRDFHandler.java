package com.drasator.stark.io;

/**
 * A handler whose start, end and namespace do nothing.
 */
public abstract class AbstractRDFHandler implements RDFHandler {

	@Override
	public void start() {
	}

	@Override
	public void end() {
	}

	/**
	 * Prefix bindings are dropped; subclasses still supply handle.
	 */
	@Override
	public void namespace(final String thePrefix, final String theIRI) {
	}
}
