package com.renvafen.aualburda;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound, one request at a time.
 * The track (an asset, or a remote file fetched over HTTP) is copied into the public Ringtones,
 * Notifications or Alarms folder, added to the MediaStore and made the default for its type. The
 * outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final String EXTRA_AUDIO_ITEM = "com.renvafen.aualburda.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.renvafen.aualburda.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.renvafen.aualburda.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.renvafen.aualburda.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.renvafen.aualburda.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Stays false on any exception, so exactly one of RINGTONE_SET or ERROR is always sent.
        boolean success = false;
        try {
            // Missing extras give a null item or type 0. setSound returns false for both, so ERROR
            // is sent.
            success = setSound((AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            // SecurityException among them, when the app may not write the settings
            Log.e(TAG, "Could not set the sound", e);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(success ? RINGTONE_SET : ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        if ((item == null) || (item.uri == null)) {
            return false;
        }

        String directoryName;
        // Only the three single types are accepted. TYPE_ALL or any combined value returns false.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            }

            default: {
                return false;
            }
        }

        HttpURLConnection connection = null;
        InputStream in;
        String sourceName;
        String mimeType = null;
        if (item.isAsset()) {
            // Assets are stored under the playlist folder when one is set
            String assetPath = item.uri;
            if ((folder != null) && (folder.length() > 0)) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
            // Taken from the uri without the folder prefix. For "tones/bell.mp3" it is "bell.mp3".
            sourceName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection)new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A non-2xx status becomes an IOException, which onHandleIntent reports as ERROR.
            int responseCode = connection.getResponseCode();
            if ((responseCode < 200) || (responseCode > 299)) {
                // Disconnected here because the finally block below that would close it is not yet
                // entered.
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + item.uri);
            }
            in = connection.getInputStream();
            sourceName = Uri.parse(item.uri).getLastPathSegment();

            // The server's type counts when it names an audio type
            String contentType = connection.getContentType();
            if ((contentType != null) && contentType.startsWith("audio/")) {
                int end = contentType.indexOf(';');
                // "audio/mpeg; charset=x" becomes "audio/mpeg". Types outside audio/ are ignored,
                // so the file name decides instead.
                mimeType = ((end >= 0) ? contentType.substring(0, end) : contentType).trim();
            }
        } else {
            return false;
        }

        try {
            String name = fileName(sourceName, item);
            if (mimeType == null) {
                // Guessed from the extension. It is null when the extension is unknown, and
                // audio/mpeg is then used.
                mimeType = URLConnection.guessContentTypeFromName(name);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            if (item.artist != null) {
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            }
            // Exactly one of the three flags is true, matching the type chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri newUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    insertMedia(in, name, directoryName, values) : insertFile(in, name, directoryName, values);
            if (newUri == null) {
                return false;
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri);
            return true;
        } finally {
            // Runs on success, on a null uri and on exceptions alike.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Before Android 10: writes the file into the public folder itself and lists it by its path
     */
    private Uri insertFile(InputStream in, String name, String directoryName, ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // An existing directory is used as is. Otherwise it is created, and the method gives up if
        // that fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }

        File file = new File(directory, name);
        boolean complete = false;
        try {
            copy(in, new FileOutputStream(file));
            complete = true;
        } finally {
            // Removes a partly written file so no truncated sound is left in the public folder.
            if (!complete) {
                file.delete();
            }
        }

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // A copy set before is replaced, not listed twice
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * From Android 10 on: the MediaStore places the file in the public folder (under a name of its
     * own when the name is taken) and the content is written through it. The entry stays pending,
     * hidden from other apps, until the copy is complete.
     */
    private Uri insertMedia(InputStream in, String name, String directoryName, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
        // Must be set at insert, before any bytes are written, and cleared only after the copy
        // finishes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (newUri == null) {
            return null;
        }

        boolean complete = false;
        try {
            OutputStream out = resolver.openOutputStream(newUri);
            if (out == null) {
                return null;
            }
            copy(in, out);
            complete = true;
        } finally {
            if (!complete) {
                // Also reached when openOutputStream returns null, so no empty pending entry is
                // left.
                resolver.delete(newUri, null, null);
            }
        }

        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(newUri, done, null, null);
        return newUri;
    }

    /**
     * The name of the copy: the source's own file name, else the track title, made safe for the
     * file system
     */
    private static String fileName(String sourceName, AudioItem item) {
        String name = sourceName;
        if ((name == null) || (name.length() == 0)) {
            name = item.title;
        }
        if ((name == null) || (name.length() == 0)) {
            name = "sound";
        }
        // Keeps letters, digits, '.', '_', space and '-'. "my song (1).mp3" becomes "my song
        // _1_.mp3".
        return name.replaceAll("[^A-Za-z0-9._ -]", "_");
    }

    /**
     * Copies the stream into out and closes out
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            OutputStream buffered = new BufferedOutputStream(out);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                buffered.write(buffer, 0, n);
            }
            buffered.flush();
        } finally {
            // Closes out even when reading or writing throws. Bytes still in the buffer at that
            // point are lost.
            out.close();
        }
    }
}
