package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;

public interface NativeCountIndex<T> extends NativeIndex<T> {

    /**
     * Get the number of elements in the index matching the element
     * (prefix) of type {@code T}
     *
     * @param theElement The element to count.
     * @return The # of matching elements.
     */
    long count(T theElement, Txn theTxn);

    /**
     * Opens a vacuum pass over the counting index; the caller must close the returned vacuumer.
     */
    DirectCountVacuumer openVacuum();
}
