package com.renvafen.aualburda;

import android.os.Environment;

/**
 * State of the shared (external) storage that holds the downloaded audio.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a download can be stored: the storage is ready and has room left.
     */
    public static boolean isDownloadAllowed() {
        // Any usable byte counts as room. The size of the coming download is not checked against
        // it.
        return isStorageReady() && (Environment.getExternalStorageDirectory().getUsableSpace() > 0);
    }
}
