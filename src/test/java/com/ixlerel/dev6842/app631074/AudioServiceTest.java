/*
 * Drives AudioService under Robolectric in two ways: tests bind to it for direct calls, and they
 * send its actions as start commands. They then check its state, position, current item and the
 * local broadcasts it sends. Every media source reports a one-second length and prepares at once,
 * so playback moves forward only when the paused main looper's clock is advanced. Each command is
 * followed by idling the main looper, which runs the work the service posts there and delivers the
 * broadcasts collected in the list. Failing sources are set up by attaching exceptions to a data
 * source, and one test serves a status page from a local HTTP server.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    /**
     * One entry per broadcast received, in arrival order, each made of the action's last part
     * followed by the state and error message when present.
     */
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
                // The offset skips P and the ten characters of "broadcast.", so P +
                // "broadcast.ERROR" with the message "x" is stored as "ERROR x", and a state
                // change to Playing as "STATE_CHANGED Playing".
                broadcasts.add(intent.getAction().substring(P.length() + 10) + (state != null ? " " + state : "") + (message != null ? " " + message : ""));
            }
        }, filter);
        // The service is only created here; send delivers later commands to it through this same
        // controller.
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding with the START action returns a ServiceBinder whose serviceRef yields the
        // created instance, so tests call its getters and setters directly instead of going
        // through intents.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    /** A list as the screen builds it: an asset, then an asset or the URL STREAM. */
    private static Playlist list(Playlist.RepeatMode mode, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1584365522_d7218ad27e/playlist_4", "List");
        // The notification's content intent is expected to open this class, as the first test
        // asserts.
        expander.ownerClass = P + "Audioplayer_1584365522_d7218ad27e";
        expander.repeatMode = mode;
        // The second track's location follows types[1]: "ASSET" gives track2.ogg and any other
        // type gives STREAM, while the same types array sets each item's track type.
        return expander.expand(new String[] {"track1.ogg", "ASSET".equals(types[1]) ? "track2.ogg" : STREAM},
                new String[] {"One", "Two"}, new String[] {"", ""}, types).build();
    }

    /** The screen's hand-over, then PLAY. */
    private void handOverAndPlay(Playlist.RepeatMode mode, String... types) {
        service.setPlaylist(list(mode, types));
        // The calls keep the order of the screen's hand-over: playlist, then start index, then
        // auto play, then the PLAY command for track 0.
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, which is how pause, stop, next and previous
        // are sent here.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs what the command posted to the main looper and delivers the local
        // broadcasts, so assertions see a settled state.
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
        // Preparing comes first, then the track and its text are announced before Playing;
        // preparation ends at once because of the media info set in bind.
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Playing]", broadcasts.toString());
        // Advancing the paused clock by 400 ms moves the shadow player to 400 of its 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent behind the notification's content PendingIntent is the one that would
        // open the screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audioplayer_1584365522_d7218ad27e", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseKeepsThePlaceAndPlayGoesOnFromIt() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        // Playing for 300 ms before pausing gives a position to check after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY for the same index after a pause resumes instead of restarting, so the position is
        // still 300.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        // With repeat OFF, previous at the first track stays there, and two nexts leave the last
        // track, Two, current.
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        // ALL_TRACKS wraps both ways: next from Two gives One and previous from One gives Two.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK still steps back from Two to index 0, but previous there does not wrap, and
        // playback keeps going.
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        send(service.getPreviousAction(), -1);
        assertEquals(0, index());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        // Each track lasts 1000 ms, so one second of clock ends the current track; with OFF
        // playback moves from One to Two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Two", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts Two at its end instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the end of Two back to One.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("One", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Two seconds with OFF play One to its end and then Two to its end, where playback stops
        // and the index stays on the last track, 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, index());
    }

    @Test
    public void stopReleasesTheTrack() {
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "ASSET");
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop there is no current item, and -1 is the position reported without one.
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatCannotBePreparedIsReported() {
        // Preparing STREAM now throws, so moving to the live stream item fails with an error
        // carrying that item's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "LIVE_STREAM");
        // Clearing drops the broadcasts of the first track, so only those of the failed move
        // remain.
        broadcasts.clear();
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(broadcasts.contains("ERROR Unable to play Two"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
        // STREAM cannot be prepared, so Two can only play if the service uses the cached file
        // registered below.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("offline"));
        NetworkChecker.context = context;
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        // The file can stay empty because the media info provider set in bind answers for any data
        // source.
        File file = new File(cache.newFilePath(STREAM));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setFilePath(STREAM, file.getPath());
        cache.setFlag(STREAM, true);
        // Both the file path and the flag for STREAM are set before the map is published under the
        // cache's file name.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            handOverAndPlay(Playlist.RepeatMode.OFF, "ASSET", "REMOTE");
            send(service.getNextAction(), -1);
            assertEquals("Two", service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
        } finally {
            // The map is held through a static call on AudioCacheService, so it is removed even
            // when an assertion fails, which keeps it out of other tests.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playAfterADownloadLoadsAnotherListThenPlaysItsTrack() {
        // The load intent comes from the other screen's playlist manager and is wrapped in a
        // PendingIntent that the service is expected to start.
        Intent load = Audioplayer_1584365522_d7218ad27e_PlaylistManager.loadIntent(context, "Audioplayer_1584365522_d7218ad27e_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audioplayer_1584365522_d7218ad27e/playlist_4")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // Without idling, only what the command did synchronously is visible, and the pending load
        // intent has already been sent as a service start.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf((Application) context).getNextStartedService().getAction());
        // Delivering the loaded list through the static callback lets the stored request go on and
        // play its TRACK_INDEX of 1.
        AudioService.onPlaylistLoaded(list(Playlist.RepeatMode.OFF, "ASSET", "ASSET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aLiveStreamShowsTheSongOfItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream's
        // URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status page carries comma-separated fields with the song text last.
            byte[] page = "<html><body>1,1,1,10,1,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Playlist playlist = list(Playlist.RepeatMode.OFF, "ASSET", "LIVE_STREAM");
            // The item is pointed at this server so that the service's request for its status page
            // reaches the handler above; only /7.html is served.
            playlist.getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            service.setPlaylist(playlist);
            send(service.getPlayAction(), 1);
            // The loop polls in real time, up to 100 sleeps of 50 ms or about five seconds, and
            // idles the main looper after each sleep so that results posted to it are applied.
            for (int i = 0; i < 100 && !"Band - Song".equals(service.getNowPlayingText()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(service.isStreaming());
            assertEquals("Band - Song", service.getNowPlayingText());
        } finally {
            server.stop(0);
        }
    }
}
