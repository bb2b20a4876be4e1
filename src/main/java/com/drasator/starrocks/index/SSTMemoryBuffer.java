package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;

public interface SSTMemoryBuffer extends Disposable {

    /**
     * Uses the Unsafe-based buffer when Unsafe is available and otherwise a direct buffer
     * implementation.
     */
    static SSTMemoryBuffer create(final int theBufferSize) {
        return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeSSTMemoryBuffer(theBufferSize) : new DirectSSTMemoryBuffer(theBufferSize);
    }

    void flushUnary(final long theX,
                    final long theY,
                    final int theTxnLineageLength,
                    final long theContext);

    void flushTernary(final long theX,
                      final long theY,
                      final int theTxnLineageLength,
                      final long theContext);

    void flushContext(final long theX,
                      final long theY,
                      final int theTxnLineageLength,
                      final long theContext);

    void flushBinary(final long theX,
                     final long theY,
                     final int theTxnLineageLength,
                     final long theContext);

    void putLong(final long theVal);

    void reset();

    int available();

}
