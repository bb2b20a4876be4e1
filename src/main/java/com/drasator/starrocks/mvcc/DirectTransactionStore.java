/*
 * Looks up transactions held in a native store and rebuilds them as TxnImpl objects. Both lookups
 * go through getInternal, which has the native getTransaction overload write the record into a
 * temporary 32-byte direct buffer and then decodes it. getTransaction(long) runs inside the
 * cancellation manager's shared operation and throws when the id is absent. getIfPresent calls
 * getInternal directly and turns absence into an empty Optional.
 */
package com.drasator.starrocks.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.Optional;

public class DirectTransactionStore extends NativeTransactionStore {

    private final CancellationManager mCancellationManager;

    public DirectTransactionStore(long nativeTxnStoreHandle,
                                  CancellationManager theCancellationManager) {
        super(nativeTxnStoreHandle);
        mCancellationManager = theCancellationManager;
    }

    @Override
    public Txn getTransaction(long txnId) {
        return mCancellationManager.executeSharedOperation(() -> getInternal(txnId, true));
    }

    public Optional<Txn> getIfPresent(final long txnId) throws IOException {
        return Optional.ofNullable(getInternal(txnId, false));
    }

    private Txn getInternal(long txnId, final boolean throwIfAbsent) throws IOException, NoSuchElementException {
        // Native byte order is used so the reads below match how native code writes the record.
        // Only 19 of the 32 bytes are read: two 8-byte timestamps, then three single bytes for
        // isolation level, state and the writable flag.
        final ByteBuffer tptr = ByteBuffers.allocateDirect(32, ByteOrder.nativeOrder());
        try {
            final boolean isPresent = getTransaction(nativeAddress, txnId, tptr);
            if (!isPresent) {
                if (throwIfAbsent) {
                    throw new NoSuchElementException("Transaction id " + txnId + " is not present in the store");
                } else {
                    return null;
                }
            }
            // read from buffer
            final long beginTs = tptr.getLong();
            final long commitTs = tptr.getLong();
            final IsolationLevel isoLevel = IsolationLevel.fromNativeOrdinal(tptr.get());
            final Txn.State state = Txn.State.fromNativeOrdinal(tptr.get());
            final boolean writable = tptr.get() != 0;
            return new TxnImpl(beginTs, commitTs, isoLevel, state, writable);
        } finally {
            // The finally block frees the direct buffer on every path, including the null return
            // for an absent id and any exception from the native call.
            ByteBuffers.freeDirectByteBuffer(tptr);
        }
    }

    private native boolean getTransaction(final long storeHandle,
                                          final long txnId,
                                          final ByteBuffer txnBuffer) throws IOException;
}
