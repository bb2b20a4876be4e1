/*
 * Pairs a native pipeline handle with a MemoryPointer over a direct ByteBuffer. Callers write
 * longs into the buffer through the pointer methods, then call submit with an entry count. Reads,
 * writes and marks delegate to the pointer, and dispose releases both the native handle and the
 * pointer once.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativePipelineBuffer
        extends ThreadUnsafeNativeObject implements AutoCloseable, MemoryPointer {

    private MemoryPointer quadBuffer;

    private boolean isDisposed;


    private NativePipelineBuffer(long theNativeAddress, MemoryPointer thePointer) {
        super(theNativeAddress);
        this.quadBuffer = thePointer;
        isDisposed = false;
    }

    static NativePipelineBuffer direct(long bufferPtr, ByteBuffer quadBuffer) {
        return new NativePipelineBuffer(bufferPtr, new DirectPointer(quadBuffer, true));
    }

    public int allocateCapacity(int desiredCapacity) {
        // Returns the smaller of the space remaining and the requested amount; for example, 100
        // remaining and 256 requested gives 100.
        return quadBuffer.remaining() <= desiredCapacity
               ? quadBuffer.remaining()
               : desiredCapacity;
    }

    public void putLong(long toSink) throws IllegalStateException {
        quadBuffer.putLong(toSink);
    }

    public long readLong() {
        return quadBuffer.readLong();
    }

    public int readInt() {
        return quadBuffer.readInt();
    }

    public void advance(int distance) {
        quadBuffer.advance(distance);
    }

    public boolean available() {
        return quadBuffer.available();
    }

    public boolean available(int size) {
        return quadBuffer.available(size);
    }

    public void empty() {
        quadBuffer.empty();
    }

    public int remaining() {
        return quadBuffer.remaining();
    }

    @Override
    public void dispose() {
        // Repeated dispose calls return early, so the native handle and the pointer are released
        // only once.
        if (isDisposed) {
            return;
        }
        Disposables.markReleased(this);
        isDisposed = true;
        disposeInternal(nativeAddress);

        quadBuffer.dispose();
    }

    @Override
    public void mark() {
        quadBuffer.mark();
    }

    @Override
    public void resetToMark() {
        quadBuffer.resetToMark();
    }

    void submit(int numEntries) throws IOException {
        // Only the handle and the count go to native code; the buffer is not passed in this call.
        submitInternal(nativeAddress, numEntries);
    }

    @Override
    protected native void disposeInternal(long address);

    private native void submitInternal(final long address, final int numEntries) throws IOException;

    @Override
    public void close() {
        dispose();
    }
}
