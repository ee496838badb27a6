/*
 * An audio player screen that lists a playlist's tracks and drives a separately bound playback
 * service and an audio cache service. It sends them commands as intents and follows their state
 * through local broadcasts. Three pieces of state are shared across nearly every method: the
 * activity's playlist, the playback service reference and the cache service reference. onStart
 * binds both services and registers the receivers, and onStop undoes all of it, so service
 * callbacks only arrive between those two calls. The playlist either comes straight from resource
 * arrays or is loaded, expanded and saved by a separate playlist manager service, which reports
 * back by broadcast. A background task then matches each track's cache entry against the files on
 * storage and against what is playing.
 */
package com.renvafen.aualburda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Material Audio activity class.
 */
public class Audio453437 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.OnTrackSelectedListener, AudioTrackAdapter.OnTrackContextMenuListener {
    private static boolean analyticsEnabled = true;
    /**
     * One helper shared by every instance of this activity. It answers isParentReachable using the
     * "material" key.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    private int toolbarColor;
    private String statusText;

    /**
     * Position of this class name within R.array.activity_000_classes, resolved once in onCreate
     * and -1 when no entry matches. The share actions use it to pick a fallback title when no
     * track text is available.
     */
    int activityIndex = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) being set while a permission flow is
     * running. The same number is also used as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. It is reset to -1 when
     * the flow ends, is declined or is cancelled.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType. It survives the round trip through the
     * system settings screen and the permission prompt, and is then handed to setAsSound.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next buttons and for the time texts, replaced by
     * applyColors. It starts with the same value as inactiveColor.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyColors derives it
     * from the toolbar theme and the accent color.
     */
    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and onStop. Note that onServiceDisconnected clears this flag
     * but leaves audioService pointing at the old service object.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call on the playback service so that onStart does not bind twice
     * while a connection is still pending. It stays set after the connection and is cleared only
     * in onStop.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is tracked. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels whatever is running.
     */
    private Audio453437.CacheSyncTask cacheSyncTask;
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches checked both when building the track context menu and again when a menu
     * item is chosen. Ringtone items also require the device to report a phone type.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick will apply to the current-time text. It flips after every
     * tick that finds the view.
     */
    private boolean titleVisible = false;
    private final Handler handler = new Handler();

    // Toggles the current time display so it blinks while paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime. Until that has happened a
            // tick changes nothing, and titleVisible does not flip.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips only after the visibility is applied. Starting from false, the
                // first tick hides the time and the second shows it again.
                titleVisible = !titleVisible;
            }
        }
    });


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is on screen. It is saved in instance state, and
     * onCreate uses it to request a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * replays the refresh state once the refresh item has been found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * Whether the playlist comes from the playlist manager service, loaded, expanded and saved
     * there, rather than being built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Track index passed in through the "AutoPlayTrack" intent extra, or -1. It is consumed, then
     * reset to -1, by whichever runs first with a connected service: onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;
    /**
     * Set when the activity is about to be retained across a configuration change and cleared
     * again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Texts shown in the track info dialog. trackInfoTrackDetails fills them and
     * onSaveInstanceState saves them. That method always empties artist, album and year, so those
     * sections stay hidden unless restored values say otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch currently running for the info dialog. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and it is cleared once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
     * activity can bring the progress dialog back and start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last live stream whose stream info came back empty, so onPrepareDialog skips
     * fetching it again. The field is declared volatile, which makes writes visible across
     * threads.
     */
    volatile String lastBadUrl;
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service. get() can yield
            // null, which is why later code tests audioService again.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

            serviceBound = true;

            // Controls are refreshed first, before the playlist reconcile below, so the seek bar
            // and buttons match the service even when no local playlist exists yet.
            updateControls();

            // Restores the blinking time display if the service was already paused on this
            // playlist before the rebind.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // Set current playlist state from service
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    // With no playlist in the service, ours is handed over as is. When both
                    // describe the same playlist, the service's object is adopted instead, along
                    // with its current index and state, and the adapter is switched to it. Any
                    // other service playlist is left alone, so an unrelated list that is playing
                    // keeps playing.
                    if ((svcPlaylist == null) || (svcPlaylist.getTrackCount() == 0)) {
                        // The service has an empty playlist,
                        // just overwrite it with our playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else if (currentPlaylist.isSameAs(svcPlaylist)) {
                        currentPlaylist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    // Auto-play runs only after the playlist is reconciled, so playTrack acts on
                    // the right object. An explicit track takes precedence over the first-track
                    // flag. For example, AutoPlayTrack=2 plays index 2 and then clears both, so a
                    // later rebind does not start playback again.
                    if (autoPlayTrack >= 0) {
                        // Play the track passed in to the activity, if any
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                    } else if (autoPlayFirstTrack) {
                        // Play the first track, if the flag was set
                        playTrack(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }

            // Indicators are read back from the saved preferences, which are the source
            // getShuffleMode and getRepeatMode consult first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService still references the old object, and most
            // callers test that reference rather than serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // Name of the shared cache file loaded into the cache service.
            String filename = "audio_cache.dat";

            // Load cache from persistent storage
            if (filename.length() > 0) {
                // If no cache is loaded, this file is loaded. If another file is current and it
                // has a name, that file's map is stored with putCacheMap and saved to disk before
                // switching. That way switching files never drops unsaved entries. When the
                // current name is null or empty, the switch happens with true as the second
                // argument.
                if (audioCacheService.currentCache == null) {
                    audioCacheService.setCurrentFile(filename, false);
                } else if (!filename.equals(audioCacheService.currentFilename)) {
                    if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
                        audioCacheService.setCurrentFile(filename, true);
                    } else {
                        AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.currentCache);
                        audioCacheService.saveFile(audioCacheService.currentFilename);
                        audioCacheService.setCurrentFile(filename, false);
                    }
                }
            }

            // Check for any leftover file that needs merging
            filename = "Audio453437_cache.dat";

            if (filename.length() > 0) {
                if (!AudioCacheService.isNotFound(audioCacheService, filename)) {
                    if (!filename.equals(audioCacheService.currentFilename)) {
                        Intent startIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        startIntent.putExtra("com.renvafen.aualburda.extra.FILENAME", filename);
                        startIntent.putExtra("com.renvafen.aualburda.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(startIntent);
                    }
                }
            }

            // The first sync runs once the cache service is usable. AudioCacheServiceReceiver runs
            // it again after the cache file finishes loading.
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheApi is dropped along with the binding. The audioCacheService reference is kept.
            cacheApi = null;
        }
    };

    /**
     * Builds "title (artist, album, year)", skipping any missing part and the comma before it. For
     * example, title "A" with only year "1999" gives "A (1999)". A remote item gets its URI
     * appended after a space. An item with no title falls back to its URI alone. The result is
     * always run through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        String nowPlayingText = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // The URI is appended only in the branch with a title, so an untitled remote item
                // does not show its URI twice.
                if (selectedItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending request, then either waits for the storage permission or acts at once.
     * When the permission is missing, the request code is the sound type (1 to 3), and
     * onRequestPermissionsResult finishes the job. When the system wants a rationale first, a
     * confirm dialog asks before requesting. Declining or cancelling it clears the pending state.
     */
    private void requestWritePermission(final int whichRingtone, final int whichTrack) {
        pendingPermissionType = whichRingtone;
        pendingTrackIndex = whichTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog routes OK and Cancel to this same listener,
                                // so every button other than the positive one lands in the default
                                // branch.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio453437.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface ifc) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, whichRingtone);
            }

            // The result arrives later, asynchronously, so nothing is set here. The pending fields
            // are deliberately left set for onRequestPermissionsResult.
            return;
        }

        // Permission has already been granted
        int ringtoneType = 0;
        switch (whichRingtone) {
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            }

            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            }

            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
            }
        }

        if (ringtoneType != 0) {
            setAsSound(whichTrack, ringtoneType);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit.
     * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * The second one makes this activity expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent startIntent = new Intent("com.renvafen.aualburda.Audio453437.PlaylistManager.action.LOAD", null,
                Audio453437.this, Audio453437_PlaylistManager.class);

        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.FILENAME", "Audio453437_playlist.json");
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(startIntent);
    }

    private void trackInfoTrackDetails(AudioItem audioItem, TrackResult trackResult) {
        // The empty sentinel is compared by identity. A result that is not that sentinel object is
        // treated as real stream data.
        if ((trackResult != null) && (trackResult != TrackResult.empty())) {
            final String lineBreak = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
                // The stream's current song goes under the item title, separated by a blank line.
                // For example: "Station", an empty line, then "Artist - Song".
                trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline status (any non-zero streamStatus counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = ((trackResult.streamStatus != 0) ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    lineBreak +
                    getString(
                            R.string.metadata_current_listeners,
                            trackResult.currentListeners,
                            trackResult.uniqueListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_peak_listeners,
                            trackResult.peakListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_max_listeners,
                            trackResult.maxListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_bitrate,
                            trackResult.bitrate)
            ;
        } else {
            trackInfoTitle = audioItem.title;
            // An empty string hides the stream section in onPrepareDialog.
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared. Only title, stream status and description
        // come from the fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the fetch listeners, possibly off the main thread. The UI work is posted to the
     * handler, which was created with the activity. The task and pending item are cleared
     * immediately, so a save in between no longer asks for the progress dialog to come back.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request for
                    // id 3 builds a fresh one. Dialog 2 is shown after its fields are filled,
                    // because onPrepareDialog reads them.
                    removeDialog(3);
                    trackInfoTrackDetails(audioItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint. SHUFFLE keeps the current icon
     * and uses the accent tint. Any other value shows the plain icon, tints it inactive and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        int color;

        if (shuffleIndicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            case SHUFFLE: {
                color = accentColor;
                break;
            }

            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The local playlist changes first, so the screen updates at once, and then the service's copy
     * changes. A new shuffle is written to the preferences too, because getShuffleMode reads them
     * first. The toast only appears when a message is passed, and the options-menu paths pass
     * null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Set local playlist mode for immediate display update
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // If we are attached to service, set its playlist mode as well
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        // If playlist exists, set its mode and shuffle, if necessary
        if (p != null) {
            p.shuffleMode = mode;
            // The service copies the local shuffled order when the local order exists and the
            // service has no tracks or the same count. Both lists then agree and the playing track
            // keeps its position. For example, 10 local and 10 service tracks means the order is
            // copied, while 10 against 12 makes the service shuffle on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the local playlist is the same size,
                // use the shuffled list from the local playlist
                // so the currently playing track does not change
                Playlist lp = currentPlaylist;
                boolean setShuffledList = false;
                if (lp != null) {
                    if ((lp != null) && (lp.shuffledOrder != null) &&
                        ((p.tracks == null) || (p.tracks.size() == 0) ||
                            (lp.shuffledOrder.size() == p.tracks.size()))) {
                        p.shuffledOrder = new ArrayList<>(lp.shuffledOrder);
                        setShuffledList = true;
                    }
                }

                if (!setShuffledList) {
                    p.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Save preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                // commit writes synchronously, so an immediate getShuffleMode call already sees
                // the new value.
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        // Show toast, if necessary
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF is
     * tinted inactive, the two repeating modes use the accent tint, and any other value falls back
     * to the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        int color;

        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                color = accentColor;
                break;
            }

            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            }

            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same order as setPlaylistMode: service, local playlist, indicator, then the "REPEAT_MODE"
     * preference that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // If we are attached to service, set its repeat mode as well
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set local playlist repeat mode
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Save preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        // Show toast, if necessary
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share okListener, which therefore has to switch on the button it receives. Back
     * or an outside touch reaches cancelListener instead, so callers must clear their state in
     * both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok,
                        okListener);

        // The cancel button uses the same click listener
        b.setNegativeButton(android.R.string.cancel, okListener);
        b.setOnCancelListener(cancelListener);
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * Pause shows only when the service reports playing and is on this playlist. In every other
     * case play shows. For example, audio playing from another list leaves this screen showing
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI, so items without a URI are treated as known-bad and get no stream
     * lookup.
     */
    private boolean isNewBadUrl(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Asks before opening the system screen that grants write-settings access to this package.
     * Request code 50 brings the answer back to onActivityResult, which continues with the storage
     * permission step using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int whichRingtone, final int whichTrack) {
        pendingPermissionType = whichRingtone;
        pendingTrackIndex = whichTrack;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renvafen.aualburda"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface ifc) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast instance is reused and only its text changes. Null or empty messages show nothing.
     */
    private void showToast(String toastMsg) {
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no color was supplied. The accent then comes from the toolbar theme, or
     * stays unchanged if there is no such theme. The inactive tint starts as the accent and is
     * derived from the theme when one exists. Transport buttons and time texts get the accent, and
     * both indicators get the inactive tint until their update methods recolor them.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // use the toolbar theme's color as accent color
                color = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // set inactive button colors
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        ImageView img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order and each failure shows a toast and stops. They are: mounted storage, a
     * playlist, a valid index, not a live stream, and, for ringtones only, a phone type. The copy
     * itself is done by SetRingtoneService, which reports back through SetRingtoneReceiver.
     * getSoundTypeName throws for types other than the three RingtoneManager ones.
     */
    private void setAsSound(final int selectedItem, final int which) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(which)), Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist p = currentPlaylist;
        if (p == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (p.isValidIndex(selectedItem)) {
            item = p.getTrack(selectedItem);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(which)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!this.hasTelephony()) {
            if (which == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.renvafen.aualburda.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("com.renvafen.aualburda.SetRingtoneService.AUDIO_FOLDER", p.folder);
        startIntent.putExtra("com.renvafen.aualburda.SetRingtoneService.RINGTONE_TYPE", which);
        startService(startIntent);
    }

    /**
     * The view is looked up on first use and cached. onStop does not clear it.
     */
    private void setTotalTime(final String newValue) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newValue);
        }
    }

    /**
     * The playlist's index moves even when nothing can play. The item comes from the adapter's
     * playlist, which is normally the same object as currentPlaylist. Playback starts only with a
     * service reference. The service gets the playlist, has its retries reset and auto-resume
     * turned off, and receives a play intent carrying the track index.
     */
    private void playTrack(int selectedTrack)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(selectedTrack);
        }

        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Playlist playlist = adapter.playlist;
            if (playlist != null) {
                item = playlist.getTrack(selectedTrack);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.renvafen.aualburda.extra.TRACK_INDEX", selectedTrack);

                startService(startIntent);

                // Clearing titleView makes updateControls look the view up again and write the
                // now-playing text.
                titleView = null;

                // Update controls
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(final String newValue) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newValue);
        }
    }

    /**
     * Gets the name of the custom event
     *
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int which) {
        int soundNameResId = -1;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE: soundNameResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: soundNameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: soundNameResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(soundNameResId);
    }

    private void setTrackTitle(String newValue) {
        // The text is kept even when the view is missing. onSaveInstanceState saves it, and the
        // Stopped and now-playing handlers compare against it.
        statusText = newValue;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(newValue);
        }
    }

    /**
     * Negative indexes are ignored. Any other index is passed to playTrack.
     */
    @Override
    public void onTrackSelected(int selectedTrack) {
        // Ignore invalid tracks
        if (selectedTrack < 0) {
            return;
        }

        playTrack(selectedTrack);

        // Report custom event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the track index. onContextItemSelected decodes both. Nothing
     * is added for a missing playlist or an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu m, int selectedTrack) {
        if (currentPlaylist == null) {
            return;
        }

        if (!currentPlaylist.isValidIndex(selectedTrack)) {
            return;
        }

        AudioItem item = currentPlaylist.getTrack(selectedTrack);

        // Add track info item
        if (item != null) {
            m.setHeaderTitle(item.title);
            m.add(6,  selectedTrack, 0, R.string.audio_context_menu_track_info);
        } else {
            m.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add 'Set As' menu items
        if (ringtoneEnabled && this.hasTelephony()) {
            m.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            m.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            m.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Insert 'Share' menu item
        if (shareEnabled) {
            m.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
        }

    }

    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same resource array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. With access granted, the pending request moves on to the
     * storage permission step. Without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestWritePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id  = view.getId();
       // Play restarts the playlist's current index, or index 0 without a playlist, with player
       // type 0. The playlist is handed to the service first, so it plays from this list.
       if (id == R.id.play)
            {
                // Restart current item
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    startIntent.putExtra("com.renvafen.aualburda.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.renvafen.aualburda.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // Report custom event
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
         else if (id == R.id.pause)
            {
                // Pause current item
                if (audioService != null) {
                    // Pause sends the service's pause action. The track context menu uses the same
                    // action for its play/resume item.
                    Intent startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                // Stop current item
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(startIntent);
            } else if (id == R.id.prev) {
                // When the service is on this playlist, rewind and skip go to it. Otherwise only
                // the local index moves and the list is redrawn to show the new current row.
                // isPlayingCurrentPlaylist also guarantees audioService is non-null.
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio453437.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between the two shuffle modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu items
        int selectedTrack = item.getItemId();
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Setting a sound takes two grants. Write-settings access is requested first,
                // through the system screen, and the storage permission second. Each step comes
                // back asynchronously, and the chain ends in setAsSound.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        requestWritePermission(1, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(1, selectedTrack);
                    }
                }
                break;
            } // case 1

            case 2: {
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        requestWritePermission(2, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(2, selectedTrack);
                    }
                }
                break;
            } // case 2

            case 3: {
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        requestWritePermission(3, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(3, selectedTrack);
                    }
                }
                break;
            } // case 3

            case 4: {
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // getNowPlayingText already wraps its result in the listening_to
                            // format, so the empty check below only guards the fallback to the
                            // activity title.
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this,
                                                this.activityIndex));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            } // case 4

            case 6: {
                // Show selected track info
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                    if (selectedItem != null) {
                        // The item is stored before showing dialog 3, because onPrepareDialog(3)
                        // reads it to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            } // case 6

            // Downloads the track and has the cache service start playback when the download
            // finishes. The play intent carries track index, playlist id, manager prefix, title
            // and a PendingIntent that reloads the playlist, so the playback service can rebuild
            // the list if this activity is gone.
            case 11: {
                // Download a track and play it when done
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            boolean isLiveStream = selectedItem.type.isLiveStream();
                            if (!isLiveStream) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntents are matched on request code
                                // and intent, so fresh codes keep them apart from those created
                                // for earlier downloads.
                                int requestCode = RequestCodes.next();

                                Playlist p = currentPlaylist;
                                String title = selectedItem.title;

                                Intent startIntent = new Intent("com.renvafen.aualburda.audio.action.PLAY", null,
                                        this, AudioService.class);
                                startIntent.putExtra("com.renvafen.aualburda.extra.TRACK_INDEX", selectedTrack);
                                startIntent.putExtra("com.renvafen.aualburda.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    startIntent.putExtra("com.renvafen.aualburda.extra.PLAYLIST_ID", p.id);
                                }
                                startIntent.putExtra("com.renvafen.aualburda.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio453437_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    startIntent.putExtra("com.renvafen.aualburda.extra.TITLE", title);
                                }

                                Intent reloadIntent = Audio453437_PlaylistManager.createLoadIntent(this,
                                        "Audio453437_playlist.json");

                                startIntent.putExtra("com.renvafen.aualburda.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                reloadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        startIntent,
                                        0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent with the autoplay
                                    // extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri,
                                                false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.renvafen.aualburda.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.renvafen.aualburda.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra("com.renvafen.aualburda.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.renvafen.aualburda.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(intent);
                                    }

                                    // Report custom event
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            } // case 11

            case 12: {
                // Download a track
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            boolean isLiveStream = selectedItem.type.isLiveStream();
                            if (!isLiveStream) {
                                // Plain download with no autoplay, through the bound service when
                                // available and through a DOWNLOAD intent otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadSimple(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.renvafen.aualburda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.renvafen.aualburda.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.renvafen.aualburda.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            } // case 12

            case 13: {
                // Abort download, if any
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                    if (selectedItem != null) {
                        AudioCacheService svc = audioCacheService;
                        String uri = selectedItem.uri;
                        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;

                        if ((svc.currentCache != null) && (uri != null) &&
                            (uri.length() > 0)) {
                            status = svc.currentCache.getStatus(uri);
                            if ((status == CacheItem.CacheItemStatus.QUEUED) ||
                                (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                                Intent startIntent = new Intent(
                                        "com.renvafen.aualburda.FileDownloader.action.CANCEL", null,
                                        svc.getApplicationContext(), FileDownloader.class);

                                startIntent.putExtra("com.renvafen.aualburda.extra.FROM_URI", uri);
                                startIntent.putExtra("com.renvafen.aualburda.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                startIntent.putExtra(
                                        "com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME",
                                        svc.currentFilename);
                                svc.startService(startIntent);
                            }
                        }
                    }
                }
                break;
            } // case 13

            case 14:
                // Play selected track
                // and fall thru to case 15

            case 15: {
                // Cases 14 and 15 both land here.
                playTrack(selectedTrack);

                // Report custom event
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            } // case 14, 15

            case 16: {
                // Play/Resume
                if (audioService == null) {
                    return true;
                }

                if (currentPlaylist == null) {
                    return true;
                }

                // Acts only when the service holds this playlist and the chosen track is its
                // current one. In that case retries are reset, auto-resume is turned off and the
                // pause action is sent. Any other track is left alone.
                Playlist p = audioService.getPlaylist();
                boolean isCurrent = currentPlaylist.isSameAs(p);
                boolean playingTrack = false;

                // Check for track already selected
                if (isCurrent) {
                    if (currentPlaylist.isCurrentIndex(selectedTrack)) {
                        playingTrack = true;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                }

                Intent startIntent;

                // If currently playing track is resumed then just resume
                if (playingTrack) {
                    startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
                break;
            } // case 16

            case 17: {
                // Stop
                if (audioService == null) {
                    return true;
                }

                if (currentPlaylist == null) {
                    return true;
                }

                // As in case 16, only the service's current track of this playlist is stopped.
                Playlist p = audioService.getPlaylist();
                boolean isCurrent = currentPlaylist.isSameAs(p);
                boolean isStopping = false;

                // Check for track already selected
                if (isCurrent) {
                    if (currentPlaylist.isCurrentIndex(selectedTrack)) {
                        isStopping = true;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                }

                Intent startIntent;

                // If currently playing track is stopped then do it
                if (isStopping) {
                    startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
                break;
            }  // case 17

            case 18: {
                // Start-over selected track
                if (audioService == null) {
                    return true;
                }

                if (currentPlaylist == null) {
                    return true;
                }

                // For the service's current track, playback seeks to 0 and the stored resume
                // position is cleared. For any other track, only the resume position is cleared,
                // and that needs the bound cache service. The list is redrawn whenever a position
                // was cleared.
                Playlist p = audioService.getPlaylist();
                boolean isCurrent = currentPlaylist.isSameAs(p);
                boolean positionCleared = false;

                // Check for current track selected
                if (isCurrent) {
                    if (currentPlaylist.isCurrentIndex(selectedTrack)) {
                        positionCleared = true;
                        // Restart current track from beginning
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(currentPlaylist.getTrackKey(selectedTrack), 0);
                        }
                    }
                }

                if (!positionCleared) {
                    if (audioCacheService != null) {
                        audioCacheService.setResumePosition(currentPlaylist.getTrackKey(selectedTrack), 0);
                        positionCleared = true;
                    }
                }

                if (positionCleared) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }  // case 18

            case 19: {
                // Delete download, if any
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getTrack(selectedTrack);
                    if (selectedItem != null) {
                        // The bound cache service is used when present. Otherwise a DELETE intent
                        // goes to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.renvafen.aualburda.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.renvafen.aualburda.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            } // case 19

            default: {
                return super.onContextItemSelected(item);
            }

        } // switch context menu group id

        // Every group handled above reports the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything registers receivers, because onStart uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup main layout
        this.setToolbarTitle(R.string.Audio453437_activity_title);

        // Inflate the music controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The music controls come from a ViewStub. Clearing the inflated id lets the inflated
        // layout keep its own ids, and a failed inflate hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton btnPrev = findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        final ImageButton btnNext = findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        final ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        final ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get this activity's index in activities array
        if (activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivity = this.getClass().getName();
            boolean matched = false;
            String pkgName = getPackageName() + ".";
            int count = activities.length;
            for (int i = 0; i < count; i++) {
                String s = pkgName + activities[i];
                if (thisActivity.equals(s)) {
                    matched = true;
                    activityIndex = i;
                    break;
                }
            }

            if (!matched) {
                activityIndex = -1;
            }
        }

        boolean loadingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote under the same keys. A saved pending item
        // means a track info fetch was running and will be restarted through dialog 3.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                loadingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto-play track from the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra. The track actually starts in
            // onServiceConnected or refreshPlaylistAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirstTrack = false;

        // When the manager is already loading or expanding, no second request is sent. Its
        // broadcast will deliver the playlist, and the refresh indicator is shown if it is
        // expanding. The expandable flags are computed only on a fresh start, since a recreated
        // activity restored them from saved state.
        if (Audio453437_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
            }
            if (Audio453437_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed instead of a day when track info is on screen or being
                // fetched.
                long maxAgeMillisecs = ((!showingTrackInfo) && (!loadingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Get the playlist and load its list view
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistKey = "Audio453437/playlist_879886_367906_453437";
                playlistBuilder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio453437_track_files),
                        resources.getStringArray(R.array.Audio453437_track_titles),
                        resources.getStringArray(R.array.Audio453437_track_descriptions),
                        resources.getStringArray(R.array.Audio453437_track_types));
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                currentPlaylist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }  // else saved playlist
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set theme colors
        applyColors(-1);
    }

    /**
     * These are managed dialogs. onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs before each display. Id 3 is the cancellable progress dialog, and
     * cancelling it aborts the fetch. Id 2 holds the track info view. Its OK button and its cancel
     * both clear showingTrackInfo, so a later save does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                // Waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            } // case 3

            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                Dialog trackInfoDialog = builder.create();
                return trackInfoDialog;
            } // case 2
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share in toolbar
        if (shareMenuEnabled) {
            // The share item is pinned to the toolbar with its icon. When sharing is disabled it
            // is removed instead.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh item and show the refresh action, if pending
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads content into the same layout that onCreate used.
        LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Abort track info request, if active
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastMsg = null;
        boolean handled = true;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This only reports, by toast, that there is no current track.
            case R.id.goto_current_track: {
                toastMsg = getString(R.string.no_current_track);
                break;
            }


            case R.id.refresh: {
                // List position and player state are saved before the manager rebuilds the
                // playlist from resources.
                savePreferences();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode changes here, but the item is still reported as unhandled so the base
                // class also sees it.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists. Without one they go
                // to the base class.
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // The service's now-playing text is preferred unless it equals the no_track text.
                // Remote tracks get their URI appended. Without a service track, the local current
                // track is described. If that is also empty, the text falls back to the activity
                // title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) &&
                            (!text.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem si = audioService.getCurrentItem();
                    if ((si != null) && si.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + si.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentTrack());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);

                break;
            }  // case R.id.share

            case R.id.stop: {
                // Stop the current track
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
                break;
           }

            default: {
                handled = false;
                break;
            }
        }

        if (toastMsg != null) {
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saves the list position and player state whenever the screen leaves the foreground.
        savePreferences();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2, each section (artist, album, year, stream, description) shows its heading,
        // divider and text only when the text is non-empty. Otherwise all three are hidden. The
        // scroll is restored in a posted runnable, so it runs after the new text has been laid
        // out.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitle = trackInfoView.findViewById(
                        R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide each section, depending on whether it has text
                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) { artistLabel.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) { artistLabel.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) { albumLabel.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) { albumLabel.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) { yearLabel.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) { yearLabel.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) { shoutcastLabel.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) { shoutcastLabel.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) { descriptionLabel.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) { descriptionLabel.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask metadataReceiver = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String uri, TrackResult trackResult) {
                                // The empty sentinel is compared by identity, just as in
                                // trackInfoTrackDetails.
                                if (trackResult == TrackResult.empty()) {
                                    // If we didn't get the stream info, mark it as bad so we don't try again
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, trackResult);
                            }
                        });

                        trackInfoTask = metadataReceiver;
                        metadataReceiver.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String uri, TrackResult trackResult) {
                        showTrackInfo(item, trackResult);
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask metadataReceiver = new AssetMetadataTask(listener);
                    trackInfoTask = metadataReceiver;
                    try {
                        String assetPath = item.uri;
                        // Assets are stored under the playlist folder when one is set, so the path
                        // becomes "folder/uri". A dialog restored before the playlist is back has
                        // no playlist yet.
                        if ((currentPlaylist != null) && (currentPlaylist.folder != null) && (!("".equals(currentPlaylist.folder)))) {
                            assetPath = currentPlaylist.folder + "/" + assetPath;
                        }

                        AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                        metadataReceiver.execute(afd);
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets an info dialog, with just the
                        // item's own title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                MetadataTask metadataReceiver = new MetadataTask(listener);
                trackInfoTask = metadataReceiver;
                metadataReceiver.execute(item.uri);
                return;
            }

            // Nothing to fetch for a null item
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reflect current shuffle mode in submenu radio group
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu m = mi.getSubMenu();
            if (m != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi2 = m.findItem(itemId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        // Reflect current repeat mode in submenu radio group
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu m = mi.getSubMenu();
            if (m != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem mi2 = m.findItem(itemId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int ringtoneType = 0;

        // The request code is the sound type chosen in requestWritePermission. A grant maps it to
        // the RingtoneManager type, and other codes go to the base class. The pending fields are
        // cleared afterwards in every case.
        switch (requestCode) {
       case 1:
            {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }

                break;
            }

            case 3:
             {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        if (ringtoneType != 0) {
            // permission was granted
            setAsSound(pendingTrackIndex, ringtoneType);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked. An EXPANDED status from the manager triggers a
        // new expansion, and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio453437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks the stop that follows as part of a configuration change. onPause clears the flag
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Keys mirror the reads in onCreate. The scroll offset is read from the live view only
        // while the info dialog is shown. Otherwise the key is not written and onCreate defaults
        // it to 0.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
       super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // The playback service is bound with a START action. The pending-bind flag stops a second
        // bind while one is still in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.renvafen.aualburda.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renvafen.aualburda.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // sets the field back to null. Each onStart therefore registers a fresh one, with no
        // duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.aualburda.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.aualburda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.aualburda.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.aualburda.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.aualburda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.aualburda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvafen.aualburda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache is synced again once its file is loaded, as the playlist may be there first.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.aualburda.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Usually runs before the service connects, so the controls first show the no-track state
        // and are refreshed again in onServiceConnected.
        updateControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            boolean isExpandingOrSaving = Audio453437_PlaylistManager.isSavingOrExpanding(this);
            if (!isExpandingOrSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelled with interruption here, unlike the cancel(false) in startCacheSync.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clean up all members with state that should not persist
        // across a stop/start boundary
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor) {
        // -1 means the swatch has no primary color, and then the controls keep their background.
        // The secondary color becomes the accent, and -1 there falls back to the toolbar theme
        // inside applyColors.
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // set accent color
        applyColors(toolbarSecondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    
    /**
     * Called when the Ringtone Service sends a message
     * back to the activity
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renvafen.aualburda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renvafen.aualburda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one and goes to the service and the list. A missing saved playlist starts an expansion. An
     * expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isRefreshing;
            Playlist p;
            String statusName;

            if ("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old local one. It is true when the service has no playlist or
                // already plays this one.
                isRefreshing = (audioService != null) &&
                               ((audioService.getPlaylist() == null) ||
                               audioService.getPlaylist().isSameAs(currentPlaylist));

                // It's possible that the repeat or shuffle mode was changed while we
                // were rebinding the service
                // preserve these values
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio453437_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (isRefreshing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Start blink animation, if necessary
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load case, without the save, because expandPlaylist asks the
                // manager to save after expanding. The refresh indicator is always hidden
                // afterwards.
                isRefreshing = (audioService != null) &&
                               ((audioService.getPlaylist() == null) ||
                               audioService.getPlaylist().isSameAs(currentPlaylist));

                // It's possible that the repeat or shuffle mode was changed while we
                // were rebinding the service
                // preserve these values
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio453437_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isRefreshing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.renvafen.aualburda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException for any other name. Only an expansion error changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING:  // and fall thru
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Called when audio activity gets message from cache service
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered only for the cache LOADED broadcast. The sync restarts because the cache
         * entries may have arrived after the playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Called when audio activity gets message from audio service
     * such as a playback error.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist, since they may describe
         * playback of another list. STATE_CHANGED updates the buttons, the blinking, the seek bar
         * and the title by state, then redraws the list. POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is an intent from a different audio list, do nothing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renvafen.aualburda.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renvafen.aualburda.extra.STATE");
                int playerType = intent.getIntExtra("com.renvafen.aualburda.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, because
                // valueOf throws for any other name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing: {
                        // Display the current track title
                        if (audioService != null) {
                            // Preparing shows the new track's text, shows pause, stops blinking
                            // and resets position to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Make sure play button state updated
                        updatePlayPauseButtons(true);

                        // Stop title blink, if any
                        stopTitleBlink();

                        // Reset the seekbar position to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // Reset the seekbar to zero
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time
                        setCurrentTime("0:00");

                        // Make sure play button state updated
                        updatePlayPauseButtons(false);

                        // Stop title blink, if any
                        stopTitleBlink();

                        // Clear the status text unless it shows that there is no track
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Paused: {
                        // Make sure play button state updated
                        updatePlayPauseButtons(false);

                        // Start title blink
                        startTitleBlink();
                        break;
                    }

                    case Playing: {
                        // updateControls also reschedules the once-a-second progress updater while
                        // the service is playing.
                        updateControls();

                        // Make sure play button state updated
                        updatePlayPauseButtons(true);

                        // Stop title blink, if any
                        stopTitleBlink();
                        break;
                    }
                }

                // Update the list item state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renvafen.aualburda.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar reference exists, for example
                // between onStop and the next updateControls.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.renvafen.aualburda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeUtils.formatTime(pos));
                }
            } else if ("com.renvafen.aualburda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renvafen.aualburda.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. While the service is stopped and the
                // title shows anything else, the title is blanked instead of showing the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.renvafen.aualburda.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.renvafen.aualburda.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renvafen.aualburda.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    } // AudioServiceReceiver class

    
    /**
     * Reconciles each cache entry in the playlist with the files on storage and with the service's
     * playback, off the main thread, and returns a Boolean telling whether anything changed. The
     * activity field must be set before execute. onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio453437 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    // Refresh the list display to show cache state change
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Called when the task is cancelled before completion.
        // This method executes on main thread.
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and a cache service nothing is checked and false is
            // returned.
            boolean changed = false;
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Files count as present only when storage is mounted, read-write or read-only.
                // When it is not, every complete entry is marked not persisted.
                boolean readable = Environment.MEDIA_MOUNTED.equals(state)
                                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowed = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // "playing" only means the service holds this playlist. The actual play or
                    // pause state is checked per track below. Otherwise currentItem is the empty
                    // item and is used for the same-file test.
                    boolean playing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    // Make note of currently playing and cached items
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() :
                                                      AudioItem.empty();
                    int playlistSize = activity.currentPlaylist.getTrackCount();
                    for (int i = 0; i < playlistSize; i++) {
                        // Stop if the task has been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getTrack(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean sameFile = false;
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                // URIs are normalized and compared ignoring case, so two spellings
                                // of one URI still match the track being played.
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String currentUri = AudioItem.normalizeUri(currentItem.uri);
                                sameFile = itemUri.equalsIgnoreCase(currentUri);
                            }

                            // Sync the cache state with item state, if necessary
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry whose file has vanished is marked not
                                // persisted. An incomplete entry marked DOWNLOADED is marked
                                // persisted when its file exists, and reset to NONE when it does
                                // not.
                                if (cacheItem.complete) {
                                    // If there's no file, replace entry with default state
                                    if (!(readable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemPersisted(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // If there's no file, replace entry with default state
                                        if (readable && activity.cachedFileExists(cacheItem.filename)) {
                                            activity.audioCacheService.setItemPersisted(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The status read here comes from the entry fetched above, before
                                // the changes this loop makes.
                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // Restart queued downloads, if downloading is allowed
                                if (allowed && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        boolean isLiveStream = item.type.isLiveStream();
                                        if (!isLiveStream) {
                                            activity.audioCacheService.downloadSimple(item.uri);
                                        }
                                    }
                                }
                                // If playing and not the current file, stop it
                                else if ((status == CacheItem.CacheItemStatus.PLAYING) ||
                                            (status == CacheItem.CacheItemStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is changed to STOPPED.
                                    if (!playing || !sameFile) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this audio track is the one playing, update
                            // the cache item state
                            if (playing && sameFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {   // !audioService
                    // Without a service only the file check runs. Entries that need no change skip
                    // to the next track without setting the changed flag. For example, a complete
                    // entry whose file exists is left untouched.
                    int playlistSize = activity.currentPlaylist.getTrackCount();
                    for (int i = 0; i < playlistSize; i++) {
                        // Stop if the task has been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getTrack(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.complete) {
                                    // If there's no file, replace entry with default state
                                    if (readable && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersisted(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    // If there's no file, replace entry with default state
                                    if (readable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPersisted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    } // CacheSyncTask internal class

    /**
     * Syncs the cache with the current playlist, in place of a sync still waiting or running. It
     * runs when the cache service connects and again when the cache file or the playlist arrives.
     */
    private void startCacheSync() {
        // cancel(false) does not interrupt the old task. It does make isCancelled true, so the old
        // task's loop stops at its next check and it does not run onPostExecute. Only the new
        // task's result redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(false);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio453437.this;
        cacheSyncTask.execute();
    }

    /**
     * A path can be resolved only through the cache service, so a null or empty name, or a missing
     * service, counts as no file.
     */
    private boolean cachedFileExists(String cachedAudioFilename) {
        return (audioCacheService != null) && (cachedAudioFilename != null) &&
                (cachedAudioFilename.length() > 0) &&
                new File(audioCacheService.getAbsolutePath(cachedAudioFilename)).exists();
    }

    /**
     * The manager receives a playlist holding only the key, modes and activity class, plus the ids
     * of the four resource arrays and the JSON file name. It expands the tracks, saves them
     * because SAVE_AFTER_EXPANDING is set, and broadcasts PLAYLIST_EXPANDED. The refresh indicator
     * runs until then.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.renvafen.aualburda.Audio453437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453437_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistKey = "Audio453437/playlist_879886_367906_453437";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio453437_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453437_track_files);
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453437_track_titles);
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453437_track_descriptions);
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453437_track_types);
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.FILENAME", "Audio453437_playlist.json");
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused, with only its playlist swapped afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, currentPlaylist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Cache states are synced only when the cache service is bound. Otherwise the cache
        // connection starts the sync itself.
        if (cacheServiceBound) {
            startCacheSync();
        }

        // Restore the list position
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Play the requested track, if any
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist p) {
        // When the service has a playlist, it is compared with the current local one field by
        // field, or by identity. If they differ and the service is not playing the same playlist,
        // the method returns and the service keeps its list. For a matching list, the service's
        // current track is located in p, first by the service index, then by item equality, then
        // by URI ignoring case.
        if ((audioService != null) && (p != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareMetadata();
                Playlist previousPlaylist = currentPlaylist;
                boolean metaEqual = (previousPlaylist == svcPlaylist) ||
                        ((previousPlaylist != null) &&
                                (ObjectUtils.equal(svcPlaylist.title, previousPlaylist.title)) &&
                                (ObjectUtils.equal(svcPlaylist.id, previousPlaylist.id)) &&
                                ObjectUtils.equal(svcPlaylist.description, previousPlaylist.description) &&
                                ObjectUtils.equal(svcPlaylist.folder, previousPlaylist.folder) &&
                                ObjectUtils.equal(svcPlaylist.shuffleMode, previousPlaylist.shuffleMode) &&
                                ObjectUtils.equal(svcPlaylist.source, previousPlaylist.source) &&
                                ObjectUtils.equal(svcPlaylist.repeatMode, previousPlaylist.repeatMode) &&
                                ObjectUtils.equal(svcPlaylist.metadata, previousPlaylist.metadata) &&
                                ObjectUtils.equal(svcPlaylist.tracks, previousPlaylist.tracks) &&
                                ObjectUtils.equal(svcPlaylist.shuffledOrder, previousPlaylist.shuffledOrder));

                if (!metaEqual) {
                    if (!svcPlaylist.isSameAs(p)) {
                        return;
                    }

                    // For example, if the service's index 3 no longer holds its current item
                    // because a track was inserted, the searches find the item at 5 and p's index
                    // is set to 5. An index that stays -1 is not applied.
                    int track = svcPlaylist.getCurrentIndex();
                    if ((track == -1) ||
                            (!AudioItem.isSameTrack(svcPlaylist.getTrack(track),
                                    audioService.getCurrentItem()))) {
                        track = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            int tracksInList = (p.tracks == null) ? 0 : p.tracks.size();
                            for (int i = 0; i < tracksInList; i++) {
                                AudioItem listItem = p.tracks.get(i);
                                if (serviceItem.equals(listItem)) {
                                    track = i;
                                    break;
                                }
                            }
                            if (track == -1) {
                                String serviceUri = serviceItem.uri;
                                if ((p.tracks != null) && (serviceUri != null)) {
                                    tracksInList = p.tracks.size();
                                    for (int i = 0; i < tracksInList; i++) {
                                        AudioItem listItem = p.tracks.get(i);
                                        if (serviceUri.equalsIgnoreCase(listItem.uri)) {
                                            track = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (p.isValidIndex(track)) {
                        p.setCurrentIndex(track);
                    }
                }

                // p takes the service's playback state, so the list and the saved state match the
                // service.
                p.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, so p is handed over directly.
            audioService.setPlaylist(p);
            audioService.retryCount = 0;
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, and
            // refreshPlaylistAdapter scrolls back to it. The player state and current index are
            // saved only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        e.putString("playerState", currentPlaylist.playerState.name());

                        int currentTrackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : -1;
                        e.putInt("currentTrack", currentTrackIndex);
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) &&
                (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The saved preference comes first and defaults to OFF when absent. valueOf throws for an
     * unknown stored name. The playlist, service and OFF fallbacks below apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" preference, which defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private boolean canWriteSettings() {
        // Write-settings access only has to be granted separately from API 23 (M) onward. Earlier
        // versions report true.
        if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Devices without a telephony manager are treated as phones. A phone type of NONE means no
     * ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * When the menu item exists, its action view expands now. Otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. When the service
     * holds this playlist, the seek bar is enabled and set to the track's duration, position and
     * total time. A one-second progress poll starts while playing, and user drags seek. In every
     * other case the controls fall back to zero times, the play button, the no-track title and no
     * blinking.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        // Set the progress bar values based on the service state or reset, if no state available
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int dur = audioService.getDuration();

                    seekBar.setMax(dur);
                    // The title is replaced only when its view was reset, or it has no text, or it
                    // shows the no-track text, so an error message set by the receiver stays
                    // visible.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no known position, and it is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeUtils.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    String totalText = (total != -1) ? TimeUtils.formatTime(total) : "0:00";
                    setTotalTime(totalText);

                    // Schedule periodic progress updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service is still on this
                        // playlist. Otherwise the time text just follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeUtils.formatTime(progress));
                            }
                        }
                    }
                });

                // Set the play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Set the current time and total time to zero
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stop title blink, if any
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the shuffle and repeat preferences under a fixed name, shared by all audio screens
     * that use this name. The list position lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renvafen.aualburda.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylist() {
        // Overwrite saved playlist data
        Intent startIntent = new Intent("com.renvafen.aualburda.Audio453437.PlaylistManager.action.SAVE", null,
                Audio453437.this, Audio453437_PlaylistManager.class);
        startIntent.putExtra("com.renvafen.aualburda.PlaylistManager.extra.FILENAME", "Audio453437_playlist.json");
        // Always replace state current with latest playlist object
        Audio453437_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Start the save service
        startService(startIntent);
    }

    /**
     * The running flag keeps repeated calls from posting the task twice. The first tick comes one
     * interval after the call.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Leaves the time visible after stopping. The timer is stopped only once the time view has
     * been looked up.
     */
    private void stopTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs every 1000 ms, rescheduling itself while the service is playing. It stops once playback
     * stops or the seek bar reference is cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeUtils.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
