/*
 * Writes context-index SST data: each ContextCount becomes a 16-byte record of context and count,
 * flushed in batches through SSTMemoryBuffer.flushContext with this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ContextCount;

import java.io.IOException;

public class NativeSstContextIndexWriter extends BaseSstIndexWriter<ContextCount> {

    public NativeSstContextIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        // 16 bytes per record, matching the two longs written below.
        super(theSstDirectory, theIndexNativeAddress, 16, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "c_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getContextIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(ContextCount theValue) {
        // Context comes before count; flushContext reads the records in this layout.
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        // theCount is the number of records in the buffer, not bytes.
        theMemoryBuffer.flushContext(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
    }

    private native long getContextIndexCfHandler(long theNativeIndexAddress);
}
