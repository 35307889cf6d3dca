/*
 * Reports whether the active network is connected, using a Context stored in a static field.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Its callers pass no Context, so the application Context is given once, by AudioCacheService's
 * onCreate.
 */
public final class NetworkChecker {

    static Context context;

    /**
     * context must be set before the first call; with no active network this returns false.
     */
    public static boolean isAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
