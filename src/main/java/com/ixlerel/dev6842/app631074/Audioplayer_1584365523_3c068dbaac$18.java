/*
 * Fallback that shows dialog 2 in place of dialog 3 for one item, with only its title and URI and
 * every other field empty, the same as the null-details path of the callback that fills these
 * fields.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_3c068dbaac$18 implements Runnable {

	final Audioplayer_1584365523_3c068dbaac activity;
	final AudioItem item;

	Audioplayer_1584365523_3c068dbaac$18(Audioplayer_1584365523_3c068dbaac activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.uri;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
