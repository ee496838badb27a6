/*
 * One scenario that drives SoundboardService as a client would. The media info provider records
 * each data source MediaPlayer is given and reports 60 seconds of media. The service is reached
 * through its LocalBinder, given a two-track playlist, and then sent action intents with a track
 * index. send idles the host after each intent, so the service has acted before the assertions
 * run.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SoundboardService as a client drives it: bound, given a playlist, then sent its intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<DataSource> loaded = new ArrayList<>();

    private void send(String action, int track) {
        app.startService(new Intent("com.renvafen.aualburda.soundboard.action." + action, null, app,
                SoundboardService.class).putExtra("com.renvafen.aualburda.extra.TRACK_INDEX", track));
        host.idle();
    }

    @Test
    public void playsSoundsByItsIntents() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loaded.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Playlist.Builder b = new Playlist.Builder(app);
        b.playlistKey = "sounds";
        b.trackSource = Playlist.Builder.TrackSource.RESOURCES;
        b.setTracks(new String[] {"tone_440.wav", "tone_660.wav"}, new String[] {"Low", "High"},
                new String[] {"", ""}, new String[] {"asset", "asset"});
        // onBind returns a LocalBinder whose serviceReference gives the service instance itself.
        SoundboardService bound = (SoundboardService) ((LocalBinder<?>) host.service(SoundboardService.class)
                .onBind(new Intent(app, SoundboardService.class))).serviceReference.get();
        bound.setPlaylist(b.build());

        send("PLAY", 1);
        assertTrue(bound.isPlaying());
        assertEquals("High", bound.getTitle());
        // Five seconds of playback pass. A second PLAY of the same track is then expected to start
        // over, with the position under 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        send("PLAY", 1);
        assertTrue(bound.isPlaying());
        assertTrue(bound.getCurrentPosition() < 1000);

        send("PAUSE", 0);
        assertTrue(bound.isPaused());
        send("PLAY_IF_PAUSED", 0);
        assertTrue(bound.isPaused());
        // A second PAUSE while paused resumes playback, so PAUSE toggles.
        send("PAUSE", 0);
        assertTrue(bound.isPlaying());
        send("PAUSE_IF_PLAYING", 0);
        assertTrue(bound.isPaused());
        send("PLAY_IF_PAUSED", 0);
        assertTrue(bound.isPlaying());

        // REWIND moves back to track 0 and SKIP forward to track 1, and playback continues.
        send("REWIND", 0);
        assertEquals("Low", bound.getTitle());
        send("SKIP", 0);
        assertEquals("High", bound.getTitle());
        assertTrue(bound.isPlaying());

        // The number of sources loaded so far. A URL intent with a data URI must load no new
        // source and must leave the service not playing.
        int sources = loaded.size();
        app.startService(new Intent("com.renvafen.aualburda.soundboard.action.URL",
                Uri.parse("https://example.org/sound.mp3"), app, SoundboardService.class));
        host.idle();
        assertEquals(sources, loaded.size());
        assertFalse(bound.isPlaying());

        send("PLAY", 0);
        ShadowAudioManager am = shadowOf(app.getSystemService(AudioManager.class));
        // The focus request made by the PLAY above. STOP must abandon this same request.
        ShadowAudioManager.AudioFocusRequest asked = am.getLastAudioFocusRequest();
        send("STOP", 0);
        assertTrue(bound.isStopped());
        assertSame(asked.audioFocusRequest, am.getLastAbandonedAudioFocusRequest());
    }
}
