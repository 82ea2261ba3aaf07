/*
 * The values fall into load, expand and save outcomes, with UNKNOWN standing apart from the three
 * groups.
 */
package com.selvilia.msror;

/**
 * Where the playlist manager's work stands. It is stored by name, so a name must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
