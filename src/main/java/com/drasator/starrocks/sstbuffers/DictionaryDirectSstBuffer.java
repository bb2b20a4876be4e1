/*
 * Appends each dictionary entry to the direct buffer as a 4-byte prefix holding
 * DICTIONARY_ELEMENT_SIZE, written with the system byte-order flag, followed by that many value
 * bytes.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.nio.ByteBuffer;

public class DictionaryDirectSstBuffer extends BaseDirectSstBuffer implements DictionarySstBuffer {

    public DictionaryDirectSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {
        super(theBufferCapacity, theSstFileWriterHandle);
    }


    @Override
    public void write(byte[] theValue) {

        ByteOrderUtil.writeInt(StreamingByteBufferMemoryAccessor.INSTANCE, mByteBuffer, 0, DICTIONARY_ELEMENT_SIZE, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);

        // Each entry takes 4 + 28 = 32 bytes, and a shorter array throws
        // IndexOutOfBoundsException.
        mByteBuffer.put(theValue, 0, DICTIONARY_ELEMENT_SIZE);

        mCount++;
    }


    @Override
    protected native void bulkLoad(long theSstFileWriterHandle, ByteBuffer theBuffer, int theCount);
}
