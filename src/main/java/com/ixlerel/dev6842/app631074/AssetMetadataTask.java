/*
 * Reads an asset's tags on a background thread with MediaMetadataRetriever and delivers them to an
 * AudioInfoCallback on the main thread, or null when reading fails.
 */
package com.ixlerel.dev6842.app631074;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> {

    private final AudioInfoCallback callback;

    public AssetMetadataTask(AudioInfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length pick the asset out of the
            // APK.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // A failing data source or tag read returns null, which the callback takes to mean no
            // tags.
            return null;
        } finally {
            // Runs after both success and failure, so the retriever is always released and the
            // descriptor closed once the read ends.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
