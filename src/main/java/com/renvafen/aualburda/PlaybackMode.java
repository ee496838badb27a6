package com.renvafen.aualburda;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    /**
     * The only mode there is.
     */
    STREAM
}
