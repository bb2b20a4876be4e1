/*
 * Ignores the offset and uses the ByteBuffer's relative get and put, so each byte moves the
 * position forward by one. ByteOrderUtil writes made through it therefore append at the current
 * position.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

public final class StreamingByteBufferMemoryAccessor implements ByteAccessor<ByteBuffer> {

    public static final StreamingByteBufferMemoryAccessor INSTANCE = new StreamingByteBufferMemoryAccessor();

    private StreamingByteBufferMemoryAccessor() { }


    @Override
    public void putByte(ByteBuffer theResource, long theOffset, byte theValue) {

        theResource.put(theValue);
    }


    @Override
    public byte getByte(ByteBuffer theResource, long theOffset) {

        return theResource.get();
    }
}
