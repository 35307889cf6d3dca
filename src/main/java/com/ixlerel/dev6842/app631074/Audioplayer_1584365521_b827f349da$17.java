package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_b827f349da$17 implements DialogCallback
{
	private final Audioplayer_1584365521_b827f349da owner;
	private final AudioItem item;
	
	Audioplayer_1584365521_b827f349da$17(final Audioplayer_1584365521_b827f349da owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    /**
     * Closes dialog 3 before filling in the info fields. The title and location always come from
     * the item.
     */
    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
    	
    	Audioplayer_1584365521_b827f349da.access$5300(owner);
    	
    	owner.infoTitle = item.title;
	    
    	if(trackInfo != null)
    	{
    		owner.infoArtist = trackInfo.artist;
    		owner.infoAlbum = trackInfo.album;
    		owner.infoGenre = trackInfo.genre;
    	}
    	else
    	{
    		// With no track info, the fields are cleared rather than left holding the previous
    		// track's values.
    		owner.infoArtist = "";
    		owner.infoAlbum = "";
    		owner.infoGenre = "";
    	}
    	
    	owner.infoDetails = "";
    	owner.infoLocation = item.location;
    	
    	Audioplayer_1584365521_b827f349da.access$5100(owner);
		// The flag is set before showDialog(2), so the dialog is built with showingTrackInfo
		// already true.
		owner.showingTrackInfo = true;
		
		Audioplayer_1584365521_b827f349da.access$5500(owner);
		
		owner.showDialog(2);
    }
}
