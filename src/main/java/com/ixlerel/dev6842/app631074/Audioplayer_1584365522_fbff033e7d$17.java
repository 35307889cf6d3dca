package com.ixlerel.dev6842.app631074;

/**
 * Receives track details for one audio item and shows them in the activity's track info dialog. It
 * closes dialog 3, fills the track info fields, refreshes the view and then opens dialog 2.
 */
final class Audioplayer_1584365522_fbff033e7d$17 implements AudioInfoCallback {
    final Audioplayer_1584365522_fbff033e7d audioPlayer;
    final AudioItem item;

    Audioplayer_1584365522_fbff033e7d$17(
            Audioplayer_1584365522_fbff033e7d activity,
            AudioItem item) {
        this.audioPlayer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.resetTrackInfoState();
        this.audioPlayer.trackInfoTitle = this.item.title;
        // Null details give empty strings for artist, album and year, the same values the runnable
        // in $18 sets.
        if (trackDetails != null) {
            this.audioPlayer.trackInfoArtist = trackDetails.artist;
            this.audioPlayer.trackInfoAlbum = trackDetails.album;
            this.audioPlayer.trackInfoYear = trackDetails.year;
        } else {
            this.audioPlayer.trackInfoArtist = "";
            this.audioPlayer.trackInfoAlbum = "";
            this.audioPlayer.trackInfoYear = "";
        }
        this.audioPlayer.trackInfoShoutcast = "";
        this.audioPlayer.trackInfoDescription = this.item.description;
        this.audioPlayer.refreshTrackInfoView();
        // The flag is set after the view is refreshed and before dialog 2 is shown.
        this.audioPlayer.showingTrackInfo = true;
        this.audioPlayer.showDialog(2);
    }
}
