package com.drasator.starrocks.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>An {@link java.io.InputStream} to read from one single file. The {@link #close()} method must be
 * called when the stream is no longer needed.</p>
 */
public final class EncryptedFileInputStream extends InputStream {
    /**
     * Pointer to native instance
     */
    protected final long nativeAddress;

    private final Object closeLock = new Object();

    private volatile boolean closed = false;

    /**
     * Constructs an input stream that can read from the file with
     * the path specified.
     *
     * @param thePath the path of the file to read from.
     * @throws FileNotFoundException if path could not be opened for whatever reason.
     */
    public EncryptedFileInputStream(final String thePath) throws FileNotFoundException {
        // The handle is fixed for the stream's life; it is not cleared after close, so reads after
        // close still pass it to native code.
        nativeAddress = open0(thePath);
    }

    @Override
    public int read() throws IOException {
        return read0(nativeAddress);
    }

    private native int readBytes(long nativeAddress, byte b[], int off, int len) throws IOException;

    @Override
    public int read(byte[] b) throws IOException {
        return readBytes(nativeAddress, b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Arguments go to native code unchecked; no Java-side bounds check on off and len is made
        // here.
        return readBytes(nativeAddress, b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return skip0(nativeAddress, n);
    }

    /**
     * Move the read position to the given offset
     * @param newPosition position of a file
     * @throws IOException error occured when changing the position
     */
    public void position(long newPosition) throws IOException {
        position0(nativeAddress, newPosition);
    }

    private native long skip0(long nativeAddress, long n) throws IOException;

    public native void position0(long nativeAddress, long newPosition) throws IOException;

    private native int read0(long nativeAddress) throws IOException;

    private native void close0(long nativeAddress);

    private native long open0(final String path) throws FileNotFoundException;

    /**
     * The lock plus flag make close idempotent and ensure close0 runs at most once even with
     * concurrent callers.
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
