/*
 * Runs the download and cache flow end to end against a loopback HTTP server that serves a
 * 30000-byte body. start() writes a playlist JSON of URL tracks and opens Audio453437 on it, and
 * menu() picks context-menu items by group and row as the track list would. Tests wait on the
 * cache service's items, the download notification, local broadcasts and files on disk. They cover
 * refused and held downloads, download-and-play, resume positions across a restart, cold-start
 * recovery of saved cache files, cancel and delete, merging a leftover cache file, and a download
 * recorded in another cache file. The static gate holds chosen downloads mid-body, and tearDown
 * releases it and stops the server.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.renvafen.aualburda.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The track menu's download items and the cache services, with a loopback server for the audio. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of the intent extra keys passed to the services.
     */
    static final String X = "com.renvafen.aualburda.extra.";
    /**
     * Filled in serve() with (byte) i, a ramp that wraps every 256 bytes, so a file missing or
     * misplacing a range fails the byte comparison.
     */
    static final byte[] AUDIO = new byte[30000];
    /** Downloads of paths under /hold wait here after their first kilobyte. */
    static CountDownLatch gate;
    static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    AndroidHost host;
    ActivityController<Audio453437> controller;
    Audio453437 activity;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        serve();
    }

    @After
    public void tearDown() throws Exception {
        // What the screen still has under way then reaches no receiver of it.
        if (controller != null) {
            // Set only by start(); tests that build no screen leave it null.
            controller.pause().stop().destroy();
        }
        stop();
    }

    static void stop() {
        // Releases any handler still held at the gate, which would otherwise wait out its 10
        // seconds, before the server closes.
        gate.countDown();
        server.stop(0);
    }

    /** With storage mounted, serves AUDIO as audio/mpeg, *.html as text/html and /missing* as 404. */
    static void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 180000 ms is three minutes, so the seeks to 5000 and 30000 ms fall inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // A fresh latch for each test, since a counted-down latch stays open.
        gate = new CountDownLatch(1);
        // Port 0 takes any free port; uri() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Set before the status, so 404 answers carry it too.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 means no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Declaring the full length up front lets the client know the size; the notification's
            // progress maximum is later checked against it.
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                // Flushing sends the first 1000 bytes before any wait, so progress above zero
                // shows while a download is held.
                out.flush();
                if (path.startsWith("/hold")) {
                    // The await's result is ignored: after 10 seconds the rest is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException | IOException e) {
                // On failure the exchange is closed and the response cut short.
                ex.close();
            }
        });
        server.start();
    }

    static String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Saves a fresh playlist of url tracks T0, T1, ... and starts the screen online. */
    void start(String... paths) throws IOException {
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            // Each track is a JSON object with its URI, title T<i> and type URL, joined by commas.
            tracks.append(i > 0 ? "," : "").append("{\"uri\":\"").append(uri(paths[i]))
                    .append("\",\"title\":\"T").append(i).append("\",\"type\":\"URL\"}");
        }
        // Written before the activity is built, so the screen starts from this playlist.
        Files.write(new File(app.getFilesDir(), "Audio453437_playlist.json").toPath(),
                ("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio453437/playlist_879886_367906_453437\","
                        + "\"title\":\"Test\",\"tracks\":[" + tracks + "]}").getBytes());
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio453437.class).setup();
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        // Both the row count and the first title must match, which a list of the same length but
        // other tracks would fail.
        host.until(() -> (list.getChildCount() == paths.length)
                && "T0".equals(((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString()));
    }

    /** Picks the item of that group in row's context menu, as AudioTrackAdapter builds it. */
    void menu(int group, int row) {
        // A menu item with group id group and item id row; the activity must report it handled.
        assertTrue(activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "")));
        host.idle();
    }

    CacheItem item(String path) {
        return cache.getItem(uri(path));
    }

    /** The last word of each broadcast with these actions, as it comes. */
    static List<String> record(Context context, String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The greedy pattern strips everything up to the last dot.
                seen.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        return seen;
    }

    @Test
    public void downloadFetchesIntoCacheWithProgressAndSavesWhenDone() throws Exception {
        start("/hold/a.mp3", "/page.html", "/missing.mp3");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> saved = record(app, "com.renvafen.aualburda.AudioCache.broadcast.SAVED");
        // The refused ones end their count; the pending one, asked again, is not counted again.
        menu(12, 1);
        menu(12, 2);
        menu(12, 0);
        menu(12, 0);
        // Progress above zero comes from the first 1000 bytes while the gate holds the rest.
        host.until(() -> item("/page.html").status == ERROR && item("/missing.mp3").status == ERROR
                && shadowOf(nm).getNotification(R.id.audio_download_notification) != null
                && shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // A refused download leaves no complete item and no file.
        assertFalse(item("/page.html").complete || new File(item("/page.html").filename).exists());
        assertEquals(DOWNLOADING, item("/hold/a.mp3").status);
        assertEquals(AUDIO.length, shadowOf(nm).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The cache service stays in the foreground while the download runs, and no cache file is
        // saved yet.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        // Lets the held response send its remaining 29000 bytes.
        gate.countDown();
        host.until(() -> !saved.isEmpty());
        CacheItem a = item("/hold/a.mp3");
        assertTrue(a.complete);
        assertEquals(DOWNLOADED, a.status);
        assertTrue(a.filename.startsWith(cache.currentCache.getCacheDirectory()));
        // The saved file must match the served body byte for byte.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(a.filename).toPath()));
        // Reads the saved cache file back through AudioCacheLoader.
        assertTrue(AudioCacheLoader.readCacheFile(app, "audio_cache.dat").isItemDownloaded(uri("/hold/a.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        start("/a.mp3");
        // Group 11 on row 0 downloads the track and starts it playing.
        menu(11, 0);
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);
        assertTrue(item("/a.mp3").complete);
        // Not streaming: the player plays the local copy while its current item keeps the remote
        // URI.
        assertFalse(player.isStreaming());
        assertEquals(uri("/a.mp3"), player.getCurrentItem().uri);
    }

    @Test
    public void pausedDownloadedTrackResumesAfterARestart() throws Exception {
        start("/a.mp3");
        menu(11, 0);
        AudioService player = host.service(AudioService.class);
        host.until(() -> player.isPlaying() && !player.isStreaming());
        // 30000 ms into the three-minute track, the position to be restored later.
        player.seekTo(30000);
        // Pauses through the service's own pause action.
        app.startService(new Intent(player.getPauseAction(), null, app, AudioService.class));
        host.until(player::isPaused);
        // Leaving the screen unbinds the cache service, and the system destroys it.
        List<String> saved = record(app, "com.renvafen.aualburda.AudioCacheSaver.broadcast.SAVED");
        controller.pause().stop();
        // onDestroy is called by hand; waiting on the saver's SAVED broadcast ensures the cache
        // reached disk before the screen is opened again.
        cache.onDestroy();
        host.until(() -> !saved.isEmpty());

        // A second start() builds a new host, screen and cache service over the same playlist.
        start("/a.mp3");
        AudioService again = host.service(AudioService.class);
        // Waits until the reloaded cache knows the track and the player has a playlist before
        // picking the item.
        host.until(() -> cache.hasItem(uri("/a.mp3")) && (again.getPlaylist() != null));
        menu(15, 0);
        host.until(again::isPlaying);
        assertFalse(again.isStreaming());
        // Playback resumes at or after the 30000 ms reached before the pause.
        assertTrue(again.getCurrentPosition() >= 30000);
    }

    @Test
    public void coldStartRestartsQueuedDownloadsAndResetsMissingFiles() throws Exception {
        // A saved cache made by hand: a is QUEUED; b is DOWNLOADED and persisted, but its path
        // names a file never written.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setItemStatus(uri("/a.mp3"), QUEUED);
        saved.setItemPath(uri("/b.mp3"), new File(app.getFilesDir(), "gone.mp3").getPath());
        saved.setItemStatus(uri("/b.mp3"), DOWNLOADED);
        saved.setItemPersisted(uri("/b.mp3"), true);
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", saved);

        start("/a.mp3", "/b.mp3");
        // On start, a's queued download runs to completion, while b, whose file is missing, is no
        // longer complete.
        host.until(() -> item("/a.mp3").complete && !item("/b.mp3").complete);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item("/a.mp3").filename).toPath()));
    }

    @Test
    public void cancelDeleteAndStartOver() throws Exception {
        start("/hold/a.mp3", "/b.mp3");
        // Group 12 starts the held download; group 13 is picked once it is DOWNLOADING, before the
        // gate opens.
        menu(12, 0);
        host.until(() -> item("/hold/a.mp3").status == DOWNLOADING);
        menu(13, 0);
        gate.countDown();
        host.until(() -> item("/hold/a.mp3").status == CANCELLED);
        assertFalse(item("/hold/a.mp3").complete || new File(item("/hold/a.mp3").filename).exists());

        menu(12, 1);
        host.until(() -> item("/b.mp3").complete);
        File file = new File(item("/b.mp3").filename);
        // Group 19 deletes the file and returns the item to READY; downloading again brings the
        // file back at the same path.
        menu(19, 1);
        host.until(() -> !file.exists() && (item("/b.mp3").status == READY));
        assertFalse(item("/b.mp3").complete);
        menu(12, 1);
        host.until(() -> item("/b.mp3").complete && file.exists());

        // Start over on the playing track: back to 0, and the kept position is gone.
        menu(15, 1);
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);
        player.seekTo(5000);
        app.startService(new Intent(player.getPauseAction(), null, app, AudioService.class));
        host.until(player::isPaused);
        // Pausing stores the position in the item's resumePosition.
        assertTrue(item("/b.mp3").resumePosition >= 5000);
        // Group 18 zeroes both the item's resume position and the player's position.
        menu(18, 1);
        assertEquals(0, item("/b.mp3").resumePosition);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void cacheOutlivesTheProcessAndLeftoverIsMergedOnce() throws Exception {
        // The cache directory of an AudioCacheMap built with a null argument; b.mp3 is written
        // there in full.
        File kept = new File(new AudioCacheMap(null).getCacheDirectory(), "b.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), AUDIO);
        AudioCacheMap saved = new AudioCacheMap(null);
        // a points at a ".gone" path where no file exists; b points at the written file and is
        // marked DOWNLOADED.
        saved.setItemPath(uri("/a.mp3"), kept.getPath() + ".gone");
        saved.setItemPersisted(uri("/a.mp3"), true);
        saved.setItemPath(uri("/b.mp3"), kept.getPath());
        saved.setItemStatus(uri("/b.mp3"), DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", saved);
        // A leftover under the screen's cache filename holding only c's resume position.
        writeLeftover(7000);

        start("/a.mp3", "/b.mp3", "/c.mp3");
        // Waits for the merge: c takes 7000, the leftover file is deleted, b is complete and a is
        // not.
        host.until(() -> item("/c.mp3").resumePosition == 7000 && !app.getFileStreamPath("Audio453437_cache.dat").exists()
                && item("/b.mp3").complete && !item("/a.mp3").complete);
        assertTrue(AudioCacheService.isNotFound(app, "Audio453437_cache.dat"));

        // Back on the screen: the new leftover is left alone.
        writeLeftover(9000);
        List<String> loads = record(app, "com.renvafen.aualburda.AudioCacheLoader.broadcast.LOADED",
                "com.renvafen.aualburda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        controller.pause().stop().restart().resume();
        host.idle();
        // The loader takes one request at a time: this one's answer comes after any earlier one's.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "none.dat"));
        host.until(() -> !loads.isEmpty());
        // Only that one answer arrived, so no load of the new leftover came before it.
        assertEquals(Arrays.asList("FILE_NOT_FOUND"), loads);
        // c keeps 7000 rather than the 9000 in the new leftover, and the leftover file stays on
        // disk.
        assertEquals(7000, item("/c.mp3").resumePosition);
        assertTrue(app.getFileStreamPath("Audio453437_cache.dat").exists());
    }

    void writeLeftover(int position) throws IOException {
        // A map holding nothing but c's resume position, written under the screen's cache
        // filename.
        AudioCacheMap leftover = new AudioCacheMap(null);
        leftover.setItemResumePosition(uri("/c.mp3"), position);
        AudioCacheSaver.writeCacheFile(app, "Audio453437_cache.dat", leftover);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        // No screen here, so controller stays null and tearDown skips it.
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat", false);
        List<String> autoplay = new ArrayList<>();
        // Registered with the application rather than LocalBroadcastManager, since the
        // PendingIntent sends an ordinary broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                autoplay.add(intent.getAction());
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The path comes from the current cache, but the download is told to record into
        // other.dat.
        String path = cache.currentCache.generateItemPath(uri("/a.mp3"));
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri("/a.mp3"))
                .putExtra(X + "TO_PATH", path)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0));
        app.startService(download);
        host.until(() -> !autoplay.isEmpty());
        AudioCacheMap other = AudioCacheLoader.readCacheFile(app, "other.dat");
        assertTrue(other.isItemDownloaded(uri("/a.mp3")));
        assertEquals(path, other.getItemPath(uri("/a.mp3")));
        // The current cache does not gain the item; only other.dat records it, at the path given.
        assertFalse(cache.hasItem(uri("/a.mp3")));
    }
}
