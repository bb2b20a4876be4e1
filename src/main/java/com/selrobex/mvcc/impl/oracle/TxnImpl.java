package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;

/**
 * An immutable snapshot of a transaction's state. Transactions are equal when their begin
 * timestamps are.
 */
public class TxnImpl implements Txn {

	/**
	 * This is the identity; equals and hashCode use only this field.
	 */
	private final long mBeginTimestamp;

	/**
	 * -1 while not committed.
	 */
	private final long mCommitTimestamp;

	private final IsolationLevel mIsolationLevel;

	private final State mState;

	private final boolean mWritable;

	/**
	 * The combination is not validated; only a COMMITTED state should carry a commit timestamp
	 * other than -1.
	 */
	public TxnImpl(final long theBeginTimestamp, final long theCommitTimestamp, final IsolationLevel theIsolationLevel, final Txn.State theState,
	               final boolean theWritable) {
		mBeginTimestamp = theBeginTimestamp;
		mCommitTimestamp = theCommitTimestamp;
		mIsolationLevel = theIsolationLevel;
		mState = theState;
		mWritable = theWritable;
	}

	@Override
	public long beginTimestamp() {
		return mBeginTimestamp;
	}

	@Override
	public IsolationLevel isolationLevel() {
		return mIsolationLevel;
	}

	@Override
	public boolean isWritable() {
		return mWritable;
	}

	@Override
	public boolean isActive() {
		return mState == State.ACTIVE;
	}

	@Override
	public boolean isCommitted() {
		return mState == State.COMMITTED;
	}

	@Override
	public boolean isRolledback() {
		return mState == State.ROLLEDBACK;
	}

	@Override
	public State currentState() {
		return mState;
	}

	/**
	 * Own writes are visible; a rolled-back transaction's never; an active one's only under
	 * READ_UNCOMMITTED; a committed one's under SNAPSHOT_ISOLATION only if it committed before this
	 * transaction began, under the other levels always.
	 */
	@Override
	public boolean canSee(final Txn theOther) {
		// The same begin timestamp means the same transaction, so its own writes are visible
		// whatever its state.
		if (theOther.beginTimestamp() == mBeginTimestamp) {
			return true;
		}
		switch (theOther.currentState()) {
			case ROLLEDBACK:
				return false;
			case ACTIVE:
				return mIsolationLevel == IsolationLevel.READ_UNCOMMITTED;
			default:
				// Example under SNAPSHOT_ISOLATION, with this transaction begun at 10: a commit at
				// 9 is visible. A commit at 12 is not, and neither is one at exactly 10, because
				// the test is strict.
				return mIsolationLevel != IsolationLevel.SNAPSHOT_ISOLATION || committedBefore(theOther, mBeginTimestamp);
		}
	}

	@Override
	public boolean conflicts(final Txn theOther) {
		// Example, with this transaction begun at 10: another writable one still active conflicts,
		// one committed at 12 conflicts, one committed at 9 does not, and a rolled-back one never
		// does.
		return mWritable && theOther.isWritable() && theOther.beginTimestamp() != mBeginTimestamp && !theOther.isRolledback()
		       && !(theOther.isCommitted() && committedBefore(theOther, mBeginTimestamp));
	}

	/**
	 * A committed transaction of another implementation, whose commit timestamp is unknown, counts
	 * as committed at its begin timestamp.
	 */
	private static boolean committedBefore(final Txn theTxn, final long theTimestamp) {
		// Only TxnImpl exposes its commit timestamp. For other implementations the begin timestamp
		// is the earliest bound available.
		final long aCommit = theTxn instanceof TxnImpl ? ((TxnImpl) theTxn).mCommitTimestamp : theTxn.beginTimestamp();
		return aCommit < theTimestamp;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Two snapshots of one transaction taken in different states are equal, since state and
		// commit timestamp are ignored.
		return theObj instanceof Txn && ((Txn) theObj).beginTimestamp() == mBeginTimestamp;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mBeginTimestamp);
	}

	@Override
	public String toString() {
		return "Txn{begin=" + mBeginTimestamp + ", commit=" + mCommitTimestamp + ", " + mIsolationLevel + ", " + mState + (mWritable ? ", writable}" : ", read-only}");
	}
}
