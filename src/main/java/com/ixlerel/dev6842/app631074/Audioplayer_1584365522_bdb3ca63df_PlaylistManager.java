/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. Each task moves
 * a PlaylistStatus through setStatus, which also writes it to private SharedPreferences so the
 * static getStatus helpers can read progress from any component. A playlist that loads or expands
 * becomes the static current playlist, and later expand and save requests take it as their input.
 * Each outcome goes out as a local broadcast carrying the filename, playlist id or status name,
 * and an expansion can chain straight into a save.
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

public class Audioplayer_1584365522_bdb3ca63df_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller, and set after a successful load or expand. Expand and
     * save read it as their input, so they need a prior load or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Once set, cancelled stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever load or save ran last, so a cancel reaches the loader that is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status last passed to setStatus; error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager";

    private static final String ACTION_LOAD = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static String EXTRA_FILE_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLE_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTION_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPE_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_FILENAME = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_STATUS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";
    private static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Common prefix of the action and broadcast strings above, so a receiver can match them by
     * prefix. The EXTRA keys use a different prefix and do not share it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_bdb3ca63df.PlaylistManager.";
    }


    /**
     * Creates an intent that makes this service load a playlist, whatever its age. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the file however old it is; without this
        // extra, onHandleIntent would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365522_bdb3ca63df_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any service instance, even
     * after the service has stopped. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1584365522_bdb3ca63df_PlaylistManager() {
        super("Audioplayer_1584365522_bdb3ca63df_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while the status is SAVING, so a save in progress is not
        // marked cancelled; the expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            // Outcomes are checked in this order: any cancellation wins over a result, then a
            // non-null playlist is published. Otherwise the status left by loadPlaylist goes out
            // in a not-loaded broadcast: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
            // failed without throwing.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A playlist that did load is still discarded here, and not made current, if a
                    // cancel arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else if(playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);

                    } else {
                        Intent failIntent = new Intent();
                        failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra(EXTRA_STATUS, status.name());
                        failIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from four string arrays whose resource ids come from the
                // intent. It keeps the current playlist's id, name, author, artwork, description,
                // category and owner class.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                String playlistIdToExpand;
                if (playlistToExpand != null) {
                    playlistIdToExpand = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                    final String filenameForExpanding = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only if the boolean extra is set and the filename is not
                    // empty. A missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameForExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;

                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.ownerClass = playlistToExpand.ownerClass;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Expander cancellation outranks a built playlist, and a null playlist ends in
                    // ERROR_EXPANDING.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistIdToExpand);

                    } else if(playlist != null) {
                        // AudioService is told first, then the current playlist is replaced and
                        // broadcast. The optional save runs last, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameForExpanding);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistIdToExpand);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent for one intent at a time on its worker thread, so a
        // cancel queued there would wait behind the very task it targets. Handling it here, on the
        // main thread, reaches the running loader or expander at once. The cancel intent is still
        // passed to super, and onHandleIntent later ignores it.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each change is written synchronously with commit before returning, so the static getters see
     * it as soon as setStatus has run.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Load the playlist, as long as it's not older than maxAgeMillisecs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so that onStartCommand or onDestroy can cancel this
        // load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                long ageMillisecs = now - loader.timestamp;
                // A maxAgeMillisecs of zero or less accepts any age. With the default of one day
                // (86,400,000 ms) and a file stamped two hours earlier, the age is 7,200,000, so
                // the playlist is read and marked FRESH. A timestamp later than now gives a
                // negative age, which leads to STALE.
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename before writing. On success the status
     * becomes SAVED and a saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filenameToSave, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later cancel targets this save, although onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filenameToSave);

            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();
                sendErrorBroadcast(filenameToSave, null);
            }
        }
    }

    /**
     * The status name is always attached, but the filename and playlist id only when they are
     * non-null, so receivers must allow either to be absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendSavedBroadcast(String filenameToSave) {
        Intent successIntent = new Intent();
        successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(EXTRA_FILENAME, filenameToSave);
        broadcastManager.sendBroadcast(successIntent);
    }

}
