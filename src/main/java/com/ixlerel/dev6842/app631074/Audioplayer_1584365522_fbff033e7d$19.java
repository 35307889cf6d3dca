package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Audioplayer_1584365522_fbff033e7d$19 implements Runnable {
    final Audioplayer_1584365522_fbff033e7d audioPlayer;

    Audioplayer_1584365522_fbff033e7d$19(
            Audioplayer_1584365522_fbff033e7d activity) {
        this.audioPlayer = activity;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
