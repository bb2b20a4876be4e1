/*
 * Reads fixed-width primitives from a window of a caller-supplied byte array without copying it,
 * and setBytes rebinds the reader to a new array, offset and length. Reads advance mPosition, an
 * absolute index into the array, while getPosition and setPosition work relative to the offset.
 * Multi-byte values use the byte order chosen by ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;

import java.io.IOException;

/**
 * A Reader which does not require defensive copies of the incoming byte-arrays.
 * {@see ByteArrayReader}
 *
 */
public final class MutableMemoryByteReader extends AbstractByteReader {

    private byte[] mBytes;
    private int mOffset;
    /**
     * Reported by length(); reads do not check against it.
     */
    private int mLength;
    private int mPosition;

    public byte readByte() {
        return mBytes[mPosition++];
    }

    public long readLong() throws IOException {
        final long aValue = ByteOrderUtil.readLong(ByteArrayAccessor.INSTANCE, mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        // The index advances by the width just read: 8 here, 4 for int and float, 2 for short.
        mPosition += 8;
        return aValue;
    }

    public long readVLong() throws IOException {
        // A fixed 8-byte read, the same as readLong; readVInt likewise reads 4 bytes.
        return readLong();
    }

    public int readInt() throws IOException {
        final int aValue = ByteOrderUtil.readInt(ByteArrayAccessor.INSTANCE, mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    public int readVInt() throws IOException {
        return readInt();
    }

    public double readDouble() throws IOException {
        final double aValue = ByteOrderUtil.readDouble(ByteArrayAccessor.INSTANCE, mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 8;
        return aValue;
    }

    public float readFloat() throws IOException {
        final float aValue = ByteOrderUtil.readFloat(ByteArrayAccessor.INSTANCE, mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    public short readShort() throws IOException {
        final short aValue = ByteOrderUtil.readShort(ByteArrayAccessor.INSTANCE, mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 2;
        return aValue;
    }

    public void setPosition(long thePosition) {
        // Converts a window-relative position to an array index: with offset 10, setPosition(3)
        // makes mPosition 13, and getPosition then returns 3.
        mPosition = (int) thePosition + mOffset;
    }

    public long getPosition() {
        return mPosition - mOffset;
    }

    public long length() {
        return mLength;
    }

    public void setBytes(final byte[] theBytes, int theOffset, int theLength) {
        // mPosition is absolute within mBytes, so reading starts at the offset
        mPosition = theOffset;
        mBytes = theBytes;
        mOffset = theOffset;
        mLength = theLength;
    }
}
