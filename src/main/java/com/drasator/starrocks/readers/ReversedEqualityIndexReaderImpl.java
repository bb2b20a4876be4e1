/*
 * Equality-index reader for the reversed side, whose iterator key starts with REVERSED_MARKER 1,
 * and which can jump to an id and canonical pair with skipTo. Batching and entry decoding come
 * from BaseEqualityIndexReader.
 */
package com.drasator.starrocks.readers;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;

public final class ReversedEqualityIndexReaderImpl extends BaseEqualityIndexReader
        implements ReversedEqualityIndexReader {

    public static final byte REVERSED_MARKER = 1;

    public ReversedEqualityIndexReaderImpl(final long theTxId, final NativeDatabase theNativeDatabase,
                                           final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    public boolean skipTo(final long theId, final long theCanonical) {
        try {
            return skipTo0(mIteratorId, mTxId, theId, theCanonical);
        } finally {
            // Resetting in finally, whether or not skipTo0 throws, discards the entries buffered
            // before the jump. The following call to next() then refetches from the repositioned
            // iterator.
            resetState();
        }
    }

    @Override
    protected byte[] createTransactionKey(final long theTxId) {
        // The key is 9 bytes, as keySize() expects: marker 1 at offset 0, then the transaction id
        // at offsets 1 to 8. Only the first byte differs from the direct reader's key.
        final byte[] aKey = new byte[9];
        aKey[0] = REVERSED_MARKER;
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 1, theTxId, true);
        return aKey;
    }

    @Override
    protected native byte fetchNext(final long dbHandle,
                                    final long cfHandle,
                                    final long iteratorHandle,
                                    final ByteBuffer buffer,
                                    final int bufferSize,
                                    final long txId);

    private native boolean skipTo0(final long iteratorHandle,
                                   final long txId,
                                   final long id,
                                   final long canonical);
}
