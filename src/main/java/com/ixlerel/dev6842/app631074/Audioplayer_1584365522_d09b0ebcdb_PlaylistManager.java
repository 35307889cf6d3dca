/*
 * Runs playlist load, expand, save and cancel requests for the player, handling all but cancel one
 * at a time on the IntentService worker thread and reporting each outcome as a local broadcast.
 * Each request moves a PlaylistStatus through setStatus, which keeps it in a volatile field and in
 * private SharedPreferences so that static helpers can answer from any component. A load reads a
 * file with Playlist.PlaylistLoader, rejects it when older than a maximum age, then stores it in
 * the static currentPlaylist and hands it to AudioService. An expand needs a playlist already in
 * currentPlaylist, builds a new one from four string-array resources, and can chain into a save. A
 * cancel is caught in onStartCommand on the main thread, so it can flag the loader or expander
 * that the worker is running at that moment.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584365522_d09b0ebcdb_PlaylistManager extends IntentService {

	static final String PACKAGE_NAME = "com.ixlerel.dev6842.app631074";
	/**
	 * Actions and broadcasts use this longer prefix, while the EXTRA_ keys use PACKAGE_NAME with
	 * ".PlaylistManager.extra.", so senders and receivers must use these constants rather than
	 * build keys themselves.
	 */
	static final String PACKAGE_PREFIX = PACKAGE_NAME + ".Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String TAG = "Audioplayer_1584365522_d09b0ebcdb_PlaylistManager";
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1584365522_d09b0ebcdb.PlaylistManager";
    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String KEY_STATUS = "STATUS";
	
    /**
     * Static so it outlives each service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These three are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Audioplayer_1584365522_d09b0ebcdb_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, the file is stale or missing, or reading
	 * throws, and the status shows which; after a cancel or failure it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			// The clock is read before loading, so the time the load takes is not counted in the
			// file's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			final long age = now - loader.timestamp;
			// With a one-day limit (86,400,000 ms), a file saved 30 hours earlier has age
			// 108,000,000 and is STALE; a negative age, meaning a timestamp ahead of the clock, is
			// also stale.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
			// and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Replacing the loader field lets onStartCommand reach a save in progress; null or empty input
	 * fails without touching the loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus in another component sees the new status as
		// soon as this returns.
		editor.commit();
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// broadcastError reads the status field, so callers must call setStatus before it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods depend on this, which works because onCreate runs before any
		// onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress, status SAVING, is left to finish; a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
			// playlist was read.
			if (!cancelled && (null == loader || !loader.isCancelled()) &&
					(null == expander || !expander.isCancelled())) {
				if (null != playlist) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver calling getCurrentPlaylist gets the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot so the whole expansion uses one playlist even if setCurrentPlaylist
			// replaces the static field meanwhile.
			final Playlist currentPlaylist = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.currentPlaylist;
			if (null == currentPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// Callers must supply all four ids, as each goes straight to getStringArray with 0 as
			// the fallback.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name blocks the save; a null filename with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				final Resources res = getResources();
				if (null != res) {
					// The expander is stored in the field before the slow work so a cancel can
					// reach it, and it copies the metadata so the expanded playlist keeps the
					// original's details.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.description = currentPlaylist.description;
					expander.author = currentPlaylist.author;
					expander.category = currentPlaylist.category;
					expander.ownerClass = currentPlaylist.ownerClass;
					expander.artwork = currentPlaylist.artwork;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is given the expanded playlist. The static field is replaced only
				// afterwards.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcast);
				// Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, after the
				// expanded broadcast is sent.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Other intents pass through unchanged and are queued for onHandleIntent.
		if (null == intent || !ACTION_CANCEL.equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}
		cancelled = true;
		if (null != loader) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander) {
			expander.cancel();
		}
		// stopSelf with no start id stops the service even if requests are still queued.
		stopSelf();
        return super.onStartCommand(intent, flags, startId);
	}
}
