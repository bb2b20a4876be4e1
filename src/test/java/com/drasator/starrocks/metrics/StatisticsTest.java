/*
 * Runs the statistics calls against a real kernel opened in a temporary directory: it creates two
 * databases under one transaction, writes three value entries and one flushed dictionary entry to
 * the first, and checks kernel-wide counts, per-block database statistics and file counts. A
 * second test reads the process and machine memory snapshot and checks relations between its
 * values.
 */
package com.drasator.starrocks.metrics;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics.IndexType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Kernel and database statistics and the memory snapshot (over the native stand-in).
 */
class StatisticsTest {

    @TempDir
    Path mDir;

    @Test
    void statisticsCountTheDatabasesAndTheKeysWritten() throws IOException {
        NativeStorageKernel aKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.toString()), new CancellationManager());
        try {
            // Transaction 7 becomes the create transaction read back from the statistics.
            Txn aTxn = aKernel.getTransactionStore().recordNewTxn(7, IsolationLevel.SNAPSHOT_ISOLATION, true);
            NativeDatabase aDb;
            try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
                anOptions.withIndexDependency(TernaryOrder.SPOC, BinaryOrder.SPC, UnaryOrder.SC, true);
                // OPSC without binary or unary dependencies adds only its own index block.
                anOptions.withIndexDependency(TernaryOrder.OPSC, null, null, false);
                aDb = aKernel.createDatabase("a", aTxn, anOptions);
            }
            // The second database makes the kernel count 2.
            aKernel.createDatabase("b", aTxn);
            for (long aKey = 0; aKey < 3; aKey++) {
                byte[] aBytes = ByteBuffer.allocate(8).putLong(aKey).array();
                aDb.valueTable().put(aBytes, 8, aBytes, 8);
            }
            aDb.dictionary().put(new byte[] {1}, 1, new byte[] {2}, 1);
            // Flushing only the dictionary moves its entry into one level-0 file while the three
            // value entries stay in the memtable.
            aDb.dictionary().flush();

            NativeKernelStatistics aKernelStatistics = aKernel.getStatistics();
            assertEquals(2, aKernelStatistics.getNumDatabases());
            assertTrue(aKernelStatistics.getMemtableStats().getNumEntriesActiveMemtable() > 3);
            assertTrue(aKernelStatistics.getBlockCacheStats().getTotalCapacity() > 0);

            NativeDatabaseStatistics aStatistics = aDb.statistics();
            assertEquals(7, aStatistics.getCreateTxn());
            // Thirteen blocks: SPOC and OPSC, SPC, SC, the context, and the eight stores.
            assertEquals(2 + 1 + 1 + 1 + 8, aStatistics.getAllStatistics().size());
            NativeIndexStatistics aValues = aStatistics.getIndexStatistics(IndexType.VALUE);
            assertEquals(3, aValues.getNumKeys());
            assertEquals(0, aValues.getTotalFileCount());
            assertEquals(3, aValues.getMemtableStats().getNumEntriesActiveMemtable());
            NativeIndexStatistics aDictionary = aStatistics.getIndexStatistics(IndexType.DICT);
            assertEquals(1, aDictionary.getNumKeys());
            assertEquals(1, aDictionary.getTotalFileCount());
            assertEquals(1, aDictionary.getCompactionStats().metricsForLevel(0).getNumFiles());
            assertTrue(aDictionary.getCompactionStats().metricsForLevel(0).getSize() > 0);
            // The database total equals the dictionary's single file since nothing else was
            // flushed.
            assertEquals(1, aStatistics.getTotalFileCount());
            // Writes went only to the value table and dictionary, so this index is empty.
            assertEquals(0, aStatistics.getIndexStatistics(TernaryOrder.OPSC).getNumKeys());
            assertNotNull(aStatistics.getIndexStatistics(IndexType.CTX).getCompactionStats());
        } finally {
            // Dispose in finally so the kernel is disposed even when an assertion fails.
            aKernel.dispose();
        }
    }

    @Test
    void memorySnapshotReadsTheMachineAndTheProcess() throws ClassNotFoundException {
        // Initializes the kernel class before the static memory snapshot call.
        Class.forName(NativeStorageKernel.class.getName());
        OSMemory aMemory = NativeOSMetrics.getMemorySnapshot();
        // The snapshot is checked only by inequalities, since its values vary by machine and over
        // time.
        assertTrue(aMemory.getTotalSystemMemory() >= aMemory.getAvailableSystemMemory());
        assertTrue(aMemory.getAvailableSystemMemory() > 0);
        assertTrue(aMemory.getVirtualSize() >= aMemory.getResidentSize());
        assertTrue(aMemory.getResidentSizePeak() >= aMemory.getResidentSize());
        assertTrue(aMemory.getResidentSize() > 0);
        assertTrue(aMemory.getPageSize() >= 4096);
        assertTrue(aMemory.getRegionCount() > 0);
    }
}
