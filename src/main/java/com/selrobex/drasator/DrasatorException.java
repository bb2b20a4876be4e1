package com.selrobex.drasator;

/**
 * A failure of a server operation that the caller is expected to handle.
 */
public class DrasatorException extends Exception {
	public DrasatorException(final String theMessage) {
		super(theMessage);
	}
}
