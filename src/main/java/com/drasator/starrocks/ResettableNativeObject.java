/*
 * Native handle that is created lazily and can be reset. nativeAddress() calls init() while the
 * address is 0, so init must store a nonzero address. dispose releases the handle and sets the
 * address back to 0, so the next access creates a new one.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposables;

import java.io.Closeable;
import java.io.IOException;

public abstract class ResettableNativeObject implements NativeAddressable, Closeable {

    protected long nativeAddress;

    @Override
    public long nativeAddress() {
        if (!isValid()) {
            init();
        }
        return nativeAddress;
    }

    protected abstract void init();

    @Override
    public boolean isValid() {
        return nativeAddress != 0L;
    }

    @Override
    public void dispose() {

        if (!isValid()) {
            return;
        }

        Disposables.markReleased(this);

        disposeInternal(nativeAddress);

        this.nativeAddress = 0L;
    }

    @Override
    public void close() throws IOException {
        dispose();
    }

    protected abstract void disposeInternal(long theHandle);

}
