package com.drasator.stark.io.jsonld;

/**
 * The form of JSON-LD a writer produces.
 */
public enum JSONLDMode {
	/**
	 * Reordering the constants changes their ordinal() values.
	 */
	EXPAND,
	FLATTEN,
	COMPACT
}
