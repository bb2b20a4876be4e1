package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposable;

/**
 * Cursor over a native-memory buffer for writing and reading longs and ints; dispose releases the
 * memory.
 */
public interface MemoryPointer
        extends Disposable {

    /**
     * Allocate capacity of the underlying buffer. If the buffer was already allocated, it could also do the reallocation. The return value specify the actual allocated capacity
     * @param size desired capacity
     * @return Returns the actual allocated capacity of the buffer.
     */
    public int allocateCapacity(int size);

    /**
     * Write the given value into the underlying buffer.
     * @param theLong theLong
     */
    public void putLong(final long theLong) throws IllegalStateException;

    /**
     * @return Returns read the next long from the underlying byte buffer
     */
    public long readLong();

    /**
     * @return the next int from the underlying byte buffer
     */
    public int readInt();

    /**
     * Advance given number of slots, within the buffer.
     *
     * @param distance the number of slots to advance
     */
    public void advance(int distance);

    /**
     * @return whether any bytes remain in the backing buffer
     */
    public boolean available();

    /**
     * @param size the number of bytes needed
     * @return whether at least {@code size} bytes remain in the backing buffer
     */
    public boolean available(int size);

    /**
     * Sets the pointer in to the empty state (no data available).
     */
    public void empty();

    /**
     * @return the remaining number of bytes in the backing buffer
     */
    public int remaining();

    /**
     * Set a mark on the buffer's internal position
     */
    public void mark();

    /**
     * Reset the buffer back to a previous marked position, see {@link #mark()}
     */
    public void resetToMark();
}
