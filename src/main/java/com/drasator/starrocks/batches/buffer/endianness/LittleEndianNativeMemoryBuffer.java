/*
 * Adapts a wrapped MemoryBuffer to the EndiannessMemoryBuffer interface for a platform whose
 * native byte order is little-endian. The little-endian writes call the plain put methods
 * directly, relying on them writing in that native order. The big-endian writes go through
 * ByteOrderUtil with one of two byte accessors. The streaming accessor feeds bytes through the
 * buffer's relative putByte, which moves the cursor. The indexed accessor writes at an explicit
 * address and leaves the cursor alone.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;
import com.drasator.starrocks.batches.buffer.source.MemoryBufferByteAccessor;
import com.drasator.starrocks.batches.buffer.source.StreamingMemoryBufferByteAccessor;

final class LittleEndianNativeMemoryBuffer extends BaseEndiannessMemoryBuffer implements EndiannessMemoryBuffer {

    /**
     * The wrapped buffer is handed to the base class, and each plain put on this object is
     * inherited from it.
     */
    LittleEndianNativeMemoryBuffer(final MemoryBuffer theMemoryBuffer) {
        super(theMemoryBuffer);
    }

    @Override
    public void putShortBigEndian(short theValue) {
        // The current position is passed only for form: StreamingMemoryBufferByteAccessor ignores
        // the offset and calls the relative putByte. Each byte written therefore advances the
        // cursor, so a short moves it by 2 and an int by 4.
        ByteOrderUtil.writeShort(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putIntBigEndian(int theValue) {
        ByteOrderUtil.writeInt(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putFloatBigEndian(float theValue) {
        ByteOrderUtil.writeFloat(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putLongBigEndian(long theValue) {
        ByteOrderUtil.writeLong(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putDoubleBigEndian(double theValue) {
        ByteOrderUtil.writeDouble(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putCharBigEndian(char theValue) {
        ByteOrderUtil.writeChar(StreamingMemoryBufferByteAccessor.INSTANCE, this, this.getPosition(), theValue, true);
    }

    @Override
    public void putShortBigEndian(int theAddress, short theValue) {
        // MemoryBufferByteAccessor narrows the long offset back to int and uses the absolute
        // putByte, so the bytes land at theAddress onward and the cursor does not move.
        ByteOrderUtil.writeShort(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putIntBigEndian(int theAddress, int theValue) {
        ByteOrderUtil.writeInt(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putFloatBigEndian(int theAddress, float theValue) {
        ByteOrderUtil.writeFloat(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putLongBigEndian(int theAddress, long theValue) {
        ByteOrderUtil.writeLong(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putDoubleBigEndian(int theAddress, double theValue) {
        ByteOrderUtil.writeDouble(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putCharBigEndian(int theAddress, char theValue) {
        ByteOrderUtil.writeChar(MemoryBufferByteAccessor.INSTANCE, this, theAddress, theValue, true);
    }

    @Override
    public void putShortLittleEndian(short theValue) {
        // No reordering is done here; the plain put writes in the wrapped buffer's own order,
        // which this class treats as little-endian.
        this.putShort(theValue);
    }

    @Override
    public void putIntLittleEndian(int theValue) {
        this.putInt(theValue);
    }

    @Override
    public void putFloatLittleEndian(float theValue) {
        this.putFloat(theValue);
    }

    @Override
    public void putLongLittleEndian(long theValue) {
        this.putLong(theValue);
    }

    @Override
    public void putDoubleLittleEndian(double theValue) {
        this.putDouble(theValue);
    }

    @Override
    public void putCharLittleEndian(char theValue) {
        this.putChar(theValue);
    }

    @Override
    public void putShortLittleEndian(int theAddress, short theValue) {
        // Absolute variant of the same pass-through. Like the big-endian absolute writes, it
        // leaves the cursor unchanged as long as the inherited absolute put does.
        this.putShort(theAddress, theValue);
    }

    @Override
    public void putIntLittleEndian(int theAddress, int theValue) {
        this.putInt(theAddress, theValue);
    }

    @Override
    public void putFloatLittleEndian(int theAddress, float theValue) {
        this.putFloat(theAddress, theValue);
    }

    @Override
    public void putLongLittleEndian(int theAddress, long theValue) {
        this.putLong(theAddress, theValue);
    }

    @Override
    public void putDoubleLittleEndian(int theAddress, double theValue) {
        this.putDouble(theAddress, theValue);
    }

    @Override
    public void putCharLittleEndian(int theAddress, char theValue) {
        this.putChar(theAddress, theValue);
    }
}
