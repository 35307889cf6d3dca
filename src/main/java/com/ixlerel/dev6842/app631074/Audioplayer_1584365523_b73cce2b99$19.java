/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365523_b73cce2b99$19 implements Runnable {
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$19(Audioplayer_1584365523_b73cce2b99 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
