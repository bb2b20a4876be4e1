package com.drasator.starrocks;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

public final class Utils {

	private Utils() {
		// static utility class
	}


	/**
	 * Produces the key whose in-memory bytes are big-endian; on a little-endian host the bytes are
	 * swapped, 0x01 becomes 0x0100000000000000.
	 */
	public static long toBigEndian(long theFetchedKey) {
		// big-endian layout only needed on little-endian systems
		return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? theFetchedKey : Long.reverseBytes(theFetchedKey);
	}



}
