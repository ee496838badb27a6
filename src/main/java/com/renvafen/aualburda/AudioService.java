package com.renvafen.aualburda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in a foreground service, and reports its
 * state to the screens with local broadcasts. Assets play from the APK, remote tracks from their
 * downloaded copy when the cache holds a complete one, and are streamed otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.renvafen.aualburda.audio.action.";

    private static final String STATE_CHANGED = "com.renvafen.aualburda.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.renvafen.aualburda.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.renvafen.aualburda.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.renvafen.aualburda.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.renvafen.aualburda.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.renvafen.aualburda.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.renvafen.aualburda.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renvafen.aualburda.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.renvafen.aualburda.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.renvafen.aualburda.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.renvafen.aualburda.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.renvafen.aualburda.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renvafen.aualburda.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.renvafen.aualburda.extra.TITLE";

    /**
     * The cache file the screens keep downloads and resume positions in.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The audio services share the cache service's channel.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private static final int MAX_RETRIES = 3;

    /**
     * The service that waits for a playlist to be loaded, if any. The playlist manager hands
     * playlists over from its worker thread.
     */
    private static volatile WeakReference<AudioService> playlistWaiter;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls playbackControls;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;

    /**
     * How many times the current stream was reconnected. The screens reset it when the user acts.
     */
    public int retryCount;

    /**
     * Hand-overs from the playlist manager's thread are posted here, so all player work runs on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentKey;
    private String title = "";
    private boolean streaming;
    private boolean autoResume;
    private int pendingSeek;
    private int playerType;
    private AudioFocusRequest audioFocusRequest;

    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    int getNotificationId() {
        return 3;
    }

    int getRequestCode() {
        return 4;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }

        // The system does not restart the service with its last intent. A null intent is still
        // checked.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiter is cleared first, so a playlist handed over later finds no service.
        // releasePlayer(true) keeps the position before the player goes.
        clearPendingPlaylist();
        releasePlayer(true);
        abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    //region Playlist hand-over
    /**
     * Called by the playlist manager when it has loaded a playlist. A service that waits for a
     * playlist with that id plays the requested track of it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = (playlistWaiter != null) ? playlistWaiter.get() : null;
        if ((service != null) && (loaded != null)) {
            // This runs on the manager's worker thread. The pending fields are only read on the
            // main thread, inside the posted task.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it has rebuilt the playlist with the given id, before
     * saving it. A service that waits for that playlist asks for it again; the load is queued
     * behind the save.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = (playlistWaiter != null) ? playlistWaiter.get() : null;
        if ((service != null) && (expanded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, because the wait may have ended or moved to
                    // another playlist since the post.
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(expanded.id)) {
                        service.sendLoadRequest();
                    }
                }
            });
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A playlist loaded for an earlier or another request is ignored.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }

        // Copied first, because clearPendingPlaylist resets them to -1 and null.
        int index = pendingTrackIndex;
        String trackTitle = pendingTitle;
        clearPendingPlaylist();

        setPlaylist(loaded);
        if (!loaded.isValidIndex(index)) {
            // An unknown index falls back to the current track, or to 0 when the current index is
            // -1.
            index = Math.max(loaded.getCurrentIndex(), 0);
        }
        if (loaded.isValidIndex(index)) {
            playTrack(index, trackTitle);
        } else {
            stop();
        }
    }

    private void waitForPlaylist(String id, int index, String trackTitle, PendingIntent loadIntent) {
        // Keeps the old track's position before the wait replaces its state.
        releasePlayer(true);

        pendingPlaylistId = id;
        pendingTrackIndex = index;
        pendingTitle = trackTitle;
        pendingLoadIntent = loadIntent;
        // A later wait replaces an earlier one, so only the last service gets the playlist.
        playlistWaiter = new WeakReference<AudioService>(this);

        currentItem = null;
        currentKey = null;
        // Sets Preparing and shows the title while the playlist loads.
        announceTrack((trackTitle != null) ? trackTitle : "");
        sendLoadRequest();
    }

    private void sendLoadRequest() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        pendingLoadIntent = null;
        if ((playlistWaiter != null) && (playlistWaiter.get() == this)) {
            playlistWaiter = null;
        }
    }
    //endregion

    //region Commands
    /**
     * Plays TRACK_INDEX of the playlist (its current track when there is none). A track that is
     * already playing or preparing goes on. When PLAYLIST_ID names another playlist, that playlist
     * is loaded first with PLAYLIST_LOAD_INTENT.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String trackTitle = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A playlist id that differs from the current playlist's defers playback until that
        // playlist arrives.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, trackTitle,
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }

        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }

        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }

        // The same source already starting or playing is not restarted. Only the current index
        // follows the request.
        if (((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) &&
                AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            return;
        }

        playTrack(index, trackTitle);
    }

    /**
     * Plays the remote address in the intent's data, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if ((url == null) || (url.length() == 0)) {
            return;
        }

        clearPendingPlaylist();
        releasePlayer(true);

        // With no current item, the track is never retried, keeps no position and stops at its
        // end.
        currentItem = null;
        currentKey = null;
        String trackTitle = intent.getStringExtra(EXTRA_TITLE);
        announceTrack((trackTitle != null) ? trackTitle : url);

        createPlayer(true);
        streaming = true;
        loadUrl(url, 0);
    }

    /**
     * Pauses a playing track and resumes a paused one; a stopped track is played again. A pause
     * that does not come from the user may be resumed by playIfPaused.
     */
    void pause(boolean fromUser) {
        if ((playbackState == PlaybackState.Playing) && (player != null)) {
            int position = player.getCurrentPosition();
            player.pause();
            // Only a pause that does not come from the user lets playIfPaused resume the track.
            autoResume = !fromUser;
            storeResumePosition(position, CacheItem.CacheItemStatus.PAUSED);
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTitle());
            onPlaybackPaused();
        } else if ((playbackState == PlaybackState.Paused) && (player != null)) {
            // The paused player is still prepared, so it starts again without a new data source.
            playPrepared();
        } else if ((playbackState == PlaybackState.Stopped) && (playlist != null) &&
                (playlist.getCurrentIndex() >= 0)) {
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Resumes a track that was paused other than by the user, when resuming by itself is allowed.
     */
    void playIfPaused(Intent intent) {
        if ((playbackState == PlaybackState.Paused) && autoResume && (player != null)) {
            playPrepared();
        }
    }

    void stop() {
        clearPendingPlaylist();
        releasePlayer(true);
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopForeground(true);
        stopSelf();
    }

    void skip() {
        if (playlist == null) {
            return;
        }

        onPlaybackSkipped();
        if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    void rewind() {
        if (playlist == null) {
            return;
        }

        if (playlist.moveToPrevious()) {
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    public void seekTo(int position) {
        if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused)) {
            if ((playbackControls != null) &&
                    playbackControls.supportsAction(PlaybackControls.PlayerAction.SEEK_TO)) {
                playbackControls.seekTo(position);

                Intent intent = new Intent(POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                broadcast(intent);
            }
        } else if (playbackState == PlaybackState.Preparing) {
            // taken when the track starts
            pendingSeek = position;
        }
    }
    //endregion

    //region Player
    private void playTrack(int index, String trackTitle) {
        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }

        // Must run before currentItem and currentKey change, because releasePlayer keeps the
        // position under the old track's key.
        clearPendingPlaylist();
        releasePlayer(true);

        playlist.setCurrentIndex(index);
        currentItem = item;
        currentKey = playlist.getTrackKey(index);
        if ((trackTitle == null) || (trackTitle.length() == 0)) {
            // With no title given or kept, the uri is shown.
            trackTitle = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        }
        announceTrack(trackTitle);

        // Live streams get controls without seeking.
        MediaPlayer mp = createPlayer(!item.type.isLiveStream());
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3".
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player does not need the descriptor once setDataSource has returned.
                    afd.close();
                }
                mp.prepareAsync();
            } else {
                // Live streams always start at 0. Other remote tracks start at the position kept
                // in the cache.
                int position = item.type.isLiveStream() ? 0 : getResumePosition(currentKey);
                String path = getDownloadedPath(currentKey);
                if (path != null) {
                    mp.setDataSource(path);
                    // Applied in startPlayer, after prepare.
                    pendingSeek = position;
                    mp.prepareAsync();
                } else {
                    // Only network playback is retried by onPlaybackError.
                    streaming = true;
                    loadUrl(item.uri, position);
                }
            }
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * Streams a remote address into the current player, starting at position (milliseconds).
     */
    protected void loadUrl(String url, long position) {
        if (player == null) {
            return;
        }

        try {
            player.setDataSource(url);
            // The position is narrowed to int milliseconds.
            pendingSeek = (int) position;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * The tracks of this app carry no artwork; a service whose tracks have some loads it here.
     */
    protected void loadArtwork(String thumbUrl) {
    }

    private MediaPlayer createPlayer(boolean seekable) {
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playbackControls = new PlaybackControls(player, seekable);
        return player;
    }

    /**
     * Releases the player. With keepPosition, the position of a started track is kept for its
     * next start.
     */
    private void releasePlayer(boolean keepPosition) {
        if (player != null) {
            // Only a started player has a position worth keeping. A preparing one is released
            // without storing it.
            if (keepPosition && ((playbackState == PlaybackState.Playing) ||
                    (playbackState == PlaybackState.Paused))) {
                storeResumePosition(player.getCurrentPosition(), CacheItem.CacheItemStatus.STOPPED);
            }
            player.release();
            player = null;
        }
        playbackControls = null;
        // Cleared so the next track does not inherit this track's start position.
        pendingSeek = 0;
    }

    /**
     * Starts the prepared player, at the position the track was asked to start from.
     */
    void startPlayer() {
        if (player == null) {
            return;
        }

        // Focus is asked for on every start. It is asked again only when not already held.
        requestAudioFocus();
        // A position of 0 or less, or a player that cannot seek, starts from the beginning.
        if ((pendingSeek > 0) && (playbackControls != null) &&
                playbackControls.supportsAction(PlaybackControls.PlayerAction.SEEK_TO)) {
            playbackControls.seekTo(pendingSeek);
        }
        // Reset before start, so a later resume from pause does not seek again.
        pendingSeek = 0;
        player.start();
        onPlaybackStarted();
    }

    private void playPrepared() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A live stream has no real end. Ending early goes through the retry path.
        if ((currentItem != null) && currentItem.type.isLiveStream()) {
            // A live stream has no end: it was cut off, so it is reconnected
            onPlaybackError();
            return;
        }

        // A finished track starts from the beginning next time
        storeResumePosition(0, CacheItem.CacheItemStatus.STOPPED);
        releasePlayer(false);

        // Playback with no current item, as from playUrl, stops at its end.
        if ((currentItem != null) && (playlist != null) &&
                playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // handled: no completion follows
        return true;
    }

    /**
     * A stream is tried again up to MAX_RETRIES times; anything else stops with an error.
     */
    private void onPlaybackError() {
        // No position is kept from a failed player.
        releasePlayer(false);

        int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
        // retryCount only grows here. Once it reaches MAX_RETRIES, a stream stops with an error.
        if (streaming && (currentItem != null) && (index >= 0) && (retryCount < MAX_RETRIES)) {
            retryCount++;
            // Passes the shown title, so a retry keeps it.
            playTrack(index, title);
            return;
        }

        // Stop first, so receivers get the Stopped state before the error.
        stop();

        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
        broadcast(intent);
    }

    // Hooks for subclasses (SoundboardService overrides each); this player needs no extra step.
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackPaused() {
    }
    //endregion

    //region Cache
    /**
     * The start position kept for a track, 0 when none.
     */
    private int getResumePosition(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return ((map != null) && (key != null) && map.hasItem(key)) ? map.getItem(key).resumePosition : 0;
    }

    /**
     * The path of the track's complete downloaded copy, or null when there is none on disk.
     */
    private String getDownloadedPath(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((map != null) && (key != null) && map.isItemDownloaded(key)) {
            String path = map.getItemPath(key);
            // A downloaded entry whose file is gone from disk counts as not downloaded, and the
            // track is streamed.
            if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Keeps the position of the current downloadable track in its cache item, and marks the item
     * paused or stopped unless a download is using the item's status, which is then set again.
     */
    private void storeResumePosition(int position, CacheItem.CacheItemStatus status) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((map == null) || (currentItem == null) || !currentItem.isDownloadable() || (currentKey == null)) {
            return;
        }

        boolean known = map.hasItem(currentKey);
        // An unknown track at position 0 is not added to the cache.
        if (!known && (position <= 0)) {
            return;
        }

        CacheItem.CacheItemStatus current = map.getStatus(currentKey);
        // A queued, downloading or downloaded item keeps its status, so a pause or stop does not
        // disturb the download.
        if (known && ((current == CacheItem.CacheItemStatus.QUEUED) ||
                (current == CacheItem.CacheItemStatus.DOWNLOADING) ||
                (current == CacheItem.CacheItemStatus.DOWNLOADED))) {
            status = current;
        }
        // also adds an unknown item; setting the status, even an unchanged one, marks the cache
        // for its next save
        map.setItemResumePosition(currentKey, Math.max(position, 0));
        map.setItemStatus(currentKey, status);
    }
    //endregion

    //region Focus
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * API 26 and newer. Built once, because abandoning the focus needs the request that gained it.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if ((audioFocusState != AudioFocusState.Focused) && (audioFocusHelper != null)) {
            // Before API 26, focus is asked for by stream type.
            boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    audioFocusHelper.requestFocus(getAudioFocusRequest()) :
                    audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocusState = AudioFocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if ((audioFocusState == AudioFocusState.Focused) && (audioFocusHelper != null)) {
            boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    audioFocusHelper.abandonFocus(getAudioFocusRequest()) :
                    audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocusState = AudioFocusState.NoFocus;
            }
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
    //endregion

    //region State
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist mirrors the state, so whoever holds the playlist sees it too.
        if (playlist != null) {
            playlist.playerState = state;
        }

        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network rather than from the APK or a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, followed by the artist when the track names one.
     */
    public String getNowPlayingText() {
        if ((currentItem != null) && (currentItem.artist != null) && (currentItem.artist.length() > 0)) {
            return title + " - " + currentItem.artist;
        }
        return title;
    }

    /**
     * Length of the started track in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        if ((player != null) && ((playbackState == PlaybackState.Playing) ||
                (playbackState == PlaybackState.Paused))) {
            int duration = player.getDuration();
            // A length reported as 0 or less, as with live streams, is given as -1.
            return (duration > 0) ? duration : -1;
        }
        return -1;
    }

    /**
     * Position in the started track in milliseconds, -1 when unknown.
     */
    public int getCurrentPosition() {
        if ((player != null) && ((playbackState == PlaybackState.Playing) ||
                (playbackState == PlaybackState.Paused))) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    //endregion

    //region Notification and broadcasts
    /**
     * Shows text in the foreground notification; a tap opens the playlist's screen.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        // An expanded or loaded playlist may not name its screen: the app's launcher screen opens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A playlist that names its screen opens that screen instead of the launcher screen.
        if ((playlist != null) && (playlist.activityClassName != null)) {
            intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
        }
        // The package may have no launch intent, and the notification then has no tap action.
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, getRequestCode(), intent, 0));
        }

        // Each update reposts under the same id, which replaces the previous notification and
        // keeps the service in the foreground.
        startForeground(getNotificationId(), builder.build());
    }

    /**
     * A new track is being prepared: tells the screens and shows its title.
     */
    private void announceTrack(String trackTitle) {
        title = trackTitle;
        // Sets Preparing and broadcasts it before TRACK_CHANGED.
        setPlaybackState(PlaybackState.Preparing);

        broadcast(new Intent(TRACK_CHANGED));

        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);

        updateNotification(trackTitle);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to be in a filter for the filter to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }
    //endregion
}
