/*
 * Holds encoded index elements in a direct buffer in native byte order and hands it, with the
 * element count, to one of four native flush methods chosen by index kind. Only the ternary flush
 * also receives a second, small big-endian direct buffer. Callers fill the buffer with putLong,
 * flush it, then reset it; dispose frees both buffers.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class DirectSSTMemoryBuffer implements SSTMemoryBuffer {

    private ByteBuffer mByteBuffer;
    private ByteBuffer mEncodingBuffer;

    DirectSSTMemoryBuffer(int theBufferSize) {
        // Sized by the caller; BaseSstIndexWriter passes 1048576 bytes.
        mByteBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.nativeOrder());
        final int encodingBufferCapacity = 40;
        mEncodingBuffer = ByteBuffers.allocateDirect(encodingBufferCapacity, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public void putLong(long theLongValue) {
        // Writes 8 bytes at the current position; with fewer than 8 remaining, ByteBuffer throws
        // BufferOverflowException, which is why callers check available first.
        mByteBuffer.putLong(theLongValue);
    }

    @Override
    public void flushUnary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        // Flushing does not reset the buffer on the Java side; BaseSstIndexWriter calls reset
        // after each flush.
        flushUnary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushTernary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushTernary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress, mEncodingBuffer);
    }

    @Override
    public void flushContext(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushContext(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushBinary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushBinary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public int available() {
        // Bytes left before the limit; after reset this is the full capacity, for example 1048576
        // minus 8 for each long written since.
        return mByteBuffer.remaining();
    }

    @Override
    public void reset() {
        // clear only moves the position to 0 and the limit to capacity; old bytes stay until later
        // puts overwrite them.
        mByteBuffer.clear();
    }

    @Override
    public void dispose() {
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
        // Nulling the fields makes any later use fail with NullPointerException instead of
        // touching freed memory.
        mByteBuffer = null;

        ByteBuffers.freeDirectByteBuffer(mEncodingBuffer);
        mEncodingBuffer = null;
    }

    private native void flushUnary(final ByteBuffer theByteBuffer,
                               final long theSstFileWriterHandle,
                               final long theTxId,
                               final int theCount,
                               final long theIndexNativeAddress);

    private native void flushTernary(final ByteBuffer theByteBuffer,
                                 final long theSstFileWriterHandle,
                                 final long theTxId,
                                 final int theCount,
                                 final long theIndexNativeAddress,
                                 final ByteBuffer theEncodingBuffer);

    private native void flushContext(final ByteBuffer theByteBuffer,
                                 final long theSstFileWriterHandle,
                                 final long theTxId,
                                 final int theCount,
                                 final long theIndexNativeAddress
    );

    private native void flushBinary(final ByteBuffer theByteBuffer,
                                final long theSstFileWriterHandle,
                                final long theTxId,
                                final int theCount,
                                final long theIndexNativeAddress);
}
