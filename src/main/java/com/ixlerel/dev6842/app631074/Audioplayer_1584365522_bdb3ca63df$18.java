/*
 * Runnable that shows the track-info dialog for an item without details: it closes dialog 3,
 * resets outer's state, takes the title and URI from the item, blanks the other text fields,
 * refreshes the view and opens dialog 2.
 */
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
		// This sets the same fields as $17 does for null details.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
