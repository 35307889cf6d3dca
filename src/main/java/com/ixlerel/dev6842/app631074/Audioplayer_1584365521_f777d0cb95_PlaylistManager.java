/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the in-memory playlist from four string-array resources, and saves it.
 * The result of a load or expand goes into the static loadedPlaylist, and a local broadcast then
 * names the file or playlist id. Expand and save act on loadedPlaylist, so they need a prior load
 * or a setLoadedPlaylist call. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, and the static isExpanding-style checks read it from there without a
 * service instance. ACTION_CANCEL takes effect in onStartCommand on the main thread, where it
 * flags the running loader or expander.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584365521_f777d0cb95_PlaylistManager extends IntentService {
	// Load playlist; supply filename and max age
	public static final String ACTION_LOAD = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager.action.LOAD";

	// Expand playlist from string-array resources; supply resource IDs, filename and save flag
	public static final String ACTION_EXPAND = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager.action.EXPAND";

	// Save playlist; supply filename
	public static final String ACTION_SAVE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager.action.SAVE";

	// Cancel loading and expanding
	public static final String ACTION_CANCEL = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager.action.CANCEL";

	/**
	 * The broadcast action names are built from this prefix, which getActionPrefix exposes. Extra
	 * keys use the shorter EXTRA_PREFIX instead, so they do not start with this string.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the single "STATUS" key written by
	 * setStatus.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_f777d0cb95.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.ixlerel.dev6842.app631074.PlaylistManager.";

	// Name of the playlist file
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	// ID of the playlist
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Status response
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Resource ID for string-array containing the files of the playlist to expand
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	// Resource ID for string-array containing the titles of the playlist to expand
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	// Resource ID for string-array containing the descriptions of the playlist to expand
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	// Resource ID for string-array containing the track types of the playlist to expand
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Max allowed age of loaded playlist
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Save playlist after completing expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * It is static, so it outlives any one service instance and is shared with the static
	 * accessors. Each successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread. The task field also holds the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader task;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, when an ACTION_CANCEL intent arrives.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1584365521_f777d0cb95_PlaylistManager() {
		super(Audioplayer_1584365521_f777d0cb95_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates a load playlist intent
	 *
	 * @param context context
	 * @param filename filename
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent,
		// onHandleIntent uses one day instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365521_f777d0cb95_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null, and leaves the reason in status, when the file is missing, unreadable or too
	 * old. If the loader reports cancellation or failure without throwing, it also returns null
	 * and status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		task = new Playlist.PlaylistLoader();
		try {
			// The time is taken before the load starts, so a slow read does not count toward the
			// file's age.
			final long now = System.currentTimeMillis();
			task.load(this, filename);
			if (!task.isCancelled() && !task.hasFailed()) {
				final long fileTimestamp = task.timestamp;
				long age = now - fileTimestamp;
				// Example with the one-day default of 86,400,000 ms: a file saved two days ago has
				// an age of 172,800,000, which is more than the limit, so the result is STALE and
				// null. A timestamp in the future gives a negative age and is also treated as
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = task.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent stores it in
					// loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// be reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status that the last setStatus call persisted, and returns UNKNOWN if nothing has
	 * been stored.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name has to match a PlaylistStatus constant, because Enum.valueOf throws
			// IllegalArgumentException for any other string.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and ends in
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces task with a loader that wraps the playlist. While the status is
			// SAVING, onDestroy leaves this loader running.
			task = new Playlist.PlaylistLoader(playlist);
			try {
				task.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to error
			}
		}
		// Reached both after invalid input and after an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in memory for this instance's broadcasts and persisted for the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		persistStatus("STATUS", s);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name, for example ERROR_SAVING or CANCELLED_EXPANDING, lets receivers
		// tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// It must be set here, before onHandleIntent runs, because every broadcast sends through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked CANCELLED unless a save is in
		// progress. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not cancelled
			if (task != null && (task.isPending() || task.isRunning())) {
				task.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created, and the error
				// broadcast carries a null or empty filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation wins over the result: a playlist that loaded successfully is
					// still dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(task != null && task.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// The NOT_LOADED broadcast carries the status that explains the failure:
					// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader stopped without an
					// exception.
					if (playlist == null) {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(messageIntent);
					} else {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is assigned before sending, so receivers that call
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was loaded last, so without one it fails at
				// once.
				final Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String origPlaylistId = origPlaylist.id;
				// Any resource id that is missing defaults to 0, and getStringArray is still
				// called with it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so the flag then depends only on the
				// extra, and savePlaylist later rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist;
				// A cancel that arrived before this point stops the work before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} else {
					final Resources res;
					if ((res = getResources()) == null) {
						expandedPlaylist = null;
					} else {
						// The expander keeps the original id and name, and the lines below copy
						// the remaining metadata from the original playlist.
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						final String[] files;
						final String[] titles;
						final String[] descriptions;
						final String[] trackTypes;
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.description = origPlaylist.description;
						expander.category = origPlaylist.category;
						expander.ownerClass = origPlaylist.ownerClass;
						expander.author = origPlaylist.author;
						expander.artwork = origPlaylist.artwork;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// This catches a cancel that arrived while expand was running, and takes priority
				// over the built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else {
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Gets the expanded playlist, before loadedPlaylist is replaced by it
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
						// The save runs only after the EXPANDED broadcast, so receivers see
						// EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even though savePlaylist may set ERROR_SAVING right away for
				// bad input.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy, which is why these
				// fields are volatile.
				cancelled = true;
				if (task != null) {
					task.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader or expander
				// again if either is still pending or running.
				stopSelf();
			}
		}
		// The super call still queues the intent, so an ACTION_CANCEL intent also reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
