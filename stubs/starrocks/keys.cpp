// Stand-in for the native library Starrocks (not the product's engine): the server key and the
// data keys behind ServerKeyManager, and the process-wide ring of data keys used by the encrypted
// file streams.
//
// The key file (KernelOptions.setServerKeyFilename; default "server.key" next to the data
// directory) is a text file:
//   starrocks-stand-in-keys 1
//   server <salt hex> <master key sealed with PBKDF2(password, salt), hex>
//   enabled <0|1>
//   data <name> <data key sealed with the master key, hex>      (one line per data key)
// The server key (master key) is random and only its password-derived wrapping changes with the
// password; data keys are random and sealed with AES-256-GCM under the master key. While data
// encryption is enabled, the newest data key is the one in force for new encrypted files.
#include "keys.h"

#include <sys/stat.h>

#include <cstdio>
#include <filesystem>
#include <fstream>
#include <sstream>

namespace {

const char* kHeader = "starrocks-stand-in-keys 1";
const char* kDrasatorException = "com/selrobex/drasator/DrasatorException";
const char* kIllegalArgument = "java/lang/IllegalArgumentException";
const char* kIllegalState = "java/lang/IllegalStateException";

std::mutex gFileMutex;                       // one key-file operation at a time
std::mutex gRingMutex;
std::map<std::string, std::string> gRing;   // name -> 32-byte key
std::string gInForce;                        // "" = no key in force

struct KeyFile {
    std::string salt;
    std::string sealedMaster;
    bool enabled = false;
    std::vector<std::pair<std::string, std::string>> dataKeys;   // name, sealed key
};

std::string keyFilePath(const sr::KernelOptions& theOptions) {
    if (!theOptions.serverKeyFilename.empty()) {
        return theOptions.serverKeyFilename;
    }
    std::filesystem::path aDir(theOptions.dataDir);
    aDir = aDir.has_filename() ? aDir.parent_path() : aDir.parent_path().parent_path();
    return ((aDir.empty() ? std::filesystem::path(".") : aDir) / "server.key").string();
}

// Names are kept on one line of the key file and in a one-byte length of encrypted files.
bool validName(const std::string& theName) {
    return !theName.empty() && theName.size() <= 255 && theName.find_first_of(" \t\r\n") == std::string::npos;
}

bool exists(const std::string& thePath) {
    std::error_code anError;
    return std::filesystem::exists(thePath, anError);
}

// false with theError set when the file is missing or unreadable
bool load(const std::string& thePath, KeyFile& theFile, std::string& theError) {
    std::ifstream aIn(thePath);
    if (!aIn) {
        theError = "No server key: " + thePath + " does not exist";
        return false;
    }
    std::string aLine;
    if (!std::getline(aIn, aLine) || aLine != kHeader) {
        theError = thePath + " is not a server key file";
        return false;
    }
    while (std::getline(aIn, aLine)) {
        std::istringstream aFields(aLine);
        std::string aTag, a, b;
        aFields >> aTag >> a >> b;
        bool aOk = true;
        if (aTag == "server") {
            aOk = sr::keys::fromHex(a, theFile.salt) && sr::keys::fromHex(b, theFile.sealedMaster);
        } else if (aTag == "enabled") {
            theFile.enabled = a == "1";
        } else if (aTag == "data") {
            std::string aSealed;
            aOk = sr::keys::fromHex(b, aSealed);
            theFile.dataKeys.emplace_back(a, aSealed);
        }
        if (!aOk) {
            theError = thePath + " is damaged";
            return false;
        }
    }
    if (theFile.sealedMaster.empty()) {
        theError = thePath + " holds no server key";
        return false;
    }
    return true;
}

bool save(const std::string& thePath, const KeyFile& theFile, std::string& theError) {
    std::string aTmp = thePath + ".tmp";
    {
        std::ofstream aOut(aTmp, std::ios::trunc);
        aOut << kHeader << "\n";
        aOut << "server " << sr::keys::toHex(theFile.salt) << " " << sr::keys::toHex(theFile.sealedMaster) << "\n";
        aOut << "enabled " << (theFile.enabled ? 1 : 0) << "\n";
        for (const auto& aKey : theFile.dataKeys) {
            aOut << "data " << aKey.first << " " << sr::keys::toHex(aKey.second) << "\n";
        }
        if (!aOut.flush()) {
            theError = "Cannot write " + aTmp;
            return false;
        }
    }
    chmod(aTmp.c_str(), 0600);
    if (rename(aTmp.c_str(), thePath.c_str()) != 0) {
        theError = "Cannot write " + thePath;
        return false;
    }
    return true;
}

void seal(KeyFile& theFile, const std::string& thePassword, const std::string& theMaster) {
    theFile.salt = sr::keys::randomBytes(16);
    theFile.sealedMaster = sr::keys::gcmSeal(sr::keys::deriveKey(thePassword, theFile.salt), theMaster, "server");
}

// Loads the key file and opens the master key with the password; on failure throws
// (theWrongPassword for a wrong password, theOther for a missing or damaged file).
bool unlock(JNIEnv* env, sr::Kernel* k, const std::string& thePassword, KeyFile& theFile, std::string& theMaster,
            const char* theWrongPassword, const char* theOther) {
    std::string aError;
    if (!load(keyFilePath(k->options), theFile, aError)) {
        sr::throwJava(env, theOther, aError);
        return false;
    }
    if (!sr::keys::gcmOpen(sr::keys::deriveKey(thePassword, theFile.salt), theFile.sealedMaster, "server", theMaster)) {
        sr::throwJava(env, theWrongPassword, "Wrong server key password");
        return false;
    }
    return true;
}

// Puts the data keys of an unlocked key file in the ring; the newest is in force when enabled.
void loadRing(const KeyFile& theFile, const std::string& theMaster) {
    std::lock_guard<std::mutex> aLock(gRingMutex);
    std::string aLast;
    for (const auto& aKey : theFile.dataKeys) {
        std::string aPlain;
        if (sr::keys::gcmOpen(theMaster, aKey.second, aKey.first, aPlain)) {
            gRing[aKey.first] = aPlain;
            aLast = aKey.first;
        }
    }
    gInForce = theFile.enabled ? aLast : std::string();
}

bool store(JNIEnv* env, sr::Kernel* k, const KeyFile& theFile, const char* theError) {
    std::string aError;
    if (!save(keyFilePath(k->options), theFile, aError)) {
        sr::throwJava(env, theError, aError);
        return false;
    }
    return true;
}

}  // namespace

namespace sr::keys {

bool currentDataKey(std::string& theName, std::string& theKey) {
    std::lock_guard<std::mutex> aLock(gRingMutex);
    if (gInForce.empty()) {
        return false;
    }
    theName = gInForce;
    theKey = gRing[gInForce];
    return true;
}

bool findDataKey(const std::string& theName, std::string& theKey) {
    std::lock_guard<std::mutex> aLock(gRingMutex);
    auto aIt = gRing.find(theName);
    if (aIt == gRing.end()) {
        return false;
    }
    theKey = aIt->second;
    return true;
}

void putDataKey(const std::string& theName, const std::string& theKey, bool theInForce) {
    std::lock_guard<std::mutex> aLock(gRingMutex);
    gRing[theName] = theKey;
    if (theInForce) {
        gInForce = theName;
    }
}

rocksdb::Status openKernelKeys(const sr::KernelOptions& theOptions) {
    std::string aPassPhrase = theOptions.serverPassPhrase;
    auto aProtected = theOptions.protectedFilenames.find("serverPassPhrase");
    if (aPassPhrase.empty() && aProtected != theOptions.protectedFilenames.end()) {
        std::ifstream aIn(aProtected->second);
        if (!aIn || !std::getline(aIn, aPassPhrase)) {
            return rocksdb::Status::IOError("Cannot read the server pass phrase from " + aProtected->second);
        }
    }
    std::string aPath = keyFilePath(theOptions);
    if (aPassPhrase.empty() || !exists(aPath)) {
        return rocksdb::Status::OK();
    }
    KeyFile aFile;
    std::string aError, aMaster;
    if (!load(aPath, aFile, aError)) {
        return rocksdb::Status::IOError(aError);
    }
    if (!gcmOpen(deriveKey(aPassPhrase, aFile.salt), aFile.sealedMaster, "server", aMaster)) {
        return rocksdb::Status::InvalidArgument("Wrong server pass phrase for " + aPath);
    }
    loadRing(aFile, aMaster);
    return rocksdb::Status::OK();
}

}  // namespace sr::keys

extern "C" {

JNIEXPORT void JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_serverKeyAddInternal(JNIEnv* env, jobject, jlong theKernel,
                                                                                                   jstring thePassword) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    std::string aPassword = sr::toStd(env, thePassword);
    if (aPassword.empty()) {
        sr::throwJava(env, kIllegalArgument, "The server key password must not be empty");
        return;
    }
    std::string aPath = keyFilePath(k->options);
    if (exists(aPath)) {
        sr::throwJava(env, kIllegalState, "A server key already exists in " + aPath);
        return;
    }
    KeyFile aFile;
    seal(aFile, aPassword, sr::keys::randomBytes(32));
    store(env, k, aFile, kIllegalState);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_serverKeyChangeInternal(JNIEnv* env, jobject, jlong theKernel,
                                                                                                      jstring theOld, jstring theNew) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    std::string aNew = sr::toStd(env, theNew);
    KeyFile aFile;
    std::string aMaster;
    if (!unlock(env, k, sr::toStd(env, theOld), aFile, aMaster, kIllegalArgument, kIllegalState)) {
        return;
    }
    if (aNew.empty()) {
        sr::throwJava(env, kIllegalArgument, "The server key password must not be empty");
        return;
    }
    seal(aFile, aNew, aMaster);
    store(env, k, aFile, kIllegalState);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_serverKeyRemoveInternal(JNIEnv* env, jobject, jlong theKernel,
                                                                                                      jstring thePassword) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    KeyFile aFile;
    std::string aMaster;
    if (!unlock(env, k, sr::toStd(env, thePassword), aFile, aMaster, kDrasatorException, kDrasatorException)) {
        return;
    }
    if (remove(keyFilePath(k->options).c_str()) != 0) {
        sr::throwJava(env, kDrasatorException, "Cannot remove " + keyFilePath(k->options));
        return;
    }
    std::lock_guard<std::mutex> aLock(gRingMutex);
    for (const auto& aKey : aFile.dataKeys) {
        gRing.erase(aKey.first);
        if (gInForce == aKey.first) {
            gInForce.clear();
        }
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_addDataKeyInternal(JNIEnv* env, jobject, jlong theKernel,
                                                                                                 jstring thePassPhrase, jstring theKeyName) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    std::string aName = sr::toStd(env, theKeyName);
    KeyFile aFile;
    std::string aMaster;
    if (!unlock(env, k, sr::toStd(env, thePassPhrase), aFile, aMaster, kDrasatorException, kDrasatorException)) {
        return;
    }
    if (!validName(aName)) {
        sr::throwJava(env, kDrasatorException, "Invalid data key name '" + aName + "'");
        return;
    }
    for (const auto& aKey : aFile.dataKeys) {
        if (aKey.first == aName) {
            sr::throwJava(env, kDrasatorException, "A data key named '" + aName + "' already exists");
            return;
        }
    }
    aFile.dataKeys.emplace_back(aName, sr::keys::gcmSeal(aMaster, sr::keys::randomBytes(32), aName));
    aFile.enabled = true;
    if (store(env, k, aFile, kDrasatorException)) {
        loadRing(aFile, aMaster);
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_disableDataEncryptionInternal(JNIEnv* env, jobject,
                                                                                                            jlong theKernel,
                                                                                                            jstring thePassPhrase) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    KeyFile aFile;
    std::string aMaster;
    if (!unlock(env, k, sr::toStd(env, thePassPhrase), aFile, aMaster, kDrasatorException, kDrasatorException)) {
        return;
    }
    aFile.enabled = false;
    if (store(env, k, aFile, kDrasatorException)) {
        loadRing(aFile, aMaster);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_drasator_starrocks_encryption_ServerKeyManager_fileKeyListInternal(JNIEnv* env, jobject,
                                                                                                          jlong theKernel,
                                                                                                          jstring thePassPhrase) {
    sr::Kernel* k = sr::kernelOf(theKernel);
    std::lock_guard<std::mutex> aFileLock(gFileMutex);
    jclass aStringClass = env->FindClass("java/lang/String");
    KeyFile aFile;
    std::string aMaster;
    if (!exists(keyFilePath(k->options))) {
        return env->NewObjectArray(0, aStringClass, nullptr);
    }
    if (!unlock(env, k, sr::toStd(env, thePassPhrase), aFile, aMaster, kIllegalArgument, kIllegalState)) {
        return nullptr;
    }
    loadRing(aFile, aMaster);
    jobjectArray aOut = env->NewObjectArray((jsize) aFile.dataKeys.size(), aStringClass, nullptr);
    for (size_t i = 0; i < aFile.dataKeys.size(); i++) {
        jstring aName = env->NewStringUTF(aFile.dataKeys[i].first.c_str());
        env->SetObjectArrayElement(aOut, (jsize) i, aName);
        env->DeleteLocalRef(aName);
    }
    return aOut;
}

// A data key for tests, derived from the given name, put in force for the encrypted streams.
JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_initTestEncryptionEnvironment(JNIEnv* env, jclass, jstring theDbname) {
    std::string aName = "test-" + sr::toStd(env, theDbname);
    if (!validName(aName)) {
        sr::throwJava(env, kIllegalArgument, "Invalid test database name '" + aName + "'");
        return;
    }
    sr::keys::putDataKey(aName, sr::keys::sha256("stand-in test data key:" + aName), true);
}

}  // extern "C"
