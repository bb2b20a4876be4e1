/*
 * Holds the native writer handle and the number of records buffered since the last reset.
 */
package com.drasator.starrocks.sstbuffers;

abstract class BaseSstBuffer {

    final long mSstFileWriterHandle;

    protected int mCount;

    BaseSstBuffer(long theSstFileWriterHandle) {

        mSstFileWriterHandle = theSstFileWriterHandle;

        mCount = 0;
    }
}
