package com.ixlerel.dev6842.app631074;

final class Audioplayer_1584365521_b827f349da$16 implements HtmlFetchTask.StatusCallback
{
	final Audioplayer_1584365521_b827f349da owner;
	final AudioItem item;
	
	Audioplayer_1584365521_b827f349da$16(final Audioplayer_1584365521_b827f349da owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStatus result) 
	{
    	owner.showTrackInfo(item, result);
    }
	
	@Override
	public final void onError(String url, int errorCode) 
	{
		// Only codes -3 and -1 record the URL on the owner. Every other error code is ignored.
		switch(errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = url;
			
			break;
		}
    }
}
