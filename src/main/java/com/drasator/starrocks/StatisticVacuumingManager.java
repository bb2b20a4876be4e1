package com.drasator.starrocks;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Native class to help track and manage statistics vacuuming
 */
public final class StatisticVacuumingManager {

	/** The db to run vacuuming on */
	private final long mDbHandle;

	/** The active transactions (including possibly old ones) to use during vacuuming */
	private final List<Long> mTransactions = new CopyOnWriteArrayList<>();

	/**
	 * Runs and awaits the vacuuming tasks on behalf of this manager.
	 */
	private final AsyncRocksDBProcessManager mRocksDBProcessManager;

	public StatisticVacuumingManager(long theDbHandle, AsyncRocksDBProcessManager theRocksDBProcessManager) {
		mDbHandle = theDbHandle;
		mRocksDBProcessManager = theRocksDBProcessManager;
	}

	/**
	 * Return the <code>List</code> of active transactions (possibly old ones) that must not be vacuumed.
	 *
	 * @return <code>List</code> of <code>Long</code> values.
	 */
	public final List<Long> getActiveTransactions() {
		// Returns the live list, not a copy; callers add and remove transactions directly, and the
		// copy-on-write list lets vacuuming iterate while others modify it.
		return mTransactions;
	}

	/**
	 * A reference to the native function used to vacuum the statistics index.
	 *
	 * @param theTransactionId the current transaction.
	 */
	public void vacuum(long theTransactionId) {
		vacuum(theTransactionId, mDbHandle);
	}

	/**
	 * Native method to invoke the vacuum routines.
	 */
	private native void vacuum(long theTransactionId, long theDbHandle);

	/**
	 * Scheduling is delegated entirely to the process manager; awaitTermination waits on the same
	 * manager.
	 */
	public void submitVacuuming(ListeningExecutorService theExecutorService, Runnable theTask) {
		mRocksDBProcessManager.submitProcess(theExecutorService, theTask);
	}

	public void awaitTermination(int theTimeout) throws InterruptedException, ExecutionException, TimeoutException  {
		mRocksDBProcessManager.await(theTimeout);
	}


}
