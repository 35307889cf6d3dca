/*
 * Hides any given ad container; refresh does nothing.
 */
package com.ixlerel.dev6842.app631074;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is linked. The screens' ad slot stays empty and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity a, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Called when a screen restarts; there is no ad to refresh. */
    public static void refresh() {
    }
}
