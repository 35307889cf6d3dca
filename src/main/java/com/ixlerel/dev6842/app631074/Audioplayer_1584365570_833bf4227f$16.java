/*
 * Callback that passes a fetched stream status to the activity's showTrackInfo for the stored item
 * and, for selected error codes, records the failing URL in the activity's lastBadHtml.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365570_833bf4227f$16
    implements HtmlFetchTask.StatusCallback
{

    /**
     * Both fields are set once by the constructor.
     */
    final Audioplayer_1584365570_833bf4227f activity;
    final AudioItem item;

    @Override
    public final void onResult(StreamStatus loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = url;
        }
    }

    Audioplayer_1584365570_833bf4227f$16(Audioplayer_1584365570_833bf4227f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
