package com.selrobex.common.unsafe;

import java.lang.reflect.Field;

/**
 * Access to {@code sun.misc.Unsafe}, when the JVM offers it.
 */
public final class UnsafeUtil {

	/**
	 * The Unsafe instance, or null when it is not available.
	 */
	public static final sun.misc.Unsafe UNSAFE = findUnsafe();

	public static final boolean UNSAFE_AVAILABLE = UNSAFE != null;

	private UnsafeUtil() {
	}

	private static sun.misc.Unsafe findUnsafe() {
		try {
			final Field aField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			aField.setAccessible(true);
			return (sun.misc.Unsafe) aField.get(null);
		}
		catch (ReflectiveOperationException | RuntimeException aEx) {
			return null;
		}
	}
}
