/*
 * Key-value operations on one native column family, each passing the database address and the
 * column-family address to a native call. Besides get, put, putIfAbsent and remove over byte
 * arrays, ByteBuffers and big-endian long keys, it hands out batch managers, SST file writers and
 * iterators bound to the same addresses. SST writers created here are imported back by commit
 * through importFiles. The kernel address given at construction is forwarded to every writer, and
 * the owning NativeDatabase is only stored and returned.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.iterator.DefaultIterator;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * JNI Layer on the top of the native key-value store
 */
public class NativeKVStore extends NativeColumnFamily {

    /**
     * Forwarded unchanged to each SST file writer this store creates.
     */
    private final long mStarrocksKernelAddress;
    //Base reference for the store
    private final NativeDatabase mOwningDb;

    public NativeKVStore(long theNativeAddress, long theRocksDbAddress, long theStarrocksKernelAddress, NativeDatabase theOwningDb) {
        super(theNativeAddress, theRocksDbAddress);
        this.mOwningDb = theOwningDb;
        this.mStarrocksKernelAddress = theStarrocksKernelAddress;
    }

    public RocksBatchManager newBatch(int theSize) {
        return new RocksBatchManager(theSize, this);
    }

    public RocksBatchManager newBatch(int theBatchSize, boolean theBulkMode) {
        return new RocksBatchManager(theBatchSize, this, theBulkMode);
    }

    public RocksBatchManager newDefaultBatch(boolean theBulkMode) {
        // Passes -1 as the batch size together with the bulk flag.
        return new RocksBatchManager(-1, this, theBulkMode);
    }

    public RocksBatchManager newBatch(int batchSize, boolean isConcurrent, boolean bulkLoad) {
        return new RocksBatchManager(batchSize, this, isConcurrent, bulkLoad);
    }

    public byte[] get(byte[] theKey, int theKeyLen) {
        return getBA(rocksDbAddress, nativeAddress, theKey, theKeyLen);
    }

    public byte[] get(ByteBuffer theByteBuffer) {
        // The buffer's current position, not its remaining count, is passed as the key length.
        return getBB(rocksDbAddress, nativeAddress, theByteBuffer, theByteBuffer.position());
    }

    public byte[] getBELong(long theKey) {
        // The key is first converted with Utils.toBigEndian, and existsBELong converts it the same
        // way, so both calls pass the same native key.
        return getLong(rocksDbAddress, nativeAddress, Utils.toBigEndian(theKey));
    }

    public boolean existsBELong(long theKey) {
        return existsLong(rocksDbAddress, nativeAddress, Utils.toBigEndian(theKey));
    }

    private native byte[] getLong(long dbAddress, long cfAddress, long theKey);

    private native byte[] getBB(long dbAddress, long cfAddress, ByteBuffer key, int keyLen);

    private native byte[] getBA(long dbAddress, long cfAddress, byte[] key, int keyLen);

    private native boolean existsLong(long dbAddress, long cfAddress, long theKey);

    public void put(byte[] theKey, int theKeySize, byte[] theValue, int theValueSize) {
        put(rocksDbAddress, nativeAddress, theKey, theKeySize, theValue, theValueSize);
    }

    public void remove(byte[] theKey, int theKeyLen) {
        remove(rocksDbAddress, nativeAddress, theKey, theKeyLen);
    }

    public byte[] putIfAbsent(byte[] theKey, int theKeyLen, byte[] theValue, int theValueLen) {
        return putIfAbsent(rocksDbAddress, nativeAddress, theKey, theKeyLen, theValue, theValueLen);
    }

    //native
    private native void put(long dbAddress, long cfAddress, byte[] theKey, int theKeySize, byte[] theValue, int theValueSize);

    private native byte[] putIfAbsent(long dbAddress, long cfAddress, byte[] theKey, int theKeyLen, byte[] theValue, int theValueLen);

    private native void remove(long dbAddress, long cfAddress, byte[] theKey, int theKeyLen);

    public long starrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    /**
     * Native IOException propagates to callers, and BaseSstFileWriter.commit wraps it with
     * Utilities.rethrow.
     */
    public void importFiles(String theFilePath) throws IOException {
        importFiles(rocksDbAddress, nativeAddress, theFilePath);
    }

    public ValueSstFileWriter newValueSstFileWriter(String theSstFilePath, int theMBufferSize, byte theCompression) {
        // The writer's cfHandle is this column family's native address, so its file targets this
        // store, yet its commit imports into whatever store is passed to it.
        return new ValueSstFileWriter(theSstFilePath, nativeAddress, theMBufferSize, theCompression, mStarrocksKernelAddress);
    }

    public DictionarySstFileWriter newDictionarySstFileWriter(String theSstFilePath, int theMBufferSize, byte theCompression) {
        return new DictionarySstFileWriter(theSstFilePath, nativeAddress, theMBufferSize, theCompression, mStarrocksKernelAddress);
    }

    public NativeDatabase getOwningDatabase() {
        return mOwningDb;
    }

    public DefaultIterator getDefaultIterator() {
        // Each call creates a new iterator over this column family.
        return new DefaultIterator(dbAddress(), nativeAddress());
    }

    public LongKeyIterator getLongIterator() {
        return new LongKeyIterator(dbAddress(), nativeAddress());
    }

    //native
    private native void importFiles(long dbAddress, long cfAddress, String theFilePath) throws IOException;

    public void cleanupBlockCache() {
        // Unlike the other calls, only the column-family address is passed.
        cleanupBlockCache0(nativeAddress);
    }

    private native void cleanupBlockCache0(long cfAddress);

}
