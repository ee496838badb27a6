package com.renvafen.aualburda;

/**
 * Where the playlist manager is with the saved playlist. Stored by name in shared preferences and
 * sent by name in the manager's broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Values are stored and broadcast by name, so renaming or removing a constant leaves earlier
     * saved names unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
