package com.ixlerel.dev6842.app631074;

/**
 * Receives the tags of a track on the main thread; null means no tags could be read.
 */
public interface AudioInfoCallback {
    void onTrackInfo(TrackDetails details);
}
