/*
 * Accepts records made of a long key plus the first theLength bytes of a value.
 */
package com.drasator.starrocks.sstbuffers;

public interface ValueSstBuffer extends SstBuffer {

    void write(long theKey, byte[] theValue, int theLength);
}
