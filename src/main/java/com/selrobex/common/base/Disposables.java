package com.selrobex.common.base;

/**
 * Marks where {@link Disposable}s are created and released; nothing in this tree reads the marks,
 * so they record nothing.
 */
public final class Disposables {
	private Disposables() {
	}

	public static void markCreated(final Disposable theDisposable) {
	}

	public static void markReleased(final Disposable theDisposable) {
	}
}
