/*
 * Checks AudioCacheService, AudioCacheMap and FileDownloader against the rules downloads depend
 * on: a save that runs only when something changed, loads that can be repeated, deletions that end
 * after the service is destroyed, merging two maps, and cancels limited by uri and time. Each test
 * gets a new AndroidHost, so the app's static cache maps start empty. Work on other threads is
 * awaited by polling, either with host.until or with a timed loop.
 */
package com.renvafen.aualburda;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renvafen.aualburda.CacheItem.CacheItemStatus.*;
import static com.renvafen.aualburda.DownloadTest.X;
import static com.renvafen.aualburda.DownloadTest.uri;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the downloads rest on, through AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    AndroidHost host;
    AudioCacheService cache;

    /**
     * Makes the service current on audio_cache.dat, the file saved() reads back. The idle lets
     * whatever that queues finish before a test starts.
     */
    @Before
    public void setUp() throws Exception {
        DownloadTest.serve();
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat", false);
        host.idle();
    }

    /**
     * DownloadTest.serve in setUp and stop here bracket every test, whether it passes or fails.
     */
    @After
    public void tearDown() throws Exception {
        DownloadTest.stop();
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        Intent save = new Intent("com.renvafen.aualburda.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        List<String> saved = DownloadTest.record(app, "com.renvafen.aualburda.AudioCache.broadcast.SAVED");
        cache.onStartCommand(save, 0, 1);
        // Nothing has changed yet, so the only-if-changed save must start no service. setUp's idle
        // already drained the queue, so any entry here would come from this request.
        assertNull(shadowOf(app).getNextStartedService());

        cache.setItemStatus(uri("/a.mp3"), READY);
        cache.onStartCommand(save, 0, 2);
        // Hands the started save request to its service so the write begins.
        host.deliverStartedServices();
        // b changes after the saver has written a, before its reply is taken: b is saved next time
        for (long end = System.currentTimeMillis() + 10000; !saved(uri("/a.mp3")); Thread.sleep(1)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The short pause keeps b's change apart in time from the write of a that was just seen on
        // disk.
        Thread.sleep(2);
        cache.setItemStatus(uri("/b.mp3"), READY);
        host.until(() -> saved.size() == 1);
        // The first save reported once without b, so this only-if-changed save must still find a
        // change and write again.
        cache.onStartCommand(save, 0, 3);
        host.until(() -> saved.size() == 2);
        assertTrue(saved(uri("/b.mp3")));

        // Everything is on disk now, so another request starts nothing.
        cache.onStartCommand(save, 0, 4);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Reads the file again on each call; a missing or unreadable file counts as not saved.
     */
    private boolean saved(String uri) {
        try {
            return AudioCacheLoader.readCacheFile(app, "audio_cache.dat").hasItem(uri);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void loadOfAFileThatIsNotCurrentCanBeAskedAgain() throws Exception {
        // An empty map written to a file other than the current one gives the load something valid
        // to read.
        AudioCacheSaver.writeCacheFile(app, "other.dat", new AudioCacheMap(null));
        Intent load = new Intent("com.renvafen.aualburda.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "other.dat");
        List<String> loaded = DownloadTest.record(app, "com.renvafen.aualburda.AudioCacheLoader.broadcast.LOADED");
        cache.onStartCommand(load, 0, 1);
        host.until(() -> loaded.size() == 1);
        // The second request for the same file must bring its own LOADED broadcast, so the count
        // reaches 2.
        cache.onStartCommand(load, 0, 2);
        host.until(() -> loaded.size() == 2);
    }

    @Test
    public void deletionEndingAfterTheServiceIsGoneResetsTheItem() throws Exception {
        File f = new File(app.getFilesDir(), "a.mp3");
        Files.write(f.toPath(), DownloadTest.AUDIO);
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        complete(map, uri("/a.mp3"), f);
        assertTrue(cache.deleteItem(uri("/a.mp3")));
        // The service is destroyed right after the delete is asked, so the deletion ends with no
        // service left. The map, taken from the static getCacheMap, must still get the item back
        // to READY with its file gone.
        cache.onDestroy();
        host.until(() -> map.getItem(uri("/a.mp3")).status == READY);
        assertFalse(f.exists() || map.isItemDownloaded(uri("/a.mp3")));
    }

    @Test
    public void mergeKeepsTheOnlyCompleteCopyAndDropsAReplacedOne() throws Exception {
        File[] f = new File[3];
        for (int i = 0; i < 3; i++) {
            f[i] = new File(app.getFilesDir(), i + ".mp3");
            Files.write(f[i].toPath(), DownloadTest.AUDIO);
        }
        List<String> deleted = new ArrayList<>();
        // Only older reports deletions, each recorded as "uri path ok".
        AudioCacheMap older = new AudioCacheMap((u, file, ok) -> deleted.add(u + " " + file + " " + ok));
        AudioCacheMap later = new AudioCacheMap(null);
        complete(older, "a", f[0]);
        // a: only older has a finished copy and later merely queues it, so the merge keeps f[0].
        later.setItemStatus("a", QUEUED);
        complete(older, "b", f[1]);
        // b: both maps hold a finished copy in different files. Later's f[2] wins, and older's
        // f[1] is deleted; that is the one report expected.
        complete(later, "b", f[2]);
        // c: later's 200 replaces 100. d exists only in later and is added.
        older.setItemResumePosition("c", 100);
        later.setItemResumePosition("c", 200);
        later.setItemResumePosition("d", 300);

        older.mergeFrom(later);
        assertTrue(older.isItemDownloaded("a"));
        assertEquals(f[0].getPath(), older.getItemPath("a"));
        assertEquals(f[2].getPath(), older.getItemPath("b"));
        assertEquals(200, older.getItem("c").resumePosition);
        assertEquals(300, older.getItem("d").resumePosition);
        // The deletion is reported off the test thread, hence the wait.
        host.until(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("b " + f[1].getPath() + " true"), deleted);
        assertFalse(f[1].exists());
        assertTrue(f[0].exists() && f[2].exists());
    }

    /**
     * Marks an item as a finished download without fetching anything: a path plus the persisted
     * flag.
     */
    static void complete(AudioCacheMap map, String uri, File file) {
        map.setItemPath(uri, file.getPath());
        map.setItemPersisted(uri, true);
    }

    @Test
    public void cancelStopsOnlyDownloadsOfItsUriRequestedBeforeIt() {
        String p = "com.renvafen.aualburda.FileDownloader.";
        List<String> results = DownloadTest.record(app, p + "broadcast.DOWNLOADED", p + "broadcast.CANCELLED");
        // The cancel for a carries timestamp 1000 and is sent before any download.
        app.startService(new Intent(p + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri("/a.mp3")).putExtra(X + "TIMESTAMP", 1000L));
        // a at 999 was requested before the cancel, so it is stopped. b at 999 has another uri,
        // and a at 1001 came after the cancel, so only the first is cancelled.
        for (String request : new String[] {"/a.mp3 999", "/b.mp3 999", "/a.mp3 1001"}) {
            String[] r = request.split(" ");
            app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri(r[0]))
                    .putExtra(X + "TO_PATH", new File(app.getCacheDir(), r[1]).getPath())
                    .putExtra(X + "TIMESTAMP", Long.parseLong(r[1])));
        }
        host.until(() -> results.size() == 3);
        // The list compares in order, so the results must arrive in the order the requests were
        // sent.
        assertEquals(Arrays.asList("CANCELLED", "DOWNLOADED", "DOWNLOADED"), results);
    }
}
