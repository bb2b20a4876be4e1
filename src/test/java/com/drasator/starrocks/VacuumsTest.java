/*
 * Tests the dictionary and statistics vacuums of a native database. Setup creates "db" with a POSC
 * index depending on POC and PC and commits it. mClock feeds every begin and commit timestamp, so
 * each transaction or commit is later than all before it. Dictionary entries use 8-byte big-endian
 * ids as keys and 20-byte values; the listener copies each removed value into mRemoved, which
 * vacuum clears before a run and returns as a sorted copy. The statistics test stores entries
 * keyed by transaction timestamps and checks which survive.
 */
package com.drasator.starrocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Dictionary and statistics vacuum: what no index or live transaction uses goes, and only that
 * (over the native stand-in).
 */
class VacuumsTest {

    @TempDir
    Path mDir;

    private NativeStorageKernel mKernel;

    private MutableTransactionStore mStore;

    private NativeDatabase mDb;

    /**
     * Starts at 1; txn() and each commit take the next value, so timestamps never repeat.
     */
    private long mClock = 1;

    /**
     * Three threads serve the multi-threaded dictionary vacuum; the pool is shut down after each
     * test.
     */
    private final ListeningExecutorService mExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3));

    /**
     * Concurrent map ordered by id, filled by the listener during a vacuum.
     */
    private final Map<Long, byte[]> mRemoved = new ConcurrentSkipListMap<>();

    private final NativeDictionaryListener mListener = (theId, theValue) -> {
        // Copies the value's remaining bytes into a new array, advancing theValue's position, so
        // each id keeps its own array.
        byte[] aValue = new byte[theValue.remaining()];
        theValue.get(aValue);
        mRemoved.put(theId, aValue);
    };

    @BeforeEach
    void open() throws IOException {
        mKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.toString()), new CancellationManager());
        mStore = mKernel.getTransactionStore();
        Txn aCreator = txn();
        try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
            anOptions.withIndexDependency(TernaryOrder.POSC, BinaryOrder.POC, UnaryOrder.PC, true);
            mDb = mKernel.createDatabase("db", aCreator, anOptions);
        }
        // Commits the creator at the next clock value, so every later transaction sees the
        // database.
        mStore.commit(aCreator, mClock++);
    }

    @AfterEach
    void close() throws Exception {
        // Waits for compaction before disposing the kernel.
        mDb.awaitCompaction();
        mKernel.dispose();
        mExecutor.shutdown();
    }

    private Txn txn() throws IOException {
        return mStore.recordNewTxn(mClock++, IsolationLevel.SNAPSHOT_ISOLATION, true);
    }

    /**
     * isDelete selects a delete pipeline; with theCommit false the transaction stays active and
     * its quads stay pending.
     */
    private void write(boolean isDelete, boolean theCommit, Quad... theQuads) throws IOException {
        Txn aTxn = txn();
        try (NativeWriterOptions anOptions = new NativeWriterOptions();
             NativePipelineWriter aWriter = mDb.newPipeline(aTxn, isDelete, anOptions)) {
            aWriter.write(theQuads);
            aWriter.terminate();
        }
        if (theCommit) {
            mStore.commit(aTxn, mClock++);
        }
    }

    private void putDictionary(long... theIds) {
        for (long anId : theIds) {
            // ByteBuffer writes big-endian by default, so id 5 becomes seven zero bytes then 5.
            byte[] aKey = ByteBuffer.allocate(8).putLong(anId).array();
            mDb.dictionary().put(aKey, 8, value(anId), 20);
        }
    }

    private static byte[] value(long theId) {
        // Twenty zero bytes with the id in the last eight (offsets 12 to 19), e.g. id 5 sets only
        // byte 19 to 5.
        return ByteBuffer.allocate(20).putLong(12, theId).array();
    }

    private Map<Long, byte[]> vacuum(boolean isMultiThreaded, String thePreserved, int theTotal) throws IOException {
        mRemoved.clear();
        // Both start at -1 so an assertion fails if the vacuum never sets them.
        MutableInt aTotal = new MutableInt(-1);
        MutableInt aVacuumed = new MutableInt(-1);
        if (isMultiThreaded) {
            mDb.multiThreadedVacuumDictionary(mExecutor, txn(), thePreserved, mListener, aTotal, aVacuumed, true);
        } else {
            mDb.singleThreadedVacuumDictionary(mExecutor, txn(), thePreserved, mListener, aTotal, aVacuumed, true);
        }
        // theTotal is the number of dictionary entries examined; the vacuumed count must equal the
        // listener's removals.
        assertEquals(theTotal, aTotal.intValue());
        assertEquals(mRemoved.size(), aVacuumed.intValue());
        // The TreeMap copy is ordered by id and unaffected by the next call's clear.
        return new TreeMap<>(mRemoved);
    }

    @Test
    void dictionaryVacuumRemovesWhatNoQuadUses() throws IOException {
        // After the delete only quad (1,2,3,10) remains, so ids 1, 2, 3 and 10 stay, 6 is kept by
        // the preserved list, and of the 7 entries only 4 and 5 go.
        write(false, true, Quads.create(1, 2, 3, 10), Quads.create(4, 2, 5, 10));
        write(true, true, Quads.create(4, 2, 5, 10));
        putDictionary(1, 2, 3, 4, 5, 6, 10);

        Map<Long, byte[]> aRemoved = vacuum(false, "6", 7);

        assertEquals(Map.of(4L, value(4), 5L, value(5)).keySet(), aRemoved.keySet());
        assertArrayEquals(value(5), aRemoved.get(5L));
        // The removed id reads as null while the preserved and used ids keep their values.
        assertNull(mDb.dictionary().getBELong(4));
        assertArrayEquals(value(6), mDb.dictionary().getBELong(6));
        assertArrayEquals(value(1), mDb.dictionary().getBELong(1));
    }

    @Test
    void runningTransactionsAndPendingWritesKeepTheirIds() throws IOException {
        write(false, true, Quads.create(1, 2, 3, 10));
        // Read-only transaction begun after the first commit and before the delete, so it still
        // sees quad (1,2,3,10).
        Txn anEarlyReader = mStore.recordNewTxn(mClock++, IsolationLevel.SNAPSHOT_ISOLATION, false);
        write(true, true, Quads.create(1, 2, 3, 10));
        write(false, false, Quads.create(20, 2, 21, 10));
        // 7 entries plus ids 100 to 139 give the 47 examined; the reader keeps 1, 2, 3 and 10, the
        // pending write keeps 20 and 21, and 22 plus the 40 extra ids make the 41 removed.
        putDictionary(1, 2, 3, 10, 20, 21, 22);
        for (long anId = 100; anId < 140; anId++) {
            putDictionary(anId);
        }

        // the early reader still sees the deleted quad, the active writer's quad is pending
        Map<Long, byte[]> aRemoved = vacuum(true, null, 47);
        assertEquals(41, aRemoved.size());
        assertTrue(aRemoved.containsKey(22L) && aRemoved.containsKey(100L) && aRemoved.containsKey(139L));

        // Ending the early reader leaves the deleted quad unseen; of the 6 remaining entries only
        // 1 and 3 go, since 2 and 10 are still used by the pending quad (20,2,21,10).
        mStore.commit(anEarlyReader, mClock++);
        assertEquals(Map.of(1L, 0, 3L, 0).keySet(), vacuum(false, "", 6).keySet());

        // A preserved list with a non-numeric item is rejected.
        assertThrows(IllegalArgumentException.class, () -> new DictionaryVacuum(mDb, 1, "2,x"));
        // After removing 2 the dictionary holds 10, 20 and 21; the preserved list names all of
        // them with semicolon, comma, space and tab separators.
        mDb.dictionary().remove(ByteBuffer.allocate(8).putLong(2).array(), 8);
        try (DictionaryVacuum anEmpty = new DictionaryVacuum(mDb, 1, " 2 ;\t10,20 ,21")) {
            DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();
            // Bounds 10 and 9 cover no records, so nothing is counted.
            anEmpty.vacuumDictionaryChunk(aReport, null, 10, 9);
            assertEquals(0, aReport.getTotalRecordsCount());
            anEmpty.vacuumAllDictionary(aReport, null);
            // A full pass examines all 3 entries and removes none, since every one is preserved.
            assertEquals(3, aReport.getTotalRecordsCount());
            assertEquals(0, aReport.getVacuumedRecordsCount());
            // The lowest and highest ids left in the dictionary, 10 and 21.
            assertEquals(10, anEmpty.fistDictionaryValue());
            assertEquals(21, anEmpty.lastDictionaryValue());
        }
    }

    @Test
    void statisticsVacuumKeepsWhatLiveTransactionsRead() throws Exception {
        // Three entries take the begin timestamps of committed writers; the fourth is mClock + 5,
        // later than any transaction begun here.
        long[] aStatistics = new long[4];
        for (int i = 0; i < 3; i++) {
            Txn aWriter = txn();
            aStatistics[i] = aWriter.beginTimestamp();
            mStore.commit(aWriter, mClock++);
        }
        // Both begin after the three writers commit and stay active through the vacuum.
        Txn aRunning = txn();
        Txn aVacuum = txn();
        aStatistics[3] = mClock + 5;
        for (long aTx : aStatistics) {
            // Key is the timestamp then 7, both as 8 big-endian bytes; the characteristic sets
            // store uses only the first 12 bytes, the timestamp and four zero bytes.
            byte[] aKey = ByteBuffer.allocate(16).putLong(aTx).putLong(7).array();
            mDb.getPropertyStatisticsStore().put(aKey, 16, new byte[] {1}, 1);
            mDb.getCharacteristicSetsStore().put(aKey, 12, new byte[0], 0);
        }
        StatisticVacuumingManager aManager = mDb.getStatisticVacuumingManager();
        // Registering the first timestamp as active keeps its entries.
        aManager.getActiveTransactions().add(aStatistics[0]);
        // A direct executor runs the submitted vacuum on this thread, passing the vacuum
        // transaction's begin timestamp.
        ListeningExecutorService anExecutor = MoreExecutors.newDirectExecutorService();
        aManager.submitVacuuming(anExecutor, () -> aManager.vacuum(aVacuum.beginTimestamp()));
        aManager.awaitTermination(1000);

        // the first is an active one, the third is the newest the vacuum and the running
        // transaction see, the fourth is newer: only the second goes
        for (int i = 0; i < 4; i++) {
            byte[] aKey = ByteBuffer.allocate(16).putLong(aStatistics[i]).putLong(7).array();
            assertEquals(i != 1, mDb.getPropertyStatisticsStore().get(aKey, 16) != null, "statistics " + i);
            assertEquals(i != 1, mDb.getCharacteristicSetsStore().get(aKey, 12) != null, "sets " + i);
        }
        // The vacuum leaves the running transaction active.
        assertTrue(aRunning.isActive());
    }
}
