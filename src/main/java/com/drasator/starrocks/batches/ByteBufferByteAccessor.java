/*
 * Adapts a ByteBuffer to the ByteAccessor interface for writing only.
 */
package com.drasator.starrocks.batches;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

public final class ByteBufferByteAccessor implements ByteAccessor<ByteBuffer> {
    public static final ByteAccessor<ByteBuffer> INSTANSE = new ByteBufferByteAccessor();

    @Override
    public void putByte(ByteBuffer theResource, long theOffset, byte theValue) {
        theResource.put(theValue);
    }

    @Override
    public byte getByte(ByteBuffer theResource, long theOffset) {
        throw new UnsupportedOperationException("");
    }
}
