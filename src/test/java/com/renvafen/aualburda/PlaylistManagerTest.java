/*
 * Tests the playlist manager service through the intents that start it and the local broadcasts it
 * sends back, and tests the playlist expander on its own. setUp starts a loopback HttpServer on a
 * free port with a .pls body, an .m3u body and a handler that blocks until released, so a fetch
 * can be caught while it is running. The receiver turns each broadcast into a short string in
 * heard. run clears heard, starts one service intent, waits through AndroidHost.until for the
 * first broadcast and pairs it with readStatus. tearDown releases the blocked handler before it
 * stops the server.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The playlist manager by its intents, and the expander it runs, with remote lists on a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action strings are built from the manager's own prefix: requests are PREFIX + "action." +
     * name, and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audio453437_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the extra keys: FILENAME, MAX_AGE_MILLISECS, FILES_RES_ID and STATUS are appended
     * to it.
     */
    private static final String EXTRA = "com.renvafen.aualburda.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: last word of the action, and the STATUS extra when there is one. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra(EXTRA + "STATUS");
            // PREFIX.length() + 10 also skips "broadcast.", which is 10 characters. For example, a
            // not-loaded broadcast with STATUS "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE".
            heard.add(intent.getAction().substring(PREFIX.length() + 10) + ((s != null) ? " " + s : ""));
        }
    };
    /**
     * The /slow.pls handler waits on this latch, and tearDown opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when /slow.pls is requested, so a test knows the fetch has reached the server.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private AndroidHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The entries come in reverse order and File1 is relative. The expansion test expects them
        // ordered by number, with "one" resolved against the list's own URL.
        serve("/a.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://radio.invalid/two\nTitle2=Two\n"
                + "File1=one\nTitle1=One\nLength1=-1\n");
        // The first entry takes its title from #EXTINF. The bare "four" after the blank line is
        // expected to take the title of the playlist entry that pointed here.
        serve("/b.m3u", "#EXTM3U\n#EXTINF:-1,Three\nthree\n\nfour\n");
        // This handler never sends a response. It only closes the exchange once release opens,
        // which keeps the client's fetch pending.
        server.createContext("/slow.pls", ex -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler still parked on /slow.pls finish before the
        // server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void serve(String path, String body) {
        server.createContext(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    private static Playlist.PlaylistExpander expander() {
        // The first argument becomes the expanded playlist's id, which
        // expansionReplacesPlsAndM3uEntriesAndKeepsWhatCannotBeFetched checks as "p1".
        return new Playlist.PlaylistExpander("p1", "Radio");
    }

    /**
     * A null file or maxAge leaves the extra out, so the manager's handling of a missing extra is
     * tested. For example, LOAD with no FILENAME gives "ERROR ERROR_LOADING".
     */
    private void start(String action, String file, Long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio453437_PlaylistManager.class);
        if (file != null) {
            intent.putExtra(EXTRA + "FILENAME", file);
        }
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        app.startService(intent);
    }

    /** Runs one request; its broadcast and what readStatus reports afterwards. */
    private String run(String action, String file, Long maxAge) {
        // Clearing first makes heard.get(0) the broadcast for this request only.
        heard.clear();
        start(action, file, maxAge);
        host.until(() -> !heard.isEmpty());
        // Gives strings such as "PLAYLIST_LOADED, FRESH": the broadcast, then the status stored
        // afterwards.
        return heard.get(0) + ", " + Audio453437_PlaylistManager.readStatus(app);
    }

    @Test
    public void expansionReplacesPlsAndM3uEntriesAndKeepsWhatCannotBeFetched() {
        Playlist p = expander().expand(
                new String[]{"tone_440.wav", base + "/a.pls", base + "/b.m3u", base + "/gone.pls", base + "/x.mp3"},
                new String[]{"Tone", "A", "B", "Gone", "X"}, null,
                new String[]{"asset", "playlist", "playlist", "playlist", "url"}).getPlaylist();
        List<String> tracks = new ArrayList<>();
        for (AudioItem t : p.tracks) {
            // Replacing the server address with "@" keeps the expected strings the same whatever
            // port was picked.
            tracks.add(t.type + " " + t.title + " " + t.uri.replace(base, "@"));
        }
        // The asset and url entries stay as they are. a.pls becomes two STREAM entries, and b.m3u
        // becomes Three and B. /gone.pls has no context, so the server answers 404 and the entry
        // stays a PLAYLIST.
        assertEquals(Arrays.asList("ASSET Tone tone_440.wav", "STREAM One @/one",
                "STREAM Two http://radio.invalid/two", "STREAM Three @/three", "STREAM B @/four",
                "PLAYLIST Gone @/gone.pls", "URL X @/x.mp3"), tracks);
        assertEquals("p1", p.id);
    }

    @Test
    public void cancelBreaksOffARunningFetch() throws Exception {
        Playlist.PlaylistExpander e = expander();
        // expand blocks on the slow fetch, so it runs on its own thread.
        Thread t = new Thread(() -> e.expand(new String[]{base + "/slow.pls"}, null, null,
                new String[]{"playlist"}));
        t.start();
        // Waiting for the request to arrive makes cancel hit a fetch that is under way rather than
        // one not yet started.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        e.cancel();
        t.join(5000);
        assertFalse(t.isAlive());
        // A cancelled expansion gives no playlist.
        assertNull(e.getPlaylist());
    }

    @Test
    public void cancelStopsRunningLoadAndQueuedExpand_saveWithoutNameFails() throws Exception {
        // A current playlist is set here, so the later SAVE lacks only a file name.
        Audio453437_PlaylistManager.setCurrentPlaylist(expander().expand(new String[]{"tone_440.wav"},
                null, null, null).getPlaylist());
        File fifo = new File(app.getFilesDir(), "slow.json");
        fifo.getParentFile().mkdirs();
        // Opening a named pipe for reading blocks until a writer opens it, so the LOAD stays in
        // progress. This needs the host's mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        start("LOAD", "slow.json", null);
        // This EXPAND is queued behind the blocked LOAD.
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio453437_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio453437_track_files); // never read: cancelled
        app.startService(expand);
        host.idle();
        try (OutputStream out = new FileOutputStream(fifo)) { // open once the load is reading
            // CANCEL arrives while the load is waiting on the pipe. The write that follows lets
            // the read return, and the load is still reported as cancelled even though the JSON is
            // valid.
            start("CANCEL", null, null);
            host.idle();
            out.write("{\"timestamp\":1,\"tracks\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        start("SAVE", null, null);
        host.until(() -> heard.size() >= 3);
        // The order is the load, then the queued expand, then the save that has no FILENAME.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING",
                "ERROR ERROR_SAVING"), heard);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio453437_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        Audio453437_PlaylistManager.setCurrentPlaylist(expander().expand(new String[]{"tone_440.wav"},
                null, null, null).getPlaylist());
        // Saving the current playlist writes list.json, which the loads below read.
        assertEquals("PLAYLIST_SAVED, SAVED", run("SAVE", "list.json", null));
        // Clearing the current playlist shows that the id checked next comes from the file.
        Audio453437_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, so it is younger than the 60000 ms maximum age.
        assertEquals("PLAYLIST_LOADED, FRESH", run("LOAD", "list.json", 60000L));
        assertEquals("p1", Audio453437_PlaylistManager.getCurrentPlaylist().id);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age used next.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE, STALE", run("LOAD", "list.json", 1L));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, NOT_FOUND", run("LOAD", "none.json", null));
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // This is truncated JSON that cannot be parsed.
            out.write("[1,".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR_LOADING", run("LOAD", "bad.json", null));
        try (OutputStream out = app.openFileOutput("untimed.json", 0)) {
            // This JSON parses but has no timestamp, and it is still expected to fail as
            // ERROR_LOADING.
            out.write("{\"tracks\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR_LOADING", run("LOAD", "untimed.json", null));
        // Without a FILENAME the broadcast is ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING, ERROR_LOADING", run("LOAD", null, null));
    }
}
