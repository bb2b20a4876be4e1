package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

/**
 * Told of the progress of a transaction, to act once it commits and once no active transaction
 * older than the commit remains.
 */
public interface TransactionStateListener {

	/**
	 * The transaction whose commit this listener waits on.
	 */
	Txn getAssociatedTransaction();

	/**
	 * Called once the associated transaction has committed.
	 */
	void onCommit();

	/**
	 * Called when the minimum active transaction has passed the associated transaction's commit,
	 * so no transaction can read what it replaced any more.
	 */
	void minimumActiveTransactionExceeded();
}
