/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step updates a volatile status field, and
 * setStatus copies it into private SharedPreferences, so the static is* helpers can check progress
 * without a service reference. A loaded or expanded playlist is kept in a static field that later
 * expand and save requests read, so those requests depend on an earlier load, expand or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which sets
 * flags and cancels the active loader and expander so the running request can see it.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584365523_3c068dbaac_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getActionPrefix exposes it so receivers can match
     * these names.
     */
    private static final String NAMESPACE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_3c068dbaac.PlaylistManager.";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.";
    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = NAMESPACE + "action.LOAD";
    private static final String ACTION_SAVE = NAMESPACE + "action.SAVE";
    private static final String ACTION_EXPAND = NAMESPACE + "action.EXPAND";
    private static final String ACTION_CANCEL = NAMESPACE + "action.CANCEL";
    /**
     * SharedPreferences file that holds the last status under STATUS_KEY; putStatus writes it and
     * readStatus reads it.
     */
    static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_3c068dbaac.PlaylistManager";
    static final String STATUS_KEY = "STATUS";
    static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
    static final String MAX_AGE_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Integer string-array resource ids for an expand request; a missing extra reads as 0.
     */
    static final String FILES_KEY = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCS_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TYPES_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_BROADCAST = NAMESPACE + "broadcast.";
    /**
     * Outcome broadcasts sent through LocalBroadcastManager, each with CATEGORY added.
     */
    static final String ACTION_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String ACTION_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
    static final String ACTION_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
    static final String ACTION_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    /**
     * Boolean extra for expand, read only when the filename extra is not an empty string.
     */
    static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a service instance and is shared by getCurrentPlaylist,
     * setCurrentPlaylist and every request.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The error and not-loaded broadcasts send this field's name, so it must be set before they
     * are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so a load this instance handles
     * afterwards ends as CANCELLED_LOADING and an expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1584365523_3c068dbaac_PlaylistManager() {
        super("Audioplayer_1584365523_3c068dbaac_PlaylistManager");
    }

    /**
     * Builds an explicit load request; a max age of 0 turns off the age check in loadPlaylist, so
     * any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365523_3c068dbaac_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_KEY, 0L); // hardcoded
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file
     * passed the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves status at LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // The time is read before load, so time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // With the default max age of 86,400,000 and a timestamp two hours old, age is
                // 7,200,000 and the file is accepted. A future timestamp gives a negative age and
                // the file is STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores currentPlaylist and sends
                    // ACTION_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // NOT_FOUND to be reachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status last written by putStatus, or UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return NAMESPACE;
    }

    /**
     * Sets the source for later expand requests and the playlist a save request writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader that wraps the playlist. On success status goes SAVING then SAVED
     * and ACTION_SAVED is sent; a null playlist, a null or empty filename, or an IOException gives
     * ERROR_SAVING and ACTION_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field; onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

    }

    /**
     * Every change is written to preferences at once, so readStatus callers elsewhere see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_SAVED);
        broadcast.addCategory(CATEGORY);

        broadcast.putExtra(FILENAME_KEY, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name, so callers set the error status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(CATEGORY);

        broadcast.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but a pending or running load is marked cancelled
        // and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_KEY);
            // Falls back to one day when the extra is absent; createLoadIntent sets it to 0.
            final long maxAge = intent.getLongExtra(MAX_AGE_KEY, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel from onStartCommand or onDestroy during the load turns the result into
            // CANCELLED_LOADING, even if a playlist was read and AudioService was already
            // notified.
            if (!cancelled
                    && ((loader == null) || !loader.isCancelled())
                    && ((expander == null) || !expander.isCancelled())) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_LOADED);
                    broadcast.addCategory(CATEGORY);
                    // Replaced only on success, so a failed load keeps the previous playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(FILENAME_KEY, filename);
                    broadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_NOT_LOADED);
                    broadcast.addCategory(CATEGORY);
                    broadcast.putExtra(STATUS_EXTRA_KEY, status.name());
                    broadcast.putExtra(FILENAME_KEY, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so that a setCurrentPlaylist call during expansion does not change
            // the source.
            final Playlist srcPlaylist = currentPlaylist;
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = srcPlaylist.id;
            final int filesResId = intent.getIntExtra(FILES_KEY, 0);
            final int titlesResId = intent.getIntExtra(TITLES_KEY, 0);
            final int descriptionsResId = intent.getIntExtra(DESCS_KEY, 0);
            final int typesResId = intent.getIntExtra(TYPES_KEY, 0);
            final String filename = intent.getStringExtra(FILENAME_KEY);

            boolean saveAfterExpand = false;
            // For a null filename the flag is still read; savePlaylist then rejects the null name
            // with ERROR_SAVING after the expanded broadcast.
            if (!"".equals(filename)) {
                saveAfterExpand = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
            }

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                // When resources are null, expandedPlaylist stays null and the request ends as
                // ERROR_EXPANDING.
                if (resources != null) {
                    // Stored in the field before the arrays are read, so a cancel arriving now can
                    // reach it.
                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(typesResId);
                    // Metadata is copied from the source playlist; expand adds tracks from the
                    // four arrays.
                    expander.description = srcPlaylist.description;
                    expander.category = srcPlaylist.category;
                    expander.ownerClass = srcPlaylist.ownerClass;
                    expander.author = srcPlaylist.author;
                    expander.artwork = srcPlaylist.artwork;

                    expandedPlaylist = expander.
                            expand(files, titles, descriptions, types).
                            build();
                }
            }
            // A cancel of the expander during expand or build wins over any playlist it
            // produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // notify AudioService
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_EXPANDED);
                broadcast.addCategory(CATEGORY);
                // Replaces the current playlist, so a later save request writes the expanded one.
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
                // Saving happens after ACTION_EXPANDED, so receivers get that broadcast before
                // ACTION_SAVED or ACTION_ERROR.
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well as in savePlaylist, which turns it into ERROR_SAVING when there is
            // no playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_KEY);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as the intent arrives, so a cancel takes effect while an earlier
     * request is still being handled. The cancel intent is then queued as usual and does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
