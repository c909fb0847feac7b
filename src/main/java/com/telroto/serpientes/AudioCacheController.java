/*
 * Defines the callback a cache map fires with an item's key each time the item's state is set.
 */
package com.telroto.serpientes;

/** What a cache of downloaded audio offers; AudioCacheService is the one that keeps it. */
public interface AudioCacheController {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
