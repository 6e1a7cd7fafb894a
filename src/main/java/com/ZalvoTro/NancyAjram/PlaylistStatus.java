/*
 * Since the names are stored and broadcast, renaming a constant breaks stored values and receivers
 * that match the old name.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Where a playlist manager stands with its playlist. Stored in preferences and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
