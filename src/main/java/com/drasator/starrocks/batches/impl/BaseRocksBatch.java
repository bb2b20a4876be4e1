/*
 * Packs key/value records into a native memory buffer behind a 12-byte prefix, and hands the
 * filled buffer to native code through writeBatch when it is flushed. Subclasses decide how the
 * write offset, byte count and record count are tracked, and build their append paths from
 * writeHeader, getRequiredBytes and the native writeRecords. checkAndWrite stores the record count
 * at offset 8, flushes only if anything past the prefix was written, and always resets the
 * counters afterwards. DefaultElementWriter lets a caller stream one key and one value through a
 * shared BatchByteWriter once room for the whole record has been reserved.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatch;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;
import com.drasator.starrocks.batches.buffer.endianness.EndiannessMemoryBuffer;

import java.nio.charset.StandardCharsets;

abstract class BaseRocksBatch implements RocksBatch {

    /**
     * First byte of every record written by writeHeader, followed by the column family id as a
     * varint.
     */
    private static final byte RECORD_MARKER = 0x05;

    // bytes written (long) + record count (int)
    static final int PREFIX_SIZE = 12;

    /**
     * Usable size read from the buffer once the prefix is reserved, and 0 for the dummy buffer;
     * appends compare record sizes against it to choose between buffering and a direct native
     * write.
     */
    protected final int mSize;

    protected final long mDbHandle;
    /**
     * Passed to writeBatch on every flush.
     */
    private final boolean mIsBulkMode;

    final EndiannessMemoryBuffer mMemoryBuffer;
    /**
     * The same writer instance is returned by every element writer, so only one element can be
     * streamed at a time.
     */
    private final BatchByteWriter mByteWriter = new ByteBufferWriter();

    BaseRocksBatch(int theRequestedCapacity, long theDbHandle, long theStarrocksKernelAddress, boolean theBulkMode) {
        mDbHandle = theDbHandle;
        mIsBulkMode = theBulkMode;
        // check for a size too small to hold the prefix here, it makes exception handling (i.e. freeing resources) much easier
        if (theRequestedCapacity >= 0 && theRequestedCapacity <= PREFIX_SIZE) {
            // Capacities from 0 through 12 leave no room for a record after the prefix, so no
            // native memory is allocated and mSize stays 0; negative capacities go on to
            // createNativeWriteBatch.
            mMemoryBuffer = EndiannessMemoryBuffer.DUMMY;
            mSize = 0;
        } else {
            // let the constructor re-throw any exceptions
            mMemoryBuffer = EndiannessMemoryBuffer.createNativeWriteBatch(theStarrocksKernelAddress, theRequestedCapacity);
            // mSize is read after the prefix is reserved, so it reflects the space left from
            // position 12.
            initBuffer();
            mSize = mMemoryBuffer.available();
        }
        // Registers the batch as live; the subclasses' dispose calls markReleased.
        Disposables.markCreated(this);
    }

    /**
     * Leaves a zero long in bytes 0-7 and the position at 12, so records start after the count
     * slot at bytes 8-11.
     */
    private void initBuffer() {
        // reserve space for the record count (int) + bytes written (long)
        mMemoryBuffer.setPosition(0);
        mMemoryBuffer.putLongLittleEndian(0);
        // this is just to skip the empty space reserved for
        // the int count
        mMemoryBuffer.setPosition(mMemoryBuffer.getPosition() + 4);
    }

    @Override
    public void write() {
        checkAndWrite();
    }

    // only expose this to the other batches
    protected void checkAndWrite() {
        // Because reset runs in finally, a failed native write still discards the buffered records
        // and counters, so they are not resent on the next flush.
        try {
            // 12 bytes is equal to an empty/reset batch
            if (getBytesWritten() > PREFIX_SIZE) {
                // update the count to the current values
                writeCount();
                // write to JNI
                write0();
            }
        } finally {
            reset();
        }
    }

    protected abstract int getBytesWritten();

    protected abstract void setPrefixBytesWritten();

    /**
     * Counts one marker byte, the varint sizes of the cf id, key length and value length, and the
     * key and value bytes; with each varint taking one byte, cf id 3, an 8-byte key and a 100-byte
     * value need 1+1+1+8+1+100 = 112 bytes.
     */
    int getRequiredBytes(NativeColumnFamily cf, int theKeyLength, int theValueLength) {
        return 1 + MemoryBuffer.requiredSize(cf.getCFId())
                                + MemoryBuffer.requiredSize(theKeyLength) + theKeyLength
                                + MemoryBuffer.requiredSize(theValueLength) + theValueLength;
    }

    private void write0() {
        // Native code receives the total byte count including the prefix, and checkAndWrite has
        // already put the count at offset 8; clear and initBuffer then restore the empty 12-byte
        // prefix layout.
        mMemoryBuffer.writeBatch(mDbHandle, mIsBulkMode, getBytesWritten());
        mMemoryBuffer.clear();
        initBuffer();
    }

    protected abstract int available();

    private void writeCount() {
        // Absolute write just after the long slot; the position does not move.
        mMemoryBuffer.putIntLittleEndian(8, getCount());
    }

    /**
     * Bypasses the buffer: the record goes in the long-key slot of writeRecords, and the byte-key
     * slot gets a zero handle and null arrays.
     */
    protected void appendRecord(long theKey, byte[] theValue, int theValueLength, long theDbHandle, long theCfHandle) {
        // the key is passed as an 8 byte big-endian value
        writeRecords(theDbHandle, theCfHandle, theKey, theValue, theValueLength, 0L, null, 0, null, 0);
    }

    /**
     * Same bypass using the byte-key slot, with the long-key slot zeroed.
     */
    protected void appendRecord(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength, long theDbHandle, long theCfHandle) {
        writeRecords(theDbHandle, 0L, 0L, null, 0, theCfHandle, theKey, theKeyLength, theValue, theValueLength);
    }

    protected native void writeRecords(long theDbHandle,
                                       long theLongKeyCfHandle, long theLongKey, byte[] theLongKeyValue, int theLongKeyValueLength,
                                       long theBytesKeyCfHandle, byte[] theBytesKey, int theBytesKeyLength, byte[] theBytesKeyValue, int theBytesKeyValueLength);

    public abstract int getCount();

    public abstract void incrementCount();

    public abstract void setCount(int theCount);

    /**
     * Puts the count back to 0 and the subclass's write offset back to PREFIX_SIZE.
     */
    protected void reset() {
        setCount(0);
        setPrefixBytesWritten();
    }

    /**
     * Absolute write of the marker at theAddress and the varint cf id after it; returns the
     * address just past the header without moving the buffer position, so callers can write at
     * offsets they claimed themselves.
     */
    protected int writeHeader(NativeColumnFamily theCF, int theAddress) {
        mMemoryBuffer.putByte(theAddress, RECORD_MARKER);
        int aWritten = 1;
        aWritten += mMemoryBuffer.putVarInt32(theAddress + 1, theCF.getCFId());
        return theAddress + aWritten;
    }

    /**
     * Sequential variant: writes the header at the current position, then moves past it.
     */
    void appendHeader(NativeColumnFamily theCF) {
        int aNewPosition = writeHeader(theCF, mMemoryBuffer.getPosition());
        // write out the record header and cf_id
        mMemoryBuffer.setPosition(aNewPosition);
    }

    protected long getPosition() {
        return mMemoryBuffer.getPosition();
    }

    /**
     * Unlike writeHeader, this varint write is relative and advances the position.
     */
    private void writeSize(int theSizeInBytes) {
        mMemoryBuffer.putVarInt32(theSizeInBytes);
    }

    @Override
    public BatchElementWriter getElementsWriter(NativeColumnFamily theCF) {
        return new DefaultElementWriter(theCF);
    }

    private BatchByteWriter byteWriter() {
        return mByteWriter;
    }

    private final class ByteBufferWriter extends AbstractByteWriter implements BatchByteWriter {

        /**
         * Reports the batch's usable size, not the number of bytes written so far.
         */
        public long length() {
            return mSize;
        }

        public boolean isOverflowed() {
            return false;
        }

        public long getPosition() {
            return mMemoryBuffer.getPosition();
        }

        public void setPosition(long thePosition) {
            // Narrowed to int because the buffer is addressed with int offsets.
            mMemoryBuffer.setPosition((int) thePosition);
        }

        public void write(byte[] theData) {
            mMemoryBuffer.put(theData);
        }

        public void write(byte[] theData, int theOffset, int theLength) {
            mMemoryBuffer.put(theData, theOffset, theLength);
        }

        public void writeByte(byte theValue) {
            mMemoryBuffer.putByte(theValue);
        }

        public void writeInt(int theValue) {
            mMemoryBuffer.putInt(theValue);
        }

        public void writeVInt(int theValue) {
            mMemoryBuffer.putInt(theValue);
        }

        public void writeLong(long theValue) {
            mMemoryBuffer.putLong(theValue);
        }

        @Override
        public void writeLongB(long theValue) {
            mMemoryBuffer.putLongBigEndian(theValue);
        }

        public void writeShort(short theValue) {
            mMemoryBuffer.putShort(theValue);
        }

        public void writeChar(char theChar) {
            mMemoryBuffer.putChar(theChar);
        }

        public void writeVLong(long theValue) {
            mMemoryBuffer.putLong(theValue);
        }

        public void writeDouble(double theValue) {
            mMemoryBuffer.putDouble(theValue);
        }

        public void writeFloat(float theValue) {
            mMemoryBuffer.putFloat(theValue);
        }

        public void writeString(String theValue) {
            // A fixed-width int length written through putInt comes first, then the UTF-8 bytes,
            // so the stored length is a byte count, not a char count.
            byte[] bytes = theValue.getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            write(bytes);
        }
    }

    /**
     * Call order: startBufferWriting, and only if it returns true, startKeyWriting and the key
     * bytes, then startValueWriting and the value bytes; each size is written right before its
     * data, so the steps cannot be swapped.
     */
    public final class DefaultElementWriter implements BatchElementWriter {

        private int mKeySizeInBytes = 0, mValueSizeInBytes = 0;
        private int mElementRequiredBytes = 0;
        private final NativeColumnFamily mCF;

        public DefaultElementWriter(NativeColumnFamily theCF) {
            mCF = theCF;
        }

        @Override
        public boolean startBufferWriting(int theKeySizeInBytes, int theValueSizeInBytes) {
            // Computed once from the declared sizes; the bytes later written through the byte
            // writer are not measured against it.
            mElementRequiredBytes = getRequiredBytes(mCF, theKeySizeInBytes, theValueSizeInBytes);

            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }

            // otherwise, we still don't have enough room, so flush the buffer
            write();

            // After the flush the position is back at the prefix, so failing again means the
            // record needs more than the whole usable size.
            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }

            // Still not possible, give up
            stopBufferWriting();
            // Nothing was written and the sizes are cleared, so the caller must not go on to
            // startKeyWriting.
            return false;
        }

        private boolean checkAndWriteHeader(int theKeySizeInBytes, int theValueSizeInBytes) {
            // The record is counted as soon as its header is written, so its key and value must
            // follow before the next flush.
            if (available() >= mElementRequiredBytes) {
                mKeySizeInBytes = theKeySizeInBytes;
                mValueSizeInBytes = theValueSizeInBytes;

                appendHeader(mCF);
                incrementCount();
                return true;
            }
            return false;
        }

        @Override
        public BatchByteWriter startKeyWriting() {
            writeSize(mKeySizeInBytes);
            // Zeroed after use, so calling this twice for one element writes a size of 0 the
            // second time.
            mKeySizeInBytes = 0;
            return byteWriter();
        }

        @Override
        public BatchByteWriter startValueWriting() {
            writeSize(mValueSizeInBytes);
            mValueSizeInBytes = 0;
            return byteWriter();
        }

        @Override
        public void stopBufferWriting() {
            mKeySizeInBytes = 0;
            mValueSizeInBytes = 0;
            mElementRequiredBytes = 0;
        }
    }
}
