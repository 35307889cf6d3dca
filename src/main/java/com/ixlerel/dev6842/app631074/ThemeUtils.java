/*
 * Static helpers that read the given Context's theme and resources. Every colour lookup goes
 * through getColor, which resolves a single attribute with obtainStyledAttributes and always
 * recycles the array.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme attributes, colours and screen size. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that theme attribute attr holds, or 0. */
    public static int resolveResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows attribute references down to the final resource id; the
        // result is 0 when the theme does not define attr.
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context c, int themeRes) {
        // Wraps c, so another theme's attributes can be read without changing c's own theme.
        return new ContextThemeWrapper(c, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context c, int attr) {
        return getColor(c, attr, 0);
    }

    public static boolean isWideScreen(Context c) {
        // Uses the smallest width, so rotating the device does not change the answer.
        return c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** In pixels. */
    public static int getScreenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    private static int getColor(Context c, int attr, int fallback) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback is returned when the attribute is not set in the theme.
            return a.getColor(0, fallback);
        }
        finally {
            // Runs in finally, so the TypedArray goes back to the pool even if getColor throws.
            a.recycle();
        }
    }
}
