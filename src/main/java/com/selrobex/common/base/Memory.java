package com.selrobex.common.base;

import java.util.Locale;

/**
 * Memory sizes.
 */
public final class Memory {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private Memory() {
	}

	/**
	 * A size in bytes in binary units with one decimal, e.g. 1536 gives "1.5 KB"; sizes below 1 KB
	 * are plain bytes.
	 */
	public static String readable(final long theBytes) {
		if (theBytes < 1024) {
			return theBytes + " B";
		}
		int aUnit = 0;
		double aValue = theBytes;
		while (aValue >= 1024 && aUnit < UNITS.length - 1) {
			aValue /= 1024;
			aUnit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", aValue, UNITS[aUnit]);
	}
}
