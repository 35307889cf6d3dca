/*
 * Loads, expands and saves playlists on the service's worker thread, one action intent at a time,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so static helpers such as readStatus and
 * isExpanding can check progress from other components. A static current playlist links the
 * actions: a successful load or expand replaces it, and expand and save read from it. Cancel runs
 * in onStartCommand on the main thread, where it sets a flag and marks any active loader or
 * expander cancelled; the worker checks these after its work returns.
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

public class Audioplayer_1584365570_833bf4227f_PlaylistManager extends IntentService {
	
	/**
	 * Only these four actions select work in onHandleIntent; CANCEL is acted on in onStartCommand,
	 * before the intent reaches the queue.
	 */
	private static final String ACTION_LOAD = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.CANCEL";
	
	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered in this process
	 * get them, and each message carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix cannot be used
	 * to build them.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile makes the
	 * latest value visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker, so it must be volatile.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static because an IntentService instance is destroyed once its queue empties, and the
	 * playlist must outlive that for later expand or save intents.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1584365570_833bf4227f_PlaylistManager() {
		super("Audioplayer_1584365570_833bf4227f_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in load, because that check only runs when the
	 * max age is positive.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1584365570_833bf4227f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null in four cases: the file is missing or unreadable, the stored copy is older than
	 * maxAgeMillisecs, or the loader reports failed or cancelled after load. The status tells
	 * callers which case applied. A parsed playlist is also handed to AudioService.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading starts so that onStartCommand and onDestroy can
		// cancel it while it runs.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		try {
			// Taken before the load, so age is measured from the time of the request and not from
			// the end of a slow read.
			long startTimestamp = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.hasFailed() && !loader.isCancelled()) {
				long age = (startTimestamp - loader.timestamp);
				// With a one-day limit of 86,400,000 ms and a file stamp two days old, age is
				// 172,800,000, so the result is STALE. A stamp in the future gives a negative age,
				// which also counts as stale.
				if (0 < maxAgeMillisecs && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// FRESH is set only after readPlaylist returns; if that throws IOException, the
				// catch below records ERROR_LOADING instead.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			// Caught before IOException, which it extends, so a missing file is reported as
			// NOT_FOUND and not as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the same preferences file that putStatus writes. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Adding "broadcast.PLAYLIST_LOADED" to this prefix gives BROADCAST_PLAYLIST_LOADED, which
	 * lets receivers build the broadcast actions.
	 */
	public static String getPrefix() {
		return 
			"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces any loader left from an earlier load; onDestroy leaves it
		// running while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only load work is cancelled here, because the status check keeps a running save
		// untouched.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default of 86,400,000 ms applies only when the extra is missing;
			// newLoadIntent always sets 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = load(filename, maxAgeMillisecs);
			// Cancellation is checked after load returns and wins over any result. AudioService
			// may already have been given the parsed playlist, yet no loaded broadcast is sent.
			if (cancelled || 
				((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())
			)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a concurrent setCurrentPlaylist cannot swap the source while it is
			// being expanded.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			// All four ids must name string-array resources, because each is resolved with
			// getStringArray below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			boolean save = false;
			// A null filename also passes this test; save then rejects it and sets ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save = true;
			}
			
			Playlist playlist = null;
			
			// Checked before any resources are read, so a cancel that arrived earlier skips the
			// expansion work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before expand runs so that a cancel can reach it. The
					// source playlist's metadata is copied so the expanded playlist keeps it.
					expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = sourcePlaylist.description;
					expander.author = sourcePlaylist.author;
					expander.category = sourcePlaylist.category;
					expander.ownerClass = sourcePlaylist.ownerClass;
					expander.artwork = sourcePlaylist.artwork;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The order matters: AudioService is told first, then the broadcast makes this
				// playlist current, then the optional save moves the status from EXPANDED through
				// SAVING to SAVED.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (save) {
					save(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; when there is none, save records ERROR_SAVING
			// and broadcasts an error.
			save(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) loader.state = LoaderState.CANCELLED;
					if (expander != null) expander.cancel();
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager", 
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// Stored by enum name so that readStatus can restore it with valueOf.
				prefsEdit.putString(key, value.name());
				prefsEdit.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// Making the playlist current happens only when a broadcast is actually sent; a null
			// playlist sends nothing.
			currentPlaylist = playlist;
			message.putExtra(EXTRA_FILENAME, filename);
			message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(message);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell why loading produced nothing, for example STALE or
		// NOT_FOUND.
		message.putExtra(EXTRA_STATUS, status.name());
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_EXPANDED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			currentPlaylist = playlist;
			message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(message);
		}
	}
	
	private void broadcastError(String filename, String playlistid) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when present, so receivers must allow for either
		// extra to be absent.
		if (filename != null) message.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null) message.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcastManager.sendBroadcast(message);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a running service; after the service
		// stops, it reports the last recorded state.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
