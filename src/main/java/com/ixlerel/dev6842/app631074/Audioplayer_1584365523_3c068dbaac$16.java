package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_3c068dbaac$16 implements HtmlFetchTask.AudioLoadCallback {

    Audioplayer_1584365523_3c068dbaac$16(Audioplayer_1584365523_3c068dbaac paramAudioplayer_1584365523_3c068dbaac, AudioItem paramAudioItem) {
      this$0 = paramAudioplayer_1584365523_3c068dbaac;
      item = paramAudioItem;
    }

    @Override
    public final void onResult(AudioLoadResult result) {
    	// Passes the item and result to the outer class unchanged.
    	this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int status) {
			// Only statuses -3 and -1 record the message. Other errors are dropped without any
			// feedback.
			if (status == -3 || status == -1)
				this$0.lastBadHtml = error;
    }
    
    // Instance variables ******************************************************
    final Audioplayer_1584365523_3c068dbaac this$0;
    final AudioItem item;
}
