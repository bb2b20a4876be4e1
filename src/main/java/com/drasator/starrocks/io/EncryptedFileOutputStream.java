package com.drasator.starrocks.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An {@link OutputStream} to write to one single file. The {@link #close()} method must be
 * called when the stream is no longer needed.</p>
 *
 */
public final class EncryptedFileOutputStream extends OutputStream {
    /**
     * Pointer to native instance
     */
    protected final long nativeAddress;

    private final Object closeLock = new Object();

    private volatile boolean closed = false;
    /**
     * Append is never given to open0; it is passed with each write call instead.
     */
    private final boolean mAppend;

    /**
     * Constructs an output stream that can write into the file with
     * the path specified.
     *
     * @param thePath the path of the file to write to.
     * @throws FileNotFoundException if the output file cannot be opened for writing.
     */
    public EncryptedFileOutputStream(final String thePath) throws FileNotFoundException {
        this(thePath, false);
    }

    /**
     * Constructs an output stream that can write into the file with
     * the path specified.
     *
     * @param thePath   the path of the file to write to.
     * @param theAppend should we append to the file or not
     * @throws FileNotFoundException if the output file cannot be opened for writing.
     */
    public EncryptedFileOutputStream(final String thePath, final boolean theAppend) throws FileNotFoundException {
        super();

        mAppend = theAppend;

        nativeAddress = open0(thePath);
    }

    /**
     * Unlike the other natives this one takes no handle argument.
     */
    private native void write(final int b, final boolean isAppend) throws IOException;

    @Override
    public void write(int b) throws IOException {
        write(b, mAppend);
    }

    private native void writeBytes(long nativeAddress, byte b[], int off, int len, final boolean isAppend) throws IOException;

    @Override
    public void write(byte b[]) throws IOException {
        writeBytes(nativeAddress, b, 0, b.length, mAppend);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // Arguments go to native code unchecked; no Java-side bounds check on off and len is made
        // here.
        writeBytes(nativeAddress, b, off, len, mAppend);
    }

    /**
     * Write to a given position
     * @param newPosition new offset position to write to
     * @throws IOException error occured when changing the position
     */
    public void position(long newPosition) throws IOException {
        position0(nativeAddress, newPosition);
    }

    @Override
    public void flush() throws IOException {
        // flush and sync are distinct native calls; this one does not call sync0.
        flush0(nativeAddress);
    }

    public void sync() throws IOException {
        sync0(nativeAddress);
    }

    private native void flush0(long nativeAddress);

    private native void sync0(long nativeAddress);

    public native void position0(long nativeAddress, long newPosition) throws IOException;

    private native void close0(long nativeAddress);

    private native long open0(final String path) throws FileNotFoundException;

    /**
     * The lock plus flag make close idempotent so close0 runs at most once; the handle is kept
     * afterwards.
     */
    @Override
    public void close() throws IOException {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
            close0(nativeAddress);
        }
    }
}
