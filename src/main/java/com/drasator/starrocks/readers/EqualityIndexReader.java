package com.drasator.starrocks.readers;

import com.selrobex.common.base.Disposable;

/**
 * Cursor over equality index entries; getId and getCanonical reflect the entry of the last
 * successful next call.
 */
public interface EqualityIndexReader extends Disposable {

    /**
     * Retrieves the ID of the entry in the index pointed to by the iterator.
     */
    public long getId();

    /**
     * Retrieves the canonical ID of the entry in the index pointed to by the iterator.
     */
    public long getCanonical();

    /**
     * Reads next suitable iterator entry based on data read previously
     */
    abstract boolean next();

    /**
     * Resets the underlying iterator.
     */
    public void reset();
}
