package com.ixlerel.dev6842.app631074;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only what the playlist managers call: the list being
 * played and the static hooks that reach a running service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static volatile AudioService running;

    private Playlist playlist;
    /** The screen's LOAD request for the list being played (the PLAYLIST_LOAD_INTENT extra). */
    PendingIntent playlistLoadIntent;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A running service that plays a list with the same id adopts the loaded one, on the same track. */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service == null || loaded == null || !loaded.isSameList(service.playlist)) {
            return;
        }
        loaded.setCurrentIndex(loaded.indexOf(service.playlist.getCurrentItem()));
        service.setPlaylist(loaded);
    }

    /** A running service that plays the expanded list asks its manager to load the new file. */
    public static void onPlaylistExpanded(Playlist source) {
        AudioService service = running;
        if (service == null || source == null || !source.isSameList(service.playlist) || service.playlistLoadIntent == null) {
            return;
        }
        try {
            service.playlistLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            service.playlistLoadIntent = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
