/*
 * Writes entries under several transaction ids into a new database's property statistics,
 * characteristic sets and equality index stores. It then checks that each reader returns only the
 * entries whose key starts with its own transaction id, in key order. Each test opens a new kernel
 * on a temporary directory in open and disposes it in close, so no test sees another test's data.
 * The static helpers build the expected keys and values byte by byte, so they can be compared
 * directly with what the readers return.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.ByteReader;
import com.selrobex.mvcc.api.IsolationLevel;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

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

import static org.junit.jupiter.api.Assertions.*;

/**
 * Statistics and equality entries of two transactions put into their stores and read back through
 * the buffered readers (over the native stand-in).
 */
class BufferedReadersTest {

    @TempDir
    Path mDir;

    private NativeStorageKernel mKernel;

    private NativeDatabase mDb;

    @BeforeEach
    void open() throws IOException {
        mKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.resolve("data").toString()), new CancellationManager());
        mDb = mKernel.createDatabase("db", mKernel.getTransactionStore().recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true));
    }

    @AfterEach
    void close() {
        mKernel.dispose();
    }

    /**
     * Writes each long as 8 big-endian bytes, so longs(5, 3) gives 16 bytes: a transaction id
     * followed by a property id, the same key layout the statistics reader reports through
     * propertyId.
     */
    static byte[] longs(long... theLongs) {
        ByteBuffer aBuffer = ByteBuffer.allocate(8 * theLongs.length);
        for (long aLong : theLongs) {
            aBuffer.putLong(aLong);
        }
        return aBuffer.array();
    }

    /**
     * Arrays.copyOf pads the copy with zeros up to the combined length, and the arraycopy then
     * overwrites that tail with theSecond.
     */
    static byte[] concat(byte[] theFirst, byte[] theSecond) {
        byte[] aResult = Arrays.copyOf(theFirst, theFirst.length + theSecond.length);
        System.arraycopy(theSecond, 0, aResult, theFirst.length, theSecond.length);
        return aResult;
    }

    /**
     * Every byte takes the low 8 bits of theSeed, so filled(2000, 61) gives 2000 bytes of 61, and
     * each value can be traced back to its property.
     */
    static byte[] filled(int theLength, int theSeed) {
        byte[] aBytes = new byte[theLength];
        Arrays.fill(aBytes, (byte) theSeed);
        return aBytes;
    }

    /**
     * Passes the full array lengths, so the whole key and the whole value are stored.
     */
    static void put(NativeKVStore theStore, byte[] theKey, byte[] theValue) {
        theStore.put(theKey, theKey.length, theValue, theValue.length);
    }

    /**
     * Makes one read into a buffer of exactly theLength, so the caller must pass the entry's real
     * size for the array comparison to hold.
     */
    static byte[] read(ByteReader theReader, int theLength) throws IOException {
        byte[] aBytes = new byte[theLength];
        theReader.read(aBytes);
        return aBytes;
    }

    @Test
    void statisticsReadersReturnTheEntriesOfTheirTransactionInOrder() throws IOException {
        NativeKVStore aProperties = mDb.getPropertyStatisticsStore();
        // 60 entries of 42 bytes span several 1024-byte batches; property 61 does not fit in one
        for (int aProperty = 1; aProperty <= 62; aProperty++) {
            put(aProperties, longs(5, aProperty), filled(aProperty == 61 ? 2000 : 30, aProperty));
        }
        // Big-endian id 6 sorts after every key of transaction 5, so the reader for 5 must stop at
        // its prefix rather than run on into this entry.
        put(aProperties, longs(6, 1), filled(3, 99));
        NativeKVStore aCharacteristics = mDb.getCharacteristicSetsStore();
        put(aCharacteristics, concat(longs(5), filled(2, 1)), new byte[0]);
        // An 8-byte prefix plus a 1500-byte suffix makes a 1508-byte key, which is why the read
        // loop below expects 1508 bytes for the second key and 10 for the others.
        put(aCharacteristics, concat(longs(5), filled(1500, 2)), new byte[0]);
        put(aCharacteristics, concat(longs(5), filled(2, 3)), new byte[0]);
        put(aCharacteristics, concat(longs(6), filled(4, 4)), new byte[0]);

        PropertyStatsBufferedReader aReader = new PropertyStatsBufferedReader(5, mDb, aProperties);
        // Two passes check that reset rewinds the reader to its first entry, including past the
        // oversized property 61.
        for (int aPass = 0; aPass < 2; aPass++) {
            for (int aProperty = 1; aProperty <= 62; aProperty++) {
                assertTrue(aReader.next());
                assertEquals(aProperty, aReader.propertyId());
                int aLength = aProperty == 61 ? 2000 : 30;
                assertArrayEquals(filled(aLength, aProperty), read(aReader.value(), aLength));
            }
            assertFalse(aReader.next());
            aReader.reset();
        }
        aReader.dispose();
        // A second dispose on the same reader must not throw.
        aReader.dispose();
        PropertyStatsBufferedReader aSecond = new PropertyStatsBufferedReader(6, mDb, aProperties);
        assertTrue(aSecond.next());
        assertEquals(1, aSecond.propertyId());
        assertArrayEquals(filled(3, 99), read(aSecond.value(), 3));
        assertFalse(aSecond.next());
        aSecond.dispose();

        CharacteristicStatsBufferedReader aSets = new CharacteristicStatsBufferedReader(5, mDb, aCharacteristics);
        List<byte[]> aKeys = new ArrayList<>();
        while (aSets.next()) {
            aKeys.add(read(aSets.key(), aKeys.size() == 1 ? 1508 : 10));
        }
        aSets.dispose();
        assertEquals(3, aKeys.size());
        assertArrayEquals(concat(longs(5), filled(2, 1)), aKeys.get(0));
        assertArrayEquals(concat(longs(5), filled(1500, 2)), aKeys.get(1));
        assertArrayEquals(concat(longs(5), filled(2, 3)), aKeys.get(2));
        // No key starts with transaction 7, so next must return false at once.
        CharacteristicStatsBufferedReader anEmpty = new CharacteristicStatsBufferedReader(7, mDb, aCharacteristics);
        assertFalse(anEmpty.next());
        anEmpty.dispose();
    }

    @Test
    void equalityReadersSkipAndCountPerTransaction() {
        NativeKVStore anIndex = mDb.getEqualityIndexCf();
        // A one-byte marker leads each key, so direct and reversed entries can share one column
        // family without mixing.
        byte[] aDirect = {DirectEqualityIndexReaderImpl.DIRECT_MARKER};
        byte[] aReversed = {ReversedEqualityIndexReaderImpl.REVERSED_MARKER};
        // Each row is {id, canonical}. The direct key holds transaction 5 and the id, with the
        // canonical as the value. The reversed key holds transaction, canonical and id, with an
        // empty value.
        long[][] anEntries = {{10, 1}, {11, 1}, {20, 2}};
        for (long[] anEntry : anEntries) {
            put(anIndex, concat(aDirect, longs(5, anEntry[0])), longs(anEntry[1]));
            put(anIndex, concat(aReversed, longs(5, anEntry[1], anEntry[0])), new byte[0]);
        }
        put(anIndex, concat(aDirect, longs(6, 10)), longs(3));

        DirectEqualityIndexReaderImpl aReader = new DirectEqualityIndexReaderImpl(5, mDb, anIndex);
        for (long[] anEntry : anEntries) {
            assertTrue(aReader.next());
            assertEquals(anEntry[0], aReader.getId());
            assertEquals(anEntry[1], aReader.getCanonical());
        }
        assertFalse(aReader.next());
        aReader.reset();
        // skipTo(11) is an exact hit and returns true. skipTo(15) returns false but still leaves
        // the reader where next yields 20, the first id above 15.
        assertTrue(aReader.skipTo(11));
        assertTrue(aReader.next());
        assertEquals(11, aReader.getId());
        assertFalse(aReader.skipTo(15));
        assertTrue(aReader.next());
        assertEquals(20, aReader.getId());
        aReader.dispose();

        ReversedEqualityIndexReaderImpl aReversedReader = new ReversedEqualityIndexReaderImpl(5, mDb, anIndex);
        assertTrue(aReversedReader.next());
        assertEquals(10, aReversedReader.getId());
        assertEquals(1, aReversedReader.getCanonical());
        // Reversed entries sort by canonical, then id: (1,10), (1,11), (2,20). skipTo(20, 2) is
        // therefore an exact hit, and after it nothing is left. skipTo(10, 2) fails because no
        // such pair exists.
        assertTrue(aReversedReader.skipTo(20, 2));
        assertTrue(aReversedReader.next());
        assertEquals(20, aReversedReader.getId());
        assertEquals(2, aReversedReader.getCanonical());
        assertFalse(aReversedReader.next());
        assertFalse(aReversedReader.skipTo(10, 2));
        aReversedReader.dispose();

        // size counts only the direct entries of one transaction: 3 for transaction 5, where
        // counting the reversed entries too would give 6, and 1 for transaction 6. getLong returns
        // the stored canonical, or -1 when the transaction has no entry for that id.
        assertEquals(3, DirectEqualityIndexReaderImpl.size(mDb.getRocksDbAddress(), anIndex.nativeAddress(), 5));
        assertEquals(1, DirectEqualityIndexReaderImpl.size(mDb.getRocksDbAddress(), anIndex.nativeAddress(), 6));
        assertEquals(1, DirectEqualityIndexReaderImpl.getLong(5, mDb, anIndex, 11));
        assertEquals(3, DirectEqualityIndexReaderImpl.getLong(6, mDb, anIndex, 10));
        assertEquals(-1, DirectEqualityIndexReaderImpl.getLong(6, mDb, anIndex, 11));
    }
}
