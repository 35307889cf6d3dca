/*
 * Shows an audio playlist with play, pause, previous and next controls, a seek bar, time labels
 * and a title line, and drives playback by sending intents to a bound AudioService. The list is
 * either built at once from resource arrays or obtained from a separate PlaylistManager service
 * that loads, expands and saves it and reports back through local broadcasts. onStart binds the
 * playback and cache services and registers three receivers, and onStop unbinds and unregisters
 * them, so service updates reach this screen only between those two calls. Shuffle and repeat
 * modes live in shared preferences and are copied into both the activity's playlist and the
 * service's playlist. Per-row context menus offer track info, cache actions, sharing, and setting
 * a track as a ringtone, notification or alarm sound after the needed permissions are granted.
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-select and row-menu callbacks so the control buttons and the
 * PlaylistAdapter rows report straight back to this activity.
 */
public class Audioplayer_1584365524_f28204aa36 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {

    /**
     * Stays -1 until onCreate resolves the app name resource; the share actions use it to build
     * their fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending; it doubles as the runtime permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row to set as a sound once the pending permission step ends; reset to -1 together
     * with pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause, previous and next buttons, the title and both time labels, and
     * for shuffle or repeat when switched on; applyThemeColors replaces it.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Colour for shuffle and repeat when switched off; applyThemeColors sets it to a muted form of
     * activeColor when the toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrackAt binds again only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; together with serviceBound it keeps onStart from
     * binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding = false;
    /**
     * Set as soon as the cache service bind is requested in onStart, so onStop unbinds even if the
     * connection never completed.
     */
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker gives the current-time label on its next tick; flipped after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Last toolbar background colour given to onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; the track
     * info flow uses it to touch dialogs from async callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1; it is used once, when both a playlist
     * and a bound service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays describe a list that needs expanding by the playlist manager;
     * decides between loading a saved list and building one directly.
     */
    private boolean playlistExpandable;
    private boolean nonConfigRetained;
    /**
     * Whether the options menu keeps the refresh item; saved in instance state.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when it was removed; start and stop
     * of the refresh animation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation then and clears it.
     */
    private boolean progressWhenReady;
    /**
     * When true and no autoPlayTrack is waiting, the first track is started as soon as playlist
     * and service are both ready; cleared once acted on.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView; after connecting it may be the very object the service
     * plays, when both are the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistLoader;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog can be rebuilt after recreation.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the info dialog's description, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the info dialog, filled by setTrackInfo and round-tripped through
     * instance state with matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched while progress dialog 3 is up; non-null at save time
     * means onCreate treats the info flow as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    AsyncTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch returned null; isNewHtml then skips fetching
     * that uri again, and the value is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private static boolean defaultFlag = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager and mirrors playback state,
     * position, title text and errors into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another list's playback never changes this screen.
            if (!isPlayingCurrentPlaylist()) return;

            //-------------------------------------------
            if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold an exact PlaybackState constant name; a missing
                // or unknown name throws instead of being skipped.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title and the pause button and zeroes progress; Stopped
                // zeroes progress and blanks the title unless it already shows the no-track text;
                // Playing refreshes the whole control bar; Paused shows play and starts blinking
                // the time label.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            Audioplayer_1584365524_f28204aa36.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        Audioplayer_1584365524_f28204aa36.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audioplayer_1584365524_f28204aa36.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list matches the new playback
                // state; recyclerView is set in onCreate and assumed present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            //-------------------------------------------
            else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration, so it can be set as progress
                    // unchanged.
                    final int position = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audioplayer_1584365524_f28204aa36.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            //-------------------------------------------
            else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String display = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string; a non-empty text is
                // swapped for an empty title only while the service is stopped and the title is
                // not already the no-track text.
                if (display != null && display.length() != 0) {
                    // A stopped player keeps the title area empty unless it shows the "no track" text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        display = "";
                    }
                } else {
                    display = getString(R.string.no_track);
                }
                Audioplayer_1584365524_f28204aa36.this.setTrackTitle(display);
            }
            //-------------------------------------------
            else if (!"com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                if (errorMessage != null) Audioplayer_1584365524_f28204aa36.this.setTrackTitle(errorMessage);
            }
        }

    }

    /**
     * Receives results of the playlist manager service: loaded, not loaded, expanded and error,
     * and adopts the list the manager holds as its current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and is cleared when there is no service or the service already plays a
            // different non-null list; in that case the new list is only synced, not forced on the
            // service.
            boolean updateService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newList;
            //-------------------------------------------
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }
                // Modes are read before the playlist field is replaced, so the saved or current
                // shuffle and repeat choices carry over onto the freshly loaded list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded list is handed over through the manager's static current playlist
                // rather than through the broadcast intent.
                newList = Audioplayer_1584365524_f28204aa36_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshing the view carries the service's current index and
                    // state into the new list, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A list loaded from the saved file is written back and shared again through
                    // the manager; the expanded path below relies on the expand request asking the
                    // manager to save.
                    savePlaylist();
                    //========================================
                    if (updateService) {
                        // updateService can only still be true when audioService is non-null,
                        // since a null service cleared it above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    //========================================
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            }
            //-------------------------------------------
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example a saved file older than the allowed age,
                // so the list is rebuilt by expanding the resource arrays.
                expandPlaylist();
            }
            //-------------------------------------------
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newList = Audioplayer_1584365524_f28204aa36_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    //========================================
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager holds no list, so a failed
                // expansion does not leave the spinner running.
                stopRefreshAnimation();
            }
            //-------------------------------------------
            else if (!"com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // stopping the refresh animation that expandPlaylist started.
                final String statusName = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's current item, returning a Boolean telling whether any record changed. Its
     * activity field must be set before execute, because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1584365524_f28204aa36 activity;

        @Override protected void onCancelled() {
        }

        @Override protected Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean result = false;
            if (currentList != null && activity.audioCacheService != null) {
                // retainCachedFiles decides whether a cached file may still count as present;
                // resumeQueuedDownloads decides whether QUEUED items are restarted.
                final boolean cacheAvailable = CachePreferences.retainCachedFiles();
                final boolean downloadAllowed = CachePreferences.resumeQueuedDownloads();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in as current
                    // item, so no row is treated as the one playing.
                    boolean inList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = inList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when retention is off
                                // or its file is gone; a DOWNLOADED record without the flag gains
                                // it when the file exists, or falls back to NONE otherwise, and
                                // either case counts as a change.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record restarts its download only when resuming is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!inList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // state whether or not it was downloaded; a stopped service leaves its
                            // record unchanged.
                            if (inList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override protected void onPostExecute(Object data) {
            // doInBackground always returns a Boolean, so the cast holds; rows are redrawn only
            // when something changed and the task was not cancelled.
            Boolean dataChanged = (Boolean) data;
            if (!this.isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat choices under the PLAYLIST_MODE and
     * REPEAT_MODE keys; the list scroll position uses the separate activity-scoped getPreferences
     * file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved choice, then the activity's playlist, then the service, then OFF; the
     * fallbacks are reached only when getSavedRepeatMode returns null, which it does only if the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL when nothing else is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
     * the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, and stores it; the
     * service list is reshuffled only when its order differs from the activity list's new order,
     * so a list that already matches is not shuffled out of step.
     */
    private void setShuffleMode(Playlist.ShuffleMode state, String message) {
        if (playlist != null) {
            playlist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsSame = false;
                if (playlist != null) {
                    playlistsSame = activePlaylist.hasSameOrder(playlist);
                }
                if (!playlistsSame) {
                    activePlaylist.shuffle();
                }
            }
        }
        // The indicator, the stored preference and the optional toast all follow the requested
        // state even when neither list exists.
        updateShuffleIndicator(state);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", state.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show their own drawables in the active tint; OFF and anything else
     * show the plain repeat drawable in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity's list, updates the indicator,
     * stores the name under REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode state, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }
        if (playlist != null) {
            playlist.repeatMode = state;
        }
        updateRepeatIndicator(state);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", state.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Recolours both indicators from the resolved modes; called after a list is adopted or the
     * service connects so they match the stored choices.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by saveListPosition, defaulting to 0, and scrolls the list
            // there.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, for example when no row is fully
            // visible, is stored as 0 so restoreListPosition always gets a valid start.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the commit happens either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields "audio_event": the lowercased "Audio" with the suffix appended.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share actionListener, which tells them apart by the which argument; dismissing
     * the dialog with back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts the play action at the list's
     * current index, or 0 without a list. Pause and stop only send their actions. Previous and
     * next go to the service when it plays this list; otherwise they just move the list cursor and
     * redraw rows without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    serviceIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (resId == R.id.prev) {
                // isPlayingCurrentPlaylist also proves audioService is non-null before its action
                // getters are called.
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1584365524_f28204aa36.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1584365524_f28204aa36.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // super.onCreate sets the layout through setContentView, so the view lookups below find
        // the inflated controls.
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1584365524_f28204aa36_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID keeps whatever id the inflated
        // layout's root declares, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's own size does not depend on its contents, so item changes need no full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Keys read here match those written in onSaveInstanceState.
        if (icicle != null) {
            // Re-establish any track info in progress.
            restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            // A pending item at save time means an info fetch was under way, which also counts as
            // restoring the info dialog.
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // Reapplying the saved title puts the last status or error text back after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built right here. When the manager is busy, its result arrives later through
        // PlaylistManagerReceiver, so only the flags are recomputed on a fresh start and the
        // refresh spinner is shown if it is expanding.
        if (!Audioplayer_1584365524_f28204aa36_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1584365524_f28204aa36_track_types, R.array.Audioplayer_1584365524_f28204aa36_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // DAY_IN_MILLIS is passed as the maximum age of the saved list. 0 is
                // passed while track info is showing or being restored.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays with the
                // stored modes and this class name as owner; refreshPlaylistView then attaches the
                // adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1584365524_f28204aa36/playlist_11";
                Playlist.PlaylistExpander configured = expander.fromResources(this,
                        R.array.Audioplayer_1584365524_f28204aa36_track_files,
                        R.array.Audioplayer_1584365524_f28204aa36_track_titles,
                        R.array.Audioplayer_1584365524_f28204aa36_track_descriptions,
                        R.array.Audioplayer_1584365524_f28204aa36_track_types);
                configured.createMode = Playlist.CreateMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClass = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1584365524_f28204aa36_track_types,
                        R.array.Audioplayer_1584365524_f28204aa36_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audioplayer_1584365524_f28204aa36_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //========================================
        LinearLayout adViewGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewGroup);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584365524_f28204aa36_activity_title);
    }

    /**
     * True for a non-null uri that differs from the last failed stream; a null uri gives false, so
     * no fetch is started for it.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private boolean isCachedFileExisting(String fileName) {
        // Needs a bound cache service and a non-empty name; the full path comes from the cache
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the fields the info dialog shows. Artist, album and year are always cleared here, so
     * those rows stay hidden. A null result, or the object returned by StreamStatus.empty()
     * (compared by reference), gives only the item's title and description.
     */
    private void setTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcast;
        if (result != null && result != StreamStatus.empty()) {
            String eol = System.getProperty("line.separator");
            // With item title "Radio" and stream title "Song" the result is "Radio", two line
            // separators, then "Song"; an empty stream title leaves just "Radio".
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + eol + eol + result.getStreamTitle() : item.title;
            // A non-zero status value is shown as online, zero as offline.
            final boolean isOnline = result.status != 0;
            shoutcast = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks: it drops the task references at once and posts the dialog
     * work to the handler so dialogs are touched on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // creates a new one and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // Setting trackInfoShowing before showDialog(2) is what lets onPrepareDialog
                    // fill the info view.
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    void resetTrackInfoState() { trackInfoTask = null; pendingTrackInfoItem = null; }

    void refreshTrackInfoView() { trackInfoScrollY = 0; }

    /**
     * A textColor of -1 means: take the foreground colour of the toolbar theme. If that theme
     * can't be resolved, activeColor keeps its previous value. inactiveColor is a muted form of
     * activeColor when the theme resolves, and equals it otherwise. Shuffle and repeat start out
     * inactive; their indicator methods recolour them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor first equals activeColor and is muted only when the toolbar theme can be
        // resolved.
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active colour;
        // shuffle and repeat start inactive until updateModeIndicators recolours them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the RecyclerView, the music_controls ViewStub, the seek bar and
        // the ad layout this activity looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A backgroundColor of -1 leaves the control bar background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The colour is kept in toolbarColor and applied to the control bar; the text colour is
        // handed on either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as a toolbar action when sharing is enabled and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need refreshing; it is stored so the
        // refresh animation can expand its action view, and a start requested before the menu
        // existed is carried out now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu subMenus = subMenu.getSubMenu();
            if (subMenus != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenus.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu subMenus = subMenu.getSubMenu();
            if (subMenus != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenus.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Context context = this;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list can scroll back to the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text comes from the service's now-playing text when it is prepared, with
            // the item's uri appended after a space for URL items; otherwise from the activity's
            // current item; with no text at all it falls back to the app name in the listening_to
            // string.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(currentItem);
                    }
                }
                if (listeningTo.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    listeningTo = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to super
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist row, as onCreateItemContextMenu passes the row index as
        // item id; -1 means no row and goes to super.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final Context context = this;

        final int groupId = item.getGroupId();
        // Group 6 is the track info entry; storing the item before showDialog(3) lets
        // onPrepareDialog start the fetch for it.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 18:     // Reset
                // When the row is the service's current track, playback is rewound to the start
                // with autoplay off and the cached size is reset; for any other row only the
                // cached size is reset, and only a change redraws the rows.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:     // Cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 17:     // Stop
                // Stop acts only on the row the service is currently playing from this list; other
                // rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null,
                                        Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 19:     // Clear cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With no bound cache service the delete goes through an intent to
                        // AudioCacheService; otherwise the bound service deletes directly.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the selected row.
            case 14:    // Play
            case 15:
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloading applies only to downloadable items that are not live streams;
                    // the intent path is used when the cache service is not bound.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent carries row, playlist id, manager prefix, title and a
                        // PendingIntent that reloads the saved JSON list, so the service can start
                        // this track after the download. Each PendingIntent gets its own request
                        // code from IdGenerator so the two are not merged by the system.
                        int requestCode = IdGenerator.nextId();
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.PLAY", null,
                                Audioplayer_1584365524_f28204aa36.this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1584365524_f28204aa36_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audioplayer_1584365524_f28204aa36_PlaylistManager.createLoadIntent(
                                context, "Audioplayer_1584365524_f28204aa36_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(context,
                                requestCode, playIntent, 0);

                        // The bound cache service takes the play PendingIntent directly; otherwise
                        // it travels in the download intent with AUTOPLAY set.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audioplayer_1584365524_f28204aa36.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 16:    // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Groups 1 to 3 double as sound types for the permission flow. Write-settings
            // permission is checked first; if it is granted the storage permission step follows,
            // otherwise the settings screen is requested.
            case 3: // Alarm
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 2: // Notification
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 4: // Share
                // Shares the row's text built by buildNowPlayingText, falling back to the app name
                // when that text is empty; errors are reported by toast and nothing is sent.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                listeningTo = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemSelected(int index) {
        // A negative row index is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Only valid rows get a menu; each entry uses its group id to pick the action and the row
        // index as item id. The ringtone entry also needs telephony hardware.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear trackInfoShowing so the dialog is not
                                // rebuilt after the next recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so a late result is not tied to this request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled each time it is shown; each of the five sections is shown
        // only when its text is non-empty, and its heading, separator line and text are hidden
        // together otherwise.
        if (id == 2) {    // Track info
            if (trackInfoShowing && trackInfoView != null) {
                String tmp;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    tmp = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (tmp == null || tmp.length() <= 0) {
                        tmp = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(tmp);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                tmp = trackInfoArtist;
                if (tmp != null && tmp.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(tmp);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                tmp = trackInfoAlbum;
                if (tmp != null && tmp.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(tmp);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                tmp = trackInfoYear;
                if (tmp != null && tmp.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(tmp);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                tmp = trackInfoShoutcast;
                if (tmp != null && tmp.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(tmp);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                tmp = trackInfoDescription;
                if (tmp != null && tmp.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(tmp);
                        txtView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out, when the
                            // saved offset can take effect.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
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
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            // The fetch depends on item type: live streams get a status fetch unless their uri
            // failed last time, assets are read through a file descriptor, and other items by uri.
            // Each path ends in showTrackInfo, which closes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(
                                new HtmlFetchTask.StatusCallback() {
                                    @Override
                                    public void onResult(StreamStatus result) {
                                        // A failed fetch records the stream, so it is not fetched again.
                                        if (result == null) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, result);
                                    }
                                }
                        );
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed last time gets no new fetch; StreamStatus.empty() gives
                    // a dialog with only title and description.
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                final AudioInfoCallback listener =
                        new AudioInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackDetails details) {
                                // The callback passes StreamStatus.empty(), so setTrackInfo fills
                                // only title and description for these items.
                                showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                if (item.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = metadataTask;
                    try {
                        String uri = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = dir != null && !"".equals(dir) ? dir + "/" + uri : uri;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate can tell a fetch
        // was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the last stored value is not written.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a custom non-configuration instance is requested and cleared again in onPause.
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position on every pause lets restoreListPosition bring the list back
        // to the same row.
        saveListPosition();
        nonConfigRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are checked again when the activity comes back: an EXPANDED status
        // triggers a new expansion and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1584365524_f28204aa36_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service plays this list the bar is enabled and filled from the service;
            // otherwise every control resets to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title is shown or it is the
                    // no-track text, so an error message or other status stays visible.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String posTime = "0:00";
                    // A position or duration of -1 shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posTime);

                    int duration = audioService.getDuration();
                    String durTime = "0:00";
                    if (duration != -1) {
                        durTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durTime);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress ticker only while audio is playing;
                        // progressUpdater re-posts itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser skips the setProgress calls made by broadcasts and the ticker;
                        // a drag seeks only when the service plays this list, but the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String posTime = TimeFormatter.format(progress);
                            Audioplayer_1584365524_f28204aa36.this.setCurrentTimeText(posTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        // The seek bar may not have been looked up yet, so it is found here on demand.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Adopts a new list into the service without losing the playing track. When the service list
     * differs from the activity's playlist (callers set playlist to newList first) and it is not
     * even the same list, the service is left alone. Otherwise the service list's current index is
     * carried over if it still points at the service's current item; if not, that item is searched
     * in newList by identity and then by uri. For example, with index -1 and current uri U found
     * at row 4 of newList, newList's index becomes 4.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameList(newList)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond newList's end leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service state is copied so the list reports the same playing or paused state
                // as the service.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584365524_f28204aa36_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365524_f28204aa36_playlist.json");
        // The list is handed to the manager through its static current playlist before the save
        // request starts, so the service writes this object to the JSON file.
        Audioplayer_1584365524_f28204aa36_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long expireMillis) {
        final Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1584365524_f28204aa36_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365524_f28204aa36_playlist.json");
        // The manager treats a saved file older than this many milliseconds as too old; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1584365524_f28204aa36_PlaylistManager.class);
        // The manager is seeded with a list built from the path, modes and owner class alone,
        // while the four resource array ids travel in the intent for the expansion itself.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1584365524_f28204aa36/playlist_11";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1584365524_f28204aa36_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584365524_f28204aa36_track_files);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584365524_f28204aa36_track_titles);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584365524_f28204aa36_track_descriptions);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584365524_f28204aa36_track_types);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365524_f28204aa36_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's list; in every other case play is
        // shown, so exactly one of the two is visible when both buttons exist.
        boolean mustPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mustPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mustPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so saved state and later
        // checks still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text from title plus any album, artist and year in parentheses, then the
     * uri for URL items, and wraps it in listening_to. For title "T", album "A", no artist and
     * year "Y" the inner text is "T (A, Y)"; an item without a title uses its uri alone, and a
     * null item gives listening_to with an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistWithTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                artistWithTitle = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    artistWithTitle += " (";
                    if (hasAlbum) {
                        artistWithTitle += album;
                        if (hasArtist) {
                            artistWithTitle += ", " + artist;
                        }
                        if (hasYear) {
                            artistWithTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            artistWithTitle += artist;
                            if (hasYear) {
                                artistWithTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                artistWithTitle += year;
                            }
                        }
                    }
                    artistWithTitle += ")";
                }
                if (item.isUrl()) {
                    if (artistWithTitle.length() > 0) {
                        artistWithTitle += " ";
                    }
                    artistWithTitle += item.uri;
                }
            } else {
                boolean hasItemUri = (item.uri != null && item.uri.length() > 0);
                if (hasItemUri) {
                    artistWithTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, artistWithTitle);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            // Views are found lazily on first use and cached in fields; onStop drops some of these
            // caches so they are found again.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; INVISIBLE keeps its
     * space so the control bar does not shift.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }

    });

    private void startStatusBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopStatusBlink() {
        // Stopping leaves the label visible; without a label view the blinker is not stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service and a playlist that is the same list as the one the
        // service holds.
        return (audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Once per second while the service plays it moves the seek bar and time label to the current
     * position, with -1 shown as "0:00", and re-posts itself; it stops re-posting once playback is
     * paused or stopped.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audioplayer_1584365524_f28204aa36.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audioplayer_1584365524_f28204aa36.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the reference held by its ServiceBinder, which may
            // yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // If the service holds a non-empty list that is the same list as ours, the activity
            // adopts the service's object so both share one cursor; if the service has no list or
            // an empty one, it is given ours. A different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSameList(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A waiting launch track is started once and cleared; otherwise a pending refresh
                // starts the first row.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created on first use and afterwards only handed the new list, keeping the
        // RecyclerView's adapter object stable.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audioplayer_1584365524_f28204aa36
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A launch track starts only if the service is stopped, or paused on a different list,
            // so a track already under way from this list is not restarted; autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameLists = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method returns before touching refreshPending.
                if (!refreshPending) {
                    return;
                }
                boolean sameLists = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Moves the list cursor, then starts the row only when the adapter returns an item for it and
     * a service is connected; the service gets this list, and the play intent carries the row
     * index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audioplayer_1584365524_f28204aa36.this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not yet connected, the play intent is also used to bind, and the
            // connection callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to the shared cache file, and this activity's own
            // cache file is loaded only if the service has no such data yet.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1584365524_f28204aa36_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }

    };

    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission is granted at install, so the check
        // always passes there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks a permission and may request it if not granted.
     */
    private void ensureStoragePermissionThenSet(int type, int index) {
        // The type and row are stored first because the rationale dialog and the permission result
        // arrive later and need them.
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system advises a rationale, the request is made only after the user
            // confirms; declining or cancelling clears the pending values.
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is the request code, so
                                        // onRequestPermissionsResult maps 1, 2 and 3 back to
                                        // ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(Audioplayer_1584365524_f28204aa36.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // values cleared.
            switch (type) {
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; the same Toast is updated and shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void setAsSound(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, an item at a valid row, not a
        // live stream, and telephony for ringtones; each failure shows its own toast and stops.
        // The actual work goes to SetRingtoneService with item, folder and type.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                String soundType = getSoundTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to grant the write-settings permission before setting a sound.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own page in the write-settings
                                // screen.
                                writeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev6842.app631074"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // sound flow.
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        boolean hasIt = true;
        // A missing TelephonyManager counts as having telephony; only a manager reporting
        // PHONE_TYPE_NONE gives false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final int type = (telephony == null ? TelephonyManager.PHONE_TYPE_NONE : telephony.getPhoneType());
        if (telephony != null && type == TelephonyManager.PHONE_TYPE_NONE) {
            hasIt = false;
        }
        return hasIt;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor binding, so repeated onStart calls do not
        // bind twice; the cache service is bound in the same step.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START",
                    null, Audioplayer_1584365524_f28204aa36.this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears all three, so they exist only while started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_f28204aa36.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The controls are refreshed right away; a later connection refreshes them again once the
        // service is available.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1584365524_f28204aa36_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the cache service it reads is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in progress, so the connection is always released together
        // with the flags.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped so no callback works on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types stored by ensureStoragePermissionThenSet; a
        // grant sets the stored row as that sound, and the pending values are cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen the permission is checked again; if granted and a
        // request is still stored, the flow continues with the storage permission step, otherwise
        // the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the start is deferred through progressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing is skipped when no refresh item exists, but any deferred start is always
     * cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Loads the content ad into the same layout used in onCreate when the delayed ad load is
     * signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewGroup);
    }
}
