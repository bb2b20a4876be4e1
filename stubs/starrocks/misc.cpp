// Stand-in for the native library Starrocks (not the product's engine): natives no job calls:
// ColumnFamilyOptionsManager.setNumericComparator and the @VisibleForTesting hooks of
// StarrocksUtils that damage a dictionary or an index on purpose. "mangle" inverts the bytes of
// stored values, "drop" deletes entries; the plain hook touches the first entry, "Full" all.
#include "keys.h"

#include <rocksdb/comparator.h>
#include <rocksdb/options.h>
#include <rocksdb/write_batch.h>

#include <memory>

namespace {

// Keys ordered by their first 8 bytes as a signed big-endian long, then by the bytes after them.
class NumericComparator : public rocksdb::Comparator {
public:
    const char* Name() const override {
        return "starrocks.stand-in.NumericComparator";
    }
    int Compare(const rocksdb::Slice& a, const rocksdb::Slice& b) const override {
        if (a.size() >= 8 && b.size() >= 8) {
            int64_t x = (int64_t) sr::getBE64(a.data()), y = (int64_t) sr::getBE64(b.data());
            if (x != y) {
                return x < y ? -1 : 1;
            }
            return rocksdb::Slice(a.data() + 8, a.size() - 8).compare(rocksdb::Slice(b.data() + 8, b.size() - 8));
        }
        return a.compare(b);
    }
    void FindShortestSeparator(std::string*, const rocksdb::Slice&) const override {
    }
    void FindShortSuccessor(std::string*) const override {
    }
};

// Inverts the value bytes (theMangle) or deletes the entries of the column family: the first
// entry only, or all of them.
void damage(JNIEnv* env, sr::Cf* theCf, bool theMangle, bool theAll) {
    if (theCf == nullptr || theCf->handle == nullptr) {
        sr::throwJava(env, "java/lang/IllegalArgumentException", "No such column family");
        return;
    }
    rocksdb::DB* aDb = theCf->kernel->db;
    rocksdb::WriteBatch aBatch;
    std::unique_ptr<rocksdb::Iterator> it(aDb->NewIterator(rocksdb::ReadOptions(), theCf->handle));
    for (it->SeekToFirst(); it->Valid(); it->Next()) {
        if (theMangle) {
            std::string aValue = it->value().ToString();
            for (char& c : aValue) {
                c = (char) ~c;
            }
            aBatch.Put(theCf->handle, it->key(), aValue);
        } else {
            aBatch.Delete(theCf->handle, it->key());
        }
        if (!theAll) {
            break;
        }
    }
    rocksdb::Status aStatus = it->status();
    it.reset();
    if (aStatus.ok()) {
        aStatus = aDb->Write(rocksdb::WriteOptions(), &aBatch);
    }
    sr::checkStatus(env, aStatus);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_drasator_starrocks_ColumnFamilyOptionsManager_setNumericComparator(JNIEnv* env, jclass, jlong theOptions) {
    static NumericComparator sComparator;
    if (theOptions == 0) {
        sr::throwJava(env, "java/lang/IllegalArgumentException", "No column family options");
        return;
    }
    reinterpret_cast<rocksdb::ColumnFamilyOptions*>(theOptions)->comparator = &sComparator;
}

// An index handle, like a dictionary handle, is the Cf of its column family (core.h).
JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleDictionary(JNIEnv* env, jclass, jlong, jlong theDictionary) {
    damage(env, sr::cfOf(theDictionary), true, false);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleIndex(JNIEnv* env, jclass, jlong, jlong theIndex) {
    damage(env, sr::cfOf(theIndex), true, false);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleIndexFull(JNIEnv* env, jclass, jlong, jlong theIndex) {
    damage(env, sr::cfOf(theIndex), true, true);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_dropIndex(JNIEnv* env, jclass, jlong, jlong theIndex) {
    damage(env, sr::cfOf(theIndex), false, false);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_dropIndexFull(JNIEnv* env, jclass, jlong, jlong theIndex) {
    damage(env, sr::cfOf(theIndex), false, true);
}

}  // extern "C"
