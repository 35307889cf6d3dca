package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_bdb3ca63df$17 implements AudioInfoCallback {
	final Audioplayer_1584365522_bdb3ca63df outer;
	final AudioItem item;

	Audioplayer_1584365522_bdb3ca63df$17(Audioplayer_1584365522_bdb3ca63df outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1584365522_bdb3ca63df.access$5300(outer);
		outer.infoTitle = item.title;
		// With null details, artist, album and genre are blank. Title and location always come
		// from the item.
		if (trackDetails != null) {
			outer.infoArtist = trackDetails.artist;
			outer.infoAlbum = trackDetails.album;
			outer.infoGenre = trackDetails.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		Audioplayer_1584365522_bdb3ca63df.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1584365522_bdb3ca63df.access$5500(outer);
		outer.showDialog(2);
	}
}
