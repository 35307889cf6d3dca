/*
 * Shows the info dialog for one audio item with only its title and URI filled in and every other
 * track-info field blank. It uses the same order as the callback in $17: remove dialog 3, reset,
 * fill the fields, refresh the view, set showingTrackInfo, then show dialog 2.
 */
package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_b827f349da$18 implements Runnable
{
	private final Audioplayer_1584365521_b827f349da owner;
	private final AudioItem item;
	
	Audioplayer_1584365521_b827f349da$18(final Audioplayer_1584365521_b827f349da owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	owner.resetTrackInfoState();
    	
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.uri;
    	
    	owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;	
    	
		//Show the dialog.
		owner.showDialog(2);
    }
}
