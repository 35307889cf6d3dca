/*
 * Fills the activity's track-info fields for one audio item from the fetched details, then shows
 * dialog 2 in place of dialog 3.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365524_6d26d31ebf$17
    implements AudioInfoCallback
{

    final Audioplayer_1584365524_6d26d31ebf activity;
    final AudioItem item;

    Audioplayer_1584365524_6d26d31ebf$17(Audioplayer_1584365524_6d26d31ebf activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // With null details, artist, album and year are set to empty strings instead; the
        // Shoutcast field is cleared in both cases, and the description always comes from the
        // item.
        if(details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view is refreshed and showingTrackInfo is set before dialog 2 is shown.
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
