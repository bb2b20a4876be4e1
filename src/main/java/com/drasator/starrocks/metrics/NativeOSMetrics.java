package com.drasator.starrocks.metrics;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides access to detailed memory statistics of the operating system, gathered with a single native call.
 */
public class NativeOSMetrics {

	/**
	 * Return a (best effort) snapshot of the current OS memory statistics of the current process.
	 * The majority of the time, this should succeed, but will throw an exception if some failure occurs
	 * (this information isn't available for the platform, some IO error, etc.)
	 *
	 * @return the memory information
	 * @exception RuntimeException if the memory information could not be captured
	 */
	public static OSMemory getMemorySnapshot() {
		// The buffer is direct and in native byte order because the native call writes the raw
		// struct into it, and parseStruct reads it back with the same layout.
		final ByteBuffer bb = ByteBuffers.allocateDirect(OSMemory.NATIVE_SIZE, ByteOrder.nativeOrder());
		try {
			getMemorySnapshotInternal(bb);
			// Parsing must finish before the finally block frees the buffer. OSMemory keeps only
			// primitive copies, so the instance does not depend on the buffer.
			return OSMemory.parseStruct(bb);
		}
		finally {
			// The buffer is freed on every path, including when the native call or the parse
			// throws.
			ByteBuffers.freeDirectByteBuffer(bb);
		}
	}

	private static native void getMemorySnapshotInternal(ByteBuffer theBuffer)
		throws RuntimeException;
}
