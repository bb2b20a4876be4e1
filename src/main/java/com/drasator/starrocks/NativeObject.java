/*
 * Stores a native address fixed at construction; subclasses implement validity and disposal.
 */
package com.drasator.starrocks;

public abstract class NativeObject implements NativeAddressable {

    protected final long nativeAddress;

    public NativeObject(final long theNativeAddress) {
        this.nativeAddress = theNativeAddress;
    }


    @Override
    public long nativeAddress() {
        return nativeAddress;
    }
}
