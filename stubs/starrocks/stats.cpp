// Stand-in for the native library Starrocks (not the product's engine): the statistics
// structs of the kernel and of a database (summary and compaction details per index and store),
// filled from RocksDB's properties, and the process / machine memory read from /proc.
// Structs are packed, host order, in the field order the Java parsers read them.
#include "core.h"

#include <unistd.h>

#include <fstream>
#include <memory>
#include <set>
#include <sstream>

#include <rocksdb/cache.h>
#include <rocksdb/options.h>
#include <rocksdb/statistics.h>
#include <rocksdb/table.h>

namespace sr {
namespace {

// Writes host-order fields into a direct buffer, never past its capacity.
struct StructWriter {
    char* base = nullptr;
    size_t cap = 0;
    size_t pos = 0;
    bool overflow = false;

    void raw(const void* theSrc, size_t n) {
        if (pos + n > cap) {
            overflow = true;
            return;
        }
        std::memcpy(base + pos, theSrc, n);
        pos += n;
    }
    void i32(int32_t v) { raw(&v, 4); }
    void i64(int64_t v) { raw(&v, 8); }
    void f64(double v) { raw(&v, 8); }
};

bool writerFor(JNIEnv* env, jobject theBuffer, StructWriter& theOut) {
    theOut.base = directAddress(env, theBuffer);
    if (theOut.base == nullptr) {
        throwIOException(env, "Statistics need a direct buffer");
        return false;
    }
    theOut.cap = (size_t) directCapacity(env, theBuffer);
    return true;
}

bool checkFit(JNIEnv* env, const StructWriter& theOut, const char* theWhat) {
    if (!theOut.overflow) return true;
    throwJava(env, "java/lang/IllegalStateException",
              std::string("The buffer of ") + std::to_string(theOut.cap) + " bytes is too small for the " + theWhat);
    return false;
}

int64_t intProp(rocksdb::DB* theDb, rocksdb::ColumnFamilyHandle* theCf, const std::string& theName) {
    uint64_t v = 0;
    if (theCf == nullptr || !theDb->GetIntProperty(theCf, theName, &v)) return 0;
    return (int64_t) v;
}

typedef rocksdb::DB::Properties P;

// The ten memtable longs of one column family.
void memtableBlock(StructWriter& w, rocksdb::DB* db, rocksdb::ColumnFamilyHandle* cf) {
    int64_t aSizeAll = intProp(db, cf, P::kSizeAllMemTables);
    int64_t aCurAll = intProp(db, cf, P::kCurSizeAllMemTables);
    int64_t anActive = intProp(db, cf, P::kCurSizeActiveMemTable);
    w.i64(intProp(db, cf, P::kNumImmutableMemTable));
    w.i64(aSizeAll);
    w.i64(aCurAll);                                  // unflushed (not pinned) memtables
    w.i64(std::max<int64_t>(0, aSizeAll - aCurAll)); // flushed memtables still pinned
    w.i64(anActive);
    w.i64(std::max<int64_t>(0, aCurAll - anActive));
    w.i64(intProp(db, cf, P::kNumDeletesImmMemTables));
    w.i64(intProp(db, cf, P::kNumDeletesActiveMemTable));
    w.i64(intProp(db, cf, P::kNumEntriesImmMemTables));
    w.i64(intProp(db, cf, P::kNumEntriesActiveMemTable));
}

int numLevels(rocksdb::DB* db, rocksdb::ColumnFamilyHandle* cf) {
    return cf == nullptr ? 0 : db->GetOptions(cf).num_levels;
}

// NativeIndexStatistics summary block (208 bytes).
void summaryBlock(StructWriter& w, Cf* theCf) {
    rocksdb::DB* db = theCf->kernel->db;
    rocksdb::ColumnFamilyHandle* cf = theCf->handle;
    int aLevels = numLevels(db, cf);
    int64_t aFiles = 0;
    for (int l = 0; l < aLevels; l++) {
        std::string aCount;
        if (cf != nullptr && db->GetProperty(cf, P::kNumFilesAtLevelPrefix + std::to_string(l), &aCount)) aFiles += std::atoll(aCount.c_str());
    }
    w.i64(intProp(db, cf, P::kIsWriteStopped));
    w.i64(intProp(db, cf, P::kActualDelayedWriteRate));
    w.i64(intProp(db, cf, P::kNumRunningFlushes));
    w.i64(intProp(db, cf, P::kNumRunningCompactions));
    w.i64(intProp(db, cf, P::kEstimatePendingCompactionBytes));
    w.i64(intProp(db, cf, P::kTotalSstFilesSize));
    w.i64(intProp(db, cf, P::kEstimateLiveDataSize));
    w.i64(intProp(db, cf, P::kCurrentSuperVersionNumber));
    w.i64(intProp(db, cf, P::kNumLiveVersions));
    w.i64(intProp(db, cf, P::kEstimateNumKeys));
    w.i64(intProp(db, cf, P::kBackgroundErrors));
    w.i64(intProp(db, cf, P::kCompactionPending));
    w.i64(intProp(db, cf, P::kMemTableFlushPending));
    w.i64(aLevels);
    w.i64(aFiles);
    memtableBlock(w, db, cf);
    w.i64(intProp(db, cf, P::kEstimateTableReadersMem));
}

double mapValue(const std::map<std::string, std::string>& theMap, const std::string& theKey) {
    auto it = theMap.find(theKey);
    return it == theMap.end() ? 0.0 : std::atof(it->second.c_str());
}

// NativeLevelCompactionMetrics (136 bytes) from the "compaction.<level>.<name>" figures.
void levelRecord(StructWriter& w, const std::map<std::string, std::string>& m, const std::string& theLevel, int theLevelNo) {
    const double GB = 1024.0 * 1024.0 * 1024.0;
    auto v = [&](const char* theName) { return mapValue(m, "compaction." + theLevel + "." + theName); };
    w.i32(theLevelNo);
    w.i32((int32_t) v("NumFiles"));
    w.i32((int32_t) v("CompactedFiles"));
    w.i32((int32_t) v("CompCount"));
    w.i64((int64_t) v("KeyDrop"));
    w.i64((int64_t) v("KeyIn"));
    w.i64((int64_t) (v("ReadGB") * GB));
    w.i64((int64_t) (v("RnGB") * GB));
    w.i64((int64_t) (v("Rnp1GB") * GB));
    w.i64((int64_t) (v("WriteGB") * GB));
    w.i64((int64_t) (v("WnewGB") * GB));
    w.i64((int64_t) (v("MovedGB") * GB));
    w.i64((int64_t) v("ReadMBps"));
    w.i64((int64_t) v("WriteMBps"));
    w.i64((int64_t) v("SizeBytes"));
    w.f64(v("Score"));
    w.f64(v("WriteAmp"));
    w.f64(v("CompSec"));
    w.f64(v("AvgSec"));
}

// Compaction details of one column family: sum record, stall counters, then one record per level
// RocksDB reports (the levels holding files or having compacted).
void compactionBlock(StructWriter& w, Cf* theCf) {
    std::map<std::string, std::string> m;
    if (theCf->handle != nullptr) theCf->kernel->db->GetMapProperty(theCf->handle, P::kCFStats, &m);
    levelRecord(w, m, "Sum", -1);
    auto stall = [&](const char* theName) { return (int64_t) mapValue(m, std::string("io_stalls.") + theName); };
    w.i64(stall("memtable_compaction"));
    w.i64(stall("memtable_slowdown"));
    w.i64(stall("level0_slowdown"));
    w.i64(stall("level0_numfiles"));
    w.i64(stall("level0_slowdown_with_compaction"));
    w.i64(stall("level0_numfiles_with_compaction"));
    w.i64(stall("total_slowdown"));
    w.i64(stall("total_stop"));
    w.i64(stall("stop_for_pending_compaction_bytes"));
    w.i64(stall("slowdown_for_pending_compaction_bytes"));
    std::set<int> aLevels;
    for (auto& e : m) {
        if (e.first.rfind("compaction.L", 0) != 0) continue;
        size_t aDot = e.first.find('.', 12);
        std::string aNo = e.first.substr(12, aDot == std::string::npos ? std::string::npos : aDot - 12);
        if (!aNo.empty() && std::isdigit((unsigned char) aNo[0])) aLevels.insert(std::atoi(aNo.c_str()));
    }
    w.i32((int32_t) aLevels.size());
    for (int l : aLevels) levelRecord(w, m, "L" + std::to_string(l), l);
}

// Every column family of the version in the order the Java parsers read them.
std::vector<std::pair<int, Cf*>> statisticsCfs(Database* theDb) {
    std::vector<std::pair<int, Cf*>> aCfs;
    for (int o : theDb->ternaryOrders) aCfs.emplace_back(o, theDb->ternaryCf(o));
    for (int o : theDb->binaryOrders) aCfs.emplace_back(o, theDb->binaryCf(o));
    for (int o : theDb->unaryOrders) aCfs.emplace_back(o, theDb->unaryCf(o));
    if (theDb->hasContext) aCfs.emplace_back(-1, theDb->contextCf());
    for (int k = 0; k < STORE_COUNT; k++) aCfs.emplace_back(-1, theDb->store((StoreKind) k));
    return aCfs;
}

template <typename BlockF>
void writeDatabaseStruct(JNIEnv* env, jlong theDb, jobject theBuffer, bool theWithTxn, const char* theWhat, BlockF theBlock) {
    Database* aDb = databaseOf(theDb);
    StructWriter w;
    if (aDb == nullptr || aDb->kernel == nullptr || aDb->kernel->db == nullptr) {
        throwIOException(env, "The database is not open");
        return;
    }
    if (!writerFor(env, theBuffer, w)) return;
    if (theWithTxn) w.i64(aDb->createTs);
    for (auto& e : statisticsCfs(aDb)) {
        if (e.first != -1) w.i32(e.first);
        if (e.second == nullptr) {
            throwIOException(env, "A column family of the database is missing");
            return;
        }
        theBlock(w, e.second);
    }
    checkFit(env, w, theWhat);
}

// ---------------------------------------------------------------- block cache
struct CacheFigures {
    std::set<rocksdb::Cache*> caches;
    bool strict = false;
    bool indexBlocks = false;
};

// The kind of a column family: "dict" of "<id>.dict_<ts>", "" for the default one.
std::string cfKind(const std::string& theName) {
    size_t aDot = theName.find('.');
    if (aDot == std::string::npos) return "";
    size_t anUnderscore = theName.find('_', aDot);
    return theName.substr(aDot + 1, anUnderscore == std::string::npos ? std::string::npos : anUnderscore - aDot - 1);
}

void cacheRecord(StructWriter& w, const CacheFigures& c, rocksdb::Statistics* theTickers) {
    int64_t aUsage = 0, aPinned = 0, aCapacity = 0;
    for (rocksdb::Cache* aCache : c.caches) {
        aUsage += (int64_t) aCache->GetUsage();
        aPinned += (int64_t) aCache->GetPinnedUsage();
        aCapacity += (int64_t) aCache->GetCapacity();
    }
    auto t = [&](rocksdb::Tickers theTicker) { return theTickers == nullptr ? 0 : (int64_t) theTickers->getTickerCount(theTicker); };
    w.i32(c.strict ? 1 : 0);
    w.i32(c.indexBlocks ? 1 : 0);
    w.i64(t(rocksdb::BLOCK_CACHE_HIT) + t(rocksdb::BLOCK_CACHE_MISS));
    w.i64(t(rocksdb::BLOCK_CACHE_HIT));
    w.i64(t(rocksdb::BLOCK_CACHE_MISS));
    w.i64(t(rocksdb::BLOCK_CACHE_ADD));
    w.i64(t(rocksdb::BLOCK_CACHE_ADD_FAILURES));
    w.i64(t(rocksdb::BLOCK_CACHE_INDEX_HIT));
    w.i64(t(rocksdb::BLOCK_CACHE_INDEX_MISS));
    w.i64(t(rocksdb::BLOCK_CACHE_FILTER_HIT));
    w.i64(t(rocksdb::BLOCK_CACHE_FILTER_MISS));
    w.i64(t(rocksdb::BLOCK_CACHE_DATA_HIT));
    w.i64(t(rocksdb::BLOCK_CACHE_DATA_MISS));
    w.i64(t(rocksdb::BLOCK_CACHE_BYTES_READ));
    w.i64(t(rocksdb::BLOCK_CACHE_BYTES_WRITE));
    w.i64(aUsage);
    w.i64(aPinned);
    w.i64(aCapacity);
    w.i64(0);   // iterators created: the stand-in has no range-cache iterators
    w.i64(0);   // iterators deleted
}

// ---------------------------------------------------------------- /proc
int64_t procField(const char* theFile, const std::string& theField) {
    std::ifstream in(theFile);
    std::string aLine;
    while (std::getline(in, aLine)) {
        if (aLine.compare(0, theField.size() + 1, theField + ":") != 0) continue;
        std::istringstream s(aLine.substr(theField.size() + 1));
        int64_t v = -1;
        std::string aUnit;
        s >> v >> aUnit;
        return aUnit == "kB" ? v * 1024 : v;
    }
    return -1;
}

}  // namespace
}  // namespace sr

using namespace sr;

extern "C" {

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getSummaryStatisticsInternal(JNIEnv* env, jobject, jlong theDb, jobject theBuffer) {
    writeDatabaseStruct(env, theDb, theBuffer, true, "database summary statistics", summaryBlock);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getCompactionStatisticsInternal(JNIEnv* env, jobject, jlong theDb, jobject theBuffer) {
    writeDatabaseStruct(env, theDb, theBuffer, false, "database compaction statistics", compactionBlock);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatsInternal(JNIEnv* env, jclass, jlong theKernel, jobject theBuffer) {
    Kernel* k = kernelOf(theKernel);
    StructWriter w;
    if (k == nullptr || k->db == nullptr) {
        throwIOException(env, "The kernel is not open");
        return;
    }
    if (!writerFor(env, theBuffer, w)) return;
    std::lock_guard<std::recursive_mutex> aLock(k->mu);
    std::set<std::string> aNames;
    for (Database* aDb : k->databases) {
        if (!aDb->dropped) aNames.insert(aDb->name);
    }
    rocksdb::DB* db = k->db;
    w.i64((int64_t) aNames.size());
    w.i64(intProp(db, db->DefaultColumnFamily(), P::kNumRunningCompactions));
    w.i64(intProp(db, db->DefaultColumnFamily(), P::kNumRunningFlushes));

    // memtables summed over every column family; caches grouped by what the families hold
    int64_t aMem[10] = {};
    CacheFigures aTotal, aData, aDictionary, aTxn;
    for (auto& e : k->cfs) {
        if (e.second->handle == nullptr) continue;
        char aBlock[80];
        StructWriter m{aBlock, sizeof aBlock};
        memtableBlock(m, db, e.second->handle);
        for (int i = 0; i < 10; i++) {
            int64_t v;
            std::memcpy(&v, aBlock + 8 * i, 8);
            aMem[i] += v;
        }
        rocksdb::Options anOptions = db->GetOptions(e.second->handle);
        const rocksdb::BlockBasedTableOptions* aTable =
            anOptions.table_factory ? anOptions.table_factory->GetOptions<rocksdb::BlockBasedTableOptions>() : nullptr;
        if (aTable == nullptr || aTable->no_block_cache || !aTable->block_cache) continue;
        std::string aKind = cfKind(e.first);
        CacheFigures& aGroup = aKind.empty() ? aTxn : (aKind == "dict" || aKind == "value") ? aDictionary : aData;
        for (CacheFigures* c : {&aTotal, &aGroup}) {
            c->caches.insert(aTable->block_cache.get());
            c->strict = c->strict || aTable->block_cache->HasStrictCapacityLimit();
            c->indexBlocks = c->indexBlocks || aTable->cache_index_and_filter_blocks;
        }
    }
    for (int64_t v : aMem) w.i64(v);
    rocksdb::Statistics* aTickers = db->GetDBOptions().statistics.get();
    cacheRecord(w, aTotal, aTickers);
    cacheRecord(w, aData, nullptr);
    cacheRecord(w, aDictionary, nullptr);
    cacheRecord(w, aTxn, nullptr);
    checkFit(env, w, "kernel statistics");
}

// vmTotal, vmAvailable, virtual size, resident size, resident peak, page size, pinned size (all
// longs, bytes, -1 when unknown), then the region count (int).
JNIEXPORT void JNICALL Java_com_drasator_starrocks_metrics_NativeOSMetrics_getMemorySnapshotInternal(JNIEnv* env, jclass, jobject theBuffer) {
    StructWriter w;
    if (!writerFor(env, theBuffer, w)) return;
    w.i64(procField("/proc/meminfo", "MemTotal"));
    w.i64(procField("/proc/meminfo", "MemAvailable"));
    w.i64(procField("/proc/self/status", "VmSize"));
    w.i64(procField("/proc/self/status", "VmRSS"));
    w.i64(procField("/proc/self/status", "VmHWM"));
    w.i64((int64_t) sysconf(_SC_PAGESIZE));
    w.i64(procField("/proc/self/status", "VmLck"));
    std::ifstream aMaps("/proc/self/maps");
    int32_t aRegions = -1;
    if (aMaps) {
        std::string aLine;
        aRegions = 0;
        while (std::getline(aMaps, aLine)) aRegions++;
    }
    w.i32(aRegions);
    checkFit(env, w, "memory snapshot");
}

}  // extern "C"
