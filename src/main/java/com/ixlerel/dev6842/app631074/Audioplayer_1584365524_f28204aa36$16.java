/*
 * Passes the result of fetching an audio item to the activity: a result shows the item's track
 * info, and an error records the url in lastBadHtml only for response codes -3 or -1.
 */
package com.ixlerel.dev6842.app631074;

// callback for loading an audio item
final class Audioplayer_1584365524_f28204aa36$16 implements HtmlFetchTask.StatusCallback {
    final Audioplayer_1584365524_f28204aa36 activity;
    final AudioItem item;

    Audioplayer_1584365524_f28204aa36$16(Audioplayer_1584365524_f28204aa36 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = url;
        }
    }
}
