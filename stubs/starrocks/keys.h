// Stand-in for the native library Starrocks (not the product's engine): declarations shared by
// backup.cpp, keys.cpp and crypto.cpp: OpenSSL primitives, the process-wide data-key ring.
#pragma once

#include "core.h"

#include <cstddef>
#include <cstdint>
#include <string>

namespace sr::keys {

// crypto.cpp: plain OpenSSL libcrypto primitives; keys are 32 bytes (AES-256)
std::string randomBytes(size_t theCount);
std::string sha256(const std::string& theData);
std::string deriveKey(const std::string& thePassword, const std::string& theSalt);
std::string gcmSeal(const std::string& theKey, const std::string& thePlain, const std::string& theAad);
bool gcmOpen(const std::string& theKey, const std::string& theSealed, const std::string& theAad, std::string& thePlain);
void ctrXor(const std::string& theKey, const unsigned char theIv[16], uint64_t theOffset, unsigned char* theBuf, size_t theLen);
bool aesBlock(const std::string& theKey, unsigned char* theBlock, bool theEncrypt);
std::string toHex(const std::string& theBytes);
bool fromHex(const std::string& theHex, std::string& theBytes);

// keys.cpp: data keys known to this process; the key in force is used by new encrypted files
bool currentDataKey(std::string& theName, std::string& theKey);
bool findDataKey(const std::string& theName, std::string& theKey);
void putDataKey(const std::string& theName, const std::string& theKey, bool theInForce);
// At kernel open: with a pass phrase (KernelOptions.setServerPassPhrase, or the file given by
// setProtectedFilename("serverPassPhrase", file)) and an existing key file, puts its data keys in
// the ring; a wrong pass phrase is an error, no pass phrase or no key file changes nothing.
rocksdb::Status openKernelKeys(const sr::KernelOptions& theOptions);

}  // namespace sr::keys
