package com.renvafen.aualburda;

/**
 * One track in the audio cache: where its downloaded copy lives, whether that copy is complete,
 * what is happening to the track now and where its playback stopped.
 */
public class CacheItem {
    /**
     * What is happening to the track now; whether the file is whole is kept apart in complete.
     */
    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * NONE until something acts on the track.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * True once the file at filename holds the whole download.
     */
    public boolean complete;
    /**
     * Absolute path of the downloaded copy, "" when none was assigned.
     */
    public String filename = "";
    /**
     * Playback position in milliseconds to resume from.
     */
    public int resumePosition;
    /**
     * Download progress in percent.
     */
    public int progress;

    /**
     * A new item with no file and status NONE. Each call gives its own instance, so a caller that
     * changes it changes nothing in a cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changing the copy leaves this item as it was. The filename String
     * is shared, which is harmless since strings cannot change.
     */
    final CacheItem copy() {
        final CacheItem item = new CacheItem();

        item.status = this.status;
        item.complete = this.complete;
        item.filename = this.filename;
        item.resumePosition = this.resumePosition;
        item.progress = this.progress;

        return item;
    }
}
