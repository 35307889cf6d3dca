/*
 * A static formatter that turns a millisecond position into clock text with ASCII digits.
 */
package com.ixlerel.dev6842.app631074;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; negative values give "0:00". */
    public static String format(int millis) {
        // Integer division truncates: 59999 gives 59 s and "0:59", and 3725000 gives 3725 s and
        // "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
