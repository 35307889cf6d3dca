package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_adf1575b27$17 implements AudioInfoCallback {
    final AudioItem item;
    final Audioplayer_1584365523_adf1575b27 outer;
    Audioplayer_1584365523_adf1575b27$17(final Audioplayer_1584365523_adf1575b27 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // Null details leave artist, album and genre empty. Year is always empty. Dialog 3 is
        // removed first, and trackInfoRequested is set before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1584365523_adf1575b27.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackDetails != null) {
            this.outer.infoArtist = trackDetails.artist;
            this.outer.infoAlbum = trackDetails.album;
            this.outer.infoGenre = trackDetails.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoYear = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1584365523_adf1575b27.access$5100(this.outer);
        this.outer.trackInfoRequested = true;
        Audioplayer_1584365523_adf1575b27.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
