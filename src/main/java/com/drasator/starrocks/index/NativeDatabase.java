/*
 * Wraps a native database handle in Java. It lazily opens and caches ternary, binary, unary and
 * context index wrappers, and it exposes key-value stores for dictionary, value, statistics and
 * equality data. It also runs whole-database vacuum, dictionary vacuum, compaction and statistics
 * collection. Builder creates the object, then injects the eight NativeKVStore wrappers and the
 * validity flag; disposeInternal dereferences every one of those stores. Concurrent callers share
 * one wrapper through putIfAbsent, compareAndSet or double-checked locking on this. Dictionary
 * compactions are tracked by an AsyncRocksDBProcessManager, and both awaitCompaction and disposal
 * wait on it.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.drasator.starrocks.AsyncRocksDBProcessManager;
import com.drasator.starrocks.DictionaryVacuum;
import com.drasator.starrocks.NativeDictionaryListener;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.ThreadSafeNativeObject;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.drasator.starrocks.metrics.NativeIndexStatistics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableInt;

public class NativeDatabase extends ThreadSafeNativeObject {

    /**
     * Timeout passed to the process manager's await during disposal, in whatever unit that await
     * uses.
     */
    private static final int AWAIT_TERMINATION_TIMEOUT = 10000;
    /**
     * Timeout used by awaitCompaction, in the same unit as AWAIT_TERMINATION_TIMEOUT and far
     * longer than it.
     */
    private static final int AWAIT_COMPACTION_TIMEOUT = 36000000;

    /**
     * Sort-order sets loaded on first request. They are volatile so the unlocked first read in
     * ternaryOrders, binaryOrders and unaryOrders sees a fully built set.
     */
    private volatile Set<TernaryOrder> mTernaryOrders;
    private volatile Set<BinaryOrder> mBinaryOrders;
    private volatile Set<UnaryOrder> mUnaryOrders;


    /**
     * Holds at most one wrapper per order, sized to the enum. disposeInternal disposes the entries
     * and clears the map only after the native database itself is disposed.
     */
    private final ConcurrentHashMap<TernaryOrder, NativeTernaryIndex> ternaryIndexCache = new
            ConcurrentHashMap<>(TernaryOrder.values().length);

    private final ConcurrentHashMap<BinaryOrder, NativeBinaryIndex> binaryIndexCache = new ConcurrentHashMap<>
            (BinaryOrder.values().length);

    private final ConcurrentHashMap<UnaryOrder, NativeUnaryIndex> unaryIndexCache = new ConcurrentHashMap<>
            (UnaryOrder.values().length);

    /**
     * Holds the context index wrapper once contextIndex or hasContextIndex creates one; it stays
     * null until then.
     */
    private final AtomicReference<NativeContextIndex> ctxRef = new AtomicReference<>(null);

    /**
     * Java copy of the validity flag. setDatabaseValid writes both this copy and the native flag,
     * while isDatabaseValid() reads only this copy.
     */
    private boolean mIsDatabaseValid;

    private long mStarrocksKernelAddress;

    private final byte mCompression;

    private volatile String dbName;

    private final String mSstLocation;

    private final long mRocksDbAddress;

    /**
     * Each store is null until Builder.build injects it, so a database built directly with the
     * constructor has none.
     */
    private volatile NativeKVStore mDictCf;

    private volatile NativeKVStore mValueCf;

    private volatile NativeKVStore mStatCharSetCf;

    private volatile NativeKVStore mStatPropSetCf;

    private volatile NativeKVStore mStatObjSetCf;

    private volatile NativeKVStore mStatTxCf;

    private volatile NativeKVStore mEqualityTxCf;

    private volatile NativeKVStore mEqualityIndexCf;

    /**
     * Built with the same process manager as dictionary compaction, so disposal's single await
     * covers both kinds of work.
     */
    private final StatisticVacuumingManager mStatisticVacuumingManager;

    private final AsyncRocksDBProcessManager mAsyncRocksDBProcessManager;

    /**
     * Last vacuum submitted. It is read and replaced only inside synchronized(this) in vacuum.
     */
    private Future<Void> vacuumTask;

    /**
     * Records the native handles and creates the two managers; it does not set the key-value
     * stores or the validity flag.
     */
    public NativeDatabase (long theStarrocksKernelAddress,
                           long theRocksAddress,
                           long theNativeAddress,
                           String theSstLocation,
                           byte theCompression) {
        super(theNativeAddress);
        this.mCompression = theCompression;
        mSstLocation = theSstLocation;
        mRocksDbAddress = theRocksAddress;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        mAsyncRocksDBProcessManager = new AsyncRocksDBProcessManager();
        mStatisticVacuumingManager = new StatisticVacuumingManager(theNativeAddress, mAsyncRocksDBProcessManager);
    }

    /**
     * Run vacuum on this database.
     *
     * @param vacuumTernary vacuum the ternary indexes
     * @param wait wait for the completion of the vacuum process
     * @return a {@link Future} which may block until vacuum is finished.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public Future<Void> vacuum(boolean vacuumTernary, boolean wait) throws ExecutionException, InterruptedException {

        Future<Void> runningVacuum;

        // Under the lock, a vacuum that is still running is returned instead of a second one being
        // started, so its vacuumTernary setting wins over the caller's. A finished or cancelled
        // task is replaced by a new one on the common ForkJoinPool.
        synchronized (this) {
            runningVacuum = vacuumTask;

            if (runningVacuum == null || runningVacuum.isCancelled() || runningVacuum.isDone()) {
                NativeDatabaseVacuum vacuum = new NativeDatabaseVacuum(this, vacuumTernary);
                runningVacuum = vacuumTask = ForkJoinPool.commonPool().submit(vacuum);
            }

        }

        // With wait set, get() blocks and surfaces a failed vacuum as ExecutionException; without
        // it, the caller checks the returned future.
        if (wait) {
            runningVacuum.get();
        }

        return runningVacuum;
    }

    /**
     * Returns the shared wrapper for the order and opens the native handle only on a cache miss.
     * Racing callers may each open a handle, but putIfAbsent keeps the first one, and every loser
     * disposes its own, so all callers get the same instance.
     */
    public NativeIndex<Quad> ternaryIndex(TernaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");

        NativeTernaryIndex aNativeTernaryIndex = ternaryIndexCache.get(sortOrder);

        if (aNativeTernaryIndex == null) {
            final long ternIdxHandle = getTernaryIndex(nativeAddress, sortOrder.nativeOrdinal());

            aNativeTernaryIndex = new NativeTernaryIndex(sortOrder, ternIdxHandle, mSstLocation, mRocksDbAddress, this);

            NativeTernaryIndex aOldNativeTernaryIndex = ternaryIndexCache.putIfAbsent(sortOrder, aNativeTernaryIndex);
            if (aOldNativeTernaryIndex != null) {
                // some other thread beat us to it.
                aNativeTernaryIndex.dispose();
                aNativeTernaryIndex = aOldNativeTernaryIndex;
            }
        }

        return aNativeTernaryIndex;
    }

    /**
     * Same create-then-putIfAbsent scheme as ternaryIndex, applied to binary count indexes.
     */
    public NativeCountIndex<BinaryCount> binaryIndex(BinaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");

        NativeBinaryIndex nidx = binaryIndexCache.get(sortOrder);

        if (nidx == null) {
            final long binIdxHandle = getBinaryIndex(nativeAddress, sortOrder.nativeOrdinal());

            nidx = new NativeBinaryIndex(binIdxHandle, sortOrder, mSstLocation, mRocksDbAddress, this);

            NativeBinaryIndex old = binaryIndexCache.putIfAbsent(sortOrder, nidx);
            if (old != null) {
                nidx.dispose();
                nidx = old;
            }
        }

        return nidx;
    }

    /**
     * Same create-then-putIfAbsent scheme as ternaryIndex, applied to unary count indexes.
     */
    public NativeCountIndex<UnaryCount> unaryIndex(UnaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");

        NativeUnaryIndex nidx = unaryIndexCache.get(sortOrder);

        if (nidx == null) {
            final long unIdxHandle = getUnaryIndex(nativeAddress, sortOrder.nativeOrdinal());

            nidx = new NativeUnaryIndex(unIdxHandle, sortOrder, mSstLocation, mRocksDbAddress, this);

            NativeUnaryIndex old = unaryIndexCache.putIfAbsent(sortOrder, nidx);
            if (old != null) {
                nidx.dispose();
                nidx = old;
            }
        }

        return nidx;
    }

    /**
     * Uses compareAndSet on ctxRef instead of a map; a thread that loses the race disposes its
     * wrapper and returns the winner's.
     */
    public NativeCountIndex<ContextCount> contextIndex() {
        Preconditions.checkArgument(isValid(), "Invalid database handle");

        NativeContextIndex nci = ctxRef.get();

        if (nci == null) {
            final long ctxIdxHandle = getContextIndex(nativeAddress);

            nci = new NativeContextIndex(ctxIdxHandle, mSstLocation, mRocksDbAddress, this);

            if (!ctxRef.compareAndSet(null, nci)) {
                nci.dispose();

                nci = ctxRef.get();
            }
        }

        return nci;
    }

    /**
     * Returns <code>true</code> if this <code>Db</code> instance has a context index
     *
     * @return <code>true</code> if this <code>Db</code> instance has a context index
     */
    boolean hasContextIndex() {
        Preconditions.checkArgument(isValid(), "Invalid database handle");

        NativeContextIndex nci = ctxRef.get();

        if (nci != null) {
            return true;
        }

        // a zero handle means there is no context index
        final long ctxIdxHandle = getContextIndexIfPresent(nativeAddress);

        // When the native side reports an index, a wrapper is cached so later contextIndex calls
        // reuse it. If the CAS loses, the other thread's wrapper stays, this one is disposed, and
        // the answer is still true.
        if (ctxIdxHandle != 0) {
            nci = new NativeContextIndex(ctxIdxHandle, mSstLocation, mRocksDbAddress, this);

            if (!ctxRef.compareAndSet(null, nci)) {
                // Someone already set it before us so cleanup our stuff
                nci.dispose();
            }

            return true;
        }

        return false;
    }

    /**
     * Creates a new NativePipelineWriter that can be used to perform multiple writes within a single
     * transaction.
     *
     * @param txn The transaction to use for the pipeline
     * @param isDelete whether the pipeline deletes
     * @return A new NativePipelineWriter
     */
    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions) {
        // Passes null for both the listener and the cancellation point.
        return newPipeline(txn, isDelete, theOptions, null, null);
    }

    /**
     * Creates a new NativePipelineWriter that can be used to perform multiple writes within a single
     * transaction. An optional listener can be given.
     *
     * @param txn The transaction to use for the pipeline
     * @param isDelete whether the pipeline deletes
     * @param theListener A listener to listen for changes made by this pipeline
     * @return A new NativePipelineWriter
     */
    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions, Consumer<Quad> theListener) {
        return newPipeline(txn, isDelete, theOptions, theListener, null);
    }

    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions, CancellationPoint theCancellationPoint) {
        return newPipeline(txn, isDelete, theOptions, null, theCancellationPoint);
    }

    /**
     * Every overload ends here. The native writer opens at the transaction's begin timestamp with
     * the options' native handle, and the listener and cancellation point may each be null.
     */
    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions, Consumer<Quad> theListener, CancellationPoint theCancellationPoint) {
        long writerHandle = openNewPipeline(nativeAddress, isDelete, txn.beginTimestamp(), theOptions.nativeAddress());

        return NativePipelineWriter.direct(writerHandle, theListener, theCancellationPoint);
    }

    /**
     * Sets the name of this Database instance
     *
     * @param theNewDatabaseName the new name of this Database instance
     */
    public void setName(String theNewDatabaseName) {
        // Sets the cached name before the native one, so name() returns the new value without a
        // native call.
        this.dbName = theNewDatabaseName;
        setName(nativeAddress, theNewDatabaseName);
    }

    public NativeKVStore dictionary() {
        return mDictCf;
    }

    public NativeKVStore valueTable() {
        return mValueCf;
    }

    public NativeKVStore getCharacteristicSetsStore() {
        return mStatCharSetCf;
    }

    public NativeKVStore getPropertyStatisticsStore() {
        return mStatPropSetCf;
    }

    public NativeKVStore getObjectStatisticsStore() {
        return mStatObjSetCf;
    }

    public NativeKVStore getStatTxSet() {
        return mStatTxCf;
    }

    public NativeKVStore getEqualityTxCf() {
        return mEqualityTxCf;
    }

    public NativeKVStore getEqualityIndexCf() {
        return mEqualityIndexCf;
    }

    public StatisticVacuumingManager getStatisticVacuumingManager() {
        return mStatisticVacuumingManager;
    }

    public boolean isDatabaseValid() {
        return mIsDatabaseValid;
    }

    public void setDatabaseValid(boolean theDatabaseValid) {
        mIsDatabaseValid = theDatabaseValid;
        // Uses the static native setter, which Builder.build also reaches when it applies the
        // validity flag.
        setDatabaseValid(nativeAddress(), theDatabaseValid);
    }

    /**
     * The name of the database.
     *
     * @return the name of the database
     */
    public String name() {
        // Double-checked lazy load: the volatile read skips the lock once a name is cached, and a
        // name set by setName is never replaced by a native lookup.
        String name = dbName;

        if (name == null) {
            synchronized (this) {
                if ((name = dbName) == null) {
                    name = dbName = databaseName(nativeAddress);
                }
            }
        }

        return name;
    }

    /**
     * Returns the sort orders which are present in this Database instance
     *
     * @return A Collection of sort orders
     */
    public Set<TernaryOrder> ternaryOrders() {
        // After the first stored load, later calls return the cached set without locking or
        // checking handle validity again.
        Set<TernaryOrder> tOrders = mTernaryOrders;

        if (tOrders == null) {
            synchronized (this) {
                if ((tOrders = mTernaryOrders) == null) {
                    // The validity check runs only on a load, so it is skipped once a set is
                    // cached.
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    final int[] nativeOrders = getStoredTernaryOrders(nativeAddress);
                    final List<TernaryOrder> orders = new ArrayList<>(nativeOrders.length);
                    for (int nOrder : nativeOrders) {
                        orders.add(TernaryOrder.forNativeOrdinal(nOrder));
                    }

                    tOrders = mTernaryOrders = EnumSet.copyOf(orders);
                }
            }
        }

        return tOrders;
    }

    public Set<BinaryOrder> binaryOrders() {
        Set<BinaryOrder> bOrders = mBinaryOrders;

        if (bOrders == null) {
            synchronized (this) {
                if ((bOrders = mBinaryOrders) == null) {
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    final int[] nativeOrders = getStoredBinaryOrders(nativeAddress);
                    // An empty native result returns a new empty set without storing it in
                    // mBinaryOrders, so the next call goes back to the native side.
                    if (nativeOrders.length == 0) {
                        bOrders = EnumSet.noneOf(BinaryOrder.class);
                    } else {
                        final List<BinaryOrder> orders = new ArrayList<>(nativeOrders.length);
                        for (int nOrder : nativeOrders) {
                            orders.add(BinaryOrder.forNativeOrdinal(nOrder));
                        }

                        bOrders = mBinaryOrders = EnumSet.copyOf(orders);
                    }
                }
            }
        }

        return bOrders;
    }

    public Set<UnaryOrder> unaryOrders() {
        Set<UnaryOrder> uOrders = mUnaryOrders;

        if (uOrders == null) {
            synchronized (this) {
                if ((uOrders = mUnaryOrders) == null) {
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    final int[] nativeOrders = getStoredUnaryOrders(nativeAddress);
                    // As in binaryOrders, an empty result is not cached and is fetched again on
                    // the next call.
                    if (nativeOrders.length == 0) {
                        uOrders = EnumSet.noneOf(UnaryOrder.class);
                    } else {
                        final List<UnaryOrder> orders = new ArrayList<>(nativeOrders.length);
                        for (int nOrder : nativeOrders) {
                            orders.add(UnaryOrder.forNativeOrdinal(nOrder));
                        }

                        uOrders = mUnaryOrders = EnumSet.copyOf(orders);
                    }
                }
            }
        }

        return uOrders;
    }

    public NativeDatabaseOptions getOptions() {
        // Builds a new options wrapper around the native options handle on every call.
        return new NativeDatabaseOptions(getOptionsInternal());
    }

    public void awaitCompaction() throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks until the processes tracked by the manager, such as submitted dictionary
        // compactions, finish, or until the compaction timeout passes.
        mAsyncRocksDBProcessManager.await(AWAIT_COMPACTION_TIMEOUT);
    }

    private void submitCompaction(ListeningExecutorService theExecutorService) {
        // Runs native dictionary compaction with its wait flag false as a tracked process on the
        // given executor, so awaitCompaction and disposal can wait on it.
        mAsyncRocksDBProcessManager.submitProcess(theExecutorService, () -> compactDictionary(nativeAddress, false));
    }

    public void singleThreadedVacuumDictionary(ListeningExecutorService theExecutorService,
        Txn theTxn,
        String preservedElements,
        NativeDictionaryListener theListener,
        MutableInt theTotalRecordsCount,
        MutableInt theVacuumedRecordsCount,
        boolean theCompact) {
        // Vacuums the whole dictionary on the calling thread as of the transaction's begin
        // timestamp, keeping preservedElements. It then copies the report counts into the two
        // output holders.
        try (DictionaryVacuum aDictionaryVacuum = new DictionaryVacuum(this, theTxn.beginTimestamp(), preservedElements)) {
            DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();

            aDictionaryVacuum.vacuumAllDictionary(aReport, theListener);

            theTotalRecordsCount.setValue(aReport.getTotalRecordsCount());
            theVacuumedRecordsCount.setValue(aReport.getVacuumedRecordsCount());
        }

        // Compaction is submitted only after the DictionaryVacuum is closed, and this method does
        // not wait for it.
        if (theCompact) {
            submitCompaction(theExecutorService);
        }
    }

    public void multiThreadedVacuumDictionary(ListeningExecutorService theExecutorService,
            Txn theTxn,
            String preservedElements,
            NativeDictionaryListener theListener,
            MutableInt theTotalRecordsCount,
            MutableInt theVacuumedRecordsCount,
            boolean theCompact) {
        // Splits the inclusive dictionary value range into one chunk per available processor. All
        // chunks share one DictionaryVacuum and run on the executor, summing their counts in
        // atomics.
        try (DictionaryVacuum aDictionaryVacuum = new DictionaryVacuum(this, theTxn.beginTimestamp(), preservedElements)) {
            long aFistDictionaryValue = aDictionaryVacuum.fistDictionaryValue();
            long aLastDictionaryValue = aDictionaryVacuum.lastDictionaryValue();

            // Both ends of the range are inclusive, hence the plus one: first 10 and last 109 give
            // a size of 100.
            long aEstimatedDictionarySize = aLastDictionaryValue - aFistDictionaryValue + 1;

            int aNumberOfCores = Runtime.getRuntime().availableProcessors();

            // Guards the divisions below against a zero processor count.
            int aChunksCount = aNumberOfCores == 0 ? 1 : aNumberOfCores;

            List<Future> aFutures = new ArrayList<>(aChunksCount + 1);

            // Integer division: a size of 100 over 8 chunks gives 12, so the chunk tasks cover
            // 10..21, 22..33, and so on up to 94..105.
            long aChunkSize = aEstimatedDictionarySize / aChunksCount;

            AtomicLong aTotalRecordsCount = new AtomicLong(0);
            AtomicLong aVacuumedRecordsCount = new AtomicLong(0);

            for (long aIndex = 0; aIndex < aChunksCount; aIndex++) {
                // Copied into an effectively final local so each lambda sees its own chunk number.
                long aChunkIndex = aIndex;

                aFutures.add(theExecutorService.submit(() -> {
                    DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();

                    long aStart = aFistDictionaryValue + aChunkSize * aChunkIndex;
                    long aEnd = aStart + (aChunkSize - 1);
                    aDictionaryVacuum.vacuumDictionaryChunk(aReport, theListener, aStart, aEnd);

                    aTotalRecordsCount.addAndGet(aReport.getTotalRecordsCount());
                    aVacuumedRecordsCount.addAndGet(aReport.getVacuumedRecordsCount());
                }));
            }

            // Picks up the values left over by the integer division: 100 % 8 = 4, so an extra task
            // covers 106 through the last value, 109.
            if (aEstimatedDictionarySize % aChunksCount > 0) {
                aFutures.add(theExecutorService.submit(() -> {
                    DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();

                    long aStart = aFistDictionaryValue + aChunksCount * aChunkSize;
                    aDictionaryVacuum.vacuumDictionaryChunk(aReport, theListener, aStart, aLastDictionaryValue);

                    aTotalRecordsCount.addAndGet(aReport.getTotalRecordsCount());
                    aVacuumedRecordsCount.addAndGet(aReport.getVacuumedRecordsCount());
                }));

            }

            // Every future is waited on before any error is raised, so no chunk is still using
            // aDictionaryVacuum when try-with-resources closes it. Only the first failure is
            // wrapped and thrown, and the output counts are then left untouched.
            List<Throwable> aThrowables = new ArrayList<>(aChunksCount + 1);
            for (Future aFuture : aFutures) {
                try {
                    aFuture.get();
                } catch (Throwable theE) {
                    aThrowables.add(theE);
                }
            }

            if (aThrowables.size() > 0) {
                throw new RuntimeException(aThrowables.get(0));
            }

            // MutableInt.setValue(Number) stores the atomic's intValue().
            theTotalRecordsCount.setValue(aTotalRecordsCount);
            theVacuumedRecordsCount.setValue(aVacuumedRecordsCount);
        }

        if (theCompact) {
            submitCompaction(theExecutorService);
        }
    }

    /**
     * Collects native handles and settings in any order; build() then creates the database and
     * wires its stores. Any value left unset stays zero, null or false.
     */
    public static class Builder {
        private boolean mIsValid;
        private byte mCompression;
        private long nativeAddress;
        private long rocksDbAddress;
        private long starrocksKernel;
        private String tmpSstLocation;
        private long dictAddress;
        private long valueAddress;
        private long statCharSetCf;
        private long statPropSetCf;
        private long statObjSetCf;
        private long statTxCf;
        private long equalityTxCf;
        private long equalityIndexSetCf;

        /**
         * Reads the name from the native side using the current nativeAddress, so nativeAddress
         * must be set before this is called.
         */
        public String getName() {
            return NativeDatabase.databaseName(nativeAddress);
        }

        public Builder setCompression(byte theCompression) {
            mCompression = theCompression;
            return this;
        }

        public Builder starrocksKernel(long theStarrocksKernel) {
            starrocksKernel = theStarrocksKernel;
            return this;
        }

        public Builder rocksdbAddress(long theRocksDbAddress) {
            rocksDbAddress = theRocksDbAddress;
            return this;
        }

        public Builder tmpSstLocation(String theLocation) {
            tmpSstLocation = theLocation;
            return this;
        }

        public Builder nativeAddress(long theNativeAddress) {
            nativeAddress = theNativeAddress;
            return this;
        }

        public Builder dictionary(long theDictAddress) {
            dictAddress = theDictAddress;
            return this;
        }

        public Builder valueTable(long theValueAddress) {
            valueAddress = theValueAddress;
            return this;
        }

        public Builder setStatCharSet(long theStatCharSetCf) {
            statCharSetCf = theStatCharSetCf;
            return this;
        }

        public Builder setStatPropSet(long theStatPropSetCf) {
            statPropSetCf = theStatPropSetCf;
            return this;
        }

        public Builder setStatObjSet(long theStatObjSetCf) {
            statObjSetCf = theStatObjSetCf;
            return this;
        }

        public Builder setStatTxSet(long theStatTxSetCf) {
            statTxCf = theStatTxSetCf;
            return this;
        }

        public Builder setEqualityTx(long theEqualityTx) {
            equalityTxCf = theEqualityTx;
            return this;
        }

        public Builder setEqualityIndex(long theEqualityIndex) {
            equalityIndexSetCf = theEqualityIndex;
            return this;
        }

        public Builder setValid(boolean theValid) {
            mIsValid = theValid;
            return this;
        }

        public NativeDatabase build() {
            // Each column-family handle becomes a NativeKVStore that shares the RocksDB and kernel
            // addresses and points back at the new database.
            NativeDatabase aNativeDataBase = new NativeDatabase(starrocksKernel, rocksDbAddress, nativeAddress, tmpSstLocation, mCompression);

            NativeKVStore dict = new NativeKVStore(dictAddress, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore value = new NativeKVStore(valueAddress, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore statCharSet = new NativeKVStore(statCharSetCf, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore statPropSet = new NativeKVStore(statPropSetCf, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore statObjSet = new NativeKVStore(statObjSetCf, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore statTx = new NativeKVStore(statTxCf, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore equalityTx = new NativeKVStore(equalityTxCf, rocksDbAddress, starrocksKernel, aNativeDataBase);
            NativeKVStore equalityIndex = new NativeKVStore(equalityIndexSetCf, rocksDbAddress, starrocksKernel, aNativeDataBase);

            aNativeDataBase.setDictCf(dict);
            aNativeDataBase.setValueCf(value);
            aNativeDataBase.setStatCharSet(statCharSet);
            aNativeDataBase.setStatPropSet(statPropSet);
            aNativeDataBase.setStatObjSet(statObjSet);
            aNativeDataBase.setStatTx(statTx);
            aNativeDataBase.setEqualityTx(equalityTx);
            aNativeDataBase.setEqualityIndex(equalityIndex);

            // Validity is set last, which also pushes the flag to the native handle.
            aNativeDataBase.setDatabaseValid(mIsValid);

            return aNativeDataBase;
        }

    }

    public byte getCompression() {
        return mCompression;
    }

    public long getRocksDbAddress() {
        return mRocksDbAddress;
    }

    long getStarrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    public void compactAll() {
        // Calls native compaction directly, so unlike dictionary compaction it is not tracked by
        // the process manager and not awaited by disposal.
        compactAll0(nativeAddress);
    }

    /**
     * Makes two native passes into direct buffers. The summary pass, once parsed, gives each
     * index's compaction block size; the compaction pass then reuses the first buffer when it is
     * large enough.
     */
    public NativeDatabaseStatistics statistics() {
        int tIdxCount = ternaryOrders().size();
        int bIdxCount = binaryOrders().size();
        int unIdxCount = unaryOrders().size();
        boolean aHasCtx = hasContextIndex();

        // Initial buffer: fixed database part plus a fixed-size block per index
        int size = NativeDatabaseStatistics.BASE_NATIVE_SIZE + tIdxCount * 212 + bIdxCount * 212 + unIdxCount * 212 + (aHasCtx ? NativeIndexStatistics.NATIVE_SIZE : 0);

        ByteBuffer dataBuffer = ByteBuffers.allocateDirect(size, ByteOrder.nativeOrder());

        NativeDatabaseStatistics.Builder builder;
        try {
            // get summary data
            getSummaryStatisticsInternal(nativeAddress, dataBuffer);
            builder = NativeDatabaseStatistics.parseSummary(tIdxCount, bIdxCount, unIdxCount, aHasCtx, dataBuffer);

            // Total space the compaction pass needs, summed from the per-index sizes found by the
            // summary parse.
            int compactionSize = builder.allIndexStatistics().stream().mapToInt(NativeIndexStatistics.Builder::nativeSize).sum();

            // we can reuse it
            if (compactionSize <= size) {
                // Rewinds so the compaction pass writes from the start, overwriting summary data
                // that has already been parsed into builder.
                dataBuffer.position(0);
                getCompactionStatisticsInternal(nativeAddress, dataBuffer);
                NativeDatabaseStatistics.parseCompactionDetails(tIdxCount, bIdxCount, unIdxCount, aHasCtx, dataBuffer, builder);
            } else {
                // if the size is not enough allocate a temporary buffer
                ByteBuffer compactionBuffer = ByteBuffers.allocateDirect(compactionSize, ByteOrder.nativeOrder());

                try {
                    getCompactionStatisticsInternal(nativeAddress, compactionBuffer);
                    NativeDatabaseStatistics.parseCompactionDetails(tIdxCount, bIdxCount, unIdxCount, aHasCtx, compactionBuffer, builder);
                } finally {
                    ByteBuffers.freeDirectByteBuffer(compactionBuffer);
                }
            }
        } finally {
            // Both direct buffers are freed explicitly in finally blocks, even when a native call
            // or a parse throws.
            ByteBuffers.freeDirectByteBuffer(dataBuffer);
        }

        return builder.build();
    }

    @Override
    protected void disposeInternal() {
        // Waits first so no tracked compaction or statistic vacuum is still using the native
        // handle. A timeout or failure throws out of disposal before anything is freed.
        awaitStatisticVacuumingFinished();

        // Index wrappers and key-value stores are disposed before the database handle they were
        // opened from.
        ternaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);
        binaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);
        unaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);

        NativeContextIndex nci = ctxRef.get();
        if (nci != null) {
            nci.dispose();
        }

        mDictCf.dispose();
        mValueCf.dispose();
        mStatCharSetCf.dispose();
        mStatPropSetCf.dispose();
        mStatTxCf.dispose();
        mStatObjSetCf.dispose();
        mEqualityTxCf.dispose();
        mEqualityIndexCf.dispose();

        dispose(nativeAddress);

        // The caches are cleared only after everything in them has been disposed.
        ternaryIndexCache.clear();
        binaryIndexCache.clear();
        unaryIndexCache.clear();
    }

    /**
     * Converts the await's checked exceptions through Utilities.rethrow, because disposeInternal
     * declares none.
     */
    private void awaitStatisticVacuumingFinished() {
        try {
            mAsyncRocksDBProcessManager.await(AWAIT_TERMINATION_TIMEOUT);
        } catch (InterruptedException theE) {
            // Restores the interrupt flag before rethrowing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        } catch (ExecutionException | TimeoutException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Private setters called only by Builder.build to inject the stores after construction.
     */
    private void setDictCf(NativeKVStore dictCf) {
        mDictCf = dictCf;
    }

    private void setValueCf(NativeKVStore valueCf) {
        mValueCf = valueCf;
    }

    private void setStatCharSet(NativeKVStore theStatCharSet) {
        mStatCharSetCf = theStatCharSet;
    }

    private void setStatPropSet(NativeKVStore theStatPropSet) {
        mStatPropSetCf = theStatPropSet;
    }

    private void setStatObjSet(NativeKVStore theStatObjSet) {
        mStatObjSetCf = theStatObjSet;
    }

    private void setStatTx(NativeKVStore theStatTx) {
        mStatTxCf = theStatTx;
    }

    private void setEqualityTx(NativeKVStore theEqualityTx) {
        mEqualityTxCf = theEqualityTx;
    }

    private void setEqualityIndex(NativeKVStore theEqualityIndex) {
        mEqualityIndexCf = theEqualityIndex;
    }

    /**
     * Frees the native database; disposeInternal calls it after disposing every wrapper that was
     * opened from it.
     */
    private native void dispose(long theNativeAddress);

    private native void compactDictionary(long theNativeAddress, boolean wait);

    private native void compactAll0(long theNativeAddress);

    /**
     * Each index getter returns a new native handle that the Java wrapper then owns and disposes.
     */
    private native long getTernaryIndex(long theNativeAddress, int theOrder);

    private native long getBinaryIndex(long theNativeAddress, int theOrder);

    private native long getUnaryIndex(long theNativeAddress, int theOrder);

    private native long getContextIndex(long theNativeAddress);

    /**
     * Returns zero when the database has no context index, as opposed to getContextIndex.
     */
    private native long getContextIndexIfPresent(long theNativeAddress);

    private native int[] getStoredTernaryOrders(long theNativeAddress);

    private native int[] getStoredBinaryOrders(long theNativeAddress);

    private native int[] getStoredUnaryOrders(long theNativeAddress);

    /**
     * Static so Builder.getName can call it before any NativeDatabase exists.
     */
    private static native String databaseName(long theNativeAddress);

    static native void setDatabaseValid(long theNativeAddress, boolean isValid);

    static native boolean isDatabaseValid(long theNativeAddress);

    private native long openNewPipeline(long theNativeAddress, boolean isDelete, long theBeginTimestamp, long theOptionsAddress);

    private native long getOptionsInternal();

    /**
     * statistics() sizes the direct buffer before each of these two calls and parses it
     * afterwards.
     */
    private native void getSummaryStatisticsInternal(long theNativeAddress, ByteBuffer theByteBuffer);

    private native void getCompactionStatisticsInternal(long theNativeAddress, ByteBuffer theByteBuffer);

    private native void setName(long dbHandle, String theNewName);
}
