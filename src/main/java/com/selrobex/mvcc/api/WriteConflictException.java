package com.selrobex.mvcc.api;

/**
 * Thrown when a transaction's write conflicts with a concurrent transaction's write.
 */
public class WriteConflictException extends RuntimeException {
	/**
	 * It is unchecked, so it passes through callers that do not declare it.
	 */
	public WriteConflictException(final String theMessage) {
		super(theMessage);
	}
}
