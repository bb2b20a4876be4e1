package com.drasator.starrocks.batches.buffer.endianness;

import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * The buffer of {@link EndiannessMemoryBuffer#DUMMY}: it has no capacity and no state, so it can be
 * shared. Its position stays 0 and nothing is available; reading or writing a value throws.
 */
final class DummyMemoryBuffer extends BaseEndiannessMemoryBuffer implements EndiannessMemoryBuffer {

	DummyMemoryBuffer() {
		super(new Empty());
	}

	@Override
	public void putShortBigEndian(final short theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putIntBigEndian(final int theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putFloatBigEndian(final float theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putLongBigEndian(final long theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putDoubleBigEndian(final double theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putCharBigEndian(final char theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putShortBigEndian(final int theAddress, final short theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putIntBigEndian(final int theAddress, final int theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putFloatBigEndian(final int theAddress, final float theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putLongBigEndian(final int theAddress, final long theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putDoubleBigEndian(final int theAddress, final double theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putCharBigEndian(final int theAddress, final char theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putShortLittleEndian(final short theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putIntLittleEndian(final int theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putFloatLittleEndian(final float theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putLongLittleEndian(final long theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putDoubleLittleEndian(final double theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putCharLittleEndian(final char theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putShortLittleEndian(final int theAddress, final short theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putIntLittleEndian(final int theAddress, final int theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putFloatLittleEndian(final int theAddress, final float theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putLongLittleEndian(final int theAddress, final long theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putDoubleLittleEndian(final int theAddress, final double theValue) {
		throw Empty.noRoom();
	}

	@Override
	public void putCharLittleEndian(final int theAddress, final char theValue) {
		throw Empty.noRoom();
	}

	private static final class Empty implements MemoryBuffer {

		private static IndexOutOfBoundsException noRoom() {
			return new IndexOutOfBoundsException("The buffer has no capacity");
		}

		@Override
		public byte getByte() {
			throw noRoom();
		}

		@Override
		public void putByte(final byte theValue) {
			throw noRoom();
		}

		@Override
		public short getShort() {
			throw noRoom();
		}

		@Override
		public void putShort(final short theValue) {
			throw noRoom();
		}

		@Override
		public int getInt() {
			throw noRoom();
		}

		@Override
		public void putInt(final int theValue) {
			throw noRoom();
		}

		@Override
		public float getFloat() {
			throw noRoom();
		}

		@Override
		public void putFloat(final float theValue) {
			throw noRoom();
		}

		@Override
		public long getLong() {
			throw noRoom();
		}

		@Override
		public void putLong(final long theValue) {
			throw noRoom();
		}

		@Override
		public double getDouble() {
			throw noRoom();
		}

		@Override
		public void putDouble(final double theValue) {
			throw noRoom();
		}

		@Override
		public boolean getBoolean() {
			throw noRoom();
		}

		@Override
		public void putBoolean(final boolean theValue) {
			throw noRoom();
		}

		@Override
		public char getChar() {
			throw noRoom();
		}

		@Override
		public void putChar(final char theValue) {
			throw noRoom();
		}

		@Override
		public byte getByte(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putByte(final int theAddress, final byte theValue) {
			throw noRoom();
		}

		@Override
		public short getShort(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putShort(final int theAddress, final short theValue) {
			throw noRoom();
		}

		@Override
		public int getInt(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putInt(final int theAddress, final int theValue) {
			throw noRoom();
		}

		@Override
		public float getFloat(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putFloat(final int theAddress, final float theValue) {
			throw noRoom();
		}

		@Override
		public long getLong(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putLong(final int theAddress, final long theValue) {
			throw noRoom();
		}

		@Override
		public double getDouble(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putDouble(final int theAddress, final double theValue) {
			throw noRoom();
		}

		@Override
		public boolean getBoolean(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putBoolean(final int theAddress, final boolean theValue) {
			throw noRoom();
		}

		@Override
		public char getChar(final int theAddress) {
			throw noRoom();
		}

		@Override
		public void putChar(final int theAddress, final char theValue) {
			throw noRoom();
		}

		@Override
		public void put(final int theAddress, final byte[] theData, final int theOffset, final int theLength) {
			throw noRoom();
		}

		@Override
		public int getPosition() {
			return 0;
		}

		@Override
		public void setPosition(final int thePosition) {
		}

		@Override
		public int available() {
			return 0;
		}

		@Override
		public void clear() {
		}

		@Override
		public void writeBatch(final long theDbHandle, final boolean theIsBulkMode, final int theWrittenBytes) {
		}

		@Override
		public void put(final byte[] theData, final int theOffset, final int theLength) {
			throw noRoom();
		}

		@Override
		public void dispose() {
		}
	}
}
