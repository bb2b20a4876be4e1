/*
 * Wraps a native dictionary vacuum created for one database and transaction, together with a
 * string of preserved elements. Vacuum calls cover either the whole dictionary or a start-to-end
 * range. They fill a DictionaryReport with total and vacuumed counts and pass each removed entry
 * to a NativeDictionaryListener. The first and last value queries read their bounds from native
 * code, and disposeInternal frees the native object.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.index.NativeDatabase;

/**
 * JNI binding to the underlying C++ <code>DictionaryVacuum</code> class.
 */
public class DictionaryVacuum extends ThreadSafeNativeObject implements AutoCloseable {

    /**
     * POJO SR - for Statistics report
     * This class is used by Statistics reports
     */
    public static class DictionaryReport {
        /**
         * Both counts stay 0 until setStatusReport fills them.
         */
        private long mTotalRecordsCount;
        private long mVacuumedRecordsCount;

        /**
         * provide total number of records
         * @return Total records count
         */
        public long getTotalRecordsCount() {
            return mTotalRecordsCount;
        }

        /**
         * provide vacuumed dictionary records count
         * @return vacuumed dictionary records count
         */
        public long getVacuumedRecordsCount() {
            return mVacuumedRecordsCount;
        }

        //only for statistics
        void setStatusReport(long theTotalRecordsCount, long theVacuumedRecordsCount) {
            this.mTotalRecordsCount = theTotalRecordsCount;
            this.mVacuumedRecordsCount = theVacuumedRecordsCount;
        }
    }

    /**
     * The native vacuum is built from the database's native address, and the returned address is
     * handed to the superclass.
     */
    public DictionaryVacuum(NativeDatabase theNativeDatabase, long theTxn, String thePreservedDictionaryElements) {
        super(createDictionaryVacuum(theNativeDatabase.nativeAddress, theTxn, thePreservedDictionaryElements));
    }

    /**
     * The Java argument order (report, listener, start, end) differs from the native order (start,
     * end, report, listener), so the two must be kept matched when editing.
     */
    public void vacuumDictionaryChunk(DictionaryReport theVacuumingStat, NativeDictionaryListener theListener, long theStart, long theEnd) {
        doVacuumDictionaryChunk(nativeAddress, theStart, theEnd, theVacuumingStat, theListener);
    }

    public void vacuumAllDictionary(DictionaryReport theVacuumingStat, NativeDictionaryListener theListener) {
        doVacuumAllDictionary(nativeAddress, theVacuumingStat, theListener);
    }

    public long fistDictionaryValue() {
        return getFistDictionaryValue(nativeAddress);
    }

    public long lastDictionaryValue() {
        return getLastDictionaryValue(nativeAddress);
    }

    @Override
    protected void disposeInternal() {
        disposeDictionaryVacuum(nativeAddress);
    }

    /**
     * Lets try-with-resources release the vacuum through dispose.
     */
    @Override
    public void close() {
        dispose();
    }

    //**********native methods *********

    private static native long getFistDictionaryValue(long vacuumAddress);

    private static native long getLastDictionaryValue(long vacuumAddress);

    private static native void disposeDictionaryVacuum(long vacuumAddress);

    private static native void doVacuumDictionaryChunk(long vacuumAddress, long theStart, long theEnd, DictionaryReport theVacuumingStat, NativeDictionaryListener listener);

    private static native void doVacuumAllDictionary(long vacuumAddress, DictionaryReport theVacuumingStat, NativeDictionaryListener listener);

    private static native long createDictionaryVacuum(long nativeDatabaseAddress, long txn, String preservedDictionaryElements);
}
