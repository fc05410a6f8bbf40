package com.veldania.thebeatlesmusicalbum;

/**
 * What a playlist manager is doing or last did; stored and broadcast by name.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored and broadcast by name, so renaming one breaks readers of saved values.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
