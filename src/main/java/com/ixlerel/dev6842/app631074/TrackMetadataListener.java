/*
 * Fetch-status listener that forwards a result to the activity's track-info dialog for its item,
 * and on an error at most records the source URL.
 */
package com.ixlerel.dev6842.app631074;

final class TrackMetadataListener implements HtmlFetchTask.StatusCallback {
    private final Audioplayer_1584365522_d09b0ebcdb outer;
    private final AudioItem item;

    TrackMetadataListener(Audioplayer_1584365522_d09b0ebcdb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus loadResult) {
        outer.showTrackInfoDialog(item, loadResult);
    }

    @Override
    public final void onError(String sourceUrl, int errorCode) {
        // Only error codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = sourceUrl;
        }
    }
}
