/*
 * Tests backing up and restoring a kernel's data directory through RocksBackUp. createAndBackUp
 * creates one database in a committed transaction and takes a backup, returning its id.
 * namesAfterReopen opens a new kernel on the same directory, lists the database names in a
 * read-only transaction and disposes the kernel. Each test disposes its kernel before any restore
 * and reads results only through a newly opened kernel.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.index.NativeDatabase;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RocksBackUpTest {

	@TempDir
	Path mDir;

	/**
	 * Every call resolves the same mDir/data directory, so a kernel opened after a restore reads
	 * what the restore put there.
	 */
	private NativeStorageKernel open() throws IOException {
		return NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.resolve("data").toString()), new CancellationManager());
	}

	/** Creates a database in a committed transaction, then backs the kernel up. */
	private int createAndBackUp(NativeStorageKernel theKernel, String theName, long theTs, String theKey) throws IOException {
		MutableTransactionStore aStore = theKernel.getTransactionStore();
		// The transaction begins at theTs and commits at theTs + 1, so callers space their
		// timestamps: with 10 and 20, the second begins after the first commits at 11.
		Txn aTxn = aStore.recordNewTxn(theTs, IsolationLevel.SNAPSHOT_ISOLATION, true);
		NativeDatabase aDb = theKernel.createDatabase(theName, aTxn);
		aStore.commit(aTxn, theTs + 1);
		// Passes the new database's native address and keeps at most 5 backups; a null theKey
		// takes the backup without a key.
		return RocksBackUp.backUp(aDb.getRocksDbAddress(), mDir.resolve("data").toString(), mDir.resolve("backups").toString(), theKey, 5);
	}

	private Set<String> namesAfterReopen() throws IOException {
		NativeStorageKernel aKernel = open();
		try {
			// The reader begins at 100, later than every commit the tests make (11 and 21), so it
			// sees all committed databases.
			return aKernel.getNativeDatabaseNames(aKernel.getTransactionStore().recordNewTxn(100, IsolationLevel.SNAPSHOT_ISOLATION, false));
		}
		finally {
			// Disposes even when listing fails, so no call leaves a kernel open on the directory.
			aKernel.dispose();
		}
	}

	@Test
	void twoBackupsAndRestoreOfTheFirst() throws IOException {
		String aData = mDir.resolve("data").toString(), aBackups = mDir.resolve("backups").toString();
		NativeStorageKernel aKernel = open();
		int aFirst = createAndBackUp(aKernel, "first", 10, null);
		int aSecond = createAndBackUp(aKernel, "second", 20, null);
		aKernel.dispose();
		assertNotEquals(aFirst, aSecond);

		// Restoring the first backup's id yields only "first"; the later restore with no id yields
		// the state of the second backup, with both names.
		RocksBackUp.restoreFromBackup(aFirst, aData, aBackups, null);
		assertEquals(Set.of("first"), namesAfterReopen());
		RocksBackUp.restore(aData, aBackups, null);
		assertEquals(Set.of("first", "second"), namesAfterReopen());
	}

	@Test
	void keepsAtMostTheGivenNumberAndNeedsTheKey() throws IOException {
		String aData = mDir.resolve("data").toString(), aBackups = mDir.resolve("backups").toString();
		NativeStorageKernel aKernel = open();
		// This backup needs the key "secret" to be restored.
		int aFirst = createAndBackUp(aKernel, "first", 10, "secret");
		MutableTransactionStore aStore = aKernel.getTransactionStore();
		Txn aTxn = aStore.recordNewTxn(20, IsolationLevel.SNAPSHOT_ISOLATION, true);
		aKernel.createDatabase("second", aTxn);
		aStore.commit(aTxn, 21);
		// with no open database, the directory itself is backed up; only this backup is kept
		aKernel.dispose();
		// Address 0 backs up the closed directory, and a limit of 1 leaves only this backup, so
		// restoring aFirst fails next.
		RocksBackUp.backUp(0, aData, aBackups, "secret", 1);

		assertThrows(IllegalStateException.class, () -> RocksBackUp.restoreFromBackup(aFirst, aData, aBackups, "secret"));
		// A wrong key and a missing key both fail with IllegalStateException; only "secret"
		// restores both databases.
		assertThrows(IllegalStateException.class, () -> RocksBackUp.restore(aData, aBackups, "wrong"));
		assertThrows(IllegalStateException.class, () -> RocksBackUp.restore(aData, aBackups, null));
		RocksBackUp.restore(aData, aBackups, "secret");
		assertEquals(Set.of("first", "second"), namesAfterReopen());
		// A limit of 0 backups is rejected before anything is written.
		assertThrows(IllegalArgumentException.class, () -> RocksBackUp.backUp(0, aData, aBackups, null, 0));
	}
}
