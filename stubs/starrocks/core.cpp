// Stand-in for the native library Starrocks (not the product's engine): JNI helpers, the kernel
// (one RocksDB instance with its column-family registry and metadata), the transaction store and
// the database versions. See core.h for the handle conventions.
//
// Metadata in the default column family:
//   "txn/" + begin(BE64) -> begin(BE64) commit(BE64) isolation state writable
//   "db/"  + id(BE64)    -> createTs(BE64) valid(1) nameLen(BE32) name options
#include "core.h"
#include "keys.h"

#include <algorithm>
#include <filesystem>

#include <rocksdb/options.h>
#include <rocksdb/iterator.h>

namespace sr {

// ---------------------------------------------------------------- JNI helpers
void throwJava(JNIEnv* env, const char* theClass, const std::string& theMessage) {
    if (env->ExceptionCheck()) return;
    jclass aClass = env->FindClass(theClass);
    if (aClass == nullptr) {
        env->ExceptionClear();
        aClass = env->FindClass("java/io/IOException");
        if (aClass == nullptr) return;
    }
    env->ThrowNew(aClass, theMessage.c_str());
}

void throwIOException(JNIEnv* env, const std::string& theMessage) {
    throwJava(env, "java/io/IOException", theMessage);
}

void throwWriteConflict(JNIEnv* env, const std::string& theMessage) {
    throwJava(env, "com/selrobex/mvcc/api/WriteConflictException", theMessage);
}

void throwDrasatorException(JNIEnv* env, const std::string& theMessage) {
    throwJava(env, "com/selrobex/drasator/DrasatorException", theMessage);
}

// Throws theClass(String, theClass$Code) with the named code.
static void throwWithCode(JNIEnv* env, const char* theClass, const std::string& theMessage, const char* theCode) {
    if (env->ExceptionCheck()) return;
    std::string aCodeClassName = std::string(theClass) + "$Code";
    std::string aCodeSig = "L" + aCodeClassName + ";";
    std::string aCtorSig = "(Ljava/lang/String;" + aCodeSig + ")V";
    jclass aClass = env->FindClass(theClass);
    jclass aCodeClass = aClass != nullptr ? env->FindClass(aCodeClassName.c_str()) : nullptr;
    jfieldID aField = aCodeClass != nullptr ? env->GetStaticFieldID(aCodeClass, theCode, aCodeSig.c_str()) : nullptr;
    jmethodID aCtor = aField != nullptr ? env->GetMethodID(aClass, "<init>", aCtorSig.c_str()) : nullptr;
    if (aCtor == nullptr) {
        env->ExceptionClear();
        throwIOException(env, theMessage);
        return;
    }
    jobject aCode = env->GetStaticObjectField(aCodeClass, aField);
    jstring aMessage = env->NewStringUTF(theMessage.c_str());
    jobject anException = env->NewObject(aClass, aCtor, aMessage, aCode);
    if (anException != nullptr) env->Throw((jthrowable) anException);
}

void throwProgressException(JNIEnv* env, const std::string& theMessage, const char* theCode) {
    throwWithCode(env, "com/drasator/starrocks/ProgressException", theMessage, theCode);
}

void throwTimeException(JNIEnv* env, const std::string& theMessage, const char* theCode) {
    throwWithCode(env, "com/drasator/starrocks/TimeException", theMessage, theCode);
}

bool checkStatus(JNIEnv* env, const rocksdb::Status& theStatus) {
    if (theStatus.ok()) return true;
    const std::string aMessage = theStatus.ToString();
    if (theStatus.IsBusy()) throwTimeException(env, aMessage, "BUSY");
    else if (theStatus.IsTimedOut()) throwTimeException(env, aMessage, "TIMED_OUT");
    else if (theStatus.IsExpired()) throwTimeException(env, aMessage, "EXPIRED");
    else if (theStatus.IsTryAgain()) throwTimeException(env, aMessage, "TRY_AGAIN");
    else if (theStatus.IsMergeInProgress()) throwProgressException(env, aMessage, "MERGE_IN_PROGRESS");
    else if (theStatus.IsShutdownInProgress()) throwProgressException(env, aMessage, "SHUTDOWN_IN_PROGRESS");
    else if (theStatus.IsIncomplete()) throwProgressException(env, aMessage, "INCOMPLETE");
    else throwIOException(env, aMessage);
    return false;
}

std::string toStd(JNIEnv* env, jstring theString) {
    if (theString == nullptr) return std::string();
    const char* aChars = env->GetStringUTFChars(theString, nullptr);
    std::string aResult(aChars != nullptr ? aChars : "");
    if (aChars != nullptr) env->ReleaseStringUTFChars(theString, aChars);
    return aResult;
}

jstring toJava(JNIEnv* env, const std::string& theString) {
    return env->NewStringUTF(theString.c_str());
}

jbyteArray toJavaBytes(JNIEnv* env, const char* theBytes, size_t theLen) {
    jbyteArray anArray = env->NewByteArray((jsize) theLen);
    if (anArray != nullptr && theLen > 0) env->SetByteArrayRegion(anArray, 0, (jsize) theLen, (const jbyte*) theBytes);
    return anArray;
}

jbyteArray toJavaBytes(JNIEnv* env, const std::string& theBytes) {
    return toJavaBytes(env, theBytes.data(), theBytes.size());
}

std::string fromJavaBytes(JNIEnv* env, jbyteArray theArray, jint theLen) {
    if (theArray == nullptr || theLen <= 0) return std::string();
    std::string aResult((size_t) theLen, '\0');
    env->GetByteArrayRegion(theArray, 0, theLen, (jbyte*) &aResult[0]);
    return aResult;
}

char* directAddress(JNIEnv* env, jobject theBuffer) {
    return theBuffer != nullptr ? (char*) env->GetDirectBufferAddress(theBuffer) : nullptr;
}

jlong directCapacity(JNIEnv* env, jobject theBuffer) {
    return theBuffer != nullptr ? env->GetDirectBufferCapacity(theBuffer) : -1;
}

jlong nativeAddressField(JNIEnv* env, jobject theObject) {
    jclass aClass = env->GetObjectClass(theObject);
    jfieldID aField = env->GetFieldID(aClass, "nativeAddress", "J");
    if (aField == nullptr) return 0;
    return env->GetLongField(theObject, aField);
}

Database* databaseOfObject(JNIEnv* env, jobject theObject) {
    return databaseOf(nativeAddressField(env, theObject));
}

// ---------------------------------------------------------------- serialization helpers
static void appendBE32(std::string& theOut, uint32_t theValue) {
    for (int i = 3; i >= 0; i--) theOut.push_back((char) ((theValue >> (8 * i)) & 0xff));
}
static uint32_t readBE32(const char* theSrc) {
    uint32_t v = 0;
    for (int i = 0; i < 4; i++) v = (v << 8) | (uint8_t) theSrc[i];
    return v;
}

std::string DatabaseOptions::serialize() const {
    std::string s;
    s.push_back(forceConflictChecking ? 1 : 0);
    s.push_back(walEnabled ? 1 : 0);
    s.push_back((char) compression);
    s += be64((uint64_t) dictionaryBlockSize);
    appendBE32(s, (uint32_t) deps.size());
    for (const IndexDependency& d : deps) {
        appendBE32(s, (uint32_t) d.ternary);
        appendBE32(s, (uint32_t) d.binary);
        appendBE32(s, (uint32_t) d.unary);
        s.push_back(d.ctx ? 1 : 0);
    }
    return s;
}

DatabaseOptions DatabaseOptions::parse(const std::string& theBytes) {
    DatabaseOptions o;
    if (theBytes.size() < 15) return o;
    const char* p = theBytes.data();
    o.forceConflictChecking = p[0] != 0;
    o.walEnabled = p[1] != 0;
    o.compression = (int8_t) p[2];
    o.dictionaryBlockSize = (int64_t) getBE64(p + 3);
    uint32_t n = readBE32(p + 11);
    p += 15;
    for (uint32_t i = 0; i < n && p + 13 <= theBytes.data() + theBytes.size(); i++, p += 13) {
        o.deps.push_back({(int32_t) readBE32(p), (int32_t) readBE32(p + 4), (int32_t) readBE32(p + 8), p[12] != 0});
    }
    return o;
}

bool DatabaseOptions::hasCountIndex() const {
    for (const IndexDependency& d : deps) {
        if (d.binary != -1 || d.unary != -1 || d.ctx) return true;
    }
    return false;
}

// ---------------------------------------------------------------- transactions
static const std::string TXN_PREFIX = "txn/";
static const std::string DB_PREFIX = "db/";

static std::string encodeTxn(const TxnRec& t) {
    std::string s = be64((uint64_t) t.begin) + be64((uint64_t) t.commit);
    s.push_back((char) t.isolation);
    s.push_back((char) t.state);
    s.push_back((char) t.writable);
    return s;
}

static bool decodeTxn(const std::string& theBytes, TxnRec& theOut) {
    if (theBytes.size() < 19) return false;
    theOut.begin = (int64_t) getBE64(theBytes.data());
    theOut.commit = (int64_t) getBE64(theBytes.data() + 8);
    theOut.isolation = (uint8_t) theBytes[16];
    theOut.state = (uint8_t) theBytes[17];
    theOut.writable = (uint8_t) theBytes[18];
    return true;
}

bool TxnStore::get(int64_t theTs, TxnRec& theOut) {
    std::lock_guard<std::mutex> aLock(mu);
    auto it = txns.find(theTs);
    if (it == txns.end()) return false;
    theOut = it->second;
    return true;
}

TxnRec TxnStore::lookup(int64_t theTs) {
    TxnRec aRec;
    if (!get(theTs, aRec)) {
        aRec.begin = theTs;
        aRec.commit = theTs;
        aRec.state = COMMITTED;
        aRec.isolation = SNAPSHOT_ISOLATION;
        aRec.writable = 1;
    }
    return aRec;
}

rocksdb::Status TxnStore::record(int64_t theBegin, uint8_t theIsolation, bool theWritable) {
    TxnRec aRec;
    aRec.begin = theBegin;
    aRec.isolation = theIsolation;
    aRec.writable = theWritable ? 1 : 0;
    {
        std::lock_guard<std::mutex> aLock(mu);
        txns[theBegin] = aRec;
    }
    return kernel->putMeta(TXN_PREFIX + be64((uint64_t) theBegin), encodeTxn(aRec));
}

rocksdb::Status TxnStore::commit(int64_t theBegin, int64_t theCommitTs) {
    TxnRec aRec;
    {
        std::lock_guard<std::mutex> aLock(mu);
        auto it = txns.find(theBegin);
        if (it == txns.end()) return rocksdb::Status::NotFound("Transaction " + std::to_string(theBegin) + " is not in the store");
        it->second.commit = theCommitTs;
        it->second.state = COMMITTED;
        aRec = it->second;
    }
    return kernel->putMeta(TXN_PREFIX + be64((uint64_t) theBegin), encodeTxn(aRec));
}

rocksdb::Status TxnStore::rollback(int64_t theBegin) {
    TxnRec aRec;
    {
        std::lock_guard<std::mutex> aLock(mu);
        auto it = txns.find(theBegin);
        if (it == txns.end()) return rocksdb::Status::NotFound("Transaction " + std::to_string(theBegin) + " is not in the store");
        it->second.state = ROLLEDBACK;
        aRec = it->second;
    }
    return kernel->putMeta(TXN_PREFIX + be64((uint64_t) theBegin), encodeTxn(aRec));
}

bool TxnStore::canSee(const TxnRec& theReader, const TxnRec& theWriter) {
    if (theReader.begin == theWriter.begin) return true;
    switch (theWriter.state) {
        case ROLLEDBACK:
            return false;
        case ACTIVE:
            return theReader.isolation == READ_UNCOMMITTED;
        default:
            return theReader.isolation == SNAPSHOT_ISOLATION ? theWriter.commit < theReader.begin : true;
    }
}

bool TxnStore::canSee(int64_t theReader, int64_t theWriterTs) {
    if (theReader == theWriterTs) return true;
    return canSee(lookup(theReader), lookup(theWriterTs));
}

bool TxnStore::conflicts(int64_t theTxn, int64_t theWriterTs) {
    if (theTxn == theWriterTs) return false;
    TxnRec t = lookup(theTxn);
    TxnRec w = lookup(theWriterTs);
    if (!t.writable || !w.writable || w.state == ROLLEDBACK) return false;
    return w.state == ACTIVE || w.commit >= t.begin;
}

// ---------------------------------------------------------------- databases
const char* const STORE_KIND_NAMES[STORE_COUNT] = {"dict", "value", "charset", "propset", "objset", "stattx", "eqtx", "eqidx"};

Cf* Database::indexCf(const std::string& theKind) const {
    auto it = indexCfs.find(theKind);
    return it == indexCfs.end() ? nullptr : it->second;
}

std::string Database::cfName(const std::string& theKind) const {
    return std::to_string(id) + "." + theKind + "_" + std::to_string(createTs);
}

// Index sets from the dependencies; with none, four ternary orders (CSPO, SPOC, OSPC, POSC).
static void computeOrders(Database* theDb) {
    std::set<int> t, b, u;
    bool ctx = false;
    for (const IndexDependency& d : theDb->options.deps) {
        t.insert(d.ternary);
        if (d.binary != -1) b.insert(d.binary);
        if (d.unary != -1) u.insert(d.unary);
        ctx = ctx || d.ctx;
    }
    if (t.empty()) t = {31, 37, 310, 311};
    theDb->ternaryOrders.assign(t.begin(), t.end());
    theDb->binaryOrders.assign(b.begin(), b.end());
    theDb->unaryOrders.assign(u.begin(), u.end());
    theDb->hasContext = ctx;
}

static std::vector<std::string> indexKinds(const Database* theDb) {
    std::vector<std::string> aKinds;
    for (int o : theDb->ternaryOrders) aKinds.push_back("t" + std::to_string(o));
    for (int o : theDb->binaryOrders) aKinds.push_back("b" + std::to_string(o));
    for (int o : theDb->unaryOrders) aKinds.push_back("u" + std::to_string(o));
    if (theDb->hasContext) aKinds.push_back("ctx");
    return aKinds;
}

// Finds or creates every column family of the version and links them to it.
static rocksdb::Status attachCfs(Kernel* theKernel, Database* theDb) {
    rocksdb::Status s;
    for (int k = 0; k < STORE_COUNT; k++) {
        Cf* aCf = theKernel->getOrCreateCf(theDb->cfName(STORE_KIND_NAMES[k]), s);
        if (aCf == nullptr) return s;
        aCf->db = theDb;
        theDb->stores[k] = aCf;
    }
    for (const std::string& aKind : indexKinds(theDb)) {
        Cf* aCf = theKernel->getOrCreateCf(theDb->cfName(aKind), s);
        if (aCf == nullptr) return s;
        aCf->db = theDb;
        theDb->indexCfs[aKind] = aCf;
    }
    return rocksdb::Status::OK();
}

static std::string encodeDb(const Database* theDb) {
    std::string s = be64((uint64_t) theDb->createTs);
    s.push_back(theDb->valid ? 1 : 0);
    appendBE32(s, (uint32_t) theDb->name.size());
    s += theDb->name;
    s += theDb->options.serialize();
    return s;
}

static bool decodeDb(const std::string& theBytes, Database* theDb) {
    if (theBytes.size() < 13) return false;
    theDb->createTs = (int64_t) getBE64(theBytes.data());
    theDb->valid = theBytes[8] != 0;
    uint32_t n = readBE32(theBytes.data() + 9);
    if (theBytes.size() < 13 + (size_t) n) return false;
    theDb->name = theBytes.substr(13, n);
    theDb->options = DatabaseOptions::parse(theBytes.substr(13 + n));
    return true;
}

// ---------------------------------------------------------------- kernel
Kernel* Kernel::open(const KernelOptions& theOptions, rocksdb::Status& theStatus) {
    theStatus = keys::openKernelKeys(theOptions);   // keys.h: the server's data keys
    if (!theStatus.ok()) return nullptr;
    Kernel* k = new Kernel();
    k->options = theOptions;
    k->path = theOptions.dataDir;
    k->txnStore.kernel = k;
    std::error_code anError;
    std::filesystem::create_directories(k->path, anError);
    if (anError) {
        theStatus = rocksdb::Status::IOError("Cannot create " + k->path + ": " + anError.message());
        delete k;
        return nullptr;
    }
    rocksdb::Options anOptions;
    anOptions.create_if_missing = true;
    anOptions.create_missing_column_families = true;
    std::vector<std::string> aNames;
    if (!rocksdb::DB::ListColumnFamilies(anOptions, k->path, &aNames).ok() || aNames.empty()) {
        aNames = {rocksdb::kDefaultColumnFamilyName};
    }
    std::vector<rocksdb::ColumnFamilyDescriptor> aDescriptors;
    for (const std::string& aName : aNames) aDescriptors.emplace_back(aName, rocksdb::ColumnFamilyOptions());
    std::vector<rocksdb::ColumnFamilyHandle*> aHandles;
    theStatus = rocksdb::DB::Open(anOptions, k->path, aDescriptors, &aHandles, &k->db);
    if (!theStatus.ok()) {
        delete k;
        return nullptr;
    }
    for (rocksdb::ColumnFamilyHandle* h : aHandles) {
        Cf* aCf = new Cf();
        aCf->kernel = k;
        aCf->handle = h;
        aCf->name = h->GetName();
        aCf->id = h->GetID();
        k->cfs[aCf->name] = aCf;
        if (aCf->name == rocksdb::kDefaultColumnFamilyName) k->defaultCf = aCf;
    }
    // transactions
    std::unique_ptr<rocksdb::Iterator> it(k->db->NewIterator(rocksdb::ReadOptions(), k->defaultCf->handle));
    for (it->Seek(TXN_PREFIX); it->Valid() && it->key().starts_with(TXN_PREFIX); it->Next()) {
        TxnRec aRec;
        if (decodeTxn(it->value().ToString(), aRec)) k->txnStore.txns[aRec.begin] = aRec;
    }
    // database versions
    std::set<int64_t> aIds;
    for (it->Seek(DB_PREFIX); it->Valid() && it->key().starts_with(DB_PREFIX); it->Next()) {
        if (it->key().size() != DB_PREFIX.size() + 8) continue;
        Database* aDb = new Database();
        aDb->kernel = k;
        aDb->id = (int64_t) getBE64(it->key().data() + DB_PREFIX.size());
        if (!decodeDb(it->value().ToString(), aDb)) {
            delete aDb;
            continue;
        }
        computeOrders(aDb);
        theStatus = attachCfs(k, aDb);
        if (!theStatus.ok()) {
            delete aDb;
            it.reset();
            k->close();
            return nullptr;
        }
        aIds.insert(aDb->id);
        k->databases.insert(aDb);
        k->openDatabases.push_back(aDb);
        k->nextDbId = std::max(k->nextDbId, aDb->id + 1);
    }
    it.reset();
    // column families of versions no longer recorded (dropped or forgotten names) go now
    std::vector<Cf*> anOrphans;
    for (auto& e : k->cfs) {
        size_t aDot = e.first.find('.');
        if (e.second == k->defaultCf || aDot == 0 || aDot == std::string::npos
            || e.first.find_first_not_of("0123456789") != aDot) continue;
        int64_t anId = std::atoll(e.first.substr(0, aDot).c_str());
        k->nextDbId = std::max(k->nextDbId, anId + 1);
        if (aIds.count(anId) == 0) anOrphans.push_back(e.second);
    }
    for (Cf* aCf : anOrphans) k->dropCf(aCf);
    theStatus = rocksdb::Status::OK();
    return k;
}

void Kernel::track(NativeResource* theResource) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    theResource->kernel = this;
    resources.insert(theResource);
}

void Kernel::untrack(NativeResource* theResource) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    resources.erase(theResource);
}

void Kernel::close() {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    for (NativeResource* aResource : resources) {
        aResource->closeNative();
        aResource->kernel = nullptr;
    }
    resources.clear();
    for (Database* aDb : databases) delete aDb;
    databases.clear();
    openDatabases.clear();
    for (auto& e : cfs) {
        if (db != nullptr && e.second->handle != nullptr) db->DestroyColumnFamilyHandle(e.second->handle);
        delete e.second;
    }
    cfs.clear();
    for (Cf* aCf : deadCfs) delete aCf;
    deadCfs.clear();
    defaultCf = nullptr;
    if (db != nullptr) {
        db->Close();
        delete db;
        db = nullptr;
    }
}

Cf* Kernel::findCf(const std::string& theName) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    auto it = cfs.find(theName);
    return it == cfs.end() ? nullptr : it->second;
}

Cf* Kernel::getOrCreateCf(const std::string& theName, rocksdb::Status& theStatus) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    auto it = cfs.find(theName);
    if (it != cfs.end()) {
        theStatus = rocksdb::Status::OK();
        return it->second;
    }
    rocksdb::ColumnFamilyHandle* h = nullptr;
    theStatus = db->CreateColumnFamily(rocksdb::ColumnFamilyOptions(), theName, &h);
    if (!theStatus.ok()) return nullptr;
    Cf* aCf = new Cf();
    aCf->kernel = this;
    aCf->handle = h;
    aCf->name = theName;
    aCf->id = h->GetID();
    cfs[theName] = aCf;
    return aCf;
}

rocksdb::Status Kernel::dropCf(Cf* theCf) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    if (theCf == nullptr || theCf->handle == nullptr) return rocksdb::Status::OK();
    rocksdb::Status s = db->DropColumnFamily(theCf->handle);
    db->DestroyColumnFamilyHandle(theCf->handle);
    theCf->handle = nullptr;
    cfs.erase(theCf->name);
    deadCfs.push_back(theCf);
    return s;
}

rocksdb::Status Kernel::putMeta(const std::string& theKey, const std::string& theValue) {
    return db->Put(rocksdb::WriteOptions(), defaultCf->handle, theKey, theValue);
}

rocksdb::Status Kernel::deleteMeta(const std::string& theKey) {
    return db->Delete(rocksdb::WriteOptions(), defaultCf->handle, theKey);
}

Database* Kernel::createDatabase(const std::string& theName, int64_t theCreateTs, const DatabaseOptions& theOpts, rocksdb::Status& theStatus) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    Database* aDb = new Database();
    aDb->kernel = this;
    aDb->id = nextDbId++;
    aDb->name = theName;
    aDb->createTs = theCreateTs;
    aDb->options = theOpts;
    computeOrders(aDb);
    theStatus = attachCfs(this, aDb);
    if (theStatus.ok()) theStatus = saveDatabase(aDb);
    if (!theStatus.ok()) {
        for (Cf* aCf : aDb->stores) dropCf(aCf);
        for (auto& e : aDb->indexCfs) dropCf(e.second);
        delete aDb;
        return nullptr;
    }
    databases.insert(aDb);
    return aDb;
}

rocksdb::Status Kernel::saveDatabase(Database* theDb) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    if (theDb->dropped || theDb->forgotten) return rocksdb::Status::OK();
    return putMeta(DB_PREFIX + be64((uint64_t) theDb->id), encodeDb(theDb));
}

rocksdb::Status Kernel::dropDatabase(Database* theDb) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    rocksdb::Status s = deleteMeta(DB_PREFIX + be64((uint64_t) theDb->id));
    theDb->dropped = true;
    for (Cf* aCf : theDb->stores) {
        rocksdb::Status d = dropCf(aCf);
        if (s.ok()) s = d;
    }
    for (auto& e : theDb->indexCfs) {
        rocksdb::Status d = dropCf(e.second);
        if (s.ok()) s = d;
    }
    return s;
}

void Kernel::disposeDatabase(Database* theDb) {
    std::lock_guard<std::recursive_mutex> aLock(mu);
    if (databases.erase(theDb) == 0) return;
    openDatabases.erase(std::remove(openDatabases.begin(), openDatabases.end(), theDb), openDatabases.end());
    for (Cf* aCf : theDb->stores) if (aCf != nullptr && aCf->db == theDb) aCf->db = nullptr;
    for (auto& e : theDb->indexCfs) if (e.second->db == theDb) e.second->db = nullptr;
    delete theDb;
}

}  // namespace sr
