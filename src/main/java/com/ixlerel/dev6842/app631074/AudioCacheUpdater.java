/*
 * Records one finished download in a cache file. It takes the map registered with
 * AudioCacheService, or reads the file, or starts an empty map when the file is missing. It then
 * updates the entry and writes the whole file with AudioCacheSaver.write. Like the saver, it runs
 * in the foreground while it works.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file. Replies SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so AudioCacheService sees the update at once;
            // a map read from the file only exists for this write.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, so the first download creates the cache
                    // file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The flag is set first, then the file name (last segment of PATH only), then the
            // status; setStatus notifies the map's listener, which a freshly read map doesn't
            // have.
            map.setFlag(key, true);
            map.setFilePath(key, intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including KEY and PATH, is copied to the reply, so receivers
        // can tell which download was recorded.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
