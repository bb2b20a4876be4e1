package com.drasator.starrocks.readers;

/**
 * Equality index reader that can seek by an id and canonical pair.
 */
public interface ReversedEqualityIndexReader extends EqualityIndexReader {

    /**
     * Skips to the given concreteId / canonical pair
     *
     * Returns `true` if the given id was found in the index, false otherwise.
     *
     * @param id The concrete id to jump to
     */
    boolean skipTo(long id, long canonical);
}
