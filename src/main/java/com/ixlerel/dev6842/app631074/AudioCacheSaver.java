/*
 * An IntentService that runs as a foreground service while it writes one registered map. write()
 * is shared with AudioCacheUpdater, and it rewrites the whole file from the map's entries in
 * order, oldest first. After the write, a local broadcast reports the file name and the result.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under a name to the cache file of that name, in
 * AudioCacheLoader's format, and replies SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, so every save writes the full entry list.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            // Iteration runs under the map's lock because, in an access-ordered map, even a get
            // from another thread reorders entries and would break the iteration.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.size + "\t" + item.fileName + "\n");
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        // super queues the intent for onHandleIntent on the worker thread; IntentService stops
        // itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the name, nothing is written and the existing file is
        // left as it is.
        String result = map != null ? "SAVED" : "CANCELLED";
        try {
            if (map != null) write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
