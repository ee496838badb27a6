package com.renvafen.aualburda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the remote audio file whose url is given to execute().
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        // Only the first argument is read. With none, the result is empty.
        uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (uri == null) {
            return TrackResult.empty();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes a network url plus request headers; here no headers are sent.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readResult(retriever);
        } catch (RuntimeException e) {
            // thrown when the source cannot be opened or read
            return TrackResult.empty();
        } finally {
            // Released on every path, including the early return of a result.
            release(retriever);
        }
    }

    /**
     * The song title is "artist - title" (or whichever of the two is set), the way a stream names
     * its songs. A source that could be read counts as up.
     *
     * @return TrackResult.empty() when the source has neither tags nor a bitrate
     */
    static TrackResult readResult(MediaMetadataRetriever retriever) {
        String title = trimmed(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist = trimmed(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        String bitrateText = trimmed(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

        int bitrate = 0;
        // "128000" bit/s gives 128 kbit/s. Anything under 1000 rounds down to 0 and counts as no
        // bitrate, as does text that is not a number.
        if (bitrateText.length() > 0) {
            try {
                // bit/s to kbit/s
                bitrate = (int)(Long.parseLong(bitrateText) / 1000);
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }

        String songTitle;
        if ((artist.length() > 0) && (title.length() > 0)) {
            // Artist "A" and title "T" give "A - T"; with only one set, it stands alone.
            songTitle = artist + " - " + title;
        } else {
            songTitle = artist + title;
        }

        if ((songTitle.length() == 0) && (bitrate == 0)) {
            return TrackResult.empty();
        }
        return new TrackResult(1, 0, 0, 0, 0, bitrate, songTitle);
    }

    /**
     * A failing release is swallowed, so it cannot hide the result or exception of the caller.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    private static String trimmed(String s) {
        return (s != null) ? s.trim() : "";
    }
}
