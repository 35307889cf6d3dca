package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365524_6d26d31ebf$18
    implements Runnable
{

    final Audioplayer_1584365524_6d26d31ebf this$0;
    final AudioItem val$item;

    Audioplayer_1584365524_6d26d31ebf$18(Audioplayer_1584365524_6d26d31ebf activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This is the path with no track details; only title and description come from the item,
        // and every other field is blanked.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
