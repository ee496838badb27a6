package com.renvafen.aualburda;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory, one request at a time, in the foreground. The reply, SAVED, CANCELLED or
 * ERROR, carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.renvafen.aualburda.extra.FILENAME";

    private static final String BROADCAST_PREFIX = "com.renvafen.aualburda.AudioCacheSaver.broadcast.";

    /**
     * Set when the service goes away, so a save still running is not reported as done.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        // The service is in the foreground from onCreate, before any request is handled.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map is saved; a name with no registered map gives ERROR.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (cacheMap != null) {
            try {
                writeCacheFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        // Cancellation replaces even SAVED, although the file may already be written.
        if (this.cancelled) {
            result = "CANCELLED";
        }

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes cacheMap to the file filename of the app's files directory.
     */
    static void writeCacheFile(final Context context, final String filename, final AudioCacheMap cacheMap) throws IOException {
        // FileOutputStream truncates the file, so it holds only this write.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(filename))));

        try {
            cacheMap.writeTo(out);
        } finally {
            // Closing flushes the buffer; the file is complete only once close returns.
            out.close();
        }
    }

    /**
     * The ongoing notification that the saver and the updater show while they run in the
     * foreground, on AudioCacheService's channel.
     */
    static Notification buildNotification(final Context context) {
        // The channel id has to match the channel AudioCacheService uses.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
