package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.memory.accessor.ByteAccessor;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * {@link ByteAccessor} for a {@link MemoryBuffer} in which it wraps the read/write methods of the buffer.
 */
public final class MemoryBufferByteAccessor implements ByteAccessor<MemoryBuffer> {

    /**
     * The singleton instance.
     */
    public static final MemoryBufferByteAccessor INSTANCE = new MemoryBufferByteAccessor();

    /**
     * Private so that the shared INSTANCE is the only instance.
     */
    private MemoryBufferByteAccessor() {}

    @Override
    public byte getByte(final MemoryBuffer theResource, final long theOffset) {
        // The long offset is narrowed to int, so offsets beyond the int range wrap around rather
        // than fail.
        return theResource.getByte((int)theOffset);
    }

    @Override
    public void putByte(final MemoryBuffer theResource, final long theOffset, final byte theValue) {
        theResource.putByte((int)theOffset, theValue);
    }
}
