package com.renvafen.aualburda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records finished downloads in a cache file other than the one AudioCacheService has current,
 * one request at a time, in the foreground. SET_DOWNLOADED marks KEY as completely downloaded to
 * PATH in the cache AUDIO_CACHE_FILENAME (the registered map when there is one, else the file) and
 * saves that file. The reply, SAVED, CANCELLED or ERROR, carries every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.renvafen.aualburda.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renvafen.aualburda.extra.KEY";
    private static final String EXTRA_PATH = "com.renvafen.aualburda.extra.PATH";

    private static final String BROADCAST_PREFIX = "com.renvafen.aualburda.AudioCacheUpdater.broadcast.";

    /**
     * Set when the service goes away, so an update still running is not reported as done.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions get no reply at all.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        final String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";

        // All three extras must be non-empty; otherwise the reply is ERROR and nothing is written.
        if ((cacheFilename != null) && (cacheFilename.length() > 0) &&
                (key != null) && (key.length() > 0) &&
                (path != null) && (path.length() > 0)) {
            try {
                // A registered map is changed in place, so everyone holding it sees the update.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);

                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.readCacheFile(this, cacheFilename);
                    } catch (final FileNotFoundException ex) {
                        // A missing cache file starts a new map, and the save below creates the
                        // file.
                        cacheMap = new AudioCacheMap(null);
                    }
                }

                // The status is set last, so its listener sees an item that already has its path
                // and complete flag.
                cacheMap.setItemPath(key, path);
                cacheMap.setItemPersisted(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                // The file is written even when the map is the registered one.
                AudioCacheSaver.writeCacheFile(this, cacheFilename, cacheMap);
                result = "SAVED";
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        if (this.cancelled) {
            result = "CANCELLED";
        }

        // The reply carries the request's extras so the receiver knows which key and file it
        // answers.
        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
