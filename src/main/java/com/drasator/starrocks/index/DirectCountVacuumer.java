/*
 * Drives a native vacuum job, either in one call or in batches of rows, with isDone polling the
 * native side; close releases the native object, so the vacuumer works with try-with-resources.
 */
package com.drasator.starrocks.index;

import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

public class DirectCountVacuumer extends ThreadUnsafeNativeObject implements AutoCloseable {

    DirectCountVacuumer(long theNativeAddress) {
        super(theNativeAddress);
    }

    void vacuum() {
        vacuumInternal(nativeAddress);
    }

    void vacuumNext(long numRows) {
        // Negative counts throw IllegalArgumentException; zero returns without a native call.
        Preconditions.checkArgument(numRows >= 0, "Cannot vacuum negative rows!");

        if (numRows == 0)
            return;

        vacuumInternal(nativeAddress, numRows);
    }

    /**
     * Done when the native vacuumer has no more rows.
     */
    boolean isDone() {
        return !hasMoreRows(nativeAddress);
    }

    @Override
    public void close() {
        dispose();
    }

    private native void vacuumInternal(long theNativeAddress);

    private native void vacuumInternal(long theNativeAddress, long theNumRows);

    @Override
    protected native void disposeInternal(long theNativeAddress);

    private native boolean hasMoreRows(long theNativeAddress);

}
