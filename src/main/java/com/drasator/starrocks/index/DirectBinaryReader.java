/*
 * Reads pair elements from a native cursor as fixed-size records, decoding each into a BinaryCount
 * and comparing them with the comparator of its BinaryOrder. A reset returns the cursor to the
 * optional start element or to the first entry, and seekTo moves it to a given pair and context.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;

public class DirectBinaryReader extends NativeReader<BinaryCount> {
    private final BinaryCount mStart;
    private final BinaryOrder mOrder;

    DirectBinaryReader(long theReaderHandle,
               BinaryOrder theOrder,
               BinaryCount theStart,
               NativeReaderOptions nro) {
        super(theReaderHandle, nro);
        mStart = theStart;
        mOrder = theOrder;
    }

    @Override
    protected int elementSize() {
        // Four 8-byte longs per record: x, y, context, count.
        return 32;
    }

    @Override
    protected BinaryCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        long x = thePtr.readLong();
        long y = thePtr.readLong();
        long ctx = thePtr.readLong();
        long count = thePtr.readLong();

        // The record stores context before count while BinaryCounts.create takes count before
        // context, hence the reordered arguments.
        return BinaryCounts.create(x, y, count, ctx);
    }

    @Override
    protected int compare(BinaryCount theElement, BinaryCount theN) {
        return mOrder.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getY(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(BinaryCount theElement) {
        long ctxToUse = theElement.getContext();

        // Only x, y and context are sent; the count of the target element plays no part in the
        // seek.
        seekTo(nativeAddress, theElement.getX(), theElement.getY(), ctxToUse);
        emptyPointer();
    }


    @Override
    protected native void dispose(long theNativeAddress);

    @Override
    protected native int readBlock(long theNativeAddress, int theSize, ByteBuffer theBuffer);

    private native void resetTo(long theNativeAddress, long theX, long theY, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theX, long theY, long theContext);

}
