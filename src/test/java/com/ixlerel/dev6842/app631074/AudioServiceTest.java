package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.ixlerel.dev6842.app631074.";
    private static final String STREAM = "http://127.0.0.1:9/stream";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        // Every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                broadcasts.add(intent.getAction().substring(P.length() + 10) + (state != null ? " " + state : "") + (message != null ? " " + message : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    /** The screen's hand-over: its list of two assets, then PLAY. */
    private void handOverAndPlay(Playlist.RepeatMode mode, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1584365522_d7218ad27e/playlist_4", "List");
        expander.ownerClass = P + "Audioplayer_1584365522_d7218ad27e";
        expander.repeatMode = mode;
        Playlist playlist = expander.expand(new String[] {"track1.ogg", "ASSET".equals(types[1]) ? "track2.ogg" : STREAM},
                new String[] {"One", "Two"}, new String[] {"", ""}, types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playsTheFirstAssetInTheForegroundAndOpensTheScreenFromItsNotification() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("One", service.getCurrentItem().title);
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Playing]", broadcasts.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audioplayer_1584365522_d7218ad27e", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseKeepsThePlaceAndPlayGoesOnFromIt() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Two", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("One", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, index());
    }

    @Test
    public void stopReleasesTheTrack() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatCannotBePreparedIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "LIVE_STREAM");
        broadcasts.clear();
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(broadcasts.contains("ERROR Unable to play Two"));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCachesFile() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("offline"));
        NetworkChecker.context = context;
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        File file = new File(cache.newFilePath(STREAM));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setFilePath(STREAM, file.getPath());
        cache.setFlag(STREAM, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "REMOTE");
            send(service.getNextAction(), -1);
            assertEquals("Two", service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }
}
