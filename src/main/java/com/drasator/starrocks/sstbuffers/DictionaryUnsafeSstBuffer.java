/*
 * Copies the first DICTIONARY_ELEMENT_SIZE bytes of each value straight into raw memory at the
 * cursor, with no length prefix, so every entry moves the cursor forward by 28 bytes.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

public class DictionaryUnsafeSstBuffer extends BaseUnsafeSstBuffer implements DictionarySstBuffer {

    public DictionaryUnsafeSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {
        super(theBufferCapacity, theSstFileWriterHandle);
    }


    @Override
    public void write(byte[] theValue) {

        // Callers must confirm beforehand that available() is at least 28, because the copy writes
        // at the cursor unconditionally.
        UnsafeUtil.UNSAFE.copyMemory(theValue, SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET, null, mCursorAddress, DICTIONARY_ELEMENT_SIZE);

        mCursorAddress += DICTIONARY_ELEMENT_SIZE;

        mCount++;
    }


    @Override
    protected native void bulkLoad(long theSstFileWriterHandle, long theBufferAddress, int theCount);
}
