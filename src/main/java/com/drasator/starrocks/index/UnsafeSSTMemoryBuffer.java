/*
 * Accumulates longs in one fixed-size off-heap block, then hands the block's base address and a
 * record count to native methods that write the records through a file-writer handle. Callers
 * append with putLong while checking available(), then call a flush method. They then call reset()
 * to reuse the block, and finally dispose() to release the memory, which the garbage collector
 * does not reclaim.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.unsafe.UnsafeUtil;

final class UnsafeSSTMemoryBuffer implements SSTMemoryBuffer {

    private final int mBufferSize;

    /**
     * Base address of the off-heap block. It never changes, so flushes and reset() always start
     * from the beginning.
     */
    private final long mBufferAddress;

    /**
     * Next write position. It stays between the base address and the base plus the buffer size as
     * long as callers respect available().
     */
    protected long mCursorAddress;

    /**
     * Separate scratch area of ENCODED_TERNARY_BUFFER_SIZE bytes, passed only to flushTernary.
     */
    private final long mEncodingBufferAddress;

    /**
     * Size of the scratch buffer used to encode a ternary record
     */
    private static final int ENCODED_TERNARY_BUFFER_SIZE = 40;


    UnsafeSSTMemoryBuffer(final int theBufferSize) {
        mBufferSize = theBufferSize;
        mBufferAddress = UnsafeUtil.UNSAFE.allocateMemory(theBufferSize);
        mEncodingBufferAddress = UnsafeUtil.UNSAFE.allocateMemory(ENCODED_TERNARY_BUFFER_SIZE);
        mCursorAddress = mBufferAddress;
    }

    @Override
    public void putLong(final long theLongValue) {
        // There is no bounds check here. The caller must make sure available() is at least 8
        // before each call, or the write lands past the allocation.
        UnsafeUtil.UNSAFE.putLong(mCursorAddress, theLongValue);
        mCursorAddress = mCursorAddress + 8L;
    }

    @Override
    public int available() {
        // Remaining bytes. For example, a 1024-byte buffer after three putLong calls gives 1024 -
        // 24 = 1000.
        return (int) (mBufferAddress + mBufferSize - mCursorAddress);
    }

    @Override
    public void reset() {
        mCursorAddress = mBufferAddress;
    }

    @Override
    public void flushUnary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        // Flushing does not move the cursor. The count argument, not the cursor, tells the native
        // side how many records to read, and reset() must follow before the block is refilled.
        flushUnary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushTernary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        flushTernary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress, mEncodingBufferAddress);
    }

    @Override
    public void flushContext(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        flushContext(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushBinary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        flushBinary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    private native void flushUnary(long theBufferAddress, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    private native void flushBinary(long theBufferAddress, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    private native void flushTernary(long theBufferAddress, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress, long theEncodingBufferAddress);

    private native void flushContext(long theBufferAddress, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    @Override
    public void dispose() {
        // Frees both allocations. After this the stored addresses are stale, so no other method
        // may be called.
        UnsafeUtil.UNSAFE.freeMemory(mBufferAddress);
        UnsafeUtil.UNSAFE.freeMemory(mEncodingBufferAddress);
    }

}
