// Stand-in for the native library Starrocks (not the product's engine): value and
// dictionary SST files and their buffers, the buffered readers over a database's statistics and
// equality stores, the dictionary vacuum and the statistics vacuum.
//
// Layouts (all taken from the Java callers):
//   value sst records (both buffers): 8-byte big-endian key, 4-byte host-order length, value.
//   dictionary records: 28 bytes = 8-byte big-endian id (the key) + 20 value bytes; the direct
//     buffer puts a 4-byte host-order length (28) before each record, the unsafe buffer does not.
//   property statistics store:       key = tx(BE8) propertyId(BE8),  value = the property value.
//   characteristic statistics store: key = tx(BE8) + characteristic bytes.
//   equality index store: direct   key = 0 tx(BE8) id(BE8),              value = canonical(BE8);
//                         reversed key = 1 tx(BE8) canonical(BE8) id(BE8).
//   buffered readers fill a direct buffer: big-endian int count, then the elements (big-endian).
#include "core.h"

#include <unistd.h>

#include <algorithm>
#include <cctype>
#include <cstdlib>
#include <memory>
#include <set>
#include <unordered_set>

#include <rocksdb/iterator.h>
#include <rocksdb/options.h>
#include <rocksdb/sst_file_writer.h>
#include <rocksdb/write_batch.h>

namespace sr {
namespace {

// ---------------------------------------------------------------- sst file writers
struct SstWriter {
    Kernel* kernel = nullptr;
    Cf* cf = nullptr;
    std::string path;
    rocksdb::Options options;
    std::unique_ptr<rocksdb::SstFileWriter> writer;
    bool finished = false;
    uint64_t entries = 0;
    std::mutex mu;

    rocksdb::Status open() {
        writer.reset(new rocksdb::SstFileWriter(rocksdb::EnvOptions(), options, cf->handle));
        finished = false;
        entries = 0;
        return writer->Open(path);
    }

    rocksdb::Status put(const rocksdb::Slice& theKey, const rocksdb::Slice& theValue) {
        if (finished) {
            // adds after a finished (and imported) file start a new file at the same path; the
            // old one is unlinked first so a file the store may have linked is never truncated
            unlink(path.c_str());
            rocksdb::Status s = open();
            if (!s.ok()) return s;
        }
        rocksdb::Status s = writer->Put(theKey, theValue);
        if (s.ok()) entries++;
        return s;
    }

    rocksdb::Status finish() {
        if (finished) return rocksdb::Status::OK();
        rocksdb::Status s = writer->Finish();
        if (s.ok()) finished = true;
        return s;
    }
};

std::mutex gWritersMu;
std::unordered_set<SstWriter*> gWriters;   // live handles: a second dispose is ignored

SstWriter* writerOf(JNIEnv* env, jlong theHandle) {
    std::lock_guard<std::mutex> aLock(gWritersMu);
    SstWriter* w = reinterpret_cast<SstWriter*>(theHandle);
    if (gWriters.count(w) == 0) {
        throwIOException(env, "Invalid or disposed sst file writer handle");
        return nullptr;
    }
    return w;
}

rocksdb::CompressionType compressionOf(jbyte theCompression) {
    rocksdb::CompressionType aType = (rocksdb::CompressionType) (uint8_t) theCompression;
    switch (aType) {
        case rocksdb::kNoCompression:
        case rocksdb::kSnappyCompression:
        case rocksdb::kZlibCompression:
        case rocksdb::kBZip2Compression:
        case rocksdb::kLZ4Compression:
        case rocksdb::kLZ4HCCompression:
        case rocksdb::kXpressCompression:
        case rocksdb::kZSTD:
            return aType;
        default:
            return rocksdb::kNoCompression;
    }
}

int32_t hostInt(const char* theSrc) {
    int32_t v;
    std::memcpy(&v, theSrc, 4);
    return v;
}

// Value records: key(BE8) length(host int) value. theEnd may be nullptr (unknown capacity).
void loadValueRecords(JNIEnv* env, jlong theHandle, const char* theSrc, const char* theEnd, jint theCount) {
    SstWriter* w = writerOf(env, theHandle);
    if (w == nullptr) return;
    std::lock_guard<std::mutex> aLock(w->mu);
    const char* p = theSrc;
    for (jint i = 0; i < theCount; i++) {
        if (theEnd != nullptr && p + 12 > theEnd) {
            throwIOException(env, "Value record " + std::to_string(i) + " runs past the buffer");
            return;
        }
        int32_t aLen = hostInt(p + 8);
        if (aLen < 0 || (theEnd != nullptr && p + 12 + aLen > theEnd)) {
            throwIOException(env, "Value record " + std::to_string(i) + " has a bad length " + std::to_string(aLen));
            return;
        }
        if (!checkStatus(env, w->put(rocksdb::Slice(p, 8), rocksdb::Slice(p + 12, (size_t) aLen)))) return;
        p += 12 + aLen;
    }
}

// Dictionary records: id(BE8) + value; theWithLength: each record preceded by a host int length.
void loadDictionaryRecords(JNIEnv* env, jlong theHandle, const char* theSrc, const char* theEnd, jint theCount, bool theWithLength) {
    static const int32_t ELEMENT_SIZE = 28;
    SstWriter* w = writerOf(env, theHandle);
    if (w == nullptr) return;
    std::lock_guard<std::mutex> aLock(w->mu);
    const char* p = theSrc;
    for (jint i = 0; i < theCount; i++) {
        int32_t aLen = ELEMENT_SIZE;
        if (theWithLength) {
            if (theEnd != nullptr && p + 4 > theEnd) {
                throwIOException(env, "Dictionary record " + std::to_string(i) + " runs past the buffer");
                return;
            }
            aLen = hostInt(p);
            p += 4;
        }
        if (aLen < 8 || (theEnd != nullptr && p + aLen > theEnd)) {
            throwIOException(env, "Dictionary record " + std::to_string(i) + " has a bad length " + std::to_string(aLen));
            return;
        }
        if (!checkStatus(env, w->put(rocksdb::Slice(p, 8), rocksdb::Slice(p + 8, (size_t) aLen - 8)))) return;
        p += aLen;
    }
}

// ---------------------------------------------------------------- buffered readers
enum ReaderStatus : jbyte { INITIAL = 0, ITERATOR_FINISHED = 1, BUFFER_TOO_SMALL = 2, BUFFER_FULL = 3 };

struct BufferedIterator {
    Kernel* kernel = nullptr;
    Cf* cf = nullptr;
    std::string prefix;
    std::unique_ptr<rocksdb::Iterator> it;

    bool valid() const { return it->Valid() && it->key().starts_with(prefix); }
};

BufferedIterator* iteratorOf(jlong theHandle) { return reinterpret_cast<BufferedIterator*>(theHandle); }

void putBE32(char* theDst, uint32_t theValue) {
    for (int i = 3; i >= 0; i--) { theDst[i] = (char) (theValue & 0xff); theValue >>= 8; }
}

// Fills the buffer with as many whole elements as fit. theSize returns the encoded size of the
// current entry (0 = not an element of this reader, skipped); theWrite encodes it at the pointer.
template <typename SizeF, typename WriteF>
jbyte fillBuffer(JNIEnv* env, jlong theIterator, jobject theBuffer, jint theBufferSize, SizeF theSize, WriteF theWrite) {
    BufferedIterator* bi = iteratorOf(theIterator);
    char* aBase = directAddress(env, theBuffer);
    if (bi == nullptr || aBase == nullptr) {
        throwIOException(env, "fetchNext needs an iterator and a direct buffer");
        return ITERATOR_FINISHED;
    }
    jlong aLimit = std::min<jlong>(theBufferSize, directCapacity(env, theBuffer));
    if (aLimit < 4) {
        throwIOException(env, "fetchNext needs a buffer of at least 4 bytes");
        return ITERATOR_FINISHED;
    }
    size_t aCap = (size_t) aLimit;
    size_t aPos = 4;
    uint32_t aCount = 0;
    jbyte aStatus;
    while (true) {
        if (!bi->valid()) {
            if (!checkStatus(env, bi->it->status())) return ITERATOR_FINISHED;
            aStatus = ITERATOR_FINISHED;
            break;
        }
        size_t aSize = theSize(bi->it->key(), bi->it->value());
        if (aSize == 0) {
            bi->it->Next();
            continue;
        }
        if (aSize > aCap - 4) {
            // the caller reads this entry on its own through fetchKey / fetchValue
            aStatus = BUFFER_TOO_SMALL;
            break;
        }
        if (aPos + aSize > aCap) {
            aStatus = BUFFER_FULL;
            break;
        }
        theWrite(aBase + aPos, bi->it->key(), bi->it->value());
        aPos += aSize;
        aCount++;
        bi->it->Next();
    }
    putBE32(aBase, aCount);
    return aStatus;
}

std::string equalityKey(char theMarker, int64_t theTx, int64_t theFirst, int64_t theSecond, bool theWithSecond) {
    std::string k(1, theMarker);
    k += be64((uint64_t) theTx);
    k += be64((uint64_t) theFirst);
    if (theWithSecond) k += be64((uint64_t) theSecond);
    return k;
}

jboolean seekExact(BufferedIterator* theIterator, const std::string& theTarget) {
    theIterator->it->Seek(theTarget);
    return theIterator->valid() && theIterator->it->key().starts_with(theTarget) ? JNI_TRUE : JNI_FALSE;
}

jbyteArray currentBytes(JNIEnv* env, jlong theIterator, bool theKey) {
    BufferedIterator* bi = iteratorOf(theIterator);
    if (bi == nullptr || !bi->valid()) {
        throwIOException(env, "The iterator is not positioned on an entry");
        return nullptr;
    }
    rocksdb::Slice s = theKey ? bi->it->key() : bi->it->value();
    return toJavaBytes(env, s.data(), s.size());
}

// ---------------------------------------------------------------- vacuums
// Transactions that are still running (they may read what an older snapshot holds).
std::vector<int64_t> activeTransactions(TxnStore& theStore) {
    std::vector<int64_t> aResult;
    std::lock_guard<std::mutex> aLock(theStore.mu);
    for (auto& e : theStore.txns) {
        if (e.second.state == ACTIVE) aResult.push_back(e.first);
    }
    return aResult;
}

// Is the quad with this lineage (BE8 timestamps, top bit = delete, oldest first) still used by
// theTxn or one of theReaders: a write theTxn cannot see yet (and not rolled back), or an insert
// as the newest entry a reader can see.
bool quadInUse(TxnStore& theStore, int64_t theTxn, const std::vector<int64_t>& theReaders, const rocksdb::Slice& theLineage) {
    const uint64_t DELETE_BIT = 1ULL << 63;
    size_t n = theLineage.size() / 8;
    std::vector<std::pair<int64_t, bool>> anEntries;
    for (size_t i = 0; i < n; i++) {
        uint64_t v = getBE64(theLineage.data() + 8 * i);
        anEntries.emplace_back((int64_t) (v & ~DELETE_BIT), (v & DELETE_BIT) != 0);
    }
    for (auto& e : anEntries) {
        if (theStore.lookup(e.first).state == ROLLEDBACK) continue;
        if (!theStore.canSee(theTxn, e.first)) return true;
    }
    for (int64_t r : theReaders) {
        for (size_t i = anEntries.size(); i-- > 0;) {
            if (theStore.lookup(anEntries[i].first).state == ROLLEDBACK) continue;
            if (theStore.canSee(r, anEntries[i].first)) {
                if (!anEntries[i].second) return true;
                break;
            }
        }
    }
    return false;
}

// Is the count entry with these (txn BE8, delta BE8) pairs still used: a delta theTxn cannot see
// yet (and not rolled back), or a non-zero count for a reader.
bool countInUse(TxnStore& theStore, int64_t theTxn, const std::vector<int64_t>& theReaders, const rocksdb::Slice& theDeltas) {
    for (size_t i = 0; i + 16 <= theDeltas.size(); i += 16) {
        int64_t aTs = (int64_t) getBE64(theDeltas.data() + i);
        if (theStore.lookup(aTs).state != ROLLEDBACK && !theStore.canSee(theTxn, aTs)) return true;
    }
    for (int64_t r : theReaders) {
        int64_t aCount = 0;
        for (size_t i = 0; i + 16 <= theDeltas.size(); i += 16) {
            if (theStore.canSee(r, (int64_t) getBE64(theDeltas.data() + i))) aCount += (int64_t) getBE64(theDeltas.data() + i + 8);
        }
        if (aCount != 0) return true;
    }
    return false;
}

struct DictVacuum {
    Database* db = nullptr;
    int64_t txn = 0;
    std::unordered_set<int64_t> used;
    std::unordered_set<int64_t> preserved;
};

DictVacuum* vacuumOf(jlong theHandle) { return reinterpret_cast<DictVacuum*>(theHandle); }

// Ids named in the preserved-elements string: decimal ids separated by commas, semicolons or
// white space. Returns false on a token that is not an id.
bool parsePreserved(const std::string& theText, std::unordered_set<int64_t>& theOut, std::string& theBad) {
    std::string aToken;
    auto flush = [&]() {
        if (aToken.empty()) return true;
        char* anEnd = nullptr;
        long long v = std::strtoll(aToken.c_str(), &anEnd, 10);
        if (anEnd == nullptr || *anEnd != '\0') {
            theBad = aToken;
            return false;
        }
        theOut.insert((int64_t) v);
        aToken.clear();
        return true;
    };
    for (char c : theText) {
        if (c == ',' || c == ';' || std::isspace((unsigned char) c)) {
            if (!flush()) return false;
        } else {
            aToken.push_back(c);
        }
    }
    return flush();
}

void vacuumRange(JNIEnv* env, DictVacuum* theVacuum, int64_t theStart, int64_t theEnd, jobject theReport, jobject theListener) {
    int64_t aTotal = 0, aVacuumed = 0;
    Cf* aDict = theVacuum->db->store(DICT);
    if (theStart <= theEnd && aDict != nullptr && aDict->handle != nullptr) {
        rocksdb::DB* aRocks = theVacuum->db->kernel->db;
        jmethodID aCallback = nullptr;
        if (theListener != nullptr) {
            aCallback = env->GetMethodID(env->GetObjectClass(theListener), "onEntryRemoved", "(JLjava/nio/ByteBuffer;)V");
            if (aCallback == nullptr) return;
        }
        std::unique_ptr<rocksdb::Iterator> it(aRocks->NewIterator(rocksdb::ReadOptions(), aDict->handle));
        for (it->Seek(be64((uint64_t) theStart)); it->Valid(); it->Next()) {
            if (it->key().size() < 8) continue;
            int64_t anId = (int64_t) getBE64(it->key().data());
            if (anId > theEnd) break;
            aTotal++;
            if (theVacuum->used.count(anId) != 0 || theVacuum->preserved.count(anId) != 0) continue;
            std::string aValue = it->value().ToString();
            if (!checkStatus(env, aRocks->Delete(rocksdb::WriteOptions(), aDict->handle, it->key()))) return;
            aVacuumed++;
            if (aCallback != nullptr) {
                jobject aBuffer = env->NewDirectByteBuffer(aValue.empty() ? nullptr : &aValue[0], (jlong) aValue.size());
                if (aBuffer == nullptr) return;
                env->CallVoidMethod(theListener, aCallback, (jlong) anId, aBuffer);
                env->DeleteLocalRef(aBuffer);
                if (env->ExceptionCheck()) return;
            }
        }
        if (!checkStatus(env, it->status())) return;
    }
    if (theReport != nullptr) {
        jmethodID aSet = env->GetMethodID(env->GetObjectClass(theReport), "setStatusReport", "(JJ)V");
        if (aSet == nullptr) return;
        env->CallVoidMethod(theReport, aSet, (jlong) aTotal, (jlong) aVacuumed);
    }
}

// The statistics stores whose keys start with the 8-byte big-endian transaction id.
const StoreKind STAT_STORES[] = {CHARSET, PROPSET, OBJSET, STATTX};

}  // namespace
}  // namespace sr

using namespace sr;

extern "C" {

// ================================================================ BaseSstFileWriter
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_BaseSstFileWriter_createSstFileWriter(JNIEnv* env, jobject, jstring thePath, jlong theCf, jbyte theCompression, jlong theKernel) {
    Cf* aCf = cfOf(theCf);
    if (aCf == nullptr || aCf->handle == nullptr || aCf->kernel == nullptr || aCf->kernel->db == nullptr) {
        throwIOException(env, "The column family of the sst file writer is not open");
        return 0;
    }
    std::unique_ptr<SstWriter> w(new SstWriter());
    w->kernel = aCf->kernel;
    w->cf = aCf;
    w->path = toStd(env, thePath);
    w->options = rocksdb::Options(aCf->kernel->db->GetDBOptions(), aCf->kernel->db->GetOptions(aCf->handle));
    w->options.compression = compressionOf(theCompression);
    if (!checkStatus(env, w->open())) return 0;
    std::lock_guard<std::mutex> aLock(gWritersMu);
    gWriters.insert(w.get());
    return handleOf(w.release());
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_BaseSstFileWriter_finish0(JNIEnv* env, jobject, jlong theHandle) {
    SstWriter* w = writerOf(env, theHandle);
    if (w == nullptr) return;
    std::lock_guard<std::mutex> aLock(w->mu);
    checkStatus(env, w->finish());
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_BaseSstFileWriter_disposeSstFileWriterHandle(JNIEnv* env, jobject, jlong theHandle) {
    SstWriter* w = reinterpret_cast<SstWriter*>(theHandle);
    {
        std::lock_guard<std::mutex> aLock(gWritersMu);
        if (gWriters.erase(w) == 0) return;
    }
    delete w;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_ValueSstFileWriter_addNextElement(JNIEnv* env, jobject, jlong theHandle, jlong theKey, jbyteArray theValue, jint theLength) {
    SstWriter* w = writerOf(env, theHandle);
    if (w == nullptr) return;
    // the key was already turned big-endian by the caller: its bytes are copied as they lie
    char aKey[8];
    std::memcpy(aKey, &theKey, 8);
    std::string aValue = fromJavaBytes(env, theValue, theLength);
    std::lock_guard<std::mutex> aLock(w->mu);
    checkStatus(env, w->put(rocksdb::Slice(aKey, 8), aValue));
}

// ================================================================ sst buffers
JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_ValueDirectSstBuffer_bulkLoad(JNIEnv* env, jobject, jlong theHandle, jobject theBuffer, jint theCount) {
    char* p = directAddress(env, theBuffer);
    if (p == nullptr) {
        throwIOException(env, "bulkLoad needs a direct buffer");
        return;
    }
    loadValueRecords(env, theHandle, p, p + directCapacity(env, theBuffer), theCount);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_ValueUnsafeSstBuffer_bulkLoad(JNIEnv* env, jobject, jlong theHandle, jlong theAddress, jint theCount) {
    loadValueRecords(env, theHandle, reinterpret_cast<const char*>(theAddress), nullptr, theCount);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_DictionaryDirectSstBuffer_bulkLoad(JNIEnv* env, jobject, jlong theHandle, jobject theBuffer, jint theCount) {
    char* p = directAddress(env, theBuffer);
    if (p == nullptr) {
        throwIOException(env, "bulkLoad needs a direct buffer");
        return;
    }
    loadDictionaryRecords(env, theHandle, p, p + directCapacity(env, theBuffer), theCount, true);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_DictionaryUnsafeSstBuffer_bulkLoad(JNIEnv* env, jobject, jlong theHandle, jlong theAddress, jint theCount) {
    loadDictionaryRecords(env, theHandle, reinterpret_cast<const char*>(theAddress), nullptr, theCount, false);
}

// ================================================================ BaseBufferedReader
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_iteratorfinished(JNIEnv*, jclass) { return ITERATOR_FINISHED; }
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_buffertoosmall(JNIEnv*, jclass) { return BUFFER_TOO_SMALL; }
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_initial(JNIEnv*, jclass) { return INITIAL; }

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_createIterator(JNIEnv* env, jobject, jlong theDb, jlong theCf, jbyteArray theKey, jint theKeySize) {
    Kernel* k = kernelOf(theDb);
    Cf* aCf = cfOf(theCf);
    if (k == nullptr || k->db == nullptr || aCf == nullptr || aCf->handle == nullptr) {
        throwIOException(env, "The store of the reader is not open");
        return 0;
    }
    BufferedIterator* bi = new BufferedIterator();
    bi->kernel = k;
    bi->cf = aCf;
    bi->prefix = fromJavaBytes(env, theKey, theKeySize);
    bi->it.reset(k->db->NewIterator(rocksdb::ReadOptions(), aCf->handle));
    bi->it->Seek(bi->prefix);
    return handleOf(bi);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_iterateNext(JNIEnv*, jobject, jlong theIterator) {
    BufferedIterator* bi = iteratorOf(theIterator);
    if (bi != nullptr && bi->it->Valid()) bi->it->Next();
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_resetIterator(JNIEnv*, jobject, jlong theIterator) {
    BufferedIterator* bi = iteratorOf(theIterator);
    if (bi != nullptr) bi->it->Seek(bi->prefix);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_readers_BaseBufferedReader_disposeIterator(JNIEnv*, jobject, jlong theIterator) {
    delete iteratorOf(theIterator);
}

// ================================================================ PropertyStatsBufferedReader
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_PropertyStatsBufferedReader_fetchNext(JNIEnv* env, jobject, jlong, jlong, jlong theIterator, jobject theBuffer, jint theSize, jlong) {
    return fillBuffer(env, theIterator, theBuffer, theSize,
        [](const rocksdb::Slice& k, const rocksdb::Slice& v) -> size_t { return k.size() < 16 ? 0 : 12 + v.size(); },
        [](char* p, const rocksdb::Slice& k, const rocksdb::Slice& v) {
            std::memcpy(p, k.data() + 8, 8);
            putBE32(p + 8, (uint32_t) v.size());
            std::memcpy(p + 12, v.data(), v.size());
        });
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_readers_PropertyStatsBufferedReader_fetchKey(JNIEnv* env, jobject, jlong, jlong, jlong theIterator) {
    return currentBytes(env, theIterator, true);
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_readers_PropertyStatsBufferedReader_fetchValue(JNIEnv* env, jobject, jlong, jlong, jlong theIterator) {
    return currentBytes(env, theIterator, false);
}

// ================================================================ CharacteristicStatsBufferedReader
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_CharacteristicStatsBufferedReader_fetchNext(JNIEnv* env, jobject, jlong, jlong, jlong theIterator, jobject theBuffer, jint theSize, jlong) {
    return fillBuffer(env, theIterator, theBuffer, theSize,
        [](const rocksdb::Slice& k, const rocksdb::Slice&) -> size_t { return 4 + k.size(); },
        [](char* p, const rocksdb::Slice& k, const rocksdb::Slice&) {
            putBE32(p, (uint32_t) k.size());
            std::memcpy(p + 4, k.data(), k.size());
        });
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_readers_CharacteristicStatsBufferedReader_fetchKey(JNIEnv* env, jobject, jlong, jlong, jlong theIterator) {
    return currentBytes(env, theIterator, true);
}

// ================================================================ equality readers
JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_DirectEqualityIndexReaderImpl_fetchNext(JNIEnv* env, jobject, jlong, jlong, jlong theIterator, jobject theBuffer, jint theSize, jlong) {
    return fillBuffer(env, theIterator, theBuffer, theSize,
        [](const rocksdb::Slice& k, const rocksdb::Slice& v) -> size_t { return k.size() >= 17 && v.size() >= 8 ? 16 : 0; },
        [](char* p, const rocksdb::Slice& k, const rocksdb::Slice& v) {
            std::memcpy(p, k.data() + 9, 8);
            std::memcpy(p + 8, v.data(), 8);
        });
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_readers_DirectEqualityIndexReaderImpl_skipTo0(JNIEnv*, jobject, jlong theIterator, jlong theTx, jlong theId) {
    return seekExact(iteratorOf(theIterator), equalityKey(0, theTx, theId, 0, false));
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_readers_DirectEqualityIndexReaderImpl_size(JNIEnv* env, jclass, jlong theDb, jlong theCf, jlong theTx) {
    Kernel* k = kernelOf(theDb);
    Cf* aCf = cfOf(theCf);
    if (k == nullptr || k->db == nullptr || aCf == nullptr || aCf->handle == nullptr) {
        throwIOException(env, "The equality store is not open");
        return 0;
    }
    std::string aPrefix(1, 0);
    aPrefix += be64((uint64_t) theTx);
    std::unique_ptr<rocksdb::Iterator> it(k->db->NewIterator(rocksdb::ReadOptions(), aCf->handle));
    jlong n = 0;
    for (it->Seek(aPrefix); it->Valid() && it->key().starts_with(aPrefix); it->Next()) {
        if (it->key().size() >= 17 && it->value().size() >= 8) n++;
    }
    return n;
}

// The canonical id of theId at theTx, -1 when the index has no entry for it.
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_readers_DirectEqualityIndexReaderImpl_getLong(JNIEnv* env, jclass, jlong theDb, jlong theCf, jlong theTx, jlong theId) {
    Kernel* k = kernelOf(theDb);
    Cf* aCf = cfOf(theCf);
    if (k == nullptr || k->db == nullptr || aCf == nullptr || aCf->handle == nullptr) {
        throwIOException(env, "The equality store is not open");
        return -1;
    }
    std::string aValue;
    rocksdb::Status s = k->db->Get(rocksdb::ReadOptions(), aCf->handle, equalityKey(0, theTx, theId, 0, false), &aValue);
    if (s.IsNotFound() || (s.ok() && aValue.size() < 8)) return -1;
    if (!checkStatus(env, s)) return -1;
    return (jlong) getBE64(aValue.data());
}

JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_readers_ReversedEqualityIndexReaderImpl_fetchNext(JNIEnv* env, jobject, jlong, jlong, jlong theIterator, jobject theBuffer, jint theSize, jlong) {
    return fillBuffer(env, theIterator, theBuffer, theSize,
        [](const rocksdb::Slice& k, const rocksdb::Slice&) -> size_t { return k.size() >= 25 ? 16 : 0; },
        [](char* p, const rocksdb::Slice& k, const rocksdb::Slice&) {
            std::memcpy(p, k.data() + 17, 8);    // id
            std::memcpy(p + 8, k.data() + 9, 8); // canonical
        });
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_readers_ReversedEqualityIndexReaderImpl_skipTo0(JNIEnv*, jobject, jlong theIterator, jlong theTx, jlong theId, jlong theCanonical) {
    return seekExact(iteratorOf(theIterator), equalityKey(1, theTx, theCanonical, theId, true));
}

// ================================================================ DictionaryVacuum
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_createDictionaryVacuum(JNIEnv* env, jclass, jlong theDb, jlong theTxn, jstring thePreserved) {
    Database* aDb = databaseOf(theDb);
    if (aDb == nullptr || aDb->kernel == nullptr || aDb->kernel->db == nullptr) {
        throwIOException(env, "The database is not open");
        return 0;
    }
    std::unique_ptr<DictVacuum> v(new DictVacuum());
    v->db = aDb;
    v->txn = theTxn;
    std::string aBad;
    if (!parsePreserved(toStd(env, thePreserved), v->preserved, aBad)) {
        throwJava(env, "java/lang/IllegalArgumentException", "Not a dictionary id in the preserved elements: " + aBad);
        return 0;
    }
    // every id in an index entry that the transaction, a running transaction or a pending write
    // still uses: quads of the ternary indexes, non-zero counts of the count indexes
    TxnStore& aStore = aDb->kernel->txnStore;
    std::vector<int64_t> aReaders = activeTransactions(aStore);
    aReaders.push_back(theTxn);
    for (auto& e : aDb->indexCfs) {
        Cf* anIndex = e.second;
        if (anIndex == nullptr || anIndex->handle == nullptr) continue;
        bool isTernary = e.first[0] == 't';
        std::unique_ptr<rocksdb::Iterator> it(aDb->kernel->db->NewIterator(rocksdb::ReadOptions(), anIndex->handle));
        for (it->SeekToFirst(); it->Valid(); it->Next()) {
            bool isUsed = isTernary ? quadInUse(aStore, theTxn, aReaders, it->value()) : countInUse(aStore, theTxn, aReaders, it->value());
            if (!isUsed) continue;
            // key fields are big-endian with the sign bit flipped (see quads.h)
            for (size_t i = 0; i + 8 <= it->key().size(); i += 8) v->used.insert((int64_t) (getBE64(it->key().data() + i) ^ (1ULL << 63)));
        }
        if (!checkStatus(env, it->status())) return 0;
    }
    return handleOf(v.release());
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_getFistDictionaryValue(JNIEnv*, jclass, jlong theVacuum) {
    DictVacuum* v = vacuumOf(theVacuum);
    Cf* aDict = v->db->store(DICT);
    if (aDict == nullptr || aDict->handle == nullptr) return 0;
    std::unique_ptr<rocksdb::Iterator> it(v->db->kernel->db->NewIterator(rocksdb::ReadOptions(), aDict->handle));
    it->SeekToFirst();
    return it->Valid() && it->key().size() >= 8 ? (jlong) getBE64(it->key().data()) : 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_getLastDictionaryValue(JNIEnv*, jclass, jlong theVacuum) {
    DictVacuum* v = vacuumOf(theVacuum);
    Cf* aDict = v->db->store(DICT);
    if (aDict == nullptr || aDict->handle == nullptr) return -1;
    std::unique_ptr<rocksdb::Iterator> it(v->db->kernel->db->NewIterator(rocksdb::ReadOptions(), aDict->handle));
    it->SeekToLast();
    return it->Valid() && it->key().size() >= 8 ? (jlong) getBE64(it->key().data()) : -1;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_disposeDictionaryVacuum(JNIEnv*, jclass, jlong theVacuum) {
    delete vacuumOf(theVacuum);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_doVacuumDictionaryChunk(JNIEnv* env, jclass, jlong theVacuum, jlong theStart, jlong theEnd, jobject theReport, jobject theListener) {
    vacuumRange(env, vacuumOf(theVacuum), theStart, theEnd, theReport, theListener);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_doVacuumAllDictionary(JNIEnv* env, jclass, jlong theVacuum, jobject theReport, jobject theListener) {
    vacuumRange(env, vacuumOf(theVacuum), 0, INT64_MAX, theReport, theListener);
}

// ================================================================ StatisticVacuumingManager
// Removes the statistics of every transaction older than theTx that no live transaction uses: a
// reader (theTx, the manager's active transactions, running transactions) uses the newest
// statistics it can see; the active transactions' own statistics and newer ones stay.
JNIEXPORT void JNICALL Java_com_drasator_starrocks_StatisticVacuumingManager_vacuum(JNIEnv* env, jobject theManager, jlong theTx, jlong theDb) {
    Database* aDb = databaseOf(theDb);
    if (aDb == nullptr || aDb->kernel == nullptr || aDb->kernel->db == nullptr) {
        throwIOException(env, "The database is not open");
        return;
    }
    std::set<int64_t> aKeep;
    std::vector<int64_t> aReaders;
    {
        jmethodID aGetter = env->GetMethodID(env->GetObjectClass(theManager), "getActiveTransactions", "()Ljava/util/List;");
        if (aGetter == nullptr) return;
        jobject aList = env->CallObjectMethod(theManager, aGetter);
        if (env->ExceptionCheck()) return;
        jclass aListClass = env->FindClass("java/util/List");
        jclass aLongClass = env->FindClass("java/lang/Long");
        jmethodID aToArray = env->GetMethodID(aListClass, "toArray", "()[Ljava/lang/Object;");
        jmethodID aLongValue = env->GetMethodID(aLongClass, "longValue", "()J");
        jobjectArray anArray = (jobjectArray) env->CallObjectMethod(aList, aToArray);
        if (env->ExceptionCheck()) return;
        for (jsize i = 0; i < env->GetArrayLength(anArray); i++) {
            jobject aLong = env->GetObjectArrayElement(anArray, i);
            if (aLong == nullptr) continue;
            int64_t t = env->CallLongMethod(aLong, aLongValue);
            env->DeleteLocalRef(aLong);
            aKeep.insert(t);
            aReaders.push_back(t);
        }
    }
    TxnStore& aStore = aDb->kernel->txnStore;
    for (int64_t t : activeTransactions(aStore)) aReaders.push_back(t);
    aReaders.push_back(theTx);

    rocksdb::DB* aRocks = aDb->kernel->db;
    std::set<int64_t> aSnapshots;
    for (StoreKind aKind : STAT_STORES) {
        Cf* aCf = aDb->store(aKind);
        if (aCf == nullptr || aCf->handle == nullptr) continue;
        std::unique_ptr<rocksdb::Iterator> it(aRocks->NewIterator(rocksdb::ReadOptions(), aCf->handle));
        for (it->SeekToFirst(); it->Valid();) {
            if (it->key().size() < 8) {
                it->Next();
                continue;
            }
            uint64_t t = getBE64(it->key().data());
            aSnapshots.insert((int64_t) t);
            if (t == UINT64_MAX) break;
            it->Seek(be64(t + 1));
        }
        if (!checkStatus(env, it->status())) return;
    }
    for (int64_t r : aReaders) {
        for (auto s = aSnapshots.rbegin(); s != aSnapshots.rend(); ++s) {
            if (*s > r || aStore.lookup(*s).state == ROLLEDBACK) continue;
            if (aStore.canSee(r, *s)) {
                aKeep.insert(*s);
                break;
            }
        }
    }
    rocksdb::WriteBatch aBatch;
    for (int64_t s : aSnapshots) {
        if (s >= theTx || aKeep.count(s) != 0) continue;
        std::string aPrefix = be64((uint64_t) s);
        for (StoreKind aKind : STAT_STORES) {
            Cf* aCf = aDb->store(aKind);
            if (aCf == nullptr || aCf->handle == nullptr) continue;
            std::unique_ptr<rocksdb::Iterator> it(aRocks->NewIterator(rocksdb::ReadOptions(), aCf->handle));
            for (it->Seek(aPrefix); it->Valid() && it->key().starts_with(aPrefix); it->Next()) aBatch.Delete(aCf->handle, it->key());
        }
    }
    if (aBatch.Count() > 0) checkStatus(env, aRocks->Write(rocksdb::WriteOptions(), &aBatch));
}

}  // extern "C"
