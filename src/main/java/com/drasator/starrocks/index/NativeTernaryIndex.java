/*
 * Java handle for one ordering of a native ternary quad index. Membership checks, range readers,
 * sizes, compaction and flushing all delegate to native calls on the stored address, passing a
 * transaction's begin timestamp where reads depend on it. The class also builds SST writers, dump
 * readers and vacuum calls over the same native index. It passes on the SST location, database
 * address and NativeDatabase it was created with, and hands its TernaryOrder to every reader it
 * returns.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeTernaryIndex extends ThreadSafeNativeObject implements NativeIndex<Quad> {
    private final TernaryOrder mOrder;
    /**
     * mSstLocation, mRocksDbAddress and mNativeDatabase are used here only to construct SST
     * writers.
     */
    private final String mSstLocation;
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;


    NativeTernaryIndex(TernaryOrder theOrder, long theNativeAddress, String theSstLocation, long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mOrder = theOrder;
        mSstLocation = theSstLocation;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public boolean contains(Quad q, Txn txn) {
        // Only the begin timestamp of the transaction and the quad's four longs reach native code;
        // the Txn object itself does not.
        return contains(nativeAddress, txn.beginTimestamp(), q.getX(), q.getY(), q.getZ(), q.getContext());
    }

    /**
     * Opens a cursor between the {@code start} and {@code end} elements, either of which may be null,
     * with the given txn and reader options.
     *
     * @param start        key to start the cursor position
     * @param end          key to end the cursor position
     * @param thisTxn      transaction whose begin timestamp is read at
     * @param readerOptions options of the reader
     */
    @Override
    public NativeReader<Quad> newReader(Quad start, Quad end, Txn thisTxn, NativeReaderOptions readerOptions) throws IOException{
        long readerHandle;
        // The case is chosen by which bounds are null. Both null opens an unbounded reader, only
        // end opens a head reader, only start opens a tail reader, and both set opens a bounded
        // range. Each case passes the bound's four fields as longs.
        if(start == null) {
            if(end == null){
                readerHandle = newReaderInternal(nativeAddress, thisTxn.beginTimestamp(), readerOptions.nativeAddress());
            }else{
                readerHandle = newHeadReader(nativeAddress, thisTxn.beginTimestamp(), readerOptions.nativeAddress(), end.getX(), end.getY(), end.getZ(), end.getContext());
            }
        }else{
            if(end == null){
                readerHandle = newTailReader(nativeAddress, thisTxn.beginTimestamp(), readerOptions.nativeAddress(), start.getX(), start.getY(), start.getZ(), start.getContext());
            }else{
                readerHandle = newReaderInternal(nativeAddress, thisTxn.beginTimestamp(), readerOptions.nativeAddress(), start.getX(), start.getY(), start.getZ(), start.getContext(), end.getX(), end.getY(), end.getZ(), end.getContext());
            }
        }
        
        // The start key, possibly null, and the index order go to the reader along with the native
        // reader handle.
        return new DirectTernaryReader(start, readerHandle, readerOptions, mOrder);
    }

    public TernaryOrder order() {
        return mOrder;
    }

    @Override
    public long estimatedSize() throws IOException {
        // Takes no transaction, unlike size, which counts at the transaction's begin timestamp.
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(boolean wait) {
        // The wait flag is passed to native code unchanged.
        compactInternal(nativeAddress, wait);
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, long theSstChunkSize) throws IOException {
        // Each call creates a new writer over this index's native address, bound to the given
        // transaction and chunk size.
        return new NativeSstTernaryIndexWriter(mSstLocation, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize);
    }

    /**
     * This override frees nothing on the Java side.
     */
    @Override
    protected void disposeInternal() {
    }

    public NativeTernaryIndexDumpReader databaseDump(NativeReaderOptions nro) throws IOException {
        long dumpAddr = newDumpInternal(nativeAddress, nro.nativeAddress());
        // The start and end arguments are null, so the dump reader gets no key bounds from Java.
        return new NativeTernaryIndexDumpReader(null, null, dumpAddr, nro, mOrder);
    }

    public TernaryLineageDiagnostics diagnostics(Txn theMat, int sampleSize) throws IOException {
        // Delegates to TernaryLineageDiagnostics with this index and the sample size.
        return TernaryLineageDiagnostics.compute(theMat, this, sampleSize);
    }

    public void directVacuum(NativeReaderOptions nro, NativeWriterOptions nwo) throws IOException {
        // Both option objects are disposed whether or not the native vacuum throws, so the caller
        // gives them up for this single call.
        try {
            directVacuumInternal(nativeAddress, nro.nativeAddress(), nwo.nativeAddress());
        } finally {
            nro.dispose();
            nwo.dispose();
        }
    }

    private native boolean contains(long theNativeAddress, long theTimestamp, long x, long y, long z, long context);

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress) throws IOException;

    private native long newHeadReader(long theNativeAddress, long theTimestamp, long theReaderAddress, long x, long y, long z, long context) throws IOException;
    private native long newTailReader(long theNativeAddress, long theTimestamp, long theReaderAddress, long x, long y, long z, long context) throws IOException;

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext) throws IOException;

    private native long estimateSize(long theNativeAddress) throws IOException;

    private native long size(long theNativeAddress, long theTimestamp) throws IOException;

    private native void compactInternal(long theNativeAddress, boolean theWait);

    private native void flushInternal(long theNativeAddress);

    private native void directVacuumInternal(long theNativeAddress, long theOptionsAddress, long theWriterOptionsAddress);

    private native long newDumpInternal(long theNativeAddress, long theOptionsAddress) throws IOException;
}
