/*
 * Callback for one AudioItem's fetch. A result shows that item's track info in the outer player,
 * and error code -3 or -1 stores the URL in lastBadHtml; any other code is ignored.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_adf1575b27$16 implements HtmlFetchTask.StatusCallback {
    final AudioItem item;
    final Audioplayer_1584365523_adf1575b27 outer;
    Audioplayer_1584365523_adf1575b27$16(final Audioplayer_1584365523_adf1575b27 audioplayer, AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }


    @Override
    public final void onResult(StreamStatus audioLoadResult) {
        this.outer.showTrackInfo(this.item, audioLoadResult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
