/*
 * Shows the track-info dialog for one item using only its title and URI, with every other field
 * blank.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365523_adf1575b27$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1584365523_adf1575b27 outer;
    Audioplayer_1584365523_adf1575b27$18(final Audioplayer_1584365523_adf1575b27 audioplayer, AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the null-details case in $17, with no lookup.
        this.outer.removeDialog(3);
        // Resets state before writing the fields, and refreshes the view only after all of them
        // are set.
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.refreshTrackInfoView();
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
