package com.selrobex.common.memory;

/**
 * How the server's memory is divided between its consumers.
 */
public final class MemoryConfiguration {
	private MemoryConfiguration() {
	}

	/**
	 * The consumers of memory inside the native storage library.
	 */
	public enum StarrocksComponent {
		MEMTABLE,
		BLOCK_CACHE,
		UNTRACKED_MEMORY,
		BUFFER_POOL,
		TXN_BLOACK_CACHE,
		DICT_BLOACK_CACHE
	}
}
