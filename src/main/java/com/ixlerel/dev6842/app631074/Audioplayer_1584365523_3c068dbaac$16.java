package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_3c068dbaac$16 implements HtmlFetchTask.StatusCallback {

    Audioplayer_1584365523_3c068dbaac$16(Audioplayer_1584365523_3c068dbaac activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
    	// Passes the item and result to the outer class unchanged.
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
			// Only codes -3 and -1 record the URL. Other errors are dropped without any
			// feedback.
			if (code == -3 || code == -1)
				activity.lastBadHtml = url;
    }
    
    // Instance variables ******************************************************
    final Audioplayer_1584365523_3c068dbaac activity;
    final AudioItem item;
}
