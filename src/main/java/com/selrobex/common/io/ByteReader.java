package com.selrobex.common.io;

import java.io.IOException;

/**
 * Reads primitive values from a sequence of bytes, advancing a position.
 */
public interface ByteReader {

	/**
	 * Fills the array and returns the number of bytes read.
	 */
	int read(byte[] theData) throws IOException;

	byte readByte() throws IOException;

	int readInt() throws IOException;

	int readVInt() throws IOException;

	long readLong() throws IOException;

	long readVLong() throws IOException;

	double readDouble() throws IOException;

	float readFloat() throws IOException;

	short readShort() throws IOException;

	/**
	 * Reads a string written as an int byte length followed by its UTF-8 bytes.
	 */
	String readString() throws IOException;
}
