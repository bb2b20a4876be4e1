package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Java view of a native block-cache statistics struct: one record for the whole cache followed by
 * one record per SubCacheType. Instances are built only through parseStruct and hold an immutable
 * enum map.
 */
public class NativeBlockCacheStatistics {

    /**
     * parseStruct reads one record per constant in declaration order and NATIVE_SIZE is derived
     * from values().length, so adding, removing or reordering constants changes both the expected
     * layout and the byte count.
     */
    public enum SubCacheType {
        DATA,
        DICTIONARY,
        TXN
    }

    // What size do we need to read from ByteBuffer for this struct?
    static final int NATIVE_SIZE = (SubCacheType.values().length + 1) * 152;

    /** Overall cache usage. */
    private final CacheUsageStatistics totalCacheUsageStats;
    /** Usage for individual cache types. */
    private final Map<SubCacheType, CacheUsageStatistics> cacheUsageStats;

    // Construct from statistics parsed out of a native struct.
    private NativeBlockCacheStatistics(final CacheUsageStatistics totalCacheUsageStats, final Map<SubCacheType, CacheUsageStatistics> theCacheUsageStats) {
        // The map is stored as given, without a copy; parseStruct passes an immutable enum map, so
        // the view returned by getCacheUsageStats cannot be changed by callers.
        this.cacheUsageStats = theCacheUsageStats;
        this.totalCacheUsageStats = totalCacheUsageStats;
    }

    /**
     * Get a view of cache usage stats.
     *
     * @return cache usage stats.
     */
    public Map<SubCacheType, CacheUsageStatistics> getCacheUsageStats() {
        // The returned map is the immutable one built in parseStruct, so callers that try to
        // modify it get an exception.
        return cacheUsageStats;
    }

    /**
     * Get usage statistics for a particular cache type.
     *
     * @param cache desired cache type.
     *
     * @return usage stats for that cache
     */
    public CacheUsageStatistics getUsageStats(final SubCacheType cache) {
        // A null key is rejected here; any other type without an entry yields the all-zero UNUSED
        // record rather than null.
        Preconditions.checkArgument(cache != null, "Cannot get usage for null cache!");
        return cacheUsageStats.getOrDefault(cache, CacheUsageStatistics.UNUSED);
    }

    /**
     * Get usage statistics for the entire cache.
     *
     * @return total cache usage statistics.
     */
    public CacheUsageStatistics getTotalCacheUsageStats() {
        return totalCacheUsageStats;
    }


    /**
     * Get the total usage (in Bytes) for all sub caches.
     *
     * @return total bytes used.
     */
    public long getTotalUsage() {
        // The get-total accessors below read only the top-level record, not a sum over the
        // per-type records in the map.
        return totalCacheUsageStats.usage;
    }

    /**
     * Get the total amount of pinned blocks (in Bytes) for all sub caches.
     *
     * @return total bytes used for pinned blocks.
     */
    public long getTotalPinnedBlockUsage() {
        return totalCacheUsageStats.pinnedBlockUsage;
    }

    /**
     * Get the total amount of capacity for all sub caches.
     *
     * @return total bytes usable.
     */
    public long getTotalCapacity() {
        return totalCacheUsageStats.capacity;
    }

    /**
     * Get the number of RangeCacheIterator objects created from the cache.
     *
     * @return created count
     */
    public long getTotalIteratorCreated() {
        return totalCacheUsageStats.iterator_created;
    }

    /**
     * Get the number of RangeCacheIterator objects deleted from the cache.
     *
     * @return deleted count
     */
    public long getTotalIteratorDeleted() {
        return totalCacheUsageStats.iterator_deleted;
    }


    /**
     * Only the per-type map is printed; the total record is left out of this string.
     */
    @Override
    public String toString() {
        return "NativeBlockCacheStatistics{" +
                "cacheUsage=" + cacheUsageStats +
                '}';
    }

    // Static builder method reading a native struct.
    static NativeBlockCacheStatistics parseStruct(final ByteBuffer theNativeStruct) {
        // This is only an assert, so it is checked only when assertions are on. Otherwise a short
        // buffer fails partway through with BufferUnderflowException after the position has
        // already moved. NATIVE_SIZE is (3 + 1) * 152 = 608 bytes: two 4-byte ints plus eighteen
        // 8-byte longs is 8 + 144 = 152 bytes per record.
        assert theNativeStruct.remaining() >= NATIVE_SIZE;

        // Read the top level stuff.
        final CacheUsageStatistics totalCacheUsage =
                new CacheUsageStatisticsBuilder()
                .setHasStrictCapacityLimits((theNativeStruct.getInt() != 0))
                .setCachesIndexBlocks((theNativeStruct.getInt() != 0))
                .setRequestCount(theNativeStruct.getLong())
                .setHitCount(theNativeStruct.getLong())
                .setMissCount(theNativeStruct.getLong())
                .setAddCount(theNativeStruct.getLong())
                .setAddFailures(theNativeStruct.getLong())
                .setIndexHitCount(theNativeStruct.getLong())
                .setIndexMissCount(theNativeStruct.getLong())
                .setFilterHitCount(theNativeStruct.getLong())
                .setFilterMissCount(theNativeStruct.getLong())
                .setDataHitCount(theNativeStruct.getLong())
                .setDataMissCount(theNativeStruct.getLong())
                .setBytesRead(theNativeStruct.getLong())
                .setBytesWritten(theNativeStruct.getLong())
                .setUsage(theNativeStruct.getLong())
                .setPinnedBlockUsage(theNativeStruct.getLong())
                .setCapacity(theNativeStruct.getLong())
                .setIteratorCreated(theNativeStruct.getLong())
                .setIteratorDeleted(theNativeStruct.getLong())
                .build();
        // The total record comes first, then DATA, DICTIONARY and TXN. Each block reads the same
        // 152-byte sequence using relative gets, so the order of the setter calls is the wire
        // layout. Reordering a call, even one with the same type, silently shifts every later
        // field. The buffer's byte order is taken as already set by the caller.
        final CacheUsageStatistics dataCacheUsage =
                new CacheUsageStatisticsBuilder()
                        .setHasStrictCapacityLimits((theNativeStruct.getInt() != 0))
                        .setCachesIndexBlocks((theNativeStruct.getInt() != 0))
                        .setRequestCount(theNativeStruct.getLong())
                        .setHitCount(theNativeStruct.getLong())
                        .setMissCount(theNativeStruct.getLong())
                        .setAddCount(theNativeStruct.getLong())
                        .setAddFailures(theNativeStruct.getLong())
                        .setIndexHitCount(theNativeStruct.getLong())
                        .setIndexMissCount(theNativeStruct.getLong())
                        .setFilterHitCount(theNativeStruct.getLong())
                        .setFilterMissCount(theNativeStruct.getLong())
                        .setDataHitCount(theNativeStruct.getLong())
                        .setDataMissCount(theNativeStruct.getLong())
                        .setBytesRead(theNativeStruct.getLong())
                        .setBytesWritten(theNativeStruct.getLong())
                        .setUsage(theNativeStruct.getLong())
                        .setPinnedBlockUsage(theNativeStruct.getLong())
                        .setCapacity(theNativeStruct.getLong())
                        .setIteratorCreated(theNativeStruct.getLong())
                        .setIteratorDeleted(theNativeStruct.getLong())
                        .build();
        // The second per-type record; it is stored under DICTIONARY below.
        final CacheUsageStatistics dictCacheUsage =
                new CacheUsageStatisticsBuilder()
                        .setHasStrictCapacityLimits((theNativeStruct.getInt() != 0))
                        .setCachesIndexBlocks((theNativeStruct.getInt() != 0))
                        .setRequestCount(theNativeStruct.getLong())
                        .setHitCount(theNativeStruct.getLong())
                        .setMissCount(theNativeStruct.getLong())
                        .setAddCount(theNativeStruct.getLong())
                        .setAddFailures(theNativeStruct.getLong())
                        .setIndexHitCount(theNativeStruct.getLong())
                        .setIndexMissCount(theNativeStruct.getLong())
                        .setFilterHitCount(theNativeStruct.getLong())
                        .setFilterMissCount(theNativeStruct.getLong())
                        .setDataHitCount(theNativeStruct.getLong())
                        .setDataMissCount(theNativeStruct.getLong())
                        .setBytesRead(theNativeStruct.getLong())
                        .setBytesWritten(theNativeStruct.getLong())
                        .setUsage(theNativeStruct.getLong())
                        .setPinnedBlockUsage(theNativeStruct.getLong())
                        .setCapacity(theNativeStruct.getLong())
                        .setIteratorCreated(theNativeStruct.getLong())
                        .setIteratorDeleted(theNativeStruct.getLong())
                        .build();
        // The third per-type record; after it the buffer position has advanced by exactly
        // NATIVE_SIZE.
        final CacheUsageStatistics txnCacheUsage =
                new CacheUsageStatisticsBuilder()
                        .setHasStrictCapacityLimits((theNativeStruct.getInt() != 0))
                        .setCachesIndexBlocks((theNativeStruct.getInt() != 0))
                        .setRequestCount(theNativeStruct.getLong())
                        .setHitCount(theNativeStruct.getLong())
                        .setMissCount(theNativeStruct.getLong())
                        .setAddCount(theNativeStruct.getLong())
                        .setAddFailures(theNativeStruct.getLong())
                        .setIndexHitCount(theNativeStruct.getLong())
                        .setIndexMissCount(theNativeStruct.getLong())
                        .setFilterHitCount(theNativeStruct.getLong())
                        .setFilterMissCount(theNativeStruct.getLong())
                        .setDataHitCount(theNativeStruct.getLong())
                        .setDataMissCount(theNativeStruct.getLong())
                        .setBytesRead(theNativeStruct.getLong())
                        .setBytesWritten(theNativeStruct.getLong())
                        .setUsage(theNativeStruct.getLong())
                        .setPinnedBlockUsage(theNativeStruct.getLong())
                        .setCapacity(theNativeStruct.getLong())
                        .setIteratorCreated(theNativeStruct.getLong())
                        .setIteratorDeleted(theNativeStruct.getLong())
                        .build();


        //The data cache comes first.
        final Map<SubCacheType, CacheUsageStatistics> cacheUsageMap = Maps.newEnumMap(SubCacheType.class);
        // The keys must match the order in which the records were read above, because nothing in
        // the bytes tags which record belongs to which type.
        cacheUsageMap.put(SubCacheType.DATA, dataCacheUsage);
        cacheUsageMap.put(SubCacheType.DICTIONARY, dictCacheUsage);
        cacheUsageMap.put(SubCacheType.TXN, txnCacheUsage);
        // The immutable copy means getCacheUsageStats can hand out the map directly.
        return new NativeBlockCacheStatistics(totalCacheUsage, Maps.immutableEnumMap(cacheUsageMap));
    }


    /**
     * Immutable container for cache usage information.
     */
    public static class CacheUsageStatistics {
        /**
         * Returned by getUsageStats for types with no entry; every count is zero and both flags
         * are false, so all ratio methods return 0.0.
         */
        private static final CacheUsageStatistics UNUSED =
                new CacheUsageStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, false, false);

        /**
         * The same counters appear in the builder. Note that index and filter store the miss count
         * before the hit count, which differs from the order in the native layout.
         */
        private final long requestCount;
        private final long hitCount;
        private final long missCount;
        private final long addCount;
        private final long addFailures;
        private final long indexMissCount;
        private final long indexHitCount;
        private final long filterMissCount;
        private final long filterHitCount;
        private final long dataHitCount;
        private final long dataMissCount;
        private final long bytesRead;
        private final long bytesWritten;
        private final long usage;
        private final long pinnedBlockUsage;
        private final long capacity;
        private final long iterator_created;
        private final long iterator_deleted;
        private final boolean hasStrictCapacityLimits;
        private final boolean cachesIndexBlocks;


        /**
         *
         * Internal constructor to prevent externally initializing cache usage statistics.
         *
         * @param theRequestCount
         * @param theHitCount
         * @param theMissCount
         * @param theAddCount
         * @param theAddFailures
         * @param theIndexMissCount
         * @param theIndexHitCount
         * @param theFilterMissCount
         * @param theFilterHitCount
         * @param theDataHitCount
         * @param theDataMissCount
         * @param theBytesRead
         * @param theBytesWritten
         * @param theUsage
         * @param thePinnedBlockUsage
         * @param theCapacity
         * @param theIteratorCreated
         * @param theIteratorDeleted
         * @param theHasStrictCapacityLimits
         * @param theCachesIndexBlocks
         */
        CacheUsageStatistics(
                long theRequestCount, long theHitCount, long theMissCount,
                long theAddCount, long theAddFailures,
                long theIndexMissCount, long theIndexHitCount,
                long theFilterMissCount, long theFilterHitCount,
                long theDataHitCount, long theDataMissCount,
                long theBytesRead, long theBytesWritten,
                long theUsage, long thePinnedBlockUsage, long theCapacity,
                long theIteratorCreated, long theIteratorDeleted,
                boolean theHasStrictCapacityLimits, boolean theCachesIndexBlocks
        ) {
            // This constructor is package-private, and the order of its arguments (index and
            // filter misses before hits, flags last) differs from the read order in parseStruct.
            // Only the builder should call it, to avoid swapped positional arguments.
            requestCount = theRequestCount;
            hitCount = theHitCount;
            missCount = theMissCount;
            addCount = theAddCount;
            addFailures = theAddFailures;
            indexMissCount = theIndexMissCount;
            indexHitCount = theIndexHitCount;
            filterMissCount = theFilterMissCount;
            filterHitCount = theFilterHitCount;
            dataHitCount = theDataHitCount;
            dataMissCount = theDataMissCount;
            bytesRead = theBytesRead;
            bytesWritten = theBytesWritten;
            usage = theUsage;
            pinnedBlockUsage = thePinnedBlockUsage;
            capacity = theCapacity;
            iterator_created = theIteratorCreated;
            iterator_deleted = theIteratorDeleted;
            hasStrictCapacityLimits = theHasStrictCapacityLimits;
            cachesIndexBlocks = theCachesIndexBlocks;
        }

        /**
         * Get the number of cache requests.
         *
         * @return
         */
        public long getRequestCount() {
            return requestCount;
        }

        /**
         * Get the number of cache hits.
         *
         * @return
         */
        public long getHitCount() {
            return hitCount;
        }

        /**
         * Get the number of cache misses.
         *
         * @return
         */
        public long getMissCount() {
            return missCount;
        }

        /**
         * Get the current cache hit ratio.
         * This ratio is defined as the fraction of total requests that are hits.
         *
         * @return
         */
        public double getHitRatio() {
            // A record with no requests reports a 0.0 ratio instead of NaN from dividing 0 by 0.
            // For example, 30 hits out of 120 requests gives 0.25.
            if (requestCount == 0) {
                return 0.0;
            }
            return (double) hitCount / (double) requestCount;
        }

        /**
         * Get the number of cache adds.
         *
         * @return
         */
        public long getAddCount() {
            return addCount;
        }

        /**
         * Get the number of cache add failures.
         *
         * @return
         */
        public long getAddFailures() {
            return addFailures;
        }

        /**
         * Get the number of index misses.
         *
         * @return
         */
        public long getIndexMissCount() {
            return indexMissCount;
        }

        /**
         * Get the number of index hits.
         *
         * @return
         */
        public long getIndexHitCount() {
            return indexHitCount;
        }

        /**
         * Get the index hit ratio.
         * This is the fraction of index requests that hit.
         *
         * @return
         */
        public double getIndexHitRatio() {
            // There are two types of index requests (hit and miss), so the total is the sum of hits and misses.
            final long totalIndexCount = indexHitCount + indexMissCount;
            // The denominator is hits plus misses, not requestCount, so index requests are counted
            // on their own. For example, 3 hits and 1 miss gives 0.75; no index traffic gives 0.0.
            if (totalIndexCount == 0) {
                return 0.0;
            }
            return (double) indexHitCount / (double) totalIndexCount;
        }

        /**
         * Get the number of filter misses.
         *
         * @return
         */
        public long getFilterMissCount() {
            return filterMissCount;
        }

        /**
         * Get the number of filter hits.
         *
         * @return
         */
        public long getFilterHitCount() {
            return filterHitCount;
        }

        /**
         * Get the filter hit ratio.
         * This is the fraction of filter requests that hit.
         *
         * @return
         */
        public double getFilterHitRatio() {
            // There are two types of filter requests (hit and miss), so the total is the sum of hits and misses.
            final long totalFilterCount = filterHitCount + filterMissCount;
            // The same rule applies to filters: for example, 9 hits and 1 miss gives 0.9, and zero
            // combined traffic gives 0.0 rather than NaN.
            if (totalFilterCount == 0) {
                return 0.0;
            }
            return (double) filterHitCount / (double) totalFilterCount;
        }

        /**
         * Get the number of data hits.
         *
         * @return
         */
        public long getDataHitCount() {
            return dataHitCount;
        }

        /**
         * Get the number of data misses.
         *
         * @return
         */
        public long getDataMissCount() {
            return dataMissCount;
        }

        /**
         * Get the data hit ratio.
         *
         * @return
         */
        public double getDataHitRatio() {
            // There are two types of data requests (hit and miss), so the total is the sum of hits and misses.
            final long totalDataCount = dataHitCount + dataMissCount;
            // The same rule applies to data blocks: for example, 1 hit and 3 misses gives 0.25,
            // and zero combined traffic gives 0.0.
            if (totalDataCount == 0) {
                return 0.0;
            }
            return (double) dataHitCount / (double) totalDataCount;
        }

        /**
         * Get the number of bytes read from cache.
         *
         * @return
         */
        public long getBytesRead() {
            return bytesRead;
        }

        /**
         * Get the number of bytes written to cache.
         *
         * @return
         */
        public long getBytesWritten() {
            return bytesWritten;
        }

        /**
         * Get the total cache usage (used in Bytes).
         *
         * @return
         */
        public long getUsage() {
            return usage;
        }

        /**
         * Get the cache usage (used in Bytes) for pinned blocks.
         *
         * @return
         */
        public long getPinnedBlockUsage() {
            return pinnedBlockUsage;
        }

        /**
         * Get the cache capacity (in Bytes).
         *
         * @return
         */
        public long getCapacity() {
            return capacity;
        }

        /**
         * Get the number of RangeCacheIterator objects created.
         *
         * @return
         */
        public long getIteratorCreated() {
            return iterator_created;
        }

        /**
         * Get the number of RangeCacheIterator objects deleted.
         *
         * @return
         */
        public long getIteratorDeleted() {
            return iterator_deleted;
        }

        /**
         *
         * Check if the cache has strict capacity limits.
         * @return
         */
        public boolean isHasStrictCapacityLimits() {
            return hasStrictCapacityLimits;
        }

        /**
         * Check if the cache caches index blocks.
         *
         * @return
         */
        public boolean isCachesIndexBlocks() {
            return cachesIndexBlocks;
        }

        @Override
        public String toString() {
            return "CacheUsageStatistics{" +
                    "requestCount=" + requestCount +
                    ", hitCount=" + hitCount +
                    ", missCount=" + missCount +
                    ", addCount=" + addCount +
                    ", addFailures=" + addFailures +
                    ", indexMissCount=" + indexMissCount +
                    ", indexHitCount=" + indexHitCount +
                    ", filterMissCount=" + filterMissCount +
                    ", filterHitCount=" + filterHitCount +
                    ", dataHitCount=" + dataHitCount +
                    ", dataMissCount=" + dataMissCount +
                    ", bytesRead=" + bytesRead +
                    ", bytesWritten=" + bytesWritten +
                    ", usage=" + usage +
                    ", pinnedBlockUsage=" + pinnedBlockUsage +
                    ", capacity=" + capacity +
                    ", iteratorCreated=" + iterator_created +
                    ", iteratorDeleted=" + iterator_deleted +
                    ", hasStrictCapacityLimits=" + hasStrictCapacityLimits +
                    ", cachesIndexBlocks=" + cachesIndexBlocks +
                    '}';
        }
    }

    /**
     * This is a mutable collector used once per record in parseStruct. Any field that is never set
     * stays 0 or false in the built record.
     */
    private static class CacheUsageStatisticsBuilder {
        private long requestCount;
        private long hitCount;
        private long missCount;
        private long addCount;
        private long addFailures;

        private long indexMissCount;
        private long indexHitCount;

        private long filterMissCount;
        private long filterHitCount;

        private long dataHitCount;
        private long dataMissCount;

        private long bytesRead;
        private long bytesWritten;

        private long usage;
        private long pinnedBlockUsage;
        private long capacity;

        private long iterator_created;
        private long iterator_deleted;

        private boolean hasStrictCapacityLimits;
        private boolean cachesIndexBlocks;

        CacheUsageStatisticsBuilder setRequestCount(long theRequestCount) {
            this.requestCount = theRequestCount;
            return this;
        }

        CacheUsageStatisticsBuilder setHitCount(long theHitCount) {
            this.hitCount = theHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setMissCount(long theMissCount) {
            this.missCount = theMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setAddCount(long theAddCount) {
            this.addCount = theAddCount;
            return this;
        }

        CacheUsageStatisticsBuilder setAddFailures(long theAddFailures) {
            this.addFailures = theAddFailures;
            return this;
        }

        CacheUsageStatisticsBuilder setIndexMissCount(long theIndexMissCount) {
            this.indexMissCount = theIndexMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setIndexHitCount(long theIndexHitCount) {
            this.indexHitCount = theIndexHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setFilterMissCount(long theFilterMissCount) {
            this.filterMissCount = theFilterMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setFilterHitCount(long theFilterHitCount) {
            this.filterHitCount = theFilterHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setDataHitCount(long theDataHitCount) {
            this.dataHitCount = theDataHitCount;
            return this;
        }

        public CacheUsageStatisticsBuilder setDataMissCount(long theDataMissCount) {
            this.dataMissCount = theDataMissCount;
            return this;
        }

        public CacheUsageStatisticsBuilder setBytesRead(long theBytesRead) {
            this.bytesRead = theBytesRead;
            return this;
        }

        public CacheUsageStatisticsBuilder setBytesWritten(long theBytesWritten) {
            this.bytesWritten = theBytesWritten;
            return this;
        }

        public CacheUsageStatisticsBuilder setUsage(long theUsage) {
            this.usage = theUsage;
            return this;
        }

        CacheUsageStatisticsBuilder setPinnedBlockUsage(long thePinnedBlockUsage) {
            this.pinnedBlockUsage = thePinnedBlockUsage;
            return this;
        }

        public CacheUsageStatisticsBuilder setCapacity(long theCapacity) {
            this.capacity = theCapacity;
            return this;
        }

        public CacheUsageStatisticsBuilder setIteratorCreated(long theIteratorCreated) {
            this.iterator_created = theIteratorCreated;
            return this;
        }

        public CacheUsageStatisticsBuilder setIteratorDeleted(long theIteratorDeleted) {
            this.iterator_deleted = theIteratorDeleted;
            return this;
        }

        CacheUsageStatisticsBuilder setHasStrictCapacityLimits(boolean theHasStrictCapacityLimits) {
            this.hasStrictCapacityLimits = theHasStrictCapacityLimits;
            return this;
        }

        CacheUsageStatisticsBuilder setCachesIndexBlocks(boolean theCachesIndexBlocks) {
            this.cachesIndexBlocks = theCachesIndexBlocks;
            return this;
        }

        /**
         * Parameters are passed in the constructor's own order (misses before hits for index and
         * filter), not in setter or wire order.
         */
        public CacheUsageStatistics build() {
            return new CacheUsageStatistics(requestCount, hitCount, missCount, addCount, addFailures,
                    indexMissCount, indexHitCount,
                    filterMissCount, filterHitCount,
                    dataHitCount, dataMissCount,
                    bytesRead, bytesWritten,
                    usage, pinnedBlockUsage, capacity,
                    iterator_created, iterator_deleted,
                    hasStrictCapacityLimits, cachesIndexBlocks);
        }
    }
}
