/*
 * Defines the contract shared by native indexes. The convenience newReader overloads fill in
 * defaults and all lead to the four-argument form taking NativeReaderOptions, which
 * implementations supply. For example, newReader(txn) becomes newReader(null, null, txn, true) and
 * then options with caching on.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

public interface NativeIndex<T> extends Disposable {

    /**
     * The cache setting used by the overloads that take no cache flag.
     */
    boolean CACHE_BY_DEFAULT = true;

    boolean contains(T theElement, Txn theTxn);

    default NativeReader<T> newReader(Txn theTxn) throws IOException {
        return newReader(theTxn, CACHE_BY_DEFAULT);
    }

    default NativeReader<T> newReader(Txn theTxn, boolean cache) throws IOException {
        // Null start and end mean the reader is unbounded on both sides.
        return newReader(null, null, theTxn, cache);
    }

    default NativeReader<T> newReader(final T start,
                                      final T end,
                                      final Txn theTxn,
                                      final boolean theCache) throws IOException {
        // A fresh options object is built on each call, carrying only the cache flag.
        return newReader(start, end, theTxn, new NativeReaderOptions().setUseCache(theCache));
    }

    default NativeReader<T> newReader(final T start,
                                      final T end,
                                      final Txn theTxn) throws IOException {
        return newReader(start, end, theTxn, CACHE_BY_DEFAULT);
    }

    NativeReader<T> newReader(final T start,
                              final T end,
                              final Txn theTxn,
                              NativeReaderOptions nro)
            throws IOException;

    SstIndexWriter<T> newSstIndexWriter(Txn theTxn, long theSstChunkSize) throws IOException;

    long estimatedSize() throws IOException;

    long size(Txn theTxn) throws IOException;


    /**
     * The flag is passed through to the native compaction.
     */
    void compact(boolean wait);

    /**
     * Requests a flush from the kernel.
     */
    void flush();
}
