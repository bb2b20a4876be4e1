/*
 * Wraps a native context count index, where every element is reduced to a single context long.
 * Each query, size lookup and reader request is forwarded to a native method with the
 * transaction's begin timestamp. Readers are opened through one of four native entry points,
 * chosen by which bounds are present, and wrapped in a DirectContextReader; unlike the binary
 * index, no sort order is kept or passed. SST writers reuse the stored SST location, RocksDB
 * address and owning database.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ContextCount;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeContextIndex extends ThreadSafeNativeObject
        implements NativeCountIndex<ContextCount> {

    /**
     * These three fields are used only to build SST index writers.
     */
    private final String mSstLocation;
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;

    NativeContextIndex(long theNativeAddress, String theSstLocation, long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mSstLocation = theSstLocation;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public long count(ContextCount theContextCount, Txn theTxn) {
        // Only the context component of the element reaches native code; any other data in the
        // ContextCount is ignored here.
        return count(nativeAddress,
                     theTxn.beginTimestamp(),
                     theContextCount.getContext());
    }

    @Override
    public DirectCountVacuumer openVacuum() {
        // The returned id identifies the native vacuum run; the DirectCountVacuumer wrapping it is
        // closed by the caller.
        final long vacuumId = vacuumInternal(nativeAddress);
        return new DirectCountVacuumer(vacuumId);
    }


    @Override
    public boolean contains(ContextCount theContextCount, Txn txn) {
        return contains(nativeAddress, txn.beginTimestamp(), theContextCount.getContext());
    }

    @Override
    public NativeReader<ContextCount> newReader(final ContextCount start,
                                                final ContextCount end,
                                                final Txn theTxn,
                                                NativeReaderOptions nro) throws IOException {
        final long readerHandle;
        // A null bound leaves that side open. No bounds gives a full reader, only end a head
        // reader, only start a tail reader, and both a bounded reader. For example, start context
        // 3 and end null calls newTailReader with context 3.
        if (start == null) {
            if (end == null) {
                readerHandle = newReaderInternal(nativeAddress,
                                                 theTxn.beginTimestamp(),
                                                 nro.nativeAddress());
            }
            else {
                readerHandle = newHeadReader(nativeAddress,
                                             theTxn.beginTimestamp(),
                                             nro.nativeAddress(),
                                             end.getContext());
            }
        }
        else {
            if (end == null) {
                readerHandle = newTailReader(nativeAddress,
                                             theTxn.beginTimestamp(),
                                             nro.nativeAddress(),
                                             start.getContext());
            }
            else {
                readerHandle = newReaderInternal(nativeAddress,
                                                 theTxn.beginTimestamp(),
                                                 nro.nativeAddress(),
                                                 start.getContext(),
                                                 end.getContext());
            }
        }

        // The start element is passed to the reader, while end is used only when opening the
        // native handle.
        return new DirectContextReader(readerHandle, start, nro);
    }


    @Override
    public long estimatedSize() throws IOException {
        // The estimate needs no transaction, unlike size.
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(boolean wait) {
        compactInternal(nativeAddress, wait);
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }


    @Override
    public NativeSstContextIndexWriter newSstIndexWriter(Txn theTxn, long theSstChunkSize) throws IOException {
        // The writer is tied to this index's native address and to the given transaction and chunk
        // size.
        return new NativeSstContextIndexWriter(mSstLocation,
                                               nativeAddress,
                                               theTxn,
                                               mRocksDbAddress,
                                               mNativeDatabase,
                                               theSstChunkSize);
    }

    /**
     * Left empty, so disposal makes no native call from this class.
     */
    @Override
    protected void disposeInternal() {

    }

    private native boolean contains(long address,
                                    long timestamp,
                                    long context);

    private native long count(long address, long timestamp,
                              long context);

    private native long newReaderInternal(long address, long timestamp,
                                          long readerOptionsAddress) throws IOException;

    private native long newHeadReader(long address, long timestamp,
                                      long readerOptionsAddress,
                                      long context) throws IOException;

    private native long newTailReader(long address, long timestamp,
                                      long readerOptionsAddress,
                                      long context) throws IOException;

    /**
     * This overload of newReaderInternal takes both start and end contexts.
     */
    private native long newReaderInternal(long address,
                                          long timestamp,
                                          long readerOptionsAddress,
                                          long startContext,
                                          long endContext)
            throws IOException;

    private native long estimateSize(long address) throws IOException;

    private native long size(long address, long timestamp) throws IOException;

    private native void compactInternal(long address, boolean wait);

    private native long vacuumInternal(long address);

    private native void flushInternal(long address);
}
