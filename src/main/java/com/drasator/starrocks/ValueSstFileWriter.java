/*
 * Buffers key-value entries for an SST file writer in native-backed memory and hands them to the
 * writer in batches. Entries too large for the buffer bypass it and go straight to the native
 * writer after a flush.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.sstbuffers.ValueDirectSstBuffer;
import com.drasator.starrocks.sstbuffers.ValueSstBuffer;
import com.drasator.starrocks.sstbuffers.ValueUnsafeSstBuffer;

/**
 * Specialized writer for dictionary bulk loading (value files).
 */
public class ValueSstFileWriter extends BaseSstFileWriter implements Disposable {

	/** SST buffer for writing native dictionary buffers. */
	private final ValueSstBuffer mValueSstBuffer;

	ValueSstFileWriter(String theFilePath,
					   long cfHandle,
					   int theBufferSize,
					   byte theCompression,
					   long theStarrocksKernelAddress) {
		super(theFilePath, cfHandle, theCompression, theStarrocksKernelAddress);

		// The buffer is bound to the writer handle that the superclass constructor has already set
		// up, and the Unsafe-based buffer is used whenever Unsafe is available.
		mValueSstBuffer = UnsafeUtil.UNSAFE_AVAILABLE ?
			//noinspection resource
			new ValueUnsafeSstBuffer(theBufferSize, mSstFileWriterHandle) :
			//noinspection resource
			new ValueDirectSstBuffer(theBufferSize, mSstFileWriterHandle);
	}

	public void add(long theKey, byte[] theValue) {
		add(theKey, theValue, theValue.length);
	}

	public void add(long theKey, byte[] theValue, int theLength) {

		isCommitted = false;

		// Each entry takes 12 bytes beyond its value. With a capacity of 1024, a 1000-byte value
		// needs 1012 bytes and is buffered, while a 1020-byte value needs 1032 bytes and is
		// written directly.
		int aChunkSize = 4 + 8 + theLength;
		if (aChunkSize > mValueSstBuffer.capacity()) {
			// too large for the buffer: write it directly
			flush();

			// The flush above keeps buffered entries ahead of this one. The key is byte-reversed
			// on little-endian systems because the native call receives it as is.
			final long aKey = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? theKey : Long.reverseBytes(theKey);
			addNextElement(mSstFileWriterHandle, aKey, theValue, theLength);
		}
		else {
			if (aChunkSize > (mValueSstBuffer.available())) {
				flush();
			}
			mValueSstBuffer.write(theKey, theValue, theLength);
		}
	}

	@Override
	protected void flush() {
		mValueSstBuffer.flush();
	}

	@Override
	public void dispose() {
		if (isDisposed) {
			return;
		}
		super.dispose();
		mValueSstBuffer.dispose();
	}

	private native void addNextElement(long theWriterHandle, long theKey, byte[] theValue, int theLength);
}
