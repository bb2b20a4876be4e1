package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A {@link ByteReader} whose bulk and string reads are built on {@link #readByte()} and
 * {@link #readInt()}.
 */
public abstract class AbstractByteReader implements ByteReader {

	@Override
	public int read(final byte[] theData) throws IOException {
		for (int i = 0; i < theData.length; i++) {
			theData[i] = readByte();
		}
		return theData.length;
	}

	@Override
	public String readString() throws IOException {
		final byte[] aBytes = new byte[readInt()];
		read(aBytes);
		return new String(aBytes, StandardCharsets.UTF_8);
	}
}
