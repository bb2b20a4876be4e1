package com.drasator.starrocks.batches.buffer.endianness;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;
import com.drasator.starrocks.batches.buffer.source.DirectMemoryBuffer;
import com.drasator.starrocks.batches.buffer.source.SystemMemoryBuffer;

/**
 * A {@link MemoryBuffer} that also writes values in a chosen byte order, whatever the host's.
 */
public interface EndiannessMemoryBuffer extends MemoryBuffer {

	/**
	 * A buffer of no capacity, for batches too small to hold the batch prefix: every record of such
	 * a batch is written straight to the native side.
	 */
	EndiannessMemoryBuffer DUMMY = new LittleEndianNativeMemoryBuffer(new EmptyMemoryBuffer());

	/**
	 * Allocates a native write batch of the requested capacity: over raw native memory when Unsafe is
	 * available, else over a direct byte buffer; wrapped for the host's byte order.
	 */
	static EndiannessMemoryBuffer createNativeWriteBatch(long theStarrocksKernelAddress, int theRequestedCapacity) {
		if (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) {
			throw new UnsupportedOperationException("Native write batches need a little-endian host");
		}
		final MemoryBuffer aBuffer = UnsafeUtil.UNSAFE_AVAILABLE
		                             ? new SystemMemoryBuffer(theStarrocksKernelAddress, theRequestedCapacity)
		                             : new DirectMemoryBuffer(theStarrocksKernelAddress, theRequestedCapacity);
		return new LittleEndianNativeMemoryBuffer(aBuffer);
	}

	void putShortBigEndian(short theValue);

	void putIntBigEndian(int theValue);

	void putFloatBigEndian(float theValue);

	void putLongBigEndian(long theValue);

	void putDoubleBigEndian(double theValue);

	void putCharBigEndian(char theValue);

	void putShortBigEndian(int theAddress, short theValue);

	void putIntBigEndian(int theAddress, int theValue);

	void putFloatBigEndian(int theAddress, float theValue);

	void putLongBigEndian(int theAddress, long theValue);

	void putDoubleBigEndian(int theAddress, double theValue);

	void putCharBigEndian(int theAddress, char theValue);

	void putShortLittleEndian(short theValue);

	void putIntLittleEndian(int theValue);

	void putFloatLittleEndian(float theValue);

	void putLongLittleEndian(long theValue);

	void putDoubleLittleEndian(double theValue);

	void putCharLittleEndian(char theValue);

	void putShortLittleEndian(int theAddress, short theValue);

	void putIntLittleEndian(int theAddress, int theValue);

	void putFloatLittleEndian(int theAddress, float theValue);

	void putLongLittleEndian(int theAddress, long theValue);

	void putDoubleLittleEndian(int theAddress, double theValue);

	void putCharLittleEndian(int theAddress, char theValue);
}
