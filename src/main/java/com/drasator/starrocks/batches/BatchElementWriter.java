package com.drasator.starrocks.batches;

public interface BatchElementWriter {


    /**
     * The boolean result reports whether writing may begin.
     */
    boolean startBufferWriting(final int theOffset, final int theBlocksCount);

    BatchByteWriter startKeyWriting();

    BatchByteWriter startValueWriting();

    void stopBufferWriting();

}
