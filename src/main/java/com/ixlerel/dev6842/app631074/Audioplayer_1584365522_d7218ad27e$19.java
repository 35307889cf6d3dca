/*
 * Closes the track-info loading dialog and shows a long toast saying the track info could not be
 * fetched, without opening the info dialog.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365522_d7218ad27e$19 implements Runnable {

	final Audioplayer_1584365522_d7218ad27e player;
	
	Audioplayer_1584365522_d7218ad27e$19(Audioplayer_1584365522_d7218ad27e player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Dialog 3 shows track info loading.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
