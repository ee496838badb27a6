package com.renvafen.aualburda;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands the result to its listener on the UI thread.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackResult> {

    public interface Listener {
        /**
         * @param uri the uri the task was given, null when it was given none
         * @param trackResult the result, TrackResult.empty() when nothing could be read
         */
        void onTrackInfo(String uri, TrackResult trackResult);
    }

    private final Listener listener;

    /**
     * The uri of the track being read, set by the subclass
     */
    protected volatile String uri;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult trackResult) {
        // With no listener the task runs but reports nothing.
        if (listener != null) {
            // A null result from a subclass still reaches the listener as the empty result. uri is
            // whatever doInBackground set.
            listener.onTrackInfo(uri, (trackResult != null) ? trackResult : TrackResult.empty());
        }
    }
}
