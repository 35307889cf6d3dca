/*
 * Fills the outer player's track-info fields for one item from looked-up details, then shows
 * dialog 2 after dialog 3 is removed.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_adf1575b27$17 implements AudioInfoCallback {
    final AudioItem item;
    final Audioplayer_1584365523_adf1575b27 outer;
    Audioplayer_1584365523_adf1575b27$17(final Audioplayer_1584365523_adf1575b27 audioplayer, AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // Fields are written after resetTrackInfoState, so refreshTrackInfoView shows only this
        // item's values.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // When details are null, artist, album and year are left empty, and the dialog still opens
        // with the item's title and URI.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.refreshTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
