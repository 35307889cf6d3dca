package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_bdb3ca63df$18 implements Runnable {
	final Audioplayer_1584365522_bdb3ca63df outer;
	final AudioItem item;

	Audioplayer_1584365522_bdb3ca63df$18(Audioplayer_1584365522_bdb3ca63df outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// This sets the same fields as $17 does for null details, but calls access$5500 before
		// setting them rather than after.
		Audioplayer_1584365522_bdb3ca63df.access$5300(outer);
		Audioplayer_1584365522_bdb3ca63df.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		Audioplayer_1584365522_bdb3ca63df.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
