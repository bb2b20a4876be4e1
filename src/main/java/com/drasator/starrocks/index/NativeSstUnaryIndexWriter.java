/*
 * Writes unary-index SST data: each UnaryCount becomes a 24-byte record of x, context and count,
 * flushed in batches through SSTMemoryBuffer.flushUnary with this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.UnaryCount;

import java.io.IOException;

public class NativeSstUnaryIndexWriter extends BaseSstIndexWriter<UnaryCount> {

    public NativeSstUnaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        // 24 bytes per record: the three longs written below.
        super(theSstDirectory, theIndexNativeAddress, 24, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "u_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getUnaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(UnaryCount theValue) {
        // The order x, context, count must match the layout flushUnary reads.
        putLong(theValue.getX());
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        theMemoryBuffer.flushUnary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
    }

    private native long getUnaryIndexCfHandler(long theNativeIndexAddress);
}
