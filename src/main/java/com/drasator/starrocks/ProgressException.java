/*
 * Unchecked exception carrying a Code that names the condition that stopped an operation: a merge
 * in progress, a shutdown in progress, or incomplete work.
 */
package com.drasator.starrocks;

public class ProgressException extends RuntimeException {

    public enum Code {
        MERGE_IN_PROGRESS,
        SHUTDOWN_IN_PROGRESS,
        INCOMPLETE
    }

    /**
     * Set by every constructor, each taking the Code as its last argument; null is not rejected.
     */
    private final Code mCode;

    public ProgressException(Code theCode) {
        mCode = theCode;
    }

    public ProgressException(final String message, Code theCode) {
        super(message);
        mCode = theCode;
    }

    public ProgressException(final String message, final Throwable cause, Code theCode) {
        super(message, cause);
        mCode = theCode;
    }

    public ProgressException(final Throwable cause, Code theCode) {
        super(cause);
        mCode = theCode;
    }

    /**
     * Forwards the suppression and writable-stack-trace flags to RuntimeException.
     */
    public ProgressException(final String message, final Throwable cause,
                             final boolean enableSuppression,
                             final boolean writableStackTrace, Code theCode) {
        super(message, cause, enableSuppression, writableStackTrace);
        mCode = theCode;
    }

    public Code getCode() {
        return mCode;
    }
}
