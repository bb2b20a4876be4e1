/*
 * Tests RocksBatchManager batches over a native key-value store: records added through add,
 * addBELong and, for non-concurrent batches only, the byte writer can be read back once the batch
 * is disposed. Each test runs concurrent and non-concurrent batches with distinct keys, so the two
 * passes never overwrite each other's records.
 */
package com.drasator.starrocks.batches;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records go through the native write-batch buffers chosen by EndiannessMemoryBuffer, in RocksDB's
 * write-batch format, and come back from the store.
 */
class RocksBatchBufferTest {

	@TempDir
	Path mDir;

	private NativeStorageKernel mKernel;

	private NativeDatabase mDb;

	@BeforeEach
	void open() throws IOException {
		// The database is created in a writable transaction at 1 that is never committed; the
		// batches write to its tables directly.
		mKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.resolve("data").toString()), new CancellationManager());
		mDb = mKernel.createDatabase("db", mKernel.getTransactionStore().recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true));
	}

	@AfterEach
	void close() {
		mKernel.dispose();
	}

	private static byte[] filled(final int theLength, final int theValue) {
		final byte[] aBytes = new byte[theLength];
		Arrays.fill(aBytes, (byte) theValue);
		return aBytes;
	}

	@Test
	void buffersRecordsWithMultiByteLengths() {
		final NativeKVStore aStore = mDb.valueTable();
		for (boolean aConcurrent : new boolean[] { false, true }) {
			// 64 KiB buffer, i.e. 65536 bytes.
			final RocksBatchManager aBatch = aStore.newBatch(1 << 16, aConcurrent, false);
			// Lengths above 127 need more than one byte as a RocksDB write-batch varint32: 130 and
			// 128 take two bytes, 300 two and 20000 three.
			final byte[] aKey = filled(130, aConcurrent ? 1 : 2);
			aBatch.add(aKey, aKey.length, filled(20000, 3), 20000);
			// The same batch also writes a record to the dictionary, a second store.
			aBatch.add(mDb.dictionary(), filled(1, aConcurrent ? 1 : 2), filled(300, 4));
			aBatch.addBELong(aStore, aConcurrent ? 1 : 2, filled(128, 5), 128);
			if (!aConcurrent) {
				final BatchElementWriter aWriter = aBatch.getByteWriter();
				// Reserves an 8-byte key and a 4-byte value in the buffer; true means they fit,
				// and the value read back for id 3 is 4 bytes long.
				assertTrue(aWriter.startBufferWriting(8, 4));
				aWriter.startKeyWriting().writeLongB(3);
				aWriter.startValueWriting().writeInt(42);
				aWriter.stopBufferWriting();
			}
			// Disposing writes out what the batch still holds, so the reads below see every
			// record.
			aBatch.dispose();

			assertArrayEquals(filled(20000, 3), aStore.get(aKey, aKey.length));
			assertArrayEquals(filled(300, 4), mDb.dictionary().get(filled(1, aConcurrent ? 1 : 2), 1));
			assertArrayEquals(filled(128, 5), aStore.getBELong(aConcurrent ? 1 : 2));
		}
		assertEquals(4, aStore.getBELong(3).length);
	}

	@Test
	void batchesTooSmallForThePrefixWriteEachRecordDirectly() {
		final NativeKVStore aStore = mDb.valueTable();
		// Sizes 0 to 12 are too small for buffering, so each record is written directly and
		// startBufferWriting refuses a 1-byte key and value.
		for (int aSize = 0; aSize <= 12; aSize++) {
			for (boolean aConcurrent : new boolean[] { false, true }) {
				final RocksBatchManager aBatch = aStore.newBatch(aSize, aConcurrent, false);
				final byte[] aKey = { (byte) aSize, (byte) (aConcurrent ? 1 : 0) };
				aBatch.add(aKey, 2, filled(1, aSize), 1);
				// Ids 100 + 2 * size + (1 if concurrent) never repeat, e.g. size 0 uses 100 and
				// 101, size 12 uses 124 and 125; the empty value reads back with length 0.
				aBatch.addBELong(aStore, 100 + 2 * aSize + (aConcurrent ? 1 : 0), new byte[0], 0);
				if (!aConcurrent) {
					assertFalse(aBatch.getByteWriter().startBufferWriting(1, 1));
				}
				aBatch.dispose();
				assertArrayEquals(filled(1, aSize), aStore.get(aKey, 2));
				assertEquals(0, aStore.getBELong(100 + 2 * aSize + (aConcurrent ? 1 : 0)).length);
			}
		}
	}

	@Test
	void concurrentBatchesStayUsableAfterAnInterruptedWaitAndHaveNoElementWriter() {
		final NativeKVStore aStore = mDb.valueTable();
		final RocksBatchManager aBatch = aStore.newBatch(1 << 10, true, false);
		// With the interrupt flag set, adding and disposing throw InterruptedException;
		// Thread.interrupted() shows the flag still set afterwards and clears it.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> aBatch.addBELong(aStore, 1, filled(1, 1), 1));
		assertTrue(Thread.interrupted());
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, aBatch::dispose);
		assertTrue(Thread.interrupted());
		// Once the flag is clear, the same batch accepts and writes records.
		aBatch.addBELong(aStore, 2, filled(1, 2), 1);
		aBatch.dispose();
		assertArrayEquals(filled(1, 2), aStore.getBELong(2));

		// A concurrent batch made directly offers no elements writer.
		final RocksBatch aConcurrent = RocksBatchManager.createBatch(1 << 10, aStore, true, false);
		assertThrows(UnsupportedOperationException.class, () -> aConcurrent.getElementsWriter(aStore));
		aConcurrent.dispose();
	}
}
