/*
 * Implements every method of MemoryBuffer by calling the same method on one wrapped buffer. Its
 * subclasses extend it by overriding what they need, and everything else keeps forwarding.
 * Position, capacity and native memory all live in the wrapped buffer, so the wrapper and the
 * wrapped buffer see the same position and bytes. The varint writers and put(byte[]) are not
 * overridden, so their interface defaults run here and reach the wrapped buffer through this
 * class's own putByte and put methods.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * Base of the byte-order wrappers: every {@link MemoryBuffer} call goes to the wrapped buffer.
 */
abstract class BaseEndiannessMemoryBuffer implements MemoryBuffer {

	/**
	 * The buffer that holds the memory and the position; the wrapper itself keeps no other state.
	 */
	private final MemoryBuffer mMemoryBuffer;

	/**
	 * The buffer is stored as given, without a check; a null one fails only when a method is first
	 * called.
	 */
	BaseEndiannessMemoryBuffer(final MemoryBuffer theMemoryBuffer) {
		mMemoryBuffer = theMemoryBuffer;
	}

	/**
	 * Relative reads and writes move the wrapped buffer's position, which is the same position
	 * getPosition reports here.
	 */
	@Override
	public byte getByte() {
		return mMemoryBuffer.getByte();
	}

	@Override
	public void putByte(final byte theValue) {
		mMemoryBuffer.putByte(theValue);
	}

	@Override
	public short getShort() {
		return mMemoryBuffer.getShort();
	}

	@Override
	public void putShort(final short theValue) {
		mMemoryBuffer.putShort(theValue);
	}

	@Override
	public int getInt() {
		return mMemoryBuffer.getInt();
	}

	@Override
	public void putInt(final int theValue) {
		mMemoryBuffer.putInt(theValue);
	}

	@Override
	public float getFloat() {
		return mMemoryBuffer.getFloat();
	}

	@Override
	public void putFloat(final float theValue) {
		mMemoryBuffer.putFloat(theValue);
	}

	@Override
	public long getLong() {
		return mMemoryBuffer.getLong();
	}

	@Override
	public void putLong(final long theValue) {
		mMemoryBuffer.putLong(theValue);
	}

	@Override
	public double getDouble() {
		return mMemoryBuffer.getDouble();
	}

	@Override
	public void putDouble(final double theValue) {
		mMemoryBuffer.putDouble(theValue);
	}

	@Override
	public boolean getBoolean() {
		return mMemoryBuffer.getBoolean();
	}

	@Override
	public void putBoolean(final boolean theValue) {
		mMemoryBuffer.putBoolean(theValue);
	}

	@Override
	public char getChar() {
		return mMemoryBuffer.getChar();
	}

	@Override
	public void putChar(final char theValue) {
		mMemoryBuffer.putChar(theValue);
	}

	/**
	 * Absolute calls take the same addresses as the wrapped buffer and leave its position where it
	 * is.
	 */
	@Override
	public byte getByte(final int theAddress) {
		return mMemoryBuffer.getByte(theAddress);
	}

	@Override
	public void putByte(final int theAddress, final byte theValue) {
		mMemoryBuffer.putByte(theAddress, theValue);
	}

	@Override
	public short getShort(final int theAddress) {
		return mMemoryBuffer.getShort(theAddress);
	}

	@Override
	public void putShort(final int theAddress, final short theValue) {
		mMemoryBuffer.putShort(theAddress, theValue);
	}

	@Override
	public int getInt(final int theAddress) {
		return mMemoryBuffer.getInt(theAddress);
	}

	@Override
	public void putInt(final int theAddress, final int theValue) {
		mMemoryBuffer.putInt(theAddress, theValue);
	}

	@Override
	public float getFloat(final int theAddress) {
		return mMemoryBuffer.getFloat(theAddress);
	}

	@Override
	public void putFloat(final int theAddress, final float theValue) {
		mMemoryBuffer.putFloat(theAddress, theValue);
	}

	@Override
	public long getLong(final int theAddress) {
		return mMemoryBuffer.getLong(theAddress);
	}

	@Override
	public void putLong(final int theAddress, final long theValue) {
		mMemoryBuffer.putLong(theAddress, theValue);
	}

	@Override
	public double getDouble(final int theAddress) {
		return mMemoryBuffer.getDouble(theAddress);
	}

	@Override
	public void putDouble(final int theAddress, final double theValue) {
		mMemoryBuffer.putDouble(theAddress, theValue);
	}

	@Override
	public boolean getBoolean(final int theAddress) {
		return mMemoryBuffer.getBoolean(theAddress);
	}

	@Override
	public void putBoolean(final int theAddress, final boolean theValue) {
		mMemoryBuffer.putBoolean(theAddress, theValue);
	}

	@Override
	public char getChar(final int theAddress) {
		return mMemoryBuffer.getChar(theAddress);
	}

	@Override
	public void putChar(final int theAddress, final char theValue) {
		mMemoryBuffer.putChar(theAddress, theValue);
	}

	/**
	 * The interface's varint default writes through putByte(int, byte) above, so its bytes also
	 * end up in the wrapped buffer.
	 */
	@Override
	public void put(final int theAddress, final byte[] theData, final int theOffset, final int theLength) {
		mMemoryBuffer.put(theAddress, theData, theOffset, theLength);
	}

	/**
	 * The wrapper shares the wrapped buffer's position, so calling setPosition on either one moves
	 * it for both.
	 */
	@Override
	public int getPosition() {
		return mMemoryBuffer.getPosition();
	}

	@Override
	public void setPosition(final int thePosition) {
		mMemoryBuffer.setPosition(thePosition);
	}

	@Override
	public int available() {
		return mMemoryBuffer.available();
	}

	@Override
	public void clear() {
		mMemoryBuffer.clear();
	}

	/**
	 * Forwards the byte count unchanged, so the batch is the wrapped buffer's first
	 * theWrittenBytes bytes.
	 */
	@Override
	public void writeBatch(final long theDbHandle, final boolean theIsBulkMode, final int theWrittenBytes) {
		mMemoryBuffer.writeBatch(theDbHandle, theIsBulkMode, theWrittenBytes);
	}

	/**
	 * Overridden so that the wrapped buffer's own relative copy runs instead of the default, which
	 * would split the call into getPosition, an absolute put and setPosition.
	 */
	@Override
	public void put(final byte[] theData, final int theOffset, final int theLength) {
		mMemoryBuffer.put(theData, theOffset, theLength);
	}

	/**
	 * Disposing the wrapper disposes the wrapped buffer, so the wrapped buffer must not be used
	 * again afterwards.
	 */
	@Override
	public void dispose() {
		mMemoryBuffer.dispose();
	}
}
