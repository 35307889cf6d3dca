/*
 * Runs playlist load, expand, save and cancel requests for the audio player as a queued background
 * service, and reports results through local broadcasts and a status stored in private
 * preferences. Static factory and query methods let other components start work and check progress
 * without holding the service. onHandleIntent takes one queued intent at a time on the worker
 * thread and passes it to loadPlaylist, savePlaylist or the inline expansion. onStartCommand sees
 * a cancel request on the main thread before it is queued and flags the running loader or
 * expander. The loaded or expanded result is kept in the static currentPlaylist, which later
 * expand and save requests read.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584365523_b73cce2b99_PlaylistManager extends IntentService {
    /**
     * Base string for the broadcast actions below; each result action appends a suffix to it, for
     * example ".ERROR".
     */
    private static final String BROADCAST_ACTION
            = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast";

    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts work only after onCreate
     * has run; local broadcasts stay within the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_ERROR
            = BROADCAST_ACTION + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_ACTION + ".PLAYLIST_SAVED";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD
            = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.CANCEL";

    /**
     * Each extra key is this prefix plus a suffix, and the keys serve both requests and results:
     * EXTRA_FILENAME is read from LOAD, EXPAND and SAVE requests and written to the loaded,
     * not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_PREFIX
            = "com.ixlerel.dev6842.app631074.PlaylistManager.extra";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance; EXPAND
     * and SAVE read it, and setCurrentPlaylist lets callers replace it.
     */
    private static Playlist   currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel; fileTask holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader   fileTask;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once it is set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean        cancelled;

    public Audioplayer_1584365523_b73cce2b99_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1584365523_b73cce2b99_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the given
     * filename. If the service is already performing a task this action will be queued.
     * @return the intent to start the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audioplayer_1584365523_b73cce2b99_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a playlist of any age
        // is accepted; an intent without this extra gets the one-day default in onHandleIntent
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is fresh enough; otherwise it returns null and leaves the reason in status. A cancelled
     * or failed loader sets no status here, so status stays at the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileTask = new Playlist.PlaylistLoader();
        try {
            // The clock is read before the load, so the time spent loading does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                long file_age = (now - fileTask.timestamp); // milliseconds
                // Accepts when the check is off or when 0 <= age <= maxAgeMillis. Example: with
                // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age is
                // past the limit, so status becomes STALE and null is returned; a timestamp in the
                // future gives a negative age and is also treated as stale.
                if (maxAgeMillis <= 0 || (!(file_age < 0) && !(file_age > maxAgeMillis))) {
                    Playlist playlist = fileTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before this method returns, which is ahead of the
                    // cancellation check and the broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the status that writeStatus stored as an enum name, so it works from any context and
     * reflects the last status written, even by an earlier service instance; with no stored entry
     * it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Same text as the preferences file name, plus a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; the return after a successful save is what keeps that
     * error path from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writing loader is kept in fileTask so onStartCommand can flag it; onDestroy
            // leaves it alone while status is SAVING.
            fileTask = new Playlist.PlaylistLoader(playlist);
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field that broadcasts read and the stored copy that the static queries
     * read; commit() writes synchronously, so the stored value is current before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(local);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure happened;
     * filename and playlistId are added only when non-null, so receivers must allow either one to
     * be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(local);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status rather than the instance field, so they need only a
     * context and no running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled, but a save in progress is not; the expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; each branch
     * first stores a working status (LOADING, EXPANDING or SAVING) that the static queries can
     * see, then replaces it with a result status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                // An absent or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks both the service flag and the task states because a cancel can arrive
                    // on the main thread while loadPlaylist runs; a cancelled load returns null
                    // and would otherwise be reported as not loaded.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // notify listeners that the playlist is loaded
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set only on this success path, so a failed or
                            // cancelled load keeps the previous playlist.
                            currentPlaylist = playlist;
                            local.putExtra(EXTRA_FILENAME, filename);
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(local);
                        }
                        else
                        {
                            // notify listeners that the playlist is not loaded
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status holds STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING when the loader failed without an exception.
                            local.putExtra(EXTRA_STATUS, status.name());
                            local.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(local);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD, EXPAND or setCurrentPlaylist last stored; with
                // nothing stored, it ends as ERROR_EXPANDING with an error broadcast that carries
                // neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each missing resource-id extra defaults to 0, so callers must pass all four
                    // string-array ids.
                    int filesId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename   = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and filename is not the empty
                    // string; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand() runs, so a
                            // cancel from onStartCommand can reach it during expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files       = resources.getStringArray(filesId);
                            String[] titles      = resources.getStringArray(titlesId);
                            String[] descriptions= resources.getStringArray(descriptionsId);
                            String[] trackTypes  = resources.getStringArray(trackTypesId);
                            // copy the source playlist's properties to the expander
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.ownerClass = playlist.ownerClass;
                            expander.artwork = playlist.artwork;
                            expanded = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                    // A cancelled expander discards the result even when build() returned a
                    // playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before listeners receive the broadcast.
                            AudioService.onPlaylistExpanded(expanded);
                            // notify listeners that the playlist is expanded
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expanded;
                            local.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(local);
                            if (saveAfterExpanding) {
                                // save the expanded playlist
                                savePlaylist(expanded, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; the playlist written is whatever
                // currentPlaylist holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // does nothing  - onStartCommand handles this action
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * cancel reaches a task that the worker thread is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stop any running task
                if (fileTask != null) {
                    // The loader is flagged by setting its state field directly, while the
                    // expander is stopped through cancel().
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the cancel intent, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
