/*
 * Tests NativeKVStore on the stores of one NativeDatabase. The operations are put, get,
 * putIfAbsent and remove with arrays plus lengths, heap and direct ByteBuffer keys, and big-endian
 * long keys, followed by batches through RocksBatchManager and key-ordered iteration. Each test
 * opens a kernel through NativeStorageKernelTest.open and creates database kv under writable
 * transaction 1. putsReadsAndRemovesEntries then commits it and reopens the kernel to check that
 * the data persists.
 */
package com.drasator.starrocks;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.iterator.DefaultIterator;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.drasator.starrocks.NativeStorageKernelTest.bytes;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Key-value stores of a database, their write batches and iterators (over the native stand-in).
 */
class NativeKVStoreTest {

    @TempDir
    Path mDir;

    private NativeStorageKernel mKernel;
    private Txn mTxn;
    private NativeDatabase mDb;

    @BeforeEach
    void open() throws IOException {
        mKernel = NativeStorageKernelTest.open(mDir);
        mTxn = mKernel.getTransactionStore().recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true);
        mDb = mKernel.createDatabase("kv", mTxn);
    }

    @AfterEach
    void close() {
        mKernel.dispose();
    }

    /**
     * Big-endian encoding of a long; 42 becomes seven zero bytes followed by 0x2A.
     */
    private static byte[] beLong(long theValue) {
        return ByteBuffer.allocate(8).putLong(theValue).array();
    }

    @Test
    void putsReadsAndRemovesEntries() throws IOException {
        NativeKVStore aStore = mDb.dictionary();
        aStore.put(bytes("key1"), 4, bytes("value1"), 6);
        aStore.put(beLong(42), 8, bytes("answer"), 6);
        // Only the first 4 bytes of key1xx form the key, so the lookup finds key1.
        assertArrayEquals(bytes("value1"), aStore.get(bytes("key1xx"), 4));
        // The buffer is not flipped and its position is 4 after the put; the lookup must still
        // find the 4-byte key key1.
        ByteBuffer aHeapKey = ByteBuffer.allocate(16).put(bytes("key1"));
        assertArrayEquals(bytes("value1"), aStore.get(aHeapKey));
        ByteBuffer aDirectKey = ByteBuffer.allocateDirect(16).put(bytes("key1"));
        assertArrayEquals(bytes("value1"), aStore.get(aDirectKey));
        assertArrayEquals(bytes("answer"), aStore.getBELong(42));
        assertTrue(aStore.existsBELong(42));
        // For an existing key, putIfAbsent returns the stored value and leaves it in place; when
        // it inserts, it returns null.
        assertArrayEquals(bytes("value1"), aStore.putIfAbsent(bytes("key1"), 4, bytes("other"), 5));
        assertNull(aStore.putIfAbsent(bytes("key2"), 4, bytes("v2"), 2));
        // The three keys are key1, the long 42 and key2.
        assertEquals(3, aStore.size());
        aStore.flush();
        aStore.cleanupBlockCache();
        // After the flush the estimate matches the exact count of 3.
        assertEquals(3, aStore.estimatedSize());
        aStore.remove(bytes("key1"), 4);
        assertEquals(2, aStore.size());
        // the stores of a database are kept apart
        assertNull(mDb.valueTable().get(bytes("key2"), 4));
        // The equality index store is also empty.
        assertEquals(0, mDb.getEqualityIndexCf().size());

        // Transaction 1 commits at 2 and the kernel is reopened. Reader 3, which is not writable,
        // then sees the committed entries.
        mKernel.getTransactionStore().commit(mTxn, 2);
        mKernel.dispose();
        mKernel = NativeStorageKernelTest.open(mDir);
        Txn aReader = mKernel.getTransactionStore().recordNewTxn(3, IsolationLevel.SNAPSHOT_ISOLATION, false);
        mDb = mKernel.getDatabase("kv", aReader);
        assertArrayEquals(bytes("v2"), mDb.dictionary().get(bytes("key2"), 4));
        assertArrayEquals(bytes("answer"), mDb.dictionary().getBELong(42));
    }

    @Test
    void absentValues() {
        // In a fresh database the characteristic sets store holds nothing.
        NativeKVStore aStore = mDb.getCharacteristicSetsStore();
        assertNull(aStore.get(bytes("none"), 4));
        assertNull(aStore.getBELong(7));
        assertFalse(aStore.existsBELong(7));
        assertEquals(0, aStore.size());
    }

    @Test
    void writesBatches() {
        NativeKVStore aStore = mDb.valueTable();
        NativeKVStore anOther = mDb.getPropertyStatisticsStore();
        // aLarge is 200 bytes, more than the 64 passed to newBatch.
        RocksBatchManager aBatch = aStore.newBatch(64, false, false);
        byte[] aLarge = new byte[200];
        Arrays.fill(aLarge, (byte) 7);
        for (int i = 0; i < 10; i++) {
            aBatch.add(beLong(i), 8, bytes("v" + i), 2);
        }
        aBatch.add(bytes("large"), 5, aLarge, aLarge.length);
        // addBELong puts an entry into another store under a big-endian long key, within the same
        // batch.
        aBatch.addBELong(anOther, 5, bytes("five"), 4);
        aBatch.addBELong(anOther, 6, aLarge, aLarge.length);
        aBatch.write();
        aBatch.dispose();
        // 10 long keys plus "large" make 11; the two entries in anOther are not counted here.
        assertEquals(11, aStore.size());
        assertArrayEquals(bytes("v9"), aStore.getBELong(9));
        assertArrayEquals(aLarge, aStore.get(bytes("large"), 5));
        assertArrayEquals(bytes("five"), anOther.getBELong(5));
        assertArrayEquals(aLarge, anOther.getBELong(6));

        // No write call follows; the reads after dispose show that the entries were stored.
        RocksBatchManager aConcurrent = aStore.newBatch(48);
        for (int i = 10; i < 20; i++) {
            aConcurrent.add(beLong(i), 8, bytes("w" + i), 3);
        }
        aConcurrent.add(bytes("big"), 3, aLarge, aLarge.length);
        aConcurrent.dispose();
        assertArrayEquals(bytes("w19"), aStore.getBELong(19));
        assertArrayEquals(aLarge, aStore.get(bytes("big"), 3));

        // segments of 4 records of 2 bytes, from offset 100: offset 106 is record 2 of segment 104
        aStore.put(beLong(104), 8, bytes("aabbccdd"), 8);
        RocksBatchManager aLookUp = aStore.newDefaultBatch(false);
        byte[] aRecord = new byte[2];
        // Record index 2, at 2 bytes per record, starts at byte 4 of "aabbccdd", which gives "cc".
        assertTrue(aLookUp.lookUp(106, 4, aRecord, 2, 100));
        assertArrayEquals(bytes("cc"), aRecord);
        // Offset 110 falls in segment 108, which has no entry, so lookUp returns false.
        assertFalse(aLookUp.lookUp(110, 4, aRecord, 2, 100));
        aLookUp.dispose();
    }

    @Test
    void iteratesInKeyOrder() {
        NativeKVStore aStore = mDb.getObjectStatisticsStore();
        // The keys are inserted out of order. With 8-byte big-endian keys, byte order matches
        // numeric order for non-negative values, as the 70000 key shows.
        for (long aKey : new long[] {300, 2, 70000, 1}) {
            aStore.put(beLong(aKey), 8, beLong(aKey * 10), 8);
        }
        LongKeyIterator aLongs = aStore.getLongIterator();
        List<Long> aKeys = new ArrayList<>();
        while (aLongs.hasNext()) {
            aKeys.add(aLongs.key());
            // Each value is the key times 10, stored big-endian.
            assertEquals(aLongs.key() * 10, ByteBuffer.wrap(aLongs.value()).getLong());
            aLongs.next();
        }
        assertEquals(List.of(1L, 2L, 300L, 70000L), aKeys);

        DefaultIterator anIterator = aStore.getDefaultIterator();
        assertTrue(anIterator.seekToFirst());
        assertArrayEquals(beLong(1), anIterator.key());
        anIterator.next();
        assertArrayEquals(beLong(2), anIterator.key());
        // After reset the iterator is back on the first entry.
        anIterator.reset();
        assertTrue(anIterator.hasNext());
        assertArrayEquals(beLong(1), anIterator.key());
        // next() first on a fresh iterator lands on the first entry
        DefaultIterator aFresh = aStore.getDefaultIterator();
        aFresh.next();
        assertTrue(aFresh.hasNext());
        assertArrayEquals(beLong(1), aFresh.key());
        aFresh.next();
        assertArrayEquals(beLong(2), aFresh.key());

        // The stat transaction set store is empty, so a fresh iterator has no next.
        assertFalse(mDb.getStatTxSet().getDefaultIterator().hasNext());
    }
}
