package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_d7218ad27e$17 implements AudioInfoCallback {

	final Audioplayer_1584365522_d7218ad27e player;
	final AudioItem item;
	
	Audioplayer_1584365522_d7218ad27e$17(Audioplayer_1584365522_d7218ad27e player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	/**
	 * Fills the track fields from details, or blanks them if details is null, then replaces dialog
	 * 3 with dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackDetails details) {
		// Dialog 3 shows track info loading, dialog 2 shows the track info.
		player.removeDialog(3);
		// The timeout and the pending detail load are cancelled so that neither fires after the
		// info is shown.
		player.resetTrackInfoState();
		player.trackTitle = item.title;
		if (null != details) {
			player.trackArtist = details.artist;
			player.trackAlbum = details.album;
			player.trackYear = details.year;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		player.trackShoutcast = "";
		player.trackDescription = item.description;
		// All fields are set before refreshTrackInfoView() and showDialog(), so both see the new
		// values.
		player.refreshTrackInfoView();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
