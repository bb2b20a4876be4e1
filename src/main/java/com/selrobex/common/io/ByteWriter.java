package com.selrobex.common.io;

/**
 * Writes primitive values to a sequence of bytes, advancing a position.
 */
public interface ByteWriter {

	long length();

	long getPosition();

	void setPosition(long thePosition);

	void write(byte[] theData);

	void write(byte[] theData, int theOffset, int theLength);

	void writeByte(byte theValue);

	void writeShort(short theValue);

	void writeChar(char theValue);

	void writeInt(int theValue);

	void writeVInt(int theValue);

	void writeLong(long theValue);

	void writeVLong(long theValue);

	void writeFloat(float theValue);

	void writeDouble(double theValue);

	/**
	 * Writes an int byte length followed by the UTF-8 bytes of the string.
	 */
	void writeString(String theValue);
}
