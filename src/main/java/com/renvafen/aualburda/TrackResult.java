package com.renvafen.aualburda;

/**
 * What a track info task found out about a track: the SHOUTcast server figures of a live stream,
 * or the song title and bitrate read from a file's own tags.
 */
public class TrackResult {

    /**
     * The "nothing could be read" result. Callers compare against it by identity.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the source is up
     */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;

    /**
     * In kbit/s
     */
    public final int bitrate;

    private final String songTitle;

    /**
     * The order is status, current, unique, peak, max, bitrate, title.
     */
    TrackResult(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String songTitle) {
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * Always the same instance, so == tells it apart from a real result that happens to hold all
     * zeros.
     */
    public static TrackResult empty() {
        return EMPTY;
    }

    /**
     * @return the song title, "" when there is none
     */
    public String getSongTitle() {
        return songTitle;
    }
}
