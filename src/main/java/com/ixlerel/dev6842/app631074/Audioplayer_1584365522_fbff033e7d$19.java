package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365522_fbff033e7d$19 implements Runnable {
    final Audioplayer_1584365522_fbff033e7d audioPlayer;

    Audioplayer_1584365522_fbff033e7d$19(
            Audioplayer_1584365522_fbff033e7d audioplayer_1584365522_fbff033e7d) {
        this.audioPlayer = audioplayer_1584365522_fbff033e7d;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed here; the progress bar is left as it is.
        this.audioPlayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
