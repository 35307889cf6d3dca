/*
 * Runnable that removes dialog 3 from the given activity and shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audioplayer_1584365522_d09b0ebcdb outer;

    TrackInfoErrorTask(Audioplayer_1584365522_d09b0ebcdb outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
