/*
 * Constants are stored by name(), so renaming or removing one leaves earlier stored names matching
 * no constant.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * Processing status of the playlist services, stored by name in their shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
