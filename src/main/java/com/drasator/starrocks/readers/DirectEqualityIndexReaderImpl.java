/*
 * Equality-index reader for the direct side, whose iterator key starts with DIRECT_MARKER 0, and
 * which can jump to an id with skipTo. Batching and entry decoding come from
 * BaseEqualityIndexReader. The static helpers size and getLong call native code with database and
 * column-family handles and a transaction id, without an iterator.
 */
package com.drasator.starrocks.readers;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;

public final class DirectEqualityIndexReaderImpl extends BaseEqualityIndexReader implements DirectEqualityIndexReader {

    public static final byte DIRECT_MARKER = 0;

    public DirectEqualityIndexReaderImpl(final long theTxId, final NativeDatabase theNativeDatabase,
                                         final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    public boolean skipTo(final long theId) {
        try {
            return skipTo0(mIteratorId, mTxId, theId);
        } finally {
            // Resetting in finally, even when skipTo0 throws, drops the entries buffered before
            // the jump. The next call to next() then fetches from the iterator's new position.
            resetState();
        }
    }

    @Override
    protected byte[] createTransactionKey(final long theTxId) {
        // The key is 9 bytes, matching keySize(): the marker at offset 0 and the transaction id at
        // offsets 1 to 8.
        final byte[] aKey = new byte[9];
        aKey[0] = DIRECT_MARKER;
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
                                   final long id);

    public static native long size(final long dbHandle, final long cfHandle, final long txId);

    public static long getLong(long theTxId, final NativeDatabase theNativeDataBase,
                                final NativeKVStore theEqualityIndexCf, final long theID) {
        // The argument order differs between the two forms. The public form takes the transaction
        // id first; the native form takes the handles first and the id last.
        return getLong(theNativeDataBase.getRocksDbAddress(), theEqualityIndexCf.nativeAddress(), theTxId, theID);
    }

    private static native long getLong(final long dbHandle, final long cf, final long txid, final long id);
}
