package com.renvafen.aualburda;

/**
 * Whether the audio service holds the audio focus.
 */
public enum AudioFocusState {
    /**
     * Set only after a focus request is granted and cleared only after abandoning it succeeds, so
     * a failed call leaves the state unchanged.
     */
    Focused,
    NoFocus
}
