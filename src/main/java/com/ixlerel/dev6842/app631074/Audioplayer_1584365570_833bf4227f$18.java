/*
 * Runnable that shows dialog 2 with track info built from the item alone. The title and
 * description come from the item and every other field is blank.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365570_833bf4227f$18
    implements Runnable
{

    final Audioplayer_1584365570_833bf4227f activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as the null-trackinfo case.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Only the title and the description are taken from the item.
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

    Audioplayer_1584365570_833bf4227f$18(Audioplayer_1584365570_833bf4227f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
