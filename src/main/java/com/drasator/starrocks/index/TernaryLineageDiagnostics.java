/*
 * Scans every row of a ternary index through its dump reader. It reports the row count, how many
 * rows look deletable for a given transaction, and statistics on lineage length measured in longs.
 * Collector drives one pass: it opens the reader with caching disabled, reads each row's lineage
 * buffer, feeds its length to LengthStats and tests its last entry, then disposes the reader in
 * finally. LengthStats keeps exact min, max, running mean and variance alongside a uniformly
 * sampled histogram for deciles.
 */
package com.drasator.starrocks.index;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.UniformReservoir;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Compute statistics relevant to the lineage retained within a particular
 * ternary index for the purposes of vacuuming.
 */
public class TernaryLineageDiagnostics {

    private final long numRawTuples;
    private final long deletableTuples;
    private final LengthStats lineageLengthStats;

    private TernaryLineageDiagnostics(long theTuples,
                                      long theDeletable,
                                      LengthStats theLengthStats) {
        this.numRawTuples = theTuples;
        this.deletableTuples = theDeletable;
        this.lineageLengthStats = theLengthStats;
    }

    public long numTuples() {
        return numRawTuples;
    }

    public long deletableTuples() {
        return deletableTuples;
    }

    public long minLineageLength() {
        return lineageLengthStats.min();
    }

    public long maxLineageLength() {
        return lineageLengthStats.max();
    }

    public double avgLineageLength() {
        return lineageLengthStats.average();
    }

    public double stdDevLineageLength() {
        return lineageLengthStats.stdDev();
    }

    public long[] lineageLengthDeciles() {
        return lineageLengthStats.deciles();
    }

    /**
     * Builds a Collector for a single pass; its counters are never reset, so calling process()
     * twice on the same Collector would add both passes together.
     */
    public static TernaryLineageDiagnostics compute(Txn mat,
                                                    NativeTernaryIndex index,
                                                    int sampleSize) throws IOException {
        return new Collector(mat, index, sampleSize).process();
    }


    public static class Collector {

        private final Txn mat;
        private final NativeTernaryIndex index;
        private long numRawTuples;
        private long tuplesThatCouldBeDeleted;

        private LengthStats lineageLengthStats;

        public Collector(Txn mat, NativeTernaryIndex theIndex, int sampleSize) {
            this.mat = mat;
            this.index = theIndex;
            this.lineageLengthStats = new LengthStats(sampleSize);
        }

        public TernaryLineageDiagnostics process() throws IOException {

            NativeReaderOptions nro = new NativeReaderOptions();
            nro.setUseCache(false);

            // The reader is disposed in finally, so its native resources are released even when
            // iteration throws.
            NativeTernaryIndexDumpReader reader = index.databaseDump(nro);
            try {
                while (reader.hasNext()) {

                    NativeTernaryIndexDumpReader.TernaryRow tr = reader.next();
                    numRawTuples++;
                    ByteBuffer lineageBuffer = tr.getLineage();

                    lineageBuffer.mark();
                    // Length is counted in longs: a slice with limit 24 holds 3 entries. The last
                    // long is read at limit minus 8, so each row needs at least one entry.
                    int numLineages = lineageBuffer.limit() / Long.BYTES;
                    lineageLengthStats.update(numLineages);

                    // tuples that could be deleted have the top bit on and their last one is
                    // strictly precedent to beginTimestamp().
                    lineageBuffer.position(lineageBuffer.limit() - Long.BYTES);
                    final long lastTxnId = lineageBuffer.getLong();
                    // The low 63 bits are compared with the begin timestamp and the top bit is
                    // tested. With lastTxnId = Long.MIN_VALUE | 5 and beginTimestamp 10, 5 < 10
                    // and the bit is set, so the row counts.
                    if ((lastTxnId & Long.MAX_VALUE) < mat.beginTimestamp() && (lastTxnId & Long.MIN_VALUE) != 0) {
                        tuplesThatCouldBeDeleted++;
                    }
                }
            } finally {
                reader.dispose();
            }

            return new TernaryLineageDiagnostics(numRawTuples, tuplesThatCouldBeDeleted, lineageLengthStats);
        }


        /**
         * Convert the incoming byte buffer into a long array of lineage.
         *
         * @param theLineageBuffer the buffer to parse into longs
         * @return the parsed lineage
         */
        private long[] parseBuffer(ByteBuffer theLineageBuffer) {
            // The array is sized from the remaining bytes, so this reads from the current position
            // to the limit and leaves the buffer's position at its limit.
            long[] arr = new long[theLineageBuffer.remaining() / Long.BYTES];
            int pos = 0;
            while (theLineageBuffer.remaining() > 0) {
                arr[pos] = theLineageBuffer.getLong();
                pos++;
            }
            return arr;
        }
    }

    private static class LengthStats {

        private final int sampleSize;
        private double avgLength = 0;
        private double varLength = 0;
        /**
         * Before any update, min and max stay at these extremes.
         */
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;
        /**
         * Keeps a uniform random sample of at most sampleSize lengths for the deciles, while
         * getCount() counts every update and so serves as n for the running mean and variance.
         */
        private final Histogram lengthSample;

        public LengthStats(int theSampleSize) {
            this.sampleSize = theSampleSize;
            this.lengthSample = new Histogram(new UniformReservoir(theSampleSize));
        }

        void update(int theLength) {

            if (theLength < min) {
                min = theLength;
            }

            if (theLength > max) {
                max = theLength;
            }

            // Welford's method
            lengthSample.update(theLength);
            // Example with lengths 2 then 4: after the first update n=1, avg=2 and var=0; after
            // the second n=2, avg=3 and var=0+(4-2)*(4-3)=2, so stdDev() gives sqrt(2/2)=1.
            final double newAvg = avgLength + (theLength - avgLength)/lengthSample.getCount();
            final double newVar = varLength + (theLength - avgLength) * (theLength - newAvg);
            this.avgLength = newAvg;
            this.varLength = newVar;
        }

        long min() {
            return min;
        }

        long max() {
            return max;
        }

        double average() {
            return avgLength;
        }

        double stdDev() {
            // Divides the running sum of squares by n, which gives the population standard
            // deviation; with no updates this is 0/0, which yields NaN.
            return Math.sqrt(varLength/lengthSample.getCount());
        }

        long[] deciles() {
            long[] deciles = new long[10];
            int p = 0;
            // Adding 0.1 in floating point reaches 0.9999999999999999 rather than 1.0 after nine
            // steps, so the loop runs ten times and fills all ten slots, the last one near the
            // sample maximum.
            for (double decile = 0.1; decile < 1.0; decile += 0.1) {
                deciles[p] = (long) lengthSample.getSnapshot().getValue(decile);
                p++;
            }
            return deciles;
        }
    }
}
