/*
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * shoutcast fields. It follows the same steps as the details callback does when details is null.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_b73cce2b99$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$18(Audioplayer_1584365523_b73cce2b99 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void run() {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfoState();
		this.audioplayer.trackInfoTitle = this.item.title;
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		this.audioplayer.trackInfoYear = "";
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;				
		audioplayer.refreshTrackInfoView();
		this.audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);					
	}
}
