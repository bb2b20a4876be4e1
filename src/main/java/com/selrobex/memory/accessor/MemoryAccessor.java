package com.selrobex.memory.accessor;

/**
 * Reads and writes values at absolute memory addresses, in the host byte order.
 */
public interface MemoryAccessor {
	byte getByte(long theAddress);

	void putByte(long theAddress, byte theValue);

	short getShort(long theAddress);

	void putShort(long theAddress, short theValue);

	int getInt(long theAddress);

	void putInt(long theAddress, int theValue);

	float getFloat(long theAddress);

	void putFloat(long theAddress, float theValue);

	long getLong(long theAddress);

	void putLong(long theAddress, long theValue);

	double getDouble(long theAddress);

	void putDouble(long theAddress, double theValue);

	/**
	 * A byte of 1 reads as true, any other as false.
	 */
	boolean getBoolean(long theAddress);

	void putBoolean(long theAddress, boolean theValue);

	char getChar(long theAddress);

	void putChar(long theAddress, char theValue);

	void copyFromByteArray(byte[] theSource, int theSourceOffset, long theDestinationAddress, int theLength);
}
