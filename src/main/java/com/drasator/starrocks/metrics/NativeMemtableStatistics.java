/*
 * Holds memtable counts and sizes as an immutable value created through its Builder.
 * parseSummaryMetrics decodes ten consecutive longs from a native struct and returns the builder
 * rather than an instance, leaving the stall and slowdown counters for the caller to set before
 * build. A caller that builds straight away gets zero for those two counters. The reads advance
 * the shared buffer, so an enclosing struct continues right after these 80 bytes.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * Statistics regarding the memtables.
 */
public class NativeMemtableStatistics {

	// 10 summary longs
	static final int NATIVE_SIZE = 80;

	/**
	 * There are twelve values, but only the first ten come from the native summary;
	 * compactionStallCount and slowdownCount are set separately through the builder.
	 */
	private final long numImmutableMemtables, totalMemtableSize, totalUnpinnedMemtableSize, totalPinnedMemtableSize,
		totalActiveMemtableSize, totalImmutableMemtableSize, numDeletesImmutableMemtables, numDeletesActiveMemtable,
		numEntriesImmutableMemtables, numEntriesActiveMemtable, compactionStallCount, slowdownCount;

	private NativeMemtableStatistics(long theNumImmutableMemtables, long theTotalMemtableSize,
	                                 long theTotalUnpinnedMemtableSize, long theTotalPinnedMemtableSize,
	                                 long theTotalActiveMemtableSize, long theTotalImmutableMemtableSize,
	                                 long theNumDeletesImmutableMemtables, long theNumDeletesActiveMemtable,
	                                 long theNumEntriesImmutableMemtables, long theNumEntriesActiveMemtable,
	                                 long theCompactionStallCount, long theSlowdownCount) {
		numImmutableMemtables = theNumImmutableMemtables;
		totalMemtableSize = theTotalMemtableSize;
		totalUnpinnedMemtableSize = theTotalUnpinnedMemtableSize;
		totalPinnedMemtableSize = theTotalPinnedMemtableSize;
		totalActiveMemtableSize = theTotalActiveMemtableSize;
		totalImmutableMemtableSize = theTotalImmutableMemtableSize;
		numDeletesImmutableMemtables = theNumDeletesImmutableMemtables;
		numDeletesActiveMemtable = theNumDeletesActiveMemtable;
		numEntriesImmutableMemtables = theNumEntriesImmutableMemtables;
		numEntriesActiveMemtable = theNumEntriesActiveMemtable;
		compactionStallCount = theCompactionStallCount;
		slowdownCount = theSlowdownCount;
	}

	public long getCompactionStallCount() {
		return compactionStallCount;
	}

	public long getSlowdownCount() {
		return slowdownCount;
	}

	public long getTotalActiveMemtableSize() {
		return totalActiveMemtableSize;
	}

	public long getTotalMemtableSize() {
		return totalMemtableSize;
	}

	public long getTotalUnpinnedMemtableSize() {
		return totalUnpinnedMemtableSize;
	}

	public long getTotalPinnedMemtableSize() {
		return totalPinnedMemtableSize;
	}

	public long getTotalImmutableMemtableSize() {
		return totalImmutableMemtableSize;
	}

	public long getNumImmutableMemtables() {
		return numImmutableMemtables;
	}

	public long getNumDeletesImmutableMemtables() {
		return numDeletesImmutableMemtables;
	}

	public long getNumDeletesActiveMemtable() {
		return numDeletesActiveMemtable;
	}

	public long getNumEntriesImmutableMemtables() {
		return numEntriesImmutableMemtables;
	}

	public long getNumEntriesActiveMemtable() {
		return numEntriesActiveMemtable;
	}

	@Override
	public String toString() {
		return "NativeMemtableStatistics{" +
		       "numImmutableMemtables=" + numImmutableMemtables +
		       ", totalMemtableSize=" + totalMemtableSize +
		       ", totalUnpinnedMemtableSize=" + totalUnpinnedMemtableSize +
		       ", totalPinnedMemtableSize=" + totalPinnedMemtableSize +
		       ", totalActiveMemtableSize=" + totalActiveMemtableSize +
		       ", totalImmutableMemtableSize=" + totalImmutableMemtableSize +
		       ", numDeletesImmutableMemtables=" + numDeletesImmutableMemtables +
		       ", numDeletesActiveMemtable=" + numDeletesActiveMemtable +
		       ", numEntriesImmutableMemtables=" + numEntriesImmutableMemtables +
		       ", numEntriesActiveMemtable=" + numEntriesActiveMemtable +
		       ", compactionStallCount=" + compactionStallCount +
		       ", slowdownCount=" + slowdownCount +
		       '}';
	}

	/**
	 * Parse *only* the 10 summary statistics
	 *
	 * @param theNativeStruct    the native struct in-bound.
	 * @return a builder with the summary statistics set.
	 */
	static Builder parseSummaryMetrics(ByteBuffer theNativeStruct) {
		// This is checked only with assertions enabled. The minimum is 80 bytes and more may
		// follow, as in the kernel struct, where the block cache part comes next. Otherwise a
		// short buffer fails partway with BufferUnderflowException, after earlier reads have
		// already moved the position.
		assert theNativeStruct.remaining() >= NATIVE_SIZE;

		// The setter order mirrors the struct layout: the count of immutable memtables, five size
		// totals, then delete and entry counts for the immutable and active memtables.
		return new Builder().setNumImmutableMemtables(theNativeStruct.getLong())
		                    .setTotalMemtableSize(theNativeStruct.getLong())
		                    .setTotalUnpinnedMemtableSize(theNativeStruct.getLong())
		                    .setTotalPinnedMemtableSize(theNativeStruct.getLong())
		                    .setTotalActiveMemtableSize(theNativeStruct.getLong())
		                    .setTotalImmutableMemtableSize(theNativeStruct.getLong())
		                    .setNumDeletesImmutableMemtables(theNativeStruct.getLong())
		                    .setNumDeletesActiveMemtable(theNativeStruct.getLong())
		                    .setNumEntriesImmutableMemtables(theNativeStruct.getLong())
		                    .setNumEntriesActiveMemtable(theNativeStruct.getLong())
		;
	}

	/**
	 * Unset fields default to zero; for example, parseSummaryMetrics(bb).build() yields a
	 * compactionStallCount of 0 and a slowdownCount of 0.
	 */
	public static class Builder {
		private long numImmutableMemtables, totalMemtableSize, totalUnpinnedMemtableSize, totalPinnedMemtableSize,
			totalActiveMemtableSize, totalImmutableMemtableSize, numDeletesImmutableMemtables,
			numDeletesActiveMemtable, numEntriesImmutableMemtables, numEntriesActiveMemtable, compactionStallCount,
			slowdownCount;

		public Builder setNumImmutableMemtables(long theNumImmutableMemtables) {
			numImmutableMemtables = theNumImmutableMemtables;
			return this;
		}

		public Builder setTotalMemtableSize(long theTotalMemtableSize) {
			totalMemtableSize = theTotalMemtableSize;
			return this;
		}

		public Builder setTotalUnpinnedMemtableSize(long theTotalUnpinnedMemtableSize) {
			totalUnpinnedMemtableSize = theTotalUnpinnedMemtableSize;
			return this;
		}

		public Builder setTotalPinnedMemtableSize(long theTotalPinnedMemtableSize) {
			totalPinnedMemtableSize = theTotalPinnedMemtableSize;
			return this;
		}

		public Builder setTotalActiveMemtableSize(long theTotalActiveMemtableSize) {
			totalActiveMemtableSize = theTotalActiveMemtableSize;
			return this;
		}

		public Builder setTotalImmutableMemtableSize(long theTotalImmutableMemtableSize) {
			totalImmutableMemtableSize = theTotalImmutableMemtableSize;
			return this;
		}

		public Builder setNumDeletesImmutableMemtables(long theNumDeletesImmutableMemtables) {
			numDeletesImmutableMemtables = theNumDeletesImmutableMemtables;
			return this;
		}

		public Builder setNumDeletesActiveMemtable(long theNumDeletesActiveMemtable) {
			numDeletesActiveMemtable = theNumDeletesActiveMemtable;
			return this;
		}

		public Builder setNumEntriesImmutableMemtables(long theNumEntriesImmutableMemtables) {
			numEntriesImmutableMemtables = theNumEntriesImmutableMemtables;
			return this;
		}

		public Builder setNumEntriesActiveMemtable(long theNumEntriesActiveMemtable) {
			numEntriesActiveMemtable = theNumEntriesActiveMemtable;
			return this;
		}

		/**
		 * parseSummaryMetrics does not call this; this setter and setSlowdownCount are the only
		 * way to give the two non-native counters a value.
		 */
		public Builder setCompactionStallCount(long theCompactionStallCount) {
			compactionStallCount = theCompactionStallCount;
			return this;
		}

		public Builder setSlowdownCount(long theSlowdownCount) {
			slowdownCount = theSlowdownCount;
			return this;
		}

		/**
		 * The constructor arguments are all positional longs, so the order here must match the
		 * constructor's parameter list exactly; the compiler cannot catch a swap.
		 */
		public NativeMemtableStatistics build() {
			return new NativeMemtableStatistics(numImmutableMemtables, totalMemtableSize,
				totalUnpinnedMemtableSize, totalPinnedMemtableSize, totalActiveMemtableSize,
				totalImmutableMemtableSize, numDeletesImmutableMemtables, numDeletesActiveMemtable,
				numEntriesImmutableMemtables, numEntriesActiveMemtable, compactionStallCount, slowdownCount);
		}
	}
}
