/*
 * Declares how one batch entry is written: sized start, key bytes, value bytes, then stop.
 */
package com.drasator.starrocks.batches;

public interface BatchElementWriter {


    boolean startBufferWriting(final int theKeySizeInBytes, final int theValueSizeInBytes);

    BatchByteWriter startKeyWriting();

    BatchByteWriter startValueWriting();

    void stopBufferWriting();

}
