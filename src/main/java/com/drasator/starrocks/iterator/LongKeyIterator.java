package com.drasator.starrocks.iterator;

import com.drasator.starrocks.Utils;

/**
 * This class enables fast iteration over all keys in the database.
 */
public final class LongKeyIterator extends BaseIterator {
    private long mKey;

    public LongKeyIterator(long theDbHandle, long theCfHandle) {
        super(theDbHandle, theCfHandle);
    }

    /**
     * @return the key from the database for the current position of the iterator
     */
    public long key() {
        if (!mIsKeyFetched) {
            long aFetchedKey = fetchKey(nativeAddress);
            // The native value is byte-order converted by Utils.toBigEndian before being cached
            // and returned.
            mKey = Utils.toBigEndian(aFetchedKey);
            mIsKeyFetched = true;
        }
        return mKey;
    }

    private native long fetchKey(final long theHandle);
}
