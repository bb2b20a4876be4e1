/*
 * Reads primitives from a ByteBuffer that the caller can swap with setSource, so one reader is
 * reused across buffers. Every read advances the buffer's own position and uses the buffer's byte
 * order. Positions are absolute buffer indices, not relative to the offset given to setSource.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MutableByteBufferReader implements ByteReader {

    private ByteBuffer mByteBuffer;
    /**
     * Only reported by length(); reads are not bounded by it, only by the buffer's limit.
     */
    private int mLength;

    public long length() throws IOException {
        return mLength;
    }

    public long getPosition() throws IOException {
        return mByteBuffer.position();
    }

    public void setPosition(long thePosition) throws IOException {
        mByteBuffer.position((int) thePosition);
    }

    @Override
    public int read(byte[] theData) throws IOException {
        // ByteBuffer.get(byte[]) fills the whole array or throws BufferUnderflowException, so the
        // returned count is always the array's length.
        mByteBuffer.get(theData);
        return theData.length;
    }

    @Override
    public byte readByte() throws IOException {
        return mByteBuffer.get();
    }

    @Override
    public int readInt() throws IOException {
        return mByteBuffer.getInt();
    }

    @Override
    public int readVInt() throws IOException {
        // Reads a fixed 4 bytes, the same as readInt.
        return mByteBuffer.getInt();
    }

    @Override
    public long readLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public long readVLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public double readDouble() throws IOException {
        return mByteBuffer.getDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return mByteBuffer.getFloat();
    }

    @Override
    public short readShort() throws IOException {
        return mByteBuffer.getShort();
    }

    @Override
    public String readString() throws IOException {
        throw new IllegalStateException("");
    }

    public void setSource(final ByteBuffer theByteBuffer, int theOffset, final int theLength) {
        mByteBuffer = theByteBuffer;
        mLength = theLength;
        theByteBuffer.position(theOffset);
    }
}
