/*
 * Declares a disposable batch of key-value writes aimed at column families, staged by the append
 * methods and applied by write.
 */
package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.drasator.starrocks.NativeColumnFamily;

public interface RocksBatch extends Disposable {
    void append(NativeColumnFamily theDB,
                long theKey,
                byte[] theValue,
                int theValueLength);

    void append(NativeColumnFamily theDB,
                byte[] theKey,
                int theKeyLength,
                byte[] theValue,
                int theValueLength);

    /**
     * Stages two entries in one call, one with a byte-array key and one with a long key, possibly
     * in different column families.
     */
    void append(NativeColumnFamily theFirstDB,
                byte[] theFirstKey,
                int theFirstKeyLength,
                byte[] theFirstValue,
                int theFirstValueLength,
                NativeColumnFamily theSecondDB,
                long theSecondKey,
                byte[] theSecondValue,
                int theSecondValueLength);

    void write();

    BatchElementWriter getElementsWriter(NativeColumnFamily theDB);


}
