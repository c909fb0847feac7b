/*
 * A mutable record whose fields AudioCacheMap sets under its own lock and writes to the cache file
 * as one line per item.
 */
package com.telroto.serpientes;

/** One audio item of the cache: the URI it comes from, where its file is, and its state. */
public class CacheItem {
    public enum CacheState {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public String key;
    public String path = "";
    public int size;
    public boolean downloaded;
    /**
     * New items start READY, and downloaded is tracked apart from the state.
     */
    public CacheState state = CacheState.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The placeholder given where there is no item. Each call makes a new one, so a caller that
     * changes it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
