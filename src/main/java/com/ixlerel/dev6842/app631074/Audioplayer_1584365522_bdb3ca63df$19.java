/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365522_bdb3ca63df$19 implements Runnable {
	final Audioplayer_1584365522_bdb3ca63df outer;

	Audioplayer_1584365522_bdb3ca63df$19(Audioplayer_1584365522_bdb3ca63df outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
