/*
 * Shows one playlist built from this screen's resource arrays and controls the shared AudioService
 * that plays it. onCreate either builds the list directly or asks the playlist manager service to
 * load or expand it. The manager's answers come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the playlist field, refreshes the adapter and hands the
 * list to the service. onStart binds the player and cache services and registers three receivers;
 * onStop saves, unbinds and unregisters them, so service callbacks and broadcasts only reach the
 * screen between these two calls. Shuffle and repeat modes are kept in shared preferences and take
 * priority over the modes stored on any list; setting a row as a sound goes through a
 * write-settings step, a storage-permission step and then SetRingtoneService, with the request
 * code and row held in fields between the steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Lists one playlist and drives the shared AudioService. The service is bound between onStart and
 * onStop, and the controls reflect it only while its list isSameList as this one.
 */
public class Audioplayer_1584365523_adf1575b27 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.OnItemSelectListener,
                PlaylistAdapter.OnItemMenuListener {

    /**
     * Reacts to the playlist manager's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so broadcasts sent while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers on the main thread, so this method can touch views and
         * the playlist field directly. Each branch reads the manager's current list again instead
         * of using anything carried in the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action test calls equals on the constant string, so a null action matches no
            // branch and the broadcast is ignored.
            final String action = intent.getAction();

            // The loaded branch differs from the expanded one in three ways: it saves the list, it
            // redraws the player controls and it restarts the pause blink. The expanded branch
            // instead stops the refresh spinner.
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Must be evaluated before playlist is replaced, because it compares the service's
                // list with the old list. A service that has no list yet also counts as in sync,
                // so the first loaded list is handed over.
                boolean syncWithService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));

                /* Keep the current shuffle and repeat mode for the loaded playlist. */
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // If the manager has no current playlist, nothing changes and the old list stays
                // on screen.
                final Playlist newList = Audioplayer_1584365523_adf1575b27_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {

                    // From here on the field holds the new list. isPlayingThisPlaylist, the
                    // adapter and every later hand-over read it, so the old list is no longer used
                    // by this screen.
                    playlist = newList;
                    // rm and sm were read before the swap, so the modes stored with the loaded
                    // file never replace the modes the indicators and preferences show.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // syncServicePlaylist can return without handing the list over, when the
                    // service's list is not the same list as the new one. The syncWithService
                    // block below still hands it over if the service was playing the old list or
                    // had none.
                    syncServicePlaylist(playlist);

                    // refreshList either creates the adapter or gives it the new list, then
                    // restores the saved scroll row. A pending auto-play can start from inside
                    // this call if the service is already bound.
                    refreshList();

                    // getShuffleMode and getRepeatMode read the preferences, which still hold the
                    // values captured in rm and sm above. The indicators therefore match the modes
                    // just written onto the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves here. The expanded branch does not need to,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylistToFile();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Reads the service state again, so the seek bar, both times, the title and
                    // the play or pause button reflect whether the service now plays this list.
                    updatePlayerUi();

                    // updatePlayerUi does not restart the blink, so a paused track of this list
                    // needs it restarted here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // try expanding the playlist automatically
                // will save to file after expanding
                expandPlaylist();
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Computed before the list is swapped, for the same reason as in the loaded
                // branch: it compares the service's list with the list about to be replaced.
                boolean syncWithService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));

                /* Keep the current shuffle and repeat mode for the expanded playlist. */
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // Unlike the loaded branch, updatePlayerUi is not called here. The seek bar, times
                // and title keep their state until the next service broadcast or the next bind.
                final Playlist newList = Audioplayer_1584365523_adf1575b27_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when newList is null, so the spinner started by expandPlaylist always
                // stops once the expansion result arrives.
                stopRefreshAnimation();
            }
            else if (!"com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                // effect here: it stops the spinner. Other statuses leave the screen as it is.
                final String statusString = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");

                // A missing STATUS extra is skipped without any effect, so the spinner keeps
                // running in that case.
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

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
     * Mirrors the shared AudioService's state onto this screen. Registered on the local broadcast
     * manager from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * isPlayingThisPlaylist needs both a bound service and a list, so every broadcast that
         * arrives before the service connects is dropped by the guard below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a list other than this one are dropped entirely. updatePlayerUi
            // re-reads the service state when the service connects and in onStart.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name. valueOf throws
                // NullPointerException if the extra is missing and IllegalArgumentException if the
                // name is unknown.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            // The service's own now-playing text is shown at once, before any
                            // NOW_PLAYING_TEXT_CHANGED broadcast for the new track arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is already shown and the time reads
                        // 0:00 until the new duration is known.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // resetSeekBar sets the progress to 0 and the current time to 0:00. The
                        // total time keeps the last duration shown.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The no_track text is kept; any real title is blanked when playback
                        // stops. The NOW_PLAYING_TEXT_CHANGED branch below applies the same rule.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlayerUi sets the seek bar maximum from the new duration and
                        // starts the one-second progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // The seek bar and both times stay where they are while paused. startBlink
                    // makes the current time flash until a later Preparing, Stopped or Playing
                    // state calls stopBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                }

                // Rows are redrawn after every state change so each row's play or pause look
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped, and so is its time text. This
                // happens after onStop has cleared the field, and before updatePlayerUi has looked
                // the view up.
                if (seekBar != null) {
                    // Same unit as getDuration, which sets the seek bar maximum in updatePlayerUi.
                    // 0 if the extra is missing.
                    final int currentPos = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string rather than an empty title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    // A real title is blanked while the service is stopped, unless the placeholder
                    // is already shown.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            }
            else if (!"com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
                // The error text replaces the title. A broadcast without a message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks each row of the owner's playlist against the cache service on a background thread and
     * reports whether any row's cache state changed. owner must be set before execute, because
     * doInBackground reaches the playlist, both services and the file check only through it. The
     * result is a Boolean. onPostExecute redraws the rows only when the result is true and the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1584365523_adf1575b27 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] objects) {

            Playlist ownerPlaylist = owner.playlist;
            boolean needUiUpdate = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                // retainCachedFiles decides whether files are checked on disk at all. When it is
                // false, every cached flag is cleared and every DOWNLOADED row is reset to NONE,
                // because the checkFiles tests below fail. Example: checkFiles false and
                // itemC.cached true gives !(false && ...) = true, so setItemFlag(fromUri, false)
                // runs.
                boolean checkFiles = CachePreferences.retainCachedFiles();
                boolean resumeDownloads = CachePreferences.resumeQueuedDownloads();

                // With a bound player, the loop also reconciles the PLAYING, STREAMING and PAUSED
                // states with the service. The else branch further down only does the file checks.
                if (owner.audioService != null) {

                    // The service's current item is used only if the service plays this same list;
                    // otherwise AudioItem.empty() is compared with each row. sameAsCurrent is only
                    // acted on together with isOwnPlaylist.
                    final boolean isOwnPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    final AudioItem currentItem = isOwnPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int listSize = owner.playlist.size();

                    for (int i = 0; i < listSize; i++) {
                        // Checked once per row, so cancel(true) from onStop ends the loop at the
                        // next row. The flag found so far is returned.
                        if (isCancelled()) {
                            return needUiUpdate;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;
                        final boolean sameAsCurrent = item.isSameAs(currentItem);

                        // Rows the cache service does not report as downloaded skip the cache
                        // checks below, but they can still be marked as playing or paused in the
                        // block after this one.
                        if (owner.cacheService.isDownloaded(fromUri)) {

                            CacheItem itemC = owner.cacheService.getCacheItem(fromUri);

                            // A row flagged as cached keeps its flag only if file checking is on
                            // and the file still exists. Example: retainCachedFiles is true but
                            // the cached file has been deleted from storage, so the flag is
                            // cleared and the rows are redrawn.
                            if (itemC.cached) {
                                if (!(checkFiles && owner.cachedFileExists(itemC.fileName))) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    needUiUpdate = true;
                                }
                            } else if (itemC.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && owner.cachedFileExists(itemC.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                needUiUpdate = true;
                            }

                            CacheItem.CacheState state = itemC.state;

                            // Queued downloads restart only when the resume preference allows it
                            // and the item can be downloaded. Live streams are skipped even when
                            // they are queued.
                            if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                if (!isOwnPlaylist || !sameAsCurrent) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }
                            }
                        }

                        // The row the service is playing from this list takes its state from the
                        // live service: STREAMING or PLAYING while it plays, PAUSED while it is
                        // paused. A stopped service leaves that row's state unchanged.
                        if (isOwnPlaylist && sameAsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                needUiUpdate = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                needUiUpdate = true;
                            }
                        }
                    }
                }
                else {
                    final int listSize = owner.playlist.size();

                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            return needUiUpdate;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;

                        if (owner.cacheService.isDownloaded(fromUri)) {

                            CacheItem itemC = owner.cacheService.getCacheItem(fromUri);

                            if (itemC.cached) {
                                if (!(checkFiles && owner.cachedFileExists(itemC.fileName))) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    needUiUpdate = true;
                                }

                            } else if (itemC.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && owner.cachedFileExists(itemC.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                needUiUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUiUpdate;
        }

        /**
         * onPostExecute runs on the main thread, so the adapter may be told to redraw here. The
         * cast to Boolean relies on doInBackground returning its needUiUpdate flag on every path.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean needUiUpdate = (Boolean) o;

            if (!isCancelled() && needUiUpdate && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The cache service switches to this file when it connects, before it is given this screen's
     * own cache file name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The playlist manager loads and saves this screen's list under this name. The same name goes
     * into the load intent attached to the cached-play action, so the service can reload the list
     * later.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1584365523_adf1575b27_playlist.json";

    private static boolean active = true;

    /**
     * Static and shared by every instance of this screen. It is only used to test the theme in
     * isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set only when onToolbarSwatchReady receives a background colour other than -1. It is then
     * applied to the music controls layout.
     */
    private int toolbarColor;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers them, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop together with the service unbinding.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set true as soon as the cache bind is requested in onStart, so onStop unbinds even when the
     * connection has not arrived yet. onServiceDisconnected sets it false again.
     */
    private boolean cacheBound;

    /**
     * Set only in the service connections. audioService is cleared in onDestroy, not in onStop, so
     * after onStop it can still point at the service that was bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * -1 in both means no sound request is waiting. Every exit path from the permission flow
     * resets them, so a late result cannot act on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * applyToolbarColor(-1) at the end of onCreate replaces both values, and onToolbarSwatchReady
     * may replace them again.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 meaning none.
     * autoPlayPending asks for track 0 and is set false in onCreate. Both are consumed once,
     * either by refreshList or by onServiceConnected, whichever finds both a list and a service
     * first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * Together these make sure there is at most one bind at a time. Both are reset only when
     * onStop unbinds.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;

    /**
     * Each flag gates one context menu entry, or the toolbar share item for showShareAction.
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies. It is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread even when they are posted from a fetch callback.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is open. It is saved and restored, so the dialog comes back
     * after recreation, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name. It is looked up once in onCreate and used as the share text
     * fallback.
     */
    int appInfoId = -1;
    /* Stored track info fields since view will be recreated on rotation. */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. A non-null value means a fetch is in progress;
     * onSaveInstanceState records it, and onCreate then loads the list with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled from onDestroy and when the progress dialog is
     * cancelled.
     */
    AsyncTask metadataTask;
    /**
     * URI of the last stream whose status fetch returned null. The fetch callback writes it, a new
     * fetch for that URI is skipped, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * startProgressPending is a spinner request made before the menu existed. needRefreshAction
     * keeps the refresh menu item. playlistExpandable means the list comes from the manager rather
     * than being built directly. All three are saved across recreation.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced when the manager broadcasts a loaded or expanded
     * list, and by the service's own object on connect when isSameList holds.
     */
    private Playlist playlist;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * The last text passed to setTrackTitle. Other methods compare it with no_track to tell the
     * placeholder apart from a real title or an error message.
     */
    private String statusText;
    /**
     * Non-null only while the options menu contains the refresh action.
     */
    private MenuItem refreshItem;
    private AudioCacheApi cacheServiceState;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds the share text from item fields. Example: title "Song", album "LP", year "1999", no
     * artist gives "Song (LP, 1999)", then a space and the URI if it is shareable, all wrapped in
     * listening_to. A null item gives listening_to with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item == null) {
            return getString(R.string.listening_to, nowPlaying);
        }

        String name = item.title;
        // Without a title, only the URI is used; album, artist, year and the shareable URI are all
        // left out.
        if (name == null || name.length() <= 0) {
            name = item.uri;
            if (name != null && name.length() > 0) {
                nowPlaying = item.uri; // don't show anything else if no name
            }
            return getString(R.string.listening_to, nowPlaying);
        }

        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // More examples from the branches below: artist only gives "Name (Artist)", year only
        // gives "Name (1999)", and album with artist gives "Name (LP, Artist)".
        if (hasAlbum || hasArtist || hasYear) {
            nowPlaying += name + " (";

            if (hasAlbum) {
                nowPlaying += album;
                if (hasArtist) {
                    nowPlaying += ", " + artist;
                }
                if (hasYear) {
                    nowPlaying += ", " + year;
                }
            } else if (hasArtist) {
                nowPlaying += artist;
                if (hasYear) {
                    nowPlaying += ", " + year;
                }
            } else if (hasYear) {
                nowPlaying += year;
            }

            nowPlaying += ")";
        } else {
            nowPlaying += name;
        }

        // Only URL items get their URI appended after a space. Other items end with the title
        // part.
        if (item.isUrl()) {
            if (nowPlaying.length() > 0) {
                nowPlaying += " ";
            }
            nowPlaying += item.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On API 23 and later, WRITE_SETTINGS is granted on a system settings page rather than through
     * a runtime prompt. The request code and row index are stored first, because the answer only
     * returns in onActivityResult under request code 50. Any answer other than the positive
     * button, and cancelling the dialog, clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the settings page and keeps the pending pair
                        // for onActivityResult. The negative button and any other button value
                        // drop the pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                writeSettings.setData(Uri.parse("package:com.ixlerel.dev6842.app631074"));
                                // 50: write settings request
                                startActivityForResult(writeSettings, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog by cancelling goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The second step after write-settings: it checks the storage permission and then sets the
     * sound. Request codes 1, 2 and 3 stand for ringtone, notification and alarm; the same numbers
     * are the context menu group ids and the codes checked in onRequestPermissionsResult. The
     * pending pair is stored because the permission result does not carry the row index.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // show rationale and highlight need for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads pendingRequestCode because the click arrives
                                        // later; it still holds the requestCode stored above.
                                        ActivityCompat.requestPermissions(Audioplayer_1584365523_adf1575b27.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // Without a rationale, the system prompt is requested directly. Its answer arrives
                // in onRequestPermissionsResult with the same requestCode, which picks the sound
                // type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already granted, so the sound is set at once. An unknown request code
            // sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: { // ringtone
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: { // notification sound
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: { // alarm sound
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAge is in milliseconds; callers
     * pass 86400000 (24 hours) or 0. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        // The intent names the manager class explicitly, so only that service receives the LOAD
        // action.
        Intent intent = new Intent(
                "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1584365523_adf1575b27_PlaylistManager.class
        );

        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Metadata callbacks may arrive off the main thread, so all dialog work is posted to the
     * handler, which was created on the main thread with the activity. The fetch markers are
     * cleared first, so onSaveInstanceState no longer reports a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog 3 is removed before the info dialog 2 is shown, so the
                    // two are never on screen together.
                    removeDialog(3);

                    String trackInfo = "";

                    // LoadResult.none() is compared by reference. Both null and none() give only
                    // the title and description.
                    if (result != null && result != StreamStatus.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" with stream title "Song" gives "Radio", a
                        // blank line, then "Song".
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
                        // A non-zero status is shown as online.
                        trackInfo += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Listener counts and bitrate are passed to format strings, and their
                        // wording comes from the resources. Each line is placed after the platform
                        // line separator.
                        trackInfo += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfo += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfo += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfo += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The status lines go into the shoutcast section of the dialog. An empty
                    // string hides that section in onPrepareDialog.
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and always calls
                    // onPrepareDialog, which fills the views from the fields set just above.
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    void resetTrackInfoState() {
        metadataTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * False while the cache service is not bound or the name is empty. The path comes from the
     * service.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed one. A null URI counts as last
     * bad, so no fetch is made for it.
     */
    private boolean isNotLastBad(String fromUri) {
        return (fromUri != null && !fromUri.equals(lastBadHtml));
    }

    /**
     * Hands newList to the bound service without losing the track that is playing. If the service
     * has no list yet, newList is handed over directly. If the service holds a different list
     * (isSameList is false), the method returns without touching the service, so playback started
     * from another list keeps running. The matches() test is against the playlist field; both
     * callers assign newList to that field before calling.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {

            final Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {

                Playlist.prepare();

                // When the service's list equals the playlist field, the index search is skipped
                // and only the player state is copied onto newList.
                if (!oldList.isEqualTo(playlist)) {

                    if (!oldList.isSameList(newList)) {
                        return;
                    }

                    // The old list's current index is kept only when its item is the one the
                    // service is playing. The same number is then used as an index into newList,
                    // so this relies on the item sitting at the same position in both lists.
                    int sameIndex = oldList.getCurrentIndex();

                    // check if the current track of the old list is the one being played
                    if (sameIndex == -1 || !AudioItem.areSame(oldList.getItem(sameIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the playing item is looked up in newList, first by item
                            // and then by URI. If both fail, sameIndex stays -1 and newList keeps
                            // its own current index.
                            sameIndex = newList.indexOf(currentItem);
                            if (sameIndex == -1) {
                                sameIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            sameIndex = -1;
                        }
                    }

                    // A value of -1, or one outside newList's range, leaves newList with its own
                    // current index.
                    if (newList.isValidIndex(sameIndex)) {
                        newList.setCurrentIndex(sameIndex);
                    }
                }

                // The service's playback state is copied onto the list whenever the service
                // already had a list, even if the index search above was skipped.
                newList.playerState = audioService.getState();
            }

            // resumePosition is reset on every hand-over.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584365523_adf1575b27_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    /**
     * SHUFFLE only recolours and keeps the current drawable; the other modes reset the drawable.
     * Without the controls view nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        switch (mode) {
            case SHUFFLE: {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Updates both the activity's list and the service's list, then stores the mode. The service's
     * list is shuffled only if its order differs from the list just shuffled here, so the same
     * object or an equally ordered list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {

        /* Save the new mode in the current playlist and service playlist. */
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a separate list object. It gets the same mode, and for SHUFFLE it
        // is shuffled unless its order already matches. Example: the service holds this same
        // object, which was just shuffled above, so hasSameOrder is true and no second shuffle
        // happens.
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }

        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !oldPlaylist.hasSameOrder(playlist)) {
                    oldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // The mode is saved even with no list and no service, so it applies to lists loaded later
        // through getShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name. loadSavedShuffleMode reads it back with
                // valueOf, so renaming a constant makes stored values throw.
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the value is stored before the indicator toast
                // appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat is drawn in primary for ONE_TRACK and ALL_TRACKS and in secondary for OFF or any
     * other value. Without the indicator view nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view == null) {
            return;
        }

        switch (mode) {
            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is updated first, then the local list, then the REPEAT_MODE preference, which is
     * read back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

        /* Save the new mode in the current playlist and service playlist. */
        if (audioService != null) {
            // The service applies the repeat mode itself, while for shuffle this class changes the
            // service's list fields directly.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(final String message) {
        // Null or empty text shows nothing and does not create the toast.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means use the toolbar theme: its contrast colour becomes primary. With -1 and no toolbar
     * theme, primary keeps its previous value. Secondary is derived from the theme colour and
     * primary when a toolbar theme exists, and equals primary otherwise. Primary colours the
     * transport controls and times; secondary colours the shuffle and repeat indicators.
     */
    private void applyToolbarColor(int color) {

        int toolbarTheme;

        // A colour other than -1, for example 0xFF000000, skips the theme lookup and becomes
        // primary directly.
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // Secondary starts equal to primary. Without a toolbar theme the indicators therefore get
        // the same colour as the transport controls.
        secondaryColor = primaryColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        // Each control is coloured only if the layout contains it, so missing controls are skipped
        // rather than failing the cast.
        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order, and each failure shows a long toast and stops: external storage
     * mounted, a playlist, a valid row, not a live stream, and for ringtones a phone radio.
     * Setting the sound is done by SetRingtoneService, which reports back through local
     * broadcasts.
     */
    private void setSound(int itemIndex, int soundType) {
        if (!hasExternalStorage()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Live streams have no file to use as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The whole AudioItem is sent, together with the playlist folder and the RingtoneManager
        // type chosen by the caller.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * The time and title setters look their view up once and cache it. A missing view makes them
     * do nothing visible.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is set even when the view is missing, so later comparisons with no_track
        // always see the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The manager's current playlist is set to a seed list (asset path, modes, class name) before
     * the EXPAND request is started, so the service finds it when it runs. Tracks come from the
     * four resource arrays, and the result is saved to PLAYLIST_FILENAME afterwards. The outcome
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner
     * started at the end.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1584365523_adf1575b27_PlaylistManager.class
        );

        // The seed list takes the current preference modes and this class's name, so the expanded
        // list starts with the modes the indicators show.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audioplayer_1584365523_adf1575b27/playlist_7";

        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audioplayer_1584365523_adf1575b27_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids are passed rather than the array contents, so the manager service reads the
        // files, titles, descriptions and types itself.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584365523_adf1575b27_track_files);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584365523_adf1575b27_track_titles);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584365523_adf1575b27_track_descriptions);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584365523_adf1575b27_track_types);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the current index locally even when it then returns early. The item is read from the
     * adapter, and the method returns quietly if there is no adapter, no item at itemIndex, or no
     * bound service.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;

        // recyclerView is set in onCreate, before any row or control can be tapped, so it is not
        // checked for null here.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service is given this list before the play action, so tapping a row always switches
        // playback to this list, starting from the beginning of the track with auto-resume off.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(
                audioService.getPlayAction(), // action
                null, // uri
                this, // context
                audioService.getClass() // target
        );

        // TRACK_INDEX is the row position in this list, which the service was just given.
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", itemIndex);

        startService(intent);

        // Cleared so the next title update looks the view up again.
        trackTitleView = null;

        // If the player is not bound yet, it binds with the same play intent. playerBindRequested
        // stops onStart from binding a second time while this bind is pending.
        if (!playerBound) {
            playerBindRequested = true;

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            // When already bound, the controls are refreshed at once. The state broadcasts that
            // follow the play action update them again.
            updatePlayerUi();
        }
    }

    /**
     * The modes live in this named file, while the scroll position uses getPreferences and so is
     * kept per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key gives OFF. valueOf throws IllegalArgumentException if the stored text
            // is not a RepeatMode constant name.
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Reached only if getSharedPreferences returned null. The callers then fall back to the
        // list, the service or OFF.
        return null;
    }

    /**
     * The saved preference always wins when the preferences object exists. The playlist, service
     * and OFF fallbacks are reached only if it is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode;

        mode = loadSavedRepeatMode(); // overrides others

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored text that is not a ShuffleMode constant
            // name makes valueOf throw IllegalArgumentException.
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then list, service, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode;

        mode = loadSavedShuffleMode(); // overrides others

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Default 0 scrolls to the top on the first run.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a list exists, its player state name and
     * current index. restoreListIndex reads back only listIndex.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // NO_POSITION (no row fully visible, or an empty list) is stored as the top row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once, then only swaps the list into it. After the list is set, the saved
     * scroll position is applied again.
     */
    private void refreshList() {

        // Without a RecyclerView, neither the adapter nor a pending auto-play is touched.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, // context
                    this, // clickListener
                    this, // contextMenuListener
                    playlist, // playlist
                    R.layout.audio_list_row_audioplayer_1584365523_adf1575b27 // row layout
            ));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // A pending auto-play stays pending until both the list and the service exist. If the
        // service connects later, onServiceConnected consumes it instead.
        if (playlist != null && audioService != null) {

            // autoPlayTrack (from the AutoPlayTrack intent extra) takes priority over
            // autoPlayPending, which starts from track 0.
            if (autoPlayTrack >= 0) {

                final boolean isOwnPlaylist = playlist.isSameList(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on another list. Playback of
                // any list that is running, and a paused track of this list, are not interrupted.
                // The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayPending = false;
                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                final boolean isOwnPlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only while playing and
     * while the service's list is this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseOnly = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseOnly) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseOnly) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also looks the seek bar up again if onStop has cleared the field, so a reset after a restart
     * still reaches the view.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Compares lists with isSameList rather than by object. False when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean permission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }

        return permission;
    }

    /* Devices without a phone radio cannot use ringtones. */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE
        // rules out ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as no storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs on every bind, including the rebind in onStart after each onStop. The service can
     * outlive this activity and may hold a list from another screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound before updatePlayerUi, so a playTrack call from the auto-play below
            // refreshes the controls instead of binding again.
            playerBound = true;

            // Redraws with the connected service. The controls stay in the reset state if the
            // service plays another list.
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this activity's list but does not
                // start playing it.
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameList(newList)) {
                    // The field now holds the service's own object, so later index and mode
                    // changes made on this screen act on the list the service plays.
                    playlist = newList;
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }

                // Unlike refreshList, auto-play here starts whatever the service's state is.
                // Either path clears the request, so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbind. The binding remains,
            // and onStop still releases it through playerBindRequested.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCacheFile(CACHE_FILENAME);
            cacheService.loadIfNotFound("Audioplayer_1584365523_adf1575b27_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceState = null;
        }
    };

    /**
     * The tick is handed to Blinker, and startBlink and stopBlink start and stop it.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                // Each tick flips the current time's visibility to make the paused state blink.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Can start before currentTimeView is known. The tick then changes nothing until the view has
     * been looked up.
     */
    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Leaves the time visible.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the options menu exists (onCreate runs first), the request is kept in
     * startProgressPending and replayed by onCreateOptionsMenu. The flag is also saved across
     * recreation.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {

        // The pending flag is cleared even without a menu item, so a spinner requested earlier is
        // not started when the menu is built later.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the reference and the view may
     * have been recreated.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Without a bound service, or when the service plays another list, the controls are
            // reset to zero and the no_track title, and rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // An unprepared service, for example one still preparing, keeps the seek bar at 0 and
            // leaves the time views untouched.
            if (audioService.isPrepared()) {
                // getDuration sets the seek bar range, so positions from the service and from
                // POSITION_CHANGED must use the same unit.
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced while nothing or the placeholder is shown, so an
                // error message or stream title already displayed stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeCurrent = "0:00";
                int currentPos = audioService.getCurrentPosition();

                // -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    timeCurrent = TimeFormatter.format(currentPos);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(timeCurrent);

                String timeTotal = "0:00";
                int totalMsecs = audioService.getDuration();

                if (totalMsecs != -1) {
                    timeTotal = TimeFormatter.format(totalMsecs);
                }

                setTotalTime(timeTotal);

                // Starts the one-second polling only while playing. progressRunnable keeps
                // rescheduling itself for as long as playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Only drags by the user seek, and only while
            // the service plays this list; the time text follows the drag whenever a service is
            // bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This is called when sliding.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // isPlayingThisPlaylist holds here, so a playing service shows pause, and a paused or
            // stopped one shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs on the seek bar's message queue. The chain ends at the first tick where playback has
     * stopped, the service is gone, or onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing ends the chain after a pause or stop.
                    // updatePlayerUi starts a new chain when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds to the player with the START action and registers the three local receivers. The null
     * checks stop double registration; onStop unregisters the receivers and sets them to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;

            Intent intent = new Intent(
                    "com.ixlerel.dev6842.app631074.audio.action.START", // action
                    null, // uri
                    this, // context
                    AudioService.class // target
            );

            // PLAYER_TYPE 0 is the same value the play and cached-play intents send.
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
            // A broadcast with no category, or with only CATEGORY_DEFAULT, matches these filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the no-track state until the service connects and updatePlayerUi runs again.
        updatePlayerUi();
    }

    /**
     * Saves the list if it is expandable, unless the manager is already saving it. Then it cancels
     * the cache sync, unbinds and drops its receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // savePlaylistToFile replaces the manager's current playlist, which expandPlaylist set to
        // its seed list. It is therefore skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audioplayer_1584365523_adf1575b27_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread. The loop also checks isCancelled
            // on every row, and onPostExecute is not called for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested) {
            // Unbinding also covers a bind that is still pending, since playerBindRequested is
            // true from the moment of the request.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so lookups after a restart find the current views. This also ends the
        // progressRunnable chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner. An expansion that finishes while the screen is stopped is not
        // seen, because the receiver is gone; onRestart checks the manager's status instead.
        stopRefreshAnimation();
    }

    /**
     * A -1 background keeps the default controls background. The text colour goes to
     * applyToolbarColor, where -1 means use theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Builds the controls and the list view, restores the saved track info and flags, then either
     * starts a manager load or builds a static list. Binding and receiver registration wait until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1584365523_adf1575b27_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All the transport and indicator buttons send their clicks to onClick, which tells them
        // apart by view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Obtain a reference to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance since data content cannot change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager to position elements in a list.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, for the share text fallback.
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        /* True while track info is shown or being fetched. */
        boolean trackInfoActive;

        // The keys must match the ones written in onSaveInstanceState. Any rename has to change
        // both places.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was in progress. It counts as active
            // track info, so the playlist load below is made with max age 0.
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown at once, before any service connects and updatePlayerUi
            // replaces it.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, for example when the activity is recreated during a
        // load, no new load is started. The receivers registered in onStart take the result.
        if (!Audioplayer_1584365523_adf1575b27_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable is given the track types and files arrays. An expandable list goes
            // through the manager; any other list is built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1584365523_adf1575b27_track_types,
                    R.array.Audioplayer_1584365523_adf1575b27_track_files);

            if (playlistExpandable) {
                /* Playlist is expandable so make sure we always enable the refresh action. */
                needRefreshAction = true;

                /* Accept a saved playlist up to 24 hours old, unless track info is involved. */
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1584365523_adf1575b27/playlist_7";
                // setup static playlist from resources
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1584365523_adf1575b27_track_files,
                        R.array.Audioplayer_1584365523_adf1575b27_track_titles,
                        R.array.Audioplayer_1584365523_adf1575b27_track_descriptions,
                        R.array.Audioplayer_1584365523_adf1575b27_track_types
                );
                loaded.createMode = Playlist.CreateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                // build and refreshList run synchronously, so the list is on screen before onStart
                // binds the service. audioService is still null here, so any auto-play waits for
                // onServiceConnected.
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags come from saved state. They are only computed again on
            // a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1584365523_adf1575b27_track_types,
                        R.array.Audioplayer_1584365523_adf1575b27_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1584365523_adf1575b27_PlaylistManager.isExpanding(this)) {
                // Brings the spinner back for an expansion that is still running after recreation.
                // It waits in startProgressPending until the menu exists.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The content ad is loaded here and loaded again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means theme colours. onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * The manager saves whatever playlist is current when it runs, so the list is set immediately
     * before the SAVE request.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.ixlerel.dev6842.app631074.Audioplayer_1584365523_adf1575b27.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1584365523_adf1575b27_PlaylistManager.class
        );

        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audioplayer_1584365523_adf1575b27_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, share is forced to show as an always-visible action with its own icon.
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Without the refresh action the item is removed and refreshItem stays null, so the
        // spinner calls only update the pending flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        Intent intent;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved first because refreshList restores it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                processed = true;

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // goto_current_track only shows the no_current_track message. It is counted as
            // handled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text while it is prepared, even for another
                // list. Otherwise it uses this list's current item, and as a last resort the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(item2);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }

                // The text goes to whichever app handles plain-text ACTION_SEND. startActivity
                // throws ActivityNotFoundException if no app does.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false lets the superclass also see these selections.
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices are applied only when a playlist exists. Otherwise the superclass
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }

            // Stop is sent only with a bound service, but the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), // action
                            null, // uri
                            this, // context
                            audioService.getClass() // target
                    );

                    startService(intent);
                }
                processed = true;
                break;
            }

            default:
        }

        // Items handled here skip the superclass. Unhandled items, the shuffle items and repeat
        // items without a list go on to it.
        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu entry for the current mode. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the on item.
                final int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                item = subMenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                }

                item = subMenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause. The scroll row is therefore stored before the screen is left or
        // the process ends.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists reload on return. An EXPANDED status expands again; a SAVED status
     * reloads the file if it is at most 24 hours old. Other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus listStatus = Audioplayer_1584365523_adf1575b27_PlaylistManager.readStatus(this);

            // The SAVED branch uses 24 * 60 * 60 * 1000 = 86400000 ms, the same age as
            // DAY_IN_MILLIS in onCreate.
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED) {
                /* Use max age of 24 hours. */
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled before the activity goes away, and the service
        // reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * GettingTrackInfo is written only while a fetch is in progress. The scroll position is read
     * from the live dialog view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate puts this text back into the title.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are built once and cached. removeDialog(3) drops the progress dialog, so the
     * next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on close so the dialog does not reappear after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                // Indeterminate, so it shows only a spinner until showTrackInfo removes it or the
                // user cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so a later result cannot open the info dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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

    /**
     * Runs each time a dialog is shown, so the track info dialog is refilled from the stored
     * fields, which survive rotation, and each show of dialog 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        ((TextView) view).setText(text);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together,
                    // depending on whether its text is empty. The same pattern repeats for album,
                    // year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out;
                                // scrolling before layout does not move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // getting track info
                // Copied into a final local, so the callbacks keep the row even after
                // showTrackInfo or the cancel listener clears the field.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // No new fetch is made for the URI stored in lastBadHtml. The dialog then
                        // opens with only the title and description.
                        if (isNotLastBad(item.uri)) {
                            HtmlFetchTask.StatusCallback callback = new HtmlFetchTask.StatusCallback() {
                                @Override
                                public void onResult(StreamStatus result) {
                                    // A failed fetch records the stream, so it is not fetched again.
                                    if (result == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            // metadataTask holds the running task, so onDestroy and the progress
                            // dialog's cancel listener can stop it.
                            HtmlFetchTask streamTask = new HtmlFetchTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        // The callback always calls showTrackInfo with StreamStatus.empty(), so
                        // files and assets show only their title and description.
                        AudioInfoCallback callback = new AudioInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackDetails details) {
                                showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String fromUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set: folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed, which has no file descriptor.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The empty dialog is posted, as on the success path, so it
                                    // opens after the current onPrepareDialog call returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // removed. The removal is posted to run after the current show call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The row comes from pendingItemIndex, not from the result. An empty grantResults, as happens
     * when the request is interrupted, sets nothing. The pending pair is cleared for every request
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                /* Let the superclass handle permission for what it requested. */
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The settings page gives no useful result code, so the permission is checked again. If it was
     * granted, the flow continues to the storage step with the stored request and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // write settings request
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id holds the row position and the group id the action; onCreateItemContextMenu
     * builds them the same way. Position -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Ringtone, notification and alarm all start with the write-settings check. The storage
        // step and setSound follow only once it passes, either at once or from onActivityResult.
        switch (groupId) {
            case 1: { // ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: { // notification
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: { // alarm
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: { // share
                if (showShareOption) {
                    Intent intent = null;

                    if (playlist != null) {
                        // getItem is given the raw position. A null item shows an error toast
                        // instead of the share chooser.
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            String nowPlaying = getNowPlayingText(item2);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: { // track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // trackInfoItem is set before showDialog(3), so onPrepareDialog starts the
                        // fetch for this row.
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: { // play cached when downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams are downloaded with
                    // auto-play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a
                        // later download does not replace an earlier one's play intent.
                        final int requestId = IdGenerator.nextId();

                        String intentTitle = audioItem.title;

                        // The play intent is wrapped in a PendingIntent below, so the cache
                        // service can start playback after the download without this activity
                        // being open.
                        Intent playIntent = new Intent(
                                "com.ixlerel.dev6842.app631074.audio.action.PLAY",
                                null, // uri
                                this, // context
                                AudioService.class // target
                        );

                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);

                        playIntent.putExtra(
                                "com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID",
                                playlist.id
                        );

                        playIntent.putExtra(
                                "com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1584365523_adf1575b27_PlaylistManager.getActionPrefix()
                        );

                        if (intentTitle != null && !intentTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.ixlerel.dev6842.app631074.extra.TITLE",
                                    intentTitle
                            );
                        }

                        Intent loadIntent = Audioplayer_1584365523_adf1575b27_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME
                        );

                        // The playlist load intent lets the service reload this list before it
                        // plays the downloaded track.
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playTaskIntent = PendingIntent.getService(
                                this, // context
                                requestId, // request code
                                playIntent,
                                0 // flags
                        );

                        if (playTaskIntent != null) {
                            // Without a bound cache service, the download starts through an intent
                            // with AUTOPLAY and the play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playTaskIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", // action
                                        null, // uri
                                        getApplicationContext(), // context
                                        AudioCacheService.class // target
                                );

                                intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", playTaskIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", // action
                                    null, // uri
                                    getApplicationContext(), // context
                                    AudioCacheService.class // target
                            );

                            intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download
                // Cancel needs a bound cache service and a list; otherwise nothing happens, and
                // the item still counts as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both group ids play the row the same way as tapping it.
            case 14:
            case 15: { // play
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause
                // Pause, and stop below, act only on the row the service is playing from this
                // list. For any other row, or without a service, nothing is sent.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), // action
                                null, // uri
                                this, // context
                                audioService.getClass() // target
                        );

                        startService(intent);
                    }
                }

                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(), // action
                                null, // uri
                                this, // context
                                audioService.getClass() // target
                        );

                        startService(intent);
                    }
                }

                break;
            }

            case 18: { // reset
                boolean modified = false;

                if (audioService != null && playlist != null) {
                    // For the current track of the playing list, playback also seeks to 0. For any
                    // row, the cached content size is set to 0 when the cache service is bound.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUri(position),
                                    0 // content size
                            );
                        }

                        modified = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(
                                playlist.getUri(position),
                                0 // content size
                        );

                        modified = true;
                    }

                    if (modified) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Delete works whether or not the cache service is bound. Without it, the
                        // request goes out as a DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.ixlerel.dev6842.app631074.AudioCache.action.DELETE", // action
                                    null, // uri
                                    getApplicationContext(), // context
                                    AudioCacheService.class // target
                            );

                            intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass. Every group handled here returns true, even
            // when nothing was done.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Rows with an invalid index get no items. The ringtone entry needs a phone radio, the same
     * rule setSound applies.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // The track info entry is added only when the row has an item. The sound and share
            // entries are added either way, each under its own flag.
            menu.setHeaderTitle(item.title);
            menu.add(
                    6, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_track_info
            );
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasPhoneService()) {
            menu.add(
                    1, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_ringtone
            );
        }

        if (showNotificationOption) {
            menu.add(
                    2, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_notification_sound
            );
        }

        if (showAlarmOption) {
            menu.add(
                    3, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_alarm_sound
            );
        }

        if (showShareOption) {
            menu.add(
                    4, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_share
            );
        }
    }

    /**
     * Play and pause act on the bound service. Prev and next move the service only when it plays
     * this list; otherwise they move this list's current index and redraw the rows without
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        boolean emitGaEvent = false;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // This list is given to the service first, so play always switches the service to
                // this list at its current index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(
                        audioService.getPlayAction(), // action
                        null, // uri
                        this, // context
                        audioService.getClass() // target
                );

                // Stays 0 only when there is no list; otherwise the list's current index is sent.
                int currentTrack = 0;

                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }

                intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);

                startService(intent);

                emitGaEvent = true;
            }
        }
        else if (id == R.id.pause) {
            // Pause is sent to the service whatever list it is playing.
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(), // action
                        null, // uri
                        this, // context
                        audioService.getClass() // target
                );

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), // action
                        null, // uri
                        this, // context
                        audioService.getClass() // target
                );

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(
                        audioService.getPreviousAction(), // action
                        null, // uri
                        this, // context
                        audioService.getClass() // target
                );

                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(
                        audioService.getNextAction(), // action
                        null, // uri
                        this, // context
                        audioService.getClass() // target
                );

                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();

            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (currentRepeatMode) {
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }

                default:
            }
        }

        // Only a play request that was actually sent marks the event.
        if (emitGaEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }
}
