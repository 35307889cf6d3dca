package com.ixlerel.dev6842.app631074;

/**
 * Opens the track info dialog for one item using only the item's own title and description. It
 * closes dialog 3 first and finishes by showing dialog 2.
 */
final class Audioplayer_1584365522_fbff033e7d$18 implements Runnable {
    final Audioplayer_1584365522_fbff033e7d audioPlayer;
    final AudioItem item;

    Audioplayer_1584365522_fbff033e7d$18(
            Audioplayer_1584365522_fbff033e7d activity,
            AudioItem item) {
        this.audioPlayer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the info callback with null details.
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.resetTrackInfoState();
        // Title and description come from the item, and every other track info field is set to an
        // empty string.
        this.audioPlayer.trackInfoTitle = this.item.title;
        this.audioPlayer.trackInfoArtist = "";
        this.audioPlayer.trackInfoAlbum = "";
        this.audioPlayer.trackInfoYear = "";
        this.audioPlayer.trackInfoShoutcast = "";
        this.audioPlayer.trackInfoDescription = this.item.description;
        this.audioPlayer.refreshTrackInfoView();
        this.audioPlayer.showingTrackInfo = true;
        this.audioPlayer.showDialog(2);
    }
}
