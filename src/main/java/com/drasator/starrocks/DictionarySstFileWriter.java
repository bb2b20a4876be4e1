/*
 * Writes byte-array values through a fixed-size buffer into the native SST writer that the base
 * class creates, flushing the buffer when its free space runs low.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.drasator.starrocks.sstbuffers.DictionaryDirectSstBuffer;
import com.drasator.starrocks.sstbuffers.DictionarySstBuffer;
import com.drasator.starrocks.sstbuffers.DictionaryUnsafeSstBuffer;

public class DictionarySstFileWriter extends BaseSstFileWriter implements Disposable {

    private final DictionarySstBuffer mDictionarySstBuffer;

    DictionarySstFileWriter(String theFilePath, long cfHandle, int theBufferSize, byte theCompression, long theStarrocksKernelAddress) {
        super(theFilePath, cfHandle, theCompression, theStarrocksKernelAddress);
        // Picks the Unsafe-backed buffer when UnsafeUtil reports it available, otherwise the
        // direct-buffer one; both write to the same native writer handle.
        mDictionarySstBuffer = UnsafeUtil.UNSAFE_AVAILABLE ? new DictionaryUnsafeSstBuffer(theBufferSize, mSstFileWriterHandle) :
                new DictionaryDirectSstBuffer(theBufferSize, mSstFileWriterHandle);
    }

    public void add(byte[] theValue) {
        isCommitted = false;
        int estimatedSize = 28;
        // Compares a fixed 28-byte estimate, independent of the length of theValue, with the
        // buffer's free space.
        if (estimatedSize > mDictionarySstBuffer.available()) {
            flush();
        }
        mDictionarySstBuffer.write(theValue);
    }
    @Override
    protected void flush() {
        mDictionarySstBuffer.flush();
    }

    @Override
    public void dispose() {
        if (isDisposed) {
            return;
        }
        super.dispose();
        mDictionarySstBuffer.dispose();
    }
}
