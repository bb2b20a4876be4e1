/*
 * Tests bulk loading through SST file writers. Values or dictionary elements are added to a
 * ValueSstFileWriter or DictionarySstFileWriter obtained from a store of a NativeDatabase. The
 * writer is committed into that store, and the data is read back by big-endian long key. A fresh
 * kernel and database are opened per test in a temporary directory and disposed afterwards.
 * Further tests cover the direct buffers that write into a writer's handle, repeated commits, and
 * keys added out of order.
 */
package com.drasator.starrocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.DictionaryDirectSstBuffer;
import com.drasator.starrocks.sstbuffers.ValueDirectSstBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Value and dictionary SST files written, committed into their stores and read back (over the
 * native stand-in).
 */
class BulkFilesTest {

    /**
     * JUnit supplies a new temporary directory for each test, so no data carries over between
     * tests.
     */
    @TempDir
    Path mDir;

    private NativeStorageKernel mKernel;

    private NativeDatabase mDb;

    @BeforeEach
    void open() throws IOException {
        mKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mDir.resolve("data").toString()), new CancellationManager());
        // The database is created under transaction 1, which is writable and is never committed in
        // these tests.
        mDb = mKernel.createDatabase("db", mKernel.getTransactionStore().recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true));
    }

    @AfterEach
    void close() {
        mKernel.dispose();
    }

    /**
     * Returns theLength bytes, each set to the low 8 bits of theSeed; value(5, 1) is five bytes of
     * 1.
     */
    static byte[] value(int theLength, int theSeed) {
        byte[] aValue = new byte[theLength];
        Arrays.fill(aValue, (byte) theSeed);
        return aValue;
    }

    /** A dictionary element: the id big-endian, then 20 value bytes. */
    static byte[] element(long theId) {
        // 8 id bytes plus 20 value bytes fill exactly 28. Reading the id back yields only the 20
        // value bytes, seeded with the id's low byte.
        return ByteBuffer.allocate(28).putLong(theId).put(value(20, (int) theId)).array();
    }

    @Test
    void valueAndDictionaryFilesAreCommittedIntoTheirStores() {
        String aValuePath = mDir.resolve("values.sst").toString();
        // 64 is the buffer size the comment on record 3 refers to.
        ValueSstFileWriter aValues = mDb.valueTable().newValueSstFileWriter(aValuePath, 64, (byte) 0);
        aValues.add(1, value(5, 1));
        aValues.add(2, value(40, 2));
        // The length argument keeps only the first 60 of the 100 bytes, as the read of key 3
        // confirms.
        aValues.add(3, value(100, 3), 60);   // larger than the buffer: written directly
        aValues.add(4, value(7, 4));
        aValues.commit(mDb.valueTable());
        aValues.dispose();
        // Once committed and disposed, the file no longer exists at its path.
        assertFalse(Files.exists(Path.of(aValuePath)));

        // The buffer of 60 bytes holds at most two 28-byte elements, so the five elements overflow
        // it.
        DictionarySstFileWriter aDictionary = mDb.dictionary().newDictionarySstFileWriter(mDir.resolve("dict.sst").toString(), 60, (byte) 1);
        for (long anId = 10; anId < 15; anId++) {
            aDictionary.add(element(anId));
        }
        aDictionary.commit(mDb.dictionary());
        aDictionary.dispose();

        assertArrayEquals(value(5, 1), mDb.valueTable().getBELong(1));
        assertArrayEquals(value(40, 2), mDb.valueTable().getBELong(2));
        assertArrayEquals(value(60, 3), mDb.valueTable().getBELong(3));
        assertArrayEquals(value(7, 4), mDb.valueTable().getBELong(4));
        // Key 5 was never added.
        assertNull(mDb.valueTable().getBELong(5));
        for (long anId = 10; anId < 15; anId++) {
            assertArrayEquals(value(20, (int) anId), mDb.dictionary().getBELong(anId));
        }
        // The loop stopped at 14, so 15 is absent.
        assertFalse(mDb.dictionary().existsBELong(15));
    }

    @Test
    void directBuffersHandTheirRecordLayoutsToTheWriter() {
        ValueSstFileWriter aValues = mDb.valueTable().newValueSstFileWriter(mDir.resolve("v.sst").toString(), 64, (byte) 0);
        // The buffer writes straight into the writer's handle. It is flushed and disposed before
        // the writer commits.
        ValueDirectSstBuffer aValueBuffer = new ValueDirectSstBuffer(64, aValues.mSstFileWriterHandle);
        // Only 5 of the 9 bytes are written, as the read of key 7 shows.
        aValueBuffer.write(7, value(9, 7), 5);
        aValueBuffer.write(8, value(3, 8), 3);
        aValueBuffer.flush();
        aValueBuffer.dispose();
        aValues.commit(mDb.valueTable());
        aValues.dispose();
        assertArrayEquals(value(5, 7), mDb.valueTable().getBELong(7));
        assertArrayEquals(value(3, 8), mDb.valueTable().getBELong(8));

        DictionarySstFileWriter aDictionary = mDb.dictionary().newDictionarySstFileWriter(mDir.resolve("d.sst").toString(), 64, (byte) 0);
        DictionaryDirectSstBuffer aDictionaryBuffer = new DictionaryDirectSstBuffer(64, aDictionary.mSstFileWriterHandle);
        // A dictionary element carries its own id, so write takes just the array.
        aDictionaryBuffer.write(element(3));
        aDictionaryBuffer.write(element(4));
        aDictionaryBuffer.flush();
        aDictionaryBuffer.dispose();
        aDictionary.commit(mDb.dictionary());
        aDictionary.dispose();
        assertArrayEquals(value(20, 3), mDb.dictionary().getBELong(3));
        assertArrayEquals(value(20, 4), mDb.dictionary().getBELong(4));
    }

    @Test
    void commitsImportOnlyNewDataAndRejectKeysOutOfOrder() {
        ValueSstFileWriter aValues = mDb.valueTable().newValueSstFileWriter(mDir.resolve("v.sst").toString(), 256, (byte) 0);
        aValues.add(1, value(3, 1));
        aValues.commit(mDb.valueTable());
        // The key is given as 8 big-endian bytes with length 8, the same encoding that getBELong
        // reads.
        mDb.valueTable().remove(ByteBuffer.allocate(8).putLong(1).array(), 8);
        // nothing new: the file is not imported again
        aValues.commit(mDb.valueTable());
        // Key 1 stays removed, which shows the second commit did not import the first file again.
        assertNull(mDb.valueTable().getBELong(1));
        // new data after a commit goes into a new file
        aValues.add(2, value(3, 2));
        aValues.commit(mDb.valueTable());
        assertArrayEquals(value(3, 2), mDb.valueTable().getBELong(2));
        // Committing key 2 does not bring back key 1.
        assertNull(mDb.valueTable().getBELong(1));
        aValues.dispose();

        ValueSstFileWriter aDisordered = mDb.valueTable().newValueSstFileWriter(mDir.resolve("w.sst").toString(), 256, (byte) 0);
        aDisordered.add(5, value(3, 5));
        aDisordered.add(4, value(3, 4));
        // Key 4 follows key 5, and the commit fails with IOException.
        assertThrows(IOException.class, () -> aDisordered.commit(mDb.valueTable()));
        aDisordered.dispose();
        // disposing twice releases nothing twice
        aDisordered.dispose();
    }
}
