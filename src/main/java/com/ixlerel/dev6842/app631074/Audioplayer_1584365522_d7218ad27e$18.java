/*
 * Opens the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_d7218ad27e$18 implements Runnable {

	final Audioplayer_1584365522_d7218ad27e player;
	final AudioItem item;
	
	Audioplayer_1584365522_d7218ad27e$18(Audioplayer_1584365522_d7218ad27e player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows track info loading, dialog 2 shows the track info.
		player.removeDialog(3);
		// Resetting first means no value from an earlier track remains in fields not set below.
		player.resetTrackInfoState();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackShoutcast = "";
		player.trackDescription = item.description;
		player.refreshTrackInfoView();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
