/*
 * Fills the activity's track-info fields from a details lookup and displays them: dialog 3 is
 * removed and state reset, then the item's title and description are copied along with the
 * result's artist, album and year, or empty strings when the result is null.
 */
package com.ixlerel.dev6842.app631074;

// callback for getting track info
final class Audioplayer_1584365524_f28204aa36$17 implements AudioInfoCallback {
    final Audioplayer_1584365524_f28204aa36 activity;
    final AudioItem item;

    Audioplayer_1584365524_f28204aa36$17(Audioplayer_1584365524_f28204aa36 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails result) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // display track information to user
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }
        // The fields are set and the view refreshed before showDialog(2), so the dialog opens on
        // current values.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        // now we're showing track info
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
