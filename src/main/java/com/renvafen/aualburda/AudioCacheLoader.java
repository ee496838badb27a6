package com.renvafen.aualburda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory, one request at a time, and registers the
 * loaded map with AudioCacheService.putCacheMap under the file's name. The reply, LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, carries FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.renvafen.aualburda.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renvafen.aualburda.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_PREFIX = "com.renvafen.aualburda.AudioCacheLoader.broadcast.";

    /**
     * Set when the service goes away, so a load still running is not reported as done.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        // The name given to IntentService names its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a worker still inside onHandleIntent sees it.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // MERGE_AND_DELETE is only echoed back in the reply; the loader does not act on it.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // An empty or missing name still gets a reply, ERROR, so a requester waiting on the
        // broadcast hears back.
        if ((filename == null) || (filename.length() == 0)) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        AudioCacheMap cacheMap = null;
        String result;

        try {
            cacheMap = readCacheFile(this, filename);
            result = "LOADED";
        } catch (final FileNotFoundException ex) {
            // A missing file gets its own result, kept apart from read errors.
            result = "FILE_NOT_FOUND";
        } catch (final IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }

        // Cancellation overrides any outcome, and a cancelled load registers no map.
        if (this.cancelled) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result)) {
            // The map is registered before the reply, so the receiver finds it by name.
            AudioCacheService.putCacheMap(filename, cacheMap);
        }

        broadcast(result, filename, mergeAndDelete);
    }

    /**
     * Reads the cache file filename of the app's files directory into a new map with no listeners.
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readCacheFile(final Context context, final String filename) throws IOException {
        // The map has no delete listener, so files it drops are deleted without anyone being told.
        final AudioCacheMap cacheMap = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

        try {
            cacheMap.readFrom(in);
        } finally {
            // The stream is closed even when readFrom throws on a bad version, count or status.
            in.close();
        }

        return cacheMap;
    }

    private void broadcast(final String result, final String filename, final boolean mergeAndDelete) {
        final Intent broadcastIntent = new Intent();

        // The action is the prefix plus the result, so a receiver registers one action for each
        // result it handles.
        broadcastIntent.setAction(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);

        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
