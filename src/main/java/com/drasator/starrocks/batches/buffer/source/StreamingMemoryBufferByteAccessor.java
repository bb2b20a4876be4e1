package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.memory.accessor.ByteAccessor;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * {@link ByteAccessor} for a {@link MemoryBuffer} in which it treats theOffset param is a noop (Use I/O read/write
 * methods instead of indexed ones).
 */
public final class StreamingMemoryBufferByteAccessor implements ByteAccessor<MemoryBuffer> {

    /**
     * The singleton instance.
     */
    public static final StreamingMemoryBufferByteAccessor INSTANCE = new StreamingMemoryBufferByteAccessor();

    /**
     * Private so that the shared INSTANCE is the only instance.
     */
    private StreamingMemoryBufferByteAccessor() {}

    @Override
    public byte getByte(final MemoryBuffer theResource, final long theOffset) {
        // theOffset is ignored. Each call reads at the current position and moves it forward by
        // one, so multi-byte values come out in the order the bytes are accessed.
        return theResource.getByte();
    }

    @Override
    public void putByte(final MemoryBuffer theResource, final long theOffset, final byte theValue) {
        // Each call writes at the current position and moves it forward by one.
        theResource.putByte(theValue);
    }
}
