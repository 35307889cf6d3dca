/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome through app-local
 * broadcasts. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can check progress through the static readers without a service instance. The
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever an
 * earlier LOAD or a setCurrentPlaylist call stored. Cancel intents are handled on the main thread
 * in onStartCommand, and they reach the running job through the volatile loader, expander and
 * cancelled fields.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584365524_6d26d31ebf_PlaylistManager extends IntentService {
    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */


    private static final String ACTION_BASE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.";

    /**
     * All actions share ACTION_BASE, so getActionPrefix lets callers recognise any of them.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.";

    /**
     * Only honoured when the EXPAND intent also carries a filename other than the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Loads older than this are treated as stale; a value of zero or less turns the age check off,
     * which is what buildLoadIntent sends.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    // extras for expanding playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Broadcast actions also start with ACTION_BASE, so a prefix match on getActionPrefix covers
     * them too.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * Carries PlaylistStatus.name(), so receivers turn it back into an enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * ACTION_BASE minus its trailing dot; this is the preferences file holding the persisted
     * status.
     */
    private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // default: 24 hours

    /**
     * Static, so the playlist outlives a single intent and service instance and is shared with
     * other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent; the worker checks it after a load and before
     * building an expander.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; setStatus keeps it and the preferences entry in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1584365524_6d26d31ebf_PlaylistManager() {
        super("Audioplayer_1584365524_6d26d31ebf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Do any necessary cleanup, etc., to make sure onHandleIntent() will eventually return.
        if (intent != null) {
            String action = intent.getAction();

            // Cancel has to act here, because onHandleIntent handles one intent at a time and
            // would only see a cancel after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // set cancelled flag
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader built by savePlaylist, so it is
        // left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // set cancelled flag
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading extras so status readers see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // if filename is empty, no file loaded
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; buildLoadIntent always sends 0,
                // which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns because a cancel may have arrived mid-load;
                    // any of the three signals discards even a successfully read playlist and
                    // leaves the current playlist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    // A null result covers stale, not-found, I/O error, failed or cancelled loads;
                    // the status loadPlaylist left behind tells receivers which one.
                    if (pl != null) {
                        // Send broadcast
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set current playlist
                        setCurrentPlaylist(pl);
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    } else {
                        // Send broadcast
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }

                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                // Expanding needs a current playlist; a missing resource id extra defaults to 0.
                if (pl != null) {
                    playlistId = pl.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist expanded = null;
                // A cancel that arrived before this point stops the job before any expander
                // exists.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, pl.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before the slow work so a cancel from
                        // onStartCommand can reach it.
                        expander =
                                new Playlist.PlaylistExpander(pl.id, pl.name);
                        // Each id must name a string-array resource; getStringArray throws
                        // Resources.NotFoundException otherwise, including for the default id 0.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist inherits the description, author, artwork, category
                        // and ownerClass of the current one.
                        expander.description = pl.description;
                        expander.author = pl.author;
                        expander.artwork = pl.artwork;
                        expander.category = pl.category;
                        expander.ownerClass = pl.ownerClass;
                        expanded = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards the built
                // playlist.
                if (expander != null &&
                        (expander.isCancelled())) {
                    // playlist expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist before the broadcast goes out and before
                    // it becomes the current playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    // Send broadcast
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // set current playlist
                    setCurrentPlaylist(expanded);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(bcIntent);

                    // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // after expanding playlist, save to file
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // for now,  intent with this action is consumed in onStartCommand()

            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist plIn) {
        currentPlaylist = plIn;
    }

    /**
     * Static method to create an intent for loading a playlist.
     */


    static Intent buildLoadIntent(final Context c, final String filename) {
        // Explicit intent aimed at this service; a max age of 0 means any saved playlist loads
        // whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1584365524_6d26d31ebf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cWrapper) {
        // Reads the persisted status rather than the field, so it works without a service instance
        // and still reports the last status after the service has stopped.
        PlaylistStatus psStatus = readStatus(cWrapper);
        return (psStatus == PlaylistStatus.LOADING || psStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cWrapper) {
        PlaylistStatus psStatus = readStatus(cWrapper);
        return psStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cWrapper) {
        final PlaylistStatus psStatus = readStatus(cWrapper);
        return (psStatus == PlaylistStatus.SAVING || psStatus == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper cWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read current status from saved preferences
        final SharedPreferences prefs = cWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
        // The field is updated first, so a broadcast built right after this call carries the new
        // status name.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus statusIn) {
        // save current status to preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, statusIn.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Includes the trailing dot.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status at send time, so callers set the status before calling this.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        try {
            // Taken before the load starts, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the limit, so the status becomes STALE and null is returned; a negative
                // age also counts as stale when a limit is set.
                long age = now - loader.timestamp;
                // only return loaded playlist if not too old (not stale)
                if (!(maxAgeMillisecs > 0) || (age >= 0 && age <= maxAgeMillisecs)) {
                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads.
                    AudioService.onPlaylistLoaded(pl);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fne) {
            // Caught before IOException because it is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // don't save if there's no current playlist OR no filename
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by one wrapping pl, which is why onDestroy skips cancelling
        // the loader while SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        try {
            // Only IOException is handled; any other exception leaves the status at SAVING.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

}
