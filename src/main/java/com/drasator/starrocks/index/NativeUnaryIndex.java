/*
 * Exposes a unary count index that lives in native memory. Each query, reader, vacuum, compaction
 * or flush call passes the stored native address across JNI, and calls tied to a transaction send
 * only its begin timestamp. Keys are flattened to their x and context longs, so UnaryCount objects
 * never cross the boundary. Readers and vacuumers wrap the long handles that native calls return.
 * SST writers are built from the location, database address and database captured at construction.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.UnaryCount;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

/**
 * JNI bridge for a unary index
 */
public class NativeUnaryIndex extends ThreadSafeNativeObject
        implements NativeCountIndex<UnaryCount> {
    /**
     * The order of this index
     */
    private final UnaryOrder mSortOrder;

    /**
     * Handed unchanged, with mRocksDbAddress and mNativeDatabase, to every writer built by
     * newSstIndexWriter; nothing else in this class reads these three fields.
     */
    private final String mSstLocation;

    private final long mRocksDbAddress;

    private final NativeDatabase mNativeDatabase;

    /**
     * Only stores references; the native address given to super is the one passed as the first
     * argument of every native call below.
     */
    NativeUnaryIndex(long theNativeAddress, UnaryOrder theSortOrder, String theSstLocation,
                     long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);

        this.mSortOrder = theSortOrder;
        this.mSstLocation = theSstLocation;
        this.mRocksDbAddress = theRocksDbAddress;
        this.mNativeDatabase = theNativeDatabase;
    }

    /**
     * Return the count stored in this index for the given key.
     *
     * @param theTxn the MVCC transaction this index was opened to read against
     * @return the number of elements counted against this value, and txn
     */
    @Override
    public long count(UnaryCount theUnaryCount, Txn theTxn) {
        // The transaction is reduced to its begin timestamp and the key to its x and context, the
        // same encoding contains uses, so both send identical arguments for the same key and
        // transaction.
        return count(nativeAddress,
                theTxn.beginTimestamp(),
                theUnaryCount.getX(),
                theUnaryCount.getContext());
    }

    @Override
    public DirectCountVacuumer openVacuum() {
        // The long returned by the native call is treated as a vacuumer handle and wrapped
        // directly; no Java-side field records it.
        long vacuumId = vacuumInternal(nativeAddress);
        return new DirectCountVacuumer(vacuumId);
    }

    /**
     * Returns true if this index already contains the provided key
     */
    @Override
    public boolean contains(UnaryCount theUnaryCount, Txn txn) {
        return contains(nativeAddress,
                txn.beginTimestamp(),
                theUnaryCount.getX(),
                theUnaryCount.getContext());
    }

    /**
     * Create a new reader for this index. Allows range parsing within the known bounds. Null
     * entries indicate an unbounded side, eg null/null returns every value, null/A reads the head to
     * A, and A/null reads the tail starting from A.
     *
     */
    @Override
    public NativeReader<UnaryCount> newReader(final UnaryCount theFirst, final UnaryCount theLast,
                                              final Txn theTxn, NativeReaderOptions theReaderOptions) throws IOException {
        // Four cases pick a native entry point: no bounds uses the three-argument
        // newReaderInternal, only theLast uses newHeadReader, only theFirst uses newTailReader,
        // and both bounds use the seven-argument overload. For example, theFirst null and theLast
        // with x 7 and context 2 calls newHeadReader with 7 and 2 as its last two arguments.
        long readerId;
        if (theFirst == null) {
            if (theLast == null) {
                readerId = newReaderInternal(nativeAddress,
                        theTxn.beginTimestamp(),
                        theReaderOptions.nativeAddress());
            } else {
                readerId = newHeadReader(nativeAddress,
                        theTxn.beginTimestamp(),
                        theReaderOptions.nativeAddress(),
                        theLast.getX(),
                        theLast.getContext());
            }
        } else if (theLast == null) {
            readerId = newTailReader(nativeAddress,
                    theTxn.beginTimestamp(),
                    theReaderOptions.nativeAddress(),
                    theFirst.getX(),
                    theFirst.getContext());

        } else {
            readerId = newReaderInternal(nativeAddress,
                    theTxn.beginTimestamp(),
                    theReaderOptions.nativeAddress(),
                    theFirst.getX(),
                    theFirst.getContext(),
                    theLast.getX(),
                    theLast.getContext());
        }

        // theFirst is passed through even when null, as it is for head and unbounded readers, and
        // the same reader options go to the reader.
        return new DirectUnaryReader(readerId, mSortOrder, theFirst, theReaderOptions);
    }

    @Override
    public NativeSstUnaryIndexWriter newSstIndexWriter(final Txn theTxn, final long theSstChunkSize) throws IOException {
        // Each call creates a new writer; the transaction and chunk size come from the caller,
        // everything else from this index's construction.
        return new NativeSstUnaryIndexWriter(mSstLocation,
                                         nativeAddress,
                                         theTxn,
                                         mRocksDbAddress,
                                         mNativeDatabase,
                                         theSstChunkSize);
    }

    @Override
    public long estimatedSize() throws IOException {
        // Unlike size, no transaction is passed, so this estimate is not tied to any begin
        // timestamp.
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(final boolean theWait) {
        compactInternal(nativeAddress, theWait);
    }

    public UnaryOrder order() {
        return mSortOrder;
    }

    /**
     * No native dispose call is made for this index's address.
     */
    @Override
    protected void disposeInternal() {
        // Nothing to release here
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    /**
     * Every native key argument pair is x then context, matching the UnaryCount getters used at
     * the call sites, and every timestamp argument is a transaction's beginTimestamp().
     */
    private native boolean contains(long indexAddress, long beginTimestamp, long x, long context);

    private native long count(long indexAddress, long beginTimestamp, long x, long context);

    private native long newReaderInternal(long indexAddress, long beginTimestamp,
                                      long readerOptionsAddress) throws IOException;

    private native long newHeadReader(long indexAddress, long beginTimestamp,
                                  long readerOptionsAddress, long x, long context) throws IOException;

    private native long newTailReader(long indexAddress, long beginTimestamp,
                                  long readerOptionsAddress, long x, long context) throws IOException;

    private native long newReaderInternal(long indexAddress, long beginTimestamp,
                                      long readerOptionsAddress, long firstX, long firstContext,
                                      long lastX, long lastContext) throws IOException;

    private native long estimateSize(long indexAddress) throws IOException;

    private native long size(long indexAddress, long beginTimestamp) throws IOException;

    private native void compactInternal(long indexAddress, boolean wait);

    private native long vacuumInternal(long address);

    private native void flushInternal(long address);
}
