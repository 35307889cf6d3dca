/*
 * A callback tied to one player activity and one audio item: a fetch result is shown as track info
 * for that item, and some fetch errors record the failing URL on the activity.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365522_fbff033e7d$16 implements HtmlFetchTask.StatusCallback {
    final Audioplayer_1584365522_fbff033e7d audioPlayer;
    final AudioItem item;

    Audioplayer_1584365522_fbff033e7d$16(
            Audioplayer_1584365522_fbff033e7d activity,
            AudioItem item) {
        this.audioPlayer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus audioLoadResult) {
        this.audioPlayer.showTrackInfo(this.item, audioLoadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are dropped.
        if (code == -3 || code == -1) {
            this.audioPlayer.lastBadHtml = url;
        }
    }
}
