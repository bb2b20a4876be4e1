package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Reads some basic element from a native cursor reader.
 *
 * @param <T>
 */
public abstract class NativeReader<T> extends ThreadUnsafeNativeObject implements AutoCloseable {

    /**
     * When the average run of sequential reads between seeks is below this, only one element is
     * prefetched after a seek.
     */
    private static final int PREFETCHING_LB = 25; //low boundary

    /**
     * Internal buffer
     */
    private DirectPointer ptr;


    /**
     * Maximum number of elements that can be read at once.
     */
    final int maxEntriesToPrefetch;

    // adaptive prefetching state
    private int seqReadsCounter = 0;
    private int seekCounter = 0;
    private int prefetched = 0;
    private int prefetchedReadCounter = 0;
    private double avgSeqReadLen = 1;

    private final NativeReaderOptions readerOptions;

    public NativeReader(long theNativeAddress, NativeReaderOptions theNativeReaderOptions) {
        super(theNativeAddress);
        // The buffer size in entries is converted to bytes, rounded down to a power of two and
        // converted back to elements. The default 128 entries of 32 bytes give 128 entries.
        maxEntriesToPrefetch = (int)Math.min(Integer.MAX_VALUE, sizeInElements(Long.highestOneBit(sizeInBytes(theNativeReaderOptions.getReadBufferSize()))));
        readerOptions = theNativeReaderOptions;
    }

    private void updatePrefetchBufSize() {

        if (seekCounter > 0) {
            // This is a running mean of the sequential reads per seek. With seekCounter 3, a
            // previous average of 10 and 40 reads, it gives (2*10+40)/3 = 20.
            avgSeqReadLen = ((seekCounter - 1) * avgSeqReadLen + seqReadsCounter) / seekCounter;
            prefetched = avgSeqReadLen < PREFETCHING_LB ? 1 : (int)Math.round(avgSeqReadLen);
        } else {
            avgSeqReadLen = seqReadsCounter;
            // Before any seek, the prefetch size grows to 1.5 times the reads seen so far, with a
            // minimum of 1.
            prefetched = Math.max(1, (int)(1.5*seqReadsCounter));
        }
        // The prefetch size is never larger than the buffer capacity.
        prefetched = Math.min(maxEntriesToPrefetch, prefetched);
    }

    private void prefetchData() {
        prefetchedReadCounter = 0;
        // After a seek, seek() has already recomputed the prefetch size, so it is recomputed here
        // only while no seek has happened.
        if (seekCounter == 0) updatePrefetchBufSize();
        ptr = prefetchData(prefetched, maxEntriesToPrefetch, ptr);
    }

    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        seqReadsCounter++;
        prefetchedReadCounter++;
        return decodeNext(ptr);
    }


    public boolean hasNext() {
        assert isValid();
        if (!prefetchedDataAvailable()) {
            //refill the prefetch buffer once the prefetched data is exhausted.
            prefetchData();
        }
        return ptr.available();
    }

    @Override
    public void close() throws IOException {
        dispose();
    }

    /**
     * Prefetched data counts as available only while fewer than the prefetched number of elements
     * have been consumed, even if the buffer holds more bytes.
     */
    private boolean prefetchedDataAvailable() {
        return ptr != null && ptr.available() && prefetchedReadCounter < prefetched;
    }

    private void seekInPrefetchedData(T target){
        do
        {
            // The mark is set before decoding so the pointer can be moved back onto the first
            // element not less than the target.
            ptr.mark();
            T n = decodeNext(ptr);
            if (compare(target, n) <= 0){
                ptr.resetToMark();
                return;
            }
            prefetchedReadCounter++;
        }while(prefetchedDataAvailable());
    }

    public void seek(T theElement) {
        assert isValid();

        T last;

        // If the target is no greater than the last prefetched element, the seek is done inside
        // the buffer and no native seek is needed.
        if (prefetchedDataAvailable()) {
            //The client is checking if we can seek within prefetched data.
            ptr.mark();//make it default to no move in case the element we seek for is outside the range.

            //then we check if a new block of data have to be prefetched by looking in the buffer tail. This is checked first instead.
            ptr.advance(
                    Math.min(ptr.remaining() - elementSize(), elementSize()*(prefetched - prefetchedReadCounter - 1))
            );
            // This is the last element still unread in the prefetch window, or the last in the
            // buffer if that comes first.
            last = decodeNext(ptr);
            if (compare(theElement, last) <= 0){
                ptr.resetToMark();
                seekInPrefetchedData(theElement);
                return;
            }
        }
        // A native seek ends the current sequential run, so the run is folded into the average
        // before the counter is cleared.
        seekCounter++;
        updatePrefetchBufSize();
        seqReadsCounter = 0;
        seekTo(theElement);
    }

    /**
     * Compares two elements by their key.
     */
    protected abstract int compare(T o1, T o2);

    public final void reset() {
        assert isValid();
        seqReadsCounter = 0;
        seekCounter = 0;
        prefetched = 0;
        prefetchedReadCounter = 0;
        avgSeqReadLen = 1;
        // The buffer is emptied but kept, so the next prefetch reuses its memory.
        emptyPointer();
        resetInternal();
    }

    void assertRemaining(MemoryPointer thePtr) {
        assert thePtr.available(elementSize()) : "No element remaining: require " + elementSize() + " bytes but have only " + thePtr.remaining();
    }

    protected abstract void resetInternal();

    protected abstract void seekTo(T theElement);

    @Override
    protected void disposeInternal(long nativeAddress) {
        dispose(nativeAddress);
        // The reader owns the options and disposes them together with itself.
        readerOptions.dispose();
        if (ptr != null) {
            ptr.dispose();
        }
    }

    /**
     * Empties the internal buffer without freeing it, so it can still be reused.
     */
    final void emptyPointer(){
        if(ptr != null){
            ptr.empty();
        }
    }

    /**
     * Prefetches (reads into a buffer) values from native implementation.
     *
     * @param theNumEntries number of entries to read
     * @param theMaxEntries number of entries the buffer is created for when none is given
     * @param thePtr the buffer to reuse, or null to create one
     * @return the filled buffer
     */
    protected DirectPointer prefetchData(int theNumEntries, int theMaxEntries, DirectPointer thePtr) {
        int aRequiredCapacity = sizeInBytes(theNumEntries);
        if (thePtr == null) {
            thePtr = new DirectPointer(sizeInBytes(theMaxEntries));
        } else {
            thePtr.empty();
        }
        // Capacity is grown to hold the requested entries, since a reused buffer may have been
        // created smaller.
        thePtr.allocateCapacity(aRequiredCapacity);

        ByteBuffer aBuffer = thePtr.underlyingBuffer();
        aBuffer.position(0);
        int aBytesRead = readBlock(nativeAddress, theNumEntries, aBuffer);
        // The limit marks the bytes actually read, which may be fewer than requested near the end
        // of the cursor.
        aBuffer.limit(aBytesRead);
        return thePtr;
    }

    protected abstract int readBlock(long theNativeAddress, int theNumEntries, ByteBuffer theBuffer);

    protected abstract void dispose(long theNativeAddress);

    protected abstract T decodeNext(MemoryPointer thePtr);

    protected abstract int elementSize();

    protected int sizeInBytes(int sizeInElements) {
        return sizeInElements * elementSize();
    }

    /**
     * Integer division drops any partial element.
     */
    protected long sizeInElements(long sizeInBytes) {
        return sizeInBytes / elementSize();
    }
}
