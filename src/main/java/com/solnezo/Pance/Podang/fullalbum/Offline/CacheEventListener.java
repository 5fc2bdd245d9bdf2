package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Told by an {@link AudioCacheMap} when the state of one of its entries changes.
 */
public interface CacheEventListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
