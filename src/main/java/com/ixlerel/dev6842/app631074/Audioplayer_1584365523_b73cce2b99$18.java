package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_b73cce2b99$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$18(Audioplayer_1584365523_b73cce2b99 audioplayer, AudioItem ai) {
		this.audioplayer = audioplayer;
		this.item = ai;
	}

	@Override
	public void run() {
		audioplayer.removeDialog(3);
		audioplayer.clearSleepTimerExtendedUI();
		audioplayer.resetVisualization();
		this.audioplayer.trackTitle = this.item.title;
		this.audioplayer.trackArtist = "";
		this.audioplayer.trackAlbum = "";
		this.audioplayer.trackGenre = "";
		this.audioplayer.trackComment = "";
		this.audioplayer.trackDescription = this.item.description;				
		audioplayer.onTrackMetaDataChanged();
		this.audioplayer.trackDetailsVisible = true;
		audioplayer.showDialog(2);					
	}
}
