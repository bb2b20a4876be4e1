/*
 * Streams index elements into SST files and imports them into the native key-value store in
 * chunks. add has the subclass encode each element into a 1 MiB memory buffer through write, hands
 * the buffer to flushBuffer when it lacks room for another element, and after mSstChunkSize
 * elements imports the current file and swaps in a fresh one. Callers add elements, call
 * importFiles to push the last partial file, then call dispose to release native handles and
 * delete the remaining file.
 */
package com.drasator.starrocks.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeKVStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseSstIndexWriter<T> implements SstIndexWriter<T> {

    public static final int BUFFER_SIZE = 1048576;

    protected final int mElementSize;
    protected int mCount;
    /**
     * Elements in the current SST file, unlike mCount, which counts only those still in the
     * buffer; reset when a chunk is imported.
     */
    protected long mTotalCount;

    private final long mTxId;
    private final String mSstDirectory;
    private final NativeDatabase mNativeDatabase;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);
    private final long mSstChunkSize;
    private final SSTMemoryBuffer mMemoryBuffer;
    private String mSstFile;
    private long mSstFileWriterHandle;
    private final long mCfId;
    private final NativeKVStore mNativeKVStore;
    protected final long mIndexNativeAddress;
    private volatile boolean isWritten;
    private volatile boolean isFinished;
    private volatile boolean isCommitted;

    BaseSstIndexWriter(final String theSstDirectory,
                              final long theIndexNativeAddress,
                              final int theElementSize,
                              final Txn theTxn,
                              final long theRocksDbAddress,
                              final NativeDatabase theNativeDatabase,
                              final long theSstChunkSize) throws IOException {
        mSstDirectory = theSstDirectory;
        mElementSize = theElementSize;
        mSstChunkSize = theSstChunkSize;
        mTxId = theTxn.beginTimestamp();
        mMemoryBuffer = SSTMemoryBuffer.create(BUFFER_SIZE);
        mNativeDatabase = theNativeDatabase;
        mSstFile = createSstFile(theSstDirectory);
        mIndexNativeAddress = theIndexNativeAddress;
        // The column family handle is fetched before the writer and the store are built, because
        // both take it.
        mCfId = getCfHandler(theIndexNativeAddress);
        mSstFileWriterHandle = createSstFileWriter(mSstFile,
                mCfId,
                theNativeDatabase.getCompression(),
                theNativeDatabase.getStarrocksKernelAddress());
        mNativeKVStore = new NativeKVStore(mCfId,
                theRocksDbAddress,
                theNativeDatabase.getStarrocksKernelAddress(),
                theNativeDatabase);

    }

    private String createSstFile(final String theSstDirectory) throws IOException {
        final File aFile = new File(theSstDirectory,
                prefix() + "_index_sst_file_" + System.nanoTime()
                        + "_" + mIndexNativeAddress + "_" + Thread.currentThread().getId() + ".sst");
        // Removing any existing file at the generated path leaves the native writer to create it
        // anew.
        Files.deleteIfExists(aFile.toPath());
        return aFile.getAbsolutePath();
    }

    protected abstract String prefix();

    public int available() {
        return mMemoryBuffer.available();
    }

    protected native void flush(final long theSstFileWriterHandle, final long theTxId);

    @Override
    public void finish() {
        if (isFinished) {
            return;
        }
        // isWritten is false when nothing was added since the current file was opened, so finish
        // skips finishing an empty file.
        if (isWritten) {
            flush();
            finish0(mSstFileWriterHandle);
        }
        isFinished = true;
    }

    private native void finish0(final long theSstFileWriterHandle);

    protected abstract long getCfHandler(final long theIndexNativeAddress);

    private native void disposeSstFileWriterHandle(final long theSstFileWriterHandle);

    private native long createSstFileWriter(final String theSstFile,
                                            final long theCfId,
                                            final byte theCompression,
                                            final long theKernelAddress);

    @Override
    public void add(final T theValue) {
        // With an element size of 24, 43690 elements fit in 1048576 bytes with 16 left, so the
        // next add flushes first. write must put no more than mElementSize bytes, or this check
        // cannot keep the buffer from overflowing.
        if (available() < mElementSize) {
            flush();
        }
        write(theValue);
        mCount++;
        mTotalCount++;
        isWritten = true;
        // With a chunk size of 3, the third add imports the file and the fourth lands in a new
        // one; a chunk size of zero or less imports after every add.
        if (mTotalCount >= mSstChunkSize) {
            try {
                importChunk();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * The file must be finished before import, and the old writer disposed before its file is
     * deleted; resetting isWritten keeps finish and importFiles from touching the new, still empty
     * file.
     */
    private void importChunk() throws IOException {
        flush();
        finish0(mSstFileWriterHandle);
        mNativeKVStore.importFiles(mSstFile);
        disposeSstFileWriterHandle(mSstFileWriterHandle);
        deleteSstFile();
        mSstFile = createSstFile(mSstDirectory);
        mSstFileWriterHandle = createSstFileWriter(mSstFile,
                mCfId,
                mNativeDatabase.getCompression(),
                mNativeDatabase.getStarrocksKernelAddress());
        mTotalCount = 0;
        isWritten = false;
    }

    protected abstract void write(final T theValue);

    @Override
    public void flush() {
        if (mCount > 0) {
            flushBuffer(mMemoryBuffer, mSstFileWriterHandle, mTxId, mCount);
            reset();
        }
    }

    protected abstract void flushBuffer(final SSTMemoryBuffer theMemoryBuffer, final long theSstFileWriterHandle, final long theTxId, final int theCount);

    protected void putLong(final long theLongValue) {
        mMemoryBuffer.putLong(theLongValue);
    }

    private void reset() {
        mCount = 0;
        mMemoryBuffer.reset();
    }


    @Override
    public void importFiles() {
        if (!isCommitted) {
            finish();
            try {
                // If the element total was an exact multiple of the chunk size, the last chunk was
                // already imported and isWritten is false, so nothing more is imported here.
                if (isWritten) {
                    mNativeKVStore
                            .importFiles(mSstFile);
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            isCommitted = true;
        }

    }

    @Override
    public void dispose() {
        // compareAndSet lets only the first call release the buffer, writer handle, current file
        // and store, so repeated dispose calls do nothing.
        if (mDisposed.compareAndSet(false, true)) {
            mMemoryBuffer.dispose();
            disposeSstFileWriterHandle(mSstFileWriterHandle);
            deleteSstFile();
            mNativeKVStore.dispose();
        }
    }

    private void deleteSstFile() {
        try {
            Files.deleteIfExists(Paths.get(mSstFile));
        } catch (IOException theE) {
            throw new UncheckedIOException(theE);
        }
    }

}
