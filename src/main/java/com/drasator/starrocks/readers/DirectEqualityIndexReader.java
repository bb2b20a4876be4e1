package com.drasator.starrocks.readers;

/**
 * Equality index reader that can seek by id.
 */
public interface DirectEqualityIndexReader extends EqualityIndexReader {

    /**
     * Skips to the given concreteId
     *
     * Returns `true` if the given id was found in the index, false otherwise.
     *
     * @param id The concrete id to jump to
     */
    boolean skipTo(long id);
}
