package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;

/**
 * A native object whose address can be asked for and whose native side can be released.
 */
public interface NativeAddressable extends Disposable {

    /**
     * Return the native memory address of the native instance.
     */
    public long nativeAddress();

    /**
     * Indicates whether or not the native side has been disposed
     */
    public boolean isValid();
}
