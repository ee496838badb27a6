/*
 * Tests the track menu that a long press opens on a row of Audio453437. setUp starts a loopback
 * server with two paths: /7.html returns a status page, counted in asked7 and optionally held back
 * by gate7, and /evening.mp3 returns AUDIO or a 404. It then writes a fresh saved playlist of an
 * asset, a remote file and a stream, registers for SetRingtoneService's results, and starts the
 * activity with three rows. The helpers long-press a row, list the menu's titles, click by title
 * and wait on pendingTrackItem for the info dialog. The rights helpers set the write-settings app
 * op, the storage permission and the storage state. mediaEntry captures the bytes written into a
 * media store entry.
 */
package com.renvafen.aualburda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track menu from the screen: a saved playlist (asset, remote file, live stream on a loopback
 * server that also answers the stream's /7.html) is loaded online, and rows are long-pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * The bytes /evening.mp3 serves. Tests compare them with what the media store entry receives.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 0, 1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Counts requests to /7.html, so tests can check that a stream's figures are fetched only
     * once.
     */
    private final AtomicInteger asked7 = new AtomicInteger();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The expected dialog reads this as 12 listeners, 40 peak, 100 maximum, 9 unique and 128
     * kbit/s. The rest is the song, with its entity decoded and its comma kept.
     */
    private volatile String page7 = "<html><body>12,1,40,100,9,128,Song &amp; Dance, live</body></html>";
    /**
     * Set on the test thread and read on the server thread. When it is null, /7.html answers at
     * once.
     */
    private volatile CountDownLatch gate7;
    /**
     * When true, /evening.mp3 answers 404 with length -1, which means no body follows.
     */
    private volatile boolean fileMissing;
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private ActivityController<Audio453437> controller;
    private Audio453437 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            asked7.incrementAndGet();
            try {
                if (gate7 != null) {
                    gate7.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] b = page7.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/evening.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(fileMissing ? 404 : 200, fileMissing ? -1 : AUDIO.length);
            ex.getResponseBody().write(fileMissing ? new byte[0] : AUDIO);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // 100 extra lines make the stream's description long enough for its dialog to scroll.
        StringBuilder longText = new StringBuilder("On air.");
        for (int i = 0; i < 100; i++) {
            longText.append("\nLine ").append(i);
        }
        // Row 0 is an asset with a description, row 1 a remote file with artist, album and year,
        // and row 2 a stream on the same server.
        JSONArray tracks = new JSONArray()
                .put(track("tone_440.wav", "Low tone", "ASSET").put("description", "A tone."))
                .put(track(base + "/evening.mp3", "Evening", "URL")
                        .put("artist", "Ann").put("album", "Dusk").put("year", "2001"))
                .put(track(base + "/live", "Live radio", "STREAM").put("description", longText));
        // The current time as timestamp makes the screen list this file rather than expand its own
        // list.
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", "Audio453437/playlist_879886_367906_453437").put("tracks", tracks);
        try (OutputStream out = app.openFileOutput("Audio453437_playlist.json", 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        host = new AndroidHost();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR));

        controller = Robolectric.buildActivity(Audio453437.class).setup();
        activity = controller.get();
        // The rows are filled asynchronously, and every test uses all three of them.
        host.until(() -> rows().getChildCount() == 3);
    }

    @After
    public void tearDown() {
        // What the screen still has under way then reaches no receiver of it.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private static JSONObject track(String uri, String title, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("type", type);
    }

    private static IntentFilter filter(String a, String b) {
        IntentFilter f = new IntentFilter(a);
        f.addAction(b);
        return f;
    }

    private android.support.v7.widget.RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    /** Long-presses a row; Android shows its context menu as a dialog. */
    private AlertDialog longPress(int row) {
        rows().getChildAt(row).performLongClick();
        host.idle();
        // Android shows the context menu as a dialog, which is the latest one created.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The menu's header, then its items' titles. */
    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // The header comes first, so a title's index is its item position plus one, which click
        // subtracts.
        titles.add(String.valueOf(shadowOf(menu).getTitle()));
        ListAdapter a = menu.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) a.getItem(i)).getTitle()));
        }
        return titles;
    }

    private void click(AlertDialog menu, String title) {
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title) - 1);
        host.idle();
    }

    private void pick(int row, String title) {
        click(longPress(row), title);
    }

    /** Picks Track info and waits for the track-info dialog. */
    private Dialog trackInfo(int row) {
        pick(row, "Track info");
        // pendingTrackItem goes back to null once the info dialog is ready.
        host.until(() -> activity.pendingTrackItem == null);
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden view gives null, so assertNull checks that a field is not shown.
        return (v.getVisibility() == View.VISIBLE) ? v.getText().toString() : null;
    }

    private void canWriteSettings(boolean allowed) {
        // The write-settings app op decides whether the app counts as allowed to change system
        // settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Both rights granted and storage mounted: the menu's sound items go straight to the service. */
    private void mayWrite() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Where the media store (the host's) writes the content of the entry it gives the next insert. */
    private ByteArrayOutputStream mediaEntry(Uri uri) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(uri, content);
        return content;
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        // The remote file's menu includes the download items and all three sound items.
        assertEquals(Arrays.asList("Evening", "Play", "Download and play", "Download", "Cancel download",
                "Delete download", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(longPress(1)));

        // With no phone radio, "Set as ringtone" drops out of the stream's menu. The stream also
        // has no download items.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Live radio", "Play", "Track info", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(longPress(2)));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsFiguresAndSurvivesTurning() {
        Dialog info = trackInfo(2);
        // A progress dialog is shown while the status page is fetched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals("Live radio\n\nSong & Dance, live", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        ScrollView scroll = info.findViewById(R.id.scrollview);
        // The scroll position is moved so the test can check it survives the recreate.
        scroll.scrollTo(0, 50);
        assertEquals(50, scroll.getScrollY());

        controller.recreate();
        activity = controller.get();
        // Android restores the managed dialog that was showing (create, prepare, show); Robolectric does not
        activity.showDialog(2);
        host.idle();
        Dialog turned = ShadowDialog.getLatestDialog();
        // It is a new dialog with the same text and scroll position. asked7 still at 1 shows the
        // figures were restored rather than fetched again.
        assertNotSame(info, turned);
        assertEquals("Live radio\n\nSong & Dance, live", text(turned, R.id.title_text));
        assertEquals(50, ((ScrollView) turned.findViewById(R.id.scrollview)).getScrollY());
        assertEquals(1, asked7.get());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsSongTitle() {
        // The shadow retriever gives metadata by URL. The title line is expected to join artist
        // and title with " - ".
        ShadowMediaMetadataRetriever.addMetadata(base + "/evening.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(base + "/evening.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk song");
        assertEquals("Evening\n\nAnn - Dusk song", text(trackInfo(1), R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() {
        Dialog info = trackInfo(0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("A tone.", text(info, R.id.description_text));
        // An asset has no stream figures.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void assetInfoStillLoadingWhenTurnedIsShownBeforeThePlaylistIsBack() {
        AlertDialog menu = longPress(0);
        // The click is not followed by idle, so the info is still loading when the activity is
        // recreated.
        shadowOf(menu).clickOnItem(titles(menu).indexOf("Track info") - 1);
        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog that was showing; the playlist is still loading
        activity.showDialog(3);
        host.until(() -> activity.pendingTrackItem == null);
        assertEquals("Low tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void unreadableStreamIsShownWithoutFiguresAndNotAskedAgain() {
        // A page without figures gives a dialog with the title only.
        page7 = "<html><body>Not a status page</body></html>";
        Dialog info = trackInfo(2);
        assertEquals("Live radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));

        // The new page is never read: reopening makes no second request, so the failed result is
        // kept.
        page7 = "<html><body>1,1,1,1,1,64,Now</body></html>";
        ok(info);
        assertEquals("Live radio", text(trackInfo(2), R.id.title_text));
        assertEquals(1, asked7.get());
    }

    @Test
    public void cancellingTheProgressDialogAbortsTheFetch() {
        // Holds the /7.html answer so the fetch is still running when the progress dialog is
        // cancelled.
        gate7 = new CountDownLatch(1);
        pick(2, "Track info");
        host.until(() -> asked7.get() == 1);
        // The task is taken before cancelling, because pendingTrackItem is cleared by then.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.idle();
        // Releasing the server lets the cancelled task finish. No info dialog follows, so the
        // progress dialog stays the latest one.
        gate7.countDown();
        host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A remote file is shared with artist, album, year and its URL, while the asset further
        // down gives only its title.
        assertEquals("Listening to Evening (Ann, Dusk, 2001) " + base + "/evening.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, "Share");
        assertEquals("Listening to Low tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSoundAsksForBothRightsThenSetsIt() {
        // Settings cannot be written yet, but storage is mounted, so only the two rights are
        // missing.
        canWriteSettings(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream content = mediaEntry(entry);

        pick(1, "Set as notification sound");
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(why).getMessage());
        // Confirming the explanation opens the system's write-settings screen for a result.
        ok(why);
        ShadowActivity.IntentForResult system = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());

        // The right is granted before the result comes back, so the activity then goes on to ask
        // for storage.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(system.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        host.until(() -> !broadcasts.isEmpty());
        // The service fetched the remote file into the new entry and set it as notification sound,
        // under "Notifications/".
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
        assertEquals(entry.toString(), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertArrayEquals(AUDIO, content.toByteArray());
        assertEquals("Notifications/", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void refusedRightsSetNothing() {
        canWriteSettings(false);
        pick(1, "Set as alarm sound");
        ok(ShadowDialog.getLatestDialog());
        // A cancelled settings screen ends the flow before storage is asked for.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With rationale on, an explanation dialog comes before the storage request, and a denial
        // then starts no service.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(1, "Set as alarm sound");
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(why).getMessage());
        ok(why);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedSoundsShowTheirToast() {
        mayWrite();
        // A live stream is refused as a sound with a toast that names the sound.
        pick(2, "Set as alarm sound");
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        AlertDialog menu = longPress(0);
        // The phone type changes after the menu opened, so the ringtone refusal is decided when
        // the item is clicked.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(menu, "Set as ringtone");
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the sound is refused by toast before any service starts or any
        // broadcast is sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, "Set as notification sound");
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void assetBecomesTheRingtoneAndAFailedFetchIsAnError() throws Exception {
        mayWrite();
        // The 404 makes the service broadcast ERROR and leaves the alarm setting unset.
        fileMissing = true;
        pick(1, "Set as alarm sound");
        host.until(() -> !broadcasts.isEmpty());
        assertEquals(SetRingtoneService.ERROR, broadcasts.remove(0));
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));

        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // The entry is registered only after the failure, so the asset's copy is captured on its
        // own.
        ByteArrayOutputStream content = mediaEntry(entry);
        pick(0, "Set as ringtone");
        host.until(() -> !broadcasts.isEmpty());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        assertEquals(entry.toString(), Settings.System.getString(resolver, Settings.System.RINGTONE));
        try (InputStream in = app.getAssets().open("tone_440.wav")) {
            assertArrayEquals(in.readAllBytes(), content.toByteArray());
        }
    }
}
