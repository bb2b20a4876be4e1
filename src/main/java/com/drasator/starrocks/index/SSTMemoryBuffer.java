/*
 * Accumulates longs through putLong and passes them to native code through one of four flush calls
 * that differ only by index kind. Each flush takes an SST file writer handle, a transaction id, an
 * entry count and an index address. create returns the Unsafe-based implementation when UnsafeUtil
 * reports Unsafe available, and the direct-buffer one otherwise.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;

public interface SSTMemoryBuffer extends Disposable {

    static SSTMemoryBuffer create(final int theBufferSize) {
        return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeSSTMemoryBuffer(theBufferSize) : new DirectSSTMemoryBuffer(theBufferSize);
    }

    void flushUnary(final long theSstFileWriterHandle,
                    final long theTxId,
                    final int theCount,
                    final long theIndexNativeAddress);

    void flushTernary(final long theSstFileWriterHandle,
                      final long theTxId,
                      final int theCount,
                      final long theIndexNativeAddress);

    void flushContext(final long theSstFileWriterHandle,
                      final long theTxId,
                      final int theCount,
                      final long theIndexNativeAddress);

    void flushBinary(final long theSstFileWriterHandle,
                     final long theTxId,
                     final int theCount,
                     final long theIndexNativeAddress);

    void putLong(final long theVal);

    void reset();

    int available();

}
