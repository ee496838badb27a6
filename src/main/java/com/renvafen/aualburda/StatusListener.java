package com.renvafen.aualburda;

/**
 * Told each time a cache item's status is set.
 */
public interface StatusListener {
    /**
     * Called after the item's status is set, with the item's uri and its new status.
     */
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
