package com.ixlerel.dev6842.app631074;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, held in each screen's pending-task field so that it can be
 * cancelled. Despite its name it is not a timer.
 */
public abstract class BlinkTimer<Params, Result> extends AsyncTask<Params, Void, Result> {
}
