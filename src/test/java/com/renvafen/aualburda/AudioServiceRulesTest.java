/*
 * Drives AudioService only through start intents and records the local broadcasts it sends,
 * checking their order, how PAUSE toggles, what plays after a track ends or is skipped under each
 * repeat mode, and how a failing stream is retried. The @Before installs a four-track playlist of
 * two asset tones, a stream URL and an asset that isn't there, with every shadow MediaPlayer
 * reporting a one-second length. Tests read the log through heard(), which empties it, so each
 * assertion sees only what followed the previous one.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules, driven by its intents: state broadcasts, pause toggling, track ends, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    /**
     * The stream track's URI; also the data source the shadow player is told to fail in the retry
     * test.
     */
    private static final String LIVE = "https://example.org:8000/live";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast: the action's last segment, then its extra values.
     */
    private final List<String> heard = new ArrayList<>();
    private AndroidHost host;
    private AudioService service;

    @Before
    public void serviceWithPlaylist() {
        // every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new AndroidHost();
        service = host.service(AudioService.class);
        Playlist.Builder b = new Playlist.Builder(app);
        b.playlistKey = "rules";
        b.trackSource = Playlist.Builder.TrackSource.RESOURCES;
        // Parallel arrays by track index: URIs, titles, a third array left all null, and types.
        b.setTracks(new String[] {"tone_440.wav", "tone_660.wav", LIVE, "missing.wav"},
                new String[] {"Low", "High", "Live", "Missing"}, new String[4],
                new String[] {"asset", "asset", "stream", "asset"});
        service.setPlaylist(b.build());

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.renvafen.aualburda.broadcast." + a);
        }
        // An intent matches only if each of its categories is in the filter, so the filter lists
        // DEFAULT as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extra keys are sorted and any ending in PLAYER_TYPE dropped; the values are
                // joined by commas. Null extras add nothing, but a bundle whose only keys are
                // dropped still leaves a trailing space.
                String extras = intent.getExtras() == null ? "" : " " + intent.getExtras().keySet().stream().sorted()
                        .filter(k -> !k.endsWith("PLAYER_TYPE")).map(k -> String.valueOf(intent.getExtras().get(k)))
                        .reduce((x, y) -> x + "," + y).orElse("");
                // Keeps the text after the last dot, e.g. STATE_CHANGED from the full action name.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + extras);
            }
        }, filter);
    }

    private void send(String action, int track) {
        app.startService(new Intent("com.renvafen.aualburda.audio.action." + action, null, app, AudioService.class)
                .putExtra("com.renvafen.aualburda.extra.TRACK_INDEX", track));
        // Idling lets the service handle the intent and send its broadcasts before the caller
        // asserts.
        host.idle();
    }

    /**
     * Returns what was heard so far and clears the log, so the next call starts empty.
     */
    private List<String> heard() {
        List<String> h = new ArrayList<>(heard);
        heard.clear();
        return h;
    }

    @Test
    public void stateChangesAreBroadcast_pauseToggles() {
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED Low", "STATE_CHANGED Playing"), heard());
        // Seeking on the service object directly; its POSITION_CHANGED 400 arrives ahead of the
        // two pauses' state changes.
        service.seekTo(400);
        send("PAUSE", 0);
        // A second PAUSE on a paused track resumes it.
        send("PAUSE", 0);
        assertEquals(Arrays.asList("POSITION_CHANGED 400", "STATE_CHANGED Paused", "STATE_CHANGED Playing"),
                heard());
        send("STOP", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard());
        // pause on a stopped track plays it again
        send("PAUSE", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED Low", "STATE_CHANGED Playing"), heard());
    }

    /** Plays the track, then lets it end (move null) or sends the move; gives what plays then. */
    private String after(Playlist.RepeatMode mode, int track, String move) {
        service.setRepeatMode(mode);
        // STOP first, so each case starts from a stopped player whatever the previous case left.
        send("STOP", 0);
        send("PLAY", track);
        if (move == null) {
            // 1100 ms passes the one-second length, so the track completes; host.idle() then runs
            // what completion posted.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
            host.idle();
        } else {
            send(move, 0);
        }
        // Reports "stopped" or the title now playing.
        return service.isStopped() ? "stopped" : service.getTitle();
    }

    @Test
    public void trackEndSkipAndRewindFollowRepeatMode() {
        // Drops indices 2 and 3 (Live, Missing), leaving just Low and High.
        service.getPlaylist().tracks.subList(2, 4).clear();
        // OFF moves on from Low to High, but ends on High, the last; ONE_TRACK replays Low;
        // ALL_TRACKS wraps from High to Low.
        assertEquals("High", after(Playlist.RepeatMode.OFF, 0, null));
        assertEquals("stopped", after(Playlist.RepeatMode.OFF, 1, null));
        assertEquals("Low", after(Playlist.RepeatMode.ONE_TRACK, 0, null));
        assertEquals("Low", after(Playlist.RepeatMode.ALL_TRACKS, 1, null));
        // the user's skip leaves the repeated track, and goes nowhere past the ends without repeat
        assertEquals("High", after(Playlist.RepeatMode.ONE_TRACK, 0, "SKIP"));
        // Without repeat, SKIP on the last track stays on it and REWIND on the first stays on it.
        assertEquals("High", after(Playlist.RepeatMode.OFF, 1, "SKIP"));
        assertEquals("Low", after(Playlist.RepeatMode.OFF, 0, "REWIND"));
    }

    @Test
    public void streamRetriesBeforeError_otherTracksStopAtOnce() {
        // The shadow player throws this IOException whenever that data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        send("PLAY", 2);
        assertEquals(3, service.retryCount);
        List<String> h = heard();
        assertEquals("ERROR " + app.getString(R.string.error_playing_track), h.get(h.size() - 1));
        // Four TRACK_CHANGED broadcasts: the first attempt plus the three retries counted above.
        assertEquals(4, h.stream().filter("TRACK_CHANGED"::equals).count());
        assertTrue(service.isStopped());

        // The field keeps its value on the same service instance, so it is reset to show the next
        // failure adds no retries.
        service.retryCount = 0;
        send("PLAY", 3);
        assertEquals(0, service.retryCount);
        // A missing asset stops at once: Stopped then ERROR, with no second attempt.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Missing",
                "STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_playing_track)), heard());
    }
}
