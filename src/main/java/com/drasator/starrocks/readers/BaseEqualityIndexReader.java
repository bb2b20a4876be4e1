/*
 * Decodes equality-index entries from the batches that BaseBufferedReader fetches; each entry is a
 * fixed 16-byte pair of an id and a canonical id. Subclasses supply the native fetch and the
 * 9-byte iterator key. getId and getCanonical return the pair most recently read by next().
 */
package com.drasator.starrocks.readers;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.ByteBufferMemoryAccessor;

import java.nio.ByteBuffer;

abstract class BaseEqualityIndexReader extends BaseBufferedReader implements EqualityIndexReader {
    private long mId;
    private long mCanonical;

    BaseEqualityIndexReader(final long theTxId, final NativeDatabase theNativeDatabase,
                             final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    protected void readNextElement() {
        final int aPosition = mByteBuffer.position();
        mId = ByteOrderUtil.readLong(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, aPosition, true);
        mCanonical = ByteOrderUtil.readLong(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, aPosition + Long.BYTES, true);
        // Moving 16 bytes lands on the next pair, e.g. position 4 goes to 20 after the first entry
        // of a batch.
        mByteBuffer.position(aPosition + Long.BYTES + Long.BYTES);
        mFetched--;
    }

    @Override
    protected int keySize() {
        return 9;
    }

    @Override
    public void reset() {
        // Instead of resetIterator, the native iterator is disposed and rebuilt from the same
        // transaction key. The buffered state is then cleared so that next() starts with a fresh
        // fetch.
        disposeIterator(mIteratorId);
        mIteratorId = createIterator(mDbh, mCfId, createTransactionKey(mTxId), keySize());
        resetState();
    }

    @Override
    protected abstract byte fetchNext(final long dbHandle,
                                      final long cfHandle,
                                      final long iteratorHandle,
                                      final ByteBuffer buffer,
                                      final int bufferSize,
                                      final long txId);

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getCanonical() {
        return mCanonical;
    }

    @Override
    protected void fetchKeyValue0() {
        // These readers have no single-entry path, so a BUFFER_TOO_SMALL status reaching next()
        // surfaces as this exception.
        throw new UnsupportedOperationException();
    }
}
