package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.util.Utilities;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.Utils;
import com.drasator.starrocks.batches.BatchElementWriter;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe batch. Append calls hold one permit from a semaphore of Integer.MAX_VALUE permits
 * and claim disjoint byte ranges through an atomic offset; flush, dispose and the overflow path
 * take every permit, so they run with no appends in progress.
 */
public final class ConcurrentRocksBatch extends BaseRocksBatch {

    private final AtomicInteger mCount = new AtomicInteger(0);
    /**
     * The next free address; it is handed out with getAndAdd and can run past mSize when a claim
     * fails.
     */
    private final AtomicInteger mOffsetCounter = new AtomicInteger(0);
    /**
     * Incremented only once a record has finished writing, which makes it the flushed length;
     * claimed space that was never filled is not included.
     */
    private final AtomicInteger mBytesWritten = new AtomicInteger(0);
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE);
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    public ConcurrentRocksBatch(int theSize, long theDbHandle, long theStarrocksKernelAddress, boolean theIsBulkMode) {
        super(theSize, theDbHandle, theStarrocksKernelAddress, theIsBulkMode);
        // The base constructor calls reset before this subclass's fields are initialised, so reset
        // is called again here to set the offset counter to the prefix size.
        reset();
    }

    @Override
    public void append(NativeColumnFamily theCF, long theKey, byte[] theValue, int theValueLength) {

        int aRequiredBytes = getRequiredBytes(theCF, 8, theValueLength);  // 8 = key size, "long"
        // first, acquire a single permit on the semaphore
        acquire(1);
        try {
            checkDisposed();
            // next, see if we can shoehorn the data in the next chunk of bytes
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                // yes, write our value into the buffer
                // if this fails, then the same bytes can never be reused. We're still good for a graceful exit.
                writeNext(theCF, theKey, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

        } finally {
            release(1);
        }

        //acquire all remaining permits on the semaphore
        acquire(Integer.MAX_VALUE);
        try {
            checkDisposed();

            // another thread may have flushed the batch in the meantime, so try again
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theCF, theKey, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

            // go ahead and mark the batch as written
            checkAndWrite();
            // should we check this, and try a direct append?
            // It's an edge condition, so not sure it's optimal to optimize for it.
            if (aRequiredBytes > mSize) {
                appendRecord(Utils.toBigEndian(theKey), theValue, theValueLength, mDbHandle, theCF.nativeAddress());
            } else {
                aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
                writeNext(theCF, theKey, theValue, theValueLength, aRequiredBytes, aAddress);
            }
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public void append(NativeColumnFamily theCF, byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {

        int aRequiredBytes = getRequiredBytes(theCF, theKeyLength, theValueLength);
        // first, acquire a single permit on the semaphore
        acquire(1);
        try {
            checkDisposed();
            // next, see if we can shoehorn the data in the next chunk of bytes
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                // yes, write our value into the buffer
                // if this fails, then the same bytes can never be reused. We're still good for a graceful exit.
                writeNext(theCF, theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

        } finally {
            release(1);
        }

        //acquire all remaining permits on the semaphore
        acquire(Integer.MAX_VALUE);
        try {
            checkDisposed();

            // another thread may have flushed the batch in the meantime, so try again
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theCF, theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

            // go ahead and mark the batch as written
            checkAndWrite();
            // should we check this, and try a direct append?
            // It's an edge condition, so not sure it's optimal to optimize for it.
            if (aRequiredBytes > mSize) {
                appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, theCF.nativeAddress());
            } else {
                aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
                writeNext(theCF, theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
            }
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public void append(NativeColumnFamily theCF1, byte[] theKey1, int theKeyLength1, byte[] theValue1, int theValueLength1, NativeColumnFamily theCF2, long theKey2, byte[] theValue2, int theValueLength2) {

        // Both records are claimed as one contiguous range, so they always land in the same flush
        // together.
        int aRequiredBytes1 = getRequiredBytes(theCF1, theKeyLength1, theValueLength1);
        int aRequiredBytes2 = getRequiredBytes(theCF2, 8, theValueLength2);
        int aRequiredBytes = aRequiredBytes1 + aRequiredBytes2;
        // first, acquire a single permit on the semaphore
        acquire(1);
        try {
            checkDisposed();
            // next, see if we can shoehorn the data in the next chunk of bytes
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                // yes, write our value into the buffer
                // if this fails, then the same bytes can never be reused. We're still good for a graceful exit.
                writeNext(theCF1, theKey1, theKeyLength1, theValue1, theValueLength1, aRequiredBytes1, theCF2, theKey2, theValue2, theValueLength2, aRequiredBytes2, aAddress);
                return;
            }

        } finally {
            release(1);
        }

        //acquire all remaining permits on the semaphore
        acquire(Integer.MAX_VALUE);
        try {
            checkDisposed();

            // another thread may have flushed the batch in the meantime, so try again
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theCF1, theKey1, theKeyLength1, theValue1, theValueLength1, aRequiredBytes1, theCF2, theKey2, theValue2, theValueLength2, aRequiredBytes2, aAddress);
                return;
            }

            // go ahead and mark the batch as written
            checkAndWrite();
            // should we check this, and try a direct append?
            // It's an edge condition, so not sure it's optimal to optimize for it.
            if (aRequiredBytes > mSize) {
                // Writes both records in one native call when together they are too big for the
                // buffer.
                writeRecords(mDbHandle,
                             theCF2.nativeAddress(), Utils.toBigEndian(theKey2), theValue2, theValueLength2,
                             theCF1.nativeAddress(), theKey1, theKeyLength1, theValue1, theValueLength1);
            } else {
                aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
                writeNext(theCF1, theKey1, theKeyLength1, theValue1, theValueLength1, aRequiredBytes1, theCF2, theKey2, theValue2, theValueLength2, aRequiredBytes2, aAddress);
            }
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public int getCount() {
        return mCount.get();
    }

    @Override
    public void incrementCount() {
        mCount.incrementAndGet();
    }

    @Override
    public void setCount(int theCount) {
        mCount.set(theCount);
    }

    @Override
    protected int getBytesWritten() {
        return mBytesWritten.get();
    }

    /**
     * Resets the flushed length and the claim offset together; if they got out of step, a flush
     * would send the wrong length.
     */
    @Override
    protected void setPrefixBytesWritten() {
        mBytesWritten.set(PREFIX_SIZE);
        mOffsetCounter.set(PREFIX_SIZE);
    }

    @Override
    protected int available() {
        return mSize - mOffsetCounter.get();
    }

    @Override
    public void write() {
        int aRequiredPermits = Integer.MAX_VALUE;
        //acquire all permits on the semaphore
        acquire(aRequiredPermits);
        try {
            checkDisposed();

            checkAndWrite();
        } finally {
            release(aRequiredPermits);
        }
    }

    /**
     * Flushes whatever is pending before freeing native memory. mDisposed is set in finally, so
     * even a failed flush leaves the batch disposed, with its native memory freed. A second call
     * fails in checkDisposed and skips the flush.
     */
    @Override
    public void dispose() {
        int aRequiredPermits = Integer.MAX_VALUE;
        //acquire all permits on the semaphore
        acquire(aRequiredPermits);
        try {
            checkDisposed();

            try {
                checkAndWrite();
            } finally {
                mMemoryBuffer.dispose();
                Disposables.markReleased(this);
            }
        } finally {
            mDisposed.set(true);
            release(aRequiredPermits);
        }
    }

    /**
     * Element writers write at the buffer's position and leave the claim offset and the flushed
     * length untouched, so a concurrent batch has none, as RocksBatchManager.getByteWriter says.
     */
    @Override
    public BatchElementWriter getElementsWriter(NativeColumnFamily theCF) {
        throw new UnsupportedOperationException("Unsupported for concurrent batch");
    }

    private void checkDisposed() {
        if (mDisposed.get()) {
            throw new IllegalStateException("RocksBatch has been disposed");
        }
    }

    // restores the interrupt flag and rethrows if we were interrupted
    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }

    private void writeNext(NativeColumnFamily theCF, long theKey, byte[] theValue, int theValueLength, int theRequiredBytes, int theAddress) {
        int aAddress = writeHeader(theCF, theAddress);
        // Writes the key length as 8 followed by the key in big-endian byte order, which matches
        // how the direct path converts the key with toBigEndian.
        aAddress += mMemoryBuffer.putVarInt32(aAddress, 8);
        mMemoryBuffer.putLongBigEndian(aAddress, theKey);
        aAddress += 8;
        writeValue(theValue, theValueLength, aAddress);

        finishWrite(theRequiredBytes);
    }

    private void writeNext(NativeColumnFamily theCF, byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength, int theRequiredBytes, int theAddress) {
        int aAddress = writeHeader(theCF, theAddress);
        aAddress += mMemoryBuffer.putVarInt32(aAddress, theKeyLength);
        mMemoryBuffer.put(aAddress, theKey, 0, theKeyLength);
        aAddress += theKeyLength;
        writeValue(theValue, theValueLength, aAddress);

        finishWrite(theRequiredBytes);
    }

    private void writeNext(NativeColumnFamily theCF1, byte[] theKey1, int theKeyLength1, byte[] theValue1, int theValueLength1, int theRequiredBytes1,
                           NativeColumnFamily theCF2, long theKey2, byte[] theValue2, int theValueLength2, int theRequiredBytes2, int theAddress) {

        int aAddress = writeHeader(theCF1, theAddress);
        aAddress += mMemoryBuffer.putVarInt32(aAddress, theKeyLength1);
        mMemoryBuffer.put(aAddress, theKey1, 0, theKeyLength1);
        aAddress += theKeyLength1;
        aAddress = writeValue(theValue1, theValueLength1, aAddress);
        // Each record adds to the flushed length and the count separately, so the prefix stays
        // correct for two records.
        finishWrite(theRequiredBytes1);

        aAddress = writeHeader(theCF2, aAddress);
        aAddress += mMemoryBuffer.putVarInt32(aAddress, 8);
        mMemoryBuffer.putLongBigEndian(aAddress, theKey2);
        aAddress += 8;
        aAddress = writeValue(theValue2, theValueLength2, aAddress);
        finishWrite(theRequiredBytes2);
    }

    private int writeValue(byte[] theValue, int theValueLength, int theAddress) {
        theAddress += mMemoryBuffer.putVarInt32(theAddress, theValueLength);
        mMemoryBuffer.put(theAddress, theValue, 0, theValueLength);
        theAddress += theValueLength;
        return theAddress;
    }

    private void finishWrite(int theRequiredBytes) {
        mBytesWritten.addAndGet(theRequiredBytes);
        incrementCount();
    }
}
