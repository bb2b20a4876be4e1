/*
 * Implements MemoryAccessor over raw process addresses by forwarding each typed read and write to
 * Unsafe's address-based accessors. Booleans are stored as a single byte of 1 or 0, and a bulk
 * copy moves bytes from a Java byte array into native memory. One shared instance is exposed. No
 * bounds or address checks happen here, so callers must pass addresses of memory they own that is
 * large enough for the width of each access.
 */
package com.selrobex.memory.accessor.impl;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * {@link MemoryAccessor} of the process's native memory, through Unsafe.
 */
public final class SystemMemoryAccessor implements MemoryAccessor {

	/**
	 * The shared instance; the class holds no instance fields, so this one object serves every
	 * caller.
	 */
	public static final MemoryAccessor NATIVE_MEMORY = new SystemMemoryAccessor();

	/**
	 * The offset of the first element of a byte[] for Unsafe's object-relative copies.
	 */
	public static final long ARRAY_BYTE_BASE_OFFSET = UnsafeUtil.UNSAFE_AVAILABLE ? UnsafeUtil.UNSAFE.arrayBaseOffset(byte[].class) : -1;

	/**
	 * The private constructor keeps NATIVE_MEMORY as the only instance.
	 */
	private SystemMemoryAccessor() {
	}

	@Override
	public byte getByte(final long theAddress) {
		return UnsafeUtil.UNSAFE.getByte(theAddress);
	}

	@Override
	public void putByte(final long theAddress, final byte theValue) {
		UnsafeUtil.UNSAFE.putByte(theAddress, theValue);
	}

	@Override
	public short getShort(final long theAddress) {
		return UnsafeUtil.UNSAFE.getShort(theAddress);
	}

	@Override
	public void putShort(final long theAddress, final short theValue) {
		UnsafeUtil.UNSAFE.putShort(theAddress, theValue);
	}

	@Override
	public int getInt(final long theAddress) {
		return UnsafeUtil.UNSAFE.getInt(theAddress);
	}

	@Override
	public void putInt(final long theAddress, final int theValue) {
		UnsafeUtil.UNSAFE.putInt(theAddress, theValue);
	}

	@Override
	public float getFloat(final long theAddress) {
		return UnsafeUtil.UNSAFE.getFloat(theAddress);
	}

	@Override
	public void putFloat(final long theAddress, final float theValue) {
		UnsafeUtil.UNSAFE.putFloat(theAddress, theValue);
	}

	@Override
	public long getLong(final long theAddress) {
		return UnsafeUtil.UNSAFE.getLong(theAddress);
	}

	@Override
	public void putLong(final long theAddress, final long theValue) {
		UnsafeUtil.UNSAFE.putLong(theAddress, theValue);
	}

	@Override
	public double getDouble(final long theAddress) {
		return UnsafeUtil.UNSAFE.getDouble(theAddress);
	}

	@Override
	public void putDouble(final long theAddress, final double theValue) {
		UnsafeUtil.UNSAFE.putDouble(theAddress, theValue);
	}

	@Override
	public boolean getBoolean(final long theAddress) {
		// Only a stored byte of exactly 1 reads as true, so a byte of 2 reads false; values
		// written by putBoolean always read back correctly.
		return getByte(theAddress) == 1;
	}

	@Override
	public void putBoolean(final long theAddress, final boolean theValue) {
		putByte(theAddress, theValue ? (byte) 1 : (byte) 0);
	}

	@Override
	public char getChar(final long theAddress) {
		return UnsafeUtil.UNSAFE.getChar(theAddress);
	}

	@Override
	public void putChar(final long theAddress, final char theValue) {
		UnsafeUtil.UNSAFE.putChar(theAddress, theValue);
	}

	@Override
	public void copyFromByteArray(final byte[] theSource, final int theSourceOffset, final long theDestinationAddress, final int theLength) {
		// A null destination object makes Unsafe treat the destination offset as an absolute
		// address. The source offset is the array base offset plus the index, so theSourceOffset 4
		// starts the copy at the array's fifth element.
		UnsafeUtil.UNSAFE.copyMemory(theSource, ARRAY_BYTE_BASE_OFFSET + theSourceOffset, null, theDestinationAddress, theLength);
	}
}
