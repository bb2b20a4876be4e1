/*
 * Checked exception with an optional message; no constructor takes a cause.
 */
package com.drasator.starrocks;

public class StarrocksException extends Exception {

    public StarrocksException() {
    }

    public StarrocksException(final String message) {
        super(message);
    }

}
