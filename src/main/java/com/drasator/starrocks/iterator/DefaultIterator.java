package com.drasator.starrocks.iterator;

/**
 * Iterator whose keys are returned as raw byte arrays.
 */
public final class DefaultIterator extends BaseIterator {

    private byte[] mKey;

    public DefaultIterator(long theDbHandle, long theCfHandle) {
        super(theDbHandle, theCfHandle);
    }

    /**
     * @return the key from the database for the current position of the iterator
     */
    public byte[] key() {
        // Cached per position; next() clears the flag so a new key is fetched once per step.
        if (!mIsKeyFetched) {
            mKey = fetchKey(nativeAddress);
            mIsKeyFetched = true;
        }
        return mKey;
    }

    private native byte[] fetchKey(final long theHandle);
}
