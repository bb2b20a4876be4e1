package com.drasator.starrocks.batches.buffer;

import com.selrobex.common.base.Disposable;

/**
 * A buffer of native memory holding a write batch. Relative methods read and write at the position
 * and move it; absolute methods take an address (an offset from the buffer's start) and leave the
 * position alone. Values are in the host byte order.
 */
public interface MemoryBuffer extends Disposable {

	/**
	 * The number of bytes {@link #putVarInt32(int)} writes for the value: a LEB128 varint, 7 bits a
	 * byte, of the value taken as unsigned.
	 */
	static int requiredSize(int theValue) {
		// Starts at 1, because 0 still takes one byte. 127 takes 1 byte, 128 takes 2, 16384 takes
		// 3, and any negative value takes 5.
		int aSize = 1;
		while ((theValue & ~0x7F) != 0) {
			// The unsigned shift ends negative values after five rounds rather than looping on the
			// sign bit.
			theValue >>>= 7;
			aSize++;
		}
		return aSize;
	}

	byte getByte();

	void putByte(byte theValue);

	short getShort();

	void putShort(short theValue);

	int getInt();

	void putInt(int theValue);

	float getFloat();

	void putFloat(float theValue);

	long getLong();

	void putLong(long theValue);

	double getDouble();

	void putDouble(double theValue);

	boolean getBoolean();

	void putBoolean(boolean theValue);

	char getChar();

	void putChar(char theValue);

	byte getByte(int theAddress);

	void putByte(int theAddress, byte theValue);

	short getShort(int theAddress);

	void putShort(int theAddress, short theValue);

	int getInt(int theAddress);

	void putInt(int theAddress, int theValue);

	float getFloat(int theAddress);

	void putFloat(int theAddress, float theValue);

	long getLong(int theAddress);

	void putLong(int theAddress, long theValue);

	double getDouble(int theAddress);

	void putDouble(int theAddress, double theValue);

	boolean getBoolean(int theAddress);

	void putBoolean(int theAddress, boolean theValue);

	char getChar(int theAddress);

	void putChar(int theAddress, char theValue);

	/**
	 * Copies theLength bytes of theData from theOffset to the address; the position does not move.
	 */
	void put(int theAddress, byte[] theData, int theOffset, int theLength);

	int getPosition();

	void setPosition(int thePosition);

	/**
	 * The number of bytes between the position and the end of the buffer.
	 */
	int available();

	/**
	 * Moves the position back to the start.
	 */
	void clear();

	/**
	 * Hands the first theWrittenBytes bytes of the buffer to the native side as a write batch.
	 */
	void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes);

	/**
	 * Copies theLength bytes of theData from theOffset to the position and moves it past them.
	 */
	default void put(byte[] theData, int theOffset, int theLength) {
		// The absolute put leaves the position alone, so it is moved here by the length copied.
		final int aPosition = getPosition();
		put(aPosition, theData, theOffset, theLength);
		setPosition(aPosition + theLength);
	}

	default void put(byte[] theData) {
		put(theData, 0, theData.length);
	}

	/**
	 * Writes the value as a LEB128 varint at the position and moves it; returns the bytes written.
	 */
	default int putVarInt32(int theValue) {
		// The absolute write does not move the position; advance it by the bytes written.
		final int aSize = putVarInt32(getPosition(), theValue);
		setPosition(getPosition() + aSize);
		return aSize;
	}

	/**
	 * Writes the value as a LEB128 varint at the address; returns the bytes written, as
	 * {@link #requiredSize(int)} gives them.
	 */
	default int putVarInt32(int theAddress, int theValue) {
		int aWritten = 0;
		while ((theValue & ~0x7F) != 0) {
			// Low 7 bits first, with the high bit set while more bytes follow; 300 gives 0xAC
			// 0x02.
			putByte(theAddress + aWritten++, (byte) ((theValue & 0x7F) | 0x80));
			theValue >>>= 7;
		}
		// The last byte has its high bit clear, which marks the end.
		putByte(theAddress + aWritten++, (byte) theValue);
		return aWritten;
	}
}
