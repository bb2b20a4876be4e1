/*
 * Single-threaded batch that writes each record at the buffer's current position and counts
 * records in a plain int. When a record does not fit in the space left, the buffer is flushed
 * first; the record then goes into the emptied buffer, or straight to native writeRecords when it
 * is larger than the whole usable size. The bytes written are simply the buffer position, and
 * dispose flushes once and frees the native memory.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DefaultRocksBatch extends BaseRocksBatch {
    private int mCount;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    public DefaultRocksBatch(int theSize, long theDbHandle, long theStarrocksKernelAddress, boolean theBulkMode) {
        super(theSize, theDbHandle, theStarrocksKernelAddress, theBulkMode);
        mCount = 0;
    }

    @Override
    public void append(NativeColumnFamily theCF, long theKey, byte[] theValue, int theValueLength) {
        int aRequiredLength = getRequiredBytes(theCF, 8, theValueLength); // key size '8' is used (like for primitive 'long')
        if (available() >= aRequiredLength){
            appendNext(theCF, theKey, theValue, theValueLength);
            incrementCount();
        }else{
            // The flush puts the position back at PREFIX_SIZE, where available() equals mSize, so
            // any record of at most mSize bytes now fits; with mSize 1000, 50 bytes left and 112
            // needed, the batch flushes and then appends.
            checkAndWrite();
            if (aRequiredLength > mSize){
                // Records above mSize go directly to native code and are not counted, because they
                // never enter the buffer.
                appendRecord(Utils.toBigEndian(theKey), theValue, theValueLength, mDbHandle, theCF.nativeAddress());
            }else {
                appendNext(theCF, theKey, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    @Override
    public void append(NativeColumnFamily theCF, byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        int aRequiredLength = getRequiredBytes(theCF, theKeyLength, theValueLength);
        if (available() >= aRequiredLength){
            appendNext(theCF, theKey, theKeyLength, theValue, theValueLength);
            incrementCount();
        }else{
            checkAndWrite();
            if (aRequiredLength > mSize){
                appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, theCF.nativeAddress());
            }else {
                appendNext(theCF, theKey, theKeyLength, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    @Override
    public void append(NativeColumnFamily theCF1, byte[] theKey1, int theKeyLength1, byte[] theValue1, int theValueLength1, NativeColumnFamily theCF2, long theKey2, byte[] theValue2, int theValueLength2) {
        // Two separate appends: a flush can fall between them, so the two records may reach native
        // code in different writes.
        append(theCF1, theKey1, theKeyLength1, theValue1, theValueLength1);
        append(theCF2, theKey2, theValue2, theValueLength2);
    }

    @Override
    public void dispose() {
        // Only the first call flushes and frees; later calls return at once, and the finally frees
        // the memory even if the flush throws.
        if (!mDisposed.compareAndSet(false, true)) {
            return;
        }
        try {
            checkAndWrite();
        } finally {
            mMemoryBuffer.dispose();
            Disposables.markReleased(this);
        }
    }

    /**
     * Layout matches getRequiredBytes with key length 8: header, varint 8, big-endian key, varint
     * value length, then the value; each put advances the position.
     */
    private void appendNext(NativeColumnFamily theCF, long theKey, byte[] theValue, int theValueLength) {
        appendHeader(theCF);
        mMemoryBuffer.putVarInt32(8); // key size, "long"
        mMemoryBuffer.putLongBigEndian(theKey);
        mMemoryBuffer.putVarInt32(theValueLength);
        mMemoryBuffer.put(theValue, 0, theValueLength);
    }

    /**
     * Same layout, using the caller's key length and key bytes.
     */
    private void appendNext(NativeColumnFamily theCF, byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        appendHeader(theCF);
        mMemoryBuffer.putVarInt32(theKeyLength);
        mMemoryBuffer.put(theKey, 0, theKeyLength);
        mMemoryBuffer.putVarInt32(theValueLength);
        mMemoryBuffer.put(theValue, 0, theValueLength);
    }

    @Override
    public int getCount() {
        return mCount;
    }


    @Override
    public void incrementCount() {
        mCount++;
    }

    @Override
    public void setCount(int theCount) {
        mCount = theCount;
    }

    @Override
    protected int available() {
        return mMemoryBuffer.available();
    }

    @Override
    protected int getBytesWritten() {
        // Writing starts at 0 and the prefix is counted, so an empty batch reports 12, which
        // checkAndWrite treats as nothing to flush.
        return mMemoryBuffer.getPosition();
    }

    @Override
    protected void setPrefixBytesWritten() {
        // Only the position moves; writeCount fills the count slot again at the next flush.
        mMemoryBuffer.setPosition(PREFIX_SIZE);
    }
}
