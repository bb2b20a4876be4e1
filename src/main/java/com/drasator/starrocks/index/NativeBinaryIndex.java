/*
 * Wraps a native binary count index, forwarding each query, size lookup and reader request to a
 * native method together with the transaction's begin timestamp. Binary counts are passed to
 * native code unpacked as separate x, y and context longs. Readers come from one of four native
 * entry points, chosen by which range bounds are given, and are wrapped in a DirectBinaryReader
 * that carries the index's sort order. SST writers are built from the stored SST location, RocksDB
 * address and owning database.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeBinaryIndex extends ThreadSafeNativeObject implements NativeCountIndex<BinaryCount> {

    /**
     * The sort order is handed to every reader created here and is returned by order().
     */
    private final BinaryOrder mSortOrder;
    /**
     * The SST location, RocksDB address and database are not used by queries; they are only passed
     * on to each new SST index writer.
     */
    private final String mSstLocation;
    private final long mRocksDbAddress;

    private final NativeDatabase mNativeDatabase;


    NativeBinaryIndex(long theNativeAddress, BinaryOrder theSortOrder, String theSstLocation, long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mSortOrder = theSortOrder;
        mSstLocation = theSstLocation;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public long count(BinaryCount theBinaryCount, Txn theTxn) {
        return count(nativeAddress,
                     theTxn.beginTimestamp(),
                     theBinaryCount.getX(),
                     theBinaryCount.getY(),
                     theBinaryCount.getContext());
    }

    @Override
    public DirectCountVacuumer openVacuum() {
        // The native call returns an id for the vacuum run, which the vacuumer wraps; callers
        // close the vacuumer when done, as NativeDatabaseVacuum does with try-with-resources.
        final long vacuumId = vacuumInternal(nativeAddress);
        return new DirectCountVacuumer(vacuumId);
    }

    @Override
    public boolean contains(BinaryCount theBinaryCount, Txn txn) {
        return contains(nativeAddress,
                        txn.beginTimestamp(),
                        theBinaryCount.getX(),
                        theBinaryCount.getY(),
                        theBinaryCount.getContext());
    }

    @Override
    public NativeReader<BinaryCount> newReader(final BinaryCount start, final BinaryCount end,
                                               final Txn theTxn, NativeReaderOptions nro)
            throws IOException {
        final long readerHandle;

        // A null bound means that side is open. No bounds gives a full reader, only an end gives a
        // head reader up to it, only a start gives a tail reader from it, and both give a bounded
        // reader. For example, start null and end (5, 7, 1) calls newHeadReader with x 5, y 7,
        // context 1.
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
                                             end.getX(),
                                             end.getY(),
                                             end.getContext());
            }
        }
        else {
            if (end == null) {
                readerHandle = newTailReader(nativeAddress,
                                             theTxn.beginTimestamp(),
                                             nro.nativeAddress(),
                                             start.getX(),
                                             start.getY(),
                                             start.getContext());
            }
            else {
                readerHandle = newReaderInternal(nativeAddress,
                                                 theTxn.beginTimestamp(),
                                                 nro.nativeAddress(),
                                                 start.getX(),
                                                 start.getY(),
                                                 start.getContext(),
                                                 end.getX(),
                                                 end.getY(),
                                                 end.getContext());
            }
        }

        // The start element also goes to the reader along with the sort order; the end bound is
        // used only when opening the native handle.
        return new DirectBinaryReader(readerHandle, mSortOrder, start, nro);
    }

    @Override
    public NativeSstBinaryIndexWriter newSstIndexWriter(Txn theTxn, long theSstChunkSize) throws IOException {
        // The writer receives this index's native address and the transaction, so written data
        // targets this index.
        return new NativeSstBinaryIndexWriter(mSstLocation,
                                              nativeAddress,
                                              theTxn,
                                              mRocksDbAddress,
                                              mNativeDatabase,
                                              theSstChunkSize);
    }

    public BinaryOrder order() {
        return mSortOrder;
    }

    @Override
    public long estimatedSize() throws IOException {
        // Unlike size, the estimate takes no transaction timestamp.
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(boolean wait) {
        // The wait flag is passed unchanged to native compaction.
        compactInternal(nativeAddress, wait);
    }


    /**
     * Left empty, so disposal makes no native call from this class.
     */
    @Override
    protected void disposeInternal() {

    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    private native boolean contains(long address,
                                    long timestamp,
                                    long x,
                                    long y,
                                    long context);

    private native long count(long address, long timestamp,
                              long x, long y, long context);

    private native long newReaderInternal(long address, long timestamp,
                                          long readerOptionsAddress) throws IOException;

    private native long newHeadReader(long address, long timestamp,
                                      long readerOptionsAddress, long x, long y,
                                      long context) throws IOException;

    private native long newTailReader(long address, long timestamp,
                                      long readerOptionsAddress, long x, long y,
                                      long context) throws IOException;

    /**
     * This overload of newReaderInternal takes both bounds and is told apart from the unbounded
     * one by its parameter list.
     */
    private native long newReaderInternal(long address, long timestamp,
                                          long readerOptionsAddress, long startX, long startY,
                                          long startContext, long endX, long endY, long endContext) throws IOException;

    private native long estimateSize(long address) throws IOException;

    private native long size(long address, long timestamp) throws IOException;

    private native void compactInternal(long address, boolean wait);

    private native long vacuumInternal(long address);

    private native void flushInternal(long address);
}
