/*
 * Follows the same buffering contract as the direct variant, but over raw memory from Unsafe.
 * mCursorAddress walks forward from the fixed base address as subclasses write. flush passes the
 * base address and the record count to the native bulkLoad, and reset moves the cursor back to the
 * base.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.unsafe.UnsafeUtil;

abstract class BaseUnsafeSstBuffer extends BaseSstBuffer implements SstBuffer {

    private final int mBufferCapacity;

    private final long mBufferAddress;

    long mCursorAddress;

    BaseUnsafeSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {

        super(theSstFileWriterHandle);

        mBufferCapacity = theBufferCapacity;

        mBufferAddress = UnsafeUtil.UNSAFE.allocateMemory(theBufferCapacity);

        mCursorAddress = mBufferAddress;
    }


    @Override
    public int available() {

        // Bytes left between the cursor and the end: with capacity 1024 and two 17-byte records
        // written, 1024 - 34 = 990.
        return (int) (mBufferAddress + mBufferCapacity - mCursorAddress);
    }


    @Override
    public int capacity() {

        return mBufferCapacity;
    }


    @Override
    public void flush() {

        if (mCount > 0) {

            bulkLoad(mSstFileWriterHandle, mBufferAddress, mCount);

            reset();
        }
    }


    protected abstract void bulkLoad(long theSstFileWriterHandle, long theBufferAddress, int theCount);


    @Override
    public void reset() {

        mCount = 0;

        mCursorAddress = mBufferAddress;
    }


    @Override
    public void dispose() {

        UnsafeUtil.UNSAFE.freeMemory(mBufferAddress);
    }
}
