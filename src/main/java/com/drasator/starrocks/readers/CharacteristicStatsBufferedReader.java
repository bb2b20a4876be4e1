/*
 * Iterates variable-length keys for a transaction and exposes each one through key(). A buffered
 * entry is a 4-byte length followed by that many bytes, read in place through mByteBufferReader.
 * When the native side reports the buffer too small, the key is fetched whole as a byte array and
 * exposed through mMemoryByteReader instead.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.ByteBufferMemoryAccessor;

import java.nio.ByteBuffer;

public final class CharacteristicStatsBufferedReader extends BaseBufferedReader {

    public CharacteristicStatsBufferedReader(final long theTxId, final NativeDatabase theNativeDatabase,
                                             final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    protected void readNextElement() {
        final int aLength  = ByteOrderUtil.readInt(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, mByteBuffer.position(), true);
        mByteBuffer.position(mByteBuffer.position() + Integer.BYTES);
        // Points the reusable buffer reader at the aLength bytes after the length field; a length
        // of 5 selects the next 5 bytes.
        mByteBufferReader.setSource(mByteBuffer, mByteBuffer.position(), aLength);
        mResultByteReader = mByteBufferReader;
        mFetched--;
    }

    public ByteReader key() {
        return mResultByteReader;
    }

    @Override
    protected void fetchKeyValue0() {
        // fetch the key directly from the iterator
        final byte[] aKey = fetchKey(mDbh, mCfId, mIteratorId);
        mMemoryByteReader.setBytes(aKey, 0, aKey.length);
        // Switching mResultByteReader makes key() return the array-backed reader for this entry.
        mResultByteReader = mMemoryByteReader;
    }

    private native byte[] fetchKey(final long dbHandle, final long cfHandle, final long iteratorHandle);

    @Override
    protected native byte fetchNext(final long dbHandle,
                                    final long cfHandle,
                                    final long iteratorHandle,
                                    final ByteBuffer buffer,
                                    final int bufferSize,
                                    final long txId);
}
