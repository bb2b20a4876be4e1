/*
 * Creates and drops native databases through a kernel handle. Creating one asks the kernel for a
 * database under a name at the transaction's begin timestamp, records whether the returned handle
 * is valid, looks up eight column family handles from it, and assembles a NativeDatabase through
 * its builder with those handles, the addresses held here, the temporary SST location and the
 * compression from the options. Dropping passes the kernel and the database's address to native
 * code, and disposal releases this manager's own native object.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeDatabaseManager extends ThreadSafeNativeObject {

    /**
     * Both addresses are copied into every database this manager builds.
     */
    private final long mRocksDbAddress;
    private final long mStarrocksKernel;

    public NativeDatabaseManager(long nativeAddress, long rocksDbAddress, long theStarrocksKernal) {
        super(nativeAddress);
        mRocksDbAddress = rocksDbAddress;
        mStarrocksKernel = theStarrocksKernal;
    }

    NativeDatabase newNativeDatabase(String name, Txn theTxn, NativeDatabaseOptions dbOptions, String theTmpSstLocation) throws IOException {
        final long dbHandle = createNativeDatabase(mStarrocksKernel,
                                                   name,
                                                   theTxn.beginTimestamp(),
                                                   dbOptions.nativeAddress());
        // Validity is recorded, not enforced: the column family lookups and the build run either
        // way, and the flag is stored on the resulting database.
        final boolean isValid = NativeDatabase.isDatabaseValid(dbHandle);

        // Each column family handle comes from a static native lookup on the new database handle.
        final long dictCfHandle = getDictionaryCf(dbHandle);
        final long valueCfHandle = getValueCf(dbHandle);
        final long statCharSetCf = getStatCharSetCf(dbHandle);
        final long statPropSetCf = getStatPropSetCf(dbHandle);
        final long statObjSetCf = getStatObjSetCf(dbHandle);
        final long statTxCf = getStatTxCf(dbHandle);
        final long equalityTxCf = getEqualityTxCf(dbHandle);
        final long equalityIndexCf = getEqualityIndexCf(dbHandle);

        // Compression is taken from the options' Java-side field, which holds the last value given
        // to withCompression, not read back from native code.
        return new NativeDatabase.Builder().tmpSstLocation(theTmpSstLocation)
                                           .rocksdbAddress(mRocksDbAddress)
                                           .starrocksKernel(mStarrocksKernel)
                                           .dictionary(dictCfHandle)
                                           .valueTable(valueCfHandle)
                                           .setStatCharSet(statCharSetCf)
                                           .setStatPropSet(statPropSetCf)
                                           .setStatObjSet(statObjSetCf)
                                           .setStatTxSet(statTxCf)
                                           .setEqualityTx(equalityTxCf)
                                           .setEqualityIndex(equalityIndexCf)
                                           .setCompression(dbOptions.getCompression())
                                           .nativeAddress(dbHandle)
                                           .setValid(isValid)
                                           .build();
    }

    public void drop(NativeDatabase toDrop) {
        // Only the native drop runs; the NativeDatabase object itself is not disposed here.
        dropDatabase(mStarrocksKernel, toDrop.nativeAddress());
    }

    @Override
    protected void disposeInternal() {
        // Releases the manager's native object through the address-taking native overload.
        disposeInternal(nativeAddress);
    }

    private native void disposeInternal(long address);
    // create and drop database handling.
    private native long createNativeDatabase(final long kernelAddress, final String name, final long timestamp, final long optionsAddress) throws IOException;

    private native void dropDatabase(final long kernelAddress, final long databaseAddress);

    private static native long getDictionaryCf(final long databaseAddress);

    private static native long getValueCf(final long databaseAddress);

    private static native long getStatCharSetCf(final long databaseAddress);

    private static native long getStatPropSetCf(final long databaseAddress);

    private static native long getStatObjSetCf(final long databaseAddress);

    private static native long getStatTxCf(final long databaseAddress);

    private static native long getEqualityTxCf(final long databaseAddress);

    private static native long getEqualityIndexCf(final long databaseAddress);
}
