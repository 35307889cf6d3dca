/*
 * A plain holder of five tag strings, filled by read from a retriever whose data source the caller
 * has already set.
 */
package com.ixlerel.dev6842.app631074;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track.
 */
public class TrackDetails {
    public String title, artist, album, year, genre;

    /** Reads the tags of the retriever's source; null when it holds none of them. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // extractMetadata returns null for each missing tag; when all five are missing, callers
        // get a single null instead of an empty object.
        if (details.title == null && details.artist == null && details.album == null
                && details.year == null && details.genre == null) {
            return null;
        }
        return details;
    }
}
