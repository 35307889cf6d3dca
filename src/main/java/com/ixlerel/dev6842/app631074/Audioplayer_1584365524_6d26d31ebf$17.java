package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365524_6d26d31ebf$17
    implements AudioInfoCallback
{

    final Audioplayer_1584365524_6d26d31ebf this$0;
    final AudioItem val$item;

    Audioplayer_1584365524_6d26d31ebf$17(Audioplayer_1584365524_6d26d31ebf activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        // Dialog 3 is removed before the info is filled in.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // With no details, artist, album and year become empty strings rather than null. The
        // Shoutcast field is always cleared here.
        if(details != null)
        {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoView();
        // The flag is set before showDialog(2), so the dialog sees it as true.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
