// Stand-in for the native library Starrocks (not the product's engine): RocksBackUp through
// RocksDB's backup engine. With an encryption key, the backup directory is written through
// RocksDB's encrypted environment (CTR mode over AES-256, key = SHA-256 of the given key), so a
// restore needs the same key.
#include "keys.h"

#include <rocksdb/env_encryption.h>
#include <rocksdb/utilities/backup_engine.h>

#include <memory>

namespace {

const char* kIllegalArgument = "java/lang/IllegalArgumentException";
const char* kIllegalState = "java/lang/IllegalStateException";

class AesBlockCipher : public rocksdb::BlockCipher {
public:
    explicit AesBlockCipher(const std::string& theKey) : mKey(sr::keys::sha256(theKey)) {
    }
    const char* Name() const override {
        return "StandInAES256";
    }
    size_t BlockSize() override {
        return 16;
    }
    rocksdb::Status Encrypt(char* data) override {
        return sr::keys::aesBlock(mKey, reinterpret_cast<unsigned char*>(data), true) ? rocksdb::Status::OK()
                                                                                      : rocksdb::Status::IOError("AES failed");
    }
    rocksdb::Status Decrypt(char* data) override {
        return sr::keys::aesBlock(mKey, reinterpret_cast<unsigned char*>(data), false) ? rocksdb::Status::OK()
                                                                                       : rocksdb::Status::IOError("AES failed");
    }

private:
    std::string mKey;
};

// The backup engine on theBackUpPath; the environment it writes with is kept in theEnv.
bool openEngine(JNIEnv* env, const std::string& theBackUpPath, const std::string& theKey, std::unique_ptr<rocksdb::Env>& theEnv,
                std::unique_ptr<rocksdb::BackupEngine>& theEngine) {
    if (theBackUpPath.empty()) {
        sr::throwJava(env, kIllegalArgument, "No backup path given");
        return false;
    }
    rocksdb::BackupEngineOptions aOptions(theBackUpPath);
    if (!theKey.empty()) {
        theEnv.reset(rocksdb::NewEncryptedEnv(rocksdb::Env::Default(),
                                              rocksdb::EncryptionProvider::NewCTRProvider(std::make_shared<AesBlockCipher>(theKey))));
        aOptions.backup_env = theEnv.get();
    }
    rocksdb::BackupEngine* aEngine = nullptr;
    rocksdb::IOStatus aStatus = rocksdb::BackupEngine::Open(aOptions, rocksdb::Env::Default(), &aEngine);
    if (!aStatus.ok()) {
        sr::throwJava(env, kIllegalState, "Cannot open the backups in " + theBackUpPath + ": " + aStatus.ToString());
        return false;
    }
    theEngine.reset(aEngine);
    return true;
}

// Opens the RocksDB directory with all its column families, for a backup with no open kernel.
rocksdb::DB* openDb(const std::string& thePath, std::vector<rocksdb::ColumnFamilyHandle*>& theHandles, rocksdb::Status& theStatus) {
    std::vector<std::string> aNames;
    theStatus = rocksdb::DB::ListColumnFamilies(rocksdb::DBOptions(), thePath, &aNames);
    if (!theStatus.ok()) {
        return nullptr;
    }
    std::vector<rocksdb::ColumnFamilyDescriptor> aDescriptors;
    for (const std::string& aName : aNames) {
        aDescriptors.emplace_back(aName, rocksdb::ColumnFamilyOptions());
    }
    rocksdb::DB* aDb = nullptr;
    theStatus = rocksdb::DB::Open(rocksdb::DBOptions(), thePath, aDescriptors, &theHandles, &aDb);
    return aDb;
}

void restore(JNIEnv* env, jint theVersion, bool theLatest, jstring theRocksDbPath, jstring theBackUpPath, jstring theKey) {
    std::string aDbPath = sr::toStd(env, theRocksDbPath);
    std::unique_ptr<rocksdb::Env> aEnv;
    std::unique_ptr<rocksdb::BackupEngine> aEngine;
    if (!openEngine(env, sr::toStd(env, theBackUpPath), sr::toStd(env, theKey), aEnv, aEngine)) {
        return;
    }
    rocksdb::IOStatus aStatus = theLatest ? aEngine->RestoreDBFromLatestBackup(aDbPath, aDbPath)
                                          : aEngine->RestoreDBFromBackup((rocksdb::BackupID) theVersion, aDbPath, aDbPath);
    if (!aStatus.ok()) {
        sr::throwJava(env, kIllegalState, "Restore into " + aDbPath + " failed: " + aStatus.ToString());
    }
}

}  // namespace

extern "C" {

// theDatabaseAddress: the kernel's RocksDB handle (NativeDatabase.getRocksDbAddress), or 0 to
// back up the closed RocksDB directory at theRocksDbPath.
JNIEXPORT jint JNICALL Java_com_drasator_starrocks_RocksBackUp_backUp(JNIEnv* env, jclass, jlong theDatabaseAddress, jstring theRocksDbPath,
                                                                     jstring theBackUpPath, jstring theKey, jint theMaxBackups) {
    if (theMaxBackups < 1) {
        sr::throwJava(env, kIllegalArgument, "The number of backups to keep must be positive: " + std::to_string(theMaxBackups));
        return -1;
    }
    std::unique_ptr<rocksdb::Env> aEnv;
    std::unique_ptr<rocksdb::BackupEngine> aEngine;
    if (!openEngine(env, sr::toStd(env, theBackUpPath), sr::toStd(env, theKey), aEnv, aEngine)) {
        return -1;
    }
    rocksdb::DB* aDb = theDatabaseAddress != 0 ? sr::kernelOf(theDatabaseAddress)->db : nullptr;
    std::vector<rocksdb::ColumnFamilyHandle*> aHandles;
    if (aDb == nullptr) {
        rocksdb::Status aOpen;
        aDb = openDb(sr::toStd(env, theRocksDbPath), aHandles, aOpen);
        if (aDb == nullptr) {
            sr::throwJava(env, kIllegalState, "Cannot open " + sr::toStd(env, theRocksDbPath) + ": " + aOpen.ToString());
            return -1;
        }
    }
    rocksdb::CreateBackupOptions aOptions;
    aOptions.flush_before_backup = true;
    rocksdb::BackupID aId = 0;
    rocksdb::IOStatus aStatus = aEngine->CreateNewBackup(aOptions, aDb, &aId);
    if (!aHandles.empty()) {
        for (rocksdb::ColumnFamilyHandle* aHandle : aHandles) {
            aDb->DestroyColumnFamilyHandle(aHandle);
        }
        delete aDb;
    }
    if (aStatus.ok()) {
        aStatus = aEngine->PurgeOldBackups((uint32_t) theMaxBackups);
    }
    if (!aStatus.ok()) {
        sr::throwJava(env, kIllegalState, "Backup failed: " + aStatus.ToString());
        return -1;
    }
    return (jint) aId;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_RocksBackUp_restore(JNIEnv* env, jclass, jstring theRocksDbPath, jstring theBackUpPath,
                                                                      jstring theKey) {
    restore(env, 0, true, theRocksDbPath, theBackUpPath, theKey);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_RocksBackUp_restoreFromBackup(JNIEnv* env, jclass, jint theVersion,
                                                                                jstring theRocksDbPath, jstring theBackUpPath,
                                                                                jstring theKey) {
    restore(env, theVersion, false, theRocksDbPath, theBackUpPath, theKey);
}

}  // extern "C"
