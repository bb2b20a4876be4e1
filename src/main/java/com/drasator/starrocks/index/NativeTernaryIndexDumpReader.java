package com.drasator.starrocks.index;

import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bulk reader for a Ternary index's data.
 */
public class NativeTernaryIndexDumpReader extends ThreadUnsafeNativeObject
        implements Iterator<NativeTernaryIndexDumpReader.TernaryRow> {
    /**
     * Start row for this reader
     */
    private final Quad start;

    /**
     * End row for this reader
     */
    private final Quad end;

    /**
     * Key order for this reader
     */
    private final TernaryOrder order;

    /**
     * The reader options for this reader instance
     */
    private final NativeReaderOptions readerOptions;

    /**
     * The number of entries to prefetch from the native iterator in a single call.
     */
    private final int prefetchSize;


    /**
     * Direct pointer wrapping around prefetched data.
     */
    private DirectPointer ptr;

    /**
     * One decoded row; the reader hands out the same instance on every call, so its quad and
     * lineage are overwritten by the next call to next() or hasNext().
     */
    public static final class TernaryRow {
        /**
         * The current quad for this reader row
         */
        private final MutableQuad quad = Quads.mutable(0L, 0L, 0L, -1L);

        /**
         * The lineage of the current row, or null once it has been consumed
         */
        private ByteBuffer lineage;

        /**
         * Retrieve the current quad for this row
         * @return the quad for this row
         */
        public Quad getQuad() {
           return quad;
        }

        /**
         * Retrieve the txn lineage for this quad
         * @return bytes to read as lineage; may be null.
         */
        public ByteBuffer getLineage() {
            // The slice shares memory with the prefetch buffer, so it stays readable only until
            // the reader advances past it or prefetches again.
            return lineage;
        }
    }

    /**
     * Reused for every row to avoid an allocation per entry.
     */
    private final TernaryRow destRow = new TernaryRow();

    NativeTernaryIndexDumpReader(@Nullable Quad theStart,
                             @Nullable Quad theEnd,
                             long theNativeAddress,
                             NativeReaderOptions theReaderOptions,
                             @Nonnull TernaryOrder theOrder) {
        // Rows are sized at 52 bytes each: four 8-byte longs, a 4-byte lineage length and room for
        // 16 more lineage bytes. The prefetch count rounds the byte size of the read buffer down
        // to a power of two and divides it by 32. For a read buffer of 1000 entries that is 52000
        // bytes, rounded down to 32768 bytes, or 1024 entries, capped at Integer.MAX_VALUE.
        super(theNativeAddress);

        /*
         * Derive the number of entries to prefetch from the read buffer size
         */
        this.prefetchSize = (int) (Math.min(Integer.MAX_VALUE, sizeInElements(Long.highestOneBit(sizeInBytes(theReaderOptions.getReadBufferSize())))));

        this.start = theStart;
        this.end = theEnd;
        this.order = theOrder;
        this.readerOptions = theReaderOptions;
    }

    @Override
    protected void disposeInternal(final long theNativeAddress) {
        readerOptions.dispose();
        // The pointer is null when nothing was ever read.
        if (ptr != null) {
            ptr.dispose();
        }
        nativeDispose(theNativeAddress);
    }

    /**
     * Returns {@literal true} if there is at least one quad which can be read from this index.
     */
    @Override
    public boolean hasNext() {
        assert isValid();

        if (!dataAvailable()) {
            prefetchData();
        }

        // The lineage bytes of the previous row sit after its fixed header and were not consumed
        // by decodeNext. They are skipped here, so hasNext must run before the next decode.
        if (ptr.available() && destRow.lineage != null) {
            /*
             * The last iteration consumed this much data, consume the lineage
             */
            ptr.advance(destRow.lineage.limit());
            // Nulling the lineage keeps a second hasNext call from skipping the same bytes twice.
            destRow.lineage = null;

            /*
             * See if it's necessary to prefetch again
              */
            if (!ptr.available()) {
                prefetchData();
            }
        }

        // The stream is at its end when a fresh prefetch returns no bytes.
        return ptr.available();
    }

    /**
     * Returns the next available row in this reader
     * @return row in this reader
     * @throws NoSuchElementException if the iterator has no more rows
     */
    @Override
    public TernaryRow next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        decodeNext(destRow);
        return destRow;
    }

    private boolean dataAvailable() {
        return ptr != null && ptr.available();
    }

    /**
     * Prefetches data from the native layer into the current pointer, or into
     * a newly allocated one if no pointer exists yet
     * */
    private void prefetchData() {
        ptr = prefetchData(prefetchSize, ptr);
    }

    private DirectPointer prefetchData(int maxEntries, DirectPointer oldPtr) {
        int estCapacity = sizeInBytes(maxEntries);

        if (oldPtr == null) {
            oldPtr = new DirectPointer(estCapacity);
        } else {
            // The existing pointer is reused across blocks, so the buffer is allocated once per
            // reader.
            oldPtr.empty();
        }

        oldPtr.allocateCapacity(estCapacity);
        ByteBuffer underlyingBuffer = oldPtr.underlyingBuffer();
        underlyingBuffer.position(0);
        // The native side fills up to maxEntries rows starting at position 0 and returns the byte
        // count, which becomes the buffer limit so that available() stops at real data.
        int bytesRead = readBlock(nativeAddress, maxEntries, underlyingBuffer);
        underlyingBuffer.limit(bytesRead);
        return oldPtr;
    }

    /**
     * Read the size, in bytes, for the given input array length
     * @param numEntries the number of entries to read
     * @return the size in bytes, needed to read the given number of entries.
     */
    private int sizeInBytes(int numEntries) {
        // 52 bytes per entry. A large count can overflow int.
        return numEntries * 52;
    }

    /**
     * Read the length, in values, of the incoming byte buffer
     * @param sizeInBytes size in bytes.
     * @return the length of the buffer in longs.
     */
    private long sizeInElements(long sizeInBytes) {
        return sizeInBytes / (4 * Long.BYTES);
    }


    private void decodeNext(TernaryRow destination) {
        final ByteBuffer backingBuffer = ptr.underlyingBuffer();
        destination.quad.setX(ptr.readLong());
        destination.quad.setY(ptr.readLong());
        destination.quad.setZ(ptr.readLong());
        destination.quad.setContext(ptr.readLong());
        int lineageSize = ptr.readInt();
        // The slice starts at the current position, just after the length field, and spans
        // lineageSize bytes. The pointer is not advanced here.
        destination.lineage = backingBuffer.slice().limit(lineageSize);
    }


    private native void nativeDispose(long theAddress);
    private native int readBlock(long theIterator, int maxEntries, ByteBuffer buffer);

}
