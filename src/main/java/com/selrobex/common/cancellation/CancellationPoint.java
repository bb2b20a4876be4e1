package com.selrobex.common.cancellation;

/**
 * A place in a long operation where it may be cancelled. Obtained from
 * {@link CancellationManager#registerCancellationPoint}; closing it ends the registration.
 */
public interface CancellationPoint extends AutoCloseable {

	/**
	 * @throws java.util.concurrent.CancellationException if the operation was cancelled
	 */
	void check();

	@Override
	void close();
}
