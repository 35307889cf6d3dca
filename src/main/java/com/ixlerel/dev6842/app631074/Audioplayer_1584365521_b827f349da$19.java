/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * owner as the Context.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365521_b827f349da$19 implements Runnable
{
	private final Audioplayer_1584365521_b827f349da owner;
	
	Audioplayer_1584365521_b827f349da$19(final Audioplayer_1584365521_b827f349da owner)
	{
		this.owner = owner;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
			
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
