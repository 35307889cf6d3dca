/*
 * Fills the activity's track-info fields for one item and shows dialog 2 when track details
 * arrive. The title and description always come from the item. The artist, album and year come
 * from the details, or are blank when none came, and the shoutcast field is always cleared.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365570_833bf4227f$17
    implements AudioInfoCallback
{

    final Audioplayer_1584365570_833bf4227f activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackDetails trackinfo)
    {
        // The reset runs before any field is written. showDialog(2) runs only after
        // refreshTrackInfoView has been called and showingTrackInfo has been set.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1584365570_833bf4227f$17(Audioplayer_1584365570_833bf4227f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
