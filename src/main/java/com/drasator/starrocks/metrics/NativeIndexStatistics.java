/*
 * Holds an immutable snapshot of one index file's metrics, read sequentially from a native memory
 * segment through a ByteBuffer whose position advances with every read. Parsing runs in two phases
 * on the same Builder: parseSummaryMetrics reads the fixed summary fields and the memtable
 * summary, and Builder.parseCompactionMetrics later reads the compaction rollup, stall counters
 * and per-level details. Both phases must run before build(), because build() calls build() on the
 * nested memtable and compaction builders, and a null one throws NullPointerException. Since every
 * value is positional, the read order must match the native layout exactly, or all later fields
 * shift.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

public class NativeIndexStatistics {

	/**
	 * Minimum number of remaining bytes the assertion in parseSummaryMetrics demands before
	 * reading a summary.
	 */
	public static final int NATIVE_SIZE = 208;

	// write stalls
	private final boolean isWriteStopped;
	private final long actualDelayedWriteRate;
	// flushes
	private final long numRunningFlushes;
	// compactions
	private final long numRunningCompactions;
	private final long estimatedPendingCompactionBytes;
	// data size
	private final long totalSstFileSize;
	private final long liveDataSize;
	// superversion usage
	private final long currSuperVersionNum;
	private final long numLiveVersions;
	// meta-data
	private final long numKeys;
	private final long backgroundErrors;
	private final long pendingCompactionCount;
	private final long pendingMemtableFlushCount;
	// files
	private final long totalFileCount;
	/**
	 * Arrives in the buffer as an 8-byte long and is narrowed to int during parsing.
	 */
	private final int numLevels;
	// memtable details
	private final NativeMemtableStatistics memtableStats;
	// table reader details
	private final long estimatedTableReaderMem;
	// compactions details
	private final NativeCompactionMetrics compactionStats;

	/**
	 * Only Builder.build() calls this, with purely positional arguments, so the argument order
	 * here and in build() must stay aligned field by field.
	 */
	private NativeIndexStatistics(boolean theIsWriteStopped, long theActualDelayedWriteRate,
			long theNumRunningFlushes, long theNumRunningCompactions, long theEstimatedPendingCompactionBytes,
			long theTotalSstFileSize, long theLiveDataSize, long theCurrSuperVersionNum, long theNumLiveVersions,
			long theNumKeys, long theBackgroundErrors, long thePendingCompactionCount, long thePendingMemtableFlushCount,
			long theTotalFileCount, int theNumLevels, NativeMemtableStatistics theMemtableStats,
			long theEstimatedTableReaderMem, NativeCompactionMetrics theCompactionStats) {
		isWriteStopped = theIsWriteStopped;
		actualDelayedWriteRate = theActualDelayedWriteRate;
		numRunningFlushes = theNumRunningFlushes;
		numRunningCompactions = theNumRunningCompactions;
		estimatedPendingCompactionBytes = theEstimatedPendingCompactionBytes;
		totalSstFileSize = theTotalSstFileSize;
		liveDataSize = theLiveDataSize;
		currSuperVersionNum = theCurrSuperVersionNum;
		numLiveVersions = theNumLiveVersions;
		numKeys = theNumKeys;
		backgroundErrors = theBackgroundErrors;
		pendingCompactionCount = thePendingCompactionCount;
		pendingMemtableFlushCount = thePendingMemtableFlushCount;
		totalFileCount = theTotalFileCount;
		numLevels = theNumLevels;
		memtableStats = theMemtableStats;
		estimatedTableReaderMem = theEstimatedTableReaderMem;
		compactionStats = theCompactionStats;
	}

	public int getNumLevels() {
		return numLevels;
	}

	public boolean isWriteStopped() {
		return isWriteStopped;
	}

	public long getActualDelayedWriteRate() {
		return actualDelayedWriteRate;
	}

	public long getNumRunningFlushes() {
		return numRunningFlushes;
	}

	public long getNumRunningCompactions() {
		return numRunningCompactions;
	}

	public long getEstimatedPendingCompactionBytes() {
		return estimatedPendingCompactionBytes;
	}

	public long getLiveDataSize() {
		return liveDataSize;
	}

	public long getCurrSuperVersionNum() {
		return currSuperVersionNum;
	}

	public long getNumLiveVersions() {
		return numLiveVersions;
	}

	public long getNumKeys() {
		return numKeys;
	}

	public long getBackgroundErrors() {
		return backgroundErrors;
	}

	public long getPendingCompactionCount() {
		return pendingCompactionCount;
	}

	public long getPendingMemtableFlushCount() {
		return pendingMemtableFlushCount;
	}

	public long getTotalFileCount() {
		return totalFileCount;
	}

	public long getEstimatedTableReaderMemory() {
		return estimatedTableReaderMem;
	}

	public NativeMemtableStatistics getMemtableStats() {
		return memtableStats;
	}

	public NativeCompactionMetrics getCompactionStats() {
		return compactionStats;
	}

	/**
	 * Returns the total memory estimate usage, which is table reader (cache) and
	 * memtable sum.
	 * 
	 * @return memory usage.
	 */
	public long getTotalMemoryUsage() {
		// Adds the table reader estimate to the memtable total, for example 100 reader bytes plus
		// 50 memtable bytes gives 150; NativeDatabaseStatistics sums this value over its index
		// files.
		return estimatedTableReaderMem + memtableStats.getTotalMemtableSize();
	}

	@Override
	public String toString() {
		return "NativeIndexStatistics{" + "isWriteStopped=" + isWriteStopped + ", actualDelayedWriteRate="
				+ actualDelayedWriteRate + ", numRunningFlushes=" + numRunningFlushes + ", numRunningCompactions="
				+ numRunningCompactions + ", estimatedPendingCompactionBytes=" + estimatedPendingCompactionBytes
				+ ", totalSstFileSize=" + totalSstFileSize + ", liveDataSize=" + liveDataSize + ", currSuperVersionNum="
				+ currSuperVersionNum + ", numLiveVersions=" + numLiveVersions + ", numKeys=" + numKeys
				+ ", backgroundErrors=" + backgroundErrors + ", pendingCompactionCount=" + pendingCompactionCount
				+ ", pendingMemtableFlushCount=" + pendingMemtableFlushCount + ", totalFileCount=" + totalFileCount
				+ ", memtableStats=" + memtableStats + ", estimatedTableReaderMem=" + estimatedTableReaderMem + '}';
	}

	/**
	 * Parses the native memory segment for trivial (one-time) metrics.
	 * 
	 * @param theNativeStruct used for read of memory segment
	 * @return in-process build result ready for more metrics
	 */
	static Builder parseSummaryMetrics(ByteBuffer theNativeStruct) {
		// Assertions run only when enabled with -ea; without them a too-short buffer surfaces
		// instead as a BufferUnderflowException from getLong.
		assert theNativeStruct.remaining() >= NATIVE_SIZE : "Programmer error: insufficient size for proper object!";
		// The write-stopped flag takes a full long, and any nonzero value, such as 1 or 7, maps to
		// true. The level count comes before the total file count in the stream, even though the
		// fields are declared the other way round, and only its low 32 bits are kept. The memtable
		// summary then consumes its own bytes from the same buffer before the final table reader
		// long is read.
		return new Builder().setWriteStopped(theNativeStruct.getLong() != 0).setActualDelayedWriteRate(theNativeStruct.getLong())
				.setNumRunningFlushes(theNativeStruct.getLong()).setNumRunningCompactions(theNativeStruct.getLong())
				.setEstimatedPendingCompactionBytes(theNativeStruct.getLong()).setTotalSstFileSize(theNativeStruct.getLong())
				.setLiveDataSize(theNativeStruct.getLong()).setCurrSuperVersionNum(theNativeStruct.getLong()).setNumLiveVersions(theNativeStruct.getLong())
				.setNumKeys(theNativeStruct.getLong()).setBackgroundErrors(theNativeStruct.getLong()).setPendingCompactionCount(theNativeStruct.getLong())
				.setPendingMemtableFlushCount(theNativeStruct.getLong()).setNumLevels((int) theNativeStruct.getLong())
				.setTotalFileCount(theNativeStruct.getLong()).setMemtableStats(NativeMemtableStatistics.parseSummaryMetrics(theNativeStruct))
				.setEstimatedTableReaderMemory(theNativeStruct.getLong());
	}

	/**
	 * Builder used while parsing the native structure.
	 */
	public static class Builder {

		// write stalls
		private boolean isWriteStopped;
		/**
		 * Mirrors the outer class fields, but holds nested builders rather than built objects so
		 * that a later parsing phase can still add to them.
		 */
		private long actualDelayedWriteRate;
		// flushes
		private long numRunningFlushes;
		// compactions
		private long numRunningCompactions;
		private long estimatedPendingCompactionBytes;
		// data size
		private long totalSstFileSize;
		private long liveDataSize;
		// superversion usage
		private long currSuperVersionNum;
		private long numLiveVersions;
		// meta-data
		private long numKeys;
		private long backgroundErrors;
		private long pendingCompactionCount;
		private long pendingMemtableFlushCount;
		// files
		private long totalFileCount;
		private long estimatedTableReaderMemory;
		/**
		 * Set from the summary read; nativeSize uses it to scale the per-level part of the size.
		 */
		private int numLevels;
		// memtable
		private NativeMemtableStatistics.Builder memtableStats;
		// compactions
		private NativeCompactionMetrics.Builder compactionStats;

		/**
		 * Exposes the level count parsed in the summary phase, which nativeSize also depends on.
		 */
		public int getNumLevels() {
			return numLevels;
		}

		public Builder setWriteStopped(boolean theWriteStopped) {
			isWriteStopped = theWriteStopped;
			return this;
		}

		public Builder setActualDelayedWriteRate(long theActualDelayedWriteRate) {
			actualDelayedWriteRate = theActualDelayedWriteRate;
			return this;
		}

		public Builder setNumRunningFlushes(long theNumRunningFlushes) {
			numRunningFlushes = theNumRunningFlushes;
			return this;
		}

		public Builder setNumRunningCompactions(long theNumRunningCompactions) {
			numRunningCompactions = theNumRunningCompactions;
			return this;
		}

		public Builder setEstimatedPendingCompactionBytes(long theEstimatedPendingCompactionBytes) {
			estimatedPendingCompactionBytes = theEstimatedPendingCompactionBytes;
			return this;
		}

		public Builder setTotalSstFileSize(long theTotalSstFileSize) {
			totalSstFileSize = theTotalSstFileSize;
			return this;
		}

		public Builder setLiveDataSize(long theLiveDataSize) {
			liveDataSize = theLiveDataSize;
			return this;
		}

		public Builder setCurrSuperVersionNum(long theCurrSuperVersionNum) {
			currSuperVersionNum = theCurrSuperVersionNum;
			return this;
		}

		public Builder setNumLiveVersions(long theNumLiveVersions) {
			numLiveVersions = theNumLiveVersions;
			return this;
		}

		public Builder setNumKeys(long theNumKeys) {
			numKeys = theNumKeys;
			return this;
		}

		public Builder setBackgroundErrors(long theBackgroundErrors) {
			backgroundErrors = theBackgroundErrors;
			return this;
		}

		public Builder setPendingCompactionCount(long thePendingCompactionCount) {
			pendingCompactionCount = thePendingCompactionCount;
			return this;
		}

		public Builder setPendingMemtableFlushCount(long thePendingMemtableFlushCount) {
			pendingMemtableFlushCount = thePendingMemtableFlushCount;
			return this;
		}

		public Builder setTotalFileCount(long theTotalFileCount) {
			totalFileCount = theTotalFileCount;
			return this;
		}

		public Builder setNumLevels(int theNumLevels) {
			numLevels = theNumLevels;
			return this;
		}

		/**
		 * Holds the builder itself, not a built result, so that parseCompactionMetrics can later
		 * write stall counters into it through getMemtableStats.
		 */
		public Builder setMemtableStats(NativeMemtableStatistics.Builder theMemtableStats) {
			memtableStats = theMemtableStats;
			return this;
		}

		/**
		 * parseCompactionMetrics replaces whatever is set here with a fresh builder, so a value
		 * set beforehand is discarded once compaction parsing runs.
		 */
		public Builder setCompactionStats(NativeCompactionMetrics.Builder theCompactionStats) {
			compactionStats = theCompactionStats;
			return this;
		}

		public Builder setEstimatedTableReaderMemory(long theEstimatedTableReaderMemory) {
			estimatedTableReaderMemory = theEstimatedTableReaderMemory;
			return this;
		}

		/**
		 * Both nested builders must already be set at this point; parseSummaryMetrics supplies the
		 * memtable one and parseCompactionMetrics the compaction one.
		 */
		public NativeIndexStatistics build() {
			return new NativeIndexStatistics(isWriteStopped, actualDelayedWriteRate, numRunningFlushes, numRunningCompactions,
					estimatedPendingCompactionBytes, totalSstFileSize, liveDataSize, currSuperVersionNum, numLiveVersions, numKeys, backgroundErrors,
					pendingCompactionCount, pendingMemtableFlushCount, totalFileCount, numLevels, memtableStats.build(), estimatedTableReaderMemory,
					compactionStats.build());
		}

		/**
		 * Returns a byte count made of 25 fixed longs plus 17 longs for each level. For example,
		 * numLevels 7 gives 200 + 7 * 136 = 1152 bytes, and zero levels gives 200.
		 */
		public int nativeSize() {
			return 25 * Long.BYTES + (numLevels * (17 * Long.BYTES));
		}

		/**
		 * Parses the compaction metrics of an index file from the memory segment.
		 * 
		 * @param theNativeStruct used for read of memory segment
		 * @return in-process build to continue the metrics parse requirement.
		 */
		public Builder parseCompactionMetrics(ByteBuffer theNativeStruct) {
			// first the summed (rollup) compaction metrics over all levels
			compactionStats = new NativeCompactionMetrics.Builder();
			// A new compaction builder is created on every call, so calling this twice keeps only
			// the second reading. The rollup is parsed by NativeLevelCompactionMetrics.parse,
			// which advances the shared buffer past its own bytes.
			compactionStats.setSumMetrics(NativeLevelCompactionMetrics.parse(theNativeStruct).build());

			// then the stall counters kept with the memtable stats
			getMemtableStats().setCompactionStallCount(theNativeStruct.getLong()).setSlowdownCount(theNativeStruct.getLong());

			// then the write stall counters
			compactionStats.setL0Slowdowns(theNativeStruct.getLong()).setL0Stops(theNativeStruct.getLong())
					.setL0SlowdownsWithCompaction(theNativeStruct.getLong()).setL0StopsWithCompaction(theNativeStruct.getLong())
					.setTotalSlowdowns(theNativeStruct.getLong()).setTotalStops(theNativeStruct.getLong())
					.setStopsPendingCompaction(theNativeStruct.getLong()).setSlowdownsPendingCompaction(theNativeStruct.getLong());

			// lastly the per-level compaction metrics
			int levels = theNativeStruct.getInt();
			// Unlike the summary's level count, this count is read as a 4-byte int. A value of
			// zero or a negative value leaves the per-level list empty without reading any further
			// bytes.
			NativeLevelCompactionMetrics.Builder levelStats;
			// Level details are appended in stream order, so list index 0 holds the first level
			// read.
			for (int level = 0; level < levels; level++) {
				levelStats = NativeLevelCompactionMetrics.parse(theNativeStruct);
				compactionStats.addLevelDetail(levelStats.build());
			}
			// Returns the same builder so calls can be chained.
			// NativeDatabaseStatistics.parseCompactionDetails ignores this result and relies on
			// the change made in place.
			return this;
		}

		/**
		 * Returns the live nested builder, so any change made through it appears in the later
		 * build(). It is null until the summary phase has set it, and parseCompactionMetrics would
		 * then fail on its stall-counter write.
		 */
		public NativeMemtableStatistics.Builder getMemtableStats() {
			return memtableStats;
		}
	}
}
