/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365523_3c068dbaac$19 implements Runnable {

	final Audioplayer_1584365523_3c068dbaac activity;

	Audioplayer_1584365523_3c068dbaac$19(Audioplayer_1584365523_3c068dbaac activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
