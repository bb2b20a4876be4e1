/*
 * Iterates property statistics for a transaction, giving each entry's property id through
 * propertyId() and its value bytes through value(). A buffered entry is an 8-byte property id, a
 * 4-byte length and then the value. When the native side reports the buffer too small,
 * fetchKeyValue0 instead pulls the key and the value from the iterator's current entry as separate
 * arrays.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.ByteBufferMemoryAccessor;

import java.nio.ByteBuffer;

public final class PropertyStatsBufferedReader extends BaseBufferedReader {
    private long mPropertyId;

    public PropertyStatsBufferedReader(final long theTxId, final NativeDatabase theNativeDatabase,
                                       final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    protected void readNextElement() {
        // For example, an entry with property id 7 and a 3-byte value takes 8 + 4 + 3 = 15 bytes,
        // and the reader is pointed at the last 3 of them.
        mPropertyId  = ByteOrderUtil.readLong(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, mByteBuffer.position(), true);
        mByteBuffer.position(mByteBuffer.position() + Long.BYTES);
        final int aLength = ByteOrderUtil.readInt(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, mByteBuffer.position(), true);
        mByteBuffer.position(mByteBuffer.position() + Integer.BYTES);
        mByteBufferReader.setSource(mByteBuffer, mByteBuffer.position(), aLength);
        mResultByteReader = mByteBufferReader;
        mFetched--;
    }

    public long propertyId() {
        return mPropertyId;
    }

    public ByteReader value() {
        return mResultByteReader;
    }

    @Override
    protected void fetchKeyValue0() {
        // fetch the key and read the property id stored after its first 8 bytes
        final byte[] aKey = fetchKey(mDbh, mCfId, mIteratorId);
        // Offset 8 equals the width of the 8-byte key this reader builds with the inherited
        // createTransactionKey.
        mPropertyId  = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 8, true);
        // now fetch value to mResultByteReader
        final byte[] aValue = fetchValue(mDbh, mCfId, mIteratorId);
        mMemoryByteReader.setBytes(aValue, 0, aValue.length);
        // value() now returns the array-backed reader holding the separately fetched value.
        mResultByteReader = mMemoryByteReader;
    }

    private native byte[] fetchKey(final long dbHandle, final long cfHandle, final long iterator);

    private native byte[] fetchValue(final long dbHandle, final long cfHandle, final long iterator);

    @Override
    protected native byte fetchNext(final long dbHandle,
                                    final long cfHandle,
                                    final long iteratorHandle,
                                    final ByteBuffer buffer,
                                    final int bufferSize,
                                    final long txId);
}
