/*
 * Tracks the futures of tasks run on a caller-supplied Guava executor, so that one await can block
 * until they finish and then refuse further work. Each future removes itself from the
 * copy-on-write list when done, through a listener run on the same executor. Both methods hold the
 * instance lock, so a submission waits while await is blocking.
 */
package com.drasator.starrocks;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class AsyncRocksDBProcessManager {

    private final List<ListenableFuture> mFutures = new CopyOnWriteArrayList<>();
    private boolean mTerminated;

    public synchronized void await(final int theTimeOut) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            for (final ListenableFuture aFuture : mFutures) {
                if (aFuture != null) {
                    // The timeout applies to each future separately, so three pending tasks with
                    // 1000 ms can wait up to 3000 ms in all.
                    aFuture.get(theTimeOut, TimeUnit.MILLISECONDS); // wait for all tasks to finish
                }
            }
        } finally {
            // Set in finally, so a timeout or a task failure still closes the manager; later
            // submitProcess calls return without running their task.
            mTerminated = true; // prevent new submissions
        }
    }

    public synchronized void submitProcess(final ListeningExecutorService theExecutorService, final Runnable theTask) {
        if (mTerminated) {
            return;
        }
        final ListenableFuture aFuture = theExecutorService.submit(theTask);
        mFutures.add(aFuture);
        aFuture.addListener(() -> mFutures.remove(aFuture), theExecutorService);
    }
}
