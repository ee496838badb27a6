package com.renvafen.aualburda;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's /7.html for the stream given to execute(). Its body is
 * "current,status,peak,max,unique,bitrate,song title" wrapped in html tags; the song title may
 * itself hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLISECS = 10000;

    /**
     * The page is one short line; a longer answer is not the status page (it may be the stream)
     */
    private static final int MAX_CHARS = 4096;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        // uri is set before any early return, so the listener gets it even with an empty result.
        uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (uri == null) {
            return TrackResult.empty();
        }

        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the server, whatever the stream's own path
            URL streamUrl = new URL(uri);
            URL infoUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection)infoUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast serves the page only to browsers; anything else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResult.empty();
            }

            String body = readBody(connection);
            // A cancelled task's result is never delivered, so the body is not parsed.
            if ((body == null) || isCancelled()) {
                return TrackResult.empty();
            }

            return parse(body);
        } catch (IOException | IllegalArgumentException e) {
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the body, null when it is longer than a status page
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
                // Checked after each chunk, so up to MAX_CHARS + 1024 chars are held before giving
                // up.
                if (sb.length() > MAX_CHARS) {
                    return null;
                }
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private static TrackResult parse(String body) {
        // Strips every tag: "<html><body>1,1,5,32,4,128,A, B</body></html>" becomes
        // "1,1,5,32,4,128,A, B".
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves commas in the title whole: the example gives six numbers and "A,
        // B".
        String[] parts = text.split(",", 7);
        // Six fields with no title are accepted, and the title is then "".
        if (parts.length < 6) {
            return TrackResult.empty();
        }

        try {
            int current = Integer.parseInt(parts[0].trim());
            int status = Integer.parseInt(parts[1].trim());
            int peak = Integer.parseInt(parts[2].trim());
            int max = Integer.parseInt(parts[3].trim());
            int unique = Integer.parseInt(parts[4].trim());
            int bitrate = Integer.parseInt(parts[5].trim());
            // The title comes html-escaped ("&amp;" and the like)
            String songTitle = (parts.length > 6) ? Html.fromHtml(parts[6]).toString().trim() : "";
            // The constructor takes the figures in a different order from the page: status before
            // current, and unique before peak.
            return new TrackResult(status, current, unique, peak, max, bitrate, songTitle);
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
    }
}
