package com.selrobex.mvcc.api;

/**
 * Which other transactions' writes a transaction sees. The native ordinals are the ones the
 * native storage library stores: READ_UNCOMMITTED 0, READ_COMMITTED 1, SNAPSHOT_ISOLATION 2.
 */
public enum IsolationLevel {
	/** Sees the writes of active transactions too. */
	READ_UNCOMMITTED(0),
	/** Sees the writes of every committed transaction. */
	READ_COMMITTED(1),
	/** Sees the writes of the transactions committed before it began. */
	SNAPSHOT_ISOLATION(2);

	/**
	 * This is kept apart from ordinal(), so reordering the constants does not change the number
	 * stored natively.
	 */
	private final int mNativeOrdinal;

	IsolationLevel(final int theNativeOrdinal) {
		mNativeOrdinal = theNativeOrdinal;
	}

	public int nativeOrdinal() {
		return mNativeOrdinal;
	}

	/**
	 * This takes a byte because that is the stored form. Any ordinal other than 0, 1 or 2 throws
	 * IllegalArgumentException.
	 */
	public static IsolationLevel fromNativeOrdinal(final byte theOrdinal) {
		for (IsolationLevel aLevel : values()) {
			if (aLevel.mNativeOrdinal == theOrdinal) {
				return aLevel;
			}
		}
		throw new IllegalArgumentException("Unknown isolation level ordinal " + theOrdinal);
	}
}
