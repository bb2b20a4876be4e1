/*
 * Buffer whose entries are each copied as exactly DICTIONARY_ELEMENT_SIZE bytes.
 */
package com.drasator.starrocks.sstbuffers;

public interface DictionarySstBuffer extends SstBuffer {

    int DICTIONARY_ELEMENT_SIZE = 28;

    void write(byte[] theValue);
}
