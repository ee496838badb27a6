/*
 * Drives the Audio453437 activity through Robolectric and checks three things: its RecyclerView
 * rows, the playlist manager's broadcasts and the saved JSON file. Network state and preferences
 * must be set before start(). saved() writes a playlist file with a chosen timestamp, so the
 * screen finds either a fresh or a stale file. hear waits for an exact sequence of broadcasts and
 * then consumes it, so each test lists every broadcast in order. start also hooks the refresh
 * item's expand and collapse events to record the spinner.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screen's playlist: built offline, loaded or expanded online, refreshed, saved and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The playlist file that saved() and savedJson() read and write in the app's files directory.
     */
    private static final String FILE = "Audio453437_playlist.json";
    /**
     * Row titles of the list the app builds itself. Rows show these whenever the playlist came
     * from building or expanding rather than from a saved file.
     */
    private static final List<String> SHIPPED =
            Arrays.asList("Low tone", "High tone", "Evening", "Live radio", "Radio stations");
    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager's broadcasts, by the last word of their action. */
    private final List<String> heard = new ArrayList<>();
    /** The refresh action's spinner: "shown" / "hidden", in order. */
    private final List<String> spinner = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps what follows the last '.', for example "PLAYLIST_SAVED".
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private AndroidHost host;
    private ActivityController<Audio453437> controller;
    private Audio453437 activity;

    @Before
    public void setUp() {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio453437_PlaylistManager.getActionPrefix() + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Every test calls start(), so controller is set here.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio453437.class).setup();
        activity = controller.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Offline, the menu has no refresh item, as
        // offlineBuildsShippedListWithModesFromPreferences asserts.
        if (refresh != null) {
            refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // List.add returns true, so the listener also lets the item expand and
                    // collapse.
                    return spinner.add("shown");
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return spinner.add("hidden");
                }
            });
        }
    }

    private void offlineWithShuffleAndRepeatAll() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The activity reads the shuffle and repeat modes from this preferences file under these
        // keys.
        app.getSharedPreferences("com.renvafen.aualburda.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
    }

    private void saved(long timestamp, String title) throws Exception {
        // A one-track playlist with the given timestamp. Its title lets a test tell rows from this
        // file apart from the shipped list.
        JSONObject json = new JSONObject().put("timestamp", timestamp)
                .put("id", "Audio453437/playlist_879886_367906_453437")
                .put("tracks", new JSONArray().put(new JSONObject()
                        .put("uri", "tone_440.wav").put("title", title).put("type", "ASSET")));
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    /** Waits until the manager has sent these broadcasts, and checks they are all it sent. */
    private void hear(String... broadcasts) {
        // Waits for at least as many broadcasts as expected, then requires an exact match, so an
        // extra one arriving by then fails the test.
        host.until(() -> heard.size() >= broadcasts.length);
        assertEquals(Arrays.asList(broadcasts), heard);
        heard.clear();
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private Playlist list() {
        // Reads the adapter's playlist field, which is the playlist the rows are drawn from.
        return ((AudioTrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    @Test
    public void offlineBuildsShippedListWithModesFromPreferences() {
        offlineWithShuffleAndRepeatAll();
        start();
        host.idle();
        assertEquals(SHIPPED, rows());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list().repeatMode);
        assertTrue(heard.isEmpty()); // no playlist manager
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void onlineStaleFileIsExpandedWithSpinnerListedAndSaved() throws Exception {
        // The file is two days old, so it is not loaded. The list is expanded instead and then
        // saved.
        saved(System.currentTimeMillis() - 2 * 86400000L, "Old tone");
        start();
        hear("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SHIPPED, rows());
        // example.org cannot be reached here: the playlist entry stays as it was
        AudioItem stations = list().getTrack(4);
        assertEquals(AudioItem.Type.PLAYLIST, stations.type);
        assertEquals("https://example.org/radio/stations.pls", stations.uri);
        // The spinner shows during the expansion and hides once it ends.
        assertEquals(Arrays.asList("shown", "hidden"), spinner);
        assertEquals(PlaylistStatus.SAVED, Audio453437_PlaylistManager.readStatus(app));
        assertEquals(5, savedJson().getJSONArray("tracks").length());
        // The saved timestamp is the time of this save, not the stale one written by saved().
        assertTrue(System.currentTimeMillis() - savedJson().getLong("timestamp") < 60000);
    }

    @Test
    public void refreshExpandsLeavingSavesComingBackReloads() throws Exception {
        // A fresh timestamp makes the screen list the file.
        saved(System.currentTimeMillis(), "Saved tone");
        start();
        hear("PLAYLIST_LOADED", "PLAYLIST_SAVED"); // a fresh file is listed, then written back
        assertEquals(Arrays.asList("Saved tone"), rows());

        // Refresh expands even though the saved file is fresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        hear("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SHIPPED, rows());
        assertEquals(Arrays.asList("shown", "hidden"), spinner);

        // Stopping the screen saves its playlist. Restarting then loads that save, which now holds
        // the shipped list.
        controller.pause().stop();
        hear("PLAYLIST_SAVED");
        controller.restart().resume();
        hear("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(SHIPPED, rows());
    }

    @Test
    public void prevAndNextFollowShuffleOrderAndWrapWithRepeatAll() {
        offlineWithShuffleAndRepeatAll();
        // A different playlist, keyed "other", is given to the service, so the screen's list is
        // not the one being played.
        Playlist.Builder other = new Playlist.Builder(app);
        other.playlistKey = "other";
        other.setTracks(new String[]{"tone_660.wav"}, null, null, null);
        start();
        AudioService service = host.service(AudioService.class);
        Playlist another = other.build();
        service.setPlaylist(another); // another list is loaded: the buttons only move the selection
        host.idle();
        // The order is taken before any click. The six nexts visit all five entries and then wrap
        // to the first, because repeat is ALL_TRACKS.
        List<Integer> order = list().shuffledOrder;
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            click(R.id.next);
            visited.add(list().getCurrentIndex());
        }
        assertEquals(order, visited.subList(0, 5));
        assertEquals(order.get(0), visited.get(5)); // after the last comes the first
        click(R.id.prev);
        assertEquals(order.get(4), (Integer) list().getCurrentIndex()); // before the first, the last
        assertSame(another, service.getPlaylist());
        // The service keeps the other playlist and has no track selected, so the buttons changed
        // nothing in playback.
        assertFalse(service.hasTrack());
    }
}
