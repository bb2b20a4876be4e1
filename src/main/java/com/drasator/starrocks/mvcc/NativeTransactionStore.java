/*
 * Sends transaction lifecycle events (begin, commit, rollback) to a native store addressed by the
 * inherited nativeAddress, and frees that store through nativeDispose when disposed. Native code
 * identifies a transaction by its begin timestamp, so recordNewTxn, commit and rollback all pass
 * beginTimestamp() together with the writable flag. Lookup is left to subclasses such as
 * DirectTransactionStore.
 */
package com.drasator.starrocks.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public abstract class NativeTransactionStore extends ThreadSafeNativeObject implements MutableTransactionStore {
    public NativeTransactionStore(long nativeTxnStoreHandle) {
        super(nativeTxnStoreHandle);
    }

    @Override
    protected void disposeInternal() {
        nativeDispose(nativeAddress);
    }

    public Txn recordNewTxn(long txnId, IsolationLevel level, boolean isWritable) throws IOException {
        // The txnId becomes the begin timestamp, with commit timestamp -1 and state ACTIVE. For
        // example, txnId 42 is later committed or rolled back under begin timestamp 42.
        final Txn txn = new TxnImpl(txnId, -1, level, Txn.State.ACTIVE, isWritable);
        recordNewTxn(txn);
        return  txn;
    }

    public void recordNewTxn(Txn newTxn) throws IOException {
        recordNewTransaction(nativeAddress,
                newTxn.beginTimestamp(),
                newTxn.isolationLevel().nativeOrdinal(),
                newTxn.isWritable());
    }

    public void commit(Txn theTxn, long commitTs) throws IOException {
        commit(nativeAddress, theTxn.beginTimestamp(), commitTs, theTxn.isWritable());
    }

    public void rollback(Txn theTxn) throws IOException {
        rollback(nativeAddress, theTxn.beginTimestamp(), theTxn.isWritable());
    }

    private native void recordNewTransaction(final long storeHandle, final long beginTs, final int isolationOrdinal,
                                             boolean writable) throws IOException;

    private native void rollback(final long storeHandle, final long beginTs, boolean writable) throws IOException;

    private native void commit(final long storeHandle, final long beginTs, final long commitTs,
                               boolean writable) throws IOException;

    private static native void nativeDispose(final long storeHandle);
}
