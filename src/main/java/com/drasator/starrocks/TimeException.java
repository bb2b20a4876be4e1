/*
 * Unchecked exception that carries a Code telling which kind of timeout occurred: TIMED_OUT, BUSY,
 * EXPIRED or TRY_AGAIN. Each constructor mirrors a RuntimeException constructor and adds the code.
 * getCode returns the code exactly as it was passed in, including null.
 */
package com.drasator.starrocks;

/**
 * An exception indicating a timeout has occurred
 */
public class TimeException extends RuntimeException {
	private final Code mCode;

	public TimeException(Code theCode) {
		mCode = theCode;
	}

	public TimeException(String message, Code theCode) {
		super(message);
		mCode = theCode;
	}

	public TimeException(String message, Throwable cause, Code theCode) {
		super(message, cause);
		mCode = theCode;
	}

	public TimeException(Throwable cause, Code theCode) {
		super(cause);
		mCode = theCode;
	}

	public TimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, Code theCode) {
		super(message, cause, enableSuppression, writableStackTrace);
		mCode = theCode;
	}

	public Code getCode() {
		return mCode;
	}

	/**
	 * The details of the timeout
	 */
	public enum Code {
		TIMED_OUT,
		BUSY,
		EXPIRED,
		TRY_AGAIN
	}
}
