package com.drasator.stark.io;

/**
 * A writer could not write its output.
 */
public class WritingFailed extends RuntimeException {

	/**
	 * Unchecked, so writers can raise it from handler methods, which declare no exceptions.
	 */
	public WritingFailed(final Throwable theCause) {
		super(theCause);
	}

	public WritingFailed(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
