package com.selrobex.mvcc.api;

/**
 * A transaction, identified by its begin timestamp.
 */
public interface Txn {

	/**
	 * The state of a transaction. The native ordinals are ACTIVE 0, COMMITTED 1, ROLLEDBACK 2.
	 */
	enum State {
		ACTIVE,
		COMMITTED,
		ROLLEDBACK;

		/**
		 * The native ordinal is the declaration index, so the constants must not be reordered or
		 * new ones inserted before ROLLEDBACK.
		 */
		public static State fromNativeOrdinal(final byte theOrdinal) {
			// A negative or too-large byte throws instead of indexing out of bounds.
			if (theOrdinal < 0 || theOrdinal >= values().length) {
				throw new IllegalArgumentException("Unknown transaction state ordinal " + theOrdinal);
			}
			return values()[theOrdinal];
		}
	}

	/**
	 * This is also the transaction's identity; equality and store lookups go by it.
	 */
	long beginTimestamp();

	IsolationLevel isolationLevel();

	boolean isWritable();

	boolean isActive();

	boolean isCommitted();

	boolean isRolledback();

	State currentState();

	/**
	 * Whether the writes of the other transaction are visible to this one under this one's
	 * isolation level. A transaction sees its own writes.
	 */
	boolean canSee(Txn theOther);

	/**
	 * Whether this transaction and the other, both writable, wrote concurrently: the other is not
	 * rolled back and did not commit before this one began.
	 */
	boolean conflicts(Txn theOther);
}
