// Stand-in for the native library Starrocks (not the product's engine): OpenSSL primitives (keys.h)
// and the encrypted file streams (EncryptedFileInputStream, EncryptedFileOutputStream).
// A file written while a data key is in force starts with a header (magic, key name, random IV)
// and holds the plain text encrypted with AES-256-CTR; positions are plain-text offsets. With no
// key in force the file holds the plain bytes, and such files read back as they are.
#include "keys.h"

#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/evp.h>
#include <openssl/rand.h>

#include <algorithm>
#include <cerrno>
#include <cstring>
#include <mutex>
#include <vector>

namespace sr::keys {

std::string randomBytes(size_t theCount) {
    std::string aOut(theCount, '\0');
    RAND_bytes(reinterpret_cast<unsigned char*>(&aOut[0]), (int) theCount);
    return aOut;
}

std::string sha256(const std::string& theData) {
    unsigned char aOut[32];
    unsigned int aLen = 0;
    EVP_Digest(theData.data(), theData.size(), aOut, &aLen, EVP_sha256(), nullptr);
    return std::string(reinterpret_cast<char*>(aOut), 32);
}

std::string deriveKey(const std::string& thePassword, const std::string& theSalt) {
    unsigned char aOut[32];
    PKCS5_PBKDF2_HMAC(thePassword.data(), (int) thePassword.size(), reinterpret_cast<const unsigned char*>(theSalt.data()),
                      (int) theSalt.size(), 10000, EVP_sha256(), 32, aOut);
    return std::string(reinterpret_cast<char*>(aOut), 32);
}

// sealed = iv (12) | cipher text | tag (16)
std::string gcmSeal(const std::string& theKey, const std::string& thePlain, const std::string& theAad) {
    std::string aIv = randomBytes(12);
    std::string aOut = aIv;
    std::vector<unsigned char> aCt(thePlain.size() + 16);
    unsigned char aTag[16];
    int aLen = 0, aTotal = 0;
    EVP_CIPHER_CTX* aCtx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(aCtx, EVP_aes_256_gcm(), nullptr, reinterpret_cast<const unsigned char*>(theKey.data()),
                       reinterpret_cast<const unsigned char*>(aIv.data()));
    EVP_EncryptUpdate(aCtx, nullptr, &aLen, reinterpret_cast<const unsigned char*>(theAad.data()), (int) theAad.size());
    EVP_EncryptUpdate(aCtx, aCt.data(), &aLen, reinterpret_cast<const unsigned char*>(thePlain.data()), (int) thePlain.size());
    aTotal = aLen;
    EVP_EncryptFinal_ex(aCtx, aCt.data() + aTotal, &aLen);
    aTotal += aLen;
    EVP_CIPHER_CTX_ctrl(aCtx, EVP_CTRL_GCM_GET_TAG, 16, aTag);
    EVP_CIPHER_CTX_free(aCtx);
    aOut.append(reinterpret_cast<char*>(aCt.data()), aTotal);
    aOut.append(reinterpret_cast<char*>(aTag), 16);
    return aOut;
}

bool gcmOpen(const std::string& theKey, const std::string& theSealed, const std::string& theAad, std::string& thePlain) {
    if (theSealed.size() < 28) {
        return false;
    }
    size_t aCtLen = theSealed.size() - 28;
    std::vector<unsigned char> aPt(aCtLen + 16);
    std::string aTag = theSealed.substr(12 + aCtLen);
    int aLen = 0, aTotal = 0;
    EVP_CIPHER_CTX* aCtx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(aCtx, EVP_aes_256_gcm(), nullptr, reinterpret_cast<const unsigned char*>(theKey.data()),
                       reinterpret_cast<const unsigned char*>(theSealed.data()));
    EVP_DecryptUpdate(aCtx, nullptr, &aLen, reinterpret_cast<const unsigned char*>(theAad.data()), (int) theAad.size());
    EVP_DecryptUpdate(aCtx, aPt.data(), &aLen, reinterpret_cast<const unsigned char*>(theSealed.data()) + 12, (int) aCtLen);
    aTotal = aLen;
    EVP_CIPHER_CTX_ctrl(aCtx, EVP_CTRL_GCM_SET_TAG, 16, &aTag[0]);
    bool aOk = EVP_DecryptFinal_ex(aCtx, aPt.data() + aTotal, &aLen) > 0;
    EVP_CIPHER_CTX_free(aCtx);
    if (aOk) {
        thePlain.assign(reinterpret_cast<char*>(aPt.data()), aTotal + aLen);
    }
    return aOk;
}

// AES-256-CTR from plain-text offset theOffset: the IV is a 128-bit big-endian block counter.
void ctrXor(const std::string& theKey, const unsigned char theIv[16], uint64_t theOffset, unsigned char* theBuf, size_t theLen) {
    unsigned char aCounter[16];
    memcpy(aCounter, theIv, 16);
    uint64_t aAdd = theOffset / 16;
    for (int i = 15; i >= 0 && aAdd != 0; i--) {
        uint64_t aSum = (uint64_t) aCounter[i] + (aAdd & 0xff);
        aCounter[i] = (unsigned char) aSum;
        aAdd = (aAdd >> 8) + (aSum >> 8);
    }
    EVP_CIPHER_CTX* aCtx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(aCtx, EVP_aes_256_ctr(), nullptr, reinterpret_cast<const unsigned char*>(theKey.data()), aCounter);
    int aLen = 0;
    unsigned char aSkip[16];
    if (theOffset % 16 != 0) {
        EVP_EncryptUpdate(aCtx, aSkip, &aLen, aSkip, (int) (theOffset % 16));
    }
    size_t aDone = 0;
    while (aDone < theLen) {
        int aChunk = (int) std::min<size_t>(theLen - aDone, 1 << 20);
        EVP_EncryptUpdate(aCtx, theBuf + aDone, &aLen, theBuf + aDone, aChunk);
        aDone += aChunk;
    }
    EVP_CIPHER_CTX_free(aCtx);
}

bool aesBlock(const std::string& theKey, unsigned char* theBlock, bool theEncrypt) {
    EVP_CIPHER_CTX* aCtx = EVP_CIPHER_CTX_new();
    int aLen = 0;
    bool aOk = EVP_CipherInit_ex(aCtx, EVP_aes_256_ecb(), nullptr, reinterpret_cast<const unsigned char*>(theKey.data()), nullptr,
                                 theEncrypt ? 1 : 0) > 0;
    EVP_CIPHER_CTX_set_padding(aCtx, 0);
    aOk = aOk && EVP_CipherUpdate(aCtx, theBlock, &aLen, theBlock, 16) > 0 && aLen == 16;
    EVP_CIPHER_CTX_free(aCtx);
    return aOk;
}

std::string toHex(const std::string& theBytes) {
    static const char* kDigits = "0123456789abcdef";
    std::string aOut;
    for (unsigned char c : theBytes) {
        aOut += kDigits[c >> 4];
        aOut += kDigits[c & 15];
    }
    return aOut;
}

bool fromHex(const std::string& theHex, std::string& theBytes) {
    if (theHex.size() % 2 != 0) {
        return false;
    }
    theBytes.clear();
    for (size_t i = 0; i < theHex.size(); i += 2) {
        int aHi = isdigit(theHex[i]) ? theHex[i] - '0' : (theHex[i] >= 'a' && theHex[i] <= 'f') ? theHex[i] - 'a' + 10 : -1;
        int aLo = isdigit(theHex[i + 1]) ? theHex[i + 1] - '0' : (theHex[i + 1] >= 'a' && theHex[i + 1] <= 'f') ? theHex[i + 1] - 'a' + 10 : -1;
        if (aHi < 0 || aLo < 0) {
            return false;
        }
        theBytes += (char) (aHi * 16 + aLo);
    }
    return true;
}

}  // namespace sr::keys

namespace {

const char kMagic[8] = {'S', 'R', 'E', 'N', 'C', '0', '0', '1'};
const char* kIOException = "java/io/IOException";

struct EncFile {
    std::mutex mu;
    int fd = -1;
    bool closed = false;
    bool started = false;       // output: the first write decided between truncating and appending
    bool encrypted = false;
    std::string key;
    unsigned char iv[16];
    uint64_t header = 0;        // bytes before the cipher text
    uint64_t pos = 0;           // plain-text position
    int64_t pendingPos = -1;    // output: position asked for before the first write
    std::string path;
};

EncFile* handle(jlong theAddress) {
    return reinterpret_cast<EncFile*>(theAddress);
}

uint64_t plainSize(EncFile* f) {
    struct stat aStat;
    if (fstat(f->fd, &aStat) != 0 || (uint64_t) aStat.st_size < f->header) {
        return 0;
    }
    return (uint64_t) aStat.st_size - f->header;
}

bool fullPread(int fd, char* theBuf, size_t theLen, uint64_t theOffset) {
    size_t aDone = 0;
    while (aDone < theLen) {
        ssize_t n = pread(fd, theBuf + aDone, theLen - aDone, (off_t) (theOffset + aDone));
        if (n <= 0) {
            return false;
        }
        aDone += (size_t) n;
    }
    return true;
}

bool fullPwrite(int fd, const char* theBuf, size_t theLen, uint64_t theOffset) {
    size_t aDone = 0;
    while (aDone < theLen) {
        ssize_t n = pwrite(fd, theBuf + aDone, theLen - aDone, (off_t) (theOffset + aDone));
        if (n < 0) {
            return false;
        }
        aDone += (size_t) n;
    }
    return true;
}

// Reads the header of an existing file, if it has one; false with theError set when its key is
// not known to this process.
bool readHeader(EncFile* f, std::string& theError) {
    struct stat aStat;
    fstat(f->fd, &aStat);
    char aMagic[8];
    if ((uint64_t) aStat.st_size < 9 || !fullPread(f->fd, aMagic, 8, 0) || memcmp(aMagic, kMagic, 8) != 0) {
        return true;
    }
    unsigned char aNameLen = 0;
    fullPread(f->fd, reinterpret_cast<char*>(&aNameLen), 1, 8);
    std::string aName(aNameLen, '\0');
    if (!fullPread(f->fd, &aName[0], aNameLen, 9) || !fullPread(f->fd, reinterpret_cast<char*>(f->iv), 16, 9 + aNameLen)) {
        theError = "Truncated encryption header in " + f->path;
        return false;
    }
    if (!sr::keys::findDataKey(aName, f->key)) {
        theError = f->path + " is encrypted with the data key '" + aName + "', which is not available";
        return false;
    }
    f->encrypted = true;
    f->header = 9 + aNameLen + 16;
    return true;
}

jlong openFile(JNIEnv* env, jstring thePath, bool theOutput) {
    std::string aPath = sr::toStd(env, thePath);
    int fd = theOutput ? open(aPath.c_str(), O_RDWR | O_CREAT | O_CLOEXEC, 0644) : open(aPath.c_str(), O_RDONLY | O_CLOEXEC);
    struct stat aStat;
    if (fd >= 0 && fstat(fd, &aStat) == 0 && S_ISDIR(aStat.st_mode)) {
        close(fd);
        fd = -1;
        errno = EISDIR;
    }
    if (fd < 0) {
        sr::throwJava(env, "java/io/FileNotFoundException", aPath + " (" + strerror(errno) + ")");
        return 0;
    }
    EncFile* f = new EncFile();
    f->fd = fd;
    f->path = aPath;
    if (!theOutput) {
        std::string aError;
        if (!readHeader(f, aError)) {
            close(fd);
            delete f;
            sr::throwJava(env, "java/io/FileNotFoundException", aError);
            return 0;
        }
    }
    return reinterpret_cast<jlong>(f);
}

// First write of an output stream: append continues the file as it is, otherwise it is truncated
// and started with a header when a data key is in force.
bool startOutput(JNIEnv* env, EncFile* f, bool theAppend) {
    if (f->started) {
        return true;
    }
    struct stat aStat;
    fstat(f->fd, &aStat);
    if (theAppend && aStat.st_size > 0) {
        std::string aError;
        if (!readHeader(f, aError)) {
            sr::throwJava(env, kIOException, aError);
            return false;
        }
        f->pos = plainSize(f);
    } else {
        if (ftruncate(f->fd, 0) != 0) {
            sr::throwJava(env, kIOException, f->path + ": " + strerror(errno));
            return false;
        }
        std::string aName;
        if (sr::keys::currentDataKey(aName, f->key)) {
            std::string aIv = sr::keys::randomBytes(16);
            memcpy(f->iv, aIv.data(), 16);
            std::string aHeader(kMagic, 8);
            aHeader += (char) aName.size();
            aHeader += aName;
            aHeader += aIv;
            if (!fullPwrite(f->fd, aHeader.data(), aHeader.size(), 0)) {
                sr::throwJava(env, kIOException, f->path + ": " + strerror(errno));
                return false;
            }
            f->encrypted = true;
            f->header = aHeader.size();
        }
        f->pos = 0;
    }
    if (f->pendingPos >= 0) {
        f->pos = (uint64_t) f->pendingPos;
    }
    f->started = true;
    return true;
}

// Writes plain bytes at the current position; a gap past the end is filled with (encrypted) zeros.
bool writeAt(JNIEnv* env, EncFile* f, const char* theData, size_t theLen) {
    uint64_t aSize = plainSize(f);
    if (f->pos > aSize) {
        std::vector<char> aZeros(f->pos - aSize, 0);
        uint64_t aSaved = f->pos;
        f->pos = aSize;
        if (!writeAt(env, f, aZeros.data(), aZeros.size())) {
            return false;
        }
        f->pos = aSaved;
    }
    std::vector<char> aBuf(theData, theData + theLen);
    if (f->encrypted) {
        sr::keys::ctrXor(f->key, f->iv, f->pos, reinterpret_cast<unsigned char*>(aBuf.data()), theLen);
    }
    if (!fullPwrite(f->fd, aBuf.data(), theLen, f->header + f->pos)) {
        sr::throwJava(env, kIOException, f->path + ": " + strerror(errno));
        return false;
    }
    f->pos += theLen;
    return true;
}

// Called with the stream's mutex held.
bool checkOpen(JNIEnv* env, EncFile* f) {
    if (f->closed) {
        sr::throwJava(env, kIOException, "Stream Closed");
        return false;
    }
    return true;
}

bool checkBounds(JNIEnv* env, jbyteArray b, jint off, jint len) {
    if (b == nullptr) {
        sr::throwJava(env, "java/lang/NullPointerException", "null array");
        return false;
    }
    jint aLength = env->GetArrayLength(b);
    if (off < 0 || len < 0 || len > aLength - off) {
        sr::throwJava(env, "java/lang/IndexOutOfBoundsException",
                       "offset " + std::to_string(off) + ", length " + std::to_string(len) + ", array length " + std::to_string(aLength));
        return false;
    }
    return true;
}

// Reads up to theLen plain bytes at the position; -1 at the end.
jint readAt(JNIEnv* env, EncFile* f, char* theBuf, size_t theLen) {
    uint64_t aSize = plainSize(f);
    if (f->pos >= aSize) {
        return -1;
    }
    size_t aCount = (size_t) std::min<uint64_t>(theLen, aSize - f->pos);
    if (!fullPread(f->fd, theBuf, aCount, f->header + f->pos)) {
        sr::throwJava(env, kIOException, f->path + ": read failed");
        return -2;
    }
    if (f->encrypted) {
        sr::keys::ctrXor(f->key, f->iv, f->pos, reinterpret_cast<unsigned char*>(theBuf), aCount);
    }
    f->pos += aCount;
    return (jint) aCount;
}

void closeFile(EncFile* f) {
    // the struct stays: the Java object keeps passing its address after close
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!f->closed) {
        close(f->fd);
        f->closed = true;
        f->key.assign(f->key.size(), '\0');
    }
}

}  // namespace

extern "C" {

// ---- EncryptedFileInputStream

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_open0(JNIEnv* env, jobject, jstring thePath) {
    return openFile(env, thePath, false);
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_read0(JNIEnv* env, jobject, jlong theAddress) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkOpen(env, f)) {
        return -1;
    }
    char c;
    jint n = readAt(env, f, &c, 1);
    return n == 1 ? (jint) (unsigned char) c : -1;
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_readBytes(JNIEnv* env, jobject, jlong theAddress,
                                                                                         jbyteArray b, jint off, jint len) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkBounds(env, b, off, len) || !checkOpen(env, f)) {
        return -1;
    }
    if (len == 0) {
        return 0;
    }
    std::vector<char> aBuf(len);
    jint n = readAt(env, f, aBuf.data(), (size_t) len);
    if (n > 0) {
        env->SetByteArrayRegion(b, off, n, reinterpret_cast<jbyte*>(aBuf.data()));
    }
    return n < 0 ? -1 : n;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_skip0(JNIEnv* env, jobject, jlong theAddress, jlong n) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkOpen(env, f) || n <= 0) {
        return 0;
    }
    uint64_t aSize = plainSize(f);
    uint64_t aSkip = f->pos >= aSize ? 0 : std::min<uint64_t>((uint64_t) n, aSize - f->pos);
    f->pos += aSkip;
    return (jlong) aSkip;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_position0(JNIEnv* env, jobject, jlong theAddress,
                                                                                         jlong theNewPosition) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkOpen(env, f)) {
        return;
    }
    if (theNewPosition < 0) {
        sr::throwJava(env, kIOException, "Negative position: " + std::to_string(theNewPosition));
        return;
    }
    f->pos = (uint64_t) theNewPosition;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileInputStream_close0(JNIEnv*, jobject, jlong theAddress) {
    if (theAddress != 0) {
        closeFile(handle(theAddress));
    }
}

// ---- EncryptedFileOutputStream

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_open0(JNIEnv* env, jobject, jstring thePath) {
    return openFile(env, thePath, true);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_writeBytes(JNIEnv* env, jobject, jlong theAddress,
                                                                                           jbyteArray b, jint off, jint len,
                                                                                           jboolean theAppend) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkBounds(env, b, off, len) || !checkOpen(env, f)) {
        return;
    }
    if (!startOutput(env, f, theAppend)) {
        return;
    }
    std::vector<char> aBuf(len);
    env->GetByteArrayRegion(b, off, len, reinterpret_cast<jbyte*>(aBuf.data()));
    writeAt(env, f, aBuf.data(), (size_t) len);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_write(JNIEnv* env, jobject theThis, jint b,
                                                                                      jboolean theAppend) {
    jfieldID aField = env->GetFieldID(env->GetObjectClass(theThis), "nativeAddress", "J");
    EncFile* f = handle(env->GetLongField(theThis, aField));
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkOpen(env, f)) {
        return;
    }
    if (!startOutput(env, f, theAppend)) {
        return;
    }
    char c = (char) b;
    writeAt(env, f, &c, 1);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_position0(JNIEnv* env, jobject, jlong theAddress,
                                                                                          jlong theNewPosition) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (!checkOpen(env, f)) {
        return;
    }
    if (theNewPosition < 0) {
        sr::throwJava(env, kIOException, "Negative position: " + std::to_string(theNewPosition));
        return;
    }
    if (f->started) {
        f->pos = (uint64_t) theNewPosition;
    } else {
        f->pendingPos = theNewPosition;
    }
}

// Writes go straight to the file, so there is nothing of ours to flush.
JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_flush0(JNIEnv*, jobject, jlong) {
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_sync0(JNIEnv* env, jobject, jlong theAddress) {
    EncFile* f = handle(theAddress);
    std::lock_guard<std::mutex> aLock(f->mu);
    if (checkOpen(env, f) && fsync(f->fd) != 0) {
        sr::throwJava(env, kIOException, f->path + ": " + strerror(errno));
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_io_EncryptedFileOutputStream_close0(JNIEnv*, jobject, jlong theAddress) {
    if (theAddress != 0) {
        closeFile(handle(theAddress));
    }
}

}  // extern "C"
