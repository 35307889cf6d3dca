/*
 * Tests the stream status fetch against a local HTTP server, the asset tag reader against shadowed
 * metadata, and the time formatter. The recorder appends each callback to calls in arrival order:
 * the StreamStatus, or null, for a result, and "url code" for an error. run starts a task, blocks
 * on get until the background work ends, then idles the main looper so the result callbacks run
 * before the assertions.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private final List<Object> calls = new ArrayList<>();

    private final HtmlFetchTask.StatusCallback recorder = new HtmlFetchTask.StatusCallback() {
        @Override
        public void onResult(StreamStatus result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @After
    public void stopServer() {
        // The time formatting test never starts a server, so the field can still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(boolean withStatusPage) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (withStatusPage) {
            // The returned URL ends in /stream, yet only /7.html is served, so the parse test
            // passes only if the task derives this page from the stream URL.
            server.createContext("/7.html", exchange -> {
                // The comma fields map in order to current listeners 12, status 1, peak 30,
                // maximum 100, unique 9 and bitrate 128. Everything after that, including the
                // comma in "Song, live", is the title.
                byte[] page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void run(AsyncTask<String, ?, ?> task, String arg) throws Exception {
        task.execute(arg).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamServerIsParsed() throws Exception {
        run(new HtmlFetchTask(recorder), serve(true));
        StreamStatus result = (StreamStatus) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getStreamTitle());
    }

    @Test
    public void missingStatusPageReportsItsCodeThenNoResult() throws Exception {
        String url = serve(false);
        run(new HtmlFetchTask(recorder), url);
        // With no page served, the task reports the URL with code -3 first, and then delivers a
        // null result.
        assertEquals(url + " -3", calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void tagsAreReadFromAnAssetFile() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow retriever looks up metadata by data source, so this key is built from the
        // same descriptor, offset 0 and length 64 that the task receives.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        List<TrackDetails> details = new ArrayList<>();
        new AssetMetadataTask(details::add).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sine", details.get(0).title);
        assertEquals("Sox", details.get(0).artist);
        // Only title and artist were registered, so the album comes back null.
        assertNull(details.get(0).album);
    }

    @Test
    public void timesAreFormattedByTheirRange() {
        // -5 is clamped to 0:00. 65999 ms truncates to 65 s, which is 1:05. 3609000 ms is 1 h 0
        // min 9 s, so an hour field is added.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:00:09", TimeFormatter.format(3609000));
    }
}
