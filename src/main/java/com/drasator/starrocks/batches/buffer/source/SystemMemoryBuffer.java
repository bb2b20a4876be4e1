/*
 * Exposes a native write batch as a MemoryBuffer by reading and writing raw memory at the address
 * the native side reports for it. The constructor allocates the batch and then asks for its real
 * capacity and base address. Every typed access computes base plus offset and goes through
 * SystemMemoryAccessor. Relative calls use a Java-side cursor that shiftAbsoluteAddress advances
 * by the type's size; absolute calls use the given offset and leave the cursor alone. No offset is
 * checked against the capacity here, so callers must stay within mAllocatedCapacity bytes. The
 * batch must be released through dispose.
 */
package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * A {@link MemoryBuffer} implementation that uses native system memory address for I/O.
 */
public final class SystemMemoryBuffer implements MemoryBuffer {

    /**
     * The allocated buffer capacity that is returned from the native side which can be equal or greater than the
     * requested capacity.
     */
    private final int mAllocatedCapacity;

    /**
     * The requested capacity.
     */
    private final int mRequestedCapacity;

    /**
     * The root address of the underlying memory in which its index is 0 (virtual beginning of the buffer).
     */
    private final long mRootAddress;

    /**
     * The native write batch handle.
     */
    private final long mWriteBatchHandle;

    /**
     * The StarRocks DB instance address.
     */
    private final long mStarrocksKernelAddress;

    /**
     * The {@link MemoryAccessor} that targets system memory.
     */
    private final MemoryAccessor mSystemMemoryAccess = SystemMemoryAccessor.NATIVE_MEMORY;

    /**
     * The current position of the pointer to modify a value at.
     */
    private int mPosition;

    /**
     * Constructor
     *
     * @param theStarrocksKernelAddress a native StarRocks DB handle.
     * @param theRequestedCapacity      the byte capacity.
     */
    public SystemMemoryBuffer(long theStarrocksKernelAddress, int theRequestedCapacity) {
        // Capacity and base address are both read back from the new handle, so they describe the
        // block the native side actually allocated.
        final long aWriteBatchHandle = this.allocateWriteBatch(theStarrocksKernelAddress, theRequestedCapacity);
        mAllocatedCapacity = this.getCapacity(aWriteBatchHandle);
        // Kept only so that release receives the same capacity that allocation was given.
        mRequestedCapacity = theRequestedCapacity;
        mRootAddress = this.getBufferAddress(aWriteBatchHandle);
        mWriteBatchHandle = aWriteBatchHandle;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        mPosition = 0;
        Disposables.markCreated(this);
    }

    /**
     * Returns the address of the current cursor and then moves the cursor past the value. For
     * example, with root R, position 4 and size 8, it returns R + 4 and leaves the position at 12.
     */
    private long shiftAbsoluteAddress(final int theSize) {
        final int aPosition = mPosition;
        mPosition += theSize;
        return (mRootAddress + aPosition);
    }

    /**
     * The int offset is widened before the addition, so the sum cannot overflow int, but a
     * negative offset yields an address before the root.
     */
    private long absoluteAddress(long theLocalAddress) {
        return (mRootAddress + theLocalAddress);
    }

    @Override
    public byte getByte() {
        // Each relative read or write consumes exactly the type's byte size: 1 for byte and
        // boolean, 2 for short and char, 4 for int and float, 8 for long and double.
        return mSystemMemoryAccess.getByte(this.shiftAbsoluteAddress(1));
    }

    @Override
    public void putByte(byte theValue) {
        mSystemMemoryAccess.putByte(this.shiftAbsoluteAddress(1), theValue);
    }

    @Override
    public short getShort() {
        return mSystemMemoryAccess.getShort(this.shiftAbsoluteAddress(2));
    }

    @Override
    public void putShort(short theValue) {
        mSystemMemoryAccess.putShort(this.shiftAbsoluteAddress(2), theValue);
    }

    @Override
    public int getInt() {
        return mSystemMemoryAccess.getInt(this.shiftAbsoluteAddress(4));
    }

    @Override
    public void putInt(int theValue) {
        mSystemMemoryAccess.putInt(this.shiftAbsoluteAddress(4), theValue);
    }

    @Override
    public float getFloat() {
        return mSystemMemoryAccess.getFloat(this.shiftAbsoluteAddress(4));
    }

    @Override
    public void putFloat(float theValue) {
        mSystemMemoryAccess.putFloat(this.shiftAbsoluteAddress(4), theValue);
    }

    @Override
    public long getLong() {
        return mSystemMemoryAccess.getLong(this.shiftAbsoluteAddress(8));
    }

    @Override
    public void putLong(long theValue) {
        mSystemMemoryAccess.putLong(this.shiftAbsoluteAddress(8), theValue);
    }

    @Override
    public double getDouble() {
        return mSystemMemoryAccess.getDouble(this.shiftAbsoluteAddress(8));
    }

    @Override
    public void putDouble(double theValue) {
        mSystemMemoryAccess.putDouble(this.shiftAbsoluteAddress(8), theValue);
    }

    @Override
    public boolean getBoolean() {
        // The boolean encoding is whatever SystemMemoryAccessor uses; unlike the ByteBuffer-backed
        // buffer, no 1/0 mapping is applied here.
        return mSystemMemoryAccess.getBoolean(this.shiftAbsoluteAddress(1));
    }

    @Override
    public void putBoolean(boolean theValue) {
        mSystemMemoryAccess.putBoolean(this.shiftAbsoluteAddress(1), theValue);
    }

    @Override
    public char getChar() {
        return mSystemMemoryAccess.getChar(this.shiftAbsoluteAddress(2));
    }

    @Override
    public void putChar(char theValue) {
        mSystemMemoryAccess.putChar(this.shiftAbsoluteAddress(2), theValue);
    }

    @Override
    public byte getByte(int theAddress) {
        // The absolute accessors go through absoluteAddress rather than shiftAbsoluteAddress, so
        // mPosition is not changed.
        return mSystemMemoryAccess.getByte(this.absoluteAddress(theAddress));
    }

    @Override
    public void putByte(int theAddress, byte theValue) {
        mSystemMemoryAccess.putByte(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public short getShort(int theAddress) {
        return mSystemMemoryAccess.getShort(this.absoluteAddress(theAddress));
    }

    @Override
    public void putShort(int theAddress, short theValue) {
        mSystemMemoryAccess.putShort(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public int getInt(int theAddress) {
        return mSystemMemoryAccess.getInt(this.absoluteAddress(theAddress));
    }

    @Override
    public void putInt(int theAddress, int theValue) {
        mSystemMemoryAccess.putInt(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public float getFloat(int theAddress) {
        return mSystemMemoryAccess.getFloat(this.absoluteAddress(theAddress));
    }

    @Override
    public void putFloat(int theAddress, float theValue) {
        mSystemMemoryAccess.putFloat(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public long getLong(int theAddress) {
        return mSystemMemoryAccess.getLong(this.absoluteAddress(theAddress));
    }

    @Override
    public void putLong(int theAddress, long theValue) {
        mSystemMemoryAccess.putLong(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public double getDouble(int theAddress) {
        return mSystemMemoryAccess.getDouble(this.absoluteAddress(theAddress));
    }

    @Override
    public void putDouble(int theAddress, double theValue) {
        mSystemMemoryAccess.putDouble(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public boolean getBoolean(int theAddress) {
        return mSystemMemoryAccess.getBoolean(this.absoluteAddress(theAddress));
    }

    @Override
    public void putBoolean(int theAddress, boolean theValue) {
        mSystemMemoryAccess.putBoolean(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public char getChar(int theAddress) {
        return mSystemMemoryAccess.getChar(this.absoluteAddress(theAddress));
    }

    @Override
    public void putChar(int theAddress, char theValue) {
        mSystemMemoryAccess.putChar(this.absoluteAddress(theAddress), theValue);
    }

    @Override
    public void dispose() {
        // markReleased runs only after the native release returns normally, and the root address
        // remains stored afterwards.
        this.releaseWriteBatch(mStarrocksKernelAddress, mWriteBatchHandle, mRequestedCapacity);
        Disposables.markReleased(this);
    }

    @Override
    public void setPosition(int thePosition) {
        // The value is stored unchecked; any int is accepted, and later relative accesses use it
        // as is.
        mPosition = thePosition;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void put(int theAddress, byte[] theData, int theOffset, int theLength) {
        // Performs a single bulk copy of theLength bytes from theData starting at theOffset to
        // root plus theAddress; the cursor does not move.
        mSystemMemoryAccess.copyFromByteArray(theData, theOffset, this.absoluteAddress(theAddress), theLength);
    }

    @Override
    public void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes) {
        // Supplies this buffer's own batch handle, so the caller passes only the target DB handle
        // and the number of bytes filled.
        this.writeBatch(theDbHandle, mWriteBatchHandle, theIsBulkMode, theWrittenBytes);
    }

    @Override
    public void clear() {
        // Only the cursor is reset; the native memory keeps its previous contents.
        mPosition = 0;
    }

    @Override
    public int available() {
        // Measured against the allocated capacity rather than the requested one. For example, 4096
        // allocated with the cursor at 100 gives 3996, and a cursor set past the capacity gives a
        // negative result.
        return mAllocatedCapacity - mPosition;
    }

    private native void releaseWriteBatch(long theStarrocksKernelAddress, long theWriteBatchHandle, int theRequestedCapacity);

    private native long allocateWriteBatch(long theStarrocksKernelAddress, int theRequestedCapacity);

    private native int getCapacity(long theWriteBatchHandle);

    private native long getBufferAddress(long theWriteBatchHandle);

    private native void writeBatch(long theDbHandle, long theWriteBatchHandle, boolean theIsBulkMode, int theWrittenBytes);
}
