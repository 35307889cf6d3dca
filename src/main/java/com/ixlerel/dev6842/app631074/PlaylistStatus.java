/*
 * Values for the progress and outcome of load, expand and save jobs, with UNKNOWN when no job
 * state is known.
 */
package com.ixlerel.dev6842.app631074;

/**
 * The state of a playlist manager's last or current job. Stored in preferences and sent in
 * broadcasts by name(), so the names must never change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
