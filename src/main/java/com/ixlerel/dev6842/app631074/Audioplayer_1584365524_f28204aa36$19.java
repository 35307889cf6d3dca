/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track-info field unchanged.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

// reports that track info could not be retrieved
final class Audioplayer_1584365524_f28204aa36$19 implements Runnable {
    final Audioplayer_1584365524_f28204aa36 activity;

    Audioplayer_1584365524_f28204aa36$19(Audioplayer_1584365524_f28204aa36 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
