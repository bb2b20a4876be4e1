package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps count of the {@link Disposable}s created and not yet released, so leaks show up.
 */
public final class Disposables {
	private static final AtomicLong LIVE = new AtomicLong();

	private Disposables() {
	}

	public static void markCreated(final Disposable theDisposable) {
		LIVE.incrementAndGet();
	}

	public static void markReleased(final Disposable theDisposable) {
		LIVE.decrementAndGet();
	}

	/**
	 * The number of disposables marked created and not yet marked released.
	 */
	public static long liveCount() {
		return LIVE.get();
	}
}
