package com.ixlerel.dev6842.app631074;

import android.widget.Toast;

final class Audioplayer_1584365524_6d26d31ebf$19
    implements Runnable
{

    final Audioplayer_1584365524_6d26d31ebf this$0;

    Audioplayer_1584365524_6d26d31ebf$19(Audioplayer_1584365524_6d26d31ebf activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast; duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
