/*
 * Holds writer options in a native object and caches each size and the stats flag on the Java
 * side, so that init() can recreate the native object with the same settings after it has been
 * released. Each setter and getter that reaches native code first calls init() when isValid()
 * reports the object invalid, and the setters return this for chaining. A cached size of -1 means
 * never set and is skipped on replay, while statsSet plays the same role for the stats flag.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ResettableNativeObject;

public class NativeWriterOptions extends ResettableNativeObject implements AutoCloseable {
    /**
     * -1 marks a field as never set, so init() skips it on replay. expectedSize is stored as
     * given, so an explicit -1 also reads as unset, while the memory and block sizes are stored
     * through Math.abs.
     */
    private long expectedSize = -1;
    private long maxAggMemory = -1;
    private long maxTernMemory = -1;
    private long bufferBlockSize = -1;
    private long lineageBlockSize = -1;
    /**
     * Separates an explicit false from never set, which collectStats alone cannot tell apart.
     */
    private boolean statsSet = false;
    private boolean collectStats = false;
    /**
     * Kept only in Java: no native call reads or writes it, and neither init() nor copy() carries
     * it over.
     */
    private boolean trackUpdateCountInternally = true;

    public NativeWriterOptions() {
        super();
    }

    /**
     * Used by copy() to adopt an already created native address; all cached fields stay at their
     * defaults.
     */
    private NativeWriterOptions(final long theInstance) {
        super();
        nativeAddress = theInstance;
    }

    public NativeWriterOptions expectedSize(final long theExpected_size) {
        if (!isValid()) {
            init();
        }

        // Cached before the native call so that init() can replay it if the native object is later
        // recreated.
        expectedSize = theExpected_size;
        setExpectedSize(nativeAddress, theExpected_size);
        return this;
    }

    public boolean isTrackUpdateCountInternally() {
        return trackUpdateCountInternally;
    }

    public void setTrackUpdateCountInternally(boolean theTrackUpdateCountInternally) {
        trackUpdateCountInternally = theTrackUpdateCountInternally;
    }

    public NativeWriterOptions maxAggregateBufferMemory(final long theMax_agg_buffer_mem) {
        if (!isValid()) {
            init();
        }
        // The absolute value is cached, so a replay matches what native code received.
        maxAggMemory = Math.abs(theMax_agg_buffer_mem);
        setAggBufferMem(nativeAddress, maxAggMemory);
        return this;
    }

    public NativeWriterOptions maxTernaryBufferMemory(final long theMax_tern_buffer_mem) {
        if (!isValid()) {
            init();
        }

        // As in maxAggregateBufferMemory, the absolute value is both cached and sent, so -64
        // becomes 64.
        maxTernMemory = Math.abs(theMax_tern_buffer_mem);
        setTernBufferMem(nativeAddress, maxTernMemory);
        return this;
    }

    /**
     * Sets the max size of a single buffer block in the native layer.
     *
     * @param theBufferBlockSize buffer block size; its absolute value is used
     * @return buffer options
     */
    public NativeWriterOptions bufferBlockSize(final long theBufferBlockSize) {
        if (!isValid()) {
            init();
        }

        bufferBlockSize = Math.abs(theBufferBlockSize);
        setBufferBlockSize(nativeAddress, bufferBlockSize);
        return this;
    }

    /**
     * Sets the max size of a single lineage column block in the native layer.
     *
     * @param theLineageBlockSize lineage block size; its absolute value is used
     * @return buffer options
     */
    public NativeWriterOptions lineageBlockSize(final long theLineageBlockSize) {
        if (!isValid()) {
            init();
        }

        lineageBlockSize = Math.abs(theLineageBlockSize);
        setLineageBlockSize(nativeAddress, lineageBlockSize);
        return this;
    }

    public NativeWriterOptions collectStats(final boolean theCollectStats) {
        if (!isValid()) {
            init();
        }

        this.collectStats = theCollectStats;
        statsSet = true;
        setCollectStats(nativeAddress, theCollectStats);

        return this;
    }

    /**
     * Unlike the other setters, the WAL flag is not cached, so a native object recreated by init()
     * does not get this value back.
     */
    public NativeWriterOptions setUseWal(final boolean theUseWal) {
        if (!isValid()) {
            init();
        }

        setUseWal(nativeAddress, theUseWal);

        return this;
    }

    public long getBufferBlockSize() {
        if (!isValid()) {
            init();
        }

        // Lazy read: if the size was never set, the native value is fetched once and cached, and
        // from then on init() replays it as if it had been set explicitly.
        if (bufferBlockSize == -1) {
            bufferBlockSize = getBufferBlockSize(nativeAddress);
        }
        return bufferBlockSize;
    }

    public long getLineageBlockSize() {
        if (!isValid()) {
            init();
        }

        if (lineageBlockSize == -1) {
            lineageBlockSize = getLineageBlockSize(nativeAddress);
        }

        return lineageBlockSize;
    }

    /**
     * Unlike the block-size getters, this getter and the two memory getters read native state on
     * every call and never fill the cache.
     */
    public long getExpectedSize() {
        if (!isValid()) {
            init();
        }

        return getExpectedSize(nativeAddress);
    }

    public long getAggregateBufferMemory() {
        if (!isValid()) {
            init();
        }

        return getAggBufferMem(nativeAddress);
    }

    public long getTernaryBufferMemory() {
        if (!isValid()) {
            init();
        }

        return getTernBufferMem(nativeAddress);
    }

    public boolean usesWal() {
        if (!isValid()) {
            init();
        }

        return getUseWal(nativeAddress);
    }

    public boolean collectsStats() {
        if (!isValid()) {
            init();
        }

        // Reads the native flag once and marks it as set, so later calls and any re-init use the
        // cached value.
        if (!statsSet) {
            collectStats = getCollectStats(nativeAddress);
            statsSet = true;
        }

        return collectStats;
    }

    @Override
    protected void init() {
        // createOptions makes a fresh native object, then each cached value is pushed to it; the
        // WAL flag and trackUpdateCountInternally are not among them.
        nativeAddress = createOptions();
        if (expectedSize != -1) {
            setExpectedSize(nativeAddress, expectedSize);
        }
        if (maxAggMemory != -1) {
            setAggBufferMem(nativeAddress, maxAggMemory);
        }
        if (maxTernMemory != -1) {
            setTernBufferMem(nativeAddress, maxTernMemory);
        }
        if (lineageBlockSize != -1) {
            setLineageBlockSize(nativeAddress, lineageBlockSize);
        }
        if (bufferBlockSize != -1) {
            setBufferBlockSize(nativeAddress, bufferBlockSize);
        }
        if (statsSet) {
            setCollectStats(nativeAddress, collectStats);
        }

        // Runs only after the replay, once the native object is fully configured.
        Disposables.markCreated(this);
    }

    /**
     * Does nothing when the native object is still valid.
     */
    public void reopen() {
        if (!isValid()) {
            init();
        }
    }

    public NativeWriterOptions copy() {
        // The Java-side cached fields are not copied; an invalid native object is recreated first.
        long copy = copy(nativeAddress());
        // The new instance wraps the copied address with default cached fields, so if it is later
        // disposed and re-initialised it starts from native defaults instead of these settings.
        return new NativeWriterOptions(copy);
    }

    /**
     * Each native method takes the options address explicitly; the setters pass values already
     * normalised on the Java side.
     */
    private static native long createOptions();
    private native long copy(final long theOptionsAddress);
    @Override
    protected native void disposeInternal(final long theNativeAddress);
    private native void setExpectedSize(final long theOptionsAddress,
                                        final long theExpectedSize);
    private native void setAggBufferMem(final long theOptionsAddress,
                                        final long theAggBufferMem);
    private native void setTernBufferMem(final long theOptionsAddress,
                                         final long theTernBufferMem);

    private native void setBufferBlockSize(final long theOptionsAddress,
                                           final long theBlockSize);

    private native void setLineageBlockSize(final long theOptionsAddress,
                                            final long theLineageBlockSize);

    private native void setCollectStats(final long theOptionsAddress,
                                        final boolean theCollectStats);

    private native long getExpectedSize(final long theOptionsAddress);
    private native long getAggBufferMem(final long theOptionsAddress);
    private native long getTernBufferMem(final long theOptionsAddress);
    private native long getBufferBlockSize(final long theOptionsAddress);
    private native long getLineageBlockSize(final long theOptionsAddress);
    private native boolean getCollectStats(final long theOptionsAddress);
    private native void setUseWal(final long theOptionsAddress, final boolean theUseWal);
    private native boolean getUseWal(final long theOptionsAddress);
}
