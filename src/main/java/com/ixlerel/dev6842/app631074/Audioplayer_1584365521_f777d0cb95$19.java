/*
 * Closes dialog 3 on the outer object, which also serves as the Context here, and shows a long
 * toast saying track info could not be obtained.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365521_f777d0cb95$19 implements Runnable {
    final Audioplayer_1584365521_f777d0cb95 outer;

    Audioplayer_1584365521_f777d0cb95$19(Audioplayer_1584365521_f777d0cb95 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
