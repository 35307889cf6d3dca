/*
 * Finds the app's display name, either from the manifest label or from a given string resource.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;

/** The app's name. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context c) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return c.getApplicationInfo().labelRes;
    }

    /** The string resId, or the application's label when resId is 0 or -1. */
    public static String getAppName(Context c, int resId) {
        if (resId == 0 || resId == -1)
            return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
        return c.getString(resId);
    }
}
