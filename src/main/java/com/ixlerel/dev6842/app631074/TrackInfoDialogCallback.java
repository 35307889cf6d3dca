/*
 * Callback that fills the player activity's track-info fields from a fetched TrackDetails plus the
 * item's title and description. It then refreshes the view and replaces dialog 3 with dialog 2, in
 * the same order as ShowTrackInfoTask.
 */
package com.ixlerel.dev6842.app631074;

final class TrackInfoDialogCallback implements AudioInfoCallback {
    private final Audioplayer_1584365522_d09b0ebcdb outer;
    private final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1584365522_d09b0ebcdb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
