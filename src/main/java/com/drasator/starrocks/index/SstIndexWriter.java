/*
 * Disposable contract for adding items of type T to SST files and importing them.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;

public interface SstIndexWriter<T> extends Disposable {
    void add(final T theData);
    void finish();
    void flush();
    void importFiles();
}
