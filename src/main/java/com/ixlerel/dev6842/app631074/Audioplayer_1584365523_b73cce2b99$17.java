/*
 * Fills the player's track-info fields for one item, then closes dialog 3 and shows dialog 2. The
 * title and description come from the item; artist, album and year come from the details, or are
 * blank when details is null.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_b73cce2b99$17 implements AudioInfoCallback {
	final AudioItem item;
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$17(Audioplayer_1584365523_b73cce2b99 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackDetails details) {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfoState();
		this.audioplayer.trackInfoTitle = this.item.title;
		if (details == null) {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		} else {
			this.audioplayer.trackInfoArtist = details.artist;
			this.audioplayer.trackInfoAlbum = details.album;
			this.audioplayer.trackInfoYear = details.genre;
		}
		// The shoutcast field is cleared whether or not details were given.
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;				
		audioplayer.refreshTrackInfoView();
		// Set after refreshTrackInfoView and before showDialog(2).
		this.audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);					
	}
}
