package com.selrobex.memory.accessor.impl;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteOrder;

/**
 * Reads and writes multi-byte values byte by byte through a {@link ByteAccessor}, in big- or
 * little-endian order. Bytes are accessed in increasing offset order.
 */
public final class ByteOrderUtil {

	public static final boolean IS_SYSTEM_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	private ByteOrderUtil() {
	}

	private static <T> long read(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final int theSize, final boolean theBigEndian) {
		long aValue = 0;
		for (int i = 0; i < theSize; i++) {
			final long aByte = theAccessor.getByte(theResource, theOffset + i) & 0xFFL;
			aValue |= aByte << (8 * (theBigEndian ? theSize - 1 - i : i));
		}
		return aValue;
	}

	private static <T> void write(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final long theValue, final int theSize, final boolean theBigEndian) {
		for (int i = 0; i < theSize; i++) {
			theAccessor.putByte(theResource, theOffset + i, (byte) (theValue >>> (8 * (theBigEndian ? theSize - 1 - i : i))));
		}
	}

	public static <T> short readShort(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final boolean theBigEndian) {
		return (short) read(theAccessor, theResource, theOffset, 2, theBigEndian);
	}

	public static <T> int readInt(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final boolean theBigEndian) {
		return (int) read(theAccessor, theResource, theOffset, 4, theBigEndian);
	}

	public static <T> long readLong(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final boolean theBigEndian) {
		return read(theAccessor, theResource, theOffset, 8, theBigEndian);
	}

	public static <T> float readFloat(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final boolean theBigEndian) {
		return Float.intBitsToFloat(readInt(theAccessor, theResource, theOffset, theBigEndian));
	}

	public static <T> double readDouble(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final boolean theBigEndian) {
		return Double.longBitsToDouble(readLong(theAccessor, theResource, theOffset, theBigEndian));
	}

	public static <T> void writeShort(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final short theValue, final boolean theBigEndian) {
		write(theAccessor, theResource, theOffset, theValue, 2, theBigEndian);
	}

	public static <T> void writeChar(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final char theValue, final boolean theBigEndian) {
		write(theAccessor, theResource, theOffset, theValue, 2, theBigEndian);
	}

	public static <T> void writeInt(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final int theValue, final boolean theBigEndian) {
		write(theAccessor, theResource, theOffset, theValue, 4, theBigEndian);
	}

	public static <T> void writeLong(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final long theValue, final boolean theBigEndian) {
		write(theAccessor, theResource, theOffset, theValue, 8, theBigEndian);
	}

	public static <T> void writeFloat(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final float theValue, final boolean theBigEndian) {
		writeInt(theAccessor, theResource, theOffset, Float.floatToRawIntBits(theValue), theBigEndian);
	}

	public static <T> void writeDouble(final ByteAccessor<T> theAccessor, final T theResource, final long theOffset, final double theValue, final boolean theBigEndian) {
		writeLong(theAccessor, theResource, theOffset, Double.doubleToRawLongBits(theValue), theBigEndian);
	}
}
