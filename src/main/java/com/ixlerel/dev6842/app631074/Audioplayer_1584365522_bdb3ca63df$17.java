/*
 * Fills outer's track-info fields from an AudioItem and optional TrackDetails, then replaces
 * dialog 3 with dialog 2. When details are null, artist, album and year become empty strings.
 * Otherwise trackInfoYear takes the details' genre, and the item URI always serves as the
 * description.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_bdb3ca63df$17 implements AudioInfoCallback {
	final Audioplayer_1584365522_bdb3ca63df outer;
	final AudioItem item;

	Audioplayer_1584365522_bdb3ca63df$17(Audioplayer_1584365522_bdb3ca63df outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoYear = trackDetails.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
