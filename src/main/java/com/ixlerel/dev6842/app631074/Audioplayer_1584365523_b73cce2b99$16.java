/*
 * Forwards an HTML fetch result for one audio item to the player's showTrackInfo, and on certain
 * errors records the failed URL on the player.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_b73cce2b99$16 implements HtmlFetchTask.StatusCallback {
	final AudioItem item;
	final Audioplayer_1584365523_b73cce2b99 audioplayer;

	Audioplayer_1584365523_b73cce2b99$16(Audioplayer_1584365523_b73cce2b99 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onResult(StreamStatus result) {
		this.audioplayer.showTrackInfo(this.item, result);
	}

	@Override
	public void onError(String url, int code) {
		// the URL is only kept for these two error codes
		if (code == -3 || code == -1) 
			this.audioplayer.lastBadHtml = url;
	}
}
