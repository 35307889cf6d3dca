/*
 * Keeps the audio cache map for the current cache file and drives separate services that load and
 * save cache files, download audio into the cache and update other cache files. It talks to those
 * services through start intents and hears back from them through local broadcasts. Clients reach
 * it by binding or by start intents, and both paths end in download, deleteCacheFile, saveCache or
 * startLoad. Those calls start a worker and record what is in flight in loadingFile, savingFile,
 * pendingDownloads and downloadCount. Four receivers match each worker's reply against that state,
 * update the current map and re-broadcast the outcome under AudioCache actions. A static registry
 * keeps maps by file name, and startSave and setCurrentFile register a map there before they start
 * a worker.
 */
package com.ixlerel.dev6842.app631074;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients. Each API method acts on currentCache, and once
 * onDestroy has set it to null they return neutral values or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Broadcasts through this manager stay inside the process. It is used both to receive worker
     * replies and to publish the AudioCache results.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the file currentCache belongs to. While it is empty the map is unnamed, and
     * switchCacheFile merges that map into the first file switched to.
     */
    private String currentFile        = "";
    /**
     * Loaded once the save in flight reports back; startLoad and a matching LOADED reply clear it.
     */
    private String pendingFile        = "";
    /**
     * Name of the save in flight, which is null until onCreate sets it to empty. startSave refuses
     * a second save of the same name, and only saver replies carrying this name are handled.
     */
    private String savingFile;
    /**
     * Name of the load in flight. startLoad drops a repeat request for it, and loader replies are
     * matched against it.
     */
    private String loadingFile;

    /**
     * Registered in onCreate and unregistered in onDestroy; a null field means the receiver is not
     * registered.
     */
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver    downloaderReceiver;

    /**
     * Receives delete results from the maps and reports them as DELETED or ERROR broadcasts,
     * sending from and to as FROM_URI and TO_PATH, the same extras deleteCacheFile uses.
     */
    private AudioCacheMap.MapListener mapListener   = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set here, but
     * cacheListener is declared further down and is still null; onCreate attaches it.
     */
    private AudioCacheMap             currentCache  = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Optional extra listener; cacheListener forwards each status change to it after broadcasting.
     */
    private AudioCacheListener        listener;

    /**
     * Wall-clock millis of the last status change and of the start of the last confirmed save.
     * saveStartTime is the start of the save in flight.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Counts downloads that raised the foreground notification and have not yet reported a result.
     * When it drops to zero, a save is started and the notification is removed.
     */
    private int downloadCount;

    /**
     * Size passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises downloadCount, but all downloads share one notification id. So
     * startForeground only replaces the notification, and the count alone decides when
     * stopForeground runs.
     */
    private void startForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide, created on the first put, and it outlives any service instance. It is public
     * through the static methods, so any class in the process can register or look up maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry, and a put under a name already present replaces the earlier
     * map.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are never registered.
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been put, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a per-file flag that loadIfNotFound reads to skip merge loads for that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        // Private preferences file; the key prefix keeps each file's flag separate, e.g. file a is
        // stored under key notfound_a.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // loadIfNotFound sees the flag right away.
        editor.apply();
    }

    @Override
    public void onCreate(){
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // download and deleteCacheFile check NetworkChecker.isAvailable, which is given the
        // application context here, so neither should run before onCreate.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. The id audio_cache must match the channel id used by the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or AudioCacheMap.EMPTY. The status listener is attached here
        // because it was still null when the field initializer ran.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentCache.listener = cacheListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance never registers it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The save guard is reset together with registration, so no stale name blocks
            // startSave.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy(){
        // Receivers are removed first, so no worker reply arrives while the map is being detached
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged lets the final save run even if a save of
            // currentFile is still in flight. Its reply is never received, so lastSaveTime stays
            // unchanged.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay in the static registry after this service ends, so both listeners are
        // cleared to stop it calling back into the destroyed service. The getters below then see
        // null.
        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        // START only brings the service up, and SET_ITEM likewise does nothing in this method.
        if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.SAVE_CACHE")) {

            // A missing name falls back to currentFile. If both are empty, startSave later drops
            // the request.
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // ONLY_IF_CHANGED saves only when a status change is newer than the last confirmed
            // save. The map written is always currentCache, under whichever name was chosen.
            if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangesSinceSave()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // startLoad drops a request for the file that is already loading.
            startLoad(filename);

        } else if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD")) {

            // Takes the same parameters as download; a missing FROM_URI makes download return
            // false without any effect.
            String from_uri          = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
            boolean overwrite        = intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.OVERWRITE", false);
            boolean autoplay         = intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT");

            download(from_uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE")) {

            String from_uri = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
            // The boolean result of deleteCacheFile is not used here; outcomes reach clients as
            // broadcasts.
            deleteCacheFile(from_uri);

        }
        return Service.START_NOT_STICKY;
    }

    /*package*/ void startLoad(String filename) {
        // Starts AudioCacheLoader and records the name in loadingFile. The loader's reply to
        // AudioCacheLoaderReceiver clears it, and a request for the same name before then is
        // dropped.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;

        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);

        loadingFile = filename;
        startService(loadIntent);
        // A load that was waiting for a save has now been started.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Switches to the map registered under filename. Without one, an empty map is registered and
     * a load is started, and the loader's LOADED reply calls back here with merge true. With
     * merge, the previous map's entries are copied into the registered map unless both are the
     * same object.
     */
    private void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // Only the registered-map branch merges. A fresh map starts empty, and the map that was
        // current is not copied into it.
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentCache.listener = cacheListener;
            // Registered before the load starts, so the name already resolves while loading, and
            // the LOADED reply finds at least this map under it.
            putCacheMap(filename, currentCache);
            startLoad(filename);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.listener = cacheListener;
            // Example: switching from an unnamed map holding item x to a registered map for file a
            // copies x into a's map, which then becomes current.
            if (merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // Set in both branches, so the name is current even while its load is still running.
        currentFile = filename;
    }

    /**
     * Tells clients that download skipped the transfer because the file is already on disk.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void switchCacheFile(String filename) {
        // filename must not be null. Switching to the file that is already current does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // A named current map is registered and saved under its own name before the
                // switch. Example: switching from a to b saves a, then looks up or loads b.
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, currentCache);
                    saveCache(currentFile);
                } else {
                    // An unnamed map has no file to go to, so its entries are merged into the
                    // target instead.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Reached after saving the old file, or when there is no current map at all.
            setCurrentFile(filename, false);
        }
    }

    // Saves the current cache to the given cache file
    /*package*/ void saveCache(String file) {
        startSave(file, currentCache);
    }

    /**
     * Attached to every map made current here. Each status change stamps lastChangeTime, which
     * hasChangesSinceSave compares, and is then broadcast as STATUS_CHANGE carrying the state's
     * enum name.
     */
    private AudioCacheListener cacheListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String id, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILE", id);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    };

    /**
     * Both are wall-clock millis. E.g. a change at 5000 after a confirmed save started at 4000
     * gives true. A change in the same millisecond as the save's start is not counted.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves currentCache under currentFile. startSave drops the request when currentFile is empty
     * or a save of it is already in flight.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSave(currentFile, currentCache);
        }
    }

    private void startSave(final String file, AudioCacheMap cache) {
        // Returns silently on an empty name, a missing map, or a save of the same name already in
        // flight. A save of a different name still starts, and savingFile then holds the newer
        // name, so only that save's reply is handled.
        if (file == null || file.length() <= 0) return;
        if (cache == null) return;
        if (file.equals(savingFile)) return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the same name that goes to the saver, so getCacheMap(file)
        // returns it.
        putCacheMap(file, cache);
        saveIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", file);

        savingFile = file;
        // Copied into lastSaveTime only when SAVED arrives for this name.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and above and startService below
        // that.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    private NotificationManager     notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Returns downloading notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the content text and progress set by one update stay on the
        // builder for the next build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ids that have a download started, or reported as downloading, and no result yet. The set is
     * replaced by null when it empties, so every reader checks for null.
     */
    private Set<String> pendingDownloads;

    private void addPending(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /*package*/ boolean isPending(String id) {
        // A null id is never pending.
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    @Override
    public void setItemFlag(String id, boolean isDownloaded) {
        // The item setters forward to the current map and do nothing once onDestroy has cleared
        // it.
        if (currentCache != null) {
            currentCache.setFlag(id, isDownloaded);
        }
    }

    @Override
    public void setItemStatus(String id, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(id, status);
        }
    }

    @Override
    public void setItemSizeAndStatus(String id, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(id, size, status);
        }
    }

    @Override
    public void setItemSize(String id, int size) {
        if (currentCache != null) {
            currentCache.setSize(id, size);
        }
    }

    @Override
    public boolean startDownload(String id) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(id, false, false, null);
    }

    /**
     * Returns true when the download is started, is already pending, or is already on disk.
     * Returns false for a missing id, no map or no network.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for an id still pending reports success without starting another
        // transfer.
        if (isPending(from)) return true;

        if (currentCache == null || from == null || from.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            // if overwrite isn't set then check if the file already exists
            // in cache and skip downloading if needed
            if (currentCache.isCached(from)) {
                String to = currentCache.getFilePath(from);
                File file = new File(to);
                // A cached entry whose file has gone from disk falls through and is downloaded
                // again.
                if (file.exists()) {
                    currentCache.setStatus(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }
        }

        // Checked after the cache lookup, so a file already on disk is still served while offline.
        if (!NetworkChecker.isAvailable())
            return false;

        // Runs after the id, cache, already-cached and network checks, so downloadCount is raised
        // only for a download that is started and later lowered by its result.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it on; cancelDownload
        // acts only in QUEUED or DOWNLOADING.
        currentCache.setStatus(from, CacheItem.CacheState.QUEUED);

        // make sure the cache directory exists
        File file = new File(currentCache.getCacheDirectory());
        file.mkdirs();
        // A fresh path is taken each time, even when overwrite is set for an item that already had
        // one. The map stores it before it is sent as TO_PATH.
        String path = currentCache.newFilePath(from);
        currentCache.setFilePath(from, path);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", from);
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", currentCache.getFilePath(from));
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", autoplay);
        // Names the cache file the download belongs to; FileDownloaderReceiver compares it with
        // currentFile to tell whether the result is for the current map.
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is always sent as false. The overwrite argument only decides whether the
        // on-disk check above is skipped.
        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.OVERWRITE", false);

        // reject HTML responses
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.ixlerel.dev6842.app631074.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);
        // Added after the downloader is started. Until the result arrives, isPending makes repeat
        // requests return early.
        addPending(from);
        return true;
    }

    @Override
    public void cancelDownload(String id) {
        // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the
        // downloader's CANCELLED broadcast, which settles the count and the pending set.
        if (currentCache == null) return;

        if (id == null || id.length() <= 0) return;

        CacheItem.CacheState status = currentCache.getStatus(id);
        if (status == CacheItem.CacheState.QUEUED       ||
            status == CacheItem.CacheState.DOWNLOADING  ) {

            Intent cancelIntent = new Intent("com.ixlerel.dev6842.app631074.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", id);
            cancelIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(cancelIntent);
        }
    }

    @Override
    public String getCacheDirectory() {
        // Empty once the map is gone.
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }

    /**
     * Starts a merge load unless the file is current or flagged by markNotFound. The result arrives
     * in AudioCacheLoaderReceiver with MERGE_AND_DELETE set. filename must not be null.
     */
    @Override
    public void loadIfNotFound(final String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }

            // A load for the current file is never merged into itself. Nothing guards against
            // repeated calls, so each call starts another loader run.
            if (!notfound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
                loadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    @Override
    public boolean deleteCacheFile(final String id) {
        // Returns false unless there is a map, a non-empty id, an available network and a cached
        // item. Otherwise it returns true, including for a cached item with no path, where nothing
        // is done.
        if (currentCache != null
        &&  id != null && id.length() > 0
        &&  NetworkChecker.isAvailable()
        &&  currentCache.isCached(id)) {
            final String path = currentCache.getFilePath(id);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs as an async task. Its callback resets the item and broadcasts
                    // DELETED, or sends an error message naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(id, false);
                                currentCache.setStatus(id, CacheItem.CacheState.READY);
                                broadcastDeleted(id, path);
                            } else {
                                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file already gone from disk is treated as deleted, without a broadcast.
                    currentCache.setFlag(id, false);
                    currentCache.setStatus(id, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String id) {
        // Neutral values once currentCache is null: an empty item, false or an empty string.
        return currentCache != null ? currentCache.getItem(id) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String id) {
        return currentCache != null && currentCache.contains(id);
    }

    @Override
    public boolean isCached(String id) {
        return currentCache != null && currentCache.isCached(id);
    }

    @Override
    public String getFilePath(String id) {
        return currentCache != null ? currentCache.getFilePath(id) : "";
    }

    @Override
    public String getFileName(String id) {
        return currentCache != null ? currentCache.getFileName(id) : "";
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    /**
     * The downloader's action strings are distinct, so each intent runs at most one of the chained
     * branches even though they use plain ifs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the same file was current. After a switch,
            // a late result carries the old name and is checked against the current map instead.
            final boolean is_current_cache = filename != null && filename.equals(currentFile);

            if ("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                String to   = null;
                if (from == null || from.length() <= 0) return;
                // Acts only for the current file or for an item the current map holds; any other
                // item is ignored here.
                if (is_current_cache || currentCache.contains(from)) {
                    to = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH");
                    currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    // Also tracks downloads the set does not hold yet; re-adding an id already
                    // pending has no effect.
                    addPending(from);
                    Intent downloading = new Intent();
                    downloading.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", from);
                    downloading.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloading);
                }

            } if ("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                String to   = null;
                boolean is_from_pending = false;
                if (from == null || from.length() <= 0) return;
                if (is_current_cache || currentCache.contains(from)) {
                    to = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH");
                    // A flag set to true marks the item as downloaded; deleteCacheFile sets it
                    // back to false.
                    currentCache.setFlag(from, true);
                    currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false)) {
                        //autoplay requested
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing on this
                            }
                        }
                    }
                    // A result for the current file always counts against downloadCount; a result
                    // for another file counts only if its id is pending here.
                    if (is_current_cache) {
                        is_from_pending = true;
                    } else {
                        is_from_pending = isPending(from);
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    if (is_from_pending) {
                        // Example: two downloads raise the count to 2. The first result leaves 1
                        // and the notification stays; the second reaches 0, saves the map and
                        // removes the notification. A result for a download counted by an earlier
                        // instance would take 0 to -1, which is clamped back to 0.
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Results for the current file stop here. Others continue to the updater even when
                // the current map also held the item.
                if (is_current_cache) return;
                // the download belongs to another cache file: let the updater record it there
                to = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH");
                // The updater needs the cache file name, the id and the path; without all three,
                // nothing is forwarded.
                if (filename == null || filename.isEmpty() || from == null || from.isEmpty() || to == null || to.isEmpty()) {
                    return;
                }
                Intent updateIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                // All downloader extras are copied first, then the cache file name, KEY and PATH
                // are set for the updater.
                updateIntent.putExtras(intent.getExtras());
                updateIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("com.ixlerel.dev6842.app631074.extra.KEY", from);
                updateIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PATH", to);
                // The reply arrives in AudioCacheUpdaterReceiver.
                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

            } if ("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                String to   = null;
                if (from == null || from.length() <= 0) return;
                if (is_current_cache || currentCache.contains(from)) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev6842.app631074.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev6842.app631074.extra.TOTAL_BYTES", 0);
                    to = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH");
                    // Example: TO_PATH /x/cache/a.mp3 shows a.mp3. A path with only backslashes is
                    // split on the last one, and a path with no separator is shown whole.
                    String filename_only = "";
                    if (to != null) {
                        int idx = to.lastIndexOf('/');
                        if (idx < 0) idx = to.lastIndexOf('\\');
                        if (idx >= 0) {
                            filename_only = to.substring(idx + 1);
                        } else {
                            filename_only = to;
                        }
                    }
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place; both byte counts are cast to int.
                    Notification notification = getNotificationBuilder().setContentText(filename_only).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } if ("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                boolean is_from_pending = false;
                if (from == null || from.length() <= 0) return;
                if (is_current_cache || currentCache.contains(from)) {
                    // The message, when present, is passed on as ERROR_MESSAGE with the id as
                    // FILE; otherwise the generic error is sent.
                    currentCache.setStatus(from, CacheItem.CacheState.ERROR);
                    String error_message = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                    if (error_message != null && error_message.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE", error_message);
                        error_intent.putExtra("com.ixlerel.dev6842.app631074.extra.FILE", from);
                        localBroadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }

                    if (is_current_cache) {
                        is_from_pending = true;
                    } else {
                        is_from_pending = isPending(from);
                    }

                    if (is_from_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } if ("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                boolean is_from_pending = false;
                if (from == null || from.length() <= 0) return;
                if (is_current_cache || currentCache.contains(from)) {
                    // A cancelled download settles the pending set and the count the same way as
                    // an error.
                    currentCache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    if (is_current_cache) {
                        is_from_pending = true;
                    } else {
                        is_from_pending = isPending(from);
                    }

                    if (is_from_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Each branch handles only the save recorded in savingFile, clears it and then starts any load
     * queued in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                // A reply for another name, such as a save superseded by a newer startSave, is
                // ignored.
                if (filename == null || !filename.equals(savingFile)) return;
                // Stamped with the time the save started, so hasChangesSinceSave still counts a
                // status change made while the save was in flight.
                lastSaveTime = saveStartTime;
                Intent saved = new Intent();
                saved.setAction("com.ixlerel.dev6842.app631074.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.ixlerel.dev6842.app631074.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(saved);
                savingFile = "";
                // pendingFile is loaded only after the save has reported back, so that load never
                // starts while the save is running.
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }

            } if ("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }

            } if ("com.ixlerel.dev6842.app631074.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                // lastSaveTime is not moved, so hasChangesSinceSave stays true and the next
                // saveIfChanged tries again.
                broadcastError();
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }

            }
        }
    }

    /**
     * Merge loads started by loadIfNotFound are told apart by MERGE_AND_DELETE, and they never
     * read or clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                // Example: with b current, loadIfNotFound(a) loads a. Here a's map receives b's
                // entries, becomes current and is registered as b, and file a is deleted and
                // flagged.
                if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", false)) {
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        boolean merged = false;
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        // Without a map registered under the name there is nothing to merge, and
                        // no LOADED broadcast follows.
                        if (cacheMap == null) {
                            // do nothing
                        } else {
                            cacheMap.mapListener = mapListener;
                            cacheMap.listener = cacheListener;
                            if (cacheMap != currentCache && currentCache != null) {
                                // The current map's entries go into the loaded map, which then
                                // becomes current and is registered under currentFile, so the
                                // merged result is saved under the current name.
                                cacheMap.mergeFrom(currentCache);
                            }
                            currentCache = cacheMap;
                            putCacheMap(currentFile, currentCache);
                            // The source file in the app's files directory is deleted and flagged,
                            // so loadIfNotFound skips it from now on, and its registry entry is
                            // dropped.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                        if (merged) {
                            // Marks a change so the next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    return;
                }

                // A normal load applies only while its file is still current. setCurrentFile with
                // merge true folds entries set during the load into the loaded map.
                if (filename.equals(currentFile)) {
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // Stamped so the freshly loaded map counts as changed for saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }

            } if ("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastCancelled(filename);
                loadingFile = "";

            } if ("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                // A merge source that does not exist is flagged so it is not requested again;
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";

            } if ("com.ixlerel.dev6842.app631074.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FILENAME");
                // A failed merge load sets no flag, so a later loadIfNotFound may try it again.
                if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";

            }
        }
    }

    /**
     * Handles updater replies for downloads that finished into another cache file. Only ids still
     * pending here settle downloadCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key  = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.PATH");
                    // Autoplay fires here for results routed through the updater.
                    if (intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false)) {
                        //autoplay requested
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing on this
                            }
                        }
                    }

                    // A pending id is removed and counted down like a DOWNLOADED result;
                    // DOWNLOADED is broadcast either way.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } if ("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Cancel and error replies send no broadcast; they only settle the pending set and
                // the count for ids still pending.
                String key  = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } if ("com.ixlerel.dev6842.app631074.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key  = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }
}
