/*
 * Reads a track's tags in the background with MediaMetadataRetriever. It passes the TrackDetails,
 * or null on failure, to the callback on the main thread.
 */
package com.ixlerel.dev6842.app631074;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackDetails> {

    private final AudioInfoCallback callback;

    public MetadataFetchTask(AudioInfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs use the overload that takes a header map; plain paths use the file
            // overload.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release declares IOException, which is ignored because the result is already
            // decided.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
