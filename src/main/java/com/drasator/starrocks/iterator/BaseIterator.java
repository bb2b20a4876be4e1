package com.drasator.starrocks.iterator;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ResettableNativeObject;

import java.util.NoSuchElementException;

/**
 * This class enables fast iteration over all keys in the database.
 */
class BaseIterator extends ResettableNativeObject {

    protected final long mDbHandle;
    protected final long mCfHandle;
    protected byte[] mValue;
    protected boolean mHasNext;
    /**
     * True while a native iterator exists for this object; false before first use and after reset.
     */
    protected boolean mIsActive;
    protected boolean mIsKeyFetched;
    protected boolean mIsValueFetched;

    BaseIterator(final long theDbHandle, final long theCfHandle) {
        mDbHandle = theDbHandle;
        mCfHandle = theCfHandle;
    }

    /**
     * @return the value from the database for the current position of the iterator
     */
    public byte[] value() {
        if (!mIsValueFetched) {
            mValue = fetchValue(nativeAddress);
            mIsValueFetched = true;
        }
        return mValue;
    }

    /**
     * Move the iterator one position forward
     */
    public void next() {
        // The first call only initialises the iterator without advancing, so it lands on the
        // native iterator's initial position.
        if (!mIsActive){
            hasNext();
        } else {
            // See #checkAvailable
            if (!mHasNext) {
                // Advancing past the end is an error, and the native handle is already released
                // once mHasNext turned false.
                throw new NoSuchElementException();
            }
            // Cached key and value are cleared below so the next key()/value() call fetches for
            // the new position.
            mHasNext = checkNext(nativeAddress);
            checkAvailable();
            mIsKeyFetched = false;
            mIsValueFetched = false;
        }
    }

    public boolean seekToFirst() {
        // Only positions on a fresh iterator; once active, it returns the stored state without
        // seeking again.
        if (!mIsActive) {
            init();
            mHasNext = seekToFirst0(nativeAddress);
            checkAvailable();
        }
        return mHasNext;
    }

    public boolean hasNext() {
        if (!mIsActive) {
            init();
            mHasNext = isValid(nativeAddress);
            checkAvailable();
        }

        return mHasNext;
    }

    /**
     * Reset the iterator, forcing it to be reinitialized. It may have some other states changed, e.g. position.
     */
    public void reset() {
        this.mValue = null;
        mIsActive = false;
        mIsKeyFetched = false;
        mIsValueFetched = false;

        // Zero means no native iterator is held, so a repeated reset does not release twice.
        if (nativeAddress != 0) {
            disposeInternal(nativeAddress);
            nativeAddress = 0;
            Disposables.markReleased(this);
        }
    }

    @Override
    protected void init() {
        nativeAddress = initIterator(mDbHandle, mCfHandle);
        mIsActive = true;

        Disposables.markCreated(this);
    }

    /**
     * Sets nativeAddress to 0 after releasing; mIsActive stays true, so hasNext keeps returning
     * false until reset.
     */
    private void checkAvailable() {
        // Release the native iterator as soon as it is exhausted
        if (!mHasNext) {
            disposeInternal(nativeAddress);
            Disposables.markReleased(this);
            nativeAddress = 0;
        }
    }

    private native boolean checkNext(final long theHandle);

    @Override
    protected native void disposeInternal(final long theHandle);

    private native boolean isValid(final long theHandle);

    private native byte[] fetchValue(final long theHandle);

    private native boolean seekToFirst0(final long theHandle);

    private native long initIterator(final long theDbHandle, final long theCfHandle);
}
