package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365570_833bf4227f$17
    implements AudioInfoCallback
{

    final Audioplayer_1584365570_833bf4227f this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackDetails trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year are emptied so values from an earlier item
        // don't show. Title and description always come from the item. Shoutcast is always
        // cleared.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1584365570_833bf4227f$17(Audioplayer_1584365570_833bf4227f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
