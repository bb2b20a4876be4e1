/*
 * Java handle for a native column family tied to one database address. The name and id are read
 * from native code once in the constructor and then cached. The size, estimated size and flush
 * calls pass both the database address and the column-family address.
 */
package com.drasator.starrocks;

public class NativeColumnFamily extends ThreadSafeNativeObject {

    protected final String mCfName;
    protected final long rocksDbAddress;
    protected final int mCfId;

    /**
     * theNativeAddress must be usable at construction, since getCFName and getCFId read it at
     * once.
     */
    public NativeColumnFamily(long theNativeAddress, long theRocksDbAddress) {
        super(theNativeAddress);
        this.rocksDbAddress = theRocksDbAddress;
        this.mCfName = getCFName(theNativeAddress);
        this.mCfId  = getCFId(theNativeAddress);
    }

    public long dbAddress() {
        return rocksDbAddress;
    }

    public String getName() {
        return mCfName;
    }

    public int getCFId() {
        return mCfId;
    }

    /**
     * Both size methods call one native method and differ only in the estimated flag: false here,
     * true in estimatedSize.
     */
    public long size() {
        return size(rocksDbAddress, nativeAddress, false);
    }

    public long estimatedSize() {
        return size(rocksDbAddress, nativeAddress, true);
    }

    public void flush() {
        flush(rocksDbAddress, nativeAddress);
    }

    @Override
    public void disposeInternal() {
        //do nothing on native dispose call
    }

    @Override
    public boolean isValid() {
        //assuming CF index is always valid
        return true;
    }

    private static native void dispose(long cfAddress);

    private static native String getCFName(long cfAddress);

    private static native int getCFId(long cfAddress);

    //native
    private static native long size(long dbAddress, long cfAddress, boolean estimated);

    private static native void flush(long dbAddress, long cfAddress);
}
