package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_b73cce2b99$17 implements AudioInfoCallback {
	final AudioItem item;
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$17(Audioplayer_1584365523_b73cce2b99 audioplayer, AudioItem ai) {
		this.audioplayer = audioplayer;
		this.item = ai;
	}

	@Override
	public void onDetails(TrackDetails details) {
		audioplayer.removeDialog(3);
		audioplayer.clearSleepTimerExtendedUI();
		this.audioplayer.trackTitle = this.item.title;
		if (details == null) {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		} else {
			this.audioplayer.trackArtist = details.artist;
			this.audioplayer.trackAlbum = details.album;
			this.audioplayer.trackGenre = details.genre;
		}
		this.audioplayer.trackComment = "";
		this.audioplayer.trackDescription = this.item.description;				
		audioplayer.onTrackMetaDataChanged();
		// Set after onTrackMetaDataChanged and before showDialog(2).
		this.audioplayer.trackDetailsVisible = true;
		audioplayer.resetVisualization();
		audioplayer.showDialog(2);					
	}
}
