/*
 * Plays a playlist with one MediaPlayer at a time and keeps screens informed. Bound screens hand
 * over a Playlist through setPlaylist and read state, position and modes through the getters,
 * while started commands drive playback. Each track goes through playTrack, which prepares
 * asynchronously. onPrepared then starts it, onCompletion picks the next track, and onError or any
 * setup failure goes through fail, which stops the service and broadcasts ERROR. The static
 * running field lets playlist load and expand callbacks reach the live instance.
 */
package com.ixlerel.dev6842.app631074;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. Screens bind it (audio.action.START) to hand over their playlist and read
 * its state, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT. It plays the list with
 * MediaPlayer, moves on at the end of a track by the list's repeat mode, and reports through local
 * broadcasts. While playing it is a foreground service whose notification opens the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev6842.app631074.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. The static onPlaylistLoaded and onPlaylistExpanded
     * reach the instance only through this field, and volatile makes the latest value visible to
     * whichever thread calls them.
     */
    private static volatile AudioService running;

    /** Offset in ms at which the next prepared track starts. Callers reset it on every hand-over. */
    public int startIndex;

    private Playlist playlist;
    /** The screen's LOAD request for the list being played (the PLAYLIST_LOAD_INTENT extra). */
    PendingIntent playlistLoadIntent;
    /** Set while a PLAY for another list waits for its manager to load that list. */
    private boolean autoPlay;
    /**
     * Only meaningful while autoPlay is true; play() fills it and onPlaylistLoaded consumes it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Always matches the last STATE_CHANGED broadcast, because every change goes through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Starts as the track's title; for a live stream it may be replaced by the stream's current
     * title.
     */
    private String nowPlayingText = "";
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Outside Playing and Paused the player is null or still preparing, so -1 is returned instead
     * of asking it.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Listeners get the requested position, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * A running service that plays a list with the same id adopts the loaded one, on the same
     * track. One that waits for this list (a PLAY from a finished download) plays it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        // The id must match the list play() is waiting for; any other load falls through to the
        // same-list check below.
        if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Work is posted to the handler created in onCreate on the main thread, so the player
            // is always set up there, whatever thread delivered the list.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // autoPlay is checked again when the task runs, so if two loads of the awaited
                    // list arrive, only the first one plays.
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.playTrack(service.pendingIndex);
                    }
                }
            });
            return;
        }
        if (!loaded.isSameList(service.playlist)) {
            return;
        }
        // The playing track stays current in the new list object; it is found with indexOf using
        // the old list's current item, even if its position has changed.
        loaded.setCurrentIndex(loaded.indexOf(service.playlist.getCurrentItem()));
        service.setPlaylist(loaded);
    }

    /** A running service that plays the expanded list asks its manager to load the new file. */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        if (service == null || expanded == null || !expanded.isSameList(service.playlist) || service.playlistLoadIntent == null) {
            return;
        }
        try {
            // The screen's LOAD request is sent again; once the PendingIntent is cancelled it is
            // dropped, so later expansions skip this step.
            service.playlistLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            service.playlistLoadIntent = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels only exist from Android O on; the foreground notification built
        // later uses this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so static callbacks that arrive during teardown find no service.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so the action is read with a guard; a missing or unknown action
        // does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
                // false drops foreground status but leaves the notification showing.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && (getPreviousAction().equals(action) || getNextAction().equals(action))) {
            // The old index is kept, so a step that leaves it unchanged, as Playlist decides at a
            // list boundary, doesn't restart the current track.
            int index = playlist.getCurrentIndex();
            if (getNextAction().equals(action)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            if (!playlist.isCurrentIndex(index)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system won't recreate the service for these commands if its process is killed.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // Stored for every PLAY that carries it, so onPlaylistExpanded and later list switches use
        // the newest request.
        if (intent.hasExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")) {
            playlistLoadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        }
        // For example, while list "a" plays, a PLAY with PLAYLIST_ID "b" and TRACK_INDEX 3 sets
        // pendingIndex to 3 and sends the load request; onPlaylistLoaded then plays index 3 of
        // "b". A PLAY with no id, or with the current id, stays in the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another list: its manager loads it, and onPlaylistLoaded plays it.
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            try {
                playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException | NullPointerException e) {
                autoPlay = false;
                fail(null);
            }
            return;
        }
        if (playlist == null) {
            fail(null);
            return;
        }
        // A list with no current track (-1) starts at its first.
        int index = Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
        // Resumes only when the paused player already holds the requested track, keeping its
        // position; any other request prepares a track from the start.
        if (isPaused() && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Releasing first silences the old player's callbacks and clears currentItem, so an
        // invalid index leaves nothing playing.
        releasePlayer();
        if (!playlist.isValidIndex(index)) {
            fail(null);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and TRACK_CHANGED are sent before the source is set, so listeners see the new
        // track even when it then fails and ERROR follows.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the list's folder, and a null or empty folder means
                // the assets root; for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // After setDataSource the player no longer needs this descriptor, so it is
                    // closed straight away.
                    afd.close();
                }
            } else {
                player.setDataSource(localPath(currentItem.uri));
            }
            // Returns at once; onPrepared or onError follows on the service's main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(currentItem);
        }
    }

    /** The file that the cache holds for a URL, found as the cache itself finds it; else the URL or path as given. */
    static String localPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The file must still exist, so an entry whose file has been deleted falls back to the URL
        // itself.
        return cache != null && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists() ? cache.getFilePath(uri) : uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is a position in ms, not a track index; it is reset so the tracks after this
        // one start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
        // The service becomes foreground only once audio is actually playing.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (isStreaming()) {
            // The stream's current song, from its server's status page.
            final AudioItem item = currentItem;
            new HtmlFetchTask(new HtmlFetchTask.StatusCallback() {
                @Override
                public void onResult(StreamStatus result) {
                    if (result != null && result.getStreamTitle().length() > 0 && item == currentItem) {
                        nowPlayingText = result.getStreamTitle();
                        broadcastNowPlayingText();
                    }
                }
            }).execute(item.uri);
        }
    }

    /** At the end of a track: the same track on ONE_TRACK, else the next one; stops at the end of the list on OFF. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With repeat OFF on the last track, next() is called, and if it leaves the index
        // unchanged the service stops. On ONE_TRACK, next() is skipped, so the index stays the
        // same, but because the mode isn't OFF the same track plays again.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer won't also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service, but the service stays alive while screens are still
        // bound to it.
        stopSelf();
    }

    /** Stops and reports the track that could not be played, or the missing playlist. */
    private void fail(AudioItem item) {
        // Stop comes first, so listeners receive Stopped before ERROR; a null item selects the
        // no-playlist message.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                item != null ? getString(R.string.unable_to_play_track, item.title) : getString(R.string.no_playlist_to_play)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing currentItem makes isStreaming false and keeps a later resume from matching the
        // old track.
        currentItem = null;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without ownerClass, tapping the notification opens nothing; with it, the list's screen
        // opens with fromNotification set, using a request code from IdGenerator.nextId().
        if (playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), open, 0));
        }
        return builder.build();
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories as an IntentFilter does, so a receiver must
        // list CATEGORY_DEFAULT to get these broadcasts.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
