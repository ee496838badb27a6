package com.renvafen.aualburda;

/**
 * What the audio cache offers about its items, keyed by the track's uri.
 */
public interface AudioCacheApi {
    /**
     * Every method keys on the track uri string exactly as it is given.
     */
    boolean hasItem(String uri);

    boolean isItemDownloaded(String uri);

    String getItemPath(String uri);

    CacheItem getItem(String uri);

    boolean deleteItem(String uri);

    void setItemPersisted(String uri, boolean persisted);

    void setItemStatus(String uri, CacheItem.CacheItemStatus status);

    void setItemProgress(String uri, int percentComplete);
}
