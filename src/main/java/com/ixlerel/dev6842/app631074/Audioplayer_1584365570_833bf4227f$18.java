package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365570_833bf4227f$18
    implements Runnable
{

    final Audioplayer_1584365570_833bf4227f this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same result as the null-trackinfo case.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // Cleared so values from the previous track don't remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1584365570_833bf4227f$18(Audioplayer_1584365570_833bf4227f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
