/*
 * Runnable that removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365570_833bf4227f$19
    implements Runnable
{

    final Audioplayer_1584365570_833bf4227f activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps the activity, which is used both for the dialog and as the toast's context.
     */
    Audioplayer_1584365570_833bf4227f$19(Audioplayer_1584365570_833bf4227f activity)
    {
        this.activity = activity;
    }
}
