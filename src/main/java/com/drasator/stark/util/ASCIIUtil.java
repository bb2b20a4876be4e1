package com.drasator.stark.util;

public final class ASCIIUtil {

	private ASCIIUtil() {
	}

	/**
	 * An ASCII digit 0-9.
	 */
	public static boolean isNumber(final int theChar) {
		// Only ASCII digits; other Unicode digits give false.
		return theChar >= '0' && theChar <= '9';
	}

	/**
	 * An ASCII hexadecimal digit, either case.
	 */
	public static boolean isHex(final int theChar) {
		return isNumber(theChar) || (theChar >= 'a' && theChar <= 'f') || (theChar >= 'A' && theChar <= 'F');
	}
}
