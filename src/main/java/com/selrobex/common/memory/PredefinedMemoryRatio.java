package com.selrobex.common.memory;

import com.google.common.collect.ImmutableMap;
import com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent;

/**
 * Predefined divisions of the storage library's memory, in whole percentages per component (each
 * division sums to 100).
 */
public enum PredefinedMemoryRatio {
	DEFAULT(25, 45, 10, 10, 5, 5),
	READ_OPTIMIZED(10, 60, 10, 10, 5, 5),
	WRITE_OPTIMIZED(45, 25, 10, 10, 5, 5),
	BULK_LOAD(60, 10, 10, 15, 2, 3);

	private final ImmutableMap<StarrocksComponent, Integer> mStarrocksRatios;

	PredefinedMemoryRatio(final int theMemtable, final int theBlockCache, final int theUntracked, final int theBufferPool,
	                      final int theTxnBlockCache, final int theDictBlockCache) {
		mStarrocksRatios = ImmutableMap.<StarrocksComponent, Integer>builder()
		                               .put(StarrocksComponent.MEMTABLE, theMemtable)
		                               .put(StarrocksComponent.BLOCK_CACHE, theBlockCache)
		                               .put(StarrocksComponent.UNTRACKED_MEMORY, theUntracked)
		                               .put(StarrocksComponent.BUFFER_POOL, theBufferPool)
		                               .put(StarrocksComponent.TXN_BLOACK_CACHE, theTxnBlockCache)
		                               .put(StarrocksComponent.DICT_BLOACK_CACHE, theDictBlockCache)
		                               .build();
	}

	public ImmutableMap<StarrocksComponent, Integer> getStarrocksRatios() {
		return mStarrocksRatios;
	}
}
