/*
 * Reads triples with context from a native cursor as 32-byte records, decoding each into a Quad
 * and comparing them with the comparator of its TernaryOrder. A reset goes to the optional start
 * quad or to the first entry, and seekTo moves the cursor to a given x, y, z and context.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;

public class DirectTernaryReader extends NativeReader<Quad> {
    private final Quad mStart;
    private final TernaryOrder order;

    DirectTernaryReader(Quad start, long theNativeAddress, NativeReaderOptions readerOptions, TernaryOrder theOrder) {
        super(theNativeAddress, readerOptions);
        mStart = start;
        order = theOrder;
    }

    @Override
    protected int elementSize() {
        return 32;
    }

    @Override
    protected int compare(Quad theElement, Quad theN) {
        return order.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        // An invalid reader fails with IllegalStateException before any native call.
        Preconditions.checkState(isValid(), "Is not a valid reader");

        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getY(), mStart.getZ(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(Quad theElement) {
        // All four components are passed, so the seek target is a full quad.
        long ctx = theElement.getContext();
        seekTo(nativeAddress, theElement.getX(), theElement.getY(), theElement.getZ(), ctx);
        emptyPointer();
    }

    @Override
    protected Quad decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);

        // Fields are read in the order x, y, z, context, the same order Quads.create takes its
        // arguments.
        long x = thePtr.readLong();
        long y = thePtr.readLong();
        long z = thePtr.readLong();
        long ctx = thePtr.readLong();

        return Quads.create(x, y, z, ctx);
    }

    @Override
    protected native void dispose(long theNativeAddress);

    @Override
    protected native int readBlock(long theNativeAddress, int theSize, ByteBuffer theBuffer);

    private native void resetTo(long theNativeAddress, long theX, long theY, long theZ, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theX, long theY, long theZ, long theContext);
}
