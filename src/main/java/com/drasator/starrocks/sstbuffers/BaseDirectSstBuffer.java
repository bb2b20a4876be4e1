/*
 * Keeps records in a big-endian direct ByteBuffer whose position marks the next free byte.
 * Subclasses append records and count them. flush hands the buffer and the count to the native
 * bulkLoad and then resets, and dispose frees the memory.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("squid:DirectByteBufferCheck")
abstract class BaseDirectSstBuffer extends BaseSstBuffer implements SstBuffer {

    protected ByteBuffer mByteBuffer;

    BaseDirectSstBuffer(int theBufferCapacity, long theSstFileWriterHandle) {

        super(theSstFileWriterHandle);

        mByteBuffer = ByteBuffers.allocateDirect(theBufferCapacity, ByteOrder.BIG_ENDIAN);
    }


    @Override
    public int available() {

        return mByteBuffer.remaining();
    }


    @Override
    public int capacity() {

        return mByteBuffer.capacity();
    }


    @Override
    public void flush() {

        // An empty buffer skips the native call entirely, so flushing twice in a row loads only
        // once.
        if (mCount > 0) {

            bulkLoad(mSstFileWriterHandle, mByteBuffer, mCount);

            reset();
        }
    }


    protected abstract void bulkLoad(long theSstFileWriterHandle, ByteBuffer theBuffer, int theCount);


    @Override
    public void reset() {

        mCount = 0;

        mByteBuffer.clear();
    }


    @Override
    public void dispose() {

        ByteBuffers.freeDirectByteBuffer(mByteBuffer);

        mByteBuffer = null;
    }
}
