/*
 * Callback that fills the activity's track-info fields for one item and swaps dialog 3 for dialog
 * 2. A null result leaves artist, album and year empty, while title and description always come
 * from the item.
 */
package com.ixlerel.dev6842.app631074;

 final class Audioplayer_1584365523_3c068dbaac$17 implements AudioInfoCallback {

   final Audioplayer_1584365523_3c068dbaac activity;
   final AudioItem item;

   Audioplayer_1584365523_3c068dbaac$17(Audioplayer_1584365523_3c068dbaac activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails trackdetails) {
     activity.removeDialog(3);
     // Cleared first so no value from an earlier item survives.
     activity.resetTrackInfoState();
     activity.trackInfoTitle = item.title;
     if(trackdetails != null) {
       activity.trackInfoArtist = trackdetails.artist;
       activity.trackInfoAlbum = trackdetails.album;
       activity.trackInfoYear = trackdetails.genre;
     } else {
       activity.trackInfoArtist = "";
       activity.trackInfoAlbum = "";
       activity.trackInfoYear = "";
     }
     activity.trackInfoShoutcast = "";
     activity.trackInfoDescription = item.uri;
		 activity.refreshTrackInfoView();
     activity.showingTrackInfo = true;
     activity.showDialog(2);
   }
}
