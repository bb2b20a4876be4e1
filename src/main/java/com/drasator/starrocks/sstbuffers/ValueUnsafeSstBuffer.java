/*
 * Writes each key-value record into raw memory at the cursor. It advances a local address, so
 * mCursorAddress moves only once the whole record is written.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

public class ValueUnsafeSstBuffer extends BaseUnsafeSstBuffer implements ValueSstBuffer {

    public ValueUnsafeSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {
        super(theBufferCapacity, theSstFileWriterHandle);
    }


    @Override
    public void write(long theKey, byte[] theValue, int theLength) {

        // record layout: 8-byte big-endian key, 4-byte length, then the value bytes
        long address = mCursorAddress;

        ByteOrderUtil.writeLong(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR, SystemMemoryAccessor.NATIVE_MEMORY, address, theKey, true);

        address += 8;

        // Unsafe.putInt stores the length in the platform's native byte order.
        UnsafeUtil.UNSAFE.putInt(address, theLength);

        address += 4;

        UnsafeUtil.UNSAFE.copyMemory(theValue, SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET, null, address, theLength);

        // A 5-byte value makes the record 8 + 4 + 5 = 17 bytes. theLength must not exceed the
        // array's length or the space that available() reports.
        address += theLength;

        mCursorAddress = address;

        mCount++;
    }


    @Override
    protected native void bulkLoad(long theSstFileWriterHandle, long theBufferAddress, int theCount);
}
