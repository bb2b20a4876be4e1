/*
 * Reads per-context counts from a native cursor as 16-byte records, decoding each into a
 * ContextCount and ordering them by its compareTo. A reset goes to the optional start context or
 * to the first entry, and seekTo positions the cursor by context alone.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;

public class DirectContextReader extends NativeReader<ContextCount> {
    private final ContextCount mStart;

    DirectContextReader(long theReaderHandle, ContextCount theStart, NativeReaderOptions nro) {
        super(theReaderHandle, nro);
        mStart = theStart;
    }

    @Override
    protected int elementSize() {
        // Two 8-byte longs per record.
        return 16;
    }

    @Override
    protected ContextCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        // Each record holds context and then count; ContextCounts.create takes them in the reverse
        // order.
        long ctx = thePtr.readLong();
        long count = thePtr.readLong();
        return ContextCounts.create(count, ctx);
    }

    @Override
    protected int compare(ContextCount theElement, ContextCount theN) {
        return theElement.compareTo(theN);
    }

    @Override
    protected void resetInternal() {
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(ContextCount theElement) {
        // The assert fires only when assertions are enabled; otherwise the validity check is
        // skipped before the native seek.
        assert isValid() : "Cannot seek on a disposed reader!";

        seekTo(nativeAddress, theElement.getContext());
        emptyPointer();
    }

    @Override
    protected native void dispose(long theNativeAddress);


    @Override
    protected native int readBlock(long theNativeAddress, int theSize, ByteBuffer theBuffer);


    private native void resetTo(long theNativeAddress, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theContext);
}
