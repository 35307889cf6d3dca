/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Every step records a PlaylistStatus both
 * in the status field and in private shared preferences, so the static query methods can read
 * progress from any context without binding to the service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save then use as their input, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread and reach the running work through the volatile loader and expander fields and the
 * cancelled flag.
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
 * This service manages playlists (loading, expanding and saving).
 * It also keeps a reference to the current playlist of the application.
 */

public class Audioplayer_1584365522_fbff033e7d_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; load and save each replace it with a new loader, so it refers to whichever
     * of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * accessors; inside the service it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last passed to setStatus; the static query methods read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
        
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1584365522_fbff033e7d_PlaylistManager() {
        super("Audioplayer_1584365522_fbff033e7d_PlaylistManager");
    }
    
    /*
     * Action to load a playlist (from a file).
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1584365522_fbff033e7d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes load skip its freshness check, so a file of any age is accepted; an
        // intent without this extra would get one day instead.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /*
     * Checks if a playlist is expanding in the background.
     */
    static boolean isExpanding(ContextWrapper client) {
    	// Reads the persisted value, so it reflects the last step recorded by any instance of the
    	// service, including finished states.
    	PlaylistStatus status = getStatus(client);
    	return status == PlaylistStatus.EXPANDING;
    }

    /*
     * Checks if a playlist is loading or expanding in the background.
     */
    static boolean isLoadingOrExpanding(ContextWrapper client) {
    	PlaylistStatus status = getStatus(client);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Checks if a playlist is saving or expanding in the background.
     */
    static boolean isSavingOrExpanding(ContextWrapper client) {
    	PlaylistStatus status = getStatus(client);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }
    
    /*
     * Keep a reference to the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /*
     * Returns the reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The action and broadcast names used below begin with this string, while the extra keys use a
     * shorter prefix without the class part.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.";
    }
    
    static PlaylistStatus getStatus(ContextWrapper client) { 
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Falls back to UNKNOWN when nothing has been stored yet; valueOf turns back the name()
    	// that storeStatus wrote.
    	SharedPreferences pref = client.getSharedPreferences("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager",
                MODE_PRIVATE);
        if (pref != null) {
        	if (pref.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
     }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers registered in the same
        // process get the results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancel anything that is currently in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending expand is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) { // Don't cancel saving.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intent.
     * @param intent the intent; ignored if null
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation so status queries report activity at once; the
            // exits below overwrite it, except when the loader reports failure or cancellation,
            // which leaves it at LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME");
            // Without the extra, a stored playlist older than one day (86,400,000 ms) is rejected
            // as stale.
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    DateUtils.DAY_IN_MILLIS);	
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = load(filename, maxAgeMillis);
            // Checked after load returns because a cancel from onStartCommand can arrive while the
            // loader runs; any one of the three flags counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            if (playlist != null) {
                // Return loaded playlist to client.
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
                // the new playlist; the broadcast itself carries only the id.
                currentPlaylist = playlist;
                sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", filename);
                sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(sendIntent);
                return;
            }
            // Reached when load returned null; status then holds STALE, NOT_FOUND, ERROR_LOADING
            // or LOADING, and receivers use it to tell these apart.
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS", status.name());
            sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(sendIntent);
        } else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand works on the shared current playlist, so a load or setCurrentPlaylist must
            // have run earlier.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept aside so the cancel and error broadcasts below can still name the playlist
            // being expanded.
            String playlistId = playlistToExpand.id;
            // Each id names a string-array resource, and the four arrays are handed to the
            // expander side by side.
            int filesResId = intent.getIntExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read and save
            // later reports ERROR_SAVING for it; an empty name turns saving off without any
            // broadcast.
            if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander is made for each request and put in the field before
                    // expanding, so a cancel arriving meanwhile can reach it.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    String[] fileStringArray = resources.getStringArray(filesResId);
                    String[] titleStringArray = resources.getStringArray(titlesResId);
                    String[] descriptionStringArray = resources.getStringArray(descriptionsResId);
                    String[] typeStringArray = resources.getStringArray(trackTypesResId);
                    // Metadata is copied from the source playlist so the built playlist keeps its
                    // id, name, author and other details, while the arrays supply the expanded
                    // content.
                    expander.author = playlistToExpand.author;
                    expander.category = playlistToExpand.category;
                    expander.ownerClass = playlistToExpand.ownerClass;
                    expander.description = playlistToExpand.description;
                    expander.artwork = playlistToExpand.artwork;
                    expandedPlaylist = expander.expand(
                            fileStringArray,
                            titleStringArray,
                            descriptionStringArray,
                            typeStringArray).build();
                }
            }
            // A cancel during expansion is checked before the result is used, so it is reported as
            // CANCELLED_EXPANDING even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // AudioService is told first, then the shared reference is replaced and clients
                // are notified; the optional save runs only after the broadcast, so clients learn
                // of the expansion without waiting for the file write.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // Return expanded playlist to client.
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(sendIntent);	
                // Save in background (if wanted).
                if (saveAfterExpanding) {
                    save(expandedPlaylist, filename);
                }
            } else { // Error expanding playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; a null playlist or a missing
            // name ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME");
            save(currentPlaylist, filename);
     	} else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.CANCEL".equals(action)) {
    	    // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, whereas onHandleIntent only sees it
            // after earlier queued work has finished, so this is where a cancel can interrupt a
            // running load or expand.
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the file was read without cancellation or failure and is fresh
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the read, so elapsed time is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: a max age of 86,400,000 and a timestamp two days old give 172,800,000,
            // above the limit, so STALE; a timestamp later than now gives a negative value and is
            // stale too.
            long elapsedMillis = now - loader.timestamp;
            if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void save(Playlist playlist, String filename) {
        // Inputs are checked before the loader is touched, so a rejected request leaves the loader
        // field as it was.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well because the expand branch calls save directly without the
        // SAVE action; onDestroy checks it so that it does not cancel this loader.
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing, replacing any loader left from an
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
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
     * Every status change goes through here, which keeps the in-memory and persisted copies in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);	
    }
    
    /**
     * STATUS is always included, but filename and playlist id only when known, so receivers must
     * accept either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);	
    }

    /**
     * commit writes before returning, which blocks only the worker thread that calls setStatus.
     */
    private void storeStatus(String name, PlaylistStatus status) { 
        SharedPreferences pref = getSharedPreferences("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager",
                MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
     }
}
