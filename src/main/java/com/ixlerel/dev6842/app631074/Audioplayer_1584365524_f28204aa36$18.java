/*
 * Shows an item's track info without a details lookup, with the same steps as the details callback
 * but with artist, album, year and shoutcast always empty.
 */
package com.ixlerel.dev6842.app631074;

// shows track info without details
final class Audioplayer_1584365524_f28204aa36$18 implements Runnable {
    final Audioplayer_1584365524_f28204aa36 activity;
    final AudioItem item;

    Audioplayer_1584365524_f28204aa36$18(Audioplayer_1584365524_f28204aa36 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // display track information to user
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view is refreshed before trackInfoShowing is set and dialog 2 shown, so the dialog
        // opens on the new values.
        activity.refreshTrackInfoView();
        // now we're showing track info
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
