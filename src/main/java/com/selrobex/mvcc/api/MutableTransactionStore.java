package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * A transaction store that records new transactions and their ends.
 */
public interface MutableTransactionStore extends TransactionStore {

	/**
	 * Records a new active transaction beginning at the given timestamp and returns it.
	 */
	Txn recordNewTxn(long theTxnId, IsolationLevel theLevel, boolean theWritable) throws IOException;

	/**
	 * Ends the transaction as committed at the given timestamp. Snapshot readers that began after
	 * that timestamp see its writes.
	 */
	void commit(Txn theTxn, long theCommitTimestamp) throws IOException;

	/**
	 * Ends the transaction as rolled back; afterwards no other transaction sees its writes.
	 */
	void rollback(Txn theTxn) throws IOException;
}
