/*
 * Runs as an IntentService. onStartCommand sees each intent on the main thread the moment it
 * arrives, while onHandleIntent takes them one at a time on a worker thread. The two sides share
 * only cancelTimes: it is written when a CANCEL arrives and read before and during each download,
 * so a cancel overtakes the queue. A started download sends DOWNLOADING, then PROGRESS at most
 * every 500 ms, then DOWNLOADED, CANCELLED or ERROR. A request that is empty or cancelled before
 * it starts gets only ERROR or CANCELLED.
 */
package com.renvafen.aualburda;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time. The file is written
 * under a temporary name and takes its own name only when complete. Every broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT. CANCEL is taken in onStartCommand, so it reaches the running download: it
 * stops every queued or running download of its FROM_URI whose TIMESTAMP is not later than its
 * own.
 */
public class FileDownloader extends IntentService {
    /**
     * onHandleIntent skips only this action; an intent with any other action is taken as a
     * download request.
     */
    private static final String ACTION_CANCEL = "com.renvafen.aualburda.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.renvafen.aualburda.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renvafen.aualburda.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.renvafen.aualburda.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renvafen.aualburda.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renvafen.aualburda.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.renvafen.aualburda.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renvafen.aualburda.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.renvafen.aualburda.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.renvafen.aualburda.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.renvafen.aualburda.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.renvafen.aualburda.extra.ERROR_MESSAGE";

    /**
     * Each broadcast action is this prefix followed by the result name, such as PROGRESS or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.renvafen.aualburda.FileDownloader.broadcast.";

    /**
     * The connect timeout bounds opening the connection, and the read timeout bounds each blocking
     * read. A stalled transfer therefore ends in a SocketTimeoutException and an ERROR broadcast.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Shortest time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Per uri, the TIMESTAMP of its latest CANCEL.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs when the intent arrives, not when the worker reaches it, so a cancel is
        // recorded while an earlier download is still reading.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);

            if ((uri != null) && (uri.length() > 0)) {
                // A cancel without TIMESTAMP uses the current time, so it covers every request of
                // that uri sent before it.
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                final Long previous = this.cancelTimes.get(uri);

                // Only the latest cancel is kept, so an older cancel that arrives late cannot
                // narrow what is cancelled. For example, with 2000 stored, a new 1500 leaves 2000.
                if ((previous == null) || (previous < timestamp)) {
                    this.cancelTimes.put(uri, timestamp);
                }
            }
        }

        // CANCEL is queued too, and does nothing there, so the service stops once the queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL was already handled in onStartCommand.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, which is not later than any recorded cancel, so any
        // cancel of the same uri stops it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if ((uri == null) || (uri.length() == 0) || (path == null) || (path.length() == 0)) {
            broadcastError(intent, "Nothing to download");
            return;
        }

        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(uri, timestamp)) {
            this.broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
            return;
        }

        this.broadcaster.sendBroadcast(createBroadcast("DOWNLOADING", intent));

        // Written beside the target as path plus ".part", so the target name never holds a partial
        // file.
        final File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);

            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

            if ((accept != null) && (accept.length() > 0)) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any code outside 200 to 299, such as 404, ends in ERROR with the message "HTTP 404",
            // and no body is read.
            final int responseCode = connection.getResponseCode();

            if ((responseCode < 200) || (responseCode >= 300)) {
                broadcastError(intent, "HTTP " + responseCode);
                return;
            }

            final String mimeType = getMimeType(connection.getContentType());
            final ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // Compared without regard to case, so an entry "audio/mpeg" also rejects a
            // "Audio/MPEG" header.
            if (unacceptables != null) {
                for (final String unacceptable : unacceptables) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown. A value of -1 turns off the
            // completeness check below and is left out of PROGRESS.
            final long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk send a PROGRESS at once.
            long lastProgressTime = 0;

            final File parent = partFile.getParentFile();

            if (parent != null) {
                // The result is not checked; a directory that cannot be made shows up as an
                // IOException from the FileOutputStream, which becomes ERROR.
                parent.mkdirs();
            }

            in = connection.getInputStream();
            out = new FileOutputStream(partFile);

            final byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) >= 0) {
                // Checked once per buffer, so a cancel takes effect within one read of up to 8192
                // bytes, or one read timeout.
                if (isCancelled(uri, timestamp)) {
                    this.broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
                    return;
                }

                out.write(buffer, 0, count);
                bytes += count;

                final long now = System.currentTimeMillis();

                // Example: chunks arriving at t, t+300 ms and t+600 ms send PROGRESS at t and
                // t+600 only.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    broadcastProgress(intent, bytes, totalBytes);
                }
            }

            // Closed before the length check and the rename, so every byte is written first.
            // Setting it to null keeps the finally block from closing it again.
            out.close();
            out = null;

            // A short body, such as 500 of 1000 bytes when the connection ends early, is an ERROR,
            // and the .part file is then deleted.
            if ((totalBytes >= 0) && (bytes != totalBytes)) {
                broadcastError(intent, "Download incomplete: " + bytes + " of " + totalBytes + " bytes");
                return;
            }

            // A last PROGRESS carries the final count, because the throttle may have skipped the
            // last chunks.
            broadcastProgress(intent, bytes, totalBytes);

            // Only at this point does the file appear under its own name.
            if (!partFile.renameTo(new File(path))) {
                broadcastError(intent, "Unable to write " + path);
                return;
            }

            this.broadcaster.sendBroadcast(createBroadcast("DOWNLOADED", intent));
        } catch (final IOException | ClassCastException ex) {
            // A ClassCastException means the uri is not an http or https address.
            broadcastError(intent, (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
        } finally {
            // This block also runs on each return above, so cancelled and failed downloads release
            // the streams and the connection too.
            close(out);
            close(in);

            if (connection != null) {
                connection.disconnect();
            }

            // Whatever is left under the temporary name is an unfinished download.
            partFile.delete();
        }
    }

    /**
     * Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or later, but not by
     * one stamped 999.
     */
    private boolean isCancelled(final String uri, final long timestamp) {
        final Long cancelTime = this.cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    /**
     * The media type of a Content-Type header without its parameters, "" when there is none.
     */
    private static String getMimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }

        // Example: "audio/mpeg; charset=x" gives "audio/mpeg".
        final int separatorIndex = contentType.indexOf(';');

        return ((separatorIndex >= 0) ? contentType.substring(0, separatorIndex) : contentType).trim();
    }

    private Intent createBroadcast(final String result, final Intent request) {
        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is always set on the broadcast, as false when the request lacked it.
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));

        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

        if (autoplayIntent != null) {
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        return broadcastIntent;
    }

    private void broadcastProgress(final Intent request, final long bytes, final long totalBytes) {
        final Intent broadcastIntent = createBroadcast("PROGRESS", request);

        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        // An unknown length is left out, which the receiver reads as 0.
        if (totalBytes >= 0) {
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent broadcastIntent = createBroadcast("ERROR", request);

        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Close failures are swallowed so that cleanup in a finally block cannot throw out of
     * onHandleIntent.
     */
    private static void close(final java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ex) {
            }
        }
    }
}
