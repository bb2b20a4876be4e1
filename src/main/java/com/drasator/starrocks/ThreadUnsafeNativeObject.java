package com.drasator.starrocks;

import com.selrobex.common.base.Disposables;

/**
 * Native call state that can safely be disposed.
 *
 */
public abstract class ThreadUnsafeNativeObject extends NativeObject {

	/**
	 * Plain field: two threads disposing at once may both release the native resource, so callers
	 * must confine disposal to one thread.
	 */
	private boolean isDisposed = false;
	/**
	 * Creates a disposable which can be disposed once and only once.
	 */
	protected ThreadUnsafeNativeObject(long theNativeAddress) {
		super(theNativeAddress);
		Disposables.markCreated(this);
	}

	@Override
	public boolean isValid() {
		return !isDisposed;
	}

	@Override
	public void dispose() {
		if (isDisposed) {
			return;
		}

		Disposables.markReleased(this);
		disposeInternal(nativeAddress);
		// Set only after disposeInternal returns, so a throwing disposal leaves the object valid
		// and a later dispose retries.
		isDisposed = true;
	}

	/**
	 * Perform the native resource disposal action
	 */
	protected abstract void disposeInternal(long theNativeAddress);
}
