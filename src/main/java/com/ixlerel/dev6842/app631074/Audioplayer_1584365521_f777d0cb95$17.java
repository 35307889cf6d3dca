/*
 * Fills the outer object's track-info fields for one AudioItem from the received details, then
 * closes dialog 3, refreshes the view and shows dialog 2. The URL and description always come from
 * the item, and the shoutcast text is always set empty.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_f777d0cb95$17 implements AudioInfoCallback {
    final Audioplayer_1584365521_f777d0cb95 outer;
    final AudioItem item;

    Audioplayer_1584365521_f777d0cb95$17(Audioplayer_1584365521_f777d0cb95 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails td) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoUrl = item.uri;
        // With null details, title, artist and album get empty strings instead.
        if (td != null) {
            outer.trackInfoTitle = td.title;
            outer.trackInfoArtist = td.artist;
            outer.trackInfoAlbum = td.album;
        } else {
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
