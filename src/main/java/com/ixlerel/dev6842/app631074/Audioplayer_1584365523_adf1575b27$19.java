/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, with the outer
 * player as the context.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365523_adf1575b27$19 implements Runnable {
    final Audioplayer_1584365523_adf1575b27 outer;
    Audioplayer_1584365523_adf1575b27$19(Audioplayer_1584365523_adf1575b27 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
