/*
 * Base for writers that stage values in a native SST file and import that file into a key-value
 * store. The constructor creates the native writer and registers the object with Disposables,
 * while subclasses buffer added values and push them to the native writer in flush. commit runs
 * flush, finishes the native file, then imports it by path. dispose releases the native writer and
 * deletes the file.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class BaseSstFileWriter implements Disposable {

    private final String mFilePath;
    final long mStarrocksKernelAddress;
    /**
     * Subclass add methods clear this, so a commit after new values imports again.
     */
    boolean isCommitted = false;
    /**
     * Set by the first dispose; subclasses return at once on a later one.
     */
    boolean isDisposed = false;
    protected abstract void flush();
    final long mSstFileWriterHandle;

    BaseSstFileWriter(String theFilePath, long cfHandle, byte theCompression, long theStarrocksKernelAddress) {
        this.mFilePath = theFilePath;
        this.mStarrocksKernelAddress = theStarrocksKernelAddress;
        this.mSstFileWriterHandle = createSstFileWriter(theFilePath, cfHandle, theCompression, theStarrocksKernelAddress);
        Disposables.markCreated(this);
    }

    public void finish() {
        flush();
        finish0(mSstFileWriterHandle);
    }

    /**
     * Buffered data is flushed and the file finished first so the imported file holds every added
     * value; a repeated commit without new adds does nothing.
     */
    public void commit(NativeKVStore ingester) {
        if (!isCommitted) {
            finish();
            try {
                ingester.importFiles(mFilePath);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            // Set only after importFiles returns, so a failed import leaves the writer uncommitted
            // and a retry finishes and imports again.
            isCommitted = true;
        }
    }

    private native void finish0(long mSstFileWriterHandle);

    private native long createSstFileWriter(String filePath, long cfHandle, byte compression, long theStarrocksKernelAddress);

    private native void disposeSstFileWriterHandle(long sstFileWriterHandle);

    @Override
    public void dispose() {
        isDisposed = true;
        Disposables.markReleased(this);
        disposeSstFileWriterHandle(mSstFileWriterHandle);
        try {
            // deleteIfExists does not throw when the file is already gone.
            Files.deleteIfExists(Paths.get(mFilePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
