package com.selrobex.common.cancellation;

import com.selrobex.memory.util.Utilities;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs storage operations so that an exclusive database operation never overlaps a shared one, and
 * lets the long operations registered on a database be cancelled. Exceptions of the operations
 * reach the caller unchanged.
 */
public class CancellationManager {

	private final ReadWriteLock mLock = new ReentrantReadWriteLock();

	private final Set<Point> mPoints = ConcurrentHashMap.newKeySet();

	public <T> T executeExclusiveDatabaseOperation(final String theDatabase, final String theDescription, final Callable<T> theOperation) {
		return execute(mLock.writeLock(), theOperation);
	}

	public <T> T executeSharedOperation(final Callable<T> theOperation) {
		return execute(mLock.readLock(), theOperation);
	}

	public CancellationPoint registerCancellationPoint(final String theDescription, final String theDatabase) {
		final Point aPoint = new Point(theDescription, theDatabase);
		mPoints.add(aPoint);
		return aPoint;
	}

	/**
	 * Cancels the operations currently registered on the database: their next check throws.
	 */
	public void cancel(final String theDatabase) {
		mPoints.stream().filter(aPoint -> aPoint.mDatabase.equals(theDatabase)).forEach(aPoint -> aPoint.mCancelled = true);
	}

	private static <T> T execute(final Lock theLock, final Callable<T> theOperation) {
		theLock.lock();
		try {
			return theOperation.call();
		}
		catch (Exception aEx) {
			throw Utilities.rethrow(aEx);
		}
		finally {
			theLock.unlock();
		}
	}

	private final class Point implements CancellationPoint {
		private final String mDescription;

		private final String mDatabase;

		private volatile boolean mCancelled;

		private Point(final String theDescription, final String theDatabase) {
			mDescription = theDescription;
			mDatabase = theDatabase;
		}

		@Override
		public void check() {
			if (mCancelled) {
				throw new CancellationException(mDescription + " on " + mDatabase + " was cancelled");
			}
		}

		@Override
		public void close() {
			mPoints.remove(this);
		}
	}
}
