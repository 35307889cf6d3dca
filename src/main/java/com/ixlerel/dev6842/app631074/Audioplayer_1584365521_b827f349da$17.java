/*
 * Fills the owner's track-info fields after a metadata lookup for one audio item and shows the
 * info dialog. It removes dialog 3 and resets the state first. The title and URI come from the
 * item, and the artist, album and genre come from the details, with blanks when none arrived. It
 * refreshes the view and sets showingTrackInfo before showing dialog 2.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_b827f349da$17 implements AudioInfoCallback
{
	private final Audioplayer_1584365521_b827f349da owner;
	private final AudioItem item;
	
	Audioplayer_1584365521_b827f349da$17(final Audioplayer_1584365521_b827f349da owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(final TrackDetails trackInfo)
    {
    	owner.removeDialog(3);
    	
    	owner.resetTrackInfoState();
    	
    	owner.trackInfoTitle = item.title;
	    
    	if(trackInfo != null)
    	{
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.genre;
    	}
    	else
    	{
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.uri;
    	
    	owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		
		
		owner.showDialog(2);
    }
}
