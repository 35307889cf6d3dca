/*
 * A static-only settings holder with a private constructor; the only setting it answers is the
 * player type.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;

/**
 * The player settings. No code stores a player type, so it is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
