/*
 * Passes the result of a status fetch for one audio item on to the activity, and on certain errors
 * records the failing URL there.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365524_6d26d31ebf$16
    implements HtmlFetchTask.StatusCallback
{

    final Audioplayer_1584365524_6d26d31ebf activity;
    final AudioItem item;

    Audioplayer_1584365524_6d26d31ebf$16(Audioplayer_1584365524_6d26d31ebf activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 update lastBadUrl; any other code is ignored.
        if(code == -3 || code == -1)
            activity.lastBadUrl = url;
    }
}
