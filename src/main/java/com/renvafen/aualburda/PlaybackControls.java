package com.renvafen.aualburda;

import android.media.MediaPlayer;

/**
 * The controls of one loaded track's player. A live stream has no position to seek to.
 */
public class PlaybackControls {

    public enum PlayerAction {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackControls(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    /**
     * SEEK_TO is the only action, and its answer is the seekable flag fixed at construction.
     */
    public boolean supportsAction(PlayerAction action) {
        switch (action) {
            case SEEK_TO:
                return seekable;
            default:
                return false;
        }
    }

    public void seekTo(int position) {
        // Does not look at seekable; supportsAction is where that is checked.
        player.seekTo(position);
    }
}
