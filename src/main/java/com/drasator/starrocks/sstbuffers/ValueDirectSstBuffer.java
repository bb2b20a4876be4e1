/*
 * Appends key-value records at the direct buffer's current position, writing the key with the flag
 * true and the length with the system byte-order flag.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.nio.ByteBuffer;

public class ValueDirectSstBuffer extends BaseDirectSstBuffer implements ValueSstBuffer {

    public ValueDirectSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {
        super(theBufferCapacity, theSstFileWriterHandle);
    }


    @Override
    public void write(long theKey, byte[] theValue, int theLength) {

        // The streaming accessor appends, so offset 0 is ignored. The record is 8 key bytes, then
        // 4 length bytes, then theLength value bytes, which makes 17 bytes for a 5-byte value.
        ByteOrderUtil.writeLong(StreamingByteBufferMemoryAccessor.INSTANCE, mByteBuffer, 0, theKey, true);

        ByteOrderUtil.writeInt(StreamingByteBufferMemoryAccessor.INSTANCE, mByteBuffer, 0, theLength, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);

        mByteBuffer.put(theValue, 0, theLength);

        mCount++;
    }


    @Override
    protected native void bulkLoad(long theSstFileWriterHandle, ByteBuffer theBuffer, int theCount);
}
