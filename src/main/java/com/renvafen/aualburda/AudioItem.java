package com.renvafen.aualburda;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as named in the track types array ("asset", "url", "stream", "playlist").
     */
    public enum Type {
        /** A file in the APK's assets, under the playlist's folder when one is set */
        ASSET,
        /** A remote audio file */
        URL,
        /** A live stream */
        STREAM,
        /** A remote .pls or .m3u file that lists streams */
        PLAYLIST;

        /**
         * True for sources that have no end and no fixed file: streams, and playlists of streams.
         */
        public boolean isLiveStream() {
            return (this == STREAM) || (this == PLAYLIST);
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type is taken as an asset.
        this.type = (type != null) ? type : Type.ASSET;
    }

    /**
     * An item that stands for no track: no uri, no title.
     */
    public static AudioItem empty() {
        // Its null uri means isSameTrack matches it only against the very same object.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file that has an end, so it can be saved to the cache.
     */
    public boolean isDownloadable() {
        // In effect only URL items: assets are already local and the live kinds have no end.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The form of a uri used to compare tracks: trimmed, percent-decoded and without trailing
     * slashes. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }

        String u = Uri.decode(uri.trim());
        while ((u.length() > 1) && u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * True when both items name the same source, whatever their titles.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return false;
        }
        if (a == b) {
            return true;
        }
        if ((a.uri == null) || (b.uri == null)) {
            return false;
        }
        // Case is ignored, so two uris that differ only in letter case count as one track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;
        return same(uri, other.uri) && same(title, other.title) && same(artist, other.artist) &&
                same(album, other.album) && same(year, other.year) &&
                same(description, other.description) && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Uses uri, title and type, all of which equals also compares, so equal items always hash
        // alike.
        int h = (uri != null) ? uri.hashCode() : 0;
        h = 31 * h + ((title != null) ? title.hashCode() : 0);
        h = 31 * h + ((type != null) ? type.hashCode() : 0);
        return h;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields back in exactly this order, so the two lists must change
        // together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // Written last, by name. On reading, Type.valueOf throws for a name that is not a constant
        // of Type.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            // The constructor takes no artist, album or year, so they are set after it.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
