/*
 * Tests a native quad database's indexes. Setup opens the kernel under DATA_DIR_NAME and creates
 * "quads" with SPOC over SPC and SC and POSC over CPS and OC, which the tests read together with
 * the context index. Quads are written through NativePipelineWriter under transactions from the
 * kernel's store; every begin and commit takes the next mClock value, so under snapshot isolation
 * a transaction never sees commits made after it began. The tests check what each transaction sees
 * in contents, counts and sizes, then range reads, SST bulk loads, lineage dumps, vacuums,
 * conflicts, rollbacks and cancellation.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Quads written through pipelines, the four index kinds, readers, bulk loads, dumps and vacuums
 * (over the native stand-in).
 */
class NativeQuadIndexesTest {

    /**
     * Q1 and Q2 share the first, second and fourth values and differ only in the third; Q3 differs
     * from Q1 in the first and fourth.
     */
    private static final Quad Q1 = Quads.create(1, 2, 3, 10);
    private static final Quad Q2 = Quads.create(1, 2, 4, 10);
    private static final Quad Q3 = Quads.create(5, 2, 3, 11);

    @TempDir
    Path mDir;

    private NativeStorageKernel mKernel;
    private MutableTransactionStore mStore;
    private NativeDatabase mDb;
    private long mClock = 1;

    private void openKernel() throws IOException {
        // Kept apart from setup so a test can dispose and reopen the kernel on the same directory.
        mKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.resolve(NativeStorageKernel.DATA_DIR_NAME).toString()),
                                           new CancellationManager());
        mStore = mKernel.getTransactionStore();
    }

    @BeforeEach
    void open() throws IOException {
        openKernel();
        Txn aCreator = txn(true);
        try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
            anOptions.withIndexDependency(TernaryOrder.SPOC, BinaryOrder.SPC, UnaryOrder.SC, true);
            anOptions.withIndexDependency(TernaryOrder.POSC, BinaryOrder.CPS, UnaryOrder.OC, false);
            mDb = mKernel.createDatabase("quads", aCreator, anOptions);
        }
        commit(aCreator);
    }

    @AfterEach
    void close() {
        mKernel.dispose();
    }

    private Txn txn(boolean theWritable) throws IOException {
        return txn(theWritable, IsolationLevel.SNAPSHOT_ISOLATION);
    }

    private Txn txn(boolean theWritable, IsolationLevel theLevel) throws IOException {
        return mStore.recordNewTxn(mClock++, theLevel, theWritable);
    }

    private void commit(Txn theTxn) throws IOException {
        mStore.commit(theTxn, mClock++);
    }

    /**
     * Returns how many distinct quads the pipeline wrote; the pipeline is terminated before it and
     * its options are closed.
     */
    private long write(Txn theTxn, boolean isDelete, Quad... theQuads) throws IOException {
        try (NativeWriterOptions anOptions = new NativeWriterOptions();
             NativePipelineWriter aWriter = mDb.newPipeline(theTxn, isDelete, anOptions)) {
            aWriter.write(theQuads);
            aWriter.terminate();
            return aWriter.getTotalUniqueWritten();
        }
    }

    private static <T> List<T> drain(NativeReader<T> theReader) throws IOException {
        // The reader is closed after draining, also when a read fails.
        try (theReader) {
            List<T> aList = new ArrayList<>();
            while (theReader.hasNext()) {
                aList.add(theReader.next());
            }
            return aList;
        }
    }

    private static List<Quad> quads(NativeIndex<Quad> theIndex, Txn theTxn) throws IOException {
        return drain(theIndex.newReader(theTxn));
    }

    /**
     * Inserts Q1..Q3 in one transaction and deletes Q2 in a later one: the quad, the counts and
     * the sizes are seen by each reader as of its begin.
     */
    @Test
    void writesAndDeletesQuadsSeenByTransaction() throws IOException {
        // aBefore begins before aWriter commits, so it sees none of the three quads.
        Txn aBefore = txn(false);
        Txn aWriter = txn(true);
        List<Quad> aHeard = new ArrayList<>();
        // 64-byte buffer blocks without the write-ahead log; the listener hears every quad passed
        // in, the repeated Q1 included.
        try (NativeWriterOptions anOptions = new NativeWriterOptions().bufferBlockSize(64).setUseWal(false);
             NativePipelineWriter aPipe = mDb.newPipeline(aWriter, false, anOptions, (Consumer<Quad>) aHeard::add)) {
            assertEquals(64, anOptions.copy().getBufferBlockSize());
            aPipe.write(Q1, Q2, Q3, Q1);
            aPipe.terminate();
            // Q1 written twice counts once: 3 unique quads.
            assertEquals(3, aPipe.getTotalUniqueWritten());
        }
        assertEquals(List.of(Q1, Q2, Q3, Q1), aHeard);
        commit(aWriter);
        Txn aBetween = txn(false);
        Txn aDeleter = txn(true);
        // Deleting Q2 together with a quad that was never written counts only Q2.
        assertEquals(1, write(aDeleter, true, Q2, Quads.create(9, 9, 9, 9)));
        commit(aDeleter);
        Txn anAfter = txn(false);

        NativeIndex<Quad> aSpoc = mDb.ternaryIndex(TernaryOrder.SPOC);
        NativeIndex<Quad> aPosc = mDb.ternaryIndex(TernaryOrder.POSC);
        assertFalse(aSpoc.contains(Q2, aBefore));
        assertTrue(aSpoc.contains(Q2, aBetween));
        assertFalse(aPosc.contains(Q2, anAfter));
        assertTrue(aPosc.contains(Q1, anAfter));
        // Sizes follow each snapshot: nothing before, three between, two after the delete.
        assertEquals(List.of(0L, 3L, 2L), List.of(aSpoc.size(aBefore), aSpoc.size(aBetween), aPosc.size(anAfter)));
        // The estimate still counts 3 while the snapshot after the delete sees 2.
        assertEquals(3, aSpoc.estimatedSize());

        NativeCountIndex<BinaryCount> aSpc = mDb.binaryIndex(BinaryOrder.SPC);
        NativeCountIndex<BinaryCount> aCps = mDb.binaryIndex(BinaryOrder.CPS);
        NativeCountIndex<UnaryCount> aSc = mDb.unaryIndex(UnaryOrder.SC);
        NativeCountIndex<UnaryCount> anOc = mDb.unaryIndex(UnaryOrder.OC);
        NativeCountIndex<ContextCount> aCtx = mDb.contextIndex();
        BinaryCount aPair = BinaryOrder.SPC.selector().apply(Q1);
        // Q1's SPC pair also covers Q2, so it counts 2 between and 1 after Q2's delete.
        assertEquals(List.of(0L, 2L, 1L), List.of(aSpc.count(aPair, aBefore), aSpc.count(aPair, aBetween), aSpc.count(aPair, anAfter)));
        assertEquals(1, aCps.count(BinaryOrder.CPS.selector().apply(Q1), anAfter));
        // UnaryCounts.create(1, 0, 10) looks up subject 1 in context 10, matched by Q1 and Q2
        // between and only Q1 after.
        assertEquals(List.of(2L, 1L), List.of(aSc.count(UnaryCounts.create(1, 0, 10), aBetween), aSc.count(UnaryCounts.create(1, 0, 10), anAfter)));
        // Only Q2 has its object in context 10, so the entry counts 1 between and is gone after.
        assertEquals(1, anOc.count(UnaryOrder.OC.selector().apply(Q2), aBetween));
        assertFalse(anOc.contains(UnaryOrder.OC.selector().apply(Q2), anAfter));
        assertEquals(List.of(2L, 1L), List.of(aCtx.count(ContextCounts.create(0, 10), aBetween), aCtx.count(ContextCounts.create(0, 10), anAfter)));
        // Context 10 holds Q1 and Q2 between and only Q1 after; after the delete there are two
        // contexts (10 and 11) and two SPC pairs.
        assertEquals(List.of(0L, 2L, 2L), List.of(aCtx.size(aBefore), aCtx.size(anAfter), aSpc.size(anAfter)));
        assertEquals(2, aSpc.estimatedSize());

        // After reopening, the same transaction objects read the same snapshots from the persisted
        // indexes.
        mKernel.dispose();
        openKernel();
        mDb = mKernel.getDatabase("quads", anAfter);
        assertEquals(List.of(Q1, Q3), quads(mDb.ternaryIndex(TernaryOrder.POSC), anAfter));
        assertEquals(3, mDb.ternaryIndex(TernaryOrder.SPOC).size(aBetween));
    }

    /**
     * Writer options disposed after their settings were made are copied with those settings.
     */
    @Test
    void copiesWriterOptionsOnceDisposed() throws IOException {
        try (NativeWriterOptions anOptions = new NativeWriterOptions().bufferBlockSize(64)) {
            // A copy made after an explicit dispose keeps the 64-byte block size.
            anOptions.dispose();
            assertEquals(64, anOptions.copy().getBufferBlockSize());
        }
    }

    /**
     * Readers of each kind give what the transaction sees in the index's order; bounded readers,
     * seek and reset stay within their range.
     */
    @Test
    void readsRangesInIndexOrderWithSeekAndReset() throws IOException {
        Txn aWriter = txn(true);
        List<Quad> aAll = new ArrayList<>();
        // 40 quads: x from 1 to 20, second value 100 - x, third always 7, contexts 1 and 2.
        for (long x = 1; x <= 20; x++) {
            for (long c = 1; c <= 2; c++) {
                aAll.add(Quads.create(x, 100 - x, 7, c));
            }
        }
        write(aWriter, false, aAll.toArray(new Quad[0]));
        commit(aWriter);
        Txn aReader = txn(false);

        NativeIndex<Quad> aPosc = mDb.ternaryIndex(TernaryOrder.POSC);
        List<Quad> aSorted = new ArrayList<>(aAll);
        // The POSC reader must return the quads in the order of POSC's comparator.
        aSorted.sort(TernaryOrder.POSC.comparator());
        assertEquals(aSorted, quads(aPosc, aReader));
        // Bounds are inclusive and null means open: the upper bound at index 2 gives indexes 0 to
        // 2, the lower bound at 37 gives 37 to 39.
        assertEquals(aSorted.subList(0, 3), drain(aPosc.newReader(null, aSorted.get(2), aReader)));
        assertEquals(aSorted.subList(37, 40), drain(aPosc.newReader(aSorted.get(37), null, aReader)));

        // Range from index 4 to 30 with a 256-byte read buffer.
        try (NativeReader<Quad> aRange = aPosc.newReader(aSorted.get(4), aSorted.get(30), aReader,
                                                          new NativeReaderOptions().setReadBufferSize(256))) {
            assertEquals(aSorted.get(4), aRange.next());
            aRange.seek(aSorted.get(6));
            assertEquals(aSorted.get(6), aRange.next());
            aRange.seek(aSorted.get(25));
            assertEquals(aSorted.get(25), aRange.next());
            // Seeking past the upper bound leaves nothing to read; reset returns to the lower
            // bound.
            aRange.seek(aSorted.get(35));
            assertFalse(aRange.hasNext());
            aRange.reset();
            assertEquals(aSorted.get(4), aRange.next());
        }

        List<BinaryCount> aPairs = drain(mDb.binaryIndex(BinaryOrder.CPS).newReader(aReader));
        // Each quad forms its own CPS entry, 40 in all, read in CPS comparator order.
        assertEquals(40, aPairs.size());
        assertEquals(BinaryCounts.create(81, 19, 1, 2), aPairs.get(38));
        List<BinaryCount> aCopy = new ArrayList<>(aPairs);
        aCopy.sort(BinaryOrder.CPS.comparator());
        assertEquals(aCopy, aPairs);
        // A seek backwards, after one next, still lands on the sought entry.
        try (NativeReader<BinaryCount> aSeeking = mDb.binaryIndex(BinaryOrder.CPS).newReader(aReader)) {
            aSeeking.next();
            aSeeking.seek(aPairs.get(2));
            assertEquals(aPairs.get(2), aSeeking.next());
        }

        // The third value 7 occurs 20 times in each context.
        assertEquals(List.of(UnaryCounts.create(7, 20, 1), UnaryCounts.create(7, 20, 2)),
                     drain(mDb.unaryIndex(UnaryOrder.OC).newReader(aReader)));
        // Bounds (3,0,0) and (3,0,9) take subject 3 in contexts up to 9, one quad in each of
        // contexts 1 and 2.
        assertEquals(List.of(UnaryCounts.create(3, 1, 1), UnaryCounts.create(3, 1, 2)),
                     drain(mDb.unaryIndex(UnaryOrder.SC).newReader(UnaryCounts.create(3, 0, 0), UnaryCounts.create(3, 0, 9), aReader)));
        try (NativeReader<ContextCount> aContexts = mDb.contextIndex().newReader(aReader)) {
            // Seeking to context 2 gives its 20 quads and nothing after; reset starts again at
            // context 1.
            aContexts.seek(ContextCounts.create(0, 2));
            assertEquals(ContextCounts.create(20, 2), aContexts.next());
            assertFalse(aContexts.hasNext());
            aContexts.reset();
            assertEquals(ContextCounts.create(20, 1), aContexts.next());
        }
    }

    /**
     * SST bulk loads of a ternary and a binary index (the latter through the direct memory buffer)
     * are seen by readers and counts once imported, across several chunks.
     */
    @Test
    void bulkLoadsIndexesFromSstFiles() throws Exception {
        Txn aLoader = txn(true);
        NativeIndex<Quad> aSpoc = mDb.ternaryIndex(TernaryOrder.SPOC);
        List<Quad> aLoaded = new ArrayList<>();
        // Nine quads are added in descending first value; flush, finish and importFiles must run
        // in that order, and dispose runs even on failure.
        SstIndexWriter<Quad> aWriter = aSpoc.newSstIndexWriter(aLoader, 4);
        try {
            for (long x = 9; x >= 1; x--) {
                aLoaded.add(Quads.create(x, 1, 1, 1));
                aWriter.add(aLoaded.get(aLoaded.size() - 1));
            }
            aWriter.flush();
            aWriter.finish();
            aWriter.importFiles();
        } finally {
            aWriter.dispose();
        }
        NativeCountIndex<BinaryCount> aSpc = mDb.binaryIndex(BinaryOrder.SPC);
        SstIndexWriter<BinaryCount> aPairs = aSpc.newSstIndexWriter(aLoader, 100);
        try {
            // Replaces the writer's private memory buffer by reflection with a direct buffer of
            // the same size, disposing the one it replaces.
            Field aBuffer = BaseSstIndexWriter.class.getDeclaredField("mMemoryBuffer");
            aBuffer.setAccessible(true);
            ((SSTMemoryBuffer) aBuffer.get(aPairs)).dispose();
            aBuffer.set(aPairs, new DirectSSTMemoryBuffer(BaseSstIndexWriter.BUFFER_SIZE));
            aPairs.add(BinaryCounts.create(4, 1, 3, 1));
            aPairs.add(BinaryCounts.create(2, 1, 5, 1));
            aPairs.importFiles();
        } finally {
            aPairs.dispose();
        }
        // The loader commits after both imports, so the reader begun next sees both indexes.
        commit(aLoader);
        Txn aReader = txn(false);
        // Loaded in descending order, the quads are read back in SPOC order.
        aLoaded.sort(TernaryOrder.SPOC.comparator());
        assertEquals(aLoaded, quads(aSpoc, aReader));
        assertEquals(9, aSpoc.size(aReader));
        // The pairs come back in SPC order whatever the add order; the third field of the added
        // pair, 3, is the count read for (4,1,_,1).
        assertEquals(List.of(BinaryCounts.create(2, 1, 5, 1), BinaryCounts.create(4, 1, 3, 1)), drain(aSpc.newReader(aReader)));
        assertEquals(3, aSpc.count(BinaryCounts.create(4, 1, 0, 1), aReader));
    }

    /**
     * The dump gives every stored quad with its lineage (a deleted quad too); the diagnostics
     * count the quads whose last entry is a delete older than the given transaction.
     */
    @Test
    void dumpsLineagesAndDiagnosesThem() throws IOException {
        Txn aWriter = txn(true);
        write(aWriter, false, Q1, Q2);
        commit(aWriter);
        Txn aDeleter = txn(true);
        write(aDeleter, true, Q2);
        commit(aDeleter);
        Txn aMat = txn(false);

        NativeTernaryIndex aSpoc = (NativeTernaryIndex) mDb.ternaryIndex(TernaryOrder.SPOC);
        // A 1-byte read buffer.
        NativeTernaryIndexDumpReader aDump = aSpoc.databaseDump(new NativeReaderOptions().setReadBufferSize(1));
        try {
            NativeTernaryIndexDumpReader.TernaryRow aRow = aDump.next();
            assertEquals(Q1, Quads.create(aRow.getQuad().getX(), aRow.getQuad().getY(), aRow.getQuad().getZ(), aRow.getQuad().getContext()));
            assertEquals(List.of(aWriter.beginTimestamp()), lineage(aRow.getLineage()));
            aRow = aDump.next();
            assertEquals(Q2.getZ(), aRow.getQuad().getZ());
            // Lineage entries are 8-byte timestamps: the writer's begin, then the deleter's begin
            // with the sign bit set by OR with Long.MIN_VALUE, e.g. begin 5 becomes
            // 0x8000000000000005.
            assertEquals(List.of(aWriter.beginTimestamp(), aDeleter.beginTimestamp() | Long.MIN_VALUE), lineage(aRow.getLineage()));
            assertFalse(aDump.hasNext());
        } finally {
            aDump.dispose();
        }

        // Seen from aMat: 2 quads, Q2 deletable, lineages of 1 and 2 entries averaging 1.5;
        // aWriter began before the delete, so nothing is deletable for it.
        TernaryLineageDiagnostics aDiagnostics = aSpoc.diagnostics(aMat, 16);
        assertEquals(2, aDiagnostics.numTuples());
        assertEquals(1, aDiagnostics.deletableTuples());
        assertEquals(1, aDiagnostics.minLineageLength());
        assertEquals(2, aDiagnostics.maxLineageLength());
        assertEquals(1.5, aDiagnostics.avgLineageLength());
        assertEquals(0, aSpoc.diagnostics(aWriter, 16).deletableTuples());
    }

    private static List<Long> lineage(ByteBuffer theLineage) {
        List<Long> aList = new ArrayList<>();
        while (theLineage.hasRemaining()) {
            aList.add(theLineage.getLong());
        }
        return aList;
    }

    /**
     * A vacuum removes the deleted quad and folds the counts once no live transaction can see the
     * older state; what transactions see stays the same.
     */
    @Test
    void vacuumRemovesWhatNoLiveTransactionSees() throws Exception {
        Txn aWriter = txn(true);
        write(aWriter, false, Q1, Q2, Q3);
        commit(aWriter);
        Txn anOld = txn(false);
        Txn aDeleter = txn(true);
        write(aDeleter, true, Q2);
        commit(aDeleter);
        NativeIndex<Quad> aSpoc = mDb.ternaryIndex(TernaryOrder.SPOC);
        NativeCountIndex<BinaryCount> aSpc = mDb.binaryIndex(BinaryOrder.SPC);
        NativeCountIndex<UnaryCount> anOc = mDb.unaryIndex(UnaryOrder.OC);

        // While anOld is active the vacuum keeps Q2: the estimates stay at 3 and anOld still sees
        // Q2 and its OC count.
        mDb.vacuum(true, true);
        assertEquals(List.of(3L, 3L), List.of(aSpoc.estimatedSize(), anOc.estimatedSize()));
        assertTrue(aSpoc.contains(Q2, anOld));
        assertEquals(1, anOc.count(UnaryOrder.OC.selector().apply(Q2), anOld));

        // Ending anOld leaves only aLive, which began after the delete committed.
        commit(anOld);
        Txn aLive = txn(false);
        NativeIndex<Quad> aPosc = mDb.ternaryIndex(TernaryOrder.POSC);
        // This vacuum returns a future and get waits for it; the OC estimate drops to 2 while SPOC
        // stays at 3 until its direct vacuum, and POSC reaches 2 only after compactAll.
        mDb.vacuum(false, true).get();
        assertEquals(List.of(3L, 2L), List.of(aSpoc.estimatedSize(), anOc.estimatedSize()));
        ((NativeTernaryIndex) aSpoc).directVacuum(new NativeReaderOptions(), new NativeWriterOptions());
        assertEquals(List.of(2L, 3L), List.of(aSpoc.estimatedSize(), aPosc.estimatedSize()));
        mDb.compactAll();
        assertEquals(List.of(Q1, Q3), quads(aPosc, aLive));
        assertEquals(2, aPosc.estimatedSize());
        assertEquals(List.of(Q1, Q3), quads(aSpoc, aLive));
        assertEquals(1, aSpc.count(BinaryOrder.SPC.selector().apply(Q1), aLive));
        assertEquals(2, mDb.contextIndex().size(aLive));
        TernaryLineageDiagnostics aDiagnostics = ((NativeTernaryIndex) aSpoc).diagnostics(aLive, 4);
        // After the vacuums two quads remain, none deletable, each lineage a single entry.
        assertEquals(List.of(2L, 0L, 1L), List.of(aDiagnostics.numTuples(), aDiagnostics.deletableTuples(), aDiagnostics.maxLineageLength()));
    }

    /**
     * Two writers of one quad conflict; a rolled-back write is seen by nobody; a read-uncommitted
     * reader sees an active write; writes undone in their own transaction leave nothing behind.
     */
    @Test
    void conflictsRollbacksAndIsolation() throws IOException {
        Txn aFirst = txn(true);
        Txn aSecond = txn(true);
        write(aFirst, false, Q1);
        // Deleting a quad written by a still-active transaction conflicts.
        assertThrows(WriteConflictException.class, () -> write(aSecond, true, Q1));
        // Read-uncommitted sees aFirst's active write; read-committed does not.
        Txn aDirty = txn(false, IsolationLevel.READ_UNCOMMITTED);
        Txn aClean = txn(false, IsolationLevel.READ_COMMITTED);
        NativeIndex<Quad> aSpoc = mDb.ternaryIndex(TernaryOrder.SPOC);
        assertTrue(aSpoc.contains(Q1, aDirty));
        assertFalse(aSpoc.contains(Q1, aClean));
        // The rollback removes the write even from the dirty reader, and aSecond can then write
        // Q1.
        mStore.rollback(aFirst);
        assertFalse(aSpoc.contains(Q1, aDirty));
        assertEquals(1, write(aSecond, false, Q1));

        Txn aThird = txn(true);
        // Inserting and deleting Q3 in one transaction each count 1 and leave context 11 empty.
        assertEquals(1, write(aThird, false, Q3));
        assertEquals(1, write(aThird, true, Q3));
        assertEquals(0, mDb.contextIndex().count(ContextCounts.create(0, 11), aThird));
        // The dirty reader sees aSecond's uncommitted Q1 in context 10, the one quad the estimate
        // counts.
        assertEquals(1, mDb.contextIndex().count(ContextCounts.create(0, 10), aDirty));
        assertEquals(1, aSpoc.estimatedSize());
    }

    /**
     * Empty ranges and indexes give readers with nothing to read; a cancelled pipeline writes
     * nothing; a missing index order is refused.
     */
    @Test
    void emptyRangesCancellationAndMissingIndexes() throws IOException {
        Txn aWriter = txn(true);
        NativeIndex<Quad> aSpoc = mDb.ternaryIndex(TernaryOrder.SPOC);
        assertEquals(List.of(), quads(aSpoc, aWriter));
        write(aWriter, false, Q1, Q3);
        // No quad has a first value from 2 to 4, bounds given high to low cover nothing, and no
        // context follows 11.
        assertEquals(List.of(), drain(aSpoc.newReader(Quads.create(2, 0, 0, 0), Quads.create(4, 0, 0, 0), aWriter)));
        assertEquals(List.of(), drain(aSpoc.newReader(Q3, Q1, aWriter)));
        assertEquals(List.of(), drain(mDb.contextIndex().newReader(ContextCounts.create(0, 12), null, aWriter)));

        CancellationManager aManager = new CancellationManager();
        try (CancellationPoint aPoint = aManager.registerCancellationPoint("load", "quads");
             NativeWriterOptions anOptions = new NativeWriterOptions();
             NativePipelineWriter aPipe = mDb.newPipeline(aWriter, false, anOptions, aPoint)) {
            // Cancelling before the write makes it throw, and Q2 is never stored.
            aManager.cancel("quads");
            assertThrows(CancellationException.class, () -> aPipe.write(Q2));
        }
        assertFalse(aSpoc.contains(Q2, aWriter));
        // No OPSC index was configured for this database.
        assertThrows(IllegalArgumentException.class, () -> mDb.ternaryIndex(TernaryOrder.OPSC));
        assertEquals(Arrays.asList(Q1, Q3), quads(aSpoc, aWriter));
    }
}
