/*
 * Streams quads into a native pipeline in batches. Each write opens a native buffer and fills it
 * with 32-byte records of four longs. When the buffer is full it is submitted and the next one is
 * opened. Before each quad, an optional listener sees it and an optional cancellation point is
 * checked. Subclasses only decide how a native buffer address becomes a NativePipelineBuffer.
 * After the last write, terminate asks the native side for the count of unique quads, which
 * getTotalUniqueWritten then returns.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * <p>An interface to write to a native index using a pipeline index.</p>
 *
 */
public abstract class NativePipelineWriter extends ThreadUnsafeNativeObject implements Closeable {

    /**
     * Zero until terminate() runs; it then holds the count of unique quads reported by native
     * code.
     */
    private long uniqueWrites;

    /**
     * May be null, as the two-argument direct factory passes; when set, it receives each quad
     * before that quad is encoded.
     */
    private final Consumer<Quad> listener;

    private final CancellationPoint mCancellationPoint;

    private NativePipelineWriter(long theNativeAddress, Consumer<Quad> theListener, CancellationPoint theCancellationPoint) {
        super(theNativeAddress);
        listener = theListener;
        mCancellationPoint = theCancellationPoint;
    }

    /**
     * Return a new writer over the given native pipeline which notifies the listener of every written quad.
     *
     * @param pipelinePtr the address of the native pipeline
     */
    public static NativePipelineWriter direct(long pipelinePtr, Consumer<Quad> theListener, CancellationPoint theCancellationPoint) {
        return new Direct(pipelinePtr, theListener, theCancellationPoint);
    }

    public static NativePipelineWriter direct(long pipelinePtr, CancellationPoint theCancellationPoint) {
        return new Direct(pipelinePtr, null, theCancellationPoint);
    }

    /**
     * Adds a list of quads to the underlying index.
     */
    public final void write(Quad... q) throws IOException {
        write(Arrays.asList(q));
    }

    /**
     * Call after the last write so that getTotalUniqueWritten returns the native count instead of
     * zero.
     */
    public final void terminate() throws IOException {

        uniqueWrites = terminate(nativeAddress);
    }

    /**
     * Writes a collection of quads to the underlying index.
     */
    public final void write(Collection<Quad> quads) throws IOException {
        if (quads.isEmpty()) {
            return;
        }

        writeInternal(quads);
    }

    public long getTotalUniqueWritten() {
        return uniqueWrites;
    }

    /**
     * Build a new {@linkplain NativePipelineBuffer} instance over the given native pipe buffer.
     */
    protected abstract NativePipelineBuffer newNativePipelineBuilder(long pipelinePtr);

    /**
     * Dispose of the native resources
     */
    @Override
    public void close() throws IOException {
        dispose();
    }

    static class Direct extends NativePipelineWriter {

        Direct(long theNativeAddress, Consumer<Quad> theListener, CancellationPoint theCancellationPoint) {
            super(theNativeAddress, theListener, theCancellationPoint);
        }

        @Override
        protected NativePipelineBuffer newNativePipelineBuilder(long pipeBuilderPtr) {
            // Native byte order lays the longs out in memory the way native code on this machine
            // reads them.
            return NativePipelineBuffer.direct(pipeBuilderPtr,
                    getQuadBuffer(pipeBuilderPtr)
                            .order(ByteOrder.nativeOrder()));
        }
    }

    private NativePipelineBuffer acquirePointer() {
        return newNativePipelineBuilder(openPipeBuffer(nativeAddress));
    }

    private void writeInternal(Collection<Quad> buffer) throws IOException {
        if (buffer.isEmpty()) {
            return;
        }

        NativePipelineBuffer ptr = acquirePointer();
        try {

            // Each quad takes four 8-byte longs, 32 bytes. A buffer with 4096 bytes left holds 128
            // quads, so 300 quads go out as batches of 128, 128 and 44 when each new buffer is
            // that size.
            int numEntries = ptr.remaining()/32;
            int numWritten = 0;
            for (Quad quad : buffer) {
                // If check throws, full batches already submitted stay submitted, and the current
                // partial batch is disposed in finally without being submitted.
                if(mCancellationPoint != null) mCancellationPoint.check();
                if(listener != null) listener.accept(quad);

                writeQuad(ptr, quad);

                // A full buffer is handed to native code and replaced. If the last quad fills it,
                // the fresh buffer receives nothing and is only disposed in finally.
                if(++numWritten == numEntries) {
                    ptr.submit(numWritten);
                    ptr.dispose();
                    ptr = acquirePointer();
                    numWritten = 0;
                }

            }
            // Submits the trailing partial batch; zero means the last buffer is empty and is just
            // disposed.
            if (numWritten > 0){
                ptr.submit(numWritten);
            }
        }finally {
            if(ptr != null)
                ptr.dispose();
        }

    }

    /**
     * The field order x, y, z, context defines the 32-byte record and must match the 32 used to
     * compute numEntries.
     */
    private void writeQuad(MemoryPointer ptr, Quad q) {
        ptr.putLong(q.getX());
        ptr.putLong(q.getY());
        ptr.putLong(q.getZ());
        ptr.putLong(q.getContext());
    }

    @Override
    protected native void disposeInternal(long nativeAddress);

    private native long terminate(long pipelineAddress) throws IOException;

    private native long openPipeBuffer(long pipelineAddress);

    private static native ByteBuffer getQuadBuffer(long pipeBuilderPtr);
}
