/*
 * Exercises the d09b0ebcdb manager by calling its intent handler directly with EXPAND, SAVE, LOAD
 * and CANCEL intents, then checks the broadcasts it sends, its static current playlist and its
 * stored status. Before each test the current playlist is reset to an empty skeleton carrying the
 * screen's path, so expansion and saving start from the same state. Feeds come from a local HTTP
 * server on a fixed port, because the feed items point at that port. Two latches let a test hold
 * the server's answer while the manager is busy. Broadcasts reach the list only when the main
 * looper is idled after each handled intent.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The d09b0ebcdb playlist manager through its own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts use this screen-specific prefix, while extras share the generic EXTRA
     * prefix below.
     */
    private static final String PREFIX = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1584365522_d09b0ebcdb_playlist.json";
    /**
     * One audio episode whose enclosure URL uses the server's port; the expand test expects its
     * title, description and URL.
     */
    private static final String FEED_ITEM = "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:8642/e1.ogg\" type=\"audio/ogg\" length=\"1\"/></item>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order; last() checks the newest one.
     */
    private final List<Intent> received = new ArrayList<>();
    private Audioplayer_1584365522_d09b0ebcdb_PlaylistManager manager;
    private HttpServer server;

    @Before
    public void startManager() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created, and tests call onHandleIntent on their own thread instead
        // of queuing intents.
        manager = Robolectric.buildIntentService(Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = "Audioplayer_1584365522_d09b0ebcdb/playlist_5";
        // The static current playlist is replaced by a skeleton built from an expander with only a
        // path set, so a previous test's list does not carry over.
        Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.setCurrentPlaylist(skeleton.build());
    }

    @After
    public void stopServer() {
        // Stopping frees the fixed port for the next test, which would otherwise wait in
        // serveFeed's retry loop.
        if (server != null) {
            server.stop(0);
        }
    }

    private void serveFeed(String body, CountDownLatch requested, CountDownLatch release) throws Exception {
        // The port is fixed, so binding is retried every 100 ms for up to 3000 failed attempts,
        // about five minutes, before the BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
            } catch (java.net.BindException e) {
                // another test run holds the port for a moment
                if (attempt == 3000) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/1584365522_d09b0ebcdb/feed.xml", exchange -> {
            // requested is counted down as soon as a request arrives, and the handler then blocks
            // until release reaches zero before writing body with status 200.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the body is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private void serveFeed(String body) throws Exception {
        // A release latch of zero lets the handler answer at once.
        serveFeed(body, new CountDownLatch(1), new CountDownLatch(0));
    }

    /**
     * Names the four resource arrays the list is built from and asks for the result to be saved to
     * FILE after expansion.
     */
    private static Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void handle(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
        // A negative maxAge leaves out MAX_AGE_MILLISECS, so the manager applies its own default.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        manager.onHandleIntent(intent);
        // Idling delivers the local broadcasts sent while the intent was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // Throws an index error if nothing has been received.
        Intent intent = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // Separators go only between titles, so three items give "A, B, C".
            titles.append(playlist.getItem(i).title).append(i + 1 < playlist.size() ? ", " : "");
        }
        return titles.toString();
    }

    @Test
    public void expandReplacesThePodcastByItsAudioEpisodesAndSavesTheFile() throws Exception {
        serveFeed("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>" + FEED_ITEM
                + "<item><title>Video</title><enclosure url=\"http://127.0.0.1:8642/v.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8642/e2.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audioplayer_1584365522_d09b0ebcdb/playlist_5", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        last("PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist();
        // The podcast item is replaced by its audio episodes in feed order, the video/mp4 item is
        // left out, and the three fixed tracks keep their places.
        assertEquals("Track 1, Track 2, Live stream, Episode 1, Episode 2", titles(expanded));
        AudioItem episode = expanded.getItem(3);
        assertEquals("First", episode.description);
        assertEquals("http://127.0.0.1:8642/e1.ogg", episode.uri);
        // Episode 1 keeps its feed description and enclosure URL and is marked downloadable.
        assertTrue(episode.isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        // The saved file and the SAVED status show that SAVE_AFTER_EXPANDING took effect.
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCannotBeParsedAddsNoEpisodesAndKeepsTheOtherTracks() throws Exception {
        // The Broken item closes title with item, so the XML does not parse, and even the valid
        // episode before it is not added.
        serveFeed("<rss><channel>" + FEED_ITEM + "<item><title>Broken</item></channel></rss>");
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        // PLAYLIST_EXPANDED is still broadcast, and the podcast entry is gone while the fixed
        // tracks remain.
        assertEquals("Track 1, Track 2, Live stream", titles(Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelDuringExpandReportsCancelledAndKeepsThePlaylist() throws Exception {
        // Kept so that an identity check can show a cancelled expansion did not swap in a new
        // playlist.
        Playlist skeleton = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist();
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serveFeed("<rss><channel>" + FEED_ITEM + "</channel></rss>", requested, release);
        // The expansion runs on its own thread because the server holds back the feed answer until
        // release, which blocks that thread.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
        worker.start();
        // Waiting for the request makes sure the manager is inside the expansion when it is
        // checked and cancelled.
        requested.await();
        assertTrue(Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.isExpanding(app));

        // CANCEL goes through onStartCommand on the test thread while the worker is still blocked.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // The feed is answered only after the cancel, so the worker finishes the request and then
        // reports the cancellation.
        release.countDown();
        // Joining first makes sure all of the worker's broadcasts were sent before idling delivers
        // them.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.readStatus(app));
        assertSame(skeleton, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aSavedPlaylistLoadsFreshWithItsTracks() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audioplayer_1584365522_d09b0ebcdb/playlist_5";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Built from the four resource arrays without expanding, so item 3 stays a PODCAST entry
        // in the saved file.
        Playlist saved = expander.fromResources(app, R.array.Audioplayer_1584365522_d09b0ebcdb_track_files,
                R.array.Audioplayer_1584365522_d09b0ebcdb_track_titles, R.array.Audioplayer_1584365522_d09b0ebcdb_track_descriptions,
                R.array.Audioplayer_1584365522_d09b0ebcdb_track_types).build();
        Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.setCurrentPlaylist(saved);
        handle("SAVE", -1);
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the static playlist makes LOAD rebuild it from the file alone.
        Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.setCurrentPlaylist(null);
        handle("LOAD", -1);

        assertEquals(saved.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist();
        // Besides the items, the folder and repeat mode must survive the round trip through the
        // file.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Audioplayer_1584365522_d09b0ebcdb/playlist_5", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioItem.TrackType.PODCAST, loaded.getItem(3).type);
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        // Saves the skeleton from startManager to get a valid file to age.
        handle("SAVE", -1);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 90,000,000 ms is 25 hours, so the rewritten timestamp is older than the default maximum
        // age used when none is given.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle("LOAD", -1);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A max age of 0 lets the same 25-hour-old file load.
        handle("LOAD", 0);
        last("PLAYLIST_LOADED");

        // With the file gone, LOAD reports NOT_FOUND and records it as the stored status.
        file.delete();
        handle("LOAD", 0);
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.readStatus(app));
    }
}
