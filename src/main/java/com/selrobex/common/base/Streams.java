package com.selrobex.common.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

/**
 * Stream helpers.
 */
public final class Streams {
	private Streams() {
	}

	/**
	 * A function that may throw a checked exception.
	 */
	@FunctionalInterface
	public interface CheckedFunction<T, R> {
		R apply(T theValue) throws Exception;
	}

	/**
	 * Wraps the function so it can be used in a stream: an IOException it throws is rethrown as an
	 * UncheckedIOException, other checked exceptions in a RuntimeException.
	 */
	public static <T, R> Function<T, R> unchecked(final CheckedFunction<T, R> theFunction) {
		return aValue -> {
			try {
				return theFunction.apply(aValue);
			}
			catch (RuntimeException aEx) {
				throw aEx;
			}
			catch (IOException aEx) {
				throw new UncheckedIOException(aEx);
			}
			catch (Exception aEx) {
				throw new RuntimeException(aEx);
			}
		};
	}
}
