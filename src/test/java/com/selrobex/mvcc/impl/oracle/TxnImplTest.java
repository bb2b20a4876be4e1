/*
 * Fixes what TxnImpl.canSee and TxnImpl.conflicts return, using shared transactions committed at
 * 5, 10 and 15, still active, or rolled back. Each is compared against a reader or writer that
 * begins at 10. The expected booleans are listed in a fixed order, so each assertion pairs a
 * writer with its answer for every isolation level.
 */
package com.selrobex.mvcc.impl.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.Txn.State;

import org.junit.jupiter.api.Test;

class TxnImplTest {

	/**
	 * The second argument is -1 for transactions that have not committed. The last flag is true
	 * for writers, and in the conflict test a pair with false on either side never conflicts.
	 */
	private static final Txn COMMITTED_BEFORE = new TxnImpl(1, 5, IsolationLevel.SNAPSHOT_ISOLATION, State.COMMITTED, true);

	private static final Txn COMMITTED_AT_BEGIN = new TxnImpl(2, 10, IsolationLevel.SNAPSHOT_ISOLATION, State.COMMITTED, true);

	private static final Txn COMMITTED_AFTER = new TxnImpl(3, 15, IsolationLevel.READ_COMMITTED, State.COMMITTED, true);

	private static final Txn ACTIVE = new TxnImpl(4, -1, IsolationLevel.SNAPSHOT_ISOLATION, State.ACTIVE, true);

	private static final Txn ROLLED_BACK = new TxnImpl(5, -1, IsolationLevel.SNAPSHOT_ISOLATION, State.ROLLEDBACK, true);

	/**
	 * Whether a reader beginning at 10 sees each writer, in the order COMMITTED_BEFORE,
	 * COMMITTED_AT_BEGIN, COMMITTED_AFTER, ACTIVE, ROLLED_BACK, itself.
	 */
	private static void assertSees(final IsolationLevel theLevel, final boolean... theExpected) {
		// The reader shares id 10 with the last writer, so the final expected value checks that a
		// transaction sees itself whatever the level.
		final Txn aReader = new TxnImpl(10, -1, theLevel, State.ACTIVE, false);
		final Txn[] aWriters = { COMMITTED_BEFORE, COMMITTED_AT_BEGIN, COMMITTED_AFTER, ACTIVE, ROLLED_BACK,
		                         new TxnImpl(10, 12, IsolationLevel.READ_COMMITTED, State.COMMITTED, true) };
		for (int i = 0; i < aWriters.length; i++) {
			assertEquals(theExpected[i], aReader.canSee(aWriters[i]), theLevel + " sees " + aWriters[i]);
		}
	}

	@Test
	void visibilityFollowsTheIsolationLevel() {
		// Snapshot isolation sees only the commit at 5, which is before its begin at 10, plus
		// itself; a commit exactly at 10 is hidden. Read committed adds every committed writer,
		// and read uncommitted adds the active one too. No level sees the rolled-back writer.
		assertSees(IsolationLevel.SNAPSHOT_ISOLATION, true, false, false, false, false, true);
		assertSees(IsolationLevel.READ_COMMITTED, true, true, true, false, false, true);
		assertSees(IsolationLevel.READ_UNCOMMITTED, true, true, true, true, false, true);
	}

	@Test
	void writersConflictWhenConcurrent() {
		// A writer beginning at 10 conflicts with writers that committed at 10 or 15 or are still
		// active. It does not conflict with the commit at 5, the rolled-back writer, a transaction
		// with its own id, or any transaction whose last flag is false.
		final Txn aWriter = new TxnImpl(10, -1, IsolationLevel.READ_COMMITTED, State.ACTIVE, true);
		assertFalse(aWriter.conflicts(COMMITTED_BEFORE));
		assertTrue(aWriter.conflicts(COMMITTED_AT_BEGIN));
		assertTrue(aWriter.conflicts(COMMITTED_AFTER));
		assertTrue(aWriter.conflicts(ACTIVE));
		assertFalse(aWriter.conflicts(ROLLED_BACK));
		assertFalse(aWriter.conflicts(new TxnImpl(10, -1, IsolationLevel.READ_COMMITTED, State.ACTIVE, true)));
		assertFalse(aWriter.conflicts(new TxnImpl(4, -1, IsolationLevel.READ_COMMITTED, State.ACTIVE, false)));
		assertFalse(new TxnImpl(10, -1, IsolationLevel.READ_COMMITTED, State.ACTIVE, false).conflicts(ACTIVE));
	}
}
