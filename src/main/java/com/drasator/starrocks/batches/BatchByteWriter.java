/*
 * Adds writeLongB, which takes a long key, to the ByteWriter contract.
 */
package com.drasator.starrocks.batches;

import com.selrobex.common.io.ByteWriter;

public interface BatchByteWriter extends ByteWriter {
    void writeLongB(long theKey);
}
