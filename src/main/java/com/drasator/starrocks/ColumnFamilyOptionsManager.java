/*
 * Single static native call taking a native column-options address; it holds no Java state.
 */
package com.drasator.starrocks;

public class ColumnFamilyOptionsManager {

    public static native void setNumericComparator(long theColumnOptionAddress);
}
