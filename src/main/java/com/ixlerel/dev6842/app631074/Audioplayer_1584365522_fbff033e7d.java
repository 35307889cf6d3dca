/*
 * Runs a playlist screen for audio: a list of tracks with play, pause, skip, shuffle and repeat
 * controls, backed by a bound playback service and a bound download cache service. The playlist is
 * either built directly from resource arrays or, when it must be expanded, loaded, expanded and
 * saved by a separate playlist manager service that reports back through local broadcasts.
 * Playback state flows the other way: the playback service broadcasts state, position and title
 * changes, and the receivers here turn them into button, seek bar and title updates, but only
 * while that service holds this screen's playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop, so the receivers and the bindings are live only between those
 * calls. Each track's context menu adds a track info dialog, sharing, and setting the track as
 * ringtone, notification or alarm sound through a chain of permission steps.
 */
package com.ixlerel.dev6842.app631074;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Implements the button click listener and the adapter's selection and item-menu callbacks, so
 * refreshPlaylistView can pass this same object three times to the PlaylistAdapter constructor.
 */
public class Audioplayer_1584365522_fbff033e7d extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener 
{
	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with what the player is doing. It returns true if anything changed. The activity field must
	 * be set before execute, and doInBackground reads that activity's fields off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Every read in doInBackground and onPostExecute goes through this reference, so a task
		 * executed while it is still null fails on its first line with a NullPointerException.
		 */
		Audioplayer_1584365522_fbff033e7d activity;

		@Override
		protected final Boolean doInBackground(Void... none) {
			// Collects whether any cache entry was written during the pass. onPostExecute uses it
			// to decide whether the adapter is told to redraw.
			boolean bUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// bWifi is taken from retainCachedFiles and bOnline from resumeQueuedDownloads.
				// Below, bWifi decides whether a downloaded file is kept, and bOnline decides
				// whether queued downloads restart.
				boolean bWifi = CachePreferences.retainCachedFiles();
				boolean bOnline = CachePreferences.resumeQueuedDownloads();
				if (activity.audioService != null) {
					boolean bPlaylistIsPlaying = false;
					// Compares this activity's playlist with the one the service holds, which may
					// be a different object. The exact matching rule belongs to
					// Playlist.isSameList.
					bPlaylistIsPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item is used. bIsCurrent is
					// only acted on together with bPlaylistIsPlaying, so its value then has no
					// effect.
					AudioItem currentItem = bPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The size is read once before the loop. A null from getItem is skipped rather
					// than ending the pass.
					int n = activity.playlist.size();
					// isCancelled is checked for each item, so the cancel in onStop ends the pass
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String sFileOrUri = item.uri;
						boolean bIsCurrent = item.isSameAs(currentItem);
						// Only entries the cache service reports as downloaded are checked against
						// disk. Entries that are not downloaded can still take the current track's
						// live state further down.
						if (activity.audioCacheService.isDownloaded(sFileOrUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(sFileOrUri);
							// A saved entry stays saved only on Wi-Fi with its file still present.
							// Otherwise only its saved flag is cleared.
							if (ci.cached) {
								boolean bKeep = false;
								if (bWifi) {
									// A file counts as present only when the entry names a
									// non-empty file and the path from getFilePath exists. For
									// example, a null or empty fileName fails this test whatever
									// is on disk.
									if (activity.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new java.io.File(
													activity.audioCacheService
															.getFilePath(ci.fileName))
													.exists()) {
										bKeep = true;
									}
								}
								if (!bKeep) {
									activity.audioCacheService.setItemFlag(sFileOrUri, false);
									bUpdated = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean bKeep = false;
								if (bWifi) {
									if (activity.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new java.io.File(
													activity.audioCacheService
															.getFilePath(ci.fileName))
													.exists()) {
										bKeep = true;
									}
								}
								if (bKeep) {
									activity.audioCacheService.setItemFlag(sFileOrUri, true);
								} else {
									activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.NONE);
								}
								bUpdated = true;
							}

							CacheItem.CacheState state = ci.state;
							// Queued downloads resume only when online, and only for downloadable
							// items that are not live streams.
							if (bOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// The download is keyed by the item's uri, the same key used
									// for every cache lookup in this loop.
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// Leftover playing or streaming marks are set to STOPPED unless
								// this item is the current track of the playlist being played.
								if (!bIsCurrent || !bPlaylistIsPlaying) {
									activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.STOPPED);
									bUpdated = true;
								}
							}
						}
						// The current item then takes the service's live state. A service that is
						// neither playing nor paused leaves the entry as it is.
						if (bIsCurrent && bPlaylistIsPlaying) {
							// isPlaying is tested before isPaused, so a service reporting both is
							// treated as playing. Streaming playback maps to STREAMING and local
							// playback to PLAYING.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.PLAYING);
								}
								bUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.PAUSED);
								bUpdated = true;
							}
						}
					} // for 0 to playlist size
				} else { // no audio service
					// Without a player, only the saved and downloaded rules apply, and queued or
					// playing states are left alone. An entry kept as saved does not count as a
					// change.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String sFileOrUri = item.uri;
						if (activity.audioCacheService.isDownloaded(sFileOrUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(sFileOrUri);
							if (ci.cached) {
								boolean bKeep = false;
								if (bWifi) {
									if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
											&& new java.io.File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
										bKeep = true;
									}
								}
								if (!bKeep) {
									activity.audioCacheService.setItemFlag(sFileOrUri, false);
								} else {
									// Skips the bUpdated assignment at the end of this block.
									continue;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean bKeep = false;
								if (bWifi) {
									if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
											&& new java.io.File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
										bKeep = true;
									}
								}
								if (bKeep) {
									activity.audioCacheService.setItemFlag(sFileOrUri, true);
								} else {
									activity.audioCacheService.setItemStatus(sFileOrUri, CacheItem.CacheState.NONE);
								}
							} else {
								// Entries that are neither saved nor DOWNLOADED are left alone and
								// do not count as a change.
								continue;
							}
							// Reached only after one of the flag or status writes above.
							bUpdated = true;
						}
					} // for 0 to playlist size
				} // no audio service
			} // cache service exists
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed for the AsyncTask result type; onPostExecute unboxes it with booleanValue.
			return Boolean.valueOf(bUpdated);
		}

		/**
		 * Nothing is rolled back here. The pass writes to the cache service as it goes, so entries
		 * changed before the cancel keep their new values.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean bUpdated) {
			// The list is redrawn only for a pass that was not cancelled and changed something.
			if (!isCancelled() && bUpdated.booleanValue()) {
				// recyclerView is set in onCreate, and its adapter exists only once
				// refreshPlaylistView has run.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop. A cancelled task still returns from doInBackground, but
	 * onPostExecute then skips the redraw.
	 */
	private CacheSyncTask cacheTask;
	
	private View trackInfoView;
	/**
	 * Carries the description's scroll offset across recreation. It is read from the view in
	 * onSaveInstanceState, restored in onCreate, applied by a posted scrollTo in onPrepareDialog,
	 * and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the content of the track info dialog. showTrackInfo writes them,
	 * onPrepareDialog reads them, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It also serves as the request token: a callback shows
	 * its result only while this field still points at the same item, and success, error and
	 * cancel all clear it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, one of three task types depending on the item. It is kept so the progress
	 * dialog's cancel listener and onDestroy can cancel it.
	 */
	AsyncTask trackInfoTask;
	/**
	 * Holds the last live-stream URI whose page fetch returned null. volatile makes a write from
	 * the fetch callback visible to other threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource playlist must go through the manager to be expanded. It decides how
	 * onCreate gets the playlist, whether onRestart reloads it, and whether onStop saves it.
	 */
	private boolean playlistExpandable; 
	/**
	 * Checked in onServiceConnected and in refreshPlaylistView. Whichever of them runs with both
	 * the service and the playlist present starts track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	
	/**
	 * Found in onCreate. Several methods call getAdapter on it without a null check, so they must
	 * not run before onCreate has set it.
	 */
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null unless the options menu has been built while refreshNeeded was set. The spinner methods
	 * expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the refresh menu item existed.
	 */
	private boolean progressWhenReady;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
	 * playlistExpandable in onCreate and saved across recreation.
	 */
	private boolean refreshNeeded;
	
	/**
	 * True from the moment info is shown until the dialog is closed with OK or cancelled.
	 * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to force a
	 * playlist max age of 0.
	 */
	boolean showingTrackInfo;
	
	/**
	 * -1 means the id has not been looked up yet. onCreate resolves it once, and the share
	 * fallbacks use it to get the app name.
	 */
	int appNameResId = -1;
	
	/**
	 * Together with pendingPermissionTrack, this records which sound type and track are waiting.
	 * The values live through the confirm dialog, the settings screen and the permission request,
	 * and -1 in both means nothing is waiting.
	 */
	private int pendingPermissionType = -1; // no permission pending
	private int pendingPermissionTrack = -1;
	
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * This screen's playlist. onServiceConnected may replace it with the service's own object, and
	 * a load or expansion may replace it with the manager's, so no code should keep an older
	 * reference to it.
	 */
	private Playlist playlist;
	private AudioCacheApi downloadObserver;
	private AudioCacheService audioCacheService;
	/**
	 * Set in onStart right after bindService as well as in onServiceConnected, so onStop unbinds
	 * even if the connection callback has not arrived.
	 */
	private boolean cacheBound;
	
	private Toast toast = null;
	
	/**
	 * The starting values stay in effect only when applyToolbarTheme gets no swatch colour and
	 * finds no toolbar_theme attribute.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * The last swatch background, applied to the controls bar in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Becomes true only in onServiceConnected. bindRequested covers the gap between bindService
	 * and that callback.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;	
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	/**
	 * These view references are cached lazily. The update methods look a view up again while its
	 * reference is null, and onStop drops trackTitleView and seekBar so they are found afresh.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped on each blink tick. The next tick shows the label when it is set and hides it when
	 * it is not.
	 */
	private boolean labelVisible = false;
	
	/**
	 * Created on the thread that builds the activity, so posted runnables run there. The track
	 * info code uses it to move dialog and toast work out of task callbacks.
	 */
	private final Handler handler = new Handler(); // main thread handler
	private int lastRotation = -1;
	/**
	 * -1 means no auto-play track was requested.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Static, so it is shared by every instance of this activity. Here it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	private static boolean enabledByDefault = true;
	
	/**
	 * Ids for the managed dialog calls: showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog all switch on these.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * REQ_WRITE_SETTINGS returns through onActivityResult, the storage codes through
	 * onRequestPermissionsResult.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	
	/**
	 * These must equal the pendingType values 1 to 3 used by setTrackAsSound and the context menu
	 * groups.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	
	/**
	 * Holds the last title passed to setTrackTitle, and is null until the first call.
	 */
	private String statusText;
	
	/**
	 * Set on connect and cleared in onDestroy. onStop and onServiceDisconnected leave it as it is,
	 * so code running after onStop can still see the last service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, so this connection works only with services
			// whose onBind returns that type.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist handover below, so it first reflects whatever playlist the
			// service held when it connected.
			refreshPlayerUi();
			// audioService can be null here; every use below checks it first.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts ours. A service already
				// holding the same playlist replaces ours, so activity and service share one
				// object and index changes show in both.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Whenever this activity hands the service a playlist, it also resets
					// startIndex to 0 and turns auto-play off.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameList(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					                
                    // The adapter exists only once refreshPlaylistView has run.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(servicePlaylist);
                    }
				}
				// An explicit AutoPlayTrack extra wins over autoPlayPending. Both are cleared so
				// playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn once the service is known, because getShuffleMode and
			// getRepeatMode can fall back to the service when no stored mode is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound changes here. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Uses the same ServiceBinder cast as the player connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			// Both names are fixed strings. The first is a shared cache file, and the second
			// includes this activity's class name.
			audioCacheService.loadIfNotFound("Audioplayer_1584365522_fbff033e7d_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			downloadObserver = null;
		}
	};
	
	// toggles the current time label while playback is paused
	private Blinker blinkController = new Blinker(new Runnable() {
		// Each tick flips the label's visibility. stopBlink ends the cycle and forces the label
		// back to visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});
	
	/**
	 * Polls the service about once a second while it plays. The runnable reschedules itself only
	 * while isPlaying is true, so a pause or stop ends the loop after one more tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					String s;
					// A position of -1 is passed to setProgress unchanged, and the label then
					// reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						s = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(seekPosition);
						s = "0:00";
					}
					setCurrentTimeText(s);
					if (audioService.isPlaying()) {
						// postDelayed on the seek bar runs the next tick on that view's thread.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
	    }
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio. Only a phone type of NONE counts as no
	 * radio, which hides and blocks the ringtone option.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (tm != null);
		return !hasTelephony || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		// Read-only and every other state fail this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
	 */
	private String getRingtoneTypeLabel(final int type) {
		// Used inside toast texts. For example, TYPE_ALARM yields the alarm_sound string.
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	
	/**
	 * pendingType is 1 for ringtone, 2 for notification and 3 for alarm. It is also the permission
	 * request code, so it must equal the REQ_WRITE_EXTERNAL_STORAGE_* constant handled in
	 * onRequestPermissionsResult. The pending fields are set before any request so the result
	 * knows which track to use.
	 */
	private void setTrackAsSound(final int pendingType, final int track) {
		pendingPermissionType = pendingType;
		pendingPermissionTrack = track;
		// On devices below API 23, ContextCompat reports a permission declared in the manifest as
		// granted, so the granted branch runs at once there.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial, so the confirm
			// dialog explains the request before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int result) {
						switch (result) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1; // no permission pending
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored pendingPermissionType, read when the
							// button is pressed rather than taken from the pendingType argument.
							ActivityCompat.requestPermissions(Audioplayer_1584365522_fbff033e7d.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
							break;
						// Any other button id also clears the pending state.
						default:
						    pendingPermissionType = -1; // no permission pending
						    pendingPermissionTrack = -1;
							break;
						}
					}
				};
				String sMessage;
				sMessage = getString(R.string.file_save_permission_request);
				// showConfirmDialog attaches this one listener to both OK and Cancel, so the
				// switch on the button id tells them apart.
				showConfirmDialog(sMessage, l,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface di) {
								pendingPermissionType = -1; // no permission pending
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// No explanation needed: request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}
		} else { // Manifest.permission.WRITE_EXTERNAL_STORAGE granted
			// Permission is already granted, so act now and clear the pending state; no callback
			// will follow.
			switch (pendingPermissionType) {
			case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_ALARM:
				setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1; // no permission pending
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a cellular radio for ringtones. The first failure shows a toast and nothing is sent.
	 */
	private void setAsSystemSound(final int position, final int type) {
		// This check comes first, so with storage unmounted the storage message shows even when
		// there is no playlist. getRingtoneTypeLabel throws for an unknown type here.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), 
							Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			// isValidIndex guards getItem. An out-of-range position ends in the could-not-get-item
			// toast.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
									getRingtoneTypeLabel(type)), 
									Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only ringtones need a radio. Notification and alarm sounds pass this check on
				// any device.
				if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					return;
				}
										
				// The sound is set by SetRingtoneService, which reports back through local
				// broadcasts to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The service gets three extras: the item, the playlist folder, and the
				// RingtoneManager type. putExtra with the item requires AudioItem to be Parcelable
				// or Serializable.
				intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else { // item == null
				String s = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			}
		} else { // playlist == null
			String s = getString(R.string.error_no_playlist);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the share text. Title "Song", artist "Band", no album and year "1999" give "Song
	 * (Band, 1999)"; a year alone gives "Song (1999)". Remote items get their URI appended after a
	 * space, and an empty title falls back to the URI. The result always goes through
	 * listening_to, even for a null item.
	 */
	private String describeTrack(final AudioItem item) {
		String ret = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String s1 = item.artist;
				String s2 = item.album;
				String s3 = item.year;
				boolean b1 = s1 != null && s1.length() > 0;
				boolean b2 = s2 != null && s2.length() > 0;
				boolean b3 = s3 != null && s3.length() > 0;
				// Parts are joined with ", " in the order artist, album, year. For example, album
				// "Live" and year "1999" without an artist give "Song (Live, 1999)".
				if (b1 || b2 || b3) {
					title += " (";
					if (b1) {
						title += s1;
						if (b2) {
							title += ", " + s2;
						}
						if (b3) {
							title += ", " + s3;
						}
					} else if (!b2) {
						// Reached with no artist and no album, so only the year can follow.
						if (b3) {
							title += s3;
						}
					} else {
						title += s2;
						if (b3) {
							title += ", " + s3;
						}
					}
					title += ")";
				}
				// isUrl decides whether the uri is appended. Local items get no uri in the text.
				if (item.isUrl()) {						
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				ret = title;
			} else {
				String s1 = item.uri;
				if (s1 != null && s1.length() > 0) {
					ret = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, ret);
	}
	
	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException. With nothing stored, OFF is returned, so null comes only from
	 * missing preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}
	
	/**
	 * The playlist and service fallbacks apply only when loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * maxAgeMillis is passed to the manager unchanged. Callers pass 0 or 24 h, which is 86,400,000
	 * ms.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// Asks the manager service to load the saved JSON file. The result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, which receives only
		// between onStart and onStop.
		Intent intent = new Intent(
				"com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.LOAD", null, this, 
				Audioplayer_1584365522_fbff033e7d_PlaylistManager.class
			);
		intent.putExtra(
				"com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", 
				"Audioplayer_1584365522_fbff033e7d_playlist.json"
			);
		intent.putExtra(
				"com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis
			);
		startService(intent);
	}
	
	/**
	 * Resolves the mode in the same order as getRepeatMode: stored preference first, then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * The mode is stored under PLAYLIST_MODE. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}
	
	/**
	 * Pause shows only when bPlaying is set and the service holds this playlist; in every other
	 * case play shows.
	 */
	private void updatePlayPauseButtons(final boolean bPlaying) {
		boolean b = bPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			// Looked up again while null, so this works even if onCreate did not find the button.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (b) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (b) {
				pauseButton.setVisibility(View.VISIBLE);	
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps whatever drawable is already set and only switches the tint to the accent
	 * colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			// Any mode other than the two named gets the SEQUENTIAL drawable and tint, and applies
			// the filter itself before returning.
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Modes are stored under this fixed file name, not under one file per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", MODE_PRIVATE);
	}
	
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		// Back presses and taps outside the dialog go to the cancel listener. The callers use that
		// listener to clear their pending state.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, l)
		.setNegativeButton(android.R.string.cancel, l)
		.setOnCancelListener(c)
		.create()
		.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menu items carry the track position as the item id and the action as the group id.
		// Groups 1 to 4 and 6 are added in onCreateItemMenu, and both places must keep these
		// numbers.
		int pos = item.getItemId();
		// An item id of -1 carries no track position, so such items go to the base class.
		if (pos != -1) {
			int nGroupId = item.getGroupId();
			switch (nGroupId) {
			// Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and up, then
			// storage permission. The group number doubles as pendingType and as the storage
			// request code.
			case 1: // ringtone
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						setTrackAsSound(1, pos);
					} else {
						requestWriteSettingsThenSet(1, pos);
					}
				}
			break;
			case 2: // notification
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						setTrackAsSound(2, pos);
					} else {
						requestWriteSettingsThenSet(2, pos);
					}
				}
			break;
			case 3: // alarm
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						setTrackAsSound(3, pos);
					} else {
						requestWriteSettingsThenSet(3, pos);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem albumItem = playlist.getItem(pos);
						if (albumItem != null) {
							String title;
							title = describeTrack(albumItem);
							// describeTrack formats through listening_to, so this fallback applies
							// only when that formatted text comes out empty.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
								).show();
						}
					} else {
						Toast.makeText(this, 
								R.string.error_no_playlist, Toast.LENGTH_LONG
							).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // info
				if (playlist != null) {
					AudioItem currentSong = playlist.getItem(pos);
					if (currentSong != null) {
						gettingTrackItem = currentSong;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							Playlist thisPlaylist = playlist;
							String sTitle = audioItem.title;
							// This PLAY intent is not started here. It is wrapped in a
							// PendingIntent and handed to the cache download as its autoplay
							// intent.
							Intent intent = new Intent(
									"com.ixlerel.dev6842.app631074.audio.action.PLAY", 
									null, 
									Audioplayer_1584365522_fbff033e7d.this,
									AudioService.class
								);
							intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", pos);
							// PLAYER_TYPE 0 is the same value the activity sends when binding in
							// onStart and when the play button is pressed.
							intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null) {
								intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							// Besides the track index, the PLAY intent carries the playlist id,
							// the manager prefix and a PendingIntent that loads this screen's JSON
							// file. The title is added only when it is non-empty.
							intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584365522_fbff033e7d_PlaylistManager.getPrefix());
							if (sTitle != null && !sTitle.isEmpty()) {
								intent.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", sTitle);
							}
							Intent assistIntent = Audioplayer_1584365522_fbff033e7d_PlaylistManager.createLoadIntent(
									this, 
									"Audioplayer_1584365522_fbff033e7d_playlist.json"
								);
							// PendingIntents that differ only in extras match an existing one with
							// the same request code. With flags 0 that match would be reused with
							// its old extras. A fresh id from IdGenerator for each keeps every
							// track's PLAY and load intents distinct.
							PendingIntent assistPendingIntent = PendingIntent.getService(
									this, IdGenerator.nextId(), 
									assistIntent, 
									0
								);
							intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT", assistPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(
									this, 
									requestCode, 
									intent, 
									0
								);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									// Without a bound cache service, the same request goes out as
									// a DOWNLOAD intent carrying the autoplay PendingIntent.
									Intent cacheIntent = new Intent(
											"com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class
										);
									cacheIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
									cacheIntent.putExtra(
											"com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", 
											pendingIntent
										);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this, 
										R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG
									 ).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Group 12 starts a plain download with no autoplay. Without a bound
							// cache service it goes out as a DOWNLOAD intent with AUTOPLAY false.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class
									);
								intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.startDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. Unlike download and delete, it has no
				// intent path.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both simply play the track at pos.
				playTrackAt(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				{
					boolean bStartService = false;
					if (audioService != null && playlist != null) {
						boolean b = false;
						// Pause, stop and restart act only when the service holds this playlist
						// and pos is its current track.
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							b = true;
						}
						bStartService = b;
					}
					if (bStartService) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				{
					boolean bStartService = false;
					if (audioService != null && playlist != null) {
						boolean b = false;
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							b = true;
						}
						bStartService = b;
					}
					if (bStartService) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				{
					boolean bChanged = false;
					if (audioService != null && playlist != null) {
						// For the current track, restart seeks to 0 and zeroes the cached size.
						// For any other track only the cached size is zeroed, and that needs the
						// cache service.
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(pos), 0);
							}
							bChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(pos), 0);
							bChanged = true;
						}
						if (bChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// Without a bound cache service, the delete goes out as a DELETE
							// intent keyed by the item's uri.
							Intent intent = new Intent(
									"com.ixlerel.dev6842.app631074.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class
								);
							intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Returns true for every recognised group, even when that group's menu flag is off.
			return true;
		}
		// Reached for an item id of -1.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen. The answer comes back through onActivityResult with
	 * REQ_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSet(final int pendingType, final int track) {
		pendingPermissionType = pendingType;
		pendingPermissionTrack = track;
        final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int result) {
				switch (result) {
				case DialogInterface.BUTTON_NEGATIVE:
					// no permission pending
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI must name this application's own package so the
						// settings screen opens for this app.
						intent.setData(Uri.parse("package:com.ixlerel.dev6842.app631074"));
						startActivityForResult(intent, REQ_WRITE_SETTINGS);   
					}
					break;
				default:
					// no permission pending
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
    	};
    	String sMessage;
    	sMessage = getString(R.string.write_settings_permission_request);
    	showConfirmDialog(sMessage, l, 
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(final DialogInterface di) {
						// no permission pending
    					pendingPermissionType = -1;
    					pendingPermissionTrack = -1;
					}
					});
	}
	
	/**
	 * Group ids here must match the cases in onContextItemSelected, and the item id carries the
	 * position back. Info is offered only when the item exists, and ringtone also needs a cellular
	 * radio.
	 */
	@Override
	public void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
		if (playlist != null) {
			// An invalid position adds no items and no header.
			if (playlist.isValidIndex(position)) {
				AudioItem albumItem = playlist.getItem(position);
				if (albumItem != null) {
					menu.setHeaderTitle(albumItem.title);
					menu.add(
							6, 
							position, 
							0,
							R.string.audio_context_menu_track_info
						);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone item is left out on devices without a radio, matching the check in
				// setAsSystemSound.
				if (showRingtoneMenu && hasCellularRadio()) {
					menu.add(
							1, 
							position, 
							0,
							R.string.audio_context_menu_ringtone
						);
				}
				if (showNotificationMenu) {
					menu.add(
							2, 
							position, 
							0,
							R.string.audio_context_menu_notification_sound
						);
				}
				if (showAlarmMenu) {
					menu.add(
							3, 
							position, 
							0,
							R.string.audio_context_menu_alarm_sound
						);
				}
				if (showShareMenu) {
					menu.add(
							4, 
							position, 
							0,
							R.string.audio_context_menu_share
						);
				}
			}
		}
	}
	
	@Override
	public void onItemSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1584365522_fbff033e7d_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when themeHelper reports the material theme.
		return themeHelper.isTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not used; the permission is re-checked directly. On success the flow
		// continues with the storage-permission step in setTrackAsSound.
		switch (requestCode) {
		case REQ_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingPermissionTrack != -1) {
						setTrackAsSound(pendingPermissionType, pendingPermissionTrack);
					}
				}
			} else {
				// no permission pending
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		break;
		default:
		}
		// The base class also receives every result, including REQ_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The index is set on the playlist before the service receives it, so both agree on the track.
	 * Nothing plays without a service. The track is read from the adapter, so position must be
	 * valid for it.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem currentSong = null;
        // recyclerView must already exist. A null adapter, or a null item at this position, means
        // nothing plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
        	currentSong = playlistAdapter.getItem(position);
        }
        if (currentSong != null) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.startIndex = 0;
        		audioService.setAutoPlay(false);
        		// The action comes from the service instance, and the intent targets the service's
        		// own class.
        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", position);
        		startService(intent);
        		// Dropping the cached view makes setTrackTitle look it up again.
        		trackTitleView = null;
        		// When not yet bound, this binds with the same PLAY intent, and onServiceConnected
        		// then refreshes the UI.
        		if (!serviceBound) {
        			bindRequested = true;
        			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        		} else {
        			refreshPlayerUi();
        		}
        	}
        }
	}
	
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist even if it was on another one, then
					// requests this playlist's current index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Without a playlist, track 0 is requested.
					int track = 0;
					if (playlist != null) {
						// getCurrentIndex can return -1 when nothing is selected, and that value
						// is sent as the track index unchanged.
						track = playlist.getCurrentIndex();
					}
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", track);
					intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop go to the service whichever playlist it holds.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With another playlist playing, prev only moves this playlist's cursor and
				// redraws the list.
				if (isPlayingThisPlaylist()) {
					// isPlayingThisPlaylist also proves that audioService is non-null, so it is
					// used directly here.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same rule as prev: with another playlist playing, only the cursor moves.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
						);
					break;
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				default:
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
						);
					break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first, because onStart registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1584365522_fbff033e7d_activity_title);
		// The controls layout is inflated into the stub before any button lookups, since the
		// buttons live inside it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id, so onToolbarSwatchReady can find it
			// as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}   
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}		
		
		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audioplayer_1584365522_fbff033e7d.this);
        recyclerView.setLayoutManager(layoutManager);
		
        if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean bHaveRefreshInfo = false;
		// These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request still open at save time is shown again, and it makes the
			// playlist load below use a max age of 0.
			bHaveRefreshInfo = gettingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		// The launching intent's AutoPlayTrack is applied once both the service and the playlist
		// exist, by onServiceConnected or refreshPlaylistView, whichever sees both first.
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		
		// If the manager is already running, no new load starts here. Expandability is recomputed
		// only on a fresh start, because restored state carries it.
		if (Audioplayer_1584365522_fbff033e7d_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audioplayer_1584365522_fbff033e7d_track_types, 
						R.array.Audioplayer_1584365522_fbff033e7d_track_files);
				// refreshNeeded follows expandability, so the refresh menu item exists only for an
				// expandable playlist.
				refreshNeeded = playlistExpandable;
			}
			if (Audioplayer_1584365522_fbff033e7d_PlaylistManager.isExpanding(this)) {
				// The menu is not built yet, so this records the spinner request in
				// progressWhenReady for onCreateOptionsMenu.
				showRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audioplayer_1584365522_fbff033e7d_track_types, 
					R.array.Audioplayer_1584365522_fbff033e7d_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long ms;
				// 0 while track info is open or pending. Otherwise 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				if (showingTrackInfo || bHaveRefreshInfo) {
					ms = 0;
				} else {
					ms = 24L * 60L * 60L * 1000L;
				}
				loadPlaylist(ms);
			} else {
				// A playlist that needs no expansion is built right here from the resource arrays,
				// with no manager round trip.
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.path = "Audioplayer_1584365522_fbff033e7d/playlist_6";
				exp = exp.fromResources(
						this, 
						R.array.Audioplayer_1584365522_fbff033e7d_track_files,
						R.array.Audioplayer_1584365522_fbff033e7d_track_titles, 
						R.array.Audioplayer_1584365522_fbff033e7d_track_descriptions, 
						R.array.Audioplayer_1584365522_fbff033e7d_track_types);
				exp.createMode = Playlist.CreateMode.AUTOMATIC;
				// The modes come from the stored preferences, so a fresh playlist starts with the
				// user's last choices. expandPlaylist sets the same path, create mode, modes and
				// owner class.
				exp.shuffleMode = getShuffleMode();
				exp.repeatMode = getRepeatMode();
				exp.ownerClass = getClass().getName();
				// refreshPlaylistView runs now. If no service is bound yet, its auto-play step
				// waits for onServiceConnected.
				playlist = exp.build();
				refreshPlaylistView();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the accent from the theme attribute. A later swatch
		// calls it again, through onToolbarSwatchReady, with its own text colour.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface di, final int ok) {
								// OK and cancel both clear showingTrackInfo, so onPrepareDialog
								// stops refilling the dialog and onCreate stops forcing a fresh
								// load.
								showingTrackInfo = false;
							}
						}) 
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
			return dialog;
		case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
		        loadingDialog.setMessage(getString(R.string.getting_track_info));
		        loadingDialog.setIndeterminate(true);
		        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface di) {
						// Cancelling also removes the dialog, so the next request creates a new
						// one. With no task running, the dialog just closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			return dialog;
		default:
            return super.onCreateDialog(id);
		}
	}
	
	/**
	 * True only for a non-null string that differs from the last URI whose page fetch returned
	 * null. A later failing stream replaces the remembered URI.
	 */
	private boolean isNewHtml(final String html) {
		if (html != null) {
			if (!html.equals(this.lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This can be called from a background task's callback. The fields are cleared here, but all
	 * view work and showDialog are posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String sShoutcast;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The comparison is by reference: only the object returned by empty() counts
					// as no data.
					if (info != null && info != StreamStatus.empty()) {
						String sLineBreak = System.getProperty("line.separator");
						String sTitle = info.getStreamTitle();
						// Example: item title "Radio One" with page title "Live Set" gives "Radio
						// One", two line breaks, then "Live Set".
						if (sTitle.length() > 0) {
							sTitle = item.title + sLineBreak + sLineBreak + sTitle;
						} else {
							sTitle = item.title;
						}
						trackInfoTitle = sTitle;
						// A status of 0 is shown as offline, any other value as online.
						sShoutcast = getString(info.status != 0 ? 
								R.string.metadata_status_online : R.string.metadata_status_offline);
						// Four lines follow the status: current and unique listeners, peak
						// listeners, max listeners, then bitrate, each built from its own format
						// string.
						sShoutcast += sLineBreak
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						sShoutcast += sLineBreak
								+ getString(R.string.metadata_peak_listeners, info.peakListeners);
						sShoutcast += sLineBreak
								+ getString(R.string.metadata_max_listeners, info.maxListeners);
						sShoutcast += sLineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} // SHOUTcast
					else {
						trackInfoTitle = item.title;
						sShoutcast = "";
					}
					// Artist, album and year are always emptied, so those sections stay hidden.
					// Only title, the SHOUTcast block and the description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = sShoutcast;
					trackInfoDescription = item.description;
					// The scroll is reset so a new result opens at the top. showDialog then runs
					// onPrepareDialog, which reads the fields set above.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the request token and the task reference without touching any dialog.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * Only the stored offset is reset. onPrepareDialog refills the view itself.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}
	
	private boolean isPlayingThisPlaylist() {
		// A service with no playlist is left to isSameList here, whereas PlaylistManagerReceiver
		// explicitly counts it as playing this playlist.
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is pinned to the toolbar with its icon. Otherwise it
		// is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when refreshNeeded. A spinner requested before the menu
		// existed is shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the fetch. gettingTrackItem is cleared next, so a result that
		// arrives late fails the callbacks' identity check and is not shown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean bHandled = false;
		String s;
		switch (itemId) {
		case R.id.shuffle_mode_off:
			// The shuffle cases leave bHandled false, so the base class still receives these items
			// after the mode is set.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); 
				bHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				bHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				bHandled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			bHandled = true;
			break;
		case R.id.goto_current_track:
			// This item only shows the no_current_track toast.
			s = getString(R.string.no_current_track);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			bHandled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistView can restore it
			// when PLAYLIST_EXPANDED arrives.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			bHandled = true;
			break;
		case R.id.share:
			{
				// Share text prefers the service's now-playing text once it is prepared, skipping
				// the no_track placeholder and adding the URI of a remote item. Otherwise it uses
				// the playlist's current track, and failing that the app name.
				String title = "";
				boolean bDone = false;
				if (audioService != null) {
					if (audioService.isPrepared()) {
						String sNowPlaying = audioService.getNowPlayingText();
						if (sNowPlaying != null && sNowPlaying.length() > 0) {
							if (!sNowPlaying.equals(getString(R.string.no_track))) {
								title = getString(R.string.listening_to, sNowPlaying);
							}
						}
						AudioItem currentSong = audioService.getCurrentItem();
						if (currentSong != null) {
							if (currentSong.isUrl()) {
								if (title.length() > 0) {
									title += " ";
								}
								title += currentSong.uri;
							}
						}
						bDone = true;
					}
				}
				if (!bDone) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							title = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				// Example: with no prepared service and a current index of -1, the title is still
				// empty here and becomes listening_to with the app name.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, 
							AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				bHandled = true;
			} // if share
			break;
		}
		return bHandled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Scroll position, player state and current track are stored on every pause.
		saveScrollPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The dialog's views are filled only while showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String sTitle = trackInfoTitle;
							if (sTitle == null || sTitle.length() <= 0) {
								sTitle = getString(R.string.track_has_no_title);
							}
							textView.setText(sTitle);
						}
					}
					
					{
						// Artist, album, year, the status block and the description all follow one
						// rule: non-empty text shows the heading, the divider and the text, while
						// null or empty hides all three.
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog has laid out,
								// restoring the saved offset.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() { 
								        @Override
								        public void run() {
								        	// trackInfoScrollY is read when the runnable runs, not
								        	// when it is posted.
								        	scrollView.scrollTo(0, trackInfoScrollY); 
								        }
								    });
									
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		// Showing this dialog is what starts the fetch. The context menu's info item calls
		// showDialog, and this runs on every show, including a restored one. So gettingTrackItem
		// must be set before showDialog and cleared once the result is handled.
		case DIALOG_GETTING_TRACK_INFO:
			if (gettingTrackItem != null) {
				final AudioItem currentSong = gettingTrackItem;
				// Live streams fetch a status page by URI. Other items read file metadata, either
				// from an asset or from the URI.
				if (currentSong.type.isLiveStream()) {
					if (isNewHtml(currentSong.uri)) {
						HtmlFetchTask.StatusCallback listener = new HtmlFetchTask.StatusCallback() {
							@Override
							public void onResult(final StreamStatus result) {
								// A null result records this URI. isNewHtml then returns false for
								// it, and the next request opens the dialog at once with no
								// SHOUTcast section instead of fetching again.
								if (result == null) {
									lastBadHtml = currentSong.uri;
								}
								// The identity check drops a result from a request that was
								// cancelled or replaced. onCancel and onFetchError clear
								// gettingTrackItem, so a late callback shows nothing.
								if (gettingTrackItem == currentSong) {
									showTrackInfo(currentSong, result);
								}
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						
						trackInfoTask = task;
						task.execute(new String[] { currentSong.uri });
						// The break leaves the switch, so the metadata path below never runs for a
						// live stream.
						break;
					} else {
						StreamStatus info = StreamStatus.empty();
						showTrackInfo(currentSong, info);
						break;
					}
				} // is a live stream
				AudioInfoCallback listener = new AudioInfoCallback() {
					@Override
					public void onTrackInfo(final TrackDetails info) {
						// Only whether the metadata is null is checked. The dialog is filled from
						// the item itself, with an empty load result.
						if (info != null) {
							if (gettingTrackItem == currentSong) {
								showTrackInfo(currentSong, StreamStatus.empty());
							}
						} else {
							onFetchError();
						}
					}

					// Also called directly from onTrackInfo when the metadata is null.
					public void onFetchError() {
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Audioplayer_1584365522_fbff033e7d.this, 
											getString(R.string.unable_to_get_track_info), 
											Toast.LENGTH_LONG
										).show();
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}

					public void onFetchCancelled() {
						trackInfoTask = null;
						gettingTrackItem = null;
					}
				};
				// Assets go through AssetMetadataTask, which needs an open AssetFileDescriptor.
				// openFd throws IOException for a missing asset, and also for one stored
				// compressed, which the catch below handles.
				if (currentSong.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String assetFile = currentSong.uri;
						// Assets sit under the playlist folder when one is set. For example,
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
							assetFile = playlist.folder + "/" + assetFile;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetFile);
						task.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Audioplayer_1584365522_fbff033e7d.this, 
											getString(R.string.unable_to_get_track_info), 
											Toast.LENGTH_LONG
										).show();
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				} else {
					MetadataFetchTask task = new MetadataFetchTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { currentSong.uri });
				}
			} else { // currentSong == null
				// Without a request item, the progress dialog is removed from a posted runnable
				// that also shows the error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String s = getString(R.string.unable_to_get_track_info);
							Toast.makeText(Audioplayer_1584365522_fbff033e7d.this, s, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off item, and every other mode checks the on item.
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				switch (mode) {
				case SEQUENTIAL:
					id = R.id.shuffle_mode_off;
					break;
				default:
					id = R.id.shuffle_mode_on;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Each repeat mode checks its own submenu item.
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
	    // Request codes 1 to 3 are the pendingType values from setTrackAsSound. The pending state
	    // is cleared whatever the outcome, so a denied request leaves nothing to retry.
	    switch (requestCode) {
	    	case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
	    		// An empty results array counts as not granted.
	    		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			    }
			    break;
	        case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
	        	if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			    }
			    break;
	        case REQ_WRITE_EXTERNAL_STORAGE_ALARM:
	        	if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			    }
			    break;
	        default:
	        	// Unknown codes go to the base class, but the pending state below is still
	        	// cleared.
	        	super.onRequestPermissionsResult(requestCode, permissions, results);
	        	break;
	    }
	    // no permission pending
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload here. EXPANDED triggers a fresh expansion, and SAVED a
		// load with a 24 h max age.
		if (playlistExpandable) {
			// Only expandable playlists refresh the ads and reload here.
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1584365522_fbff033e7d_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a request is open. putParcelable requires AudioItem to implement
		// Parcelable.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending. onStop
		// clears both flags so the next onStart binds again.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				// The START action and PLAYER_TYPE 0 travel in the bind intent. bindService hands
				// that intent to onBind, not to onStartCommand.
				Intent intent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START", null, this, 
						AudioService.class);
				intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				// The cache service is bound inside the same guard, so it is bound only when the
				// player binding is requested too.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
				cacheBound = true;
			}
		}
		// Receivers are registered here and unregistered in onStop, so they only run between
		// onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter();
	    	audioServiceFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
	    	audioServiceFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioServiceFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
	    	audioServiceFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
	    	audioServiceFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
	    	audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	// Registered with LocalBroadcastManager, so only broadcasts sent through it within
	    	// this process arrive.
	    	localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter  setRingtoneFilter = new IntentFilter();
			setRingtoneFilter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter  playlistManagerFilter = new IntentFilter();
			playlistManagerFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
		// Runs before the connection callback arrives. onServiceConnected refreshes again once the
		// service is bound.
		refreshPlayerUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Expandable playlists are written back on leaving the screen unless the manager
			// reports them as saved.
			if (!Audioplayer_1584365522_fbff033e7d_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when only bindRequested is set, which covers a bind whose callback has
			// not arrived yet.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again on next use, by setTrackTitle and refreshPlayerUi.
		trackTitleView = null;
		seekBar = null;
		// This also clears progressWhenReady, so a spinner request does not survive a stop.
		hideRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background colour; the controls bar then keeps its background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		// The text colour goes on to recolour the controls. A -1 here makes applyToolbarTheme fall
		// back to the theme attribute.
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
		
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Without the menu item, the request is kept in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean bPending;
		if (refreshMenuItem != null) {
			// Expanding the item's action view is how the spinner is shown, and collapsing it
			// hides the spinner.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			bPending = false;
		} else {
			// show it once the menu item exists
			bPending = true;
		}
		progressWhenReady = bPending;
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private void restoreScrollPosition() {
		// getPreferences is private to this activity, unlike getPrefs, so listIndex is kept for
		// this screen only.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is saved as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// Besides the list position, the playlist's player state name and current
					// track index are written when a playlist exists.
					edit.putInt("listIndex", position);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this returns.
					edit.commit();
				}
			}
		}
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audioplayer_1584365522_fbff033e7d_PlaylistManager.class
			);
		// Unlike the builder in onCreate, this one gets no withTracks call. Track files, titles,
		// descriptions and types go to the manager as resource ids in the extras below.
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.path = "Audioplayer_1584365522_fbff033e7d/playlist_6";
		exp.createMode = Playlist.CreateMode.AUTOMATIC;
		exp.shuffleMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		exp.ownerClass = getClass().getName();
		// The built playlist reaches the manager through its static holder, the same way
		// savePlaylist hands over the playlist.
		Audioplayer_1584365522_fbff033e7d_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584365522_fbff033e7d_track_files);
		intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584365522_fbff033e7d_track_titles);
		intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584365522_fbff033e7d_track_descriptions);
		intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584365522_fbff033e7d_track_types);
		intent.putExtra(
				"com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", 
				"Audioplayer_1584365522_fbff033e7d_playlist.json"
			);
		intent.putExtra(
				"com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true
			);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED arrives, or an ERROR with status
		// ERROR_EXPANDING, or onStop hides it.
		showRefreshSpinner();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.action.SAVE", 
				null, this, Audioplayer_1584365522_fbff033e7d_PlaylistManager.class
			);
		intent.putExtra(
				"com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", 
				"Audioplayer_1584365522_fbff033e7d_playlist.json"
			);
		// The playlist travels through the manager's static holder, not the intent, so it must be
		// set before the service handles SAVE.
		Audioplayer_1584365522_fbff033e7d_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// carries the service's current track and state over to a freshly loaded playlist
	private void syncWithServicePlaylist(final Playlist loadedPlaylist) {
		// Returns early when the service holds some other playlist, so unrelated playback is never
		// switched. Otherwise the service always ends up holding loadedPlaylist, even when it had
		// no playlist at all.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds a playlist equal to ours, no index search happens
				// and only the state copy and handover follow.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(loadedPlaylist)) {
						return;
					}
					// The service index is trusted only while it still points at the service's
					// current item. Otherwise the current item is looked up in the loaded
					// playlist, first as an item and then by URI. A result of -1 leaves the loaded
					// index unchanged.
					int nIndex = servicePlaylist.getCurrentIndex();
					if (nIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nIndex), audioService.getCurrentItem())) {
						AudioItem currentSong = audioService.getCurrentItem();
						if (currentSong != null) {
							nIndex = loadedPlaylist.indexOf(currentSong);
							if (nIndex == -1) {
								nIndex = loadedPlaylist.indexOfUri(currentSong.uri);
							}
						} else {
							nIndex = -1;
						}
					}
					// An index taken from the service playlist is applied to loadedPlaylist as it
					// is. This assumes both hold the tracks in the same order.
					if (loadedPlaylist.isValidIndex(nIndex)) {
						loadedPlaylist.setCurrentIndex(nIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including the
				// equal-playlist case.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String sTitle = audioService.getNowPlayingText();
							setTrackTitle(sTitle);
						}
						// Preparing already shows the pause button, so it appears before sound
						// starts.
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// After a stop the title is cleared unless it already shows the no_track
						// text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
					break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
					break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
					break;
				}
				// Every state broadcast redraws the list, including states that are not handled in
				// the switch.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts are ignored until refreshPlayerUi or the Stopped case has
				// found the seek bar.
				if (seekBar != null) {
					int seekPosition = 
							intent.getIntExtra(
									"com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = 
						intent.getStringExtra(
								"com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is blanked unless
				// no_track is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
				if (s != null) {
					// An error message replaces the title until the next text broadcast or UI
					// refresh overwrites it.
					setTrackTitle(s);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {				
				// This is evaluated before playlist is replaced, so it compares the service
				// against the previous playlist. A service with no playlist counts as playing this
				// one.
				boolean bPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				// The modes are read before the swap, so the user's stored choices override
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1584365522_fbff033e7d_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// playlist already points at the loaded object when syncWithServicePlaylist
					// runs, so its isEqualTo check compares the service against the loaded
					// playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once. The EXPANDED branch does not save
					// here, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (bPlayingThisPlaylist) {
						// For a service that was on the old playlist or on none, this keeps it on
						// the loaded one after the sync.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so fall back to a full expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {				
				boolean bPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1584365522_fbff033e7d_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (bPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_fbff033e7d.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	private void refreshPlaylistView() {
        // Returns before onCreate has found the list view, so nothing auto-plays then.
        if (recyclerView == null) {
        	return;
        }
        // The adapter is created once; after that it is only given the new playlist.
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(
	        		this, this, this, 
	        		playlist, 
	        		R.layout.audio_list_row_audioplayer_1584365522_fbff033e7d
	        	));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	adapter.setPlaylist(playlist);
        }
        // The saved list position is restored on every refresh, before any auto-play starts.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
	        	boolean bPlayingThisPlaylist = false;
	        	bPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
	        	// Auto-play starts only when the service is stopped, or paused on another
	        	// playlist, so running playback is not cut off. The requests are cleared either
	        	// way.
	        	if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThisPlaylist)) {
	        		playTrackAt(autoPlayTrack);
		        }
	        	autoPlayTrack = -1;
	        	autoPlayPending = false;
        	} else {
        		if (!autoPlayPending) {
        			return;
        		}
	        	boolean bPlayingThisPlaylist = false;
        		bPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThisPlaylist)) {
	        		playTrackAt(0);
	        	}
	        	autoPlayPending = false;
        	}
        }
	}
	    
    private void refreshPlayerUi() {
    	// The seek bar is looked up again on each call, since onStop clears it. With no service,
    	// or another playlist playing, the controls reset to an idle state.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
		    	updatePlayPauseButtons(false);
		    	setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
		    	seekBar.setEnabled(true);
		    	int seekPosition = 0;
		    	if (audioService.isPrepared()) {
		    		// The seek bar's range is the duration in the service's units, and positions
		    		// use the same units. TimeFormatter turns both into labels.
		    		seekBar.setMax(audioService.getDuration());
		    		// The title is overwritten only when nothing has been shown yet or the
		    		// no_track placeholder is showing.
		    		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		seekPosition = audioService.getCurrentPosition();
		    		String s;
		    		if (seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
		    			s = TimeFormatter.format(seekPosition);
		    		} else {
		    			seekPosition = 0;
		    			seekBar.setProgress(0);
		    			s = "0:00";
		    		}
		    		setCurrentTimeText(s);
		    		int totalTime = audioService.getDuration();
		    		if (totalTime != -1) {
		    			s = TimeFormatter.format(totalTime);
		    		} else {
		    			s = "0:00";
		    		}
		    		setTotalTimeText(s);
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressRunnable, 1000);
		    		}
		    	} else {
		    		seekBar.setProgress(seekPosition);
		    	}
		        // Each refresh installs a new listener, replacing the previous one.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        	
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Dragging seeks only when this playlist is playing. The time label
						// follows the thumb whenever a service is present.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String s = TimeFormatter.format(progress);
								setCurrentTimeText(s);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
		        	
		        });
			    // Pause shows only if the service reports playing and holds this playlist.
			    updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }

	/**
	 * Looked up lazily and kept. Unlike trackTitleView, onStop does not drop it, so the blinker
	 * and stopBlink keep using the same view.
	 */
	private void setCurrentTimeText(String s) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	
	private void setTotalTimeText(String s) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	
	private void setTrackTitle(final String s) {
		// statusText keeps the title for saving state and for comparisons against no_track.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
    }
	
    /**
     * Stops the paused-state blinking and leaves the time label visible. Does nothing until the
     * label has been looked up.
     */
    private void stopBlink() {
    	if (blinkController != null) {
        	if (currentTimeView != null) {
		        blinkController.stop();
		        currentTimeView.setVisibility(View.VISIBLE);
        	}
		}
    }
	
	/**
	 * The service playlist is reshuffled only when its order differs from ours, so a playlist
	 * shared with the service is not shuffled twice.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Our playlist is reshuffled on every switch to SHUFFLE, even when it is already
			// shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean bRandomize = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) { // Check track order
						bRandomize = false;
					}
				}
				if (bRandomize) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit writes synchronously, and loadShuffleMode reads the same key.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
	    		showToast(message);
	        }
		}
	}
	
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			// Repeat goes straight to the service through setRepeatMode, while shuffle changes the
			// service's playlist instead.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
	    		showToast(message);
	        }
		}
	}
	
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// ALL_TRACKS differs from ONE_TRACK only in its drawable. Both end with the accent
				// colour, because the filter set after the switch replaces the one set here.
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(final String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * -1 takes the accent from the toolbar_theme attribute; any other value is the swatch colour.
	 * The tint falls back to the accent when no theme is set.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int suggested = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (suggested != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, suggested));
			}
		} else {
			accentColor = textColor;
		}
		// The tint starts as the accent. When a toolbar_theme is set it is replaced by that
		// theme's secondary text colour, with the accent passed as the fallback.
		tintColor = accentColor;
		int suggested = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (suggested != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, suggested), accentColor);
		}
		// Play, pause, prev, next, the title and both time labels take the accent colour. Only the
		// two mode indicators take the tint.
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

}
