// Stand-in for the native library Starrocks (not the product's engine): quads part. Pipelines
// (NativePipelineWriter / NativePipelineBuffer), the four index kinds (NativeTernaryIndex,
// NativeBinaryIndex, NativeUnaryIndex, NativeContextIndex), their readers, the index SST bulk load
// (BaseSstIndexWriter, NativeSst*IndexWriter, Direct/UnsafeSSTMemoryBuffer), the ternary dump,
// count vacuumers, compaction, NativeWriterOptions and NativeReaderOptions, and the index natives
// of NativeDatabase. Storage layouts: see quads.h. Plain and unoptimised: readers materialise
// their range when opened; every write takes one lock.
#include "quads.h"

#include <jni.h>

#include <algorithm>
#include <climits>
#include <cstdlib>
#include <filesystem>
#include <memory>
#include <rocksdb/options.h>
#include <rocksdb/sst_file_writer.h>
#include <rocksdb/write_batch.h>

namespace sr {
namespace quads {

namespace {

const uint64_t TOP_BIT = 0x8000000000000000ULL;

// Serialises every read-modify-write of index entries (pipelines, vacuum, SST merges).
std::mutex gWriteMu;

inline void putKey(char* theDst, int64_t theValue) { putBE64(theDst, (uint64_t) theValue ^ TOP_BIT); }
inline int64_t getKey(const char* theSrc) { return (int64_t) (getBE64(theSrc) ^ TOP_BIT); }
inline int64_t txnOf(uint64_t theEntry) { return (int64_t) (theEntry & ~TOP_BIT); }

std::string encodeKey(const IndexInfo& theInfo, const int64_t* theRec) {
    std::string aKey(theInfo.fields * 8, '\0');
    for (int i = 0; i < theInfo.fields; i++) putKey(&aKey[i * 8], theRec[theInfo.perm[i]]);
    return aKey;
}

void decodeKey(const IndexInfo& theInfo, const char* theKey, int64_t* theRec) {
    for (int i = 0; i < theInfo.fields; i++) theRec[theInfo.perm[i]] = getKey(theKey + i * 8);
}

// Longs per record handed to and from Java: the rec fields, plus the count for count indexes.
inline int recordLongs(const IndexInfo& theInfo) { return theInfo.fields + (theInfo.kind == TERNARY ? 0 : 1); }

int fieldOf(char theLetter) {
    switch (theLetter) { case 'S': return 0; case 'P': return 1; case 'O': return 2; default: return 3; }
}

// Visibility of writers to one reader, as TxnStore::canSee, with the writers' records cached.
struct View {
    TxnStore& store;
    TxnRec reader;
    std::unordered_map<int64_t, TxnRec> writers;

    View(TxnStore& theStore, int64_t theReader) : store(theStore), reader(theStore.lookup(theReader)) {}

    bool sees(int64_t theWriter) {
        auto it = writers.find(theWriter);
        if (it == writers.end()) it = writers.emplace(theWriter, store.lookup(theWriter)).first;
        return TxnStore::canSee(reader, it->second);
    }
};

// A quad is present for T when the newest lineage entry T can see is an insert.
bool present(View& theView, const std::string& theLineage) {
    for (size_t i = theLineage.size() / 8; i-- > 0;) {
        uint64_t e = getBE64(&theLineage[i * 8]);
        if (theView.sees(txnOf(e))) return (e & TOP_BIT) == 0;
    }
    return false;
}

int64_t countAt(View& theView, const std::string& theValue) {
    int64_t aSum = 0;
    for (size_t i = 0; i + 16 <= theValue.size(); i += 16) {
        if (theView.sees((int64_t) getBE64(&theValue[i]))) aSum += (int64_t) getBE64(&theValue[i + 8]);
    }
    return aSum;
}

// Adds theDelta to the entry of theTxn (made if absent, dropped when it comes to zero).
std::string addDelta(const std::string& theValue, int64_t theTxn, int64_t theDelta) {
    std::string aOut;
    bool aFound = false;
    for (size_t i = 0; i + 16 <= theValue.size(); i += 16) {
        int64_t aTs = (int64_t) getBE64(&theValue[i]);
        int64_t aDelta = (int64_t) getBE64(&theValue[i + 8]);
        if (aTs == theTxn) {
            aFound = true;
            aDelta += theDelta;
            if (aDelta == 0) continue;
        }
        aOut += be64(aTs) + be64(aDelta);
    }
    if (!aFound && theDelta != 0) aOut += be64(theTxn) + be64(theDelta);
    return aOut;
}

bool liveCf(JNIEnv* env, const Cf* theCf) {
    if (theCf == nullptr || theCf->handle == nullptr || theCf->kernel == nullptr || theCf->kernel->db == nullptr) {
        throwIOException(env, "The index is not available (its database was dropped or closed)");
        return false;
    }
    return true;
}

bool infoOrThrow(JNIEnv* env, const Cf* theCf, IndexInfo& theInfo) {
    if (!liveCf(env, theCf)) return false;
    if (!infoOf(theCf, theInfo)) {
        throwIOException(env, "Not an index column family: " + theCf->name);
        return false;
    }
    return true;
}

// Reads one value; false with a Java exception pending on error; theValue is "" when absent.
bool readValue(JNIEnv* env, const Cf* theCf, const std::string& theKey, std::string& theValue) {
    theValue.clear();
    rocksdb::Status s = theCf->kernel->db->Get(rocksdb::ReadOptions(), theCf->handle, theKey, &theValue);
    if (s.IsNotFound()) {
        theValue.clear();
        return true;
    }
    return checkStatus(env, s);
}

// ---------------------------------------------------------------- vacuum rules
// Entries of transactions committed before every active transaction began are seen by every live
// and later transaction ("stable"); entries of rolled-back transactions are seen by none.
enum Stability { ROLLED_BACK = 0, STABLE, UNSETTLED };

int64_t activeHorizon(Kernel* theKernel) {
    TxnStore& aStore = theKernel->txnStore;
    std::lock_guard<std::mutex> aLock(aStore.mu);
    int64_t aMin = INT64_MAX;
    for (const auto& aEntry : aStore.txns) {
        if (aEntry.second.state == ACTIVE) aMin = std::min(aMin, aEntry.second.begin);
    }
    return aMin;
}

struct Stabilities {
    TxnStore& store;
    int64_t horizon;
    std::unordered_map<int64_t, int> cache;

    Stabilities(Kernel* theKernel) : store(theKernel->txnStore), horizon(activeHorizon(theKernel)) {}

    int of(int64_t theTxn) {
        auto it = cache.find(theTxn);
        if (it != cache.end()) return it->second;
        TxnRec r = store.lookup(theTxn);
        int aResult = r.state == ROLLEDBACK ? ROLLED_BACK
                      : (r.state == COMMITTED && r.commit < horizon ? STABLE : UNSETTLED);
        cache.emplace(theTxn, aResult);
        return aResult;
    }
};

// Keeps the newest stable entry if it is an insert, and every later entry not rolled back.
std::string vacuumLineage(Stabilities& theStab, const std::string& theLineage) {
    size_t n = theLineage.size() / 8;
    long aLastStable = -1;
    for (size_t i = 0; i < n; i++) {
        if (theStab.of(txnOf(getBE64(&theLineage[i * 8]))) == STABLE) aLastStable = (long) i;
    }
    std::string aOut;
    for (size_t i = aLastStable < 0 ? 0 : (size_t) aLastStable; i < n; i++) {
        uint64_t e = getBE64(&theLineage[i * 8]);
        if ((long) i == aLastStable) {
            if ((e & TOP_BIT) == 0) aOut += be64(e);
        } else if (theStab.of(txnOf(e)) != ROLLED_BACK) {
            aOut += be64(e);
        }
    }
    return aOut;
}

// Folds the stable deltas into one entry (under the newest stable txn) and drops rolled-back ones.
std::string vacuumCounts(Stabilities& theStab, const std::string& theValue) {
    int64_t aSum = 0, aNewest = INT64_MIN;
    bool aAny = false;
    std::string aRest;
    for (size_t i = 0; i + 16 <= theValue.size(); i += 16) {
        int64_t aTs = (int64_t) getBE64(&theValue[i]);
        int aStab = theStab.of(aTs);
        if (aStab == ROLLED_BACK) continue;
        if (aStab == STABLE) {
            aAny = true;
            aSum += (int64_t) getBE64(&theValue[i + 8]);
            aNewest = std::max(aNewest, aTs);
        } else {
            aRest.append(theValue, i, 16);
        }
    }
    std::string aOut;
    if (aAny && aSum != 0) aOut = be64(aNewest) + be64(aSum);
    return aOut + aRest;
}

// Vacuums up to theMaxRows keys of an index from theFrom ("" = first); theNext / theDone tell
// where the pass stands afterwards. False with a Java exception pending on error.
bool vacuumRange(JNIEnv* env, Cf* theCf, const std::string& theFrom, int64_t theMaxRows,
                 std::string& theNext, bool& theDone) {
    IndexInfo aInfo;
    if (!infoOrThrow(env, theCf, aInfo)) return false;
    std::lock_guard<std::mutex> aLock(gWriteMu);
    Stabilities aStab(theCf->kernel);
    rocksdb::WriteBatch aBatch;
    std::unique_ptr<rocksdb::Iterator> it(theCf->kernel->db->NewIterator(rocksdb::ReadOptions(), theCf->handle));
    if (theFrom.empty()) it->SeekToFirst(); else it->Seek(theFrom);
    int64_t aRows = 0;
    for (; it->Valid() && aRows < theMaxRows; it->Next(), aRows++) {
        std::string aValue = it->value().ToString();
        std::string aNew = aInfo.kind == TERNARY ? vacuumLineage(aStab, aValue) : vacuumCounts(aStab, aValue);
        if (aNew == aValue) continue;
        if (aNew.empty()) aBatch.Delete(theCf->handle, it->key());
        else aBatch.Put(theCf->handle, it->key(), aNew);
    }
    if (!checkStatus(env, it->status())) return false;
    theDone = !it->Valid();
    theNext = theDone ? std::string() : it->key().ToString();
    it.reset();
    return aBatch.Count() == 0 || checkStatus(env, theCf->kernel->db->Write(rocksdb::WriteOptions(), &aBatch));
}

bool vacuumAll(JNIEnv* env, Cf* theCf) {
    std::string aNext;
    bool aDone = false;
    return vacuumRange(env, theCf, "", INT64_MAX, aNext, aDone);
}

bool compactCf(JNIEnv* env, Cf* theCf) {
    if (theCf == nullptr || theCf->handle == nullptr) return true;
    return checkStatus(env, theCf->kernel->db->CompactRange(rocksdb::CompactRangeOptions(), theCf->handle, nullptr, nullptr));
}

// ---------------------------------------------------------------- options
struct WriterOptions {
    int64_t expectedSize = 0;
    int64_t aggBufferMem = 64LL << 20;
    int64_t ternBufferMem = 64LL << 20;
    int64_t bufferBlockSize = 4096;      // also the byte size of a pipeline's quad buffer
    int64_t lineageBlockSize = 4096;
    bool collectStats = false;
    bool useWal = true;
};

struct ReaderOptions {
    bool useCache = true;
    bool useChecksums = true;
    int64_t readAheadSize = 0;
};

inline WriterOptions* writerOptionsOf(jlong theHandle) { return reinterpret_cast<WriterOptions*>(theHandle); }
inline ReaderOptions* readerOptionsOf(jlong theHandle) { return reinterpret_cast<ReaderOptions*>(theHandle); }

// ---------------------------------------------------------------- pipelines
struct IndexRef {
    Cf* cf;
    IndexInfo info;
};

struct Pipeline {
    Database* db = nullptr;
    bool isDelete = false;
    int64_t ts = 0;
    WriterOptions options;
    std::vector<IndexRef> indexes;      // the ternary indexes first
    int64_t written = 0;
};

struct PipeBuffer {
    Pipeline* pipeline = nullptr;
    std::vector<int64_t> quads;         // the memory of the direct buffer Java fills
};

// Writes one quad (x, y, z, ctx) for the pipeline's transaction. False with a Java exception
// pending on error (a write conflict among them).
bool applyQuad(JNIEnv* env, Pipeline& thePipe, View& theView, const int64_t* theQuad) {
    Kernel* aKernel = thePipe.db->kernel;
    for (const IndexRef& aRef : thePipe.indexes) {
        if (!liveCf(env, aRef.cf)) return false;
    }
    const IndexRef& aFirst = thePipe.indexes.front();
    std::string aLineage;
    if (!readValue(env, aFirst.cf, encodeKey(aFirst.info, theQuad), aLineage)) return false;

    if (thePipe.db->options.forceConflictChecking) {
        for (size_t i = 0; i < aLineage.size() / 8; i++) {
            int64_t aWriter = txnOf(getBE64(&aLineage[i * 8]));
            if (aWriter != thePipe.ts && aKernel->txnStore.conflicts(thePipe.ts, aWriter)) {
                throwWriteConflict(env, "Transaction " + std::to_string(thePipe.ts) + " conflicts with transaction "
                                        + std::to_string(aWriter) + " on quad (" + std::to_string(theQuad[0]) + ", "
                                        + std::to_string(theQuad[1]) + ", " + std::to_string(theQuad[2]) + ", "
                                        + std::to_string(theQuad[3]) + ")");
                return false;
            }
        }
    }

    // an insert of a present quad or a delete of an absent one changes nothing
    if (present(theView, aLineage) != thePipe.isDelete) return true;

    size_t n = aLineage.size() / 8;
    if (n > 0 && txnOf(getBE64(&aLineage[(n - 1) * 8])) == thePipe.ts) {
        aLineage.resize((n - 1) * 8);       // undoes this transaction's own earlier write
    } else {
        aLineage += be64((uint64_t) thePipe.ts | (thePipe.isDelete ? TOP_BIT : 0));
    }

    rocksdb::WriteBatch aBatch;
    for (const IndexRef& aRef : thePipe.indexes) {
        if (aRef.info.kind == TERNARY) {
            std::string aKey = encodeKey(aRef.info, theQuad);
            if (aLineage.empty()) aBatch.Delete(aRef.cf->handle, aKey);
            else aBatch.Put(aRef.cf->handle, aKey, aLineage);
            continue;
        }
        int64_t aRec[4];
        for (int j = 0; j < aRef.info.fields; j++) aRec[j] = theQuad[aRef.info.proj[j]];
        std::string aKey = encodeKey(aRef.info, aRec), aValue;
        if (!readValue(env, aRef.cf, aKey, aValue)) return false;
        std::string aNew = addDelta(aValue, thePipe.ts, thePipe.isDelete ? -1 : 1);
        if (aNew.empty()) aBatch.Delete(aRef.cf->handle, aKey);
        else aBatch.Put(aRef.cf->handle, aKey, aNew);
    }
    rocksdb::WriteOptions aOptions;
    aOptions.disableWAL = !thePipe.options.useWal;
    if (!checkStatus(env, aKernel->db->Write(aOptions, &aBatch))) return false;
    thePipe.written++;
    return true;
}

// ---------------------------------------------------------------- readers
struct Reader {
    IndexInfo info;
    int longs = 4;
    std::vector<std::string> keys;
    std::vector<int64_t> records;       // `longs` per key
    size_t pos = 0;
    bool hasStart = false;
    std::string start;
    ReaderOptions options;
};

inline Reader* readerOf(jlong theHandle) { return reinterpret_cast<Reader*>(theHandle); }

// Materialises what theTs sees between the inclusive bounds (nullptr = open).
jlong openReader(JNIEnv* env, jlong theIndex, jlong theTs, jlong theOptions, const int64_t* theStart, const int64_t* theEnd) {
    Cf* aCf = cfOf(theIndex);
    IndexInfo aInfo;
    if (!infoOrThrow(env, aCf, aInfo)) return 0;
    std::unique_ptr<Reader> aReader(new Reader());
    aReader->info = aInfo;
    aReader->longs = recordLongs(aInfo);
    if (theOptions != 0) aReader->options = *readerOptionsOf(theOptions);
    std::string aEnd = theEnd ? encodeKey(aInfo, theEnd) : std::string();
    if (theStart) {
        aReader->hasStart = true;
        aReader->start = encodeKey(aInfo, theStart);
    }
    View aView(aCf->kernel->txnStore, theTs);
    rocksdb::ReadOptions aRead;
    aRead.fill_cache = aReader->options.useCache;
    aRead.verify_checksums = aReader->options.useChecksums;
    std::unique_ptr<rocksdb::Iterator> it(aCf->kernel->db->NewIterator(aRead, aCf->handle));
    if (theStart) it->Seek(aReader->start); else it->SeekToFirst();
    int64_t aRec[5];
    for (; it->Valid(); it->Next()) {
        std::string aKey = it->key().ToString();
        if (theEnd && aKey.compare(aEnd) > 0) break;
        if (aKey.size() != (size_t) aInfo.fields * 8) continue;
        std::string aValue = it->value().ToString();
        if (aInfo.kind == TERNARY) {
            if (!present(aView, aValue)) continue;
        } else {
            aRec[aInfo.fields] = countAt(aView, aValue);
            if (aRec[aInfo.fields] <= 0) continue;
        }
        decodeKey(aInfo, aKey.data(), aRec);
        aReader->keys.push_back(aKey);
        aReader->records.insert(aReader->records.end(), aRec, aRec + aReader->longs);
    }
    if (!checkStatus(env, it->status())) return 0;
    return handleOf(aReader.release());
}

void seekReader(Reader* theReader, std::string theKey) {
    if (theReader->hasStart && theKey.compare(theReader->start) < 0) theKey = theReader->start;
    theReader->pos = std::lower_bound(theReader->keys.begin(), theReader->keys.end(), theKey) - theReader->keys.begin();
}

void seekReader(Reader* theReader, const int64_t* theRec) {
    seekReader(theReader, encodeKey(theReader->info, theRec));
}

jint readBlock(JNIEnv* env, jlong theReader, jint theCount, jobject theBuffer) {
    Reader* aReader = readerOf(theReader);
    char* aAddress = directAddress(env, theBuffer);
    jlong aCapacity = directCapacity(env, theBuffer);
    if (aAddress == nullptr) {
        throwIOException(env, "readBlock needs a direct buffer");
        return 0;
    }
    size_t aRecordBytes = aReader->longs * 8;
    size_t n = std::min({(size_t) std::max(theCount, 0), aReader->keys.size() - aReader->pos, (size_t) aCapacity / aRecordBytes});
    memcpy(aAddress, &aReader->records[aReader->pos * aReader->longs], n * aRecordBytes);
    aReader->pos += n;
    return (jint) (n * aRecordBytes);
}

// ---------------------------------------------------------------- point queries
jboolean containsQuad(JNIEnv* env, jlong theIndex, jlong theTs, const int64_t* theRec) {
    Cf* aCf = cfOf(theIndex);
    IndexInfo aInfo;
    std::string aValue;
    if (!infoOrThrow(env, aCf, aInfo) || !readValue(env, aCf, encodeKey(aInfo, theRec), aValue)) return JNI_FALSE;
    View aView(aCf->kernel->txnStore, theTs);
    return present(aView, aValue) ? JNI_TRUE : JNI_FALSE;
}

jlong countOf(JNIEnv* env, jlong theIndex, jlong theTs, const int64_t* theRec) {
    Cf* aCf = cfOf(theIndex);
    IndexInfo aInfo;
    std::string aValue;
    if (!infoOrThrow(env, aCf, aInfo) || !readValue(env, aCf, encodeKey(aInfo, theRec), aValue)) return 0;
    View aView(aCf->kernel->txnStore, theTs);
    return std::max<int64_t>(0, countAt(aView, aValue));
}

// Raw number of stored keys (every quad or count key kept, whoever sees it).
jlong estimateSize(JNIEnv* env, jlong theIndex) {
    Cf* aCf = cfOf(theIndex);
    if (!liveCf(env, aCf)) return 0;
    std::unique_ptr<rocksdb::Iterator> it(aCf->kernel->db->NewIterator(rocksdb::ReadOptions(), aCf->handle));
    jlong n = 0;
    for (it->SeekToFirst(); it->Valid(); it->Next()) n++;
    checkStatus(env, it->status());
    return n;
}

// Number of quads (ternary) or of keys with a positive count that theTs sees.
jlong sizeAt(JNIEnv* env, jlong theIndex, jlong theTs) {
    Cf* aCf = cfOf(theIndex);
    IndexInfo aInfo;
    if (!infoOrThrow(env, aCf, aInfo)) return 0;
    View aView(aCf->kernel->txnStore, theTs);
    std::unique_ptr<rocksdb::Iterator> it(aCf->kernel->db->NewIterator(rocksdb::ReadOptions(), aCf->handle));
    jlong n = 0;
    for (it->SeekToFirst(); it->Valid(); it->Next()) {
        std::string aValue = it->value().ToString();
        if (aInfo.kind == TERNARY ? present(aView, aValue) : countAt(aView, aValue) > 0) n++;
    }
    checkStatus(env, it->status());
    return n;
}

void compactIndex(JNIEnv* env, jlong theIndex) {
    Cf* aCf = cfOf(theIndex);
    if (vacuumAll(env, aCf)) compactCf(env, aCf);
}

void flushIndex(JNIEnv* env, jlong theIndex) {
    Cf* aCf = cfOf(theIndex);
    if (liveCf(env, aCf)) checkStatus(env, aCf->kernel->db->Flush(rocksdb::FlushOptions(), aCf->handle));
}

// ---------------------------------------------------------------- count vacuumers
struct CountVacuum {
    Cf* cf = nullptr;
    std::string next;
    bool done = false;
};

inline CountVacuum* countVacuumOf(jlong theHandle) { return reinterpret_cast<CountVacuum*>(theHandle); }

jlong openCountVacuum(JNIEnv* env, jlong theIndex) {
    Cf* aCf = cfOf(theIndex);
    if (!liveCf(env, aCf)) return 0;
    CountVacuum* aVacuum = new CountVacuum();
    aVacuum->cf = aCf;
    return handleOf(aVacuum);
}

void vacuumNext(JNIEnv* env, jlong theHandle, int64_t theRows) {
    CountVacuum* aVacuum = countVacuumOf(theHandle);
    if (aVacuum->done) return;
    std::string aNext;
    bool aDone = false;
    if (vacuumRange(env, aVacuum->cf, aVacuum->next, theRows, aNext, aDone)) {
        aVacuum->next = aNext;
        aVacuum->done = aDone;
    }
}

// ---------------------------------------------------------------- ternary dump
struct Dump {
    std::vector<int64_t> quads;         // x, y, z, ctx per row
    std::vector<std::string> lineages;
    size_t pos = 0;
};

// ---------------------------------------------------------------- index SST writers
struct SstIndexWriter {
    std::string path;
    Cf* cf = nullptr;
    int8_t compression = 0;
    std::map<std::string, std::string> pending;   // key -> lineage / (txn, delta) pairs to merge
};

inline SstIndexWriter* sstWriterOf(jlong theHandle) { return reinterpret_cast<SstIndexWriter*>(theHandle); }

// Takes theCount records (host-order longs as the NativeSst*IndexWriter put them) into the writer.
void flushRecords(JNIEnv* env, const char* theAddress, jlong theWriter, jlong theTxn, jint theCount, jlong theIndex) {
    SstIndexWriter* aWriter = sstWriterOf(theWriter);
    IndexInfo aInfo;
    if (theAddress == nullptr) {
        throwIOException(env, "The SST memory buffer has no address");
        return;
    }
    if (!infoOrThrow(env, cfOf(theIndex), aInfo)) return;
    int aLongs = recordLongs(aInfo);
    std::vector<int64_t> aRec(aLongs);
    for (jint i = 0; i < theCount; i++) {
        memcpy(aRec.data(), theAddress + (size_t) i * aLongs * 8, aLongs * 8);
        std::string& aValue = aWriter->pending[encodeKey(aInfo, aRec.data())];
        if (aInfo.kind == TERNARY) {
            if (aValue.empty()) aValue = be64((uint64_t) theTxn);
        } else {
            aValue = addDelta(aValue, theTxn, aRec[aInfo.fields]);
        }
    }
}

// Merges the pending entries with what the index holds and writes them, sorted, to the SST file.
void finishSst(JNIEnv* env, SstIndexWriter* theWriter) {
    Cf* aCf = theWriter->cf;
    IndexInfo aInfo;
    if (!infoOrThrow(env, aCf, aInfo)) return;
    std::lock_guard<std::mutex> aLock(gWriteMu);
    rocksdb::Options aOptions;
    aOptions.compression = rocksdb::kNoCompression;     // the compression byte is kept, unused
    rocksdb::SstFileWriter aSst(rocksdb::EnvOptions(), aOptions, aCf->handle);
    if (!checkStatus(env, aSst.Open(theWriter->path))) return;
    for (const auto& aEntry : theWriter->pending) {
        std::string aValue;
        if (!readValue(env, aCf, aEntry.first, aValue)) return;
        if (aInfo.kind == TERNARY) {
            int64_t aTxn = (int64_t) getBE64(aEntry.second.data());
            View aView(aCf->kernel->txnStore, aTxn);
            if (!present(aView, aValue)) aValue += aEntry.second;
        } else {
            for (size_t i = 0; i + 16 <= aEntry.second.size(); i += 16) {
                aValue = addDelta(aValue, (int64_t) getBE64(&aEntry.second[i]), (int64_t) getBE64(&aEntry.second[i + 8]));
            }
        }
        rocksdb::Status s = aValue.empty() ? aSst.Delete(aEntry.first) : aSst.Put(aEntry.first, aValue);
        if (!checkStatus(env, s)) return;
    }
    if (checkStatus(env, aSst.Finish())) theWriter->pending.clear();
}

const char* const TERNARY_ORDERS[][2] = {
    {"31", "CSPO"}, {"32", "CPOS"}, {"33", "CSOP"}, {"34", "CPSO"}, {"35", "COSP"}, {"36", "COPS"},
    {"37", "SPOC"}, {"38", "SOPC"}, {"39", "OPSC"}, {"310", "OSPC"}, {"311", "POSC"}, {"312", "PSOC"}};

// Binary orders: the quad fields the selector takes as x and y, and the comparator of
// BinaryOrder.BinaryComparator.get (CPAIR, CPAIR_REVERT, PAIR, PAIR_REVERT).
struct BinaryDef { int ordinal; char x; char y; const char* comparator; };
const BinaryDef BINARY_ORDERS[] = {
    {21, 'S', 'P', "CPAIR"}, {22, 'P', 'S', "CPAIR_REVERT"}, {23, 'P', 'O', "CPAIR"},
    {24, 'O', 'P', "CPAIR_REVERT"}, {25, 'O', 'S', "CPAIR"}, {26, 'S', 'O', "CPAIR_REVERT"},
    {27, 'S', 'P', "PAIR"}, {28, 'P', 'S', "PAIR_REVERT"}, {29, 'P', 'O', "PAIR"},
    {210, 'O', 'P', "PAIR_REVERT"}, {211, 'O', 'S', "PAIR"}, {212, 'S', 'O', "PAIR_REVERT"}};

}  // namespace

bool infoOf(const Cf* theCf, IndexInfo& theInfo) {
    if (theCf == nullptr || theCf->db == nullptr) return false;
    size_t aDot = theCf->name.find('.');
    if (aDot == std::string::npos) return false;
    size_t aEnd = theCf->name.find('_', aDot + 1);
    std::string aKind = theCf->name.substr(aDot + 1, aEnd == std::string::npos ? std::string::npos : aEnd - aDot - 1);
    IndexInfo aInfo;
    if (aKind == "ctx") {
        aInfo.kind = CONTEXT;
        aInfo.fields = 1;
        aInfo.perm[0] = 0;
        aInfo.proj[0] = 3;
        theInfo = aInfo;
        return true;
    }
    if (aKind.size() < 2) return false;
    std::string aOrdinal = aKind.substr(1);
    aInfo.ordinal = atoi(aOrdinal.c_str());
    switch (aKind[0]) {
        case 't':
            for (const auto& aOrder : TERNARY_ORDERS) {
                if (aOrdinal != aOrder[0]) continue;
                aInfo.kind = TERNARY;
                aInfo.fields = 4;
                for (int i = 0; i < 4; i++) aInfo.perm[i] = fieldOf(aOrder[1][i]);
                theInfo = aInfo;
                return true;
            }
            return false;
        case 'b':
            for (const BinaryDef& aDef : BINARY_ORDERS) {
                if (aDef.ordinal != aInfo.ordinal) continue;
                aInfo.kind = BINARY;
                aInfo.fields = 3;
                aInfo.proj[0] = fieldOf(aDef.x);
                aInfo.proj[1] = fieldOf(aDef.y);
                aInfo.proj[2] = 3;
                // rec is (x, y, ctx)
                std::string c = aDef.comparator;
                int p[3];
                if (c == "CPAIR") { p[0] = 2; p[1] = 0; p[2] = 1; }
                else if (c == "CPAIR_REVERT") { p[0] = 2; p[1] = 1; p[2] = 0; }
                else if (c == "PAIR") { p[0] = 0; p[1] = 1; p[2] = 2; }
                else { p[0] = 1; p[1] = 0; p[2] = 2; }
                for (int i = 0; i < 3; i++) aInfo.perm[i] = p[i];
                theInfo = aInfo;
                return true;
            }
            return false;
        case 'u': {
            if (aInfo.ordinal < 11 || aInfo.ordinal > 16) return false;
            static const char X_FIELDS[] = {'S', 'P', 'O', 'S', 'P', 'O'};
            aInfo.kind = UNARY;
            aInfo.fields = 2;
            aInfo.proj[0] = fieldOf(X_FIELDS[aInfo.ordinal - 11]);
            aInfo.proj[1] = 3;
            // rec is (x, ctx); CS, CP, CO sort by context first (CFIRST), SC, PC, OC by x (FIRST)
            bool aContextFirst = aInfo.ordinal <= 13;
            aInfo.perm[0] = aContextFirst ? 1 : 0;
            aInfo.perm[1] = aContextFirst ? 0 : 1;
            theInfo = aInfo;
            return true;
        }
        default:
            return false;
    }
}

}  // namespace quads
}  // namespace sr

using namespace sr;
using namespace sr::quads;

#define JNI_FN(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_index_##cls##_##name

// ==================================================================== NativeDatabase (index natives)

namespace {
jlong indexHandle(JNIEnv* env, Cf* theCf, const std::string& theWhat) {
    if (theCf == nullptr) {
        throwJava(env, "java/lang/IllegalArgumentException", "The database has no " + theWhat);
        return 0;
    }
    return handleOf(theCf);
}
}  // namespace

JNI_FN(jlong, NativeDatabase, getTernaryIndex)(JNIEnv* env, jobject, jlong theDb, jint theOrder) {
    return indexHandle(env, databaseOf(theDb)->ternaryCf(theOrder), "ternary index " + std::to_string(theOrder));
}

JNI_FN(jlong, NativeDatabase, getBinaryIndex)(JNIEnv* env, jobject, jlong theDb, jint theOrder) {
    return indexHandle(env, databaseOf(theDb)->binaryCf(theOrder), "binary index " + std::to_string(theOrder));
}

JNI_FN(jlong, NativeDatabase, getUnaryIndex)(JNIEnv* env, jobject, jlong theDb, jint theOrder) {
    return indexHandle(env, databaseOf(theDb)->unaryCf(theOrder), "unary index " + std::to_string(theOrder));
}

JNI_FN(jlong, NativeDatabase, getContextIndex)(JNIEnv* env, jobject, jlong theDb) {
    return indexHandle(env, databaseOf(theDb)->contextCf(), "context index");
}

JNI_FN(jlong, NativeDatabase, getContextIndexIfPresent)(JNIEnv*, jobject, jlong theDb) {
    return handleOf(databaseOf(theDb)->contextCf());
}

JNI_FN(jlong, NativeDatabase, openNewPipeline)(JNIEnv* env, jobject, jlong theDb, jboolean isDelete, jlong theTs, jlong theOptions) {
    Database* aDb = databaseOf(theDb);
    std::unique_ptr<Pipeline> aPipe(new Pipeline());
    aPipe->db = aDb;
    aPipe->isDelete = isDelete;
    aPipe->ts = theTs;
    if (theOptions != 0) aPipe->options = *writerOptionsOf(theOptions);
    for (int aOrder : aDb->ternaryOrders) aPipe->indexes.push_back({aDb->ternaryCf(aOrder), IndexInfo()});
    for (int aOrder : aDb->binaryOrders) aPipe->indexes.push_back({aDb->binaryCf(aOrder), IndexInfo()});
    for (int aOrder : aDb->unaryOrders) aPipe->indexes.push_back({aDb->unaryCf(aOrder), IndexInfo()});
    if (aDb->contextCf() != nullptr) aPipe->indexes.push_back({aDb->contextCf(), IndexInfo()});
    if (aPipe->indexes.empty() || aDb->ternaryOrders.empty()) {
        throwIOException(env, "The database " + aDb->name + " has no ternary index");
        return 0;
    }
    for (IndexRef& aRef : aPipe->indexes) {
        if (!infoOrThrow(env, aRef.cf, aRef.info)) return 0;
    }
    return handleOf(aPipe.release());
}

JNI_FN(void, NativeDatabase, compactAll0)(JNIEnv* env, jobject, jlong theDb) {
    Database* aDb = databaseOf(theDb);
    for (const auto& aIndex : aDb->indexCfs) {
        if (!vacuumAll(env, aIndex.second) || !compactCf(env, aIndex.second)) return;
    }
    for (Cf* aStore : aDb->stores) {
        if (!compactCf(env, aStore)) return;
    }
}

JNI_FN(void, NativeDatabase, compactDictionary)(JNIEnv* env, jobject, jlong theDb, jboolean) {
    compactCf(env, databaseOf(theDb)->store(DICT));
}

// ==================================================================== NativeWriterOptions

JNI_FN(jlong, NativeWriterOptions, createOptions)(JNIEnv*, jclass) { return handleOf(new WriterOptions()); }
JNI_FN(jlong, NativeWriterOptions, copy)(JNIEnv*, jobject, jlong h) { return handleOf(new WriterOptions(*writerOptionsOf(h))); }
JNI_FN(void, NativeWriterOptions, disposeInternal)(JNIEnv*, jobject, jlong h) { delete writerOptionsOf(h); }
JNI_FN(void, NativeWriterOptions, setExpectedSize)(JNIEnv*, jobject, jlong h, jlong v) { writerOptionsOf(h)->expectedSize = v; }
JNI_FN(void, NativeWriterOptions, setAggBufferMem)(JNIEnv*, jobject, jlong h, jlong v) { writerOptionsOf(h)->aggBufferMem = v; }
JNI_FN(void, NativeWriterOptions, setTernBufferMem)(JNIEnv*, jobject, jlong h, jlong v) { writerOptionsOf(h)->ternBufferMem = v; }
JNI_FN(void, NativeWriterOptions, setBufferBlockSize)(JNIEnv*, jobject, jlong h, jlong v) { writerOptionsOf(h)->bufferBlockSize = v; }
JNI_FN(void, NativeWriterOptions, setLineageBlockSize)(JNIEnv*, jobject, jlong h, jlong v) { writerOptionsOf(h)->lineageBlockSize = v; }
JNI_FN(void, NativeWriterOptions, setCollectStats)(JNIEnv*, jobject, jlong h, jboolean v) { writerOptionsOf(h)->collectStats = v; }
JNI_FN(void, NativeWriterOptions, setUseWal)(JNIEnv*, jobject, jlong h, jboolean v) { writerOptionsOf(h)->useWal = v; }
JNI_FN(jlong, NativeWriterOptions, getExpectedSize)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->expectedSize; }
JNI_FN(jlong, NativeWriterOptions, getAggBufferMem)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->aggBufferMem; }
JNI_FN(jlong, NativeWriterOptions, getTernBufferMem)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->ternBufferMem; }
JNI_FN(jlong, NativeWriterOptions, getBufferBlockSize)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->bufferBlockSize; }
JNI_FN(jlong, NativeWriterOptions, getLineageBlockSize)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->lineageBlockSize; }
JNI_FN(jboolean, NativeWriterOptions, getCollectStats)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->collectStats; }
JNI_FN(jboolean, NativeWriterOptions, getUseWal)(JNIEnv*, jobject, jlong h) { return writerOptionsOf(h)->useWal; }

// ==================================================================== NativeReaderOptions

JNI_FN(jlong, NativeReaderOptions, createOptions)(JNIEnv*, jclass) { return handleOf(new ReaderOptions()); }
JNI_FN(void, NativeReaderOptions, disposeInternal)(JNIEnv*, jobject, jlong h) { delete readerOptionsOf(h); }
JNI_FN(void, NativeReaderOptions, setUseCacheInternal)(JNIEnv*, jobject, jlong h, jboolean v) { readerOptionsOf(h)->useCache = v; }
JNI_FN(void, NativeReaderOptions, setUseChecksumsInternal)(JNIEnv*, jobject, jlong h, jboolean v) { readerOptionsOf(h)->useChecksums = v; }
JNI_FN(void, NativeReaderOptions, setReadAheadSizeInternal)(JNIEnv*, jobject, jlong h, jlong v) { readerOptionsOf(h)->readAheadSize = v; }

// ==================================================================== pipelines

JNI_FN(jlong, NativePipelineWriter, openPipeBuffer)(JNIEnv*, jobject, jlong thePipe) {
    Pipeline* aPipe = reinterpret_cast<Pipeline*>(thePipe);
    PipeBuffer* aBuffer = new PipeBuffer();
    aBuffer->pipeline = aPipe;
    aBuffer->quads.resize(4 * std::max<int64_t>(1, aPipe->options.bufferBlockSize / 32));
    return handleOf(aBuffer);
}

JNI_FN(jobject, NativePipelineWriter, getQuadBuffer)(JNIEnv* env, jclass, jlong theBuffer) {
    PipeBuffer* aBuffer = reinterpret_cast<PipeBuffer*>(theBuffer);
    return env->NewDirectByteBuffer(aBuffer->quads.data(), (jlong) aBuffer->quads.size() * 8);
}

JNI_FN(jlong, NativePipelineWriter, terminate)(JNIEnv*, jobject, jlong thePipe) {
    return reinterpret_cast<Pipeline*>(thePipe)->written;
}

JNI_FN(void, NativePipelineWriter, disposeInternal)(JNIEnv*, jobject, jlong thePipe) {
    delete reinterpret_cast<Pipeline*>(thePipe);
}

JNI_FN(void, NativePipelineBuffer, submitInternal)(JNIEnv* env, jobject, jlong theBuffer, jint theCount) {
    PipeBuffer* aBuffer = reinterpret_cast<PipeBuffer*>(theBuffer);
    Pipeline* aPipe = aBuffer->pipeline;
    size_t n = std::min((size_t) std::max(theCount, 0), aBuffer->quads.size() / 4);
    std::lock_guard<std::mutex> aLock(gWriteMu);
    View aView(aPipe->db->kernel->txnStore, aPipe->ts);
    for (size_t i = 0; i < n; i++) {
        if (!applyQuad(env, *aPipe, aView, &aBuffer->quads[i * 4])) return;
    }
}

JNI_FN(void, NativePipelineBuffer, disposeInternal)(JNIEnv*, jobject, jlong theBuffer) {
    delete reinterpret_cast<PipeBuffer*>(theBuffer);
}

// ==================================================================== index point queries, sizes, compaction

JNI_FN(jboolean, NativeTernaryIndex, contains)(JNIEnv* env, jobject, jlong h, jlong ts, jlong x, jlong y, jlong z, jlong c) {
    int64_t r[4] = {x, y, z, c};
    return containsQuad(env, h, ts, r);
}
JNI_FN(jboolean, NativeBinaryIndex, contains)(JNIEnv* env, jobject, jlong h, jlong ts, jlong x, jlong y, jlong c) {
    int64_t r[3] = {x, y, c};
    return countOf(env, h, ts, r) > 0;
}
JNI_FN(jboolean, NativeUnaryIndex, contains)(JNIEnv* env, jobject, jlong h, jlong ts, jlong x, jlong c) {
    int64_t r[2] = {x, c};
    return countOf(env, h, ts, r) > 0;
}
JNI_FN(jboolean, NativeContextIndex, contains)(JNIEnv* env, jobject, jlong h, jlong ts, jlong c) {
    int64_t r[1] = {c};
    return countOf(env, h, ts, r) > 0;
}
JNI_FN(jlong, NativeBinaryIndex, count)(JNIEnv* env, jobject, jlong h, jlong ts, jlong x, jlong y, jlong c) {
    int64_t r[3] = {x, y, c};
    return countOf(env, h, ts, r);
}
JNI_FN(jlong, NativeUnaryIndex, count)(JNIEnv* env, jobject, jlong h, jlong ts, jlong x, jlong c) {
    int64_t r[2] = {x, c};
    return countOf(env, h, ts, r);
}
JNI_FN(jlong, NativeContextIndex, count)(JNIEnv* env, jobject, jlong h, jlong ts, jlong c) {
    int64_t r[1] = {c};
    return countOf(env, h, ts, r);
}

#define INDEX_COMMON(cls)                                                                                   \
    JNI_FN(jlong, cls, estimateSize)(JNIEnv* env, jobject, jlong h) { return estimateSize(env, h); }         \
    JNI_FN(jlong, cls, size)(JNIEnv* env, jobject, jlong h, jlong ts) { return sizeAt(env, h, ts); }        \
    JNI_FN(void, cls, compactInternal)(JNIEnv* env, jobject, jlong h, jboolean) { compactIndex(env, h); }   \
    JNI_FN(void, cls, flushInternal)(JNIEnv* env, jobject, jlong h) { flushIndex(env, h); }
INDEX_COMMON(NativeTernaryIndex)
INDEX_COMMON(NativeBinaryIndex)
INDEX_COMMON(NativeUnaryIndex)
INDEX_COMMON(NativeContextIndex)

// ==================================================================== readers

JNI_FN(jlong, NativeTernaryIndex, newReaderInternal__JJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o) {
    return openReader(env, h, ts, o, nullptr, nullptr);
}
JNI_FN(jlong, NativeTernaryIndex, newReaderInternal__JJJJJJJJJJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o,
        jlong sx, jlong sy, jlong sz, jlong sc, jlong ex, jlong ey, jlong ez, jlong ec) {
    int64_t s[4] = {sx, sy, sz, sc}, e[4] = {ex, ey, ez, ec};
    return openReader(env, h, ts, o, s, e);
}
JNI_FN(jlong, NativeTernaryIndex, newHeadReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong y, jlong z, jlong c) {
    int64_t e[4] = {x, y, z, c};
    return openReader(env, h, ts, o, nullptr, e);
}
JNI_FN(jlong, NativeTernaryIndex, newTailReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong y, jlong z, jlong c) {
    int64_t s[4] = {x, y, z, c};
    return openReader(env, h, ts, o, s, nullptr);
}

JNI_FN(jlong, NativeBinaryIndex, newReaderInternal__JJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o) {
    return openReader(env, h, ts, o, nullptr, nullptr);
}
JNI_FN(jlong, NativeBinaryIndex, newReaderInternal__JJJJJJJJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o,
        jlong sx, jlong sy, jlong sc, jlong ex, jlong ey, jlong ec) {
    int64_t s[3] = {sx, sy, sc}, e[3] = {ex, ey, ec};
    return openReader(env, h, ts, o, s, e);
}
JNI_FN(jlong, NativeBinaryIndex, newHeadReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong y, jlong c) {
    int64_t e[3] = {x, y, c};
    return openReader(env, h, ts, o, nullptr, e);
}
JNI_FN(jlong, NativeBinaryIndex, newTailReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong y, jlong c) {
    int64_t s[3] = {x, y, c};
    return openReader(env, h, ts, o, s, nullptr);
}

JNI_FN(jlong, NativeUnaryIndex, newReaderInternal__JJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o) {
    return openReader(env, h, ts, o, nullptr, nullptr);
}
JNI_FN(jlong, NativeUnaryIndex, newReaderInternal__JJJJJJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o,
        jlong sx, jlong sc, jlong ex, jlong ec) {
    int64_t s[2] = {sx, sc}, e[2] = {ex, ec};
    return openReader(env, h, ts, o, s, e);
}
JNI_FN(jlong, NativeUnaryIndex, newHeadReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong c) {
    int64_t e[2] = {x, c};
    return openReader(env, h, ts, o, nullptr, e);
}
JNI_FN(jlong, NativeUnaryIndex, newTailReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong x, jlong c) {
    int64_t s[2] = {x, c};
    return openReader(env, h, ts, o, s, nullptr);
}

JNI_FN(jlong, NativeContextIndex, newReaderInternal__JJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o) {
    return openReader(env, h, ts, o, nullptr, nullptr);
}
JNI_FN(jlong, NativeContextIndex, newReaderInternal__JJJJJ)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong sc, jlong ec) {
    int64_t s[1] = {sc}, e[1] = {ec};
    return openReader(env, h, ts, o, s, e);
}
JNI_FN(jlong, NativeContextIndex, newHeadReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong c) {
    int64_t e[1] = {c};
    return openReader(env, h, ts, o, nullptr, e);
}
JNI_FN(jlong, NativeContextIndex, newTailReader)(JNIEnv* env, jobject, jlong h, jlong ts, jlong o, jlong c) {
    int64_t s[1] = {c};
    return openReader(env, h, ts, o, s, nullptr);
}

#define READER_COMMON(cls)                                                                                  \
    JNI_FN(void, cls, dispose)(JNIEnv*, jobject, jlong r) { delete readerOf(r); }                           \
    JNI_FN(jint, cls, readBlock)(JNIEnv* env, jobject, jlong r, jint n, jobject b) { return readBlock(env, r, n, b); } \
    JNI_FN(void, cls, resetToFirst)(JNIEnv*, jobject, jlong r) { readerOf(r)->pos = 0; }
READER_COMMON(DirectTernaryReader)
READER_COMMON(DirectBinaryReader)
READER_COMMON(DirectUnaryReader)
READER_COMMON(DirectContextReader)

JNI_FN(void, DirectTernaryReader, resetTo)(JNIEnv*, jobject, jlong r, jlong x, jlong y, jlong z, jlong c) {
    int64_t k[4] = {x, y, z, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectTernaryReader, seekTo)(JNIEnv*, jobject, jlong r, jlong x, jlong y, jlong z, jlong c) {
    int64_t k[4] = {x, y, z, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectBinaryReader, resetTo)(JNIEnv*, jobject, jlong r, jlong x, jlong y, jlong c) {
    int64_t k[3] = {x, y, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectBinaryReader, seekTo)(JNIEnv*, jobject, jlong r, jlong x, jlong y, jlong c) {
    int64_t k[3] = {x, y, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectUnaryReader, resetTo)(JNIEnv*, jobject, jlong r, jlong x, jlong c) {
    int64_t k[2] = {x, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectUnaryReader, seekTo)(JNIEnv*, jobject, jlong r, jlong x, jlong c) {
    int64_t k[2] = {x, c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectContextReader, resetTo)(JNIEnv*, jobject, jlong r, jlong c) {
    int64_t k[1] = {c};
    seekReader(readerOf(r), k);
}
JNI_FN(void, DirectContextReader, seekTo)(JNIEnv*, jobject, jlong r, jlong c) {
    int64_t k[1] = {c};
    seekReader(readerOf(r), k);
}

// ==================================================================== ternary dump and vacuum

JNI_FN(jlong, NativeTernaryIndex, newDumpInternal)(JNIEnv* env, jobject, jlong h, jlong) {
    Cf* aCf = cfOf(h);
    IndexInfo aInfo;
    if (!infoOrThrow(env, aCf, aInfo)) return 0;
    std::unique_ptr<Dump> aDump(new Dump());
    std::unique_ptr<rocksdb::Iterator> it(aCf->kernel->db->NewIterator(rocksdb::ReadOptions(), aCf->handle));
    int64_t aQuad[4];
    for (it->SeekToFirst(); it->Valid(); it->Next()) {
        if (it->key().size() != 32) continue;
        decodeKey(aInfo, it->key().data(), aQuad);
        aDump->quads.insert(aDump->quads.end(), aQuad, aQuad + 4);
        aDump->lineages.push_back(it->value().ToString());
    }
    if (!checkStatus(env, it->status())) return 0;
    return handleOf(aDump.release());
}

// Rows: x, y, z, ctx (host order), an int lineage length in bytes, the lineage as stored.
JNI_FN(jint, NativeTernaryIndexDumpReader, readBlock)(JNIEnv* env, jobject, jlong h, jint theMax, jobject theBuffer) {
    Dump* aDump = reinterpret_cast<Dump*>(h);
    char* aAddress = directAddress(env, theBuffer);
    jlong aCapacity = directCapacity(env, theBuffer);
    if (aAddress == nullptr) {
        throwIOException(env, "readBlock needs a direct buffer");
        return 0;
    }
    size_t aOffset = 0;
    for (jint n = 0; n < theMax && aDump->pos < aDump->lineages.size(); n++, aDump->pos++) {
        const std::string& aLineage = aDump->lineages[aDump->pos];
        size_t aRow = 36 + aLineage.size();
        if (aOffset + aRow > (size_t) aCapacity) {
            if (n == 0) throwIOException(env, "A dump row does not fit in the read buffer");
            break;
        }
        memcpy(aAddress + aOffset, &aDump->quads[aDump->pos * 4], 32);
        int32_t aLength = (int32_t) aLineage.size();
        memcpy(aAddress + aOffset + 32, &aLength, 4);
        memcpy(aAddress + aOffset + 36, aLineage.data(), aLineage.size());
        aOffset += aRow;
    }
    return (jint) aOffset;
}

JNI_FN(void, NativeTernaryIndexDumpReader, nativeDispose)(JNIEnv*, jobject, jlong h) {
    delete reinterpret_cast<Dump*>(h);
}

JNI_FN(void, NativeTernaryIndex, directVacuumInternal)(JNIEnv* env, jobject, jlong h, jlong, jlong) {
    vacuumAll(env, cfOf(h));
}

JNI_FN(jlong, NativeBinaryIndex, vacuumInternal)(JNIEnv* env, jobject, jlong h) { return openCountVacuum(env, h); }
JNI_FN(jlong, NativeUnaryIndex, vacuumInternal)(JNIEnv* env, jobject, jlong h) { return openCountVacuum(env, h); }
JNI_FN(jlong, NativeContextIndex, vacuumInternal)(JNIEnv* env, jobject, jlong h) { return openCountVacuum(env, h); }

JNI_FN(void, DirectCountVacuumer, vacuumInternal__J)(JNIEnv* env, jobject, jlong h) { vacuumNext(env, h, INT64_MAX); }
JNI_FN(void, DirectCountVacuumer, vacuumInternal__JJ)(JNIEnv* env, jobject, jlong h, jlong n) { vacuumNext(env, h, n); }
JNI_FN(jboolean, DirectCountVacuumer, hasMoreRows)(JNIEnv*, jobject, jlong h) { return !countVacuumOf(h)->done; }
JNI_FN(void, DirectCountVacuumer, disposeInternal)(JNIEnv*, jobject, jlong h) { delete countVacuumOf(h); }

// ==================================================================== index SST bulk load

JNI_FN(jlong, NativeSstTernaryIndexWriter, getTernaryIndexCfHandler)(JNIEnv*, jobject, jlong h) { return h; }
JNI_FN(jlong, NativeSstBinaryIndexWriter, getBinaryIndexCfHandler)(JNIEnv*, jobject, jlong h) { return h; }
JNI_FN(jlong, NativeSstUnaryIndexWriter, getUnaryIndexCfHandler)(JNIEnv*, jobject, jlong h) { return h; }
JNI_FN(jlong, NativeSstContextIndexWriter, getContextIndexCfHandler)(JNIEnv*, jobject, jlong h) { return h; }

JNI_FN(jlong, BaseSstIndexWriter, createSstFileWriter)(JNIEnv* env, jobject, jstring thePath, jlong theCf, jbyte theCompression, jlong) {
    if (!liveCf(env, cfOf(theCf))) return 0;
    SstIndexWriter* aWriter = new SstIndexWriter();
    aWriter->path = toStd(env, thePath);
    // the temporary SST directory is made on first use
    std::error_code anError;
    std::filesystem::create_directories(std::filesystem::path(aWriter->path).parent_path(), anError);
    aWriter->cf = cfOf(theCf);
    aWriter->compression = theCompression;
    return handleOf(aWriter);
}

// Records reach the writer through the memory buffers' flush natives; nothing is left to do here.
JNI_FN(void, BaseSstIndexWriter, flush)(JNIEnv*, jobject, jlong, jlong) {}

JNI_FN(void, BaseSstIndexWriter, finish0)(JNIEnv* env, jobject, jlong h) { finishSst(env, sstWriterOf(h)); }

JNI_FN(void, BaseSstIndexWriter, disposeSstFileWriterHandle)(JNIEnv*, jobject, jlong h) { delete sstWriterOf(h); }

#define SST_FLUSH(cls, name, addrType, addrExpr)                                                            \
    JNI_FN(void, cls, name)(JNIEnv* env, jobject, addrType theBuf, jlong w, jlong tx, jint n, jlong idx) {   \
        flushRecords(env, addrExpr, w, tx, n, idx);                                                         \
    }
SST_FLUSH(DirectSSTMemoryBuffer, flushUnary, jobject, directAddress(env, theBuf))
SST_FLUSH(DirectSSTMemoryBuffer, flushBinary, jobject, directAddress(env, theBuf))
SST_FLUSH(DirectSSTMemoryBuffer, flushContext, jobject, directAddress(env, theBuf))
SST_FLUSH(UnsafeSSTMemoryBuffer, flushUnary, jlong, reinterpret_cast<const char*>(theBuf))
SST_FLUSH(UnsafeSSTMemoryBuffer, flushBinary, jlong, reinterpret_cast<const char*>(theBuf))
SST_FLUSH(UnsafeSSTMemoryBuffer, flushContext, jlong, reinterpret_cast<const char*>(theBuf))

JNI_FN(void, DirectSSTMemoryBuffer, flushTernary)(JNIEnv* env, jobject, jobject theBuf, jlong w, jlong tx, jint n, jlong idx, jobject) {
    flushRecords(env, directAddress(env, theBuf), w, tx, n, idx);
}
JNI_FN(void, UnsafeSSTMemoryBuffer, flushTernary)(JNIEnv* env, jobject, jlong theBuf, jlong w, jlong tx, jint n, jlong idx, jlong) {
    flushRecords(env, reinterpret_cast<const char*>(theBuf), w, tx, n, idx);
}
