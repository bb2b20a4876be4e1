package com.drasator.starrocks;

import com.selrobex.common.base.Disposables;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native call state that can safely be disposed.
 */
public abstract class ThreadSafeNativeObject extends NativeObject {
    /**
     * Atomic so that exactly one of several racing dispose calls performs the release.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Creates a disposable which can be disposed once and only once.
     */
    protected ThreadSafeNativeObject(long theNativeAddress) {
        super(theNativeAddress);
        Disposables.markCreated(this);
    }

    @Override
    public void dispose() {
        // Losing callers return at once, so disposeInternal runs at most once.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }

        Disposables.markReleased(this);
        disposeInternal();
    }

    @Override
    public boolean isValid() {
        return !disposed.get();
    }

    /**
     * Perform the native resource disposal action
     */
    protected abstract void disposeInternal();
}
