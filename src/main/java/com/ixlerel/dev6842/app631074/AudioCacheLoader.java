/*
 * Runs on the IntentService worker thread. read() parses the tab-separated cache file into a map
 * with the default capacity, and onHandleIntent registers that map with AudioCacheService. The
 * outcome is then reported as a local broadcast whose action ends in the result. AudioCacheUpdater
 * also calls read() directly when no map is registered for a file.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file's
 * name and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * A cache file holds one line per entry, least recently used first:
     * key, state, cached flag, size and file name, separated by tabs.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map is capped at the default cache size while the file is read. If the file holds
        // more lines than that, the earliest lines are evicted as later ones arrive, and with a
        // null MapListener their files are left on disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty file name still produces
                // five fields: "k\tDOWNLOADED\ttrue\t0\t" gives fileName "".
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                // Each line needs five fields, a valid CacheState name and an integer size;
                // otherwise an unchecked exception ends the read and is not caught by
                // onHandleIntent.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
                map.items.put(fields[0], item);
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // CATEGORY_DEFAULT is added, so a receiver's filter has to list that category to match.
        // MERGE_AND_DELETE is passed back unchanged for the receiver to act on.
        Intent reply = new Intent("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
        reply.putExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
