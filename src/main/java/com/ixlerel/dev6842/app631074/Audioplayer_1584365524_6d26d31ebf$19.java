/*
 * Removes dialog 3 and shows a long toast built from the unable_to_get_track_info string resource.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365524_6d26d31ebf$19
    implements Runnable
{

    final Audioplayer_1584365524_6d26d31ebf activity;

    Audioplayer_1584365524_6d26d31ebf$19(Audioplayer_1584365524_6d26d31ebf activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
