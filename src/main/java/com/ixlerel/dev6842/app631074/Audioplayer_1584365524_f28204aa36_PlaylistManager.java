/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. onHandleIntent picks the path from the
 * intent action, and loadPlaylist, doExpand and savePlaylist do the work. Every result goes
 * through updateStatus, which sets the volatile status field and also persists the same value in
 * SharedPreferences, so the static is* helpers can read it from any component. A finished playlist
 * is kept in a static field that callers reach through getCurrentPlaylist. Cancel requests skip
 * the queue: onStartCommand, on the main thread, sets the cancelled flag and marks the live loader
 * or expander while work continues on the worker thread.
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

public class Audioplayer_1584365524_f28204aa36_PlaylistManager extends IntentService {
    // ACTIONS
    private static final String ACTION_LOAD = Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "action.LOAD";
    /**
     * All action names start with getPackagePrefix(). LOAD, EXPAND and SAVE are handled in
     * onHandleIntent. CANCEL is acted on in onStartCommand and does nothing once it reaches the
     * worker queue.
     */
    private static final String ACTION_EXPAND = Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "action.CANCEL";

    // PARAMS
    private static final String EXTRA_FILENAME = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a fixed literal prefix rather than getPackagePrefix(), so senders and
     * receivers need these constants rather than names built from the prefix.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";

    // BROADCASTS
    private static final String BROADCAST_PLAYLIST_LOADED =
        Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Each broadcast carries CATEGORY_DEFAULT and is delivered only to receivers registered with
     * this process's LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix() + "broadcast.ERROR";

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance. This class
     * calls setCurrentPlaylist only after a load or expand that was not cancelled and produced a
     * playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing resets it, so it affects every later request that this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader and expander of the work in progress, so onStartCommand and onDestroy on
     * the main thread can cancel them. savePlaylist also reuses loader for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by updateStatus. onDestroy reads it so that it
     * does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Preferences file that holds the persisted status under the key STATUS. updateStatus writes
     * it and readStatus reads it.
     */
    private static final String STATUS_PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager";

    /**
     * Create an audio playlist loading request.
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String inputFilename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra would instead get the one-day default in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365524_f28204aa36_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, inputFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from the backing store.
     *
     * @param inFileName    playlist file name
     * @param maxAgeMillis  max save age (in milliseconds);
     *                      zero (or negative) value disables age checking
     * @return  a Playlist object generated from the internal storage file.
     *          If there is a problem loading the playlist, a null is returned.
     */
    private Playlist loadPlaylist(final String inFileName, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        // Assigned before the load starts, so a concurrent cancel or onDestroy can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();

        try {
            // now is taken before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, inFileName);

            // A failed or cancelled load returns null and leaves the status as the caller set
            // it.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // we exclude failed or cancelled loads from age testing
                long age = now - loader.timestamp;
                // if they asked for an age check, be sure age is acceptable
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Example: with a one-day limit (86400000 ms), a save 90000000 ms old is
                    // STALE. A loader.timestamp later than now gives a negative age and is also
                    // STALE.
                    updateStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // now build our playlist
                newPlaylist = loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                // register this new playlist with the audio service that will use it
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch (FileNotFoundException notFound) {
            // A missing file maps to NOT_FOUND and other IO errors map to ERROR_LOADING. The catch
            // order matters because FileNotFoundException is a subclass of IOException.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Get the current playlist.
     * @return the current playlist, or null if one doesn't exist yet.
     * @see Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     * @see Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when the preferences file or the STATUS key is absent. Otherwise the stored
     * name is mapped back with valueOf, which throws IllegalArgumentException for a name that is
     * not in PlaylistStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                String statusText = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted status, not the status field, so they report the last value
     * any service instance wrote, whether or not one is running now.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the prefix used for this service's action and broadcast names.
     *
     * @return  the package prefix
     */
    public static String getPackagePrefix() {
        // Ends with a dot, so the constants can append names such as action.LOAD directly.
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path in onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Audioplayer_1584365524_f28204aa36_PlaylistManager() {
        super("Audioplayer_1584365524_f28204aa36_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding in progress,
        // but not while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Loading is cancelled by setting the loader's state directly. The SAVING guard
            // matters because savePlaylist puts its save loader in this same field. The expander
            // below is cancelled whatever the status is.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    /**
     * Runs on the service's worker thread.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set and persisted before the file name is checked, so
                // isLoadingOrExpanding is true from this point on.
                updateStatus(PlaylistStatus.LOADING);
                final String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a save older than one day (DateUtils.DAY_IN_MILLIS) counts as
                // STALE. createLoadIntent always passes 0, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // start loading of the playlist
                if (strFileName != null && !"".equals(strFileName)) {
                    Playlist loaded = loadPlaylist(strFileName, maxAgeMillis);
                    // Cancellation is checked after loading even when a playlist came back. A
                    // cancel that lands mid-load therefore discards the result, reports
                    // CANCELLED_LOADING and leaves the current playlist unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        // nothing was cancelled
                        if (loaded != null) {
                            // broadcast that we are done
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            Audioplayer_1584365524_f28204aa36_PlaylistManager.setCurrentPlaylist(loaded);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, strFileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            // let other parts of the app know we couldn't load a playlist
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING for a failed load.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, strFileName);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // loading was cancelled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFileName, null);
                    }
                } else {
                    // Reached for a null or empty file name, in which case no load is attempted.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load must have succeeded
                // first. If there is no current playlist, the result is ERROR_EXPANDING with
                // neither a file name nor an id.
                Playlist playlistToExpand = Audioplayer_1584365524_f28204aa36_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    // The id is captured before expansion, so the error broadcasts name the
                    // playlist that was requested.
                    String origPlaylistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving. A null name still reads the extra, and
                    // if that is true, savePlaylist reports ERROR_SAVING.
                    final boolean bSaveAfterExpanding = ("".equals(strFileName))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist = doExpand(playlistToExpand, titlesResId,
                            descriptionsResId, trackTypesResId, filesResId);
                    // doExpand has already reported a cancel that came before it ran.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) return;
                    // A cancel that arrives after doExpand has created the expander is caught
                    // here, and any expanded playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        // expansion cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // everything was done successfully
                        updateStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know about the expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast that we are done
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the playlist is stored before the broadcast is sent.
                        Audioplayer_1584365524_f28204aa36_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);

                        // now save...
                        if (bSaveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING,
                            // after the expanded broadcast has already gone out.
                            savePlaylist(expandedPlaylist, strFileName);
                        }
                    } else {
                        // error broadcast that the expand operation failed
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as in savePlaylist, so the status changes even when
                // savePlaylist rejects its input. With no current playlist, the result is
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audioplayer_1584365524_f28204aa36_PlaylistManager.getCurrentPlaylist();
                final String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, strFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent waits in the worker
        // queue, so a cancel can reach a request that is already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop. onDestroy then cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String inFileName) {
        // if we have definitions to work with then
        if (playlist != null && inFileName != null && !"".equals(inFileName)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, inFileName);
                // SAVED is persisted before the broadcast, so a receiver that reads the status
                // sees it.
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(inFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(inFileName, null);
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // The field and the preference are always written together. commit writes to storage
        // synchronously on the calling worker thread.
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String inFileName) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, inFileName);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void broadcastError(final String inFileName, final String origPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All errors share one action, so receivers tell the failure kind apart by this status
        // name. The file name and playlist id are added only when they are known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (inFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, inFileName);
        }
        if (origPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, origPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }


    /*
     * Expands the given playlist with the tracks described by the given
     * string array resources.
     */
    private Playlist doExpand(final Playlist playlistToExpand, final int titlesResId,
                              final int descriptionsResId, final int trackTypesResId, final int filesResId) {
        Playlist expandedPlaylist = null;
        // Only the cancelled flag is checked here. No expander is created, so onHandleIntent
        // relies on the CANCELLED_EXPANDING status to recognise this case.
        if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
        } else {
            Resources resources = getResources();
            // A null Resources leaves the result null, which leads to ERROR_EXPANDING unless a
            // cancel is detected first.
            if (resources != null) {
                // The expander starts from the original id and name and copies the description,
                // author, category, owner class and artwork, so those values come from the
                // original playlist while the track data comes from the four string arrays.
                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                String[] files = resources.getStringArray(filesResId);
                expander.description = playlistToExpand.description;
                expander.author = playlistToExpand.author;
                expander.category = playlistToExpand.category;
                expander.ownerClass = playlistToExpand.ownerClass;
                expander.artwork = playlistToExpand.artwork;
                // The arrays are passed as files, titles, descriptions, track types, which is
                // not the order of doExpand's parameters.
                Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, trackTypes);
                expandedPlaylist = expanded.build();
            }
        }

        return expandedPlaylist;
    }

}
