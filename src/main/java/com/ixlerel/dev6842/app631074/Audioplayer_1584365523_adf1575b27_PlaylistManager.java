/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the resulting playlist in a process-wide static, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can query progress from any
 * ContextWrapper. LOAD fills currentPlaylist from a file, EXPAND rebuilds it from string-array
 * resources and may then save it, and SAVE writes currentPlaylist to a file. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the running loader or expander
 * while the worker is still busy.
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

public class Audioplayer_1584365523_adf1575b27_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it is replaced on each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by EXPAND; CANCEL or onDestroy cancels it while it is pending or running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before expanding; no
	 * method here resets it, so once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager";
	private static final String ACTION_PREFIX = "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR       = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME        = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS          = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREF_STATUS           = "STATUS";
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1584365523_adf1575b27_PlaylistManager() {
		super("Audioplayer_1584365523_adf1575b27_PlaylistManager");
	}

	/**
	 * An explicit intent for this class; passing an age of 0 overrides the one-day default that
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365523_adf1575b27_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check when loading
		long maxAgeMillis = 0; 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without failing or being cancelled and the
	 * file is young enough; otherwise it returns null with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the load, so the time spent reading the file does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A negative age means the timestamp lies in the future and is treated as stale
				// too. Example: a limit of 86,400,000 ms and a file saved 90,000,000 ms ago give
				// an age above the limit, so the status is STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {					
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null or empty filename fails with ERROR_SAVING and a broadcast, without creating a writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so CANCEL can flag it, but onDestroy leaves it unflagged
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (PlaylistStatus.EXPANDING == readStatus(cw));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);			
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);			
	}

	/**
	 * Reads the persisted status, so any component with a ContextWrapper can call it. A missing
	 * key gives UNKNOWN, and a stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor edit = settings.edit();
		if (edit == null) return;
		edit.putString(name, status.name());
		// commit writes synchronously, so a readStatus call made right after setStatus sees the
		// new value.
		edit.commit();		
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished loader is flagged as cancelled unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing; createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because CANCEL arrives on the main thread while loadPlaylist
			// is running.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here tells receivers why there is no playlist, as loadPlaylist left
			// it.
			if (playlist == null) {
				Intent msg = new Intent();
				msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_STATUS, status.name());
				msg.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(msg);
				return;
			}
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_LOADED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the broadcast, so receivers that call getCurrentPlaylist see the
			// new playlist.
			currentPlaylist = playlist;
			msg.putExtra(EXTRA_FILENAME, filename);
			msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(msg);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a loaded playlist; without one it fails with ERROR_EXPANDING and
			// carries no ids.
			Playlist source = currentPlaylist;
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int typesResId = 0;
			String filename = null;
			boolean saveAfter = false;
			if (source != null) {
				playlistId = source.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one passes this check and is then
				// rejected inside savePlaylist with ERROR_SAVING.
				saveAfter = ("".equals(filename) == false) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					Resources res = getResources();
					// If resources are null, playlist stays null and the code below reports
					// ERROR_EXPANDING.
					if (res != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// Metadata is copied from the source playlist; the track arrays come from
						// the resources.
						expander.description = source.description;
						expander.artwork = source.artwork;
						expander.author = source.author;
						expander.category = source.category;
						expander.ownerClass = source.ownerClass;
						playlist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Cancellation takes precedence, so a playlist built after CANCEL is dropped and
			// currentPlaylist keeps the source.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent msg = new Intent();
				msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(msg);
				// The EXPANDED broadcast goes out before any save, so listeners may see it
				// followed by SAVED or ERROR.
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}		
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last successful LOAD or EXPAND left; a null playlist gives
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}	
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);		
	}

	/**
	 * Receivers tell failures apart by the STATUS extra; the filename and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
