/*
 * Runnable that resets the given player activity's track-info state and fills it with the item's
 * title and description only, leaving the other fields blank. It then refreshes the view, marks
 * the info as showing and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev6842.app631074;

final class ShowTrackInfoTask implements Runnable {
    private final Audioplayer_1584365522_d09b0ebcdb outer;
    private final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1584365522_d09b0ebcdb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
