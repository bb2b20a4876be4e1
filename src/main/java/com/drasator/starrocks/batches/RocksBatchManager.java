/*
 * Wraps one native write batch bound to a key-value store, and the store's own column family
 * serves as the default target. Callers stage entries with the add methods, apply them with write,
 * and release the native batch with dispose. The static factory picks a concurrent or a default
 * batch. lookUp reads a segment-aligned value through a native call on the default family.
 */
package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.Utils;
import com.drasator.starrocks.batches.impl.ConcurrentRocksBatch;
import com.drasator.starrocks.batches.impl.DefaultRocksBatch;

public class RocksBatchManager implements Disposable {

    protected final boolean mIsBulkMode;
    private final boolean mIsConcurrent;
    protected final RocksBatch mRocksBatch;
    protected final NativeColumnFamily mDefaultCF;


    /**
     * Builds a batch without a manager, taking the database and kernel addresses from the store.
     * theIsConcurrent chooses ConcurrentRocksBatch, otherwise DefaultRocksBatch.
     */
    public static RocksBatch createBatch(final int theSize,
                                         final NativeKVStore theNativeKVStore,
                                         boolean theIsConcurrent,
                                         boolean theIsBulkMode){
        return theIsConcurrent ?
               getConcurrentBatch(theSize, theNativeKVStore.dbAddress(), theNativeKVStore.starrocksKernelAddress(), theIsBulkMode) :
               getBatch(theSize, theNativeKVStore.dbAddress(), theNativeKVStore.starrocksKernelAddress(), theIsBulkMode);
    }

    public RocksBatchManager(final int theSize,
                             final NativeKVStore theNativeKVStore,
                             boolean theIsConcurrent,
                             boolean theIsBulkMode) {
        mIsConcurrent = theIsConcurrent;
        mRocksBatch = createBatch(theSize, theNativeKVStore, theIsConcurrent, theIsBulkMode);
        // The store doubles as the default column family, so the default add methods and lookUp
        // address the same database the batch was built for.
        mDefaultCF = theNativeKVStore;
        mIsBulkMode = theIsBulkMode;
        Disposables.markCreated(this);
    }

    /**
     * Defaults to a concurrent batch, so getByteWriter always throws for managers built through
     * this constructor or the next one.
     */
    public RocksBatchManager(final int theSize,
                             final NativeKVStore theNativeKVStore,
                             boolean theIsBulkMode) {
        this(theSize, theNativeKVStore, true, theIsBulkMode);
    }

    /**
     * Builds a concurrent batch with bulk mode off.
     */
    public RocksBatchManager(final int theSize,
                             final NativeKVStore theNativeKVStore) {
        this(theSize, theNativeKVStore, true, false);
    }

    public void write() {
        mRocksBatch.write();
    }

    /**
     * Records the release with Disposables, then hands disposal to the batch. The method is final,
     * so subclasses cannot skip either step.
     */
    @Override
    public final void dispose() {
        Disposables.markReleased(this);
        mRocksBatch.dispose();
    }

    public NativeColumnFamily defaultCF() {
        return mDefaultCF;
    }


    /**
     * The element writer is offered only for a non-concurrent batch, and it always targets the
     * default column family.
     */
    public BatchElementWriter getByteWriter() {
        if (mIsConcurrent) {
            throw new UnsupportedOperationException("Unsupported for concurrent batch");
        }
        return mRocksBatch.getElementsWriter(mDefaultCF);
    }

    private static RocksBatch getBatch(final int theSize,
                                       final long theDbHandle,
                                       final long theStarrocksKernelAddress, boolean theIsBulkMode) {
        return new DefaultRocksBatch(theSize,  theDbHandle,  theStarrocksKernelAddress, theIsBulkMode);
    }

    private static RocksBatch getConcurrentBatch(final int theSize,
                                                 final long theDbHandle,
                                                 final long theStarrocksKernelAddress, boolean theIsBulkMode) {
        return new ConcurrentRocksBatch(theSize, theDbHandle, theStarrocksKernelAddress, theIsBulkMode);
    }

    /**
     * Appends to the default column family. Passing the lengths lets a caller hand in arrays
     * longer than the data.
     */
    public void add(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        mRocksBatch.append(mDefaultCF, theKey, theKeyLength, theValue, theValueLength);
    }

    /**
     * Uses the full length of both arrays, so a null key or value fails here with a
     * NullPointerException.
     */
    public void add(NativeColumnFamily cf, byte[] theKey, byte[] theValue) {
        mRocksBatch.append(cf, theKey, theKey.length, theValue, theValue.length);
    }

    /**
     * Passes the long key to the batch unchanged. Unlike lookUp, no byte-order conversion is done
     * here.
     */
    public void addBELong(NativeColumnFamily cf, long theKey, byte[] theValue, int theValueLength) {
        mRocksBatch.append(cf, theKey, theValue, theValueLength);
    }

    /**
     * Computes the key of the segment holding theOffset, counting segments from theMinOffset. With
     * theMinOffset 100, theSegmentSize 64 and theOffset 300, (300-100)%64 is 8, so the key is 292.
     * That key is converted to big-endian order. The raw offset, segment size and minimum go to
     * the native side alongside it, together with the caller's value array and length.
     */
    public boolean lookUp(final long theOffset, final int theSegmentSize, final byte[] theValue, final int theValueLength, final int theMinOffset){
        // key is the start of the segment containing theOffset
        return lookUp(mDefaultCF.dbAddress(),
            mDefaultCF.nativeAddress(),
            Utils.toBigEndian(theOffset - ((theOffset - theMinOffset) % theSegmentSize)),
            theOffset,
            theSegmentSize,
            theValue,
            theValueLength,
            theMinOffset);
    }

    /**
     * Native lookup using the default family's database and column family addresses. Its boolean
     * result is returned to the caller unchanged.
     */
    private native boolean lookUp(final long theDbAddress,
                                  final long theColumnFamilyAddress,
                                  final long theKey,
                                  final long theOffset,
                                  final int theSegmentSize,
                                  final byte[] theValue,
                                  final int theValueLength, final int theMinOffset);
}
