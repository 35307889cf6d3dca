package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_bdb3ca63df$16 implements HtmlFetchTask.StatusCallback {
	final Audioplayer_1584365522_bdb3ca63df outer;
	final AudioItem item;

	Audioplayer_1584365522_bdb3ca63df$16(Audioplayer_1584365522_bdb3ca63df outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL on outer; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
