/*
 * Fixed cache settings: both methods always return true, so callers always keep cached flags and
 * resume queued downloads.
 */
package com.ixlerel.dev6842.app631074;

/** The cache settings that a screen's cache sync reads. No code stores them, so both are on. */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** Keep the cached flag of a file that still exists. */
    public static boolean retainCachedFiles() {
        return true;
    }

    /** Restart QUEUED downloads on launch. */
    public static boolean resumeQueuedDownloads() {
        return true;
    }
}
