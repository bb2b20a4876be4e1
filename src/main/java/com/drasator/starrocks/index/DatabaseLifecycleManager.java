package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.mvcc.api.Txn;

/**
 * The DatabaseLifecycleManager implements methods for handling the lifecycle of Drasator databases
 */
public interface DatabaseLifecycleManager extends Disposable {

    /**
     * Apply a native database object for the provided database
     *
     * @param name    the name of the database
     * @param txn     the transaction to use to get the database
     * @param options configuration options for the database
     * @return the native database
     */
    NativeDatabase newNativeDatabase(String name, Txn txn, Options options);

    /**
     * Drop the provided database from the system
     *
     * @param db the database to drop
     */
    void drop(NativeDatabase db);

   
}
