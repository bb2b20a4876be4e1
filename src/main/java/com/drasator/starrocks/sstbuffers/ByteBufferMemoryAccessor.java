/*
 * Reads and writes single bytes of a ByteBuffer at absolute offsets, leaving its position
 * unchanged. The offset is narrowed to int, so it must lie below 2^31 and within the buffer's
 * limit.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

public class ByteBufferMemoryAccessor implements ByteAccessor<ByteBuffer> {

    public static final ByteBufferMemoryAccessor INSTANCE = new ByteBufferMemoryAccessor();

    private ByteBufferMemoryAccessor() { }


    @Override
    public void putByte(ByteBuffer theResource, long theOffset, byte theValue) {

        theResource.put((int) theOffset, theValue);
    }


    @Override
    public byte getByte(ByteBuffer theResource, long theOffset) {

        return theResource.get((int) theOffset);
    }
}
