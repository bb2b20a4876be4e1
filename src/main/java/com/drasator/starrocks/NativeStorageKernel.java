/*
 * Runs a native storage kernel through JNI and keeps Java-side managers for the databases it
 * holds. Static setup loads the native library and its logging settings. open() passes a
 * KernelOptions object to native code, frees those options, and asks the returned kernel handle
 * for its transaction store, its database manager and the database handles already on disk. Those
 * handles are grouped by name into one VersionedDatabaseManager per name, kept in a concurrent
 * map. Create, snapshot, drop, rename and vacuum calls are then routed through that map.
 * disposeInternal tears everything down, freeing the kernel handle last.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.Files2;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.drasator.Environment;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableIterator;
import com.drasator.starrocks.encryption.ServerKeyManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseManager;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.VersionedDatabaseManager;
import com.drasator.starrocks.metrics.NativeKernelStatistics;
import com.drasator.starrocks.mvcc.DirectTransactionStore;
import com.drasator.starrocks.mvcc.NativeTransactionStore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the native kernel handle passed to the superclass. It also owns the transaction store, the
 * database manager and every VersionedDatabaseManager built from that handle, and disposeInternal
 * frees all of them.
 */
public class NativeStorageKernel extends ThreadSafeNativeObject {
    private static final Logger LOGGER = LoggerFactory.getLogger(NativeStorageKernel.class);
    /**
     * Folder name that the one-argument open() resolves next to the data directory, as a sibling
     * of it rather than inside it.
     */
    public static final String TMP_SST_DATA_DIR_NAME = "tmp_sst_data";
    public static final String DATA_DIR_NAME = "data";
    /**
     * A single store that open() builds and that every VersionedDatabaseManager shares.
     */
    private final NativeTransactionStore txnStore;
    private final NativeDatabaseManager dbMngr;
    private final String mTmpSstLocation;
    /**
     * Maps each database name to the one manager that holds its versions. Entries are added by
     * open(), createDatabase() and renameDatabase(), and removed by renameDatabase(), vacuum and
     * disposal.
     */
    private final ConcurrentMap<String, VersionedDatabaseManager> dbMngrMap;
    /**
     * Java copy of the data directory. It is the sole input to equals() and hashCode().
     */
    private final String dataDir;
    private final CancellationManager mCancellationManager;
    private final ServerKeyManager mServerKeyManager;

    private static native String getNativeLibVersion();

    // Loads the native library and configures native logging, falling back to a console logger on failure
    static {
        // Loads the library first, because every native method below, including setupLogging,
        // needs it.
        StarrocksUtils.loadLibrary();
        String aStarrocksLogConf = System.getProperty("com.drasator.starrocks.logconf", null);
        String aLoggingConf = null;
        try {
            // Logs each classpath root that the class loader reports, before the configuration is
            // read.
            Enumeration<URL> aResourceRoots = NativeStorageKernel.class.getClassLoader().getResources("");
            while (aResourceRoots.hasMoreElements()) {
                LOGGER.info("--> " + aResourceRoots.nextElement());
            }
            // Without the system property, the bundled log4c.ini is used with ${DRASATOR_HOME}
            // replaced by the server home. With the property set, it is read as a UTF-8 file path.
            if (aStarrocksLogConf == null) {
                String drasatorHome = Environment.getHome();
                try (InputStreamReader aReader = new InputStreamReader(NativeStorageKernel.class.getResourceAsStream("/log4c.ini"))) {
                    String tempConf = IOUtils.toString(aReader);
                    aLoggingConf = tempConf.replace("${DRASATOR_HOME}", drasatorHome);
                }
            } else {
                Path aConfFilePath = Paths.get(aStarrocksLogConf);
                aLoggingConf = Files2.toString(aConfFilePath, StandardCharsets.UTF_8);
            }
        } catch (Throwable aEx) {
            LOGGER.warn("The native logging configuration file failed to load.  We will use a basic console logger. ", aEx);
        }
        // Runs even when loading failed; in that case aLoggingConf is still null and null is
        // passed to the native side.
        initializeLogging(aLoggingConf);
    }

    /**
     * Reachable only through open(), which has already extracted every handle and built the
     * database map passed in here.
     */
    private NativeStorageKernel(long theNativeAddress, NativeTransactionStore theTxnStore, NativeDatabaseManager theDbMngr, ConcurrentMap<String, VersionedDatabaseManager> theDbMngrMap, String theTmpSstLocation, String theDataDir, CancellationManager theCancellationManager) {
        super(theNativeAddress);
        // Checked only when assertions are enabled; otherwise a null directory fails later, in
        // equals() or hashCode().
        assert theDataDir != null : "No Data dir specified!";
        this.dbMngr = theDbMngr;
        this.dataDir = theDataDir;
        this.txnStore = theTxnStore;
        this.dbMngrMap = theDbMngrMap;
        this.mTmpSstLocation = theTmpSstLocation;
        this.mCancellationManager = theCancellationManager;
        // The key manager is given the same native address as the kernel.
        this.mServerKeyManager = new ServerKeyManager(theNativeAddress);
    }

    /**
     * Two kernels are equal when they point at the same data directory, even if their native
     * handles differ.
     */
    @Override
    public boolean equals(Object theO) {
        if (this == theO) {
            return true;
        }
        if (!(theO instanceof NativeStorageKernel)) {
            return false;
        }
        NativeStorageKernel other = (NativeStorageKernel) theO;
        return this.dataDir.equals(other.dataDir);
    }

    @Override
    public int hashCode() {
        return this.dataDir.hashCode();
    }

    /**
     * Allocates a direct buffer of the fixed native struct size in platform byte order, so the
     * native side can fill it in place. The struct is parsed into Java form, and the finally block
     * frees the buffer even when filling or parsing throws.
     */
    public NativeKernelStatistics getStatistics() {
        ByteBuffer buffer = ByteBuffers.allocateDirect(NativeKernelStatistics.NATIVE_SIZE, ByteOrder.nativeOrder());
        try {
            getStatsInternal(this.nativeAddress, buffer);
            return NativeKernelStatistics.parseStruct(buffer);
        } finally {
            ByteBuffers.freeDirectByteBuffer(buffer);
        }
    }

    public static void initializeLogging(String theLogConfig) {
        setupLogging(theLogConfig);
    }

    /**
     * Returns null when no manager holds the name; otherwise the manager decides which snapshot
     * the given transaction sees.
     */
    public NativeDatabase getDatabase(String name, Txn theTxn) throws IOException {
        VersionedDatabaseManager vdb = this.dbMngrMap.get(name);
        if (vdb == null) {
            return null;
        }
        return vdb.getSnapshot(theTxn);
    }

    /**
     * Builds default options and closes them when creation returns or throws.
     */
    public NativeDatabase createDatabase(String name, Txn theTxn) throws IOException {
        try (NativeDatabaseOptions opts = NativeDatabaseOptions.create()) {
            return createDatabase(name, theTxn, opts);
        }
    }

    /**
     * Check-then-putIfAbsent: two threads may both build a manager for a new name. Only one wins
     * the map slot; the other disposes its own manager and uses the winner's. Example: if threads
     * A and B both find "db1" missing and A inserts first, B's putIfAbsent returns A's manager, so
     * B disposes its own and calls createDatabase on A's. Each name therefore keeps a single live
     * manager.
     */
    public NativeDatabase createDatabase(String name, Txn theTxn, NativeDatabaseOptions dbOpts) throws IOException {
        VersionedDatabaseManager vdb = this.dbMngrMap.get(name);
        if (vdb == null) {
            vdb = new VersionedDatabaseManager(name, this.txnStore, this.dbMngr, this.mTmpSstLocation, this.mCancellationManager);
            VersionedDatabaseManager old = this.dbMngrMap.putIfAbsent(name, vdb);
            if (old != null) {
                vdb.dispose();
                vdb = old;
            }
        }
        return vdb.createDatabase(theTxn, dbOpts);
    }

    /**
     * Returns null for an unknown name. The manager stays in the map after dropping; only
     * vacuuming with cleanup removes it, once it reports no remaining versions.
     */
    public TransactionStateListener drop(String theDbName, Txn theTxn) throws IOException {
        VersionedDatabaseManager vdb = this.dbMngrMap.get(theDbName);
        if (vdb == null) {
            return null;
        }
        return vdb.drop(theTxn);
    }

    /**
     * Changes only the native side; the Java map entry for the name is left as it is.
     */
    public void dropDatabaseName(String theDbName) {
        dropDatabaseName(this.nativeAddress, theDbName);
    }

    /**
     * Renames on the native side first, then moves the map entry. The old name must be in the map,
     * because renameAndDispose is called on whatever remove returns. Between the remove and the
     * put, lookups under either name find no manager.
     */
    public void renameDatabase(String theOldDatabaseName, String theNewDatabaseName) {
        renameDatabase(this.nativeAddress, theOldDatabaseName, theNewDatabaseName);
        VersionedDatabaseManager aVersionedDatabaseManager = this.dbMngrMap.remove(theOldDatabaseName);
        VersionedDatabaseManager aNewDBManager = aVersionedDatabaseManager.renameAndDispose(theNewDatabaseName);
        this.dbMngrMap.put(theNewDatabaseName, aNewDBManager);
    }

    @Override
    protected void disposeInternal() {
        LOGGER.debug("Native kernel dispose beginning");
        // Stops native background work first, so those jobs have finished before the objects below
        // are freed.
        cancelAllBackgroundWork(this.nativeAddress);
        // Every per-name manager is disposed before the shared database manager and transaction
        // store it was built with.
        this.dbMngrMap.values().forEach(VersionedDatabaseManager::dispose);
        this.dbMngrMap.clear();
        this.dbMngr.dispose();
        this.txnStore.dispose();
        // The kernel handle goes last, because every handle disposed above was obtained from it.
        nativeDispose(this.nativeAddress);
        LOGGER.info("Native Kernel is fully disposed");
    }

    /**
     * Puts the temporary SST folder next to the data directory: a data directory of
     * /srv/store/data gives /srv/store/tmp_sst_data. The data directory path must have a parent,
     * since getParent() is resolved directly.
     */
    public static NativeStorageKernel open(KernelOptions kernelOpts, CancellationManager theCancellationManager) throws IOException {
        String tmpSstLocation = Paths.get(kernelOpts.getDataDirectory()).getParent().resolve(TMP_SST_DATA_DIR_NAME).toString();
        return open(kernelOpts, tmpSstLocation, theCancellationManager);
    }

    /**
     * The options object is consumed: it is disposed right after the native open, whether that
     * open succeeds or throws, so it cannot be passed to open() twice. Its Java-side dataDir field
     * is still read later, when the kernel is constructed.
     */
    public static NativeStorageKernel open(KernelOptions opts, String tmpSstLocation, CancellationManager theCancellationManager) throws IOException {
        LOGGER.debug("Initializing RocksDB-based storage for all databases");
        Stopwatch aWatch = Stopwatch.createStarted();
        long builderHandle;
        try {
            builderHandle = open(opts.nativeAddress);
        } finally {
            opts.dispose();
        }
        try {
            // All of these handles are obtained from the kernel handle, so they stay valid only as
            // long as it does.
            long rocksDbHandle = getRocksDbHandle(builderHandle);
            long txnStoreHandle = getTxnStorePointer(builderHandle);
            NativeTransactionStore txnStore = new DirectTransactionStore(txnStoreHandle, theCancellationManager);
            long dbMngrHandle = getDatabaseManager(builderHandle);
            NativeDatabaseManager dbMngr = new NativeDatabaseManager(dbMngrHandle, rocksDbHandle, builderHandle);
            // One handle per database known to the native side. Several handles can carry the same
            // name; they are grouped below.
            long[] dbHandles = getOpenDatabases(builderHandle);
            // TreeMap keeps names sorted. Each name's list keeps handles in the order the native
            // side returned them, so that order reaches the VersionedDatabaseManager unchanged.
            Map<String, List<NativeDatabase>> dbMap = new TreeMap<>();
            for (long dbHandle : dbHandles) {
                // Each database is given the temporary SST folder, the shared handle and the
                // kernel handle. Its per-database handles come from the native getters below.
                NativeDatabase.Builder dbBuilder = new NativeDatabase.Builder().tmpSstLocation(tmpSstLocation).nativeAddress(dbHandle);
                dbBuilder.rocksdbAddress(rocksDbHandle);
                dbBuilder.starrocksKernel(builderHandle);
                // The name is read from the builder after its native address is set, and it
                // becomes the grouping key.
                String name = dbBuilder.getName();
                long dictHandle = getDictionaryCf(dbHandle);
                dbBuilder.dictionary(dictHandle);
                long valueHandle = getValueTableCf(dbHandle);
                dbBuilder.valueTable(valueHandle);
                long aStatCharSetCf = getStatCharSetCf(dbHandle);
                dbBuilder.setStatCharSet(aStatCharSetCf);
                long aStatPropSetCf = getStatPropSetCf(dbHandle);
                dbBuilder.setStatPropSet(aStatPropSetCf);
                long aStatObjSetCf = getStatObjSetCf(dbHandle);
                dbBuilder.setStatObjSet(aStatObjSetCf);
                long aStatTxCf = getStatTxCf(dbHandle);
                dbBuilder.setStatTxSet(aStatTxCf);
                long aEqualityIndex = getEqualityIndex(dbHandle);
                dbBuilder.setEqualityIndex(aEqualityIndex);
                long aEqualityTx = getEqualityTx(dbHandle);
                dbBuilder.setEqualityTx(aEqualityTx);
                // The validity flag comes from the native side and is copied into the built
                // database; it is not checked here.
                boolean anIsValid = getIsValid(dbHandle);
                dbBuilder.setValid(anIsValid);
                // Example: handles for "a", "b", "a" give {a=[first a, second a], b=[b]}.
                dbMap.computeIfAbsent(name, k -> new LinkedList<>()).add(dbBuilder.build());
            }
            // Sized for the number of distinct names; one manager is built per name, holding that
            // name's list.
            ConcurrentMap<String, VersionedDatabaseManager> finalDbMap = new ConcurrentHashMap<>(dbMap.size());
            for (Map.Entry<String, List<NativeDatabase>> dbEntry : dbMap.entrySet()) {
                String name = dbEntry.getKey();
                finalDbMap.put(name, new VersionedDatabaseManager(name, txnStore, dbMngr, dbEntry.getValue(), tmpSstLocation, theCancellationManager));
            }
            aWatch.stop();
            // elapsed(SECONDS) truncates, so a start-up of 1.9 seconds logs 1.
            LOGGER.info("Native Kernel initialized in {}", aWatch.elapsed(TimeUnit.SECONDS));
            return new NativeStorageKernel(builderHandle, txnStore, dbMngr, finalDbMap, tmpSstLocation, opts.dataDir, theCancellationManager);
        } catch (Throwable t) {
            nativeDispose(builderHandle);
            Throwables.propagateIfPossible(t, IOException.class);
            return null;
        }
    }

    /**
     * Exposes the same store that every database manager shares.
     */
    public MutableTransactionStore getTransactionStore() {
        return this.txnStore;
    }

    /**
     * Vacuums every manager with the given transaction. A manager reporting zero or fewer
     * remaining versions is removed through the iterator and then disposed, so later lookups no
     * longer find it. The map iterator is weakly consistent, so names added during the loop may or
     * may not be visited.
     */
    public void vacuumAllDatabases(Txn activeTransaction) throws IOException {
        Iterator<Map.Entry<String, VersionedDatabaseManager>> entryIter = this.dbMngrMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, VersionedDatabaseManager> entry = entryIter.next();
            VersionedDatabaseManager aDatabaseManager = entry.getValue();
            int remaining = aDatabaseManager.vacuum(activeTransaction);
            if (remaining <= 0) {
                entryIter.remove();
                aDatabaseManager.dispose();
            }
        }
    }

    /**
     * Keeps an emptied manager in the map.
     */
    public void vacuumDatabase(String dbName, Txn mat) throws IOException {
        vacuumDatabase(dbName, mat, false);
    }

    /**
     * With cleanEmpty set, a manager reporting 0 remaining is removed and disposed, while one
     * reporting 2 stays. An unknown name does nothing.
     */
    public void vacuumDatabase(String dbName, Txn mat, boolean cleanEmpty) throws IOException {
        VersionedDatabaseManager vdb = this.dbMngrMap.get(dbName);
        if (vdb != null) {
            int remaining = vdb.vacuum(mat);
            if (cleanEmpty && remaining <= 0) {
                this.dbMngrMap.remove(dbName);
                vdb.dispose();
            }
        }
    }

    /**
     * For each mapped name, takes the snapshot visible to tx. Names whose snapshot is null are
     * skipped, and the names returned are read from the snapshots rather than from the map keys.
     * getDatabase throws IOException, so the lambda is wrapped with Streams.unchecked to be usable
     * in the stream.
     */
    public Set<String> getNativeDatabaseNames(Txn tx) {
        return this.dbMngrMap.keySet().stream().map(Streams.unchecked(db -> {
            return getDatabase(db, tx);
        })).filter(Objects::nonNull).map(NativeDatabase::name).collect(Collectors.toSet());
    }

    /**
     * Creates the native options for the directory. The returned object is meant to be configured
     * and then passed to open(), which frees it.
     */
    public static KernelOptions newOptions(String dataDir) {
        return new KernelOptions(dataDir, newNativeOptions(dataDir));
    }

    public ServerKeyManager getServerKeyManager() {
        return this.mServerKeyManager;
    }

    /**
     * Returns a native options handle; dispose_options frees it.
     */
    private static native long newNativeOptions(String theDataDir);

    private static native void dispose_options(long theOptions);

    private static native void setMemoryBudgetInternal(long theOptions, long theValue);

    private static native void setMemoryModeInternal(long theOptions, int theMode);

    private static native void setBloomBitsPerKeyInternel(long theOptions, int theValue);

    private static native void setCleanDuplicateDatabasesInternal(long theOptions, boolean theValue);

    private static native void setParallelismInternal(long theOptions, int theValue);

    private static native void setGatherRocksNativeStatisticsInternal(long theOptions, boolean theValue);

    private static native void setNumCfLevelsInternal(long theOptions, int theValue);

    private static native void setBlockSizeInternal(long theOptions, long theValue);

    private static native void setBlockCacheStrictCapacityInternal(long theOptions, boolean theValue);

    private static native void setCacheIndexBlocksInternal(long theOptions, boolean theValue);

    private static native void setDictionaryBlockCacheStrictCapacityInternal(long theOptions, boolean theValue);

    private static native void setDictionaryWriteBufferSizeInternal(long theOptions, long theValue);

    private static native void setCacheDictionaryIndexBlocksInternal(long theOptions, boolean theValue);

    private static native void setTxnBlockCacheStrictCapacityInternal(long theOptions, boolean theValue);

    private static native void setTxnWriteBufferSizeInternal(long theOptions, long theValue);

    private static native void setCacheTxnIndexBlocksInternal(long theOptions, boolean theValue);

    private static native void setMaxWalSizeInternal(long theOptions, long theValue);

    private static native void setServerKeyFilenameInternal(long theOptions, String theFilename);

    private static native void setServerPassPhraseInternal(long theOptions, String thePassPhrase);

    private static native void setProtectedFilenameInternal(long theOptions, String thePropertyName, String theFilename);

    private static native void setInitialMatTimestampInternal(long theOptions, long theValue);

    private static native void setInfoLogLevelInternal(long theOptions, int theValue);

    private static native void setInfoLogMaxSizeInternal(long theOptions, long theValue);

    private static native void setInfoLogKeepNumInternal(long theOptions, int theValue);

    private static native void setStarrocksEnableSnmpInternal(long theOptions, boolean theValue);

    private static native void setEnvOptionsMmapReadsInternal(long theOptions, boolean theValue);

    private static native void setEnvOptionsMmapWritesInternal(long theOptions, boolean theValue);

    private static native void setEnvOptionsDirectReadsInternal(long theOptions, boolean theValue);

    private static native void setEnvOptionsDirectWritesInternal(long theOptions, boolean theValue);

    private static native void setMemoryMemtableWeightsInternal(long theOptions, int theMode, float theWeight);

    private static native void setMemoryBlockCacheWeightsInternal(long theOptions, int theMode, float theWeight);

    private static native void setMemoryDictBlockCacheWeightsInternal(long theOptions, int theMode, float theWeight);

    private static native void setMemoryTxnBlockCacheWeightsInternal(long theOptions, int theMode, float theWeight);

    private static native void setMemoryBufferPoolWeightInternal(long theOptions, int theMode, float theWeight);

    private static native void setMemoryUntrackedMemoryWeightInternal(long theOptions, int theMode, float theWeight);

    private static native void nativeDispose(long theKernel);

    /**
     * Builds the kernel from an options handle and returns the kernel handle that the getters
     * below query.
     */
    private static native long open(long theOptions) throws IOException;

    private static native long getTxnStorePointer(long theKernel);

    /**
     * Returns one handle per database found by the native side; names may repeat.
     */
    private static native long[] getOpenDatabases(long theKernel);

    private static native long getDatabaseManager(long theKernel);

    private static native long getRocksDbHandle(long theKernel);

    private static native long getDictionaryCf(long theDb);

    private static native long getValueTableCf(long theDb);

    private static native long getStatCharSetCf(long theDb);

    private static native long getStatPropSetCf(long theDb);

    private static native long getStatObjSetCf(long theDb);

    private static native long getStatTxCf(long theDb);

    private static native long getEqualityIndex(long theDb);

    private static native long getEqualityTx(long theDb);

    private static native boolean getIsValid(long theDb);

    private static native void setupLogging(String theLogConfig);

    private static native void getStatsInternal(long theKernel, ByteBuffer theBuffer);

    /**
     * Public and static, so a caller can rename on the native side without updating any kernel's
     * map; the instance renameDatabase updates both.
     */
    public static native void renameDatabase(long theKernel, String theOldName, String theNewName);

    public static native void dropDatabaseName(long theKernel, String theDbName);

    /**
     * Used only during disposal, before any owned object is freed.
     */
    private static native void cancelAllBackgroundWork(long theKernel);

    /**
     * Fluent wrapper over a native options object. Each setter validates its input in Java where a
     * check is shown, writes the value straight into the native options and returns this. open()
     * consumes and disposes the object.
     */
    public static class KernelOptions extends ThreadUnsafeNativeObject {
        private final String dataDir;

        KernelOptions(String theDataDir, long theNativeAddress) {
            super(theNativeAddress);
            this.dataDir = theDataDir;
        }

        public KernelOptions setMemoryBudget(long memoryBudget) {
            NativeStorageKernel.setMemoryBudgetInternal(this.nativeAddress, memoryBudget);
            return this;
        }

        /**
         * Maps each predefined ratio to the native mode number: BULK_LOAD 4, WRITE_OPTIMIZED 3,
         * READ_OPTIMIZED 2, DEFAULT 1. Any other constant throws UnsupportedOperationException.
         */
        private int getStarrocksMode(PredefinedMemoryRatio mode) {
            int starrocksMode;
            switch (mode) {
                case BULK_LOAD:
                    starrocksMode = 4;
                    break;
                case WRITE_OPTIMIZED:
                    starrocksMode = 3;
                    break;
                case READ_OPTIMIZED:
                    starrocksMode = 2;
                    break;
                case DEFAULT:
                    starrocksMode = 1;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown memory mode");
            }
            return starrocksMode;
        }

        /**
         * Selects the mode, then writes each component's weight under that same mode number.
         * Components missing from the ratio map are not written, and a component the switch does
         * not match is skipped without error.
         */
        public KernelOptions setMemoryMode(PredefinedMemoryRatio mode) {
            int aStarrocksMode = getStarrocksMode(mode);
            NativeStorageKernel.setMemoryModeInternal(this.nativeAddress, aStarrocksMode);
            ImmutableMap<MemoryConfiguration.StarrocksComponent, Integer> aRatiosMap = mode.getStarrocksRatios();
            UnmodifiableIterator<Map.Entry<MemoryConfiguration.StarrocksComponent, Integer>> iterator = aRatiosMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<MemoryConfiguration.StarrocksComponent, Integer> aEntry = iterator.next();
                // Ratios are whole percentages; float division turns 40 into 0.4f and 25 into
                // 0.25f.
                float aValue = aEntry.getValue() / 100.0f;
                switch (aEntry.getKey()) {
                    case MEMTABLE:
                        setMemoryMemtableWeights(aStarrocksMode, aValue);
                        break;
                    case BLOCK_CACHE:
                        setMemoryBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case UNTRACKED_MEMORY:
                        setMemoryUntrackedMemoryWeight(aStarrocksMode, aValue);
                        break;
                    case BUFFER_POOL:
                        setMemoryBufferPoolWeight(aStarrocksMode, aValue);
                        break;
                    case TXN_BLOACK_CACHE:
                        setMemoryTxnBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case DICT_BLOACK_CACHE:
                        setMemoryDictBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                }
            }
            return this;
        }

        private void setMemoryMemtableWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryMemtableWeightsInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryBlockCacheWeightsInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryDictBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryDictBlockCacheWeightsInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryTxnBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryTxnBlockCacheWeightsInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryBufferPoolWeight(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryBufferPoolWeightInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryUntrackedMemoryWeight(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryUntrackedMemoryWeightInternal(this.nativeAddress, theStarrocksMode, theValue);
        }

        public KernelOptions setGatherRocksNativeStatistics(boolean gatherRocksNativeStatistics) {
            NativeStorageKernel.setGatherRocksNativeStatisticsInternal(this.nativeAddress, gatherRocksNativeStatistics);
            return this;
        }

        /**
         * Zero or negative levels are rejected before reaching native code.
         */
        public KernelOptions setNumCfLevels(int theNumCfLevels) {
            Preconditions.checkArgument(theNumCfLevels > 0, "Cannot use a non-positive integer for column family levels! Attempted value: " + theNumCfLevels);
            NativeStorageKernel.setNumCfLevelsInternal(this.nativeAddress, theNumCfLevels);
            return this;
        }

        /**
         * Values above twice the core count are warned about but still applied. With 8 cores, 17
         * logs a warning and 16 does not.
         */
        public KernelOptions setParallelism(int theParallelism) {
            Preconditions.checkArgument(theParallelism > 0, "Cannot use a non-positive integer for parallelism! Attempted value: " + theParallelism);
            if (theParallelism > Runtime.getRuntime().availableProcessors() * 2) {
                NativeStorageKernel.LOGGER.warn("Setting the native parallelism to " + theParallelism + "; the number of cores is " + Runtime.getRuntime().availableProcessors() + ". This will probably not perform very well. Are you sure?");
            }
            NativeStorageKernel.setParallelismInternal(this.nativeAddress, theParallelism);
            return this;
        }

        /**
         * Must be at least 1; there is no upper bound.
         */
        public KernelOptions setBloomBitsPerKey(int theBloomBitsPerKey) {
            Preconditions.checkArgument(theBloomBitsPerKey > 0, "Cannot use a non-positive integer for bloom filter bit size! Attempted value: " + theBloomBitsPerKey);
            NativeStorageKernel.setBloomBitsPerKeyInternel(this.nativeAddress, theBloomBitsPerKey);
            return this;
        }

        public KernelOptions setCleanDuplicateDatabases(boolean cleanDuplicateDatabases) {
            NativeStorageKernel.setCleanDuplicateDatabasesInternal(this.nativeAddress, cleanDuplicateDatabases);
            return this;
        }

        /**
         * The page-size warning only runs when Unsafe is available. With a 4096-byte page, 1024
         * warns but is still applied, and 8192 passes silently. Zero or negative sizes throw.
         */
        public KernelOptions setBlockSize(long theBlockSizeBytes) {
            Preconditions.checkArgument(theBlockSizeBytes > 0, "Cannot use a non-positive integer for block size! Attempted value: " + theBlockSizeBytes);
            if (UnsafeUtil.UNSAFE_AVAILABLE) {
                int osPageSize = UnsafeUtil.UNSAFE.pageSize();
                if (theBlockSizeBytes < osPageSize) {
                    NativeStorageKernel.LOGGER.warn("Setting the block size to a value smaller than the OS page size will likely waste disk spaceand time. Are you sure you want to do this? Attempted setting: " + theBlockSizeBytes + ", os page size: " + osPageSize);
                }
            }
            NativeStorageKernel.setBlockSizeInternal(this.nativeAddress, theBlockSizeBytes);
            return this;
        }

        public KernelOptions setStrictBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setBlockCacheStrictCapacityInternal(this.nativeAddress, theStrictCapacity);
            return this;
        }

        public KernelOptions setCacheIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheIndexBlocksInternal(this.nativeAddress, cacheIndexBlocks);
            return this;
        }

        public KernelOptions setStrictDictionaryBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setDictionaryBlockCacheStrictCapacityInternal(this.nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Zero is accepted here; only negative sizes throw.
         */
        public KernelOptions setDictionaryWriteBufferSize(long theDictWriteBufferSize) {
            Preconditions.checkArgument(theDictWriteBufferSize >= 0, "Cannot use a non-positive integer for the dictionary write buffer size! Attempted value: " + theDictWriteBufferSize);
            NativeStorageKernel.setDictionaryWriteBufferSizeInternal(this.nativeAddress, theDictWriteBufferSize);
            return this;
        }

        public KernelOptions setCacheDictionaryIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheDictionaryIndexBlocksInternal(this.nativeAddress, cacheIndexBlocks);
            return this;
        }

        public KernelOptions setStrictTxnBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setTxnBlockCacheStrictCapacityInternal(this.nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Zero is accepted; only negative sizes throw.
         */
        public KernelOptions setTxnWriteBufferSize(long writeBufferSize) {
            Preconditions.checkArgument(writeBufferSize >= 0, "Cannot use a non-positive integer for the Txn write buffer size! Attempted value: " + writeBufferSize);
            NativeStorageKernel.setTxnWriteBufferSizeInternal(this.nativeAddress, writeBufferSize);
            return this;
        }

        public KernelOptions setCacheTxnIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheTxnIndexBlocksInternal(this.nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * Zero is accepted; only negative sizes throw.
         */
        public KernelOptions setMaxWalSize(long theMaxWalSize) {
            Preconditions.checkArgument(theMaxWalSize >= 0, " Cannot use a non-positive integer for the max wal file size! Attempted value: " + theMaxWalSize);
            NativeStorageKernel.setMaxWalSizeInternal(this.nativeAddress, theMaxWalSize);
            return this;
        }

        /**
         * Zero is accepted as the starting timestamp; only negative values throw.
         */
        public KernelOptions setInitialMatTimestamp(long theInitialTimestamp) {
            Preconditions.checkArgument(theInitialTimestamp >= 0, "Cannot use a non-positive integer for the initial WAL timestamp! Attempted value: " + theInitialTimestamp);
            NativeStorageKernel.setInitialMatTimestampInternal(this.nativeAddress, theInitialTimestamp);
            return this;
        }

        /**
         * Accepts 0 through 5 inclusive; each bound is checked separately, so -1 and 6 both throw.
         */
        public KernelOptions setInfoLogLevel(int theInfoLogLevel) {
            Preconditions.checkArgument(theInfoLogLevel >= 0, " Cannot use a non-positive integer for the info log level! Attempted value: " + theInfoLogLevel);
            Preconditions.checkArgument(theInfoLogLevel <= 5, " Cannot use a integer larger than 5 for the info log level! Attempted value: " + theInfoLogLevel);
            NativeStorageKernel.setInfoLogLevelInternal(this.nativeAddress, theInfoLogLevel);
            return this;
        }

        /**
         * Zero is accepted; only negative sizes throw.
         */
        public KernelOptions setInfoLogMaxSize(long theInfoLogMaxSize) {
            Preconditions.checkArgument(theInfoLogMaxSize >= 0, " Cannot use a non-positive integer for the info log max size! Attempted value: " + theInfoLogMaxSize);
            NativeStorageKernel.setInfoLogMaxSizeInternal(this.nativeAddress, theInfoLogMaxSize);
            return this;
        }

        /**
         * Zero is accepted; only negative counts throw.
         */
        public KernelOptions setInfoLogKeepNum(int theInfoLogKeepNum) {
            Preconditions.checkArgument(theInfoLogKeepNum >= 0, " Cannot use a non-positive integer for the info log keep number! Attempted value: " + theInfoLogKeepNum);
            NativeStorageKernel.setInfoLogKeepNumInternal(this.nativeAddress, theInfoLogKeepNum);
            return this;
        }

        public KernelOptions setStarrocksEnableSnmp(boolean theStarrocksEnableSnmp) {
            NativeStorageKernel.setStarrocksEnableSnmpInternal(this.nativeAddress, theStarrocksEnableSnmp);
            return this;
        }

        public KernelOptions setEnvOptionsMmapReads(boolean theEnvOptionsMmapReads) {
            NativeStorageKernel.setEnvOptionsMmapReadsInternal(this.nativeAddress, theEnvOptionsMmapReads);
            return this;
        }

        public KernelOptions setEnvOptionsMmapWrites(boolean theEnvOptionsMmapWrites) {
            NativeStorageKernel.setEnvOptionsMmapWritesInternal(this.nativeAddress, theEnvOptionsMmapWrites);
            return this;
        }

        public KernelOptions setEnvOptionsDirectReads(boolean theEnvOptionsDirectReads) {
            NativeStorageKernel.setEnvOptionsDirectReadsInternal(this.nativeAddress, theEnvOptionsDirectReads);
            return this;
        }

        public KernelOptions setEnvOptionsDirectWrites(boolean theEnvOptionsDirectWrites) {
            NativeStorageKernel.setEnvOptionsDirectWritesInternal(this.nativeAddress, theEnvOptionsDirectWrites);
            return this;
        }

        /**
         * Passed unchanged to the native options, with no check in Java.
         */
        public KernelOptions setServerKeyFilename(String theServerKeyFilename) {
            NativeStorageKernel.setServerKeyFilenameInternal(this.nativeAddress, theServerKeyFilename);
            return this;
        }

        /**
         * Passed unchanged to the native options, with no check in Java.
         */
        public KernelOptions setServerPassPhrase(String theServerPassPhrase) {
            NativeStorageKernel.setServerPassPhraseInternal(this.nativeAddress, theServerPassPhrase);
            return this;
        }

        /**
         * Stores a filename paired with the given property name; both go to the native side
         * unchanged.
         */
        public KernelOptions setProtectedFilename(String theProtectedPropertyName, String theProtectedFilename) {
            NativeStorageKernel.setProtectedFilenameInternal(this.nativeAddress, theProtectedPropertyName, theProtectedFilename);
            return this;
        }

        /**
         * Frees the native options. open() reaches this through dispose() once the native open has
         * been attempted.
         */
        @Override
        protected void disposeInternal(long nativeAddress) {
            NativeStorageKernel.dispose_options(nativeAddress);
        }

        /**
         * Package-private; the one-argument open() uses it to place the temporary SST folder.
         */
        String getDataDirectory() {
            return this.dataDir;
        }
    }
}
