package com.renvafen.aualburda;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An ordered list of tracks with the play position, shuffle order and repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for it, or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Guards the fields of a playlist that is built or loaded on the playlist manager's thread.
     */
    private static final Object metadataLock = new Object();

    public String id;
    public String title;
    public String description;
    public String author;
    public long created;
    public long modified;
    public String folder;
    public Builder.TrackSource source;
    public String metadata;
    /**
     * Play order, the current index and getTrackKey all index into this list. Replacing or
     * resizing it can leave them pointing at other tracks.
     */
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indices in play order. In SHUFFLE mode, a list whose size differs from the track count
     * is rebuilt, but one of the right size is used as it is.
     */
    public ArrayList<Integer> shuffledOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String activityClassName;

    /**
     * Index into tracks of the current track; -1 for none
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Taken under the lock the loader wrote under, so this thread sees the loaded fields.
        synchronized (metadataLock) {
            Playlist p = file.playlist;
            if (p == null) {
                // With nothing loaded, the playlist keeps its defaults: no id, no tracks and no
                // current track.
                return;
            }

            id = p.id;
            title = p.title;
            description = p.description;
            author = p.author;
            created = p.created;
            modified = p.modified;
            folder = p.folder;
            source = p.source;
            metadata = p.metadata;
            activityClassName = p.activityClassName;
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            // New lists, so adding or removing tracks here leaves the file's playlist alone. The
            // AudioItems themselves are shared.
            tracks = new ArrayList<>(p.tracks);
            shuffledOrder = new ArrayList<>(p.shuffledOrder);
            // Must come after tracks is assigned, because the index is checked against the copied
            // tracks. An out-of-range saved index becomes -1.
            currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : -1;
        }
    }

    /**
     * True when the device has a connected network, so remote playlists can be fetched.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; no connectivity service counts as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Makes the fields of a playlist built or loaded on another thread (the playlist manager's)
     * visible to the calling thread before they are read: taking the lock the builder released
     * orders the reads after those writes.
     */
    static void prepareMetadata() {
        synchronized (metadataLock) {
            // taking and releasing the lock is all that is needed
        }
    }

    public int getTrackCount() {
        return (tracks == null) ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < getTrackCount());
    }

    /**
     * The track at index, or null when the index is not valid.
     */
    public AudioItem getTrack(int index) {
        // Null for -1 and for any index beyond the tracks.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The key the cache keeps this track's state under: its uri. Null when the index is not valid.
     */
    public String getTrackKey(int index) {
        AudioItem item = getTrack(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Makes a valid index current; -1 clears it. Other values are ignored.
     */
    public void setCurrentIndex(int index) {
        // For example, -5, or an index past the end, leaves the current track as it was.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int getCurrentIndex() {
        // The stored index may be stale after the tracks change; it then reads as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 and stale indices are never current.
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Same playlist (same id), whatever its tracks or state.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        // With no id on this playlist, only the same instance matches.
        return (other == this) || ((id != null) && id.equals(other.id));
    }

    /**
     * Moves to the next track in play order. With repeat OFF it stops at the last track and
     * returns false; with ONE_TRACK the end of a track plays that track again; otherwise the last
     * track is followed by the first.
     *
     * @return true when there is a track to play next
     */
    public boolean moveToNext(AdvanceReason reason) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }

        // On completion with ONE_TRACK the index stays, so the same track plays again. A manual
        // next still moves on.
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) &&
                isValidIndex(currentIndex)) {
            return true;
        }

        // With no current track, getPosition gives -1, so play starts at position 0. Example: 3
        // tracks in order, current 2, repeat OFF gives position 3, so it returns false and 2 stays
        // current. With ALL_TRACKS it wraps to track 0.
        int position = getPosition(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. With repeat OFF it stops at the first track and
     * returns false; otherwise the first track is preceded by the last.
     *
     * @return true when there is a track to play
     */
    public boolean moveToPrevious() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }

        // With no current track, it moves to the first track in play order, not the last.
        int position = getPosition(currentIndex);
        if (position < 0) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first so the rest follow it.
     */
    public void shuffle() {
        int count = getTrackCount();
        ArrayList<Integer> order = new ArrayList<>(count);
        // The current track is left out here and put in front after the shuffle. With no current
        // track, all indices are shuffled.
        for (int i = 0; i < count; i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // At position 0, moveToNext goes on to the first shuffled track rather than replaying
            // the current one.
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private void setSequentialOrder() {
        int count = getTrackCount();
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        shuffledOrder = order;
    }

    /**
     * True in SHUFFLE mode. A playlist that has no order for its tracks (one expanded or loaded
     * before the mode was set) is shuffled when the order is first needed.
     */
    private boolean usesShuffledOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Checked on every use, so a playlist built in SEQUENTIAL mode and then switched gets its
        // order here.
        if ((shuffledOrder == null) || (shuffledOrder.size() != getTrackCount())) {
            shuffle();
        }
        return true;
    }

    /**
     * Position in play order of a track index; -1 when it has none.
     */
    private int getPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf gives -1 when the order lacks the index, and moveToNext then starts from
        // position 0.
        return usesShuffledOrder() ? shuffledOrder.indexOf(index) : index;
    }

    /**
     * Track index at a position in play order.
     */
    private int getIndexAt(int position) {
        if (usesShuffledOrder()) {
            // Callers pass a position in 0..count-1, and the order has exactly count entries here.
            Integer index = shuffledOrder.get(position);
            if ((index != null) && isValidIndex(index)) {
                return index;
            }
        }
        // An entry that is not a valid index falls back to the track at that position.
        return position;
    }

    private static AudioItem.Type parseType(String name, String uri) {
        if (name != null) {
            String n = name.trim();
            for (AudioItem.Type t : AudioItem.Type.values()) {
                if (t.name().equalsIgnoreCase(n)) {
                    return t;
                }
            }
        }
        return ((uri != null) && uri.contains("://")) ? AudioItem.Type.URL : AudioItem.Type.ASSET;
    }

    private static String entry(String[] values, int i) {
        // Shorter titles, descriptions or types arrays give null for the later tracks, rather than
        // an error.
        return ((values != null) && (i < values.length)) ? values[i] : null;
    }

    private static ArrayList<AudioItem> readTracks(String[] files, String[] titles,
            String[] descriptions, String[] types) {
        ArrayList<AudioItem> list = new ArrayList<>();
        if (files != null) {
            // files alone decides the number of tracks.
            for (int i = 0; i < files.length; i++) {
                String uri = files[i];
                list.add(new AudioItem(uri, entry(titles, i), entry(descriptions, i),
                        parseType(entry(types, i), uri)));
            }
        }
        return list;
    }

    /**
     * Builds a playlist from the track arrays of the resources.
     */
    public static class Builder {

        public enum TrackSource { RESOURCES }

        public String playlistKey;
        public TrackSource trackSource;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The tracks, one per entry of files; types are "asset", "url", "stream" or "playlist".
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            synchronized (metadataLock) {
                p.id = playlistKey;
                // An Activity's title is used; any other context gives the application label.
                if (context instanceof Activity) {
                    CharSequence t = ((Activity) context).getTitle();
                    p.title = (t != null) ? t.toString() : null;
                } else if (context != null) {
                    p.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                }
                // A new playlist is created and modified at the same instant.
                p.created = p.modified = System.currentTimeMillis();
                p.source = trackSource;
                // Any other source leaves the list of tracks empty.
                if (trackSource == TrackSource.RESOURCES) {
                    p.tracks = readTracks(files, titles, descriptions, types);
                }
                p.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
                p.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
                p.activityClassName = activityClassName;
                // Runs after the tracks are set and while no track is current, so the whole list
                // is shuffled.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                } else {
                    p.setSequentialOrder();
                }
            }
            return p;
        }
    }

    /**
     * A playlist saved as JSON text in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, SAVING, CANCELLING, SUSPECT, FRESH }

        /**
         * Volatile because another thread sets CANCELLING to stop a load under way.
         */
        public volatile PlaylistFileState state;

        /**
         * When the file was saved (System.currentTimeMillis)
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * state stays null until a load starts.
         */
        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.state = PlaylistFileState.FRESH;
        }

        public boolean isCancelling() {
            return state == PlaylistFileState.CANCELLING;
        }

        /**
         * Reads the named file of the app's files dir. Stops early, leaving state CANCELLING, when
         * cancelled. A file that reads as JSON but lacks its save time or tracks is SUSPECT.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            synchronized (this) {
                // A load cancelled before it begins reads nothing, and state stays CANCELLING.
                if (isCancelling()) {
                    return;
                }
                state = PlaylistFileState.LOADING;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelling()) {
                        // An early return leaves playlist as it was; the finally block still
                        // closes the file.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            try {
                // Decoded as UTF-8, the encoding write uses.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (isCancelling()) {
                    return;
                }

                Playlist p = new Playlist();
                JSONArray list = json.optJSONArray("tracks");
                synchronized (metadataLock) {
                    timestamp = json.optLong("timestamp", 0);
                    p.id = optString(json, "id");
                    p.title = optString(json, "title");
                    p.description = optString(json, "description");
                    p.author = optString(json, "author");
                    p.created = json.optLong("created", 0);
                    p.modified = json.optLong("modified", 0);
                    p.folder = optString(json, "folder");
                    String s = optString(json, "source");
                    // An unknown source name throws IllegalArgumentException, which fails the load
                    // as IOException.
                    p.source = (s != null) ? Builder.TrackSource.valueOf(s) : null;
                    p.metadata = optString(json, "metadata");
                    p.activityClassName = optString(json, "activityClassName");
                    // A missing mode falls back to the default; an unknown name fails the whole
                    // load.
                    p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                    p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));

                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            // An entry that is not an object throws JSONException and fails the
                            // whole load.
                            JSONObject t = list.getJSONObject(i);
                            String uri = optString(t, "uri");
                            AudioItem item = new AudioItem(uri, optString(t, "title"),
                                    optString(t, "description"), parseType(optString(t, "type"), uri));
                            item.artist = optString(t, "artist");
                            item.album = optString(t, "album");
                            item.year = optString(t, "year");
                            p.tracks.add(item);
                        }
                    }
                    JSONArray order = json.optJSONArray("shuffledOrder");
                    if (order != null) {
                        for (int i = 0; i < order.length(); i++) {
                            p.shuffledOrder.add(order.getInt(i));
                        }
                    }
                    // Not checked here; the Playlist(PlaylistFile, Context) constructor drops an
                    // index that is out of range.
                    p.currentIndex = json.optInt("currentIndex", -1);
                    // Assigned even if a cancel arrived during parsing; state then stays
                    // CANCELLING.
                    playlist = p;
                }

                synchronized (this) {
                    if (!isCancelling()) {
                        // FRESH needs both the save time and the tracks array. Any other readable
                        // JSON is SUSPECT.
                        state = (json.has("timestamp") && (list != null)) ?
                                PlaylistFileState.FRESH : PlaylistFileState.SUSPECT;
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /**
         * Writes the playlist as JSON text (UTF-8) stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // Read once, so the whole write uses one playlist.
            Playlist p = playlist;
            if (p == null) {
                throw new IOException("No playlist to write");
            }

            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("created", p.created);
                json.put("modified", p.modified);
                json.put("folder", p.folder);
                // put with a null value leaves the key out, and optString treats a missing key as
                // null. Null fields therefore come back as null on load.
                json.put("source", (p.source != null) ? p.source.name() : null);
                json.put("metadata", p.metadata);
                json.put("activityClassName", p.activityClassName);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                // A stale index is saved as -1.
                json.put("currentIndex", p.getCurrentIndex());

                JSONArray list = new JSONArray();
                for (AudioItem item : new ArrayList<>(p.tracks)) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    list.put(t);
                }
                json.put("tracks", list);
                json.put("shuffledOrder", new JSONArray(new ArrayList<>(p.shuffledOrder)));

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // Updated only after the bytes were written; a failed write keeps the old time.
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
        }

        private static String optString(JSONObject json, String name) {
            // Null both for a missing key and for JSON null. Any other value comes back as its
            // string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each "playlist" entry by the streams the
     * remote .pls or .m3u file lists. An entry that cannot be fetched or lists nothing stays as it
     * was.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { WAITING, RUNNING, CANCELLING, DONE }

        /**
         * Largest playlist file read; a longer answer is taken for audio, not a list
         */
        private static final int MAX_PLAYLIST_BYTES = 64 * 1024;

        private static final int TIMEOUT_MILLISECS = 15000;

        public String description;
        public String author;
        public long created;
        public long modified;
        /**
         * Volatile because cancel runs on another thread than expand.
         */
        public volatile ExpanderState state = ExpanderState.WAITING;

        private final String id;
        private final String title;
        /**
         * Set only while a fetch is under way, so cancel can break it off.
         */
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops the expansion, breaking off a fetch that is under way.
         */
        public synchronized void cancel() {
            // State is set first, so the loop stops even between fetches. Disconnecting makes a
            // blocked connect or read throw, which fetchStreams turns into null.
            state = ExpanderState.CANCELLING;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelling() {
            return state == ExpanderState.CANCELLING;
        }

        /**
         * The expanded playlist; null before expand, or when it was cancelled.
         */
        public Playlist getPlaylist() {
            return playlist;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            synchronized (this) {
                // A cancelled expander stays cancelled; a new expander is needed to try again.
                if (isCancelling()) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }

            ArrayList<AudioItem> expanded = new ArrayList<>();
            // Fetches run one after another on the calling thread.
            for (AudioItem item : readTracks(files, titles, descriptions, types)) {
                if (isCancelling()) {
                    return this;
                }

                ArrayList<AudioItem> streams = null;
                if (item.type == AudioItem.Type.PLAYLIST) {
                    streams = fetchStreams(item);
                }
                // An entry that could not be fetched, or that lists no streams, stays in its own
                // place.
                if ((streams != null) && !streams.isEmpty()) {
                    expanded.addAll(streams);
                } else {
                    expanded.add(item);
                }
            }

            // The other fields keep their defaults: sequential order, repeat off, no current track
            // and an empty shuffledOrder.
            Playlist p = new Playlist();
            synchronized (metadataLock) {
                p.id = id;
                p.title = title;
                p.description = description;
                p.author = author;
                p.created = created;
                p.modified = modified;
                p.source = Builder.TrackSource.RESOURCES;
                p.tracks = expanded;
            }

            synchronized (this) {
                // A cancel that arrives while building discards the result, and getPlaylist stays
                // null.
                if (!isCancelling()) {
                    playlist = p;
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        /**
         * The streams the remote playlist file of item lists; null when it cannot be had.
         */
        private ArrayList<AudioItem> fetchStreams(AudioItem item) {
            String text;
            URL url;
            try {
                url = new URL(item.uri);
                URLConnection uc = url.openConnection();
                // Non-http addresses such as file: give null. HttpsURLConnection is an
                // HttpURLConnection, so https is accepted.
                if (!(uc instanceof HttpURLConnection)) {
                    return null;
                }
                HttpURLConnection c = (HttpURLConnection) uc;
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                // Published before the cancel check. A cancel before this line is seen by the
                // check, and one after it disconnects c.
                connection = c;
                try {
                    if (isCancelling() || (c.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                        return null;
                    }
                    text = readText(c.getInputStream());
                } finally {
                    // Cleared before disconnecting, so a later cancel does not touch a finished
                    // connection.
                    connection = null;
                    c.disconnect();
                }
            } catch (IOException e) {
                return null;
            }

            if (text == null) {
                return null;
            }
            try {
                // Anything not recognised as PLS is read as M3U.
                return isPls(text) ? parsePls(text, url, item) : parseM3u(text, url, item);
            } catch (IOException e) {
                return null;
            }
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                    // Stops at the first chunk past 65536 bytes and gives null, so an endless
                    // answer is not read to its end.
                    if (bytes.size() > MAX_PLAYLIST_BYTES) {
                        return null;
                    }
                }
            } finally {
                in.close();
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        private static boolean isPls(String text) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                String l = line.trim().toLowerCase(Locale.US);
                // A "[playlist]" line or any FileN= line anywhere marks the text as PLS.
                if (l.equals("[playlist]") || l.matches("file\\d+=.*")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * FileN= gives the addresses, TitleN= their titles; entries come in the order of N.
         */
        private static ArrayList<AudioItem> parsePls(String text, URL base, AudioItem item)
                throws IOException {
            TreeMap<Integer, String> files = new TreeMap<>();
            TreeMap<Integer, String> titles = new TreeMap<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines without '=', or starting with it, are skipped.
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                TreeMap<Integer, String> target = key.startsWith("file") ? files :
                        (key.startsWith("title") ? titles : null);
                // "file12" gives "12". "filex", or a key that is neither file nor title, is
                // skipped.
                String number = key.replaceFirst("^(file|title)", "");
                if ((target == null) || !number.matches("\\d+") || value.isEmpty()) {
                    continue;
                }
                // A repeated number keeps its last value.
                target.put(Integer.parseInt(number), value);
            }

            ArrayList<AudioItem> list = new ArrayList<>();
            // The TreeMap orders numerically, so File10 comes after File2. A TitleN with no FileN
            // is ignored.
            for (Integer n : files.keySet()) {
                String uri = resolve(base, files.get(n));
                if (uri != null) {
                    list.add(stream(uri, titles.get(n), item));
                }
            }
            return list;
        }

        /**
         * Lines that are not comments are addresses; a #EXTINF line before one gives its title.
         */
        private static ArrayList<AudioItem> parseM3u(String text, URL base, AudioItem item)
                throws IOException {
            ArrayList<AudioItem> list = new ArrayList<>();
            String pendingTitle = null;
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:120,Song" gives "Song". Without a comma, the title is dropped.
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                String uri = resolve(base, line);
                if (uri != null) {
                    list.add(stream(uri, pendingTitle, item));
                }
                // Reset, so a title names only the address right after it.
                pendingTitle = null;
            }
            return list;
        }

        private static String resolve(URL base, String address) {
            try {
                return new URL(base, address).toString();
            } catch (MalformedURLException e) {
                return null;
            }
        }

        private static AudioItem stream(String uri, String title, AudioItem from) {
            // Without a title of its own, a stream takes the playlist entry's title; the
            // description always comes from the entry.
            return new AudioItem(uri, ((title != null) && !title.isEmpty()) ? title : from.title,
                    from.description, AudioItem.Type.STREAM);
        }
    }
}
