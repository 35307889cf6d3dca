package com.ixlerel.dev6842.app631074;

 final class Audioplayer_1584365523_3c068dbaac$17 implements AudioInfoCallback {

   final Audioplayer_1584365523_3c068dbaac this$0;
   final AudioItem item;

   Audioplayer_1584365523_3c068dbaac$17(Audioplayer_1584365523_3c068dbaac audioplayer_1584365523_3c068dbaac, AudioItem audioitem) {
     this$0 = audioplayer_1584365523_3c068dbaac;
     item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackDetails trackdetails) {
     this$0.removeDialog(3);
     Audioplayer_1584365523_3c068dbaac.access$5300(this$0);
     this$0.infoTitle = item.title;
     if(trackdetails != null) {
       this$0.infoArtist = trackdetails.artist;
       this$0.infoAlbum = trackdetails.album;
       this$0.infoGenre = trackdetails.genre;
     } else {
       this$0.infoArtist = "";
       this$0.infoAlbum = "";
       this$0.infoGenre = "";
     }
     // The comment is always cleared, even when details are present.
     this$0.infoComment = "";
     this$0.infoUrl = item.url;
		 Audioplayer_1584365523_3c068dbaac.access$5100(this$0);
     this$0.showingTrackInfo = true;
     Audioplayer_1584365523_3c068dbaac.access$5500(this$0);
     this$0.showDialog(2);
   }
}
