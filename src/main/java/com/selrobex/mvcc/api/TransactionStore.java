package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * Looks up transactions by their begin timestamp.
 */
public interface TransactionStore {

	/**
	 * The transaction with its current state.
	 *
	 * @throws java.util.NoSuchElementException if the store does not know the transaction
	 */
	Txn getTransaction(long theTxnId) throws IOException;
}
