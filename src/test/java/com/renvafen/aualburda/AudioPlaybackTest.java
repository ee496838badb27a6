/*
 * Drives the Audio453437 screen as a user would, while AndroidHost plays the system's part so that
 * the real AudioService is bound and receives the screen's start requests. With no network and
 * every media source lasting 3 minutes, each test checks what the views show against the service's
 * state. Together the tests cover row taps, pause, resume, restart and stop, prev and next,
 * seeking, the repeat and shuffle modes, the notification, sharing, and audio focus. Timed UI
 * behaviour is stepped by advancing the main looper's clock with pass.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player as the user drives it from the audio screen (offline: the shipped five tracks). */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private Audio453437 activity;
    private AudioService service;
    private DataSource lastSource;

    /**
     * Runs before each test. The provider also records the last source the player was given, so a
     * test can check what a row actually played.
     */
    @Before
    public void offline() {
        // the host's media: every source lasts 3 minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            lastSource = source;
            // 180000 ms is the 3:00 the tests expect as each track's total time.
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        // Without an active network the screen runs offline; the host is created afterwards so its
        // static resets come before the activity opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host = new AndroidHost();
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume. The idle that follows hands
        // over the bind and any started intents, and host.service returns the same instance the
        // activity bound.
        activity = Robolectric.buildActivity(Audio453437.class, intent).setup().get();
        host.idle();
        service = host.service(AudioService.class);
    }

    /**
     * getChildAt counts the children laid out on screen, so row is a position among the visible
     * rows.
     */
    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Moves the main looper's clock forward, running every post due in that span, then delivers
     * the starts those posts made.
     */
    private void pass(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tappingRowPlaysTrack() {
        open(null);
        tap(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // After 2500 ms the current time shows 0:02, with the half second dropped; the seek bar
        // counts milliseconds, so its progress is at least 2000.
        pass(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        tap(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The third row's source reaches the player as a URL, which agrees with isStreaming above.
        assertEquals(DataSource.toDataSource("https://example.org/audio/evening.mp3"), lastSource);
        assertEquals("Evening", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksAndResumes_playRestarts_stopClears() {
        open(null);
        tap(1);
        pass(3000);
        // Pausing after 3 s on the second row leaves a position the resume below must keep.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The current time blinks while paused: hidden after 500 ms, shown again after the next
        // 500.
        pass(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // the row's Play/Resume sends the pause action again: it resumes where it was
        RoboMenuItem resume = new RoboMenuItem(1);
        resume.setGroupId(16);
        activity.onContextItemSelected(resume);
        host.idle();
        assertTrue(service.isPlaying());
        // Position 3000 or more shows playback resumed at the same point rather than starting
        // over.
        assertTrue(service.getCurrentPosition() >= 3000);

        click(R.id.pause);
        // Play after pause restarts the same track from the start: position below 1000, same
        // title.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("High tone", text(R.id.track_title));

        // Stop resets the views: time 0:00, empty title, Play shown.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void prevNextGoThroughService() {
        open(null);
        tap(0);
        click(R.id.next);
        assertEquals("High tone", service.getTitle());
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", service.getTitle());
    }

    @Test
    public void seekBarDragSeeks() {
        open(null);
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 170000 ms is 170 s,
        // which shows as 2:50.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 170000, true);
        host.idle();
        assertEquals(170000, service.getCurrentPosition());
        assertEquals("2:50", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndMenusChangeModes() {
        open(null);
        // From the starting modes, one click on each indicator selects repeat-one and shuffle,
        // each announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The repeat mode is stored in the activity's preferences under REPEAT_MODE as the enum's
        // name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.renvafen.aualburda.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the menu's check marks are refreshed from the current modes before
        // they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void notificationAutoPlayAndShare() {
        // Opening with AutoPlayTrack 1 starts the second track with no tap.
        open(new Intent(app, Audio453437.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getTitle());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("High tone (playing)", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent reopens this activity and marks it as opened from the
        // notification.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio453437.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audioFocusFollowsPlayback() {
        open(null);
        tap(0);
        ShadowAudioManager am = shadowOf(app.getSystemService(AudioManager.class));
        // The last focus request made when playback began; its listener is how the system would
        // report focus changes.
        ShadowAudioManager.AudioFocusRequest asked = am.getLastAudioFocusRequest();
        AudioManager.OnAudioFocusChangeListener focus = asked.listener;

        // A transient loss pauses playback and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // a lasting loss, or the user's own pause, is not undone by a gain
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        click(R.id.play);
        click(R.id.pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        // Focus was requested with an AudioFocusRequest object, and stopping abandons that same
        // object.
        assertNotNull(asked.audioFocusRequest);
        assertSame(asked.audioFocusRequest, am.getLastAbandonedAudioFocusRequest());
    }
}
