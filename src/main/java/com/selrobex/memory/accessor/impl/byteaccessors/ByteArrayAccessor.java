/*
 * Adapts a plain byte array to ByteAccessor by narrowing the long offset to an int array index;
 * one stateless shared instance.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.memory.accessor.ByteAccessor;

/**
 * {@link ByteAccessor} for byte arrays; the offset is the array index.
 */
public final class ByteArrayAccessor implements ByteAccessor<byte[]> {
	public static final ByteArrayAccessor INSTANCE = new ByteArrayAccessor();

	private ByteArrayAccessor() {
	}

	@Override
	public void putByte(final byte[] theResource, final long theOffset, final byte theValue) {
		// The int cast keeps only the low 32 bits, and an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		theResource[(int) theOffset] = theValue;
	}

	@Override
	public byte getByte(final byte[] theResource, final long theOffset) {
		return theResource[(int) theOffset];
	}
}
