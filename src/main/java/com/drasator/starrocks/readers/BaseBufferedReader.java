/*
 * Iterates native key-value entries for one transaction in batches copied into a 1024-byte direct
 * buffer. The constructor opens a native iterator from a key built out of the transaction id.
 * next() refills the buffer through the subclass's fetchNext and decodes entries with
 * readNextElement. When the status says the buffer was too small, it switches to fetchKeyValue0
 * for that single entry. mFetched and mStatus carry the iteration state between calls, and dispose
 * releases the iterator and the buffer once.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.MutableByteBufferReader;
import com.drasator.starrocks.MutableMemoryByteReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.ByteBufferMemoryAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseBufferedReader implements Disposable {
    private static final int BUFFER_SIZE = 1024;
    /**
     * The status codes come from static native methods during class initialization, so the native
     * library has to be linked before this class is first used.
     */
    private static final byte BUFFER_TOO_SMALL = buffertoosmall();
    private static final byte ITERATOR_FINISHED = iteratorfinished();
    private static final byte INITIAL = initial();

    protected final long mDbh;
    protected final long mCfId;
    protected final long mTxId;

    /**
     * Entries still unread in the current batch; each readNextElement implementation decrements
     * it.
     */
    protected int mFetched = 0;

    protected byte mStatus = INITIAL;

    protected volatile long mIteratorId;

    protected ByteBuffer mByteBuffer;
    protected ByteReader mResultByteReader;

    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    protected final MutableMemoryByteReader mMemoryByteReader;
    protected final MutableByteBufferReader mByteBufferReader;

    BaseBufferedReader(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore) {
        mTxId = theTxId;
        mCfId = theNativeKVStore.nativeAddress();
        mDbh = theNativeDatabase.getRocksDbAddress();
        // createTransactionKey and keySize are overridable and run here before any subclass
        // constructor body. Overrides must therefore depend only on their argument and constants,
        // as the equality readers' versions do.
        mIteratorId = createIterator(mDbh, mCfId, createTransactionKey(theTxId), keySize());

        mByteBuffer = ByteBuffers.allocateDirect(BUFFER_SIZE, ByteOrder.nativeOrder());

        mByteBufferReader = new MutableByteBufferReader();
        mMemoryByteReader = new MutableMemoryByteReader();

        Disposables.markCreated(this);
    }

    protected int keySize() {
        return 8;
    }

    private void fetch() {
        mByteBuffer.clear();
        mStatus = fetchNext(mDbh, mCfId, mIteratorId, mByteBuffer, BUFFER_SIZE, mTxId);
        // After clear() the position is 0, so the first 4 bytes of a batch hold its entry count.
        // The position is then moved past them to the first entry.
        mFetched = ByteOrderUtil.readInt(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, mByteBuffer.position(), true);
        mByteBuffer.position(mByteBuffer.position() + Integer.BYTES);
    }

    public boolean next() {
        // Status is checked before refetching, so a batch that ends in BUFFER_TOO_SMALL first
        // yields all its buffered entries. With 3 entries, calls one to three read from the
        // buffer, call four takes the single-entry path, and call five fetches a new batch.
        if (mFetched == 0) {
            if (mStatus == BUFFER_TOO_SMALL) {
                fetchKeyValue();
                return true;
            } else if (mStatus == ITERATOR_FINISHED) {
                 return false;
            }
            fetch();
            if (mFetched == 0) {
                return handleEmptyBuffer();
            }
        }
        readNextElement();
        return true;
    }

    private void fetchKeyValue() {
        fetchKeyValue0();
        // Once the oversized entry is read, the iterator moves past it and the status goes back to
        // INITIAL. The next call then fetches a fresh batch instead of repeating this path.
        iterateNext(mIteratorId);
        mByteBuffer.clear();
        mStatus = INITIAL;
    }

    private native void iterateNext(final long iteratorHandle);

    protected abstract void fetchKeyValue0();

    protected abstract void readNextElement();

    private boolean handleEmptyBuffer() {
        if (mStatus == BUFFER_TOO_SMALL) {
            fetchKeyValue();
            return true;
        } else if (mStatus == ITERATOR_FINISHED) {
            return false;
        }
        // An empty batch whose status is neither of the two handled ones carries no data and no
        // end marker, so iteration cannot go on.
        throw new IllegalStateException("Fatal error during iteration");
    }

    public void reset() {
        resetIterator(mIteratorId);
        resetState();
    }

    protected void resetState() {
        mByteBuffer.clear();
        mStatus = INITIAL;
        mFetched = 0;
    }

    @Override
    public final void dispose() {
        // compareAndSet makes repeated or concurrent dispose calls release the iterator and the
        // buffer only once.
        if (mDisposed.compareAndSet(false, true)) {
            Disposables.markReleased(this);
            disposeIterator(mIteratorId);
            ByteBuffers.freeDirectByteBuffer(mByteBuffer);
            mByteBuffer = null;
        }
    }

    protected byte[] createTransactionKey(final long theTxId) {
        final byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, theTxId, true);
        return aKey;
    }

    protected abstract byte fetchNext(final long dbHandle,
                                      final long cfHandle,
                                      final long iteratorHandle,
                                      final ByteBuffer buffer,
                                      final int bufferSize,
                                      final long txId);

    protected native long createIterator(final long dbHandle, final long cfHandle, final byte[] key, final int keySize);

    private native void resetIterator(final long iteratorId);

    protected native void disposeIterator(final long iteratorId);

    private static native byte iteratorfinished();

    private static native byte buffertoosmall();

    private static native byte initial();
}
