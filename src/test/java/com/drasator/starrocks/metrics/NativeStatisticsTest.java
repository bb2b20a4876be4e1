/*
 * Checks the parsers of kernel, OS memory and database statistics against hand-built native-order
 * buffers whose values follow from their position, so each assertion traces back to one slot.
 * Database statistics are parsed in two passes that share a builder: the summary fills the
 * per-block counters and level counts, then the compaction details add stall counts and per-level
 * records before build. Each parse must consume its buffer exactly, which hasRemaining checks.
 */
package com.drasator.starrocks.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;
import com.drasator.starrocks.metrics.NativeBlockCacheStatistics.SubCacheType;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics.IndexType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * Parses native statistics structs from buffers filled as the native side lays them out: host
 * order, packed. Each block holds consecutive values from a base, so a shifted read shows.
 */
class NativeStatisticsTest {

	/** The blocks of a database after its ordinal-tagged indexes: context, then the eight stores. */
	private static final IndexType[] TRAILING = { IndexType.CTX, IndexType.DICT, IndexType.VALUE, IndexType.STAT_CHAR_SET, IndexType.STAT_PROP_SET,
	                                              IndexType.STAT_OBJ_SET, IndexType.TX_STATS, IndexType.EQ_TX_STATS, IndexType.EQ_INDEX_STATS };

	/**
	 * Ordinals tagging the first three blocks, in the order SPOC, OPC, CP; blocks 3 to 11 are the
	 * untagged trailing ones.
	 */
	private static final int[] ORDINALS = { TernaryOrder.SPOC.nativeOrdinal(), BinaryOrder.OPC.nativeOrdinal(), UnaryOrder.CP.nativeOrdinal() };

	private static ByteBuffer buffer(final int theSize) {
		return ByteBuffer.allocate(theSize).order(ByteOrder.nativeOrder());
	}

	private static void putLongs(final ByteBuffer theBuffer, final long theBase, final int theCount) {
		for (int i = 0; i < theCount; i++) {
			theBuffer.putLong(theBase + i);
		}
	}

	/** One level record: level, files, files compacting, compaction count, 11 longs, 4 doubles. */
	private static void putLevel(final ByteBuffer theBuffer, final int theLevel, final long theBase) {
		// Level, file count, files compacting and compaction count are the level plus 0 to 3, so
		// level 1 gives 4 compactions.
		theBuffer.putInt(theLevel).putInt(theLevel + 1).putInt(theLevel + 2).putInt(theLevel + 3);
		putLongs(theBuffer, theBase, 11);
		for (int i = 0; i < 4; i++) {
			theBuffer.putDouble(theBase + i + 0.5);
		}
	}

	@Test
	void kernelStatisticsAndOsMemory() {
		final ByteBuffer aKernel = buffer(NativeKernelStatistics.NATIVE_SIZE);
		// Database count 1, running compactions 2, running flushes 3, then ten memtable counters
		// starting at 11.
		putLongs(aKernel, 1, 3);
		putLongs(aKernel, 11, 10);
		for (int r = 0; r < 4; r++) {
			// Four cache records, total then DATA, DICTIONARY, TXN by the assertions: a
			// strict-capacity flag set for odd records, another int, and 18 longs from 1000 times
			// the record number plus one, so the TXN iterator-deleted count is 4000 + 17.
			aKernel.putInt(r % 2).putInt(1);
			putLongs(aKernel, 1000 * (r + 1), 18);
		}
		final NativeKernelStatistics aStats = NativeKernelStatistics.parseStruct(aKernel.flip());
		assertFalse(aKernel.hasRemaining());
		assertEquals(1, aStats.getNumDatabases());
		assertEquals(2, aStats.getNumRunningCompactions());
		assertEquals(3, aStats.getNumRunningFlushes());
		assertEquals(11, aStats.getMemtableStats().getNumImmutableMemtables());
		assertEquals(20, aStats.getMemtableStats().getNumEntriesActiveMemtable());
		// No slot among 11 to 20 is zero, so the stall count is not read from the kernel memtable
		// block and stays 0.
		assertEquals(0, aStats.getMemtableStats().getCompactionStallCount());
		final NativeBlockCacheStatistics aCache = aStats.getBlockCacheStats();
		assertEquals(1000, aCache.getTotalCacheUsageStats().getRequestCount());
		assertEquals(1017, aCache.getTotalIteratorDeleted());
		assertFalse(aCache.getTotalCacheUsageStats().isHasStrictCapacityLimits());
		assertTrue(aCache.getUsageStats(SubCacheType.DATA).isHasStrictCapacityLimits());
		assertEquals(3013, aCache.getUsageStats(SubCacheType.DICTIONARY).getUsage());
		assertEquals(4017, aCache.getUsageStats(SubCacheType.TXN).getIteratorDeleted());

		final ByteBuffer aOs = buffer(OSMemory.NATIVE_SIZE);
		putLongs(aOs, 100, 6);
		// The six longs 100 to 105 end with the page size, then come pinned size -1, region count
		// 42 and a trailing zero int.
		aOs.putLong(-1).putInt(42).putInt(0);
		final OSMemory aMemory = OSMemory.parseStruct(aOs.flip());
		assertEquals(100, aMemory.getTotalSystemMemory());
		assertEquals(105, aMemory.getPageSize());
		assertEquals(-1, aMemory.getPinnedSize());
		assertEquals(42, aMemory.getRegionCount());
		assertFalse(aMemory.toFriendlyString().contains("pinnedSize"));
	}

	/** The summary: the create transaction, each index's ordinal and 26-long block, the trailing blocks. */
	private static NativeDatabaseStatistics.Builder parseSummary() {
		// The three tagged indexes each take an ordinal int before their block; the remaining
		// terms cover the create transaction and the nine trailing blocks.
		final ByteBuffer aSummary = buffer(NativeDatabaseStatistics.BASE_NATIVE_SIZE + 3 * (4 + NativeIndexStatistics.NATIVE_SIZE) + NativeIndexStatistics.NATIVE_SIZE);
		aSummary.putLong(77);
		for (int i = 0; i < ORDINALS.length + TRAILING.length; i++) {
			if (i < ORDINALS.length) {
				aSummary.putInt(ORDINALS[i]);
			}
			// 13 longs then the level count and the file count, the memtable, the table reader memory
			putLongs(aSummary, 100 * i, 13);
			// Only SPOC reports a level count (2); every block reports file count 100 * i + 14.
			aSummary.putLong(i == 0 ? 2 : 0).putLong(100 * i + 14);
			putLongs(aSummary, 100 * i + 50, 10);
			aSummary.putLong(100 * i + 90);
		}
		final NativeDatabaseStatistics.Builder aBuilder = NativeDatabaseStatistics.parseSummary(1, 1, 1, true, aSummary.flip());
		assertFalse(aSummary.hasRemaining());
		return aBuilder;
	}

	/**
	 * The compaction details: per block the ordinal (indexes only), the summed level record, the
	 * stall, slowdown and write stall counts, the level count and the level records (two for SPOC).
	 */
	private static NativeDatabaseStatistics parseCompactionDetails(final NativeDatabaseStatistics.Builder theBuilder) {
		// Each block is 220 bytes: a 136-byte level record (four ints, 11 longs, four doubles),
		// ten longs and the level count int; the three ordinals and SPOC's two level records come
		// on top.
		final ByteBuffer aDetails = buffer(12 * 220 + 3 * 4 + 2 * NativeLevelCompactionMetrics.NATIVE_SIZE);
		for (int i = 0; i < 12; i++) {
			if (i < ORDINALS.length) {
				aDetails.putInt(ORDINALS[i]);
			}
			putLevel(aDetails, -1, 1000 * i);
			putLongs(aDetails, 1000 * i + 100, 10);
			aDetails.putInt(i == 0 ? 2 : 0);
			// Only SPOC gets level records, for levels 0 and 1 with bases 500 and 510.
			for (int aLevel = 0; i == 0 && aLevel < 2; aLevel++) {
				putLevel(aDetails, aLevel, 10 * aLevel + 500);
			}
		}
		final NativeDatabaseStatistics aStats = NativeDatabaseStatistics.parseCompactionDetails(1, 1, 1, true, aDetails.flip(), theBuilder).build();
		assertFalse(aDetails.hasRemaining());
		return aStats;
	}

	@Test
	void databaseSummary() {
		final NativeDatabaseStatistics aStats = parseCompactionDetails(parseSummary());

		assertEquals(77, aStats.getCreateTxn());
		assertEquals(12, aStats.getAllStatistics().size());
		final NativeIndexStatistics aSpoc = aStats.getIndexStatistics(TernaryOrder.SPOC);
		// SPOC's block holds a single zero, its first long, matching it not being write-stopped
		// while OPC, whose first long is 100, is; 9 is SPOC's tenth summary long.
		assertFalse(aSpoc.isWriteStopped());
		assertEquals(9, aSpoc.getNumKeys());
		assertEquals(2, aSpoc.getNumLevels());
		assertEquals(14, aSpoc.getTotalFileCount());
		assertEquals(50, aSpoc.getMemtableStats().getNumImmutableMemtables());
		// Table reader memory 90 plus 51, the second memtable long.
		assertEquals(90 + 51, aSpoc.getTotalMemoryUsage());
		assertTrue(aStats.getIndexStatistics(BinaryOrder.OPC).isWriteStopped());
		assertEquals(209, aStats.getIndexStatistics(UnaryOrder.CP).getNumKeys());
		assertEquals(309, aStats.getIndexStatistics(IndexType.CTX).getNumKeys());
		// EQ_INDEX_STATS is block 11, so its last long is 1100 + 90.
		assertEquals(1190, aStats.getIndexStatistics(IndexType.EQ_INDEX_STATS).getEstimatedTableReaderMemory());
	}

	@Test
	void compactionDetails() {
		final NativeDatabaseStatistics aStats = parseCompactionDetails(parseSummary());

		final NativeIndexStatistics aSpoc = aStats.getIndexStatistics(TernaryOrder.SPOC);
		assertEquals(100, aSpoc.getMemtableStats().getCompactionStallCount());
		assertEquals(101, aSpoc.getMemtableStats().getSlowdownCount());
		final NativeCompactionMetrics aCompactions = aSpoc.getCompactionStats();
		assertEquals(102, aCompactions.getL0Slowdowns());
		assertEquals(103, aCompactions.getL0Stops());
		assertEquals(109, aCompactions.getSlowdownsPendingCompaction());
		assertEquals(1, aCompactions.maxLevel());
		assertEquals(1, aCompactions.metricsForLevel(1).getLevel());
		assertEquals(4, aCompactions.metricsForLevel(1).getCompactionCount());
		assertEquals(511, aCompactions.metricsForLevel(1).getKeysInput());
		// The level 1 record has base 510: keys input is its second long, 511, and the average
		// time its fourth double, 510 + 3 + 0.5.
		assertEquals(510.5 + 3, aCompactions.metricsForLevel(1).getAvgCompactionTime());
		// A level beyond the two supplied reads as zeros rather than failing.
		assertEquals(0, aCompactions.metricsForLevel(5).getNumFiles());
		assertEquals(0.5, aCompactions.totalMetrics().getScore());
		assertEquals(1001, aStats.getIndexStatistics(BinaryOrder.OPC).getCompactionStats().totalMetrics().getKeysInput());
		// Block 11's ten counters start at 11100, and total stops is the eighth, 11107.
		assertEquals(11107, aStats.getIndexStatistics(IndexType.EQ_INDEX_STATS).getCompactionStats().getTotalStops());
		// DICT is block 4, with a level count of 0, so max level is 0.
		assertEquals(0, aStats.getIndexStatistics(IndexType.DICT).getCompactionStats().maxLevel());
	}
}
