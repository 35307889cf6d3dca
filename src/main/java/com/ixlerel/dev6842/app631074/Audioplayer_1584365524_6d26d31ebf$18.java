/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and Shoutcast cleared; these are the same steps as the null-details case of
 * the $17 callback.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365524_6d26d31ebf$18
    implements Runnable
{

    final Audioplayer_1584365524_6d26d31ebf activity;
    final AudioItem item;

    Audioplayer_1584365524_6d26d31ebf$18(Audioplayer_1584365524_6d26d31ebf activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
