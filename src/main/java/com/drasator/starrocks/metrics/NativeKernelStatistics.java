/*
 * Decodes a fixed-size native kernel statistics struct from a ByteBuffer into an immutable
 * snapshot holding three counters plus nested memtable and block cache statistics. parseStruct
 * consumes the buffer in layout order: first three longs, then the memtable summary through
 * NativeMemtableStatistics, then the block cache part through NativeBlockCacheStatistics. Every
 * read advances the one shared buffer position, so each part starts where the previous one
 * stopped. The byte order is whatever the caller set on the buffer, since none is chosen here.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * Kernel statistics returned by Drasator
 */
public class NativeKernelStatistics {

	/**
	 * 104 is the fixed prefix read before the block cache part: three longs (24 bytes) plus the
	 * memtable summary of ten longs (80 bytes).
	 */
	public static final int NATIVE_SIZE = 104 + NativeBlockCacheStatistics.NATIVE_SIZE;

	private final NativeBlockCacheStatistics blockCacheStats;
	private final NativeMemtableStatistics memtableStats;
	private final long numDatabases, numRunningCompactions, numRunningFlushes;

	private NativeKernelStatistics(NativeBlockCacheStatistics theBlockCacheStats, NativeMemtableStatistics theMemtableStats,
	                               long theNumDatabases, long theNumRunningCompactions, long theNumRunningFlushes) {
		blockCacheStats = theBlockCacheStats;
		memtableStats = theMemtableStats;
		numDatabases = theNumDatabases;
		numRunningCompactions = theNumRunningCompactions;
		numRunningFlushes = theNumRunningFlushes;
	}

	public NativeBlockCacheStatistics getBlockCacheStats() {
		return blockCacheStats;
	}

	public NativeMemtableStatistics getMemtableStats() {
		return memtableStats;
	}

	public long getNumDatabases() {
		return numDatabases;
	}

	public long getNumRunningCompactions() {
		return numRunningCompactions;
	}

	public long getNumRunningFlushes() {
		return numRunningFlushes;
	}

	@Override
	public String toString() {
		return "NativeKernelStatistics{ numDatabases=" + numDatabases +
		       ", numRunningCompactions=" + numRunningCompactions +
		       ", numRunningFlushes=" + numRunningFlushes +
		       ", blockCacheStats=" + blockCacheStats +
		       ", memtableStats=" + memtableStats +
		       '}';
	}

	/**
	 * Parse the given, serialized, native (C++) struct version of {@code NativeKernelMetrics} and return an instance
	 * of this class.
	 *
	 * @param theNativeStruct    the serialized, native (C++) struct version of {@code NativeKernelMetrics}
	 * @return the corresponding instance of this class
	 */
	public static NativeKernelStatistics parseStruct(ByteBuffer theNativeStruct) {
		// This is an exact size check, unlike the >= checks in the nested parsers. It runs only
		// with assertions enabled (-ea); otherwise a short buffer fails later with
		// BufferUnderflowException from the reads.
		assert theNativeStruct.remaining() == NATIVE_SIZE;

		final long numDbs = theNativeStruct.getLong();
		final long numCompacts = theNativeStruct.getLong();
		final long numFlushes = theNativeStruct.getLong();
		// The memtable statistics are built immediately, so the stall and slowdown counts, which
		// the summary parse does not read, stay zero.
		final NativeMemtableStatistics memtableStats = NativeMemtableStatistics.parseSummaryMetrics(theNativeStruct).build();
		// The block cache part sits last in the struct, 104 bytes in, so this read must follow the
		// memtable read.
		final NativeBlockCacheStatistics blockStats = NativeBlockCacheStatistics.parseStruct(theNativeStruct);
		return new NativeKernelStatistics(blockStats, memtableStats, numDbs, numCompacts, numFlushes);
	}
}
