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
		Audioplayer_1584365523_3c068dbaac.access$5300(this$0);
		Audioplayer_1584365523_3c068dbaac.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		Audioplayer_1584365523_3c068dbaac.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
