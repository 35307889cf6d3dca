/*
 * Shows track info for one AudioItem from its URL and description alone: title, artist, album and
 * shoutcast are set empty, dialog 3 is closed, the view is refreshed, the showing flag is set and
 * dialog 2 is shown.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_f777d0cb95$18 implements Runnable {
    final Audioplayer_1584365521_f777d0cb95 outer;
    final AudioItem item;

    Audioplayer_1584365521_f777d0cb95$18(Audioplayer_1584365521_f777d0cb95 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoUrl = item.uri;
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
