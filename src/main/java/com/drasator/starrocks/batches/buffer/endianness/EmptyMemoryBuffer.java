/*
 * Implements MemoryBuffer with no memory at all. Every typed read or write, relative or absolute,
 * throws IndexOutOfBoundsException, whatever address it gets. The position methods, clear,
 * writeBatch and dispose do nothing, or report 0, so a caller can still reset, flush or dispose
 * the buffer. The interface defaults reach the throwing methods too: putVarInt32 always writes at
 * least one byte, and put(byte[]) calls the absolute put even for an empty array, so both throw.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * The buffer behind {@link EndiannessMemoryBuffer#DUMMY}: it has no capacity and no state, so it
 * can be shared. Its position stays 0 and nothing is available; reading or writing a value throws.
 */
final class EmptyMemoryBuffer implements MemoryBuffer {

	/**
	 * Builds a fresh exception on each call, so its stack trace shows the caller that tried to
	 * read or write.
	 */
	private static IndexOutOfBoundsException noRoom() {
		return new IndexOutOfBoundsException("The buffer has no capacity");
	}

	/**
	 * Relative calls throw before they touch the position, which in this buffer could not move
	 * anyway.
	 */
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

	/**
	 * Any address is out of range for a buffer of size zero, including address 0.
	 */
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

	/**
	 * Throws even when theLength is 0, because the bytes are never inspected.
	 */
	@Override
	public void put(final int theAddress, final byte[] theData, final int theOffset, final int theLength) {
		throw noRoom();
	}

	/**
	 * Always 0, so relative writes through the defaults target address 0 and throw.
	 */
	@Override
	public int getPosition() {
		return 0;
	}

	/**
	 * Ignores the value, so getPosition still returns 0 afterwards.
	 */
	@Override
	public void setPosition(final int thePosition) {
	}

	/**
	 * 0, so a caller that checks for room before it writes never reaches the throwing methods.
	 */
	@Override
	public int available() {
		return 0;
	}

	@Override
	public void clear() {
	}

	/**
	 * There are no bytes to hand over, so nothing is sent, whatever the byte count.
	 */
	@Override
	public void writeBatch(final long theDbHandle, final boolean theIsBulkMode, final int theWrittenBytes) {
	}

	/**
	 * Holds no native memory, so there is nothing to release, and disposing more than once does no
	 * harm.
	 */
	@Override
	public void dispose() {
	}
}
