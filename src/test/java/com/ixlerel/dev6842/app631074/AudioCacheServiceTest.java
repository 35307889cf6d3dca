/*
 * Robolectric tests that drive AudioCacheService through started intents and its in-process binder
 * (AudioCacheApi). A local HttpServer serves a song, an HTML page, and a slow song that blocks
 * partway through. A receiver records every local broadcast from the cache, downloader, loader and
 * updater. await alternates idling the main looper with runNext, which hands queued
 * started-service intents to their controllers, until the wanted action shows up. The tests then
 * check broadcasts, api state and files in app storage.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache jobs through AudioCacheService's intents and binder. Every service the app starts is
 * taken from ShadowApplication and run as the system would; downloads come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.ixlerel.dev6842.app631074.";
    private static final int MIB = 1024 * 1024;
    /**
     * Just over 2 MiB, so the 1 KiB serve loop ends with a 100-byte write.
     */
    private static final int SONG_LENGTH = 2 * MIB + 100;

    /**
     * The slow handler waits on this latch; tearDown counts it down so the server thread ends even
     * when a test fails.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every recorded broadcast, in arrival order; tests clear it so they count only the broadcasts
     * that come after.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Controllers built by runNext, destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cache;
    /**
     * Kept so that later intents for FileDownloader reach the instance whose download is running,
     * instead of a new one.
     */
    private ServiceController<?> downloader;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and base is built from the port actually bound. Paths with no
        // context, such as /missing.ogg, get the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.ogg", exchange -> serve(exchange, "audio/ogg", SONG_LENGTH, false));
        server.createContext("/page.html", exchange -> serve(exchange, "text/html", 100, false));
        // 5 MiB and paused partway through, so a download is still running when the test cancels
        // it.
        server.createContext("/slow.ogg", exchange -> serve(exchange, "audio/ogg", 5 * MIB, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "LOADED", "DOWNLOADED", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "DOWNLOADING"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An intent with categories matches only a filter that lists all of them, so DEFAULT is
        // added to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The registry is static: a new process starts with none of the earlier tests' maps.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        startCacheService();
    }

    @After
    public void tearDown() {
        // Releases the blocked handler before the server stops and the services are destroyed.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Creates the service and binds to it, as a screen's cacheConnection does. */
    @SuppressWarnings("unchecked")
    private void startCacheService() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The bound service is used as AudioCacheApi; because the controller keeps the service
        // reachable, the weak reference stays set.
        api = ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent())).serviceRef.get();
    }

    private void serve(HttpExchange exchange, String type, int length, boolean pauseAfterFirstChunk) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent as Content-Length, so the client knows the full size in
        // advance.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] block = new byte[1024];
            for (int sent = 0; sent < length; sent += block.length) {
                out.write(block, 0, Math.min(block.length, length - sent));
                // The block starting at 2 MiB is written and flushed, so the client holds 2 MiB
                // plus 1 KiB before the handler waits on release for up to 20 s.
                if (pauseAfterFirstChunk && sent == 2 * MIB) {
                    out.flush();
                    release.await(20, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is rethrown as IOException to fit the handler's signature.
            throw new IOException(e);
        }
    }

    private Intent cacheAction(String action) {
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /** Hands the next started service intent to its service; false when there is none. */
    @SuppressWarnings("unchecked")
    private boolean runNext() throws ClassNotFoundException {
        // Takes the next intent off the shadow's queue of started services.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) return false;
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
        // Every cache intent goes to the one bound controller, so api and the started commands
        // share the same service state.
        if (type == AudioCacheService.class) {
            cache.withIntent(next).startCommand(0, 1);
        } else if (type == FileDownloader.class && next.getAction() != null) {
            downloader.withIntent(next).startCommand(0, 2);
        } else {
            ServiceController<?> service = Robolectric.buildService(type, next).create().startCommand(0, 1);
            services.add(service);
            if (type == FileDownloader.class) downloader = service;
        }
        return true;
    }

    /** Runs the started services and the main looper until a broadcast of the action arrives. */
    private Intent await(String action) throws Exception {
        // Up to 1000 rounds with 10 ms sleeps when nothing is queued, which is roughly 10 s before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            if (!runNext()) Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * A null status counts every broadcast of the action.
     */
    private int count(String action, String status) {
        int n = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())
                    && (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS")))) n++;
        }
        return n;
    }

    private String readCacheFile(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndSavesTheCacheFile() throws Exception {
        // Names the file that a later SAVED broadcast refers to.
        api.switchCacheFile("audio_cache.dat");
        String uri = base + "/song.ogg";
        app.startService(download(uri));

        Intent downloaded = await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // A single download of the 2 MiB+100 song is expected to give exactly one DOWNLOADING and
        // one PROGRESS broadcast.
        assertEquals(1, count(P + "AudioCache.broadcast.DOWNLOADING", null));
        assertEquals(1, count(P + "FileDownloader.broadcast.PROGRESS", null));
        assertEquals(SONG_LENGTH, new File(path).length());
        assertEquals(path, api.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getCacheItem(uri).state);
        assertTrue(api.isCached(uri));

        // The last download ending saves the cache file.
        assertEquals("audio_cache.dat", await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // A saved line has tab-separated fields: uri, state name, flag, a number, and the cached
        // file's name, ending with a newline.
        assertTrue(readCacheFile("audio_cache.dat").contains(uri + "\tDOWNLOADED\ttrue\t0\t" + new File(path).getName() + "\n"));
    }

    @Test
    public void secondDownloadOfTheSameUrlIsAlreadyInCache() throws Exception {
        String uri = base + "/song.ogg";
        app.startService(download(uri));
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        app.startService(download(uri));
        Intent again = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        // Nothing is queued, so no downloader was started for the repeat request.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, api.getCacheItem(uri).state);
        // No download was started, so the download notification stays removed.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportTheErrorAndLeaveNoFile() throws Exception {
        // A 404 and a text/html body must both end as ERROR for their uri.
        for (String uri : new String[] {base + "/missing.ogg", base + "/page.html"}) {
            received.clear();
            app.startService(download(uri));
            Intent error = await(P + "AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(uri).state);
        }
        // Neither failure leaves a partial file in the cache directory.
        assertEquals(0, new File(api.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsTheRunningDownloadOnce() throws Exception {
        String uri = base + "/slow.ogg";
        app.startService(download(uri));
        // PROGRESS arrives while the handler is blocked at 2 MiB, so the partial file already
        // exists.
        await(P + "FileDownloader.broadcast.PROGRESS");
        String path = api.getFilePath(uri);
        assertTrue(new File(path).exists());

        api.cancelDownload(uri);
        // Delivers the cancel intent to the running downloader.
        assertTrue(runNext());
        // The downloader stopped itself, so the system destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        services.remove(downloader);
        // Releasing the handler lets the blocked read return, so the worker thread can finish; the
        // join waits up to 20 s for it.
        release.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) thread.join(20000);
        }
        // Delivers the broadcasts the worker posted before it ended.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count(P + "FileDownloader.broadcast.CANCELLED", null));
        assertEquals(1, count(P + "AudioCache.broadcast.STATUS_CHANGE", "CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, api.getCacheItem(uri).state);
        // The partial file is deleted on cancel.
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelWithNoRunningDownloadReportsNothing() throws Exception {
        String uri = base + "/song.ogg";
        api.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        // Built by hand, so runNext routes the cancel into it even though nothing is downloading.
        downloader = Robolectric.buildService(FileDownloader.class).create();
        services.add(downloader);
        api.cancelDownload(uri);
        assertTrue(runNext());
        // Polls for up to about 10 s until the downloader has stopped itself.
        for (int i = 0; i < 1000 && !shadowOf(downloader.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(P + "AudioCache.broadcast.ERROR", null));
        // Without a running download, the QUEUED state is left as it was and no ERROR is sent.
        assertEquals(CacheItem.CacheState.QUEUED, api.getCacheItem(uri).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/song.ogg";
        app.startService(download(uri));
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        app.startService(cacheAction("DELETE").putExtra(P + "extra.FROM_URI", uri));
        Intent deleted = await(P + "AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri));
    }

    @Test
    public void leastRecentEntryPastTheCapacityIsEvictedWithItsFile() throws Exception {
        String uri = base + "/song.ogg";
        app.startService(download(uri));
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // Adding getDefaultCacheSize new entries pushes the downloaded uri past the capacity as
        // the least recent entry.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemStatus(base + "/" + i, CacheItem.CacheState.NONE);
        }
        assertEquals(uri, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(uri));
    }

    @Test
    public void savedCacheIsLoadedAgain() throws Exception {
        api.switchCacheFile("audio_cache.dat");
        String uri = base + "/song.ogg";
        api.setItemFlag(uri, true);
        // Non-default values, so the reload below can only pass if they really came from the file.
        api.setItemSizeAndStatus(uri, 1234, CacheItem.CacheState.PAUSED);
        app.startService(cacheAction("SAVE_CACHE"));
        await(P + "AudioCache.broadcast.SAVED");

        // A new process: no map registered, a new service.
        cache.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCacheService();
        // LOAD_CACHE registers the file's map, and the switch after LOADED makes it current.
        app.startService(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        await(P + "AudioCacheLoader.broadcast.LOADED");
        api.switchCacheFile("audio_cache.dat");

        CacheItem item = api.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(1234, item.size);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void oldScreenCacheFileIsMergedOnce() throws Exception {
        // An old per-screen cache file, written directly in the tab-separated line format.
        String old = "Audioplayer_1584365522_d09b0ebcdb_cache.dat";
        String oldUri = base + "/old.ogg";
        Files.write(app.getFileStreamPath(old).toPath(), (oldUri + "\tDOWNLOADED\ttrue\t10\told.ogg\n").getBytes(StandardCharsets.UTF_8));
        api.switchCacheFile("audio_cache.dat");
        String uri = base + "/song.ogg";
        // An entry already in the current map, which the merge must keep as it is.
        api.setItemStatus(uri, CacheItem.CacheState.QUEUED);

        api.loadIfNotFound(old);
        // Clearing after the call is safe because the loader's intent is only queued and not yet
        // run.
        received.clear();
        assertEquals(old, await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.isCached(oldUri));
        assertEquals(CacheItem.CacheState.QUEUED, api.getCacheItem(uri).state);
        // The old file is removed asynchronously, so the test polls for up to about 10 s.
        for (int i = 0; i < 1000 && app.getFileStreamPath(old).exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath(old).exists());

        api.loadIfNotFound(old);
        // The file is gone, so a second call queues nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        api.switchCacheFile("a.dat");
        String uri = base + "/song.ogg";
        app.startService(download(uri));
        assertTrue(runNext()); // the loader of a.dat
        assertTrue(runNext()); // the download request, which starts the downloader
        // Switching away while the download runs leaves a.dat with no current map.
        api.switchCacheFile("b.dat");

        // The updater writes the finished entry to a.dat and reports the uri as KEY.
        Intent saved = await(P + "AudioCacheUpdater.broadcast.SAVED");
        assertEquals(uri, saved.getStringExtra(P + "extra.KEY"));
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(readCacheFile("a.dat").contains(uri + "\tDOWNLOADED\ttrue\t0\t" + new File(path).getName() + "\n"));
        // The current map, b.dat's, records no download for the uri.
        assertFalse(api.isDownloaded(uri));
    }
}
