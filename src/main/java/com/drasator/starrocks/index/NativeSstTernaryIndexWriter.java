/*
 * Writes ternary-index SST data: each Quad becomes a 32-byte record of x, y, z and context,
 * flushed in batches through SSTMemoryBuffer.flushTernary with this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;

import java.io.IOException;

public class NativeSstTernaryIndexWriter extends BaseSstIndexWriter<Quad> {

    public NativeSstTernaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        // 32 bytes per record: the four longs written below.
        super(theSstDirectory, theIndexNativeAddress, 32, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "t_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getTernaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(Quad theValue) {
        // The order x, y, z, context must match the layout flushTernary reads.
        putLong(theValue.getX());
        putLong(theValue.getY());
        putLong(theValue.getZ());
        putLong(theValue.getContext());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        // theCount counts records; with 32-byte records, 10 records occupy 320 bytes of the
        // buffer.
        theMemoryBuffer.flushTernary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private native long getTernaryIndexCfHandler(long theNativeIndexAddress);
}
