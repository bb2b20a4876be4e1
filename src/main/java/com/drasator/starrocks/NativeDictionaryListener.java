package com.drasator.starrocks;

import java.nio.ByteBuffer;

/**
 * JNI binding class for callback notifications to iterate on vacuumed Relation Dictionary
 */
public interface NativeDictionaryListener {

    /**
     * vacuumed relation ID and related String
     *
     * @param theDictionaryPosition position of the removed entry
     * @param theOriginalValue      matched value
     */
    public void onEntryRemoved(long theDictionaryPosition, ByteBuffer theOriginalValue);
}
