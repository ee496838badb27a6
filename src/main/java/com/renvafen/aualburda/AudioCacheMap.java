package com.renvafen.aualburda;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the track's uri. Every method may be called from
 * any thread. The map reads and writes itself for AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of each file deletion the map starts on its own: the earlier copy of an item
     * whose path is replaced, or a duplicate copy dropped by mergeFrom.
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String filename, boolean success);
    }

    /**
     * A shared map that callers compare against; nothing attaches listeners to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * First value of a cache file, changed whenever the layout below changes.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Read without the lock; setItemStatus copies it to a local before calling it, so it can be
     * swapped at any time.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Guarded by this map's lock; every access is inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(final String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized boolean isItemDownloaded(final String uri) {
        final CacheItem item = this.items.get(uri);
        // Only a complete download counts; a queued or running item gives false.
        return (item != null) && item.complete;
    }

    /**
     * The item's file, "" when the uri has no item.
     */
    public synchronized String getItemPath(final String uri) {
        final CacheItem item = this.items.get(uri);
        // Never null for a missing uri, so callers can test the length.
        return (item != null) ? item.filename : "";
    }

    /**
     * The item itself, so changes to its fields stay in the map. A uri with no item gives a new
     * empty one that is not in the map.
     */
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String uri) {
        final CacheItem item = this.items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setItemPersisted(final String uri, final boolean persisted) {
        // Marking a uri persisted adds an item for it when it has none.
        final CacheItem item = obtainItem(uri);

        if (item != null) {
            item.complete = persisted;
        }
    }

    /**
     * Sets the status, adding the item when the uri has none, and tells the status listener.
     */
    public void setItemStatus(final String uri, final CacheItem.CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = obtainItem(uri);

            if (item == null) {
                return;
            }
            item.status = status;
        }

        // The listener is called outside the lock, so it may call back into the map.
        final StatusListener listener = this.statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemProgress(final String uri, final int percentComplete) {
        // Unlike the other setters, progress for a uri with no item is dropped rather than added.
        final CacheItem item = this.items.get(uri);

        if (item != null) {
            item.progress = percentComplete;
        }
    }

    /**
     * Sets where the item's file lives, adding the item when the uri has none. A file at the
     * previous path, when that is another file, is deleted.
     */
    public void setItemPath(final String uri, final String path) {
        // A null path is stored as "", which the length checks here read as no file.
        final String newPath = (path != null) ? path : "";
        final String oldPath;

        synchronized (this) {
            final CacheItem item = obtainItem(uri);

            if (item == null) {
                return;
            }
            oldPath = item.filename;
            item.filename = newPath;
        }

        // The old file is only handled after the lock is released, because dropFile checks the
        // disk.
        if ((oldPath.length() > 0) && !oldPath.equals(newPath)) {
            dropFile(uri, oldPath, newPath);
        }
    }

    /**
     * Stores the playback position of the uri. Clearing the position of a uri with no item adds
     * none.
     */
    public synchronized void setItemResumePosition(final String uri, final int position) {
        // A position of 0 or less on a uri without an item changes nothing; a positive one adds
        // the item.
        final CacheItem item = (position > 0) ? obtainItem(uri) : this.items.get(uri);

        if (item != null) {
            item.resumePosition = position;
        }
    }

    /**
     * A file in the cache directory for the uri: the uri's hash keeps names of different uris
     * apart, and its last path segment keeps the name readable. The same uri always gives the same
     * path.
     */
    public String generateItemPath(final String uri) {
        String name = Uri.parse(uri).getLastPathSegment();

        // Characters other than letters, digits, '.', '_' and '-' become '_'; for example a
        // segment "a b.mp3" becomes "a_b.mp3".
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() > 64) {
            // The last 64 characters are kept, so the extension survives the cut.
            name = name.substring(name.length() - 64);
        }
        if (name.length() == 0) {
            name = "audio";
        }

        // %08x pads the hash to eight hex digits; a negative hash prints as its two's-complement
        // form, for example -1 gives "ffffffff".
        return new File(getCacheDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getAbsolutePath();
    }

    /**
     * The "audio" folder of the app's files directory on the external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renvafen.aualburda/files/audio").getAbsolutePath();
    }

    /**
     * Absorbs the items of other, the later state of the same cache. Its item replaces this map's
     * item for the same uri, unless only this map's item holds a complete download. When both hold
     * one in different files, this map's copy is deleted.
     */
    public void mergeFrom(final AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }

        // Other's items are copied under its lock alone, so the two maps are never locked at once
        // and merges in opposite directions cannot deadlock.
        final Map<String, CacheItem> absorbed = new HashMap<>();

        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                absorbed.put(entry.getKey(), entry.getValue().copy());
            }
        }

        final Map<String, String[]> dropped = new HashMap<>();

        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : absorbed.entrySet()) {
                final CacheItem mine = this.items.get(entry.getKey());
                final CacheItem theirs = entry.getValue();

                // Theirs wins unless mine is complete and theirs is not; a finished download here
                // is kept over a later queued entry there.
                if ((mine == null) || theirs.complete || !mine.complete) {
                    this.items.put(entry.getKey(), theirs);

                    // Only a complete copy of mine in a file other than theirs is set aside for
                    // deletion.
                    if ((mine != null) && mine.complete && (mine.filename.length() > 0) && !mine.filename.equals(theirs.filename)) {
                        dropped.put(entry.getKey(), new String[] {mine.filename, theirs.filename});
                    }
                }
            }
        }

        // Deletions run after the lock is released.
        for (final Map.Entry<String, String[]> entry : dropped.entrySet()) {
            dropFile(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        }
    }

    /**
     * Replaces the items with those read from in, as writeTo wrote them.
     */
    public void readFrom(final DataInput in) throws IOException {
        // A file of another version is refused as a whole rather than read with the wrong layout.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }

        final int count = in.readInt();

        // A negative count means a damaged file.
        if (count < 0) {
            throw new IOException("Bad audio cache item count " + count);
        }

        final Map<String, CacheItem> loaded = new HashMap<>();

        // Items are read into a separate map, so a read that fails part way leaves the current
        // items untouched.
        for (int i = 0; i < count; i++) {
            final String uri = in.readUTF();
            final CacheItem item = new CacheItem();

            item.filename = in.readUTF();
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            } catch (final IllegalArgumentException ex) {
                // An unknown status name fails the read like a damaged file.
                throw new IOException("Bad audio cache item status", ex);
            }
            item.complete = in.readBoolean();
            item.resumePosition = in.readInt();
            item.progress = in.readInt();

            // A download that was running when the file was written ended with the process that
            // ran it, so it is queued again.
            if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                item.status = CacheItem.CacheItemStatus.QUEUED;
            }

            loaded.put(uri, item);
        }

        // Swapping in the loaded items is the only step that holds the lock.
        synchronized (this) {
            this.items.clear();
            this.items.putAll(loaded);
        }
    }

    /**
     * The field order here must match readFrom; changing it calls for a new FILE_VERSION.
     */
    public synchronized void writeTo(final DataOutput out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());

        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();

            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.complete);
            out.writeInt(item.resumePosition);
            out.writeInt(item.progress);
        }
    }

    /**
     * The item of uri, added with status NONE when missing. An empty or null uri gives null.
     */
    private CacheItem obtainItem(final String uri) {
        // Empty and null uris never get an item, so they never reach the file.
        if ((uri == null) || (uri.length() == 0)) {
            return null;
        }

        CacheItem item = this.items.get(uri);

        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        return item;
    }

    /**
     * Deletes the file at oldPath unless it is gone or is the file at newPath under another name,
     * and tells the delete listener the outcome.
     */
    private void dropFile(final String uri, final String oldPath, final String newPath) {
        final File oldFile = new File(oldPath);

        try {
            // Canonical paths catch two spellings of one file, for example through ".." or a
            // symbolic link, so the file kept is not deleted.
            if (!oldFile.exists() || oldFile.getCanonicalPath().equals(new File(newPath).getCanonicalPath())) {
                return;
            }
        } catch (final IOException ex) {
            // When the paths cannot be resolved, the old file is kept.
            return;
        }

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(final boolean success) {
                // The listener is read when the delete finishes, so one set in the meantime gets
                // the result.
                final DeleteListener listener = AudioCacheMap.this.deleteListener;

                if (listener != null) {
                    listener.onDeleteResult(uri, oldPath, success);
                }
            }
        }).execute(oldPath);
    }
}
