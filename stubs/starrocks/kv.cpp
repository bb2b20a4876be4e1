// Stand-in for the native library Starrocks (not the product's engine): column families and
// key-value stores, write batches (the Java side fills RocksDB's own write-batch format, which is
// applied as it is), the batch manager's segment look-up and key-value iterators.
#include "core.h"

#include <algorithm>
#include <cstdlib>
#include <filesystem>
#include <memory>

#include <rocksdb/iterator.h>
#include <rocksdb/options.h>
#include <rocksdb/write_batch.h>

using namespace sr;

#define CF_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_NativeColumnFamily_##name
#define KV_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_NativeKVStore_##name
#define ITER_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_##name

// The live RocksDB handle of a column family, or nullptr with an IOException thrown.
static rocksdb::ColumnFamilyHandle* liveHandle(JNIEnv* env, Cf* theCf) {
    if (theCf == nullptr || theCf->handle == nullptr || theCf->kernel->db == nullptr) {
        throwIOException(env, "The column family " + (theCf != nullptr ? theCf->name : std::string("(none)")) + " has been dropped");
        return nullptr;
    }
    return theCf->handle;
}

static std::string longKey(jlong theKey) {
    return std::string(reinterpret_cast<const char*>(&theKey), 8);
}

// Returns the value as a Java array, or null when absent.
static jbyteArray getValue(JNIEnv* env, Cf* theCf, const std::string& theKey) {
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, theCf);
    if (h == nullptr) return nullptr;
    std::string aValue;
    rocksdb::Status s = theCf->kernel->db->Get(rocksdb::ReadOptions(), h, theKey, &aValue);
    if (s.IsNotFound()) return nullptr;
    if (!checkStatus(env, s)) return nullptr;
    return toJavaBytes(env, aValue);
}

// ---------------------------------------------------------------- column families
CF_FN(void, dispose)(JNIEnv*, jclass, jlong) {
}

CF_FN(jstring, getCFName)(JNIEnv* env, jclass, jlong theCf) {
    return toJava(env, cfOf(theCf)->name);
}

CF_FN(jint, getCFId)(JNIEnv*, jclass, jlong theCf) {
    return (jint) cfOf(theCf)->id;
}

// Exact: the number of entries; estimated: RocksDB's estimate of the number of keys.
CF_FN(jlong, size)(JNIEnv* env, jclass, jlong, jlong theCf, jboolean theEstimated) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return 0;
    if (theEstimated) {
        uint64_t anEstimate = 0;
        aCf->kernel->db->GetIntProperty(h, rocksdb::DB::Properties::kEstimateNumKeys, &anEstimate);
        return (jlong) anEstimate;
    }
    std::unique_ptr<rocksdb::Iterator> it(aCf->kernel->db->NewIterator(rocksdb::ReadOptions(), h));
    jlong aCount = 0;
    for (it->SeekToFirst(); it->Valid(); it->Next()) aCount++;
    checkStatus(env, it->status());
    return aCount;
}

CF_FN(void, flush)(JNIEnv* env, jclass, jlong, jlong theCf) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h != nullptr) checkStatus(env, aCf->kernel->db->Flush(rocksdb::FlushOptions(), h));
}

// ---------------------------------------------------------------- key-value stores
KV_FN(jbyteArray, getLong)(JNIEnv* env, jobject, jlong, jlong theCf, jlong theKey) {
    return getValue(env, cfOf(theCf), longKey(theKey));
}

KV_FN(jbyteArray, getBA)(JNIEnv* env, jobject, jlong, jlong theCf, jbyteArray theKey, jint theKeyLen) {
    return getValue(env, cfOf(theCf), fromJavaBytes(env, theKey, theKeyLen));
}

// The key is the buffer's first theKeyLen bytes; the buffer may be direct or on the heap.
KV_FN(jbyteArray, getBB)(JNIEnv* env, jobject, jlong, jlong theCf, jobject theBuffer, jint theKeyLen) {
    std::string aKey;
    if (char* p = directAddress(env, theBuffer)) {
        aKey.assign(p, (size_t) theKeyLen);
    } else {
        jclass aClass = env->GetObjectClass(theBuffer);
        jbyteArray anArray = (jbyteArray) env->CallObjectMethod(theBuffer, env->GetMethodID(aClass, "array", "()[B"));
        if (env->ExceptionCheck()) return nullptr;
        jint anOffset = env->CallIntMethod(theBuffer, env->GetMethodID(aClass, "arrayOffset", "()I"));
        aKey.resize((size_t) theKeyLen);
        if (theKeyLen > 0) env->GetByteArrayRegion(anArray, anOffset, theKeyLen, (jbyte*) &aKey[0]);
        if (env->ExceptionCheck()) return nullptr;
    }
    return getValue(env, cfOf(theCf), aKey);
}

KV_FN(jboolean, existsLong)(JNIEnv* env, jobject, jlong, jlong theCf, jlong theKey) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return JNI_FALSE;
    rocksdb::PinnableSlice aValue;
    rocksdb::Status s = aCf->kernel->db->Get(rocksdb::ReadOptions(), h, longKey(theKey), &aValue);
    if (s.IsNotFound()) return JNI_FALSE;
    return checkStatus(env, s) ? JNI_TRUE : JNI_FALSE;
}

KV_FN(void, put)(JNIEnv* env, jobject, jlong, jlong theCf, jbyteArray theKey, jint theKeyLen, jbyteArray theValue, jint theValueLen) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return;
    checkStatus(env, aCf->kernel->db->Put(rocksdb::WriteOptions(), h, fromJavaBytes(env, theKey, theKeyLen), fromJavaBytes(env, theValue, theValueLen)));
}

KV_FN(void, remove)(JNIEnv* env, jobject, jlong, jlong theCf, jbyteArray theKey, jint theKeyLen) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return;
    checkStatus(env, aCf->kernel->db->Delete(rocksdb::WriteOptions(), h, fromJavaBytes(env, theKey, theKeyLen)));
}

// Returns the value already there (and writes nothing), or null after writing the new value.
static std::mutex gPutIfAbsentMutex;

KV_FN(jbyteArray, putIfAbsent)(JNIEnv* env, jobject, jlong, jlong theCf, jbyteArray theKey, jint theKeyLen, jbyteArray theValue, jint theValueLen) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return nullptr;
    const std::string aKey = fromJavaBytes(env, theKey, theKeyLen);
    std::lock_guard<std::mutex> aLock(gPutIfAbsentMutex);
    std::string anOld;
    rocksdb::Status s = aCf->kernel->db->Get(rocksdb::ReadOptions(), h, aKey, &anOld);
    if (s.ok()) return toJavaBytes(env, anOld);
    if (!s.IsNotFound()) {
        checkStatus(env, s);
        return nullptr;
    }
    checkStatus(env, aCf->kernel->db->Put(rocksdb::WriteOptions(), h, aKey, fromJavaBytes(env, theValue, theValueLen)));
    return nullptr;
}

// Ingests one SST file, or every *.sst file of a directory, into the store.
KV_FN(void, importFiles)(JNIEnv* env, jobject, jlong, jlong theCf, jstring thePath) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return;
    const std::string aPath = toStd(env, thePath);
    std::vector<std::string> aFiles;
    std::error_code anError;
    if (std::filesystem::is_directory(aPath, anError)) {
        for (const auto& anEntry : std::filesystem::directory_iterator(aPath, anError)) {
            if (anEntry.path().extension() == ".sst") aFiles.push_back(anEntry.path().string());
        }
        std::sort(aFiles.begin(), aFiles.end());
        if (aFiles.empty()) return;
    } else {
        aFiles.push_back(aPath);
    }
    checkStatus(env, aCf->kernel->db->IngestExternalFile(h, aFiles, rocksdb::IngestExternalFileOptions()));
}

// The stand-in opens its column families with RocksDB's default table options and no shared
// block cache to trim, so there is nothing to free.
KV_FN(void, cleanupBlockCache0)(JNIEnv*, jobject, jlong) {
}

// ---------------------------------------------------------------- write batches
namespace {
struct BatchBuffer {
    char* data = nullptr;
    int capacity = 0;
};
const int DEFAULT_BATCH_CAPACITY = 1 << 20;   // for a requested capacity of -1 (default batch)
}

static jlong allocateBatch(jint theRequested) {
    BatchBuffer* b = new BatchBuffer();
    b->capacity = theRequested > 0 ? theRequested : DEFAULT_BATCH_CAPACITY;
    b->data = static_cast<char*>(std::calloc((size_t) b->capacity, 1));
    return handleOf(b);
}

static void releaseBatch(jlong theHandle) {
    BatchBuffer* b = reinterpret_cast<BatchBuffer*>(theHandle);
    if (b == nullptr) return;
    std::free(b->data);
    delete b;
}

// Applies the first theBytes bytes of the buffer as a RocksDB write batch (12-byte header:
// sequence, little-endian count; then records with column-family ids).
static void writeBatch(JNIEnv* env, jlong theKernel, jlong theHandle, jboolean theBulk, jint theBytes) {
    BatchBuffer* b = reinterpret_cast<BatchBuffer*>(theHandle);
    Kernel* k = kernelOf(theKernel);
    if (theBytes <= 12) return;
    if (theBytes > b->capacity) {
        throwIOException(env, "Write batch of " + std::to_string(theBytes) + " bytes exceeds its buffer");
        return;
    }
    rocksdb::WriteBatch aBatch(std::string(b->data, (size_t) theBytes));
    checkStatus(env, k->db->Write(rocksdb::WriteOptions(), &aBatch));
}

#define DIRECT_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_batches_buffer_source_DirectMemoryBuffer_##name
#define SYSTEM_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_batches_buffer_source_SystemMemoryBuffer_##name

DIRECT_FN(jlong, allocateWriteBatch)(JNIEnv*, jobject, jlong, jint theCapacity) { return allocateBatch(theCapacity); }
DIRECT_FN(void, releaseWriteBatch)(JNIEnv*, jobject, jlong, jlong theHandle, jint) { releaseBatch(theHandle); }
DIRECT_FN(jobject, getBuffer)(JNIEnv* env, jobject, jlong theHandle) {
    BatchBuffer* b = reinterpret_cast<BatchBuffer*>(theHandle);
    return env->NewDirectByteBuffer(b->data, b->capacity);
}
DIRECT_FN(void, writeBatch)(JNIEnv* env, jobject, jlong theDb, jlong theHandle, jboolean theBulk, jint theBytes) {
    writeBatch(env, theDb, theHandle, theBulk, theBytes);
}

SYSTEM_FN(jlong, allocateWriteBatch)(JNIEnv*, jobject, jlong, jint theCapacity) { return allocateBatch(theCapacity); }
SYSTEM_FN(void, releaseWriteBatch)(JNIEnv*, jobject, jlong, jlong theHandle, jint) { releaseBatch(theHandle); }
SYSTEM_FN(jint, getCapacity)(JNIEnv*, jobject, jlong theHandle) { return reinterpret_cast<BatchBuffer*>(theHandle)->capacity; }
SYSTEM_FN(jlong, getBufferAddress)(JNIEnv*, jobject, jlong theHandle) { return handleOf(reinterpret_cast<BatchBuffer*>(theHandle)->data); }
SYSTEM_FN(void, writeBatch)(JNIEnv* env, jobject, jlong theDb, jlong theHandle, jboolean theBulk, jint theBytes) {
    writeBatch(env, theDb, theHandle, theBulk, theBytes);
}

// Records too big for the buffer: one keyed by a long (8 bytes as they lie in the jlong) and one
// keyed by bytes, written together; a zero column-family handle skips its half.
extern "C" JNIEXPORT void JNICALL Java_com_drasator_starrocks_batches_impl_BaseRocksBatch_writeRecords(JNIEnv* env, jobject, jlong theDb,
        jlong theLongCf, jlong theLongKey, jbyteArray theLongValue, jint theLongValueLen,
        jlong theBytesCf, jbyteArray theBytesKey, jint theBytesKeyLen, jbyteArray theBytesValue, jint theBytesValueLen) {
    Kernel* k = kernelOf(theDb);
    rocksdb::WriteBatch aBatch;
    if (theLongCf != 0) {
        rocksdb::ColumnFamilyHandle* h = liveHandle(env, cfOf(theLongCf));
        if (h == nullptr) return;
        aBatch.Put(h, longKey(theLongKey), fromJavaBytes(env, theLongValue, theLongValueLen));
    }
    if (theBytesCf != 0) {
        rocksdb::ColumnFamilyHandle* h = liveHandle(env, cfOf(theBytesCf));
        if (h == nullptr) return;
        aBatch.Put(h, fromJavaBytes(env, theBytesKey, theBytesKeyLen), fromJavaBytes(env, theBytesValue, theBytesValueLen));
    }
    if (aBatch.Count() > 0) checkStatus(env, k->db->Write(rocksdb::WriteOptions(), &aBatch));
}

// The value under a segment key holds the segment's records of theValueLength bytes each, one per
// offset from the segment start; copies the record of theOffset into theValue. False when the
// segment or the record is not there.
extern "C" JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_batches_RocksBatchManager_lookUp(JNIEnv* env, jobject, jlong, jlong theCf,
        jlong theKey, jlong theOffset, jint theSegmentSize, jbyteArray theValue, jint theValueLength, jint theMinOffset) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr || theValueLength <= 0 || theSegmentSize <= 0) return JNI_FALSE;
    std::string aSegment;
    rocksdb::Status s = aCf->kernel->db->Get(rocksdb::ReadOptions(), h, longKey(theKey), &aSegment);
    if (s.IsNotFound()) return JNI_FALSE;
    if (!checkStatus(env, s)) return JNI_FALSE;
    const int64_t anIndex = (theOffset - theMinOffset) % theSegmentSize;
    const size_t aStart = (size_t) anIndex * (size_t) theValueLength;
    if (anIndex < 0 || aStart + (size_t) theValueLength > aSegment.size()) return JNI_FALSE;
    env->SetByteArrayRegion(theValue, 0, theValueLength, (const jbyte*) aSegment.data() + aStart);
    return JNI_TRUE;
}

// ---------------------------------------------------------------- iterators
namespace {
struct KvIterator : NativeResource {
    std::unique_ptr<rocksdb::Iterator> it;
    void closeNative() override { it.reset(); }
    bool valid() const { return it != nullptr && it->Valid(); }
};
}

static KvIterator* iterOf(jlong theHandle) { return reinterpret_cast<KvIterator*>(theHandle); }

// Positioned on the first entry, in key order.
ITER_FN(jlong, initIterator)(JNIEnv* env, jobject, jlong, jlong theCf) {
    Cf* aCf = cfOf(theCf);
    rocksdb::ColumnFamilyHandle* h = liveHandle(env, aCf);
    if (h == nullptr) return 0;
    KvIterator* anIter = new KvIterator();
    anIter->it.reset(aCf->kernel->db->NewIterator(rocksdb::ReadOptions(), h));
    anIter->it->SeekToFirst();
    aCf->kernel->track(anIter);
    return handleOf(anIter);
}

ITER_FN(jboolean, isValid)(JNIEnv*, jobject, jlong theHandle) {
    return theHandle != 0 && iterOf(theHandle)->valid() ? JNI_TRUE : JNI_FALSE;
}

ITER_FN(jboolean, checkNext)(JNIEnv*, jobject, jlong theHandle) {
    if (theHandle == 0 || !iterOf(theHandle)->valid()) return JNI_FALSE;
    rocksdb::Iterator* it = iterOf(theHandle)->it.get();
    it->Next();
    return it->Valid() ? JNI_TRUE : JNI_FALSE;
}

ITER_FN(jboolean, seekToFirst0)(JNIEnv*, jobject, jlong theHandle) {
    if (theHandle == 0 || iterOf(theHandle)->it == nullptr) return JNI_FALSE;
    rocksdb::Iterator* it = iterOf(theHandle)->it.get();
    it->SeekToFirst();
    return it->Valid() ? JNI_TRUE : JNI_FALSE;
}

ITER_FN(jbyteArray, fetchValue)(JNIEnv* env, jobject, jlong theHandle) {
    if (theHandle == 0 || !iterOf(theHandle)->valid()) return nullptr;
    rocksdb::Slice v = iterOf(theHandle)->it->value();
    return toJavaBytes(env, v.data(), v.size());
}

ITER_FN(void, disposeInternal)(JNIEnv*, jobject, jlong theHandle) {
    KvIterator* anIter = iterOf(theHandle);
    if (anIter == nullptr) return;
    if (anIter->kernel != nullptr) anIter->kernel->untrack(anIter);
    delete anIter;
}

extern "C" JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_iterator_DefaultIterator_fetchKey(JNIEnv* env, jobject, jlong theHandle) {
    if (theHandle == 0 || !iterOf(theHandle)->valid()) return nullptr;
    rocksdb::Slice k = iterOf(theHandle)->it->key();
    return toJavaBytes(env, k.data(), k.size());
}

// The first 8 key bytes as they lie in memory (Java turns them with Utils.toBigEndian).
extern "C" JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_iterator_LongKeyIterator_fetchKey(JNIEnv* env, jobject, jlong theHandle) {
    if (theHandle == 0 || !iterOf(theHandle)->valid()) return 0;
    rocksdb::Slice k = iterOf(theHandle)->it->key();
    jlong aKey = 0;
    std::memcpy(&aKey, k.data(), std::min<size_t>(8, k.size()));
    return aKey;
}
