package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_3c068dbaac$18 implements Runnable {

	final Audioplayer_1584365523_3c068dbaac this$0;
	final AudioItem item;

	Audioplayer_1584365523_3c068dbaac$18(Audioplayer_1584365523_3c068dbaac audioplayer_1584365523_3c068dbaac, AudioItem audioitem) {
		this$0 = audioplayer_1584365523_3c068dbaac;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.uri;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
