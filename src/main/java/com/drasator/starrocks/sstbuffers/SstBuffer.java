/*
 * Common contract for native-backed record buffers: check free space, flush to the writer, reset,
 * and free.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.base.Disposable;

public interface SstBuffer extends Disposable {

    int available();

    int capacity();

    void flush();

    void reset();

    @Override
    void dispose();
}
