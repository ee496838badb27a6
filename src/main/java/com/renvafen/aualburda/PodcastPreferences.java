package com.renvafen.aualburda;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode, STREAM when none is stored or the stored name is unknown.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // A missing name and a name that matches no constant both yield STREAM.
        SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("PLAYBACK_MODE", null) : null;
        if (name != null) {
            try {
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // which is caught below.
                return PlaybackMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // fall through to the default
            }
        }
        return PlaybackMode.STREAM;
    }
}
