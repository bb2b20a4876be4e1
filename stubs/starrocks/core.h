// Stand-in for the native library Starrocks (not the product's engine): shared core of the JNI
// binding. Storage is handed to RocksDB (C++ API), one rocksdb::DB per kernel.
//
// Handles passed to Java as long:
//   kernel handle, "rocks db" handle and database-manager handle -> Kernel*
//   transaction-store handle                                     -> TxnStore* (inside the Kernel)
//   database handle                                              -> Database*
//   column-family handle (NativeColumnFamily / NativeKVStore)    -> Cf*
// Cf structs live until the kernel is disposed (a dropped one has handle == nullptr); a Database
// is freed by NativeDatabase.dispose, or by the kernel's dispose if Java never disposed it.
#ifndef STARROCKS_STANDIN_CORE_H
#define STARROCKS_STANDIN_CORE_H

#include <jni.h>

#include <cstdint>
#include <cstring>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <unordered_map>
#include <vector>

#include <rocksdb/db.h>
#include <rocksdb/status.h>

namespace sr {

// ---------------------------------------------------------------- JNI helpers
void throwJava(JNIEnv* env, const char* theClass, const std::string& theMessage);
void throwIOException(JNIEnv* env, const std::string& theMessage);
void throwWriteConflict(JNIEnv* env, const std::string& theMessage);           // com.selrobex.mvcc.api.WriteConflictException
void throwDrasatorException(JNIEnv* env, const std::string& theMessage);       // com.selrobex.drasator.DrasatorException
// theCode: name of a ProgressException.Code (MERGE_IN_PROGRESS, SHUTDOWN_IN_PROGRESS, INCOMPLETE)
void throwProgressException(JNIEnv* env, const std::string& theMessage, const char* theCode);
// theCode: name of a TimeException.Code (TIMED_OUT, BUSY, EXPIRED, TRY_AGAIN)
void throwTimeException(JNIEnv* env, const std::string& theMessage, const char* theCode);
// Returns true when ok; otherwise throws the exception matching the status and returns false.
bool checkStatus(JNIEnv* env, const rocksdb::Status& theStatus);

std::string toStd(JNIEnv* env, jstring theString);            // "" for null
jstring toJava(JNIEnv* env, const std::string& theString);
jbyteArray toJavaBytes(JNIEnv* env, const std::string& theBytes);
jbyteArray toJavaBytes(JNIEnv* env, const char* theBytes, size_t theLen);
std::string fromJavaBytes(JNIEnv* env, jbyteArray theArray, jint theLen);  // first theLen bytes
// Direct buffers: address and capacity, nullptr / -1 for a heap buffer.
char* directAddress(JNIEnv* env, jobject theBuffer);
jlong directCapacity(JNIEnv* env, jobject theBuffer);

// ---------------------------------------------------------------- byte helpers
inline void putBE64(char* theDst, uint64_t theValue) {
    for (int i = 7; i >= 0; i--) { theDst[i] = (char) (theValue & 0xff); theValue >>= 8; }
}
inline uint64_t getBE64(const char* theSrc) {
    uint64_t v = 0;
    for (int i = 0; i < 8; i++) v = (v << 8) | (uint8_t) theSrc[i];
    return v;
}
inline std::string be64(uint64_t theValue) { std::string s(8, '\0'); putBE64(&s[0], theValue); return s; }

// ---------------------------------------------------------------- options
struct KernelOptions {
    std::string dataDir;
    // every setter is stored here by name ("memoryBudget" -> "1024"); tuning changes nothing else
    std::map<std::string, std::string> settings;
    std::string serverKeyFilename;
    std::string serverPassPhrase;
    std::map<std::string, std::string> protectedFilenames;
};

struct IndexDependency { int ternary; int binary; int unary; bool ctx; };   // -1 = none

struct DatabaseOptions {
    std::vector<IndexDependency> deps;
    bool forceConflictChecking = true;
    bool walEnabled = true;
    int8_t compression = 0;
    int64_t dictionaryBlockSize = 0;   // 0 = not set
    std::string serialize() const;
    static DatabaseOptions parse(const std::string& theBytes);
    bool hasCountIndex() const;
};

// ---------------------------------------------------------------- transactions
enum IsolationOrdinal : uint8_t { READ_UNCOMMITTED = 0, READ_COMMITTED = 1, SNAPSHOT_ISOLATION = 2 };
enum StateOrdinal : uint8_t { ACTIVE = 0, COMMITTED = 1, ROLLEDBACK = 2 };

struct TxnRec {
    int64_t begin = 0;
    int64_t commit = -1;
    uint8_t isolation = SNAPSHOT_ISOLATION;
    uint8_t state = ACTIVE;
    uint8_t writable = 0;
};

struct Kernel;

struct TxnStore {
    Kernel* kernel = nullptr;
    std::mutex mu;
    std::unordered_map<int64_t, TxnRec> txns;

    bool get(int64_t theTs, TxnRec& theOut);       // false when unknown
    // Unknown transactions (e.g. ts 0 of bulk loads) count as committed at their ts.
    TxnRec lookup(int64_t theTs);
    rocksdb::Status record(int64_t theBegin, uint8_t theIsolation, bool theWritable);
    rocksdb::Status commit(int64_t theBegin, int64_t theCommitTs);
    rocksdb::Status rollback(int64_t theBegin);
    // T.canSee(W) as the Java Txn.canSee: same ts -> true; W rolled back -> false; W active ->
    // only a READ_UNCOMMITTED reader; W committed -> SNAPSHOT_ISOLATION: W.commit < T.begin,
    // other levels: true.
    bool canSee(int64_t theReader, int64_t theWriterTs);
    static bool canSee(const TxnRec& theReader, const TxnRec& theWriter);
    // Both writable, W != T, W not rolled back, and W not visible to T under snapshot rules.
    bool conflicts(int64_t theTxn, int64_t theWriterTs);
};

// ---------------------------------------------------------------- column families
struct Database;

struct Cf {
    Kernel* kernel = nullptr;
    rocksdb::ColumnFamilyHandle* handle = nullptr;   // nullptr once dropped
    std::string name;
    uint32_t id = 0;
    Database* db = nullptr;                          // owning database version (nullptr: default)
};

// The eight key-value stores of a database version, in this order; kind names as in CF names.
enum StoreKind { DICT = 0, VALUE, CHARSET, PROPSET, OBJSET, STATTX, EQTX, EQIDX, STORE_COUNT };
extern const char* const STORE_KIND_NAMES[STORE_COUNT];

// ---------------------------------------------------------------- databases
struct Database {
    Kernel* kernel = nullptr;
    int64_t id = 0;                  // physical version id
    std::string name;
    int64_t createTs = 0;
    bool valid = true;
    DatabaseOptions options;
    Cf* stores[STORE_COUNT] = {};
    std::map<std::string, Cf*> indexCfs;   // "t37", "b21", "u11", "ctx"
    std::vector<int> ternaryOrders, binaryOrders, unaryOrders;   // native ordinals, ascending
    bool hasContext = false;
    bool dropped = false;            // its column families are gone
    bool forgotten = false;          // its record was removed by dropDatabaseName
    std::mutex mu;                   // free for the parts' per-database state

    Cf* store(StoreKind theKind) const { return stores[theKind]; }
    Cf* indexCf(const std::string& theKind) const;             // nullptr when absent
    Cf* ternaryCf(int theOrdinal) const { return indexCf("t" + std::to_string(theOrdinal)); }
    Cf* binaryCf(int theOrdinal) const { return indexCf("b" + std::to_string(theOrdinal)); }
    Cf* unaryCf(int theOrdinal) const { return indexCf("u" + std::to_string(theOrdinal)); }
    Cf* contextCf() const { return indexCf("ctx"); }
    std::string cfName(const std::string& theKind) const;       // "<id>.<kind>_<createTs>"
};

// ---------------------------------------------------------------- kernel resources
// Something holding RocksDB state (an iterator, a snapshot...) that must go before the DB closes.
// Register it with Kernel::track; the kernel's close calls closeNative() on what is still tracked
// and sets `kernel` to nullptr (the struct itself stays for Java to dispose). Its dispose calls
// Kernel::untrack when `kernel` is still set, then deletes it.
struct NativeResource {
    Kernel* kernel = nullptr;
    virtual void closeNative() = 0;
    virtual ~NativeResource() {}
};

// ---------------------------------------------------------------- kernel
struct Kernel {
    KernelOptions options;
    std::string path;                // RocksDB directory (= the data directory)
    rocksdb::DB* db = nullptr;
    Cf* defaultCf = nullptr;
    std::recursive_mutex mu;         // guards cfs, databases, metadata updates
    std::map<std::string, Cf*> cfs;  // live column families by name
    std::vector<Cf*> deadCfs;        // dropped, freed at dispose
    std::set<Database*> databases;   // live Database structs
    std::vector<Database*> openDatabases;   // loaded at open, handed out once by getOpenDatabases
    int64_t nextDbId = 1;
    TxnStore txnStore;
    std::set<NativeResource*> resources;

    static Kernel* open(const KernelOptions& theOptions, rocksdb::Status& theStatus);
    void close();                    // closes RocksDB and frees everything
    Cf* getOrCreateCf(const std::string& theName, rocksdb::Status& theStatus);
    Cf* findCf(const std::string& theName);
    rocksdb::Status dropCf(Cf* theCf);
    rocksdb::Status putMeta(const std::string& theKey, const std::string& theValue);
    rocksdb::Status deleteMeta(const std::string& theKey);
    // New physical version: makes the eight stores and one CF per index, records it.
    Database* createDatabase(const std::string& theName, int64_t theCreateTs, const DatabaseOptions& theOpts, rocksdb::Status& theStatus);
    rocksdb::Status saveDatabase(Database* theDb);   // rewrites the db/<id> record
    rocksdb::Status dropDatabase(Database* theDb);   // drops its CFs and its record
    void disposeDatabase(Database* theDb);           // frees the struct (CFs stay registered)
    void track(NativeResource* theResource);
    void untrack(NativeResource* theResource);
};

inline Kernel* kernelOf(jlong theHandle) { return reinterpret_cast<Kernel*>(theHandle); }
inline Database* databaseOf(jlong theHandle) { return reinterpret_cast<Database*>(theHandle); }
inline Cf* cfOf(jlong theHandle) { return reinterpret_cast<Cf*>(theHandle); }
inline TxnStore* txnStoreOf(jlong theHandle) { return reinterpret_cast<TxnStore*>(theHandle); }
inline jlong handleOf(const void* thePtr) { return reinterpret_cast<jlong>(thePtr); }

// The database whose Java object is `theObject` (reads its long field nativeAddress).
Database* databaseOfObject(JNIEnv* env, jobject theObject);
jlong nativeAddressField(JNIEnv* env, jobject theObject);

}  // namespace sr

#endif
