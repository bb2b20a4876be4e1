/*
 * Keeps reader settings on the Java side and mirrors the cache, checksum and read-ahead settings
 * into a native options object that is created lazily.
 */
package com.drasator.starrocks.index;

import com.drasator.starrocks.ResettableNativeObject;

public class NativeReaderOptions extends ResettableNativeObject implements AutoCloseable{

  private static final int DEFAULT_BUFFER_SIZE = 128;

  private boolean useCache;
  private boolean useChecksums;

  private int bufferSize;

  private long readAheadSize;

  public NativeReaderOptions() {
    useCache = true;
    useChecksums = true;
    bufferSize = DEFAULT_BUFFER_SIZE;
    // -1 marks read-ahead as unset.
    readAheadSize = -1;
  }

  @Override
  protected void init(){
    // Pushes the current Java-side flags into the newly created native object. Read-ahead is sent
    // only when positive, so the default -1 sends nothing.
    nativeAddress = createOptions();
    setUseCacheInternal(nativeAddress, useCache);
    setUseChecksumsInternal(nativeAddress, useChecksums);
    if(readAheadSize > 0) setReadAheadSizeInternal(nativeAddress, readAheadSize);
  }

  public boolean usesCache() {
    return useCache;
  }

  public int getReadBufferSize() {
    return bufferSize;
  }

  /**
   * Set the size of the read buffer used in case of prefetching.
   */
  public NativeReaderOptions setReadBufferSize(int readBufferSize) {
    // bufferSize never goes to the native options; NativeReader reads it through getReadBufferSize
    // to size its prefetch buffer.
    if(!isValid()) init();
    this.bufferSize = readBufferSize;
    return this;
  }

  public NativeReaderOptions setUseCache(boolean useCache) {
    // When init runs here, it first pushes the old flag, and the lines below then overwrite it
    // with the new value.
    if(!isValid()) init();
    this.useCache = useCache;
    setUseCacheInternal(nativeAddress, useCache);
    return this;
  }

  public NativeReaderOptions setUseChecksums(boolean theUseChecksums) {
    if(!isValid()) init();
    useChecksums = theUseChecksums;
    setUseChecksumsInternal(nativeAddress, theUseChecksums);
    return this;
  }

  private static native long createOptions();

  @Override
  protected native void disposeInternal(long theNativeAddress);

  private native void setUseCacheInternal(long theNativeAddress, boolean theUseCache);

  private native void setUseChecksumsInternal(long theNativeAddress, boolean theUseChecksums);

  private native void setReadAheadSizeInternal(long theNativeAddress, long theReadAheadSize);
}
