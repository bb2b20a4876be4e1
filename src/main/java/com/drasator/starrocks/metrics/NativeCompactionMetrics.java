package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds compaction statistics per level plus stall and stop counters. Instances are created only
 * through Builder.
 */
public class NativeCompactionMetrics {


    /**
     * This constant is not referenced within this class.
     */
    public static final int BASE_NATIVE_SIZE = 200;

    /** Map of level numbers to compaction details. */
    private final Map<Integer, NativeLevelCompactionMetrics> levelDetails;
    /** Aggregate details across all levels. */
    private final NativeLevelCompactionMetrics sumMetrics;

    /** Count of the number of slowdowns performed across all levels. */
    private final long totalSlowdowns;
    /** Count of the number of stops performed across all levels. */
    private final long totalStops;
    /** Count of the number of times we started slowing down compactions across all levels. */
    private final long slowdownsPendingCompaction;
    /** Count of the number of times we stopped compactions across all levels. */
    private final long stopsPendingCompaction;

    /**
     * Count of the number of times we slowed down Level-0 compactions.
     */
    private final long l0Slowdowns;
    /**
     * Count of the number of times we stopped Level-0 compactions.
     */
    private final long l0Stops;
    /**
     * Count of the number of times we started slowing down Level-0 compactions.
     */
    private final long l0SlowdownsWithCompaction;
    /**
     * Count of the number of times we stopped Level-0 compactions.
     */
    private final long l0StopsWithCompaction;

    /**
     * Create a new NativeCompactionMetrics instance.
     *
     * Private to limit creation to the builder.
     *
     * @param theLevelDetails instances for each level.
     * @param theSumMetrics instance combining details for all levels.
     * @param theTotalSlowdowns total slowdowns stat.
     * @param theTotalStops total stops stat.
     * @param theStopsPendingCompaction stops pending compaction stat.
     * @param theSlowdownsPendingCompaction slowdowns pending compaction stat.
     * @param theL0Slowdowns total L0 slowdowns.
     * @param theL0Stops total L0 Stops.
     * @param theL0SlowdownsWithCompaction L0 slowdowns pending compaction stat.
     * @param theL0StopsWithCompaction L0 stops pending compaction stat.
     */
    private NativeCompactionMetrics(
            final Map<Integer, NativeLevelCompactionMetrics> theLevelDetails,
            final NativeLevelCompactionMetrics theSumMetrics,
            long theTotalSlowdowns,
            long theTotalStops,
            long theStopsPendingCompaction,
            long theSlowdownsPendingCompaction,
            long theL0Slowdowns,
            long theL0Stops,
            long theL0SlowdownsWithCompaction,
            long theL0StopsWithCompaction
    ) {
        // The map from the builder is kept without a copy. A Builder reused after build() and
        // given more levels would change this instance's contents.
        this.levelDetails = theLevelDetails;
        this.sumMetrics = theSumMetrics;
        this.totalSlowdowns = theTotalSlowdowns;
        this.totalStops = theTotalStops;
        this.stopsPendingCompaction = theStopsPendingCompaction;
        this.slowdownsPendingCompaction = theSlowdownsPendingCompaction;
        this.l0Slowdowns = theL0Slowdowns;
        this.l0Stops = theL0Stops;
        this.l0SlowdownsWithCompaction = theL0SlowdownsWithCompaction;
        this.l0StopsWithCompaction = theL0StopsWithCompaction;
    }

    /**
     * Get the maximum populated level of the database.
     *
     * @return maximum level populated in the database.
     */
    public int maxLevel() {
        // Starts at 0, so an instance with no level entries, or with only negative levels, reports
        // 0.
        int maxLevel = 0;
        for (final NativeLevelCompactionMetrics nlcs : levelDetails.values()) {
            if (nlcs.getLevel() > maxLevel) {
                maxLevel = nlcs.getLevel();
            }
        }

        return maxLevel;
    }

    /**
     * Fetch metrics for a single level in the tree.
     *
     * @param level desired level.
     *
     * @return metrics for the level or empty metrics object.
     */
    public NativeLevelCompactionMetrics metricsForLevel(final int level) {
        // Missing levels yield a fresh empty object rather than null, so callers can ask for any
        // level up to maxLevel without checking.
        NativeLevelCompactionMetrics metrics = levelDetails.get(level);
        if (metrics == null) {
            metrics = NativeLevelCompactionMetrics.emptyLevel(level);
        }
        return metrics;
    }

    /**
     * Get metrics information summed across all levels.
     *
     * @return compaction metrics aggregated across levels.
     */
    public NativeLevelCompactionMetrics totalMetrics() {
        // This can be null if the builder never had setSumMetrics called.
        return sumMetrics;
    }

    /**
     * Get the total number of compaction slowdowns across all levels.
     *
     * @return count of compaction slowdowns for all levels.
     */
    public long getTotalSlowdowns() {
        return totalSlowdowns;
    }

    /**
     * Get the total number of compaction stops across all levels.
     *
     * @return count of compaction stops for all levels.
     */
    public long getTotalStops() {
        return totalStops;
    }

    /**
     * Get the number of stops pending compaction.
     *
     * @return Stops pending compaction.
     */
    public long getStopsPendingCompaction() {
        return stopsPendingCompaction;
    }

    /**
     * Get the number of slowdowns pending compaction.
     *
     * @return slowdowns pending compaction.
     */
    public long getSlowdownsPendingCompaction() {
        return slowdownsPendingCompaction;
    }

    /**
     * Get the total L0 slowdowns.
     *
     * @return L0 slowdown count.
     */
    public long getL0Slowdowns() {
        return l0Slowdowns;
    }

    /**
     * Get the total L0 stops.
     *
     * @return L0 stops count.
     */
    public long getL0Stops() {
        return l0Stops;
    }

    /**
     * Get the count of L0 slowdowns call because we hit the L0 compaction trigger.
     *
     * @return total L0 slowdowns w/compaction count.
     */
    public long getL0SlowdownsWithCompaction() {
        return l0SlowdownsWithCompaction;
    }

    /**
     * Get the count of times we stopped flushes because we hit the L0 compaction trigger.
     *
     * @return total L0 stops w/compaction count.
     */
    public long getL0StopsWithCompaction() {
        return l0StopsWithCompaction;
    }

    /**
     * Render the entire compaction stats table.
     *
     * @return string representation of compaction table.
     */
    public String generateFullTable() {
        // The column titles are fixed-width. NativeLevelCompactionMetrics.toTableString must
        // produce columns in this same order and width, or the table misaligns.
        String header = "level files/comp  compCnt      keysI      keysD       read       rAtL    written   wToNextL movedToNextL    rTput      wTput       size score  wAmp totCompTime avgCompTime\n";

        StringBuilder sb = new StringBuilder(header);
        // Rows come out in HashMap iteration order, which is not guaranteed to be sorted by level.
        // The sum metrics row is not included.
        for (final NativeLevelCompactionMetrics nlcm : levelDetails.values()) {
            sb = sb.append(nlcm.toTableString())
                    .append('\n');
        }

        return sb.toString();
    }

    /**
     * Builder for compaction stats.
     */
    public static class Builder {
        /** Map of level numbers to compaction details. */
        private Map<Integer, NativeLevelCompactionMetrics> levelDetails = new HashMap<>();
        /** Aggregate details across all levels. */
        private NativeLevelCompactionMetrics sumMetrics;

        /** Count of the number of slowdowns performed across all levels. */
        private long totalSlowdowns;
        /** Count of the number of stops performed across all levels. */
        private long totalStops;
        /** Count of the number of times we stopped compactions across all levels. */
        private long stopsPendingCompaction;
        /** Count of the number of times we started slowing down compactions across all levels. */
        private long slowdownsPendingCompaction;

        /**
         * Count of the number of times we slowed down Level-0 compactions.
         */
        private long l0Slowdowns;
        /**
         * Count of the number of times we stopped Level-0 compactions.
         */
        private long l0Stops;
        /**
         * Count of the number of times we started slowing down Level-0 compactions.
         */
        private long l0SlowdownsWithCompaction;
        /**
         * Count of the number of times we stopped Level-0 compactions.
         */
        private long l0StopsWithCompaction;

        /**
         * Add level specific compaction details.
         *
         * @param details compaction stats struct.
         *
         * @return builder instance
         */
        public Builder addLevelDetail(final NativeLevelCompactionMetrics details) {
            // Keyed by level, so adding a second detail for the same level replaces the first one.
            Preconditions.checkNotNull(details, "Cannot add null details to level information");
            levelDetails.put(details.getLevel(), details);
            return this;
        }

        /**
         * Set the summed metrics for all levels.
         *
         * @param theSumMetrics summed compaction metrics.
         *
         * @return builder instance
         */
        public Builder setSumMetrics(final NativeLevelCompactionMetrics theSumMetrics) {
            // Null is accepted here and is passed through as-is to totalMetrics.
            this.sumMetrics = theSumMetrics;
            return this;
        }

        /**
         * Set the total number of slowdowns in the DB.
         *
         * @param theTotalSlowdowns slowdown count.
         *
         * @return builder instance
         */
        public Builder setTotalSlowdowns(final long theTotalSlowdowns) {
            this.totalSlowdowns = theTotalSlowdowns;
            return this;
        }

        /**
         * Set the total number of stops in the DB.
         *
         * @param theTotalStops stops count.
         *
         * @return builder instance
         */
        public Builder setTotalStops(final long theTotalStops) {
            this.totalStops = theTotalStops;
            return this;
        }

        /**
         * Set the total number of stops pending compaction in the DB.
         *
         * @param theStopsPendingCompaction stops count.
         *
         * @return builder instance
         */
        public Builder setStopsPendingCompaction(final long theStopsPendingCompaction) {
            this.stopsPendingCompaction = theStopsPendingCompaction;
            return this;
        }

        /**
         * Set the total number of slowdowns pending compaction in the DB.
         *
         * @param theSlowdownsPendingCompaction slowdowns count.
         *
         * @return builder instance
         */
        public Builder setSlowdownsPendingCompaction(final long theSlowdownsPendingCompaction) {
            this.slowdownsPendingCompaction = theSlowdownsPendingCompaction;
            return this;
        }

        /**
         * Set the total number of L0 slowdowns in the DB.
         *
         * @param theL0Slowdowns l0 slowdown count.
         *
         * @return builder instance
         */
        public Builder setL0Slowdowns(final long theL0Slowdowns) {
            this.l0Slowdowns = theL0Slowdowns;
            return this;
        }

        /**
         * Set the total number of L0 stops in the DB.
         *
         * @param theL0Stops l0 stops count.
         *
         * @return builder instance
         */
        public Builder setL0Stops(final long theL0Stops) {
            this.l0Stops = theL0Stops;
            return this;
        }

        /**
         * Set the total L0 slowdowns call because we hit the L0 compaction trigger.
         *
         * @param theL0SlowdownsWithCompaction L0 slowdowns w/compaction count.
         *
         * @return builder instance
         */
        public Builder setL0SlowdownsWithCompaction(final long theL0SlowdownsWithCompaction) {
            this.l0SlowdownsWithCompaction = theL0SlowdownsWithCompaction;
            return this;
        }

        /**
         * Set the count of times we stopped flushes because we hit the L0 compaction trigger.
         *
         * @param theL0StopsWithCompaction l0 stops w/compaction.
         *
         * @return builder instance
         */
        public Builder setL0StopsWithCompaction(final long theL0StopsWithCompaction) {
            this.l0StopsWithCompaction = theL0StopsWithCompaction;
            return this;
        }


        /**
         * Create a db metrics struct containing the set values.
         *
         * @return database metrics struct.
         */
        public NativeCompactionMetrics build() {
            // The builder's own map object is handed over, so its later changes would show in the
            // built metrics. Counters never set stay 0.
            return new NativeCompactionMetrics(levelDetails, sumMetrics,
                    totalSlowdowns, totalStops, stopsPendingCompaction, slowdownsPendingCompaction,
                    l0Slowdowns, l0Stops, l0SlowdownsWithCompaction, l0StopsWithCompaction
                    );
        }
    }
}
