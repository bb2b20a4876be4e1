package com.selrobex.common.nio;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Direct byte buffers that can be freed at once rather than when collected.
 */
public final class ByteBuffers {
	private ByteBuffers() {
	}

	public static ByteBuffer allocateDirect(final int theCapacity, final ByteOrder theOrder) {
		return ByteBuffer.allocateDirect(theCapacity).order(theOrder);
	}

	/**
	 * Frees the memory of a direct buffer made by {@link #allocateDirect}; the buffer must not be
	 * used afterwards. Without Unsafe the memory is left to the collector.
	 */
	public static void freeDirectByteBuffer(final ByteBuffer theBuffer) {
		if (UnsafeUtil.UNSAFE_AVAILABLE && theBuffer.isDirect()) {
			UnsafeUtil.UNSAFE.invokeCleaner(theBuffer);
		}
	}
}
