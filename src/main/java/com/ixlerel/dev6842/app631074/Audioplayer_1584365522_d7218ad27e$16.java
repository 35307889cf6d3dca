package com.ixlerel.dev6842.app631074;

/**
 * Forwards the load result for one item to showTrackInfo().
 */
final class Audioplayer_1584365522_d7218ad27e$16 implements HtmlFetchTask.StatusCallback {

	final Audioplayer_1584365522_d7218ad27e player;
	final AudioItem item;
	
	Audioplayer_1584365522_d7218ad27e$16(Audioplayer_1584365522_d7218ad27e player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamStatus result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml; other errors are dropped
		// here.
		if (code == -3 || code == -1) {
			player.lastBadHtml = url;
		}
	}
}
