/*
 * Holds a native options object for database creation and mirrors part of it in Java fields
 * (compression, conflict checking, a cached counting-index flag), so copies and reads need no
 * native call. Setters write to native code, and some also update their mirror. Two rules are kept
 * together: write-conflict checking cannot be turned off once a counting index is present, and
 * binary, unary or context dependencies cannot be added while it is off. close disposes the native
 * object.
 */
package com.drasator.starrocks.index;

import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

public class NativeDatabaseOptions extends ThreadUnsafeNativeObject implements AutoCloseable {

    /**
     * A cache filled by hasCountingIndex; once true it stays true.
     */
    private boolean hasCountingIndex = false;
    /**
     * Starts true, so index dependencies can be added before any conflict setting is made.
     */
    private boolean forceConflictChecking = true;
    private byte mCompression;

    NativeDatabaseOptions(long theNativeAddress) {
        super(theNativeAddress);
    }

    public static NativeDatabaseOptions create() {
        final long nativeAddress = createOptionsInternal();
        return new NativeDatabaseOptions(nativeAddress);
    }

    public static NativeDatabaseOptions copy(NativeDatabaseOptions src) {
        // The native options are copied first, then the Java mirrors, because those fields are not
        // read back from the native copy.
        final long copyAddress = copyOptionsInternal(src.nativeAddress);
        final NativeDatabaseOptions copy = new NativeDatabaseOptions(copyAddress);
        copy.hasCountingIndex = src.hasCountingIndex;
        copy.forceConflictChecking = src.forceConflictChecking;
        copy.mCompression = src.mCompression;
        return copy;
    }

    @Override
    public void close() {
        dispose();
    }

    public byte getCompression() {
        return mCompression;
    }

    public void withCompression(byte theCompression) {
        // The native value is set before the Java field, so a failing native call leaves the
        // mirror unchanged.
        setCompression(nativeAddress, theCompression);
        mCompression = theCompression;
    }


    public void setForceWriteConflictChecking(boolean theForceWriteConflictChecking) {
        // Turning checking on is always allowed; turning it off fails with IllegalStateException
        // if a counting index already exists.
        if (!theForceWriteConflictChecking) {
            Preconditions.checkState(!hasCountingIndex(),
                                     "Must check for conflicts to use a counting index");
        }

        this.forceConflictChecking = theForceWriteConflictChecking;
        setForceWriteConflictChecking(nativeAddress, forceConflictChecking);
    }

    public void withWALEnabled(boolean theWalEnabled) {
        setWalEnabled(nativeAddress, theWalEnabled);
    }


    public NativeDatabaseOptions withIndexDependency(TernaryOrder tOrder,
                                                     BinaryOrder bOrder,
                                                     UnaryOrder uOrder,
                                                     boolean hasCtx) {
        // Only the ternary order is allowed while checking is off. For example, checking off with
        // bOrder null, uOrder null and hasCtx false passes, but a non-null uOrder fails with
        // IllegalArgumentException.
        if (!forceConflictChecking) {
            Preconditions.checkArgument(bOrder == null,
                                        "Cannot use a binary index without forcing conflict checking");
            Preconditions.checkArgument(uOrder == null,
                                        "Cannot use a unary index without forcing conflict checking");
            Preconditions.checkArgument(!hasCtx,
                                        "Cannot use a context index without forcing conflict checking");
        }

        // The ternary order must be non-null; a missing binary or unary order is sent to native
        // code as -1.
        final int nativeTOrdinal = tOrder.nativeOrdinal();
        final int nativeBOrdinal = bOrder != null ? bOrder.nativeOrdinal() : -1;
        final int nativeUOrdinal = uOrder != null ? uOrder.nativeOrdinal() : -1;

        addDependency(nativeAddress,
                      nativeTOrdinal,
                      nativeBOrdinal,
                      nativeUOrdinal,
                      hasCtx);

        return this;
    }

    public NativeDatabaseOptions withDictionaryBlockSize(long blockSize) {
        // Zero and negative sizes are rejected before any native call.
        Preconditions.checkArgument(blockSize > 0,
                                    "Cannot specify a negative or zero block size(specificed " + blockSize + ")!");
        setDictionaryBlockSize(nativeAddress, blockSize);
        return this;
    }


    private boolean hasCountingIndex() {
        // Only a false value is re-queried, so a dependency added after a false answer is still
        // found on the next call, while a true answer is cached.
        if (!hasCountingIndex) {
            hasCountingIndex = checkForCountIndicesInternal(nativeAddress);
        }

        return hasCountingIndex;
    }


    private static native long createOptionsInternal();

    private static native long copyOptionsInternal(long optionsAddress);

    @Override
    protected native void disposeInternal(long address);

    private native void setForceWriteConflictChecking(long address, boolean forceConflictChecking);

    private native void setWalEnabled(long address, boolean walEnabled);

    private native void setCompression(long address, byte compression);

    private native void setDictionaryBlockSize(long address, long blockSize);

    private native void addDependency(long address,
                                      int tOrdinal, int bOrdinal, int uOrdinal, boolean hasCtx);

    private native boolean checkForCountIndicesInternal(long address);
}
