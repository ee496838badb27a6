/*
 * Runs an Android service that keeps the in-memory audio cache map for one cache file at a time
 * and drives the helper services that load, save, download into and update those maps. Callers
 * reach it through start-command actions or through the bound AudioCacheApi methods, and both act
 * on currentCache. Status changes on that map bump lastUpdateTime and go out again as local
 * broadcasts. Maps are shared by filename through a static table, so any code in the process can
 * find a map registered here by its name. Helper services answer with local broadcasts, and four
 * inner receivers turn them into state changes, outgoing broadcasts and save or foreground
 * decisions. The savingFilename and loadingFilename guards stop a second save or load of the same
 * name while one is running, and activeDownloads keeps the service in the foreground until the
 * count of unfinished downloads returns to zero.
 */
package com.renvafen.aualburda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is currentCache; it stays empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it, new downloads are tagged with it, and
     * saveCurrentCache saves under it.
     */
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save that is running, or empty. startSaver will not start a second save for
     * the same name, and saver replies for any other name are ignored. onCreate empties it, and
     * each matching SAVED, CANCELLED or ERROR reply clears it.
     */
    private String savingFilename;
    /**
     * Start time of the last save the saver confirmed, which hasChangedSinceSave compares with
     * lastUpdateTime. It starts at 0 like lastUpdateTime, so nothing counts as unsaved until the
     * first change.
     */
    private long lastSaveTime;
    /**
     * Time at which startSaver launched the running save; it is copied into lastSaveTime only when
     * that save's SAVED reply arrives.
     */
    private long saveStartTime;
    private long lastUpdateTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Filename of the load that is running, or empty; it plays the same role for loads that
     * savingFilename plays for saves. Cancel and failure replies are acted on only when they match
     * it.
     */
    private String loadingFilename;
    /**
     * Load to run once the running save ends. Each saver reply that matches savingFilename starts
     * it and empties it, and startLoader empties it when it starts that name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of downloads started by download() that have not yet been seen to end. The receivers
     * decrement it and clamp it at zero, and reaching zero is what saves the cache and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Filename-to-map table shared by every instance in the process. putCacheMap creates it
     * lazily, so getCacheMap returns null until the first put, and being static it outlives any
     * one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Remote URIs with a download in flight. The set is created on the first add and set back to
     * null whenever a removal empties it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so these broadcasts stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private StatusListener statusListener;
    /**
     * Turns the delete results a map reports into DELETED or ERROR broadcasts. It is passed to
     * each map this service creates and set as deleteListener on each existing map it adopts.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String uri, final String filename, final boolean success) {
            if (success) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Map for the file named by currentFilename. The initializer gives it the delete listener but
     * no status listener; onCreate attaches cacheStatusListener, and onDestroy detaches both
     * listeners and sets the field to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheListener);

    /**
     * Set as statusListener on every map that becomes current. Bumping lastUpdateTime first makes
     * hasChangedSinceSave true after any status change, so the next conditional save writes the
     * change out.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.CacheItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChangeBroadcast(uri, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    public AudioCacheService() {
        super();
    }

    /**
     * Returns null, not an empty map, for a null or empty name or before any map has been stored;
     * setCurrentFile takes null to mean the map must be loaded.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores the map under the name, or removes the entry when cacheMap is null; a null or empty
     * name is ignored. The null checks matter because ConcurrentHashMap rejects null keys and
     * values.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads a flag kept in the service's private SharedPreferences file under "notfound_" followed
     * by the filename, with false as the default. setNotFound only ever writes true, so once the
     * flag is set it stays set here. An empty filename gives false.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if ((filename.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return (prefs != null && prefs.getBoolean("notfound_" + filename, false));
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so a following isNotFound call in this process already sees true.
     */
    private static void setNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra, so listeners cannot tie it
     * to an item; it is used when a helper reports no message.
     */
    final void broadcastGenericError() {
        final Intent errorIntent = new Intent();

        errorIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvafen.aualburda.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Saves currentCache under currentFilename only when hasChangedSinceSave reports a change;
     * with an empty currentFilename, startSaver does nothing.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * lastUpdateTime moves on every status change, load and merge. lastSaveTime moves only when
     * the saver confirms SAVED for the file in progress, to the time that save started, so a
     * change made while it ran still counts as unsaved.
     */
    private boolean hasChangedSinceSave() {
        return (this.lastUpdateTime > this.lastSaveTime);
    }

    /**
     * Saves currentCache under the given name even when nothing changed. This also registers
     * currentCache in the static table under that name, which may differ from currentFilename.
     */
    final void saveFile(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, because the intent
     * carries only the name. A request for the name already being saved is dropped. A request for
     * another name replaces savingFilename and saveStartTime, so the earlier save's reply no
     * longer matches and is ignored.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(this.savingFilename)) {
                final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, cache);

                serviceIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);

                this.savingFilename = filename;
                this.saveStartTime = System.currentTimeMillis();

                // On Android O and later, startForegroundService obliges the started service to
                // call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    final void broadcastSaved(final String filename) {
        final Intent updateIntent = new Intent();

        updateIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.SAVED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent updateIntent = new Intent();

        updateIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.CANCELLED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(updateIntent);
    }

    /**
     * Unlike broadcastGenericError, this carries the item's URI in FILE along with a readable
     * message.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvafen.aualburda.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.renvafen.aualburda.extra.FILE", file);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The status travels as the string name of its enum constant, not as the enum value.
     */
    private void sendStatusChangeBroadcast(final String uri, final CacheItem.CacheItemStatus status) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvafen.aualburda.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.renvafen.aualburda.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches currentCache to the map registered for filename. If there is none, a fresh empty
     * map becomes current at once and the loader is started to fill it. If there is one, it is
     * adopted, and with createNew the previous current map's entries are first merged into it.
     */
    final void setCurrentFile(final String filename, final boolean createNew) {
        AudioCacheMap cache = getCacheMap(filename);

        // The previous current map is not merged in this branch; its entries survive only if that
        // map is still registered under its own name.
        if (cache == null) {
            this.currentCache = new AudioCacheMap(cacheListener);
            this.currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, this.currentCache);

            startLoader(filename);
        } else {
            // Both listeners are rewired so that changes on the adopted map reach this service's
            // broadcasts and update lastUpdateTime.
            cache.deleteListener = cacheListener;
            cache.statusListener = cacheStatusListener;

            // The identity check stops a map from being merged into itself, which happens when a
            // load finished into the same map object that is already current.
            if (createNew && (this.currentCache != null) && (cache != this.currentCache)) {
                cache.mergeFrom(this.currentCache);
            }

            this.currentCache = cache;
        }

        // A LOADED reply is matched against this name, so the name must already point to the new
        // file by the time the loader answers.
        this.currentFilename = filename;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. Because the
     * notification is ongoing and alerts only once, progress updates replace it silently and the
     * user cannot swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for the filename unless that name is already loading. It uses
     * startService, whereas the saver and the updater are started with startForegroundService.
     */
    final void startLoader(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFilename)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

                serviceIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);

                this.loadingFilename = filename;

                startService(serviceIntent);

                // If we just started the loader for the pending filename, clear it.
                if (filename.equals(this.pendingLoadFilename)) {
                    this.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * FROM_URI holds the remote source and TO_PATH the local file; broadcastDeleted sends the same
     * pair under a DELETED action.
     */
    final void broadcastDownloaded(final String uri, final String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.renvafen.aualburda.extra.TO_PATH", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String uri, final String filename) {
        final Intent deleteIntent = new Intent();

        deleteIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
        deleteIntent.putExtra("com.renvafen.aualburda.extra.TO_PATH", filename);

        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Sent after a plain load of the current file and after a merge; in a merge it carries the
     * name of the file that was merged away.
     */
    final void broadcastLoaded(final String filename) {
        final Intent updateIntent = new Intent();

        updateIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.LOADED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(updateIntent);
    }

    /**
     * Adding a URI that is already present has no effect, so repeated DOWNLOADING events for one
     * download leave a single entry.
     */
    private void addPendingDownload(final String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * True only for a non-null URI found in a non-null set; a null set means no download is in
     * flight.
     */
    final boolean isPending(final String uri) {
        return (this.pendingDownloads != null) && (uri != null) && this.pendingDownloads.contains(uri);
    }

    /**
     * Each bind returns a new LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Return the interface
        return new LocalBinder<>(this);
    }

    /**
     * Registers the four receivers once each, guarded by null checks, and makes sure currentCache
     * exists and reports status changes before onStartCommand or onBind can run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are required as of O
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // The channel keeps downloads off the lock screen, shows no badge, light or vibration,
            // and uses low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a fresh map here; the EMPTY check keeps the shared
        // AudioCacheMap.EMPTY instance from ever becoming current and getting listeners set on it.
        if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY)) {
            this.currentCache = new AudioCacheMap(cacheListener);
        }

        this.currentCache.statusListener = cacheStatusListener;

        if (this.downloaderReceiver == null) {
            // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from FileDownloader all go to
            // one receiver, which branches on the action.
            final IntentFilter receiverFilter = new IntentFilter("com.renvafen.aualburda.FileDownloader.broadcast.DOWNLOADED");

            receiverFilter.addAction("com.renvafen.aualburda.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.renvafen.aualburda.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.renvafen.aualburda.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.renvafen.aualburda.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, receiverFilter);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.renvafen.aualburda.AudioCacheSaver.broadcast.SAVED");

            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, receiverFilter);
                // Clearing the guard means no save counts as running when the service starts.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.renvafen.aualburda.AudioCacheLoader.broadcast.LOADED");

            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, receiverFilter);
                // Clearing the guard means no load counts as running when the service starts.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which records downloads that belong to a cache file
            // other than the current one.
            final IntentFilter receiverFilter = new IntentFilter("com.renvafen.aualburda.AudioCacheUpdater.broadcast.SAVED");

            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.renvafen.aualburda.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, receiverFilter);
            }
        }
    }

    /**
     * The receivers are removed before the final save, so no reply to that save reaches this
     * instance. The static table keeps every map that was registered, including one just handed to
     * the saver.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveCurrentCache();

        // Detaching the listeners stops a map that outlives the service, through the static table
        // or a pending delete callback, from calling into this destroyed instance.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START only gets the service created and running, so it goes
     * straight to the return, and actions that are not listed are ignored the same way.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        /// Action identifies the command we should execute.
        final String action = intent.getAction();

        if (!action.equals("com.renvafen.aualburda.AudioCache.action.START")) {
            if (action.equals("com.renvafen.aualburda.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                // An empty or missing FILENAME falls back to currentFilename. If both are empty,
                // the save or load is skipped by the name check in startSaver or startLoader.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                        filename = this.currentFilename;
                    }
                }

                // ONLY_IF_CHANGED compares the timestamps of currentCache, whatever name is being
                // saved; without the flag the save runs even when nothing changed.
                if (intent.getBooleanExtra("com.renvafen.aualburda.extra.ONLY_IF_CHANGED", false)) {
                    if (hasChangedSinceSave()) {
                        saveFile(filename);
                    }
                } else {
                    saveFile(filename);
                }
            } else if (action.equals("com.renvafen.aualburda.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename == null) || (filename.length() == 0)) {
                    if ((this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                        filename = this.currentFilename;
                    }
                }

                startLoader(filename);
            } else if (action.equals("com.renvafen.aualburda.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.renvafen.aualburda.AudioCache.action.DOWNLOAD")) {
                // A missing FROM_URI gives null, and download() rejects null by returning false.
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                final boolean overwrite = intent.getBooleanExtra("com.renvafen.aualburda.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.renvafen.aualburda.extra.AUTOPLAY", false);

                // Optional PendingIntent that is passed through to the downloader and fired by the
                // receiver when the download completes with AUTOPLAY set.
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.aualburda.extra.AUTOPLAY_INTENT");

                download(uri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.renvafen.aualburda.AudioCache.action.DELETE")) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                deleteItem(uri);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service to redeliver commands if
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * These delegates read currentCache and return false, an empty path or CacheItem.empty() once
     * onDestroy has set it to null.
     */
    @Override
    public final boolean hasItem(final String uri) {
        return (this.currentCache != null) ? this.currentCache.hasItem(uri) : false;
    }

    @Override
    public final boolean isItemDownloaded(final String uri) {
        return (this.currentCache != null) ? this.currentCache.isItemDownloaded(uri) : false;
    }

    @Override
    public final String getItemPath(final String uri) {
        return (this.currentCache != null) ? this.currentCache.getItemPath(uri) : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return (this.currentCache != null) ? this.currentCache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Returns true when the item exists and its deletion was started or was not needed. Returns
     * false when there is no current map, the URI is empty, storage is not ready or the item is
     * absent. For a file that exists, the outcome of the delete arrives later as a DELETED or
     * ERROR broadcast.
     */
    @Override
    public final boolean deleteItem(final String uri) {
        if ((this.currentCache != null) && (uri != null) && (uri.length() > 0) && StorageUtils.isStorageReady()) {
            if (this.currentCache.hasItem(uri)) {
                final String filename = this.currentCache.getItemPath(uri);

                // An item without a path is left untouched but still counts as handled.
                if (filename != null && filename.length() > 0) {
                    if (new File(filename).exists()) {
                        // The callback resets the item in this map, which stays registered after
                        // this service is destroyed.
                        final AudioCacheMap cache = this.currentCache;
                        // FileDeleteTask runs asynchronously, so deleteItem returns before the
                        // file is gone. The callback marks the item not persisted and READY only
                        // after a successful delete, so a failed delete leaves the item unchanged.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(final boolean success) {
                                if (success) {
                                    cache.setItemPersisted(uri, false);
                                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);

                                    AudioCacheService.this.broadcastDeleted(uri, filename);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(filename);
                    } else {
                        // The file is already missing, so the entry is reset at once and no
                        // broadcast is sent.
                        this.currentCache.setItemPersisted(uri, false);
                        this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);

                        return true;
                    }

                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setItemPersisted(final String uri, final boolean persisted) {
        if (this.currentCache != null) {
            this.currentCache.setItemPersisted(uri, persisted);
        }
    }

    @Override
    public final void setItemStatus(final String uri, final CacheItem.CacheItemStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemProgress(final String uri, final int percentComplete) {
        if (this.currentCache != null) {
            this.currentCache.setItemProgress(uri, percentComplete);
        }
    }

    /**
     * Stores where playback of the track key stopped; 0 clears it.
     */
    public final void setResumePosition(final String key, final int position) {
        if (this.currentCache != null) {
            this.currentCache.setItemResumePosition(key, position);
            // Bumps lastUpdateTime itself so that the new position counts as an unsaved change for
            // the next conditional save.
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Resolves a cache item's filename against the cache directory. An absolute filename is
     * returned as it is.
     */
    public final String getAbsolutePath(final String filename) {
        // With no current map, AudioCacheMap.EMPTY supplies the directory. For example, "a.mp3"
        // becomes the cache directory path followed by "/a.mp3", while "/sdcard/a.mp3" comes back
        // unchanged.
        final File file = new File(filename);
        final AudioCacheMap cache = (this.currentCache != null) ? this.currentCache : AudioCacheMap.EMPTY;

        return file.isAbsolute() ? filename : new File(cache.getCacheDirectory(), filename).getAbsolutePath();
    }

    //region Download
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, is already cached on disk, or a new
     * download was started. Returns false for a null or empty URI, no current map, or storage that
     * is not ready. A new download bumps activeDownloads, enters the foreground, marks the item
     * QUEUED, gives it a fresh path and sends FileDownloader a request tagged with
     * currentFilename.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check runs first, so a second request for a URI already in flight starts nothing,
        // even with overwrite set.
        if (isPending(uri)) {
            return true;
        }

        if ((this.currentCache != null) && (uri != null) && (uri.length() > 0)) {
            // With overwrite false, a known item whose file still exists is reset to READY and
            // reported as ALREADY_IN_CACHE. A known item whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && this.currentCache.hasItem(uri)) {
                final String filename = this.currentCache.getItemPath(uri);

                if (new File(filename).exists()) {
                    this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);

                    final Intent downloadIntent = new Intent();

                    downloadIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.renvafen.aualburda.extra.TO_PATH", filename);

                    this.localBroadcastManager.sendBroadcast(downloadIntent);

                    return true;
                }
            }

            // Without ready storage, nothing is counted or started and the method returns false.
            if (StorageUtils.isStorageReady()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each started download increments activeDownloads and enters the foreground. The
                // receivers decrement it on DOWNLOADED, CANCELLED and ERROR, and stop the
                // foreground at zero.
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is reported through cacheStatusListener before the downloader has even
                // started.
                this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);

                (new File(this.currentCache.getCacheDirectory())).mkdirs();

                // A new path is generated for every download, including overwrite downloads of
                // items that already had a path; TO_PATH reads it back from the map.
                String filename = this.currentCache.generateItemPath(uri);
                this.currentCache.setItemPath(uri, filename);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.renvafen.aualburda.extra.TO_PATH", this.currentCache.getItemPath(uri));
                // ACCEPT_HEADER asks for any audio type, and the unacceptable-types list below
                // holds the single entry text/html.
                downloadIntent.putExtra("com.renvafen.aualburda.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra("com.renvafen.aualburda.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current when it starts, so the
                // receiver can tell whether a completion belongs to another cache file after a
                // switch.
                downloadIntent.putExtra("com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.renvafen.aualburda.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.renvafen.aualburda.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets OVERWRITE false; the overwrite argument only skips
                // the already-cached check above.
                downloadIntent.putExtra("com.renvafen.aualburda.extra.OVERWRITE", false);

                final ArrayList<String> unacceptables = new ArrayList<>();

                unacceptables.add("text/html");
                downloadIntent.putStringArrayListExtra("com.renvafen.aualburda.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                startService(downloadIntent);

                // The URI is marked pending only after the downloader has been started; a later
                // DOWNLOADING event adds it again with no effect, since the set ignores
                // duplicates.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }
    //endregion

    //region Broadcast Receivers
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver replies only for the name in savingFilename, so a reply from a save that
         * was replaced is ignored. All three outcomes clear the guard and then start any pending
         * load, so a pending load waits for the save to end.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.renvafen.aualburda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // For example, a save starts at 1000 ms, a status change sets lastUpdateTime
                    // to 1500, and SAVED arrives at 2000. lastSaveTime becomes 1000, and 1500 >
                    // 1000 keeps the cache marked as changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so the cache still counts as
                    // changed.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The error broadcast carries neither a filename nor a message.
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE replies fold another file's cache into the current
     * one; other replies apply a load only when it is for the current file, or else just clear the
     * loading guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.renvafen.aualburda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.renvafen.aualburda.extra.MERGE_AND_DELETE", false)) {
                        // Only merge if the filename is not empty and different from the currentFilename.
                        if ((filename.length() > 0) && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // The loaded map for the other file is looked up by its name; if there
                            // is none, nothing happens, not even the broadcast.
                            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                            // Merge the current cache into the loaded one and make it current.
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = cacheListener;
                                    cacheMap.statusListener = cacheStatusListener;

                                    // The merge copies from the current map into the loaded one.
                                    // The loaded map then becomes current and is registered under
                                    // currentFilename, so it holds both files' entries under the
                                    // current name.
                                    if ((cacheMap != AudioCacheService.this.currentCache) && (AudioCacheService.this.currentCache != null)) {
                                        cacheMap.mergeFrom(AudioCacheService.this.currentCache);
                                    }

                                    AudioCacheService.this.currentCache = cacheMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                }

                                // Try to delete the cache file of the other file in an AsyncTask
                                final File otherFile = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the callback ignores the delete result.
                                final String otherFilename = otherFile.getAbsolutePath();

                                if (otherFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(final boolean success) {
                                        }
                                    }).execute(otherFilename);
                                }

                                // Set the flag indicating the other file in notFound
                                AudioCacheService.setNotFound(AudioCacheService.this, filename);

                                // Remove this other cacheMap
                                if ((filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
                                    // Because the other name is dropped from the static table
                                    // after being marked not found, a later setCurrentFile for
                                    // that name finds no map and starts a load.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                // Bumping lastUpdateTime makes the merged result count as unsaved,
                                // so the next conditional save writes it under currentFilename.
                                AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load applies only when it is for the current file; one for
                        // another file only releases the guard, so it can be loaded again.
                        // setCurrentFile with createNew set merges any entries added while the
                        // load was running.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.setCurrentFile(filename, true);

                            // Clear the pending filename once it has been loaded.
                            if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                                AudioCacheService.this.pendingLoadFilename = "";
                            }

                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the running load is broadcast, and it uses the same CANCELLED
                // action as a cancelled save.
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.renvafen.aualburda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                // For a merge request, a missing file only sets the not-found flag: there is no
                // broadcast and the loading guard is left as it is. For a normal load, it is
                // reported as a generic error.
                if (intent.getBooleanExtra("com.renvafen.aualburda.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file as not found.
                    AudioCacheService.setNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastGenericError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.FILENAME");

                // Errors from merge requests are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.renvafen.aualburda.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastGenericError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for Broadcasts from the Audio Cache Updater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * KEY holds the item URI and PATH the local file. Only URIs still in pendingDownloads are
         * counted down here; a URI that FileDownloaderReceiver already removed gets the DOWNLOADED
         * broadcast alone, so one completion does not lower activeDownloads twice.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.renvafen.aualburda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.PATH");

                    // AudioCacheUpdater replies carry the original downloader extras, so autoplay
                    // fires here for downloads that belonged to another cache file, unless the
                    // current cache took them and played them already. A cancelled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("com.renvafen.aualburda.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.aualburda.extra.AUTOPLAY_INTENT");

                        if ((autoplayIntent != null)) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, filename);

                        --AudioCacheService.this.activeDownloads;

                        // Clamping at zero keeps the counter from going negative. Reaching zero
                        // saves the current cache if it changed, and stopForeground(true) removes
                        // the notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Save the cache once no downloads remain
                            AudioCacheService.this.saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, filename);
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only settles the pending bookkeeping; no broadcast
                // is sent.
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Save the cache once no downloads remain
                            AudioCacheService.this.saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renvafen.aualburda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // Save the cache once no downloads remain
                            AudioCacheService.this.saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to currentCache when its
     * AUDIO_CACHE_FILENAME matches currentFilename, or when isItemDownloaded is true for the URI
     * on the current map. currentCache is used without a null check because it is set from
     * onCreate until onDestroy, and onDestroy unregisters this receiver first.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String downloadCacheFilename = intent.getStringExtra("com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME");
            // Compared when the event arrives, so a download started before setCurrentFile
            // switched files is no longer current; a missing extra also makes it not current.
            final boolean isCurrent = (downloadCacheFilename != null) && downloadCacheFilename.equals(AudioCacheService.this.currentFilename);

            if ("com.renvafen.aualburda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                        final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marks the URI pending even when the download was started for another
                        // cache file, so later events for it pass the isPending checks.
                        AudioCacheService.this.addPendingDownload(uri);

                        final Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.renvafen.aualburda.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.renvafen.aualburda.extra.TO_PATH", filename);

                        // Rebroadcast under this service's own AudioCache action.
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.renvafen.aualburda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                        final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setItemPersisted(uri, true);
                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.renvafen.aualburda.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.aualburda.extra.AUTOPLAY_INTENT");

                            if ((autoplayIntent != null)) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        boolean changedPendingState;

                        // Evaluated before the URI is removed from pendingDownloads below, because
                        // isPending would be false afterwards. A download for the current file
                        // counts down even if it was never marked pending.
                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            changedPendingState = true;
                        } else {
                            changedPendingState = false;
                        }

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, filename);

                        if (changedPendingState) {
                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Save the cache once no downloads remain
                                AudioCacheService.this.saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // If this is not the current file, let AudioCacheUpdater record
                    // the download in the cache it belongs to.
                    if (!isCurrent) {
                        final String filename = intent.getStringExtra("com.renvafen.aualburda.extra.TO_PATH");

                        // This runs whether or not the block above took the event, so a download
                        // the current map also knows about is recorded in both cache files. If any
                        // of the three names is empty, nothing is forwarded.
                        if (((downloadCacheFilename != null) && !downloadCacheFilename.isEmpty()) &&
                                ((uri != null) && !uri.isEmpty()) &&
                                ((filename != null) && !filename.isEmpty())) {
                            final Intent updateIntent = new Intent("com.renvafen.aualburda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                                // A download the current cache took has already autoplayed
                                // above, so the updater's reply must not play it again.
                                if (AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                                    updateIntent.removeExtra("com.renvafen.aualburda.extra.AUTOPLAY");
                                }
                            }

                            // Set after putExtras, so these values override any copied extras with
                            // the same keys.
                            updateIntent.putExtra("com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
                            updateIntent.putExtra("com.renvafen.aualburda.extra.KEY", uri);
                            updateIntent.putExtra("com.renvafen.aualburda.extra.PATH", filename);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Returning here, and after PROGRESS and CANCELLED, skips the later action checks;
                // DOWNLOADING simply falls through them, because none of them match its action.
                return;
            }

            if ("com.renvafen.aualburda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                        final long bytes = intent.getLongExtra("com.renvafen.aualburda.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.renvafen.aualburda.extra.TOTAL_BYTES", 0);

                        String file = intent.getStringExtra("com.renvafen.aualburda.extra.TO_PATH");
                        String filename = "";

                        if (file != null) {
                            // Takes the text after the last '/', or after the last '\' when there
                            // is no '/'. For example, "/data/cache/x1.mp3" is shown as "x1.mp3"; a
                            // path with neither separator is shown whole, and a null path gives
                            // empty text.
                            int separatorIndex = file.lastIndexOf('/');

                            if (separatorIndex < 0) {
                                separatorIndex = file.lastIndexOf('\\');
                            }

                            if (separatorIndex >= 0) {
                                filename = file.substring(separatorIndex + 1);
                            } else {
                                filename = file;
                            }
                        }

                        // Missing byte counts default to 0, and both longs are cast to int for
                        // setProgress. For example, 2500000 of 10000000 bytes shows a bar a
                        // quarter full.
                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) bytes, false)
                                .build();

                        // Notifying with the same id as startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }


            if ("com.renvafen.aualburda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                        // CANCELLED and ERROR set the item status and settle the pending count in
                        // the same way as DOWNLOADED, but they send no DOWNLOADED broadcast and
                        // forward nothing to the updater.
                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.CANCELLED);

                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);

                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Save the cache once no downloads remain
                                AudioCacheService.this.saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }


            if ("com.renvafen.aualburda.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.renvafen.aualburda.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.currentCache.isItemDownloaded(uri)) {
                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.CacheItemStatus.ERROR);

                        // A non-empty ERROR_MESSAGE is passed on with the URI; otherwise a generic
                        // error with no file is sent.
                        String message = intent.getStringExtra("com.renvafen.aualburda.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0)) {
                            AudioCacheService.this.broadcastErrorMessage(uri, message);
                        } else {
                            AudioCacheService.this.broadcastGenericError();
                        }

                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);

                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // Save the cache once no downloads remain
                                AudioCacheService.this.saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion
}
