package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365570_833bf4227f$19
    implements Runnable
{

    final Audioplayer_1584365570_833bf4227f this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1584365570_833bf4227f$19(Audioplayer_1584365570_833bf4227f activity)
    {
        this$0 = activity;
    }
}
