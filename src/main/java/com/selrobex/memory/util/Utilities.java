package com.selrobex.memory.util;

/**
 * Exception helpers.
 */
public final class Utilities {
	private Utilities() {
	}

	/**
	 * Throws the given throwable as it is, checked or not, without declaring it. Declared to return
	 * a RuntimeException so callers can write {@code throw Utilities.rethrow(e)}; it never returns.
	 */
	public static RuntimeException rethrow(final Throwable theThrowable) {
		// The explicit type argument makes E a RuntimeException, so this method needs no throws
		// clause.
		throw Utilities.<RuntimeException>sneakyThrow(theThrowable);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(final Throwable theThrowable) throws E {
		// The cast is erased at runtime, so the original throwable leaves unchanged, checked or
		// not.
		throw (E) theThrowable;
	}
}
