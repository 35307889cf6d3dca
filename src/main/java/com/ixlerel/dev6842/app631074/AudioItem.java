/*
 * Holds one playlist track, with its text tags and its kind as a TrackType. It travels between
 * components as a Parcelable, writing fields in a fixed order that createFromParcel reads back.
 * Identity for playback purposes is its uri plus its title.
 */
package com.ixlerel.dev6842.app631074;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist's folder) or an
 * http(s) URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance with all fields null; empty() always returns this same object.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, uri, artist, album, year;
    public TrackType type;

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isUrl() {
        // Decided from the uri text alone, whatever the type says.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // Only REMOTE tracks can be downloaded; ASSET, LIVE_STREAM and PODCAST cannot.
        return type == TrackType.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared; TextUtils.equals treats two null values as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, or fields would land
        // in the wrong places.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum goes in as its name, and a null type as a null string.
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that TrackType doesn't have.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
