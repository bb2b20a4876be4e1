package com.drasator.stark.io;

/**
 * A handler failed while handling the contents of a document.
 */
public class RDFHandlerException extends RuntimeException {

	/**
	 * Unchecked, so a handler can throw it from methods that declare no exceptions.
	 */
	public RDFHandlerException(final Throwable theCause) {
		super(theCause);
	}
}
