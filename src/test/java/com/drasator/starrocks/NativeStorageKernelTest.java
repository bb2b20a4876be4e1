/*
 * Tests the lifecycle of NativeStorageKernel. It checks the native library version, creates
 * databases under transactions with index and compression options, and checks which transactions
 * see a database. It also checks that commits, rollbacks and database settings survive a dispose
 * and reopen, and covers drops through a TransactionStateListener, recreation, renames, vacuuming
 * and lookups of absent names and ids. The helpers open and bytes are shared with other tests.
 * Each test disposes every kernel it opens, in finally blocks where later assertions could throw.
 */
package com.drasator.starrocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.drasator.index.Quads;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;
import com.drasator.starrocks.mvcc.DirectTransactionStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Loading the native library, kernels, transactions and databases (over the native stand-in).
 */
class NativeStorageKernelTest {

    @TempDir
    Path mDir;

    /**
     * Opens a kernel with data under DATA_DIR_NAME in theDir, a memory budget of 64L << 20 =
     * 67,108,864 bytes, parallelism 2, 10 bloom bits per key, 16 KiB blocks and BULK_LOAD memory
     * mode. Opening the same directory again finds the same data, which the reopen tests rely on.
     */
    static NativeStorageKernel open(Path theDir) throws IOException {
        return NativeStorageKernel.open(NativeStorageKernel.newOptions(theDir.resolve(NativeStorageKernel.DATA_DIR_NAME).toString())
                                                         .setMemoryBudget(64L << 20)
                                                         .setParallelism(2)
                                                         .setBloomBitsPerKey(10)
                                                         .setBlockSize(16384)
                                                         .setInfoLogLevel(2)
                                                         .setMemoryMode(PredefinedMemoryRatio.BULK_LOAD),
                                       new CancellationManager());
    }

    @Test
    void loadsTheLibraryAndChecksItsVersion() throws Exception {
        // Class.forName with one argument initialises the class, which runs its static
        // initialisers.
        Class.forName(NativeStorageKernel.class.getName());
        StarrocksUtils.checkLibraryVersion(StarrocksUtils.getLibVersion());
        // When DEBUG_DEVEL_BUILD is unset, a mismatched version must raise IllegalStateException;
        // when it is set, that check is skipped.
        if (System.getenv(StarrocksUtils.DEBUG_DEVEL_BUILD) == null) {
            assertThrows(IllegalStateException.class, () -> StarrocksUtils.checkLibraryVersion("0.0.1"));
        }
    }

    @Test
    void databasesAndTransactionsOutliveAReopen() throws IOException {
        NativeStorageKernel aKernel = open(mDir);
        MutableTransactionStore aStore = aKernel.getTransactionStore();
        // Transaction 10 is a writable SI creator. 11 is an SI reader started before the create
        // commits. 12 reads uncommitted data. 13 is a writable READ_COMMITTED transaction that is
        // later rolled back.
        Txn aCreator = aStore.recordNewTxn(10, IsolationLevel.SNAPSHOT_ISOLATION, true);
        Txn anEarlyReader = aStore.recordNewTxn(11, IsolationLevel.SNAPSHOT_ISOLATION, false);
        Txn aDirtyReader = aStore.recordNewTxn(12, IsolationLevel.READ_UNCOMMITTED, false);
        Txn aLoser = aStore.recordNewTxn(13, IsolationLevel.READ_COMMITTED, true);
        NativeDatabase aDb;
        try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
            // SPOC brings SPC and SC along with it, while POSC has no dependents. The assertions
            // below show the resulting ternary, binary and unary orders.
            anOptions.withIndexDependency(TernaryOrder.SPOC, BinaryOrder.SPC, UnaryOrder.SC, true);
            anOptions.withIndexDependency(TernaryOrder.POSC, null, null, false);
            anOptions.withCompression((byte) 1);
            anOptions.withWALEnabled(false);
            anOptions.withDictionaryBlockSize(4096);
            // The options are closed when the try block ends. The database keeps their settings,
            // as the checks after the reopen show.
            aDb = aKernel.createDatabase("db", aCreator, anOptions);
        }
        // The creator sees its own uncommitted database and so does the READ_UNCOMMITTED reader,
        // while SI reader 11 does not.
        assertEquals(Set.of("db"), aKernel.getNativeDatabaseNames(aCreator));
        assertEquals(Set.of("db"), aKernel.getNativeDatabaseNames(aDirtyReader));
        assertEquals(Set.of(), aKernel.getNativeDatabaseNames(anEarlyReader));
        assertEquals(EnumSet.of(TernaryOrder.SPOC, TernaryOrder.POSC), aDb.ternaryOrders());
        assertEquals(EnumSet.of(BinaryOrder.SPC), aDb.binaryOrders());
        assertEquals(EnumSet.of(UnaryOrder.SC), aDb.unaryOrders());
        aDb.dictionary().put(bytes("k"), 1, bytes("v"), 1);
        aStore.commit(aCreator, 14);
        aStore.rollback(aLoser);
        Txn aLateReader = aStore.recordNewTxn(15, IsolationLevel.SNAPSHOT_ISOLATION, false);
        // Transaction 15 starts after the commit at 14 and gets back the very same instance.
        // Reader 11 still sees nothing.
        assertSame(aDb, aKernel.getDatabase("db", aLateReader));
        assertNull(aKernel.getDatabase("db", anEarlyReader));
        aKernel.dispose();

        aKernel = open(mDir);
        try {
            aStore = aKernel.getTransactionStore();
            // After the reopen, each transaction comes back with its state, isolation level and
            // writable flag. 11 was never ended and is still active.
            TxnImpl aCommitted = (TxnImpl) aStore.getTransaction(10);
            assertEquals(Txn.State.COMMITTED, aCommitted.currentState());
            assertTrue(aCommitted.isWritable());
            assertEquals(IsolationLevel.READ_UNCOMMITTED, aStore.getTransaction(12).isolationLevel());
            assertTrue(aStore.getTransaction(11).isActive());
            assertTrue(aStore.getTransaction(13).isRolledback());
            NativeDatabase aReopened = aKernel.getDatabase("db", aStore.getTransaction(15));
            assertEquals("db", aReopened.name());
            assertTrue(aReopened.isDatabaseValid());
            assertEquals(EnumSet.of(TernaryOrder.SPOC, TernaryOrder.POSC), aReopened.ternaryOrders());
            assertEquals(EnumSet.of(UnaryOrder.SC), aReopened.unaryOrders());
            assertArrayEquals(bytes("v"), aReopened.dictionary().get(bytes("k"), 1));
            // Even after the reopen, the snapshot of 11 still excludes the database.
            assertNull(aKernel.getDatabase("db", aStore.getTransaction(11)));
        } finally {
            aKernel.dispose();
        }
    }

    @Test
    void copiedDatabaseOptionsKeepCompressionAndConflictChecking() throws IOException {
        NativeStorageKernel aKernel = open(mDir);
        try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
            anOptions.withCompression((byte) 2);
            anOptions.setForceWriteConflictChecking(false);
            try (NativeDatabaseOptions aCopy = NativeDatabaseOptions.copy(anOptions)) {
                // On the copy, giving a binary order without a unary one is rejected with
                // IllegalArgumentException.
                assertThrows(IllegalArgumentException.class, () -> aCopy.withIndexDependency(TernaryOrder.SPOC, BinaryOrder.SPC, null, false));
                aCopy.withIndexDependency(TernaryOrder.SPOC, null, null, false);
                Txn aCreator = aKernel.getTransactionStore().recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true);
                // Compression 2, set on the original options, takes effect through the copy.
                assertEquals(2, aKernel.createDatabase("db", aCreator, aCopy).getCompression());
            }
        } finally {
            aKernel.dispose();
        }
    }

    @Test
    void dropsRecreatesRenamesAndVacuumsVersions() throws IOException {
        NativeStorageKernel aKernel = open(mDir);
        MutableTransactionStore aStore = aKernel.getTransactionStore();
        Txn aCreator = aStore.recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true);
        NativeDatabase aFirst = aKernel.createDatabase("a", aCreator);
        aFirst.valueTable().put(bytes("x"), 1, bytes("1"), 1);
        aStore.commit(aCreator, 2);

        Txn aDropper = aStore.recordNewTxn(3, IsolationLevel.SNAPSHOT_ISOLATION, true);
        Txn aRival = aStore.recordNewTxn(4, IsolationLevel.SNAPSHOT_ISOLATION, true);
        TransactionStateListener aListener = aKernel.drop("a", aDropper);
        assertSame(aDropper, aListener.getAssociatedTransaction());
        // A second writable transaction cannot drop the database while the first drop is
        // uncommitted.
        assertThrows(WriteConflictException.class, () -> aKernel.drop("a", aRival));
        aStore.rollback(aRival);
        aStore.commit(aDropper, 5);
        // The test calls the listener itself: onCommit first, then
        // minimumActiveTransactionExceeded.
        aListener.onCommit();
        aListener.minimumActiveTransactionExceeded();
        // the dropped version's data went with it
        assertThrows(IOException.class, () -> aFirst.valueTable().get(bytes("x"), 1));

        Txn aRecreator = aStore.recordNewTxn(6, IsolationLevel.SNAPSHOT_ISOLATION, true);
        // After the committed drop, transaction 6 sees no database a. The new a is a separate
        // instance that starts empty.
        assertNull(aKernel.getDatabase("a", aRecreator));
        NativeDatabase aSecond = aKernel.createDatabase("a", aRecreator);
        assertNotSame(aFirst, aSecond);
        assertNull(aSecond.valueTable().get(bytes("x"), 1));
        aStore.commit(aRecreator, 7);
        Txn aFailed = aStore.recordNewTxn(8, IsolationLevel.SNAPSHOT_ISOLATION, true);
        // Database d is created and then rolled back. Vacuuming it under transaction 9 makes the
        // stale handle fail with IOException.
        NativeDatabase anAborted = aKernel.createDatabase("d", aFailed);
        aStore.rollback(aFailed);

        Txn aVacuumer = aStore.recordNewTxn(9, IsolationLevel.SNAPSHOT_ISOLATION, true);
        aKernel.vacuumDatabase("d", aVacuumer);
        assertThrows(IOException.class, () -> anAborted.dictionary().size());

        // renameDatabase and dropDatabaseName take no transaction. The rename is visible to 9 at
        // once, and c is created and its name dropped, so after the reopen only b is listed.
        aKernel.renameDatabase("a", "b");
        assertEquals(Set.of("b"), aKernel.getNativeDatabaseNames(aVacuumer));
        assertEquals("b", aKernel.getDatabase("b", aVacuumer).name());
        aKernel.createDatabase("c", aVacuumer);
        aKernel.dropDatabaseName("c");
        aStore.commit(aVacuumer, 10);
        aKernel.vacuumAllDatabases(aVacuumer);
        aKernel.dispose();

        NativeStorageKernel aReopened = open(mDir);
        try {
            Txn aReader = aReopened.getTransactionStore().recordNewTxn(11, IsolationLevel.SNAPSHOT_ISOLATION, false);
            assertEquals(Set.of("b"), aReopened.getNativeDatabaseNames(aReader));
        } finally {
            aReopened.dispose();
        }
    }

    @Test
    void aDatabaseDroppedAndCreatedAgainInOneTransactionKeepsTheNewVersion() throws IOException {
        NativeStorageKernel aKernel = open(mDir);
        MutableTransactionStore aStore = aKernel.getTransactionStore();
        Txn aCreator = aStore.recordNewTxn(10, IsolationLevel.SNAPSHOT_ISOLATION, true);
        TransactionStateListener aListener;
        NativeDatabase aDb;
        try (NativeDatabaseOptions anOptions = NativeDatabaseOptions.create()) {
            anOptions.withIndexDependency(TernaryOrder.SPOC, null, null, false);
            // Within one transaction x is created, dropped and created again; getDatabase returns
            // the second instance.
            aKernel.createDatabase("x", aCreator, anOptions);
            aListener = aKernel.drop("x", aCreator);
            aDb = aKernel.createDatabase("x", aCreator, anOptions);
        }
        assertSame(aDb, aKernel.getDatabase("x", aCreator));
        try (NativeWriterOptions anOptions = new NativeWriterOptions();
             NativePipelineWriter aWriter = aDb.newPipeline(aCreator, false, anOptions)) {
            // One quad goes through the pipeline, which is terminated before it is closed.
            aWriter.write(Quads.create(1, 2, 3, 0));
            aWriter.terminate();
        }
        aStore.commit(aCreator, 11);
        // The drop's listener fires after the commit. The size of 1 at 801, and again after the
        // reopen, shows the recreated version keeps its data.
        aListener.onCommit();
        aListener.minimumActiveTransactionExceeded();
        Txn aReader = aStore.recordNewTxn(12, IsolationLevel.SNAPSHOT_ISOLATION, false);
        assertEquals(Set.of("x"), aKernel.getNativeDatabaseNames(aReader));
        assertEquals(1, aKernel.getDatabase("x", aReader).ternaryIndex(TernaryOrder.SPOC).size(aReader));
        aKernel.dispose();

        aKernel = open(mDir);
        try {
            // Transaction 12 never ended and is still found by id after the reopen.
            aReader = aKernel.getTransactionStore().getTransaction(12);
            assertEquals(1, aKernel.getDatabase("x", aReader).ternaryIndex(TernaryOrder.SPOC).size(aReader));
        } finally {
            aKernel.dispose();
        }
    }

    @Test
    void absentDatabasesAndTransactions() throws IOException {
        NativeStorageKernel aKernel = open(mDir);
        try {
            // The cast gives access to getIfPresent.
            DirectTransactionStore aStore = (DirectTransactionStore) aKernel.getTransactionStore();
            Txn aTxn = aStore.recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true);
            assertNull(aKernel.getDatabase("missing", aTxn));
            // Dropping a database that does not exist returns no listener.
            assertNull(aKernel.drop("missing", aTxn));
            assertThrows(NoSuchElementException.class, () -> aStore.getTransaction(99));
            assertFalse(aStore.getIfPresent(99).isPresent());
            // A TxnImpl with id 99, built by hand and never recorded in the store, cannot be
            // committed.
            assertThrows(IOException.class, () -> aStore.commit(new TxnImpl(99, -1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true), 100));
        } finally {
            aKernel.dispose();
        }
    }

    /**
     * UTF-8 bytes of the text, imported statically by the other tests of this package.
     */
    static byte[] bytes(String theText) {
        return theText.getBytes(StandardCharsets.UTF_8);
    }
}
