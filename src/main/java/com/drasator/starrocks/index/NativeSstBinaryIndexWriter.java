/*
 * Writes binary-index SST data: each BinaryCount becomes a 32-byte record of x, y, context and
 * count, and batches go through SSTMemoryBuffer.flushBinary with this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;

import java.io.IOException;

public class NativeSstBinaryIndexWriter extends BaseSstIndexWriter<BinaryCount> {

    public NativeSstBinaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        // 32 is the record size in bytes: the four longs that write emits.
        super(theSstDirectory, theIndexNativeAddress, 32, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "b_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getBinaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(BinaryCount theValue) {
        // This field order defines the record layout that flushBinary receives.
        putLong(theValue.getX());
        putLong(theValue.getY());
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        try {
            theMemoryBuffer.flushBinary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
        } catch (Throwable e) {
            // Any Throwable from the flush is passed to Utilities.rethrow and its result is
            // thrown, so this override needs no checked-exception clause.
            throw Utilities.rethrow(e);

        }
    }

    private native long getBinaryIndexCfHandler(long theNativeIndexAddress);
}
