// Stand-in for the native library Starrocks (not the product's engine): library version and
// logging, the kernel and its options, the database manager, database versions and their options,
// and the transaction store, on top of core.h.
#include "core.h"

#include <rocksdb/convenience.h>

using namespace sr;

#define KERNEL_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_NativeStorageKernel_##name
#define MANAGER_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_index_NativeDatabaseManager_##name
#define DB_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_index_NativeDatabase_##name
#define DBOPTS_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_##name
#define TXN_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_mvcc_NativeTransactionStore_##name

static const char* const LIB_VERSION = "1.0.0";

// The logging configuration handed over by setupLogging; the stand-in keeps it and logs nothing.
static std::mutex gLogMutex;
static std::string gLogConfig;

static KernelOptions* optionsOf(jlong theHandle) { return reinterpret_cast<KernelOptions*>(theHandle); }
static DatabaseOptions* dbOptionsOf(jlong theHandle) { return reinterpret_cast<DatabaseOptions*>(theHandle); }

// ---------------------------------------------------------------- version and logging
extern "C" JNIEXPORT jstring JNICALL Java_com_drasator_starrocks_StarrocksUtils_getLibVersion(JNIEnv* env, jclass) {
    return toJava(env, LIB_VERSION);
}

KERNEL_FN(jstring, getNativeLibVersion)(JNIEnv* env, jclass) {
    return toJava(env, LIB_VERSION);
}

KERNEL_FN(void, setupLogging)(JNIEnv* env, jclass, jstring theConfig) {
    std::lock_guard<std::mutex> aLock(gLogMutex);
    gLogConfig = toStd(env, theConfig);
}

// ---------------------------------------------------------------- kernel options
KERNEL_FN(jlong, newNativeOptions)(JNIEnv* env, jclass, jstring theDataDir) {
    KernelOptions* anOptions = new KernelOptions();
    anOptions->dataDir = toStd(env, theDataDir);
    return handleOf(anOptions);
}

KERNEL_FN(void, dispose_1options)(JNIEnv*, jclass, jlong theOptions) {
    delete optionsOf(theOptions);
}

KERNEL_FN(void, setServerKeyFilenameInternal)(JNIEnv* env, jclass, jlong theOptions, jstring theName) {
    optionsOf(theOptions)->serverKeyFilename = toStd(env, theName);
}

KERNEL_FN(void, setServerPassPhraseInternal)(JNIEnv* env, jclass, jlong theOptions, jstring thePhrase) {
    optionsOf(theOptions)->serverPassPhrase = toStd(env, thePhrase);
}

KERNEL_FN(void, setProtectedFilenameInternal)(JNIEnv* env, jclass, jlong theOptions, jstring theProperty, jstring theName) {
    optionsOf(theOptions)->protectedFilenames[toStd(env, theProperty)] = toStd(env, theName);
}

KERNEL_FN(void, setMemoryBudgetInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["memoryBudget"] = std::to_string(theValue); }
KERNEL_FN(void, setMemoryModeInternal)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["memoryMode"] = std::to_string(theValue); }
KERNEL_FN(void, setBloomBitsPerKeyInternel)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["bloomBitsPerKey"] = std::to_string(theValue); }
KERNEL_FN(void, setCleanDuplicateDatabasesInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["cleanDuplicateDatabases"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setParallelismInternal)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["parallelism"] = std::to_string(theValue); }
KERNEL_FN(void, setGatherRocksNativeStatisticsInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["gatherRocksNativeStatistics"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setNumCfLevelsInternal)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["numCfLevels"] = std::to_string(theValue); }
KERNEL_FN(void, setBlockSizeInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["blockSize"] = std::to_string(theValue); }
KERNEL_FN(void, setBlockCacheStrictCapacityInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["blockCacheStrictCapacity"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setCacheIndexBlocksInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["cacheIndexBlocks"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setDictionaryBlockCacheStrictCapacityInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["dictionaryBlockCacheStrictCapacity"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setDictionaryWriteBufferSizeInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["dictionaryWriteBufferSize"] = std::to_string(theValue); }
KERNEL_FN(void, setCacheDictionaryIndexBlocksInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["cacheDictionaryIndexBlocks"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setTxnBlockCacheStrictCapacityInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["txnBlockCacheStrictCapacity"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setTxnWriteBufferSizeInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["txnWriteBufferSize"] = std::to_string(theValue); }
KERNEL_FN(void, setCacheTxnIndexBlocksInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["cacheTxnIndexBlocks"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setMaxWalSizeInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["maxWalSize"] = std::to_string(theValue); }
KERNEL_FN(void, setInitialMatTimestampInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["initialMatTimestamp"] = std::to_string(theValue); }
KERNEL_FN(void, setInfoLogLevelInternal)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["infoLogLevel"] = std::to_string(theValue); }
KERNEL_FN(void, setInfoLogMaxSizeInternal)(JNIEnv*, jclass, jlong theOptions, jlong theValue) { optionsOf(theOptions)->settings["infoLogMaxSize"] = std::to_string(theValue); }
KERNEL_FN(void, setInfoLogKeepNumInternal)(JNIEnv*, jclass, jlong theOptions, jint theValue) { optionsOf(theOptions)->settings["infoLogKeepNum"] = std::to_string(theValue); }
KERNEL_FN(void, setStarrocksEnableSnmpInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["starrocksEnableSnmp"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setEnvOptionsMmapReadsInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["envOptionsMmapReads"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setEnvOptionsMmapWritesInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["envOptionsMmapWrites"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setEnvOptionsDirectReadsInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["envOptionsDirectReads"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setEnvOptionsDirectWritesInternal)(JNIEnv*, jclass, jlong theOptions, jboolean theValue) { optionsOf(theOptions)->settings["envOptionsDirectWrites"] = theValue ? "true" : "false"; }
KERNEL_FN(void, setMemoryMemtableWeightsInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryMemtableWeights." + std::to_string(theMode)] = std::to_string(theWeight); }
KERNEL_FN(void, setMemoryBlockCacheWeightsInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryBlockCacheWeights." + std::to_string(theMode)] = std::to_string(theWeight); }
KERNEL_FN(void, setMemoryDictBlockCacheWeightsInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryDictBlockCacheWeights." + std::to_string(theMode)] = std::to_string(theWeight); }
KERNEL_FN(void, setMemoryTxnBlockCacheWeightsInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryTxnBlockCacheWeights." + std::to_string(theMode)] = std::to_string(theWeight); }
KERNEL_FN(void, setMemoryBufferPoolWeightInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryBufferPoolWeight." + std::to_string(theMode)] = std::to_string(theWeight); }
KERNEL_FN(void, setMemoryUntrackedMemoryWeightInternal)(JNIEnv*, jclass, jlong theOptions, jint theMode, jfloat theWeight) { optionsOf(theOptions)->settings["memoryUntrackedMemoryWeight." + std::to_string(theMode)] = std::to_string(theWeight); }

// ---------------------------------------------------------------- kernel
KERNEL_FN(jlong, open)(JNIEnv* env, jclass, jlong theOptions) {
    rocksdb::Status s;
    Kernel* k = Kernel::open(*optionsOf(theOptions), s);
    if (k == nullptr) {
        checkStatus(env, s.ok() ? rocksdb::Status::IOError("Cannot open the kernel") : s);
        return 0;
    }
    return handleOf(k);
}

KERNEL_FN(void, nativeDispose)(JNIEnv*, jclass, jlong theKernel) {
    Kernel* k = kernelOf(theKernel);
    if (k == nullptr) return;
    k->close();
    delete k;
}

KERNEL_FN(void, cancelAllBackgroundWork)(JNIEnv*, jclass, jlong theKernel) {
    Kernel* k = kernelOf(theKernel);
    if (k != nullptr && k->db != nullptr) rocksdb::CancelAllBackgroundWork(k->db, true);
}

KERNEL_FN(jlong, getTxnStorePointer)(JNIEnv*, jclass, jlong theKernel) {
    return handleOf(&kernelOf(theKernel)->txnStore);
}

KERNEL_FN(jlong, getDatabaseManager)(JNIEnv*, jclass, jlong theKernel) {
    return theKernel;
}

KERNEL_FN(jlong, getRocksDbHandle)(JNIEnv*, jclass, jlong theKernel) {
    return theKernel;
}

KERNEL_FN(jlongArray, getOpenDatabases)(JNIEnv* env, jclass, jlong theKernel) {
    Kernel* k = kernelOf(theKernel);
    std::lock_guard<std::recursive_mutex> aLock(k->mu);
    std::vector<jlong> aHandles;
    for (Database* aDb : k->openDatabases) aHandles.push_back(handleOf(aDb));
    k->openDatabases.clear();
    jlongArray anArray = env->NewLongArray((jsize) aHandles.size());
    if (anArray != nullptr && !aHandles.empty()) env->SetLongArrayRegion(anArray, 0, (jsize) aHandles.size(), aHandles.data());
    return anArray;
}

#define STORE_GETTER(prefix, name, kind) prefix(jlong, name)(JNIEnv*, jclass, jlong theDb) { return handleOf(databaseOf(theDb)->store(kind)); }
STORE_GETTER(KERNEL_FN, getDictionaryCf, DICT)
STORE_GETTER(KERNEL_FN, getValueTableCf, VALUE)
STORE_GETTER(KERNEL_FN, getStatCharSetCf, CHARSET)
STORE_GETTER(KERNEL_FN, getStatPropSetCf, PROPSET)
STORE_GETTER(KERNEL_FN, getStatObjSetCf, OBJSET)
STORE_GETTER(KERNEL_FN, getStatTxCf, STATTX)
STORE_GETTER(KERNEL_FN, getEqualityTx, EQTX)
STORE_GETTER(KERNEL_FN, getEqualityIndex, EQIDX)
STORE_GETTER(MANAGER_FN, getDictionaryCf, DICT)
STORE_GETTER(MANAGER_FN, getValueCf, VALUE)
STORE_GETTER(MANAGER_FN, getStatCharSetCf, CHARSET)
STORE_GETTER(MANAGER_FN, getStatPropSetCf, PROPSET)
STORE_GETTER(MANAGER_FN, getStatObjSetCf, OBJSET)
STORE_GETTER(MANAGER_FN, getStatTxCf, STATTX)
STORE_GETTER(MANAGER_FN, getEqualityTxCf, EQTX)
STORE_GETTER(MANAGER_FN, getEqualityIndexCf, EQIDX)

KERNEL_FN(jboolean, getIsValid)(JNIEnv*, jclass, jlong theDb) {
    return databaseOf(theDb)->valid ? JNI_TRUE : JNI_FALSE;
}

// Every live version of the old name takes the new name, in memory and in its record.
KERNEL_FN(void, renameDatabase)(JNIEnv* env, jclass, jlong theKernel, jstring theOldName, jstring theNewName) {
    Kernel* k = kernelOf(theKernel);
    const std::string anOld = toStd(env, theOldName), aNew = toStd(env, theNewName);
    std::lock_guard<std::recursive_mutex> aLock(k->mu);
    for (Database* aDb : k->databases) {
        if (aDb->name != anOld || aDb->dropped) continue;
        aDb->name = aNew;
        if (!checkStatus(env, k->saveDatabase(aDb))) return;
    }
}

// Removes the records of every version of the name: they are no longer reported at the next open,
// and their column families are dropped then. The open versions keep working until disposed.
KERNEL_FN(void, dropDatabaseName)(JNIEnv* env, jclass, jlong theKernel, jstring theName) {
    Kernel* k = kernelOf(theKernel);
    const std::string aName = toStd(env, theName);
    std::lock_guard<std::recursive_mutex> aLock(k->mu);
    for (Database* aDb : k->databases) {
        if (aDb->name != aName || aDb->dropped) continue;
        if (!checkStatus(env, k->deleteMeta("db/" + be64((uint64_t) aDb->id)))) return;
        aDb->forgotten = true;
    }
}

// ---------------------------------------------------------------- database manager
MANAGER_FN(void, disposeInternal)(JNIEnv*, jobject, jlong) {
}

MANAGER_FN(jlong, createNativeDatabase)(JNIEnv* env, jobject, jlong theKernel, jstring theName, jlong theTimestamp, jlong theOptions) {
    Kernel* k = kernelOf(theKernel);
    rocksdb::Status s;
    Database* aDb = k->createDatabase(toStd(env, theName), theTimestamp, *dbOptionsOf(theOptions), s);
    if (aDb == nullptr) {
        checkStatus(env, s.ok() ? rocksdb::Status::IOError("Cannot create the database") : s);
        return 0;
    }
    return handleOf(aDb);
}

MANAGER_FN(void, dropDatabase)(JNIEnv* env, jobject, jlong theKernel, jlong theDb) {
    checkStatus(env, kernelOf(theKernel)->dropDatabase(databaseOf(theDb)));
}

// ---------------------------------------------------------------- database (non-index natives)
DB_FN(void, dispose)(JNIEnv*, jobject, jlong theDb) {
    Database* aDb = databaseOf(theDb);
    if (aDb != nullptr) aDb->kernel->disposeDatabase(aDb);
}

DB_FN(jstring, databaseName)(JNIEnv* env, jclass, jlong theDb) {
    Database* aDb = databaseOf(theDb);
    std::lock_guard<std::recursive_mutex> aLock(aDb->kernel->mu);
    return toJava(env, aDb->name);
}

DB_FN(void, setName)(JNIEnv* env, jobject, jlong theDb, jstring theName) {
    Database* aDb = databaseOf(theDb);
    std::lock_guard<std::recursive_mutex> aLock(aDb->kernel->mu);
    aDb->name = toStd(env, theName);
    checkStatus(env, aDb->kernel->saveDatabase(aDb));
}

DB_FN(void, setDatabaseValid)(JNIEnv* env, jclass, jlong theDb, jboolean theValid) {
    Database* aDb = databaseOf(theDb);
    std::lock_guard<std::recursive_mutex> aLock(aDb->kernel->mu);
    if (aDb->valid == (theValid == JNI_TRUE)) return;
    aDb->valid = theValid == JNI_TRUE;
    checkStatus(env, aDb->kernel->saveDatabase(aDb));
}

DB_FN(jboolean, isDatabaseValid)(JNIEnv*, jclass, jlong theDb) {
    return databaseOf(theDb)->valid ? JNI_TRUE : JNI_FALSE;
}

static jintArray toJavaInts(JNIEnv* env, const std::vector<int>& theValues) {
    jintArray anArray = env->NewIntArray((jsize) theValues.size());
    std::vector<jint> aValues(theValues.begin(), theValues.end());
    if (anArray != nullptr && !aValues.empty()) env->SetIntArrayRegion(anArray, 0, (jsize) aValues.size(), aValues.data());
    return anArray;
}

DB_FN(jintArray, getStoredTernaryOrders)(JNIEnv* env, jobject, jlong theDb) { return toJavaInts(env, databaseOf(theDb)->ternaryOrders); }
DB_FN(jintArray, getStoredBinaryOrders)(JNIEnv* env, jobject, jlong theDb) { return toJavaInts(env, databaseOf(theDb)->binaryOrders); }
DB_FN(jintArray, getStoredUnaryOrders)(JNIEnv* env, jobject, jlong theDb) { return toJavaInts(env, databaseOf(theDb)->unaryOrders); }

// A copy of the database's options, owned by the returned NativeDatabaseOptions.
DB_FN(jlong, getOptionsInternal)(JNIEnv* env, jobject theThis) {
    Database* aDb = databaseOfObject(env, theThis);
    return handleOf(new DatabaseOptions(aDb->options));
}

// ---------------------------------------------------------------- database options
DBOPTS_FN(jlong, createOptionsInternal)(JNIEnv*, jclass) { return handleOf(new DatabaseOptions()); }
DBOPTS_FN(jlong, copyOptionsInternal)(JNIEnv*, jclass, jlong theOptions) { return handleOf(new DatabaseOptions(*dbOptionsOf(theOptions))); }
DBOPTS_FN(void, disposeInternal)(JNIEnv*, jobject, jlong theOptions) { delete dbOptionsOf(theOptions); }
DBOPTS_FN(void, setForceWriteConflictChecking)(JNIEnv*, jobject, jlong theOptions, jboolean theValue) { dbOptionsOf(theOptions)->forceConflictChecking = theValue == JNI_TRUE; }
DBOPTS_FN(void, setWalEnabled)(JNIEnv*, jobject, jlong theOptions, jboolean theValue) { dbOptionsOf(theOptions)->walEnabled = theValue == JNI_TRUE; }
DBOPTS_FN(void, setCompression)(JNIEnv*, jobject, jlong theOptions, jbyte theValue) { dbOptionsOf(theOptions)->compression = (int8_t) theValue; }
DBOPTS_FN(void, setDictionaryBlockSize)(JNIEnv*, jobject, jlong theOptions, jlong theValue) { dbOptionsOf(theOptions)->dictionaryBlockSize = theValue; }
DBOPTS_FN(void, addDependency)(JNIEnv*, jobject, jlong theOptions, jint theTernary, jint theBinary, jint theUnary, jboolean theCtx) {
    dbOptionsOf(theOptions)->deps.push_back({theTernary, theBinary, theUnary, theCtx == JNI_TRUE});
}
DBOPTS_FN(jboolean, checkForCountIndicesInternal)(JNIEnv*, jobject, jlong theOptions) {
    return dbOptionsOf(theOptions)->hasCountIndex() ? JNI_TRUE : JNI_FALSE;
}

// ---------------------------------------------------------------- transaction store
TXN_FN(void, recordNewTransaction)(JNIEnv* env, jobject, jlong theStore, jlong theBegin, jint theIsolation, jboolean theWritable) {
    checkStatus(env, txnStoreOf(theStore)->record(theBegin, (uint8_t) theIsolation, theWritable == JNI_TRUE));
}

TXN_FN(void, commit)(JNIEnv* env, jobject, jlong theStore, jlong theBegin, jlong theCommitTs, jboolean) {
    checkStatus(env, txnStoreOf(theStore)->commit(theBegin, theCommitTs));
}

TXN_FN(void, rollback)(JNIEnv* env, jobject, jlong theStore, jlong theBegin, jboolean) {
    checkStatus(env, txnStoreOf(theStore)->rollback(theBegin));
}

// The store lives inside its kernel and goes with it.
TXN_FN(void, nativeDispose)(JNIEnv*, jclass, jlong) {
}

// Fills the 32-byte buffer in host order: begin, commit (-1 if none), isolation, state, writable.
extern "C" JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_mvcc_DirectTransactionStore_getTransaction(JNIEnv* env, jobject, jlong theStore, jlong theId, jobject theBuffer) {
    TxnRec aRec;
    if (!txnStoreOf(theStore)->get(theId, aRec)) return JNI_FALSE;
    char* p = directAddress(env, theBuffer);
    if (p == nullptr || directCapacity(env, theBuffer) < 19) {
        throwIOException(env, "The transaction buffer must be a direct buffer of 32 bytes");
        return JNI_FALSE;
    }
    int64_t aCommit = aRec.state == COMMITTED ? aRec.commit : -1;
    std::memcpy(p, &aRec.begin, 8);
    std::memcpy(p + 8, &aCommit, 8);
    p[16] = (char) aRec.isolation;
    p[17] = (char) aRec.state;
    p[18] = (char) aRec.writable;
    return JNI_TRUE;
}
