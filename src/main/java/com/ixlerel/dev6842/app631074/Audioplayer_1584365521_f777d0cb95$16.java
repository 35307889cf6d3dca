/*
 * Callback for an HTML fetch tied to one AudioItem: a result goes with that item to the outer
 * object's showTrackInfo, and an error stores the URL in lastBadHtml for codes -3 and -1, ignoring
 * any other code.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_f777d0cb95$16 implements HtmlFetchTask.StatusCallback {
    final Audioplayer_1584365521_f777d0cb95 outer;
    final AudioItem item;

    Audioplayer_1584365521_f777d0cb95$16(Audioplayer_1584365521_f777d0cb95 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep their URL
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
