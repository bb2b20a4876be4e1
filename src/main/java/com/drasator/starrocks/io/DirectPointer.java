/*
 * Wraps a direct, native-byte-order ByteBuffer as a MemoryPointer: putLong writes, readLong and
 * readInt read, and advance, mark, resetToMark and empty move the position. When no buffer was
 * passed in, allocateCapacity must run before any read or write. Growing allocates a new direct
 * buffer, capped at maxBufferCapacity once a buffer exists, and copies already written bytes into
 * it. A buffer flagged as managed in JNI is never freed here, while buffers this class allocates
 * are freed on growth or dispose.
 */
package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.nio.ByteBuffers;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectPointer
    implements MemoryPointer {

    /**
     * <em>native byte order</em> based ByteBuffer to get things done.
     */
    private ByteBuffer mByteBuffer;
    private final int maxBufferCapacity;
    private long written;
    private int markPos = 0;
    private boolean bufferManagedInJNI;

    public DirectPointer(long theMaxBufferCapacity) {
        // Clamps to int because ByteBuffer capacities are ints; for example 5_000_000_000L becomes
        // Integer.MAX_VALUE.
        maxBufferCapacity = (int) Math.min(Integer.MAX_VALUE, theMaxBufferCapacity);
    }

    public DirectPointer(final ByteBuffer theByteBuffer, boolean bufferManagedInJNI) {
        Preconditions.checkArgument(theByteBuffer.isDirect());
        Preconditions.checkArgument(theByteBuffer.order() == ByteOrder.nativeOrder());
        this.maxBufferCapacity = theByteBuffer.capacity();
        this.mByteBuffer = theByteBuffer;
        this.bufferManagedInJNI = bufferManagedInJNI;
    }

    public DirectPointer(long theMaxBufferCapacity, final ByteBuffer theBuffer) {
        this(theMaxBufferCapacity);
        Preconditions.checkArgument(theBuffer.isDirect());
        Preconditions.checkArgument(theBuffer.order() == ByteOrder.nativeOrder());
        mByteBuffer = theBuffer;
    }

    @Override
    public int allocateCapacity(int size) {
        // -1 signals that the current buffer is already large enough
        if (mByteBuffer != null && mByteBuffer.capacity() >= size) {
            return -1;
        }
        return increaseBuffer(size);
    }

    @Override
    public void dispose() {
        if (mByteBuffer != null) {
            Disposables.markReleased(this);
            // A JNI-managed buffer is left for its owner to release; nulling afterwards makes a
            // second dispose a no-op.
            if (!bufferManagedInJNI) {
                ByteBuffers.freeDirectByteBuffer(mByteBuffer);
            }
            mByteBuffer = null;
        }
    }

    @Override
    public void putLong(long toSink)
        throws IllegalStateException {
        mByteBuffer.putLong(toSink);
        // written is only reset by empty and tells increaseBuffer whether old contents must be
        // copied.
        written += 8L;
    }

    @Override
    public void mark() {
        markPos = mByteBuffer.position();
    }

    @Override
    public void resetToMark() {
        mByteBuffer.position(markPos);
    }

    @Override
    public long readLong() {
        return mByteBuffer.getLong();
    }

    @Override
    public int readInt() {
        return mByteBuffer.getInt();
    }

    @Override
    public void advance(int distance) {
        // With position 10 and capacity 16, advance(6) lands on 16 and is accepted, while
        // advance(7) throws.
        final int newPos = mByteBuffer.position() + distance;
        // A position equal to capacity is allowed, so advance can land on the end.
        if (newPos < 0 || newPos > mByteBuffer.capacity()) {
            throw new IndexOutOfBoundsException();
        }
        mByteBuffer.position(newPos);
    }

    @Override
    public boolean available() {
        return mByteBuffer != null && mByteBuffer.hasRemaining();
    }

    @Override
    public boolean available(int size) {
        return remaining() >= size;
    }

    @Override
    public void empty() {
        if (mByteBuffer != null) {
            mByteBuffer.position(mByteBuffer.limit());
            // Position at limit makes remaining() zero, and clearing written stops the next growth
            // from copying stale bytes.
            written = 0;
        }
    }

    @Override
    public int remaining() {
        // With no buffer yet this is 0, so available(size) is false for any positive size.
        return mByteBuffer != null ? mByteBuffer.remaining() : 0;
    }

    public ByteBuffer underlyingBuffer() {
        return mByteBuffer;
    }

    private int increaseBuffer(int desiredCapacity) {
        if (mByteBuffer == null) {
            mByteBuffer = newByteBuffer(desiredCapacity);
        } else {
            // For example, with maxBufferCapacity 64 a request for 100 yields a 64-byte buffer.
            final ByteBuffer newBuf = newByteBuffer(Math.min(maxBufferCapacity, desiredCapacity));
            if (written != 0) {
                // flip exposes bytes from 0 up to the old position, so only data written so far is
                // copied.
                newBuf.put(mByteBuffer.flip());
            }
            if (!bufferManagedInJNI) {
                ByteBuffers.freeDirectByteBuffer(mByteBuffer);
            }
            // The replacement buffer was allocated here, so later growth or dispose must free it.
            bufferManagedInJNI = false;
            mByteBuffer = newBuf;
        }
        return mByteBuffer.capacity();
    }

    private ByteBuffer newByteBuffer(int size) {
        return ByteBuffers.allocateDirect(size, ByteOrder.nativeOrder());
    }

}
