/*
 * Exposes a native write batch as a MemoryBuffer by wrapping the ByteBuffer that the native side
 * returns for it. Every typed get and put is forwarded to that ByteBuffer. Relative calls advance
 * its position, and absolute calls index from its start without moving it. The expected order is:
 * construct, which allocates the batch; write; call writeBatch with the byte count; clear to
 * reuse; then dispose. After dispose the buffer reference is null, so any further access throws a
 * NullPointerException.
 */
package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A {@link MemoryBuffer} in which the write batches are directly mapped from the native side.
 */
public final class DirectMemoryBuffer implements MemoryBuffer {

    /**
     * Not final because dispose drops it; every accessor dereferences it without a null check.
     */
    private ByteBuffer mByteBuffer;

    private final long mWriteBatchHandle;

    /**
     * Kept only so that release receives the same capacity that allocation was given.
     */
    private final int mRequestedCapacity;

    private final long mStarrocksKernelAddress;

    /**
     * Constructor
     *
     * @param theStarrocksKernelAddress a native StarRocks DB handle.
     * @param theRequestedCapacity      the byte capacity.
     */
    public DirectMemoryBuffer(final long theStarrocksKernelAddress, final int theRequestedCapacity) {
        // The batch is allocated first because both the ByteBuffer and the release in dispose
        // depend on its handle.
        final long aWriteBatchHandle = this.allocateWriteBatch(theStarrocksKernelAddress, theRequestedCapacity);
        // A ByteBuffer starts out big-endian, so it is switched to the platform order here; on a
        // little-endian machine putInt(1) then stores the bytes 01 00 00 00.
        mByteBuffer = this.getBuffer(aWriteBatchHandle).order(ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN
                ? ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN);
        mWriteBatchHandle = aWriteBatchHandle;
        mRequestedCapacity = theRequestedCapacity;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        // Reached only if allocation and buffer retrieval did not throw, so a failed construction
        // is never recorded as created.
        Disposables.markCreated(this);
    }

    @Override
    public byte getByte() {
        // The relative accessors throw BufferUnderflowException or BufferOverflowException once
        // fewer bytes than the type's size remain before the limit.
        return mByteBuffer.get();
    }

    @Override
    public void put(final byte[] theData, int theOffset, int theLength) {
        mByteBuffer.put(theData, theOffset, theLength);
    }

    @Override
    public void putByte(byte theValue) {
        mByteBuffer.put(theValue);
    }

    @Override
    public short getShort() {
        return mByteBuffer.getShort();
    }

    @Override
    public void putShort(short theValue) {
        mByteBuffer.putShort(theValue);
    }

    @Override
    public int getInt() {
        return mByteBuffer.getInt();
    }

    @Override
    public void putInt(int theValue) {
        mByteBuffer.putInt(theValue);
    }

    @Override
    public float getFloat() {
        return mByteBuffer.getFloat();
    }

    @Override
    public void putFloat(float theValue) {
        mByteBuffer.putFloat(theValue);
    }

    @Override
    public long getLong() {
        return mByteBuffer.getLong();
    }

    @Override
    public void putLong(long theValue) {
        mByteBuffer.putLong(theValue);
    }

    @Override
    public double getDouble() {
        return mByteBuffer.getDouble();
    }

    @Override
    public void putDouble(double theValue) {
        mByteBuffer.putDouble(theValue);
    }

    @Override
    public boolean getBoolean() {
        // Only the byte value 1 reads as true; any other value, such as 2, reads as false.
        return mByteBuffer.get() == 1;
    }

    @Override
    public void putBoolean(boolean theValue) {
        mByteBuffer.put(theValue ? (byte)1 : (byte)0);
    }

    @Override
    public char getChar() {
        return mByteBuffer.getChar();
    }

    @Override
    public void putChar(char theValue) {
        mByteBuffer.putChar(theValue);
    }

    @Override
    public byte getByte(int theAddress) {
        // The absolute accessors take a byte index from the buffer start, throw
        // IndexOutOfBoundsException past the limit, and keep the position as it is.
        return mByteBuffer.get(theAddress);
    }

    @Override
    public void putByte(int theAddress, byte theValue) {
        mByteBuffer.put(theAddress, theValue);
    }

    @Override
    public short getShort(int theAddress) {
        return mByteBuffer.getShort(theAddress);
    }

    @Override
    public void putShort(int theAddress, short theValue) {
        mByteBuffer.putShort(theAddress, theValue);
    }

    @Override
    public int getInt(int theAddress) {
        return mByteBuffer.getInt(theAddress);
    }

    @Override
    public void putInt(int theAddress, int theValue) {
        mByteBuffer.putInt(theAddress, theValue);
    }

    @Override
    public float getFloat(int theAddress) {
        return mByteBuffer.getFloat(theAddress);
    }

    @Override
    public void putFloat(int theAddress, float theValue) {
        mByteBuffer.putFloat(theAddress, theValue);
    }

    @Override
    public long getLong(int theAddress) {
        return mByteBuffer.getLong(theAddress);
    }

    @Override
    public void putLong(int theAddress, long theValue) {
        mByteBuffer.putLong(theAddress, theValue);
    }

    @Override
    public double getDouble(int theAddress) {
        return mByteBuffer.getDouble(theAddress);
    }

    @Override
    public void putDouble(int theAddress, double theValue) {
        mByteBuffer.putDouble(theAddress, theValue);
    }

    @Override
    public boolean getBoolean(int theAddress) {
        // Uses the same 1/0 encoding as the relative boolean methods, so the relative and absolute
        // forms read each other's values.
        return this.getByte(theAddress) == 1;
    }

    @Override
    public void putBoolean(int theAddress, boolean theValue) {
        this.putByte(theAddress, theValue ? (byte) 1 : (byte) 0);
    }

    @Override
    public char getChar(int theAddress) {
        return mByteBuffer.getChar(theAddress);
    }

    @Override
    public void putChar(int theAddress, char theValue) {
        mByteBuffer.putChar(theAddress, theValue);
    }

    @Override
    public void dispose() {
        try {
            // The finally block drops the buffer and marks the object released even if the native
            // release throws.
            this.releaseWriteBatch(mStarrocksKernelAddress, mWriteBatchHandle, mRequestedCapacity);
        } finally {
            mByteBuffer = null;
            Disposables.markReleased(this);
        }
    }

    @Override
    public int getPosition() {
        return mByteBuffer.position();
    }

    @Override
    public void put(int theAddress, byte[] theData, int theOffset, int theLength) {
        // The copy goes byte by byte with absolute puts, so the position is untouched. For
        // example, theAddress 10, theOffset 2 and theLength 3 copy theData[2..4] into indices
        // 10..12, and a length of 0 writes nothing.
        int aBytesWritten = 0;
        while (aBytesWritten < theLength) {
            mByteBuffer.put(theAddress + aBytesWritten, theData[theOffset + aBytesWritten]);
            aBytesWritten++;
        }
    }

    @Override
    public void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes) {
        // Supplies this buffer's own batch handle, so the caller passes only the target DB handle
        // and the number of bytes filled.
        this.writeBatch(theDbHandle, mWriteBatchHandle, theIsBulkMode, theWrittenBytes);
    }

    @Override
    public void clear() {
        // ByteBuffer.clear resets the position to 0 and the limit to the capacity; the existing
        // bytes are not zeroed.
        mByteBuffer.clear();
    }

    @Override
    public int available() {
        // Equals limit minus position, so after writing 24 bytes into a 1024-byte buffer it
        // returns 1000.
        return mByteBuffer.remaining();
    }

    @Override
    public void setPosition(int thePosition) {
        // ByteBuffer rejects a negative position or one past the limit with
        // IllegalArgumentException.
        mByteBuffer.position(thePosition);
    }

    protected native void writeBatch(long theDbHandle, long theWriteBatchHandle, boolean theIsBulkMode, int theWrittenBytes);

    private native void releaseWriteBatch(long theStarrocksKernelAddress, long theWriteBatchHandle, int theRequestedCapacity);

    private native long allocateWriteBatch(long theStarrocksKernelAddress, int theRequestedCapacity);

    private native ByteBuffer getBuffer(long theWriteBatchHandle);
}
