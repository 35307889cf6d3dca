/*
 * Runs playlist load, expand, save and cancel requests as an IntentService and reports outcomes
 * through local broadcasts and through a status kept in private shared preferences. Requests are
 * handled one at a time on the worker thread. onHandleIntent sets a status, then calls
 * loadPlaylist or savePlaylist or builds an expanded playlist, and ends with a loaded, not-loaded,
 * expanded, saved or error broadcast. The static currentPlaylist links the steps: a load stores
 * it, an expand reads and replaces it, and a save writes it. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev6842.app631074.Playlist.PlaylistExpander;
import com.ixlerel.dev6842.app631074.Playlist.PlaylistLoader;
import com.ixlerel.dev6842.app631074.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584365521_b827f349da_PlaylistManager extends IntentService {
    /**
     * These action strings choose the branch in onHandleIntent, but ACTION_CANCEL is acted on only
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered inside this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and result broadcasts, and EXTRA_STATUS always
     * carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This preferences file holds the last status under the key STATUS, so getStatus can answer
     * from any ContextWrapper without a reference to a running service.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist outlives one service instance: an IntentService stops once
     * its queue is empty, yet a later expand or save must still find what a load produced.
     */
    private static Playlist currentPlaylist;
    /**
     * It is set in onStartCommand on the main thread and read on the worker thread, hence
     * volatile, and nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * This in-memory copy of the last status is read by broadcastError and by the not-loaded
     * broadcast, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current request are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audioplayer_1584365521_b827f349da_PlaylistManager() {
        super("Audioplayer_1584365521_b827f349da_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1584365521_b827f349da_PlaylistManager.class);
        intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancel, loader failure, staleness or an I/O error. It sets
     * a status on each path except cancel and loader failure, which leave the LOADING status the
     * caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new PlaylistLoader();
        try {
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            long age = now - loader.timestamp;
            // The data counts as stale when it is older than maxAge or stamped in the future, and
            // maxAge 0 skips this check. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms
            // before now gives an age of 90,000,000, so the status becomes STALE and null is
            // returned.
            if (maxAge > 0L && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            pl = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service is told before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS))
            ps = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return ps;
    }

    public static String getPrefsName() {
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_b827f349da.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast
     * without creating a loader.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the saving loader in this field lets a cancel from onStartCommand mark it
        // cancelled, while onDestroy leaves it running because the status is SAVING.
        loader = new PlaylistLoader(pl);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences file together; commit writes synchronously on the
     * worker thread, so a getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        putStatusPref(STATUS, ps);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus ps) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, ps.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without any service instance and
     * reflect the last request handled.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and in isSavingOrExpanding as saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus st = getStatus(cw);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus st = getStatus(cw);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained here because the service's context is only usable once
        // onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load or expand is
        // cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = LoaderState.CANCELLED;
        }
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread with one intent at a time, so requests
        // never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 * 3600 * 1000 = 86,400,000 ms, which
                // is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, so it wins over a successful
                // result: the playlist is dropped and CANCELLED_LOADING is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist find the new playlist.
                    currentPlaylist = pl;
                    broadcast.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported
                    // failure.
                    broadcast.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that was loaded earlier or set through
                // setCurrentPlaylist, and without one it fails at once.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    Playlist newPl = null;
                    final String playlistId = pl.id;
                    // Each id names a string array resource that is read below, and the four
                    // arrays are passed to expander.expand together; each id is 0 when its extra
                    // is absent.
                    int filesResId = intent.getIntExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_FILENAME);
                    boolean saveafter = false;
                    // A null filename passes this test, so saveafter can be true with no name, and
                    // savePlaylist then ends in ERROR_SAVING.
                    if ((!"".equals(filename))) {
                        saveafter = intent.getBooleanExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The old playlist's id, name, description, artwork, author, category
                            // and owner class are given to the expander for build to use.
                            expander = new PlaylistExpander(pl.id, pl.name);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descrs = res.getStringArray(descrsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = pl.description;
                            expander.artwork = pl.artwork;
                            expander.author = pl.author;
                            expander.category = pl.category;
                            expander.ownerClass = pl.ownerClass;
                            newPl = expander.expand(files, titles, descrs, trackTypes).build();
                        }
                    }
                    // This is checked after expand returns, so a cancel that arrived meanwhile
                    // discards the new playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPl != null) {
                        // The order is status, then audio service, then currentPlaylist, then
                        // broadcast, then the optional save, whose SAVING status followed by SAVED
                        // or ERROR_SAVING replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPl);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPl;
                        broadcast.putExtra(Audioplayer_1584365521_b827f349da_PlaylistManager.EXTRA_PLAYLIST_ID, newPl.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (saveafter)
                            savePlaylist(newPl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again, or
                // ERROR_SAVING if there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // reaches a request that is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued like any other, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
