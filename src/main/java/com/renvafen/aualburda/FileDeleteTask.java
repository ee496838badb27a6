package com.renvafen.aualburda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all of them are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Called on the main thread once every path has been tried.
     */
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // With no paths at all, the result is true.
        boolean success = true;

        for (final String path : paths) {
            final File file = new File(path);

            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Without a callback the result is dropped.
        if (this.callback != null) {
            this.callback.onDeleteFinished(success);
        }
    }
}
