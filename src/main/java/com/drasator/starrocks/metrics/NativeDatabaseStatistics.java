package com.drasator.starrocks.metrics;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Immutable view of one database's index statistics, keyed by index type and tagged with the
 * transaction the snapshot was taken in. Build it through parseSummary and then
 * parseCompactionDetails.
 */
public class NativeDatabaseStatistics {

	public static final int BASE_NATIVE_SIZE = 1672;

	/**
	 * The different index files
	 */
	public enum IndexType {
		// ternary
		CSPO, CPOS, CSOP, CPSO, COSP, COPS, SPOC, SOPC, OPSC, OSPC, POSC, PSOC,
		// binary
		CSP, CPS, CPO, COP, COS, CSO, SPC, PSC, POC, OPC, OSC, SOC,
		// unary
		CS, CP, CO, SC, PC, OC,
		// special
		// context index
		CTX,
		// dictionary,
		DICT, VALUE,
		// statistics
		STAT_CHAR_SET, STAT_PROP_SET, STAT_OBJ_SET,
		// force individual stats
		TX_STATS, EQ_TX_STATS, EQ_INDEX_STATS;

		public boolean isTernary() {
			switch (this) {
			// ternary
			case CSPO:
			case CPOS:
			case CSOP:
			case CPSO:
			case COSP:
			case COPS:
			case SPOC:
			case SOPC:
			case OPSC:
			case OSPC:
			case POSC:
			case PSOC:
				return true;
			default:
				return false;
			}
		}

		public boolean isBinary() {
			switch (this) {
			case CSP:
			case CPS:
			case CPO:
			case COP:
			case COS:
			case CSO:
			case SPC:
			case PSC:
			case POC:
			case OPC:
			case OSC:
			case SOC:
				return true;
			default:
				return false;
			}
		}

		public boolean isUnary() {
			switch (this) {
			case CS:
			case CP:
			case CO:
			case SC:
			case PC:
			case OC:
				return true;
			default:
				return false;
			}
		}

		public boolean isContext() {
			return this == CTX;
		}

		public boolean isDictionary() {
			return this == DICT || this == VALUE;
		}

		public boolean isStatistics() {

			switch (this) {
			case STAT_CHAR_SET:
			case STAT_PROP_SET:
			case STAT_OBJ_SET:
				return true;
			default:
				return false;
			}
		}

		public boolean isEquality() {
			return this == EQ_TX_STATS || this == EQ_INDEX_STATS;
		}
	}

	private final long createTxn;
	private final Map<IndexType, NativeIndexStatistics> stats;

	private NativeDatabaseStatistics(long theCreateTxn, Map<IndexType, NativeIndexStatistics> theStats) {
		createTxn = theCreateTxn;
		stats = theStats;
	}

	public long getCreateTxn() {
		return createTxn;
	}

	public NativeIndexStatistics getIndexStatistics(IndexType type) {
		return stats.get(type);
	}

	public NativeIndexStatistics getIndexStatistics(TernaryOrder order) {
		// The order's constant name must match an IndexType name; if it doesn't, valueOf throws
		// IllegalArgumentException. If that type was never parsed, the result is null.
		return stats.get(IndexType.valueOf(order.name()));
	}

	public NativeIndexStatistics getIndexStatistics(BinaryOrder order) {
		return stats.get(IndexType.valueOf(order.name()));
	}

	public NativeIndexStatistics getIndexStatistics(UnaryOrder order) {
		return stats.get(IndexType.valueOf(order.name()));
	}

	public Map<IndexType, NativeIndexStatistics> getAllStatistics() {
		return stats;
	}

	public Stream<NativeIndexStatistics> filter(Predicate<IndexType> filter) {
		// This is a live filtered view of the map, and its stream follows EnumMap key order.
		return Maps.filterKeys(stats, filter::test).values().stream();
	}

	/**
	 * The approximate memory usage of this database.
	 * 
	 * @return memory usage
	 */
	public long getTotalMemoryUsage() {
		/*
		 * The primary indexes (ternary) are counted only once, as they share the
		 * same values.
		 */
		long memory = stats.entrySet().stream().filter(entry -> !entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getTotalMemoryUsage).sum();

		// Ternary indexes share the same values, so only the first one present is added; findFirst
		// takes the first entry in the map, and orElse(0) covers a map with no ternary entry.
		memory += stats.entrySet().stream().filter(entry -> entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getTotalMemoryUsage).findFirst().orElse(0);

		return memory;
	}

	/**
	 * The approximate size of the live data on disk this database is using.
	 * 
	 * @return live data size
	 */
	public long getLiveDiskSize() {
		/*
		 * The primary indexes (ternary) are counted only once, as they share the
		 * same values.
		 */
		long liveSize = stats.entrySet().stream().filter(entry -> !entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getLiveDataSize).sum();

		// Only one ternary index is counted, for the same reason as the memory total. With an
		// empty map the result is 0.
		liveSize += stats.entrySet().stream().filter(entry -> entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getLiveDataSize).findFirst().orElse(0);

		return liveSize;
	}

	/**
	 * Returns the number of running flushes for this database over all index files.
	 * 
	 * @return running flushes
	 */
	public long getRunningFlushes() {
		/*
		 * The primary indexes (ternary) are counted only once, as they share the
		 * same values.
		 */
		long numFlushes = stats.entrySet().stream().filter(entry -> !entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getNumRunningFlushes).sum();

		// The count is taken from the first ternary index only, not summed over all of them.
		numFlushes += stats.entrySet().stream().filter(entry -> entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getNumRunningFlushes).findFirst().orElse(0);

		return numFlushes;
	}

	/**
	 * Returns the number of compactions running for this database over all index
	 * files.
	 * 
	 * @return current running compactions
	 */
	public long getRunningCompactions() {
		/*
		 * The primary indexes (ternary) are counted only once, as they share the
		 * same values.
		 */
		long numCompacts = stats.entrySet().stream().filter(entry -> !entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getNumRunningCompactions).sum();

		// The same single-ternary rule applies to the compaction count.
		numCompacts += stats.entrySet().stream().filter(entry -> entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getNumRunningCompactions).findFirst().orElse(0);

		return numCompacts;
	}

	/**
	 * Counts the number of files over all live sst's.
	 * 
	 * @return the file count
	 */
	public long getTotalFileCount() {
		/*
		 * The primary indexes (ternary) are counted only once, as they share the
		 * same values.
		 */
		long fileCount = stats.entrySet().stream().filter(entry -> !entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getTotalFileCount).sum();

		// The same single-ternary rule applies to the file count.
		fileCount += stats.entrySet().stream().filter(entry -> entry.getKey().isTernary()).map(Map.Entry::getValue)
				.mapToLong(NativeIndexStatistics::getTotalFileCount).findFirst().orElse(0);

		return fileCount;
	}

	@Override
	public String toString() {
		return "NativeDatabaseStatistics{createTxn=" + createTxn + ","
				+ Joiner.on(",").withKeyValueSeparator("=").join(stats.entrySet()) + '}';
	}

	/**
	 * Parses the native memory segment for an initial summary of metrics.
	 * 
	 * @param ternIdxCount    number of ternary index files in the store
	 * @param binIdxCount     number of binary index files in the store
	 * @param unIdxCount      number of unary index files in the store
	 * @param hasCtx          informs the parser if the typical context index files
	 *                        were enabled
	 * @param theNativeStruct native data to be parsed
	 * @return builder result set, incomplete without following calls to
	 *         parseCompactionDetails(..)
	 */
	public static Builder parseSummary(int ternIdxCount, int binIdxCount, int unIdxCount, boolean hasCtx,
			ByteBuffer theNativeStruct) {
		// The buffer is read strictly in order. The first long is the creation transaction, and
		// every later read depends on this position.
		Builder builder = new Builder().createTxn(theNativeStruct.getLong());
		TernaryOrder to;

		for (int i = 0; i < ternIdxCount; i++) {
			// Each ternary record starts with a native ordinal int, followed by the index's
			// summary block. The ordinal is mapped through the native ordering, not the Java enum
			// ordinal.
			int ordinal = theNativeStruct.getInt();
			to = TernaryOrder.forNativeOrdinal(ordinal);

			NativeIndexStatistics.Builder aNativeIndexStatistics = NativeIndexStatistics
					.parseSummaryMetrics(theNativeStruct);

			builder = builder.put(IndexType.valueOf(to.name()), aNativeIndexStatistics);
		}

		BinaryOrder bo;
		for (int i = 0; i < binIdxCount; i++) {

			bo = BinaryOrder.forNativeOrdinal(theNativeStruct.getInt());

			NativeIndexStatistics.Builder aNativeIndexStatistics = NativeIndexStatistics
					.parseSummaryMetrics(theNativeStruct);
			builder = builder.put(IndexType.valueOf(bo.name()), aNativeIndexStatistics);
		}

		UnaryOrder uo;
		for (int i = 0; i < unIdxCount; i++) {
			uo = UnaryOrder.forNativeOrdinal(theNativeStruct.getInt());

			NativeIndexStatistics.Builder aNativeIndexStatistics = NativeIndexStatistics
					.parseSummaryMetrics(theNativeStruct);
			builder = builder.put(IndexType.valueOf(uo.name()), aNativeIndexStatistics);
		}

		// The context block is present only when hasCtx is set; a wrong flag shifts every read
		// after this point.
		if (hasCtx) {
			builder = builder.put(IndexType.CTX, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct));
		}

		// dictionary (2)
		builder.put(IndexType.DICT, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				.put(IndexType.VALUE, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))

				// statistics (3)
				.put(IndexType.STAT_CHAR_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				.put(IndexType.STAT_PROP_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				.put(IndexType.STAT_OBJ_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				// individual stats (3)
				.put(IndexType.TX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				.put(IndexType.EQ_TX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
				.put(IndexType.EQ_INDEX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct));

		return builder;
	}

	/**
	 * Parses the compaction stats for all index files.
	 * 
	 * @param ternIdxCount    number of ternary index files in the store
	 * @param binIdxCount     number of binary index files in the store
	 * @param unIdxCount      number of unary index files in the store
	 * @param hasCtx          informs the parser if the typical context index files
	 *                        were enabled
	 * @param theNativeStruct native data to be parsed
	 * @param builder         the in-flight builder to attach these new metrics to.
	 * @return builder result set
	 */
	public static Builder parseCompactionDetails(int ternIdxCount, int binIdxCount, int unIdxCount, boolean hasCtx,
			ByteBuffer theNativeStruct, final Builder builder) {
		// This pass must use the same counts and hasCtx flag as parseSummary, and the builder must
		// already hold an entry for every type read here. Otherwise get returns null and the call
		// fails.
		TernaryOrder to;
		for (int i = 0; i < ternIdxCount; i++) {
			to = TernaryOrder.forNativeOrdinal(theNativeStruct.getInt());

			builder.get(IndexType.valueOf(to.name())).parseCompactionMetrics(theNativeStruct);
		}

		BinaryOrder bo;
		for (int i = 0; i < binIdxCount; i++) {
			bo = BinaryOrder.forNativeOrdinal(theNativeStruct.getInt());
			builder.get(IndexType.valueOf(bo.name())).parseCompactionMetrics(theNativeStruct);
		}
		UnaryOrder uo;
		for (int i = 0; i < unIdxCount; i++) {
			uo = UnaryOrder.forNativeOrdinal(theNativeStruct.getInt());
			builder.get(IndexType.valueOf(uo.name())).parseCompactionMetrics(theNativeStruct);
		}
		if (hasCtx) {
			builder.get(IndexType.CTX).parseCompactionMetrics(theNativeStruct);
		}

		// dictionary (2)
		builder.get(IndexType.DICT).parseCompactionMetrics(theNativeStruct);
		builder.get(IndexType.VALUE).parseCompactionMetrics(theNativeStruct);
		// statistics (3)
		builder.get(IndexType.STAT_CHAR_SET).parseCompactionMetrics(theNativeStruct);
		builder.get(IndexType.STAT_PROP_SET).parseCompactionMetrics(theNativeStruct);
		builder.get(IndexType.STAT_OBJ_SET).parseCompactionMetrics(theNativeStruct);

		// individual stats (3)
		builder.get(IndexType.TX_STATS).parseCompactionMetrics(theNativeStruct);
		builder.get(IndexType.EQ_TX_STATS).parseCompactionMetrics(theNativeStruct);
		builder.get(IndexType.EQ_INDEX_STATS).parseCompactionMetrics(theNativeStruct);

		return builder;
	}

	public static class Builder {
		/**
		 * The EnumMap keeps declaration order, which is what findFirst in the totals relies on to
		 * pick the first ternary index.
		 */
		private final Map<IndexType, NativeIndexStatistics.Builder> idx_stats = new EnumMap<>(IndexType.class);
		private long createTxn;

		public Builder createTxn(long theCreateTxn) {
			createTxn = theCreateTxn;
			return this;
		}

		public Builder put(IndexType type, NativeIndexStatistics.Builder stats) {
			idx_stats.put(type, stats);
			return this;
		}

		public NativeIndexStatistics.Builder get(IndexType type) {
			return idx_stats.get(type);
		}

		/**
		 * Every collected builder must have had its compaction metrics parsed, because
		 * NativeIndexStatistics.Builder.build calls build on compactionStats.
		 */
		public NativeDatabaseStatistics build() {
			Map<IndexType, NativeIndexStatistics> stats = new EnumMap<>(IndexType.class);
			for (Map.Entry<IndexType, NativeIndexStatistics.Builder> stats_build : idx_stats.entrySet()) {
				stats.put(stats_build.getKey(), stats_build.getValue().build());
			}
			return new NativeDatabaseStatistics(createTxn, stats);
		}

		public Collection<NativeIndexStatistics.Builder> allIndexStatistics() {
			return idx_stats.values();
		}
	}
}
