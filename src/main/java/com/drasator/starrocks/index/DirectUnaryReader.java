/*
 * Reads unary count records from a native reader handle, decoding each fixed-size record from the
 * shared memory pointer into a UnaryCount and ordering elements with the comparator of the given
 * unary order. An optional start element decides where a reset repositions the native cursor.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;

public class DirectUnaryReader extends NativeReader<UnaryCount> {

    private final UnaryCount mStart;

    private final UnaryOrder mOrder;

    DirectUnaryReader(long theReaderHandle, UnaryOrder theOrder, UnaryCount theStart, NativeReaderOptions nro) {
        super(theReaderHandle, nro);
        mStart = theStart;
        mOrder = theOrder;
    }

    @Override
    protected int elementSize() {
        // Each record holds three longs (x, context, count), so 24 bytes; this must match the
        // three reads in decodeNext.
        return Long.BYTES * 3;
    }

    @Override
    protected UnaryCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);

        // The record order is x, context, count, while UnaryCounts.create takes x, count, context,
        // so the reads and the arguments differ in order on purpose.
        final long x = thePtr.readLong();
        final long ctx = thePtr.readLong();

        final long count = thePtr.readLong();
        return UnaryCounts.create(x, count, ctx);
    }

    @Override
    protected int compare(UnaryCount theElement, UnaryCount theN) {
        return mOrder.comparator()
                     .compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        // With a start element the cursor returns to its (x, context) position; without one it
        // returns to the first entry.
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getContext());
        }
        else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(UnaryCount theElement) {
        final long ctxToUse = theElement.getContext();
        final long x = theElement.getX();
        seekTo(nativeAddress, x, ctxToUse);
        emptyPointer();
    }

    @Override
    protected native void dispose(long address);

    @Override
    protected native int readBlock(long address, int size, ByteBuffer buffer);

    private native void resetTo(long address, long x, long context);

    private native void resetToFirst(long address);

    private native void seekTo(long address, long x, long context);
}
