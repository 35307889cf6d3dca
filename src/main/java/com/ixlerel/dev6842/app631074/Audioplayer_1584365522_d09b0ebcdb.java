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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist. It is its own click listener for the control buttons and its
 * own PlaylistAdapter listener, so row taps arrive in onItemSelected and row long-presses arrive
 * in onCreateItemContextMenu.
 */
public class Audioplayer_1584365522_d09b0ebcdb extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {

    /**
     * Shared across instances; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
    private static boolean enabledByDefault = true;

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog shows, onPrepareDialog scrolls back to it after layout, and
     * showTrackInfoDialog resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog, written by fillTrackInfo and read by onPrepareDialog. A null
     * or empty value hides that section's heading, divider and text. All of these survive
     * recreation through the saved-state bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) shows.
     * onPrepareDialog reads it to start the fetch. It is cleared when the result is shown, when
     * the fetch fails, or when the progress dialog is cancelled. A non-null value restored in
     * onCreate counts as track info pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task for the track-info dialog. It is kept so that onDestroy and the
     * progress dialog's cancel listener can cancel it with interruption.
     */
    AsyncTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch returned null. hasNewHtml checks against it,
     * so that stream is not fetched again, and the value survives recreation under the
     * "LastBad7Html" key. It is declared volatile, so a write on one thread is seen by reads on
     * others.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * chooses between requesting the list from the manager and building it in place, and it makes
     * onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;

    // auto play
    private boolean autoPlayPending;

    // set while a configuration change is in progress
    private boolean configChanging;

    // list of tracks
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListState and restoreListScroll, so the first fully visible row is stored and
     * restored through the same manager.
     */
    protected LinearLayoutManager layoutManager;
    // refresh action
    private MenuItem refreshItem;
    /**
     * progressWhenReady records a refresh animation that was requested before the refresh menu
     * item existed, so onCreateOptionsMenu can start it later. refreshNeeded decides whether that
     * menu item stays in the menu at all. Both are saved in the instance state.
     */
    private boolean progressWhenReady, refreshNeeded;

    /**
     * True while the track-info dialog (id 2) is meant to be on screen. Its OK button and cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate reads the app name's string id; it is read only once.
     */
    int appNameResId = -1;

    // see "onRequestPermissionsResult"
    private int pendingRequestType = -1;
    /**
     * The pending request type (1 ringtone, 2 notification sound, 3 alarm) and the track index
     * survive the confirm dialog, the system settings screen and the permission prompt; -1 in
     * either means nothing is pending. The type doubles as the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list shown here. It can be swapped for the service's own instance when both are the same
     * list, or for the list the playlist manager loaded or expanded, so code must not hold an
     * older reference across those events.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi retainedTask;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    /**
     * Found lazily by id where first needed; updatePlayPauseButtons keeps exactly one of the two
     * visible.
     */
    private ImageButton playButton, pauseButton;

    // type of player for this activity
    private PlayerType playerType = PlayerType.STREAM;

    // toast used to provide feedback for events
    private Toast toast = null;

    // tint colors used for music controls
    private int activeTint = -0x20000001;
    /**
     * Control tints set by applyTheme. activeTint marks enabled or on states, and inactiveTint
     * marks shuffle or repeat when they are off.
     */
    private int inactiveTint = -0x20000001;

    /**
     * Background color last given by onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;

    // used to gate service bind attempts
    private boolean serviceBinding = false;

    /**
     * Set by the connection callback and cleared on disconnect or in onStop. Together with
     * serviceBinding it decides whether onStart or playTrack must bind again.
     */
    private boolean serviceBound;
    /**
     * Reference taken from the service binder. It stays set after a disconnect and is only nulled
     * in onDestroy, so a null check on it does not by itself show a live connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set once the cache service connects. CacheSyncTask and the context-menu cache actions use it
     * directly, and fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // status text displayed during playback
    private String statusText;

    // used for local broadcasts from the services
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the set-as items in the track context menu; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * shareEnabled gates the context-menu share item; shareMenuVisible decides whether the toolbar
     * share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility to apply on the blinker's next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the
     * track-info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first has both a playlist and the service plays it and
     * resets the field to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect they sync the service with this playlist,
     * apply any pending auto-play and refresh the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // update UI
            updatePlaybackUi();
            // A service that is already paused on this list when it connects starts the time
            // display blinking, just as the Paused broadcast would.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // An empty service gets this list without auto-play. A service already holding the
            // same list is kept, and its instance is adopted here and in the adapter, so the
            // current index and state shown match what is playing. A service busy with another
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the launching intent wins over the generic auto-play
                // flag, which starts from track 0. Both are consumed here, so refreshList does not
                // play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service reference
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the "audio_cache.dat" cache file, then hands this activity's own cache file
            // name to loadIfNotFound; the two calls run in this order on each connect.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audioplayer_1584365522_d09b0ebcdb_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The retained cache task is dropped together with the connection.
            retainedTask = null;
        }
    };

    /**
     * Toggles the current-time text between visible and invisible on each tick to signal a paused
     * track. It is started on pause and undone by stopBlinking, which forces the text visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and the current-time text. It reposts
     * itself only while the service is playing and the seek bar is set, so pausing, or onStop
     * nulling seekBar, ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repost this runnable
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works out the active and inactive tints and applies them to the controls. A swatch of -1
     * takes the toolbar theme's primary text color, and any other value is used as is. With no
     * toolbar theme attribute and a swatch of -1, activeTint keeps its previous value. The
     * inactive tint comes from getSecondaryTextColor on the toolbar theme, with the active tint
     * passed as its second argument.
     */
    private void applyTheme(int swatch) {
        if (swatch == -1) {
            // assign icons, etc., default tint color
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                activeTint = swatch;
            }
        }
        else {
            activeTint = swatch;
        }
        // Without a toolbar theme, off states take the same color as on states.
        inactiveTint = activeTint;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // get secondary text color from the toolbar theme
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), activeTint);
        }
        // Play, pause, previous, next, both time texts and the title take the active tint. Shuffle
        // and repeat start inactive until updateShuffleIndicator and updateRepeatIndicator repaint
        // them from the current modes.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            int color = activeTint;
            titleText.setTextColor(color);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            int color = activeTint;
            currentTimeText.setTextColor(color);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = inactiveTint;
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveTint;
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            int color = activeTint;
            totalTimeText.setTextColor(color);
        }
    }

    /**
     * Brings the cache service's entries for each playlist track in line with the files on disk
     * and with what the audio service is doing, off the main thread. The activity field must be
     * set before execute. The task returns whether any entry changed, and onPostExecute then
     * redraws the list; cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1584365522_d09b0ebcdb activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The value of retainCachedFiles, held here as deleteOnExit, decides whether a
                // downloaded entry whose file is still on disk keeps its cached flag. When it is
                // false, every such flag is cleared and unflagged downloads are reset to NONE.
                boolean deleteOnExit = CachePreferences.retainCachedFiles();
                boolean restartOnLaunch = CachePreferences.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    // A track counts as current only when the service plays this same list;
                    // otherwise an empty item is compared against instead.
                    boolean activePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only if its file still exists and
                                // files are retained. For example, a flagged entry whose file was
                                // removed is unflagged and the change is reported.
                                if (cacheItem.cached) {
                                    if (!(deleteOnExit && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged but downloaded entry is flagged when its file
                                    // exists and files are retained; otherwise it is reset to
                                    // NONE.
                                    if (deleteOnExit && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                // make sure download is restarted, if needed
                                CacheItem.CacheState state = cacheItem.state;
                                // With resumeQueuedDownloads on, QUEUED tracks that are
                                // downloadable and not live are restarted. Otherwise, a PLAYING or
                                // STREAMING state left on a track that is not the service's
                                // current track becomes STOPPED.
                                if (restartOnLaunch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.startDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !itemIsCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry is then set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves it unchanged. This runs whether or not the track is
                            // downloaded.
                            if (activePlaylist && itemIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the cached flags and DOWNLOADED states
                    // are reconciled, using the same rules as above.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (deleteOnExit && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (deleteOnExit && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the unboxing here has a value. The list
            // is redrawn only for a finished, uncancelled run that changed something.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it asks
     * the cache service for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * From Android M on, writing system settings needs the user's grant, which
     * Settings.System.canWrite reports; older versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the playlist manager to rebuild this activity's playlist from the resource arrays in
     * the background. The playlist built here with the current shuffle and repeat modes is handed
     * to the manager through setCurrentPlaylist before the service starts. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        // expand the playlist in the background
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audioplayer_1584365522_d09b0ebcdb/playlist_5";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // prepare the new playlist
        Playlist expandedPlaylist = builder.build();
        Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        // The extras pass resource ids rather than contents, plus the JSON file name and a request
        // to save after expanding. The same file name is used by loadPlaylistIfStale and
        // savePlaylist.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_files);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_titles);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_descriptions);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584365522_d09b0ebcdb_track_types);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365522_d09b0ebcdb_playlist.json");
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * list, then restores the saved scroll position. If the service is bound, it also serves a
     * pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // create adapter and set it to RecyclerView
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1584365522_d09b0ebcdb));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        // set up the first track to play, if needed
        if (playlist != null && audioService != null) {
            // Auto-play starts only when nothing would be interrupted: the service is stopped, or
            // paused on another list. For example, a service paused on this very list is left
            // paused, yet both auto-play markers are still cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // start playing from first track, if any
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed. An
     * EXPANDED status triggers a new expansion, and a SAVED status sends a load request with a
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // see if we need an expansion
            PlaylistStatus status = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60 * 60 * 24; // 1 day in milliseconds
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy of this playlist, passing the given
     * age limit in milliseconds. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.action.LOAD", null, this, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.class);
        // filename where manager will store playlists for this intent/class
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365522_d09b0ebcdb_playlist.json");
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Builds the controls, the list and its layout manager, restores saved state, then either
     * requests the playlist from the manager or builds it from resources. Service binding is left
     * to onStart, so a pending auto-play waits for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1584365522_d09b0ebcdb_activity_title);

        // inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; a null inflate result hides the stub
        // instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id rather than taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            // 'inflate' automatically removes the view stub from the view hierarchy
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // set up buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each control is optional in the layout; a missing one simply gets no listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // create the list manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // this specifies that this RecyclerView contains items with fixed dimensions
        recyclerView.setHasFixedSize(true);

        // the layout manager positions our rows along the vertical
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The resolved id is used later for the app-name fallback in share texts.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // read saved state, if needed (this is in case activity needs recreation)
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. The keys must match those it writes.
        if (savedInstanceState != null) {
            // showingTrackInfo is restored as saved. trackInfoPending also becomes true when a
            // fetch was under way, and it is used only to pick the playlist reload age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last status title is put back on screen before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            // get progress action state - will restart when we create the option menu
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so the branch below, taken when the manager is busy, can keep the saved
            // value.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // we may have been notified about a track that can autoplay - check this flag
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, the resource arrays decide. An expandable list is requested from
        // the manager and the refresh action is enabled; otherwise the list is built here and
        // shown immediately.
        if (!Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584365522_d09b0ebcdb_track_types, R.array.Audioplayer_1584365522_d09b0ebcdb_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload at once if track info is being shown, else only when older than 1 day
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = 1000L * 60 * 60 * 24; // 1 day in milliseconds
                loadPlaylistIfStale(maxAge);
            }
            else {
                // use static content as playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist straight from the four resource arrays, under the same path
                // the expansion uses and with the saved shuffle and repeat modes.
                expander.path = "Audioplayer_1584365522_d09b0ebcdb/playlist_5";
                expander = expander.fromResources(this, R.array.Audioplayer_1584365522_d09b0ebcdb_track_files, R.array.Audioplayer_1584365522_d09b0ebcdb_track_titles,
                        R.array.Audioplayer_1584365522_d09b0ebcdb_track_descriptions, R.array.Audioplayer_1584365522_d09b0ebcdb_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy after a fresh start, the flags are worked out here; after
            // recreation the restored values are kept. The chained assignment gives both fields
            // the same value.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584365522_d09b0ebcdb_track_types, R.array.Audioplayer_1584365522_d09b0ebcdb_track_files);
            // The menu may not exist yet; in that case startRefreshAnimation only sets
            // progressWhenReady.
            if (Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.isExpanding(this)) {
                // get progress animation going, if we're performing the expand op
                startRefreshAnimation();
            }
        }

        // allow volume keys to affect stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout's ad container; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 applies the toolbar theme's default tint until onToolbarSwatchReady supplies a color.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584365522_d09b0ebcdb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        // The parent activity is reachable only under the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 leaves the controls' background unchanged. textColor goes to applyTheme unchanged, where
        // -1 selects the theme default.
        if (backgroundColor != -1) {
            // save for later
            toolbarColor = backgroundColor;
            // Returns null if no view has this id, and the color is then only kept in
            // toolbarColor.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(textColor);
    }

    /**
     * Keeps or removes the share action as shareMenuVisible says, and keeps the refresh action
     * only when refreshNeeded is set; a refresh requested before this point is started now.
     * refreshItem is null whenever the refresh action was removed, and startRefreshAnimation
     * relies on that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // get refresh action going, if we're performing the expand op
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // let superclass add analytics and parent if requested
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A late ad load fills the same container as onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens. For example,
     * SHUFFLE checks shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu mode = shuffleModeItem.getSubMenu();
            if (mode != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleOption = mode.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOption != null)
                    shuffleOption.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu mode = repeatModeItem.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOption = mode.findItem(id);
                if (repeatOption != null)
                    repeatOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Anything left unhandled goes on to the base class, including
     * the shuffle items after their mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // With a prepared track, the share text is the listening-to text with the
                // service's now-playing title (unless that title is the no-track text), followed
                // by the track's address when it is a URL. Otherwise, buildNowPlayingText
                // describes the playlist's current item, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is stored first, so the rebuilt list can return to it through
            // restoreListScroll.
            case R.id.refresh:
                // get saved state
                saveListState();
                // refresh list in background
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                // The stop request goes to the service as an intent built from its own stop
                // action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class also sees the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when there is a playlist to apply them to.
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configChanging is set here and cleared again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // The list position and player state are stored on every pause, so restoreListScroll can
        // return to the same row later.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must stay in step with those read in onCreate. The scroll offset is written
        // only while the dialog shows; otherwise nothing is written and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                trackInfoScrollY = content.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // save progress action state - will restart when we create the option menu
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info dialog and id 3 is the progress dialog
     * shown while track details are fetched. Each is created once and refilled by onPrepareDialog
     * every time showDialog runs, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated trackInfoView is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dlg = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag that
                                // onSaveInstanceState stores and onPrepareDialog checks.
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
                dialog = dlg;
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // discards the dialog. Nothing happens if no fetch task is stored.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it copies the stored track-info strings into the view. For id 3 it starts the fetch
     * of details for pendingTrackInfoItem, whose callbacks later replace the progress dialog with
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown or hidden together: a null or
                // empty value, such as an artist of "", sets all three to GONE. An empty title is
                // replaced with the no-title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; ScrollView clamps scrollTo to the current content height.
                            ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Every path that starts a fetch, or shows the result straight away, returns
                // early; only a null item reaches the removal at the end.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are fetched through HtmlFetchTask for their StreamStatus. The
                    // stream recorded as failed last time is an exception: it is shown from the
                    // item alone with an empty status.
                    if (item.type.isLiveStream()) {
                        // live stream - fetch stream metadata unless it failed before
                        if (hasNewHtml(item.uri)) {
                            HtmlFetchTask.StatusCallback infoHandler = new HtmlFetchTask.StatusCallback() {
                                @Override
                                public void onResult(StreamStatus result) {
                                    // A failed fetch records the stream, so it is not fetched again.
                                    if (result == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoDialog(item, result);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(infoHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoDialog(item, StreamStatus.empty());
                        return;
                    }
                    // For other tracks, the completion callback shows the dialog from the item's
                    // own title and description with an empty stream status.
                    AudioInfoCallback infoHandler = new AudioInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackDetails details) {
                            showTrackInfoDialog(item, StreamStatus.empty());
                        }
                    };
                    // Asset tracks are opened through the AssetManager relative to the playlist
                    // folder. For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                    // while a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        // read tags from the bundled asset
                        AssetMetadataTask task = new AssetMetadataTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared. On a
                            // later main-loop turn the progress dialog is removed and the dialog
                            // is shown with a null status, which fillTrackInfo handles like no
                            // status.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            return;
                        }
                    }
                    // Any other track has its metadata fetched from its uri.
                    MetadataFetchTask task = new MetadataFetchTask(infoHandler);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is removed. The removal is posted, so
                // it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turns an item and an optional stream status into the dialog strings. With a status, the
     * stream title is appended after a blank line: item "Radio" and stream "Song" give "Radio",
     * two line separators, then "Song". A non-zero status picks the online text, and the listener
     * counts and bitrate follow on separate lines. Artist, album and year are always emptied,
     * which hides their sections.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcastInfo;
        // Compared by reference against StreamStatus.empty(). When that reference matches, the
        // item alone fills the dialog, as for null.
        if (result != null && result != StreamStatus.empty()) {
            // show the metadata we obtained
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcastInfo =
                    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch bookkeeping at once, then on the main thread swaps the progress dialog for
     * the track-info dialog. The steps are: remove dialog 3, fill the strings, reset the scroll to
     * the top, set showingTrackInfo and show dialog 2. The flag must be set before showDialog,
     * because onPrepareDialog fills the view only while it is true.
     */
    void showTrackInfoDialog(AudioItem item, StreamStatus result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
    }

    /**
     * Clears the fetch bookkeeping without touching any dialog.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The next preparation of the dialog starts scrolled to the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri or for the uri whose status fetch last failed; true otherwise.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reads the player type, binds the audio and cache services unless they are already bound or a
     * bind is under way, and registers the three local receivers. Broadcasts sent while the
     * activity was stopped were missed, so the controls are rebuilt from the service state at the
     * end.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service, if it isn't bound already
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stays set until onStop, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound immediately, so onStop unbinds the cache connection even when it never
            // connected.
            cacheBound = true;
        }

        // Service broadcasts for state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results for this activity's playlist: loaded, not loaded, saved,
        // expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // initialize state, if bound, as we probably missed many broadcasts
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and stops the refresh
     * animation. Nulling seekBar ends the progress poll, and nulling titleView makes the next
     * title update look the view up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save playlist if needed
        if (playlistExpandable && !Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind from service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // stop progress action
        stopRefreshAnimation();
    }

    // called when buttons are clicked
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                // The service takes this list and is started on the playlist's current index, or
                // on 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the local selection moves and the list is redrawn, or a toast reports that
            // there is no playlist.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // A tap toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            // Taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeating = getRepeatMode();
                switch (repeating) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The saved preference wins, with SEQUENTIAL when nothing was saved. The playlist's mode, then
     * the service's, then SEQUENTIAL are used only when getActivityPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Same order for the repeat mode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name; valueOf throws
            // IllegalArgumentException for any other text.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // The same rule holds for REPEAT_MODE and RepeatMode names.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private SharedPreferences getActivityPrefs() {
        // Shuffle and repeat live in this named file, so any activity
        // using the same name shares them. List scroll uses the per-activity getPreferences file
        // instead.
        return this.getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Mirrors service broadcasts onto the controls while the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts while another playlist occupies the service
            if (!isCurrentPlaylistActive())
                return;
            // After any state change the list is redrawn, so rows can show the new state.
            if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameString = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or
                // any other text.
                switch (AudioService.PlaybackState.valueOf(stateNameString)) {
                    // Preparing shows the new title and the pause button and rewinds the progress
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped rewinds the progress display and clears the title unless it already
                    // shows the no-track text. The seek bar is looked up again, since onStop may
                    // have nulled it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing rebuilds the whole control state, which also restarts the progress
                    // poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the current time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // redraw the list as not current icon may have to show
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track text. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title currently
                // shows the no-track text.
                String titleText = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
                if (titleText != null && titleText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            titleText = "";
                    }
                }
                else {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when present.
                String titleText = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                if (titleText != null)
                    setTrackTitle(titleText);
            }
        }
    }

    /**
     * Receives SetRingtoneService results; both actions are matched without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one and is
     * synced to the service, a missing saved copy triggers an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service only if it is not busy with another playlist
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

                // autoPlay above and these modes are read before the field is replaced. autoPlay
                // therefore compares the service with the previous list, and the current shuffle
                // and repeat choices carry over to the new one.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Keeps the service's current track when the service already plays this list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // update shuffle and repeat state from member playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update UI
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the expanded playlist to the service only if it is not busy with another playlist
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

                // Same steps as for a loaded list, except the save, which the expand request
                // already asked the manager to do.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // update shuffle and repeat state from member playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no expanded list was available.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusString = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // keeps the current track position when the service takes over a new version of the playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so the isEqualTo test below compares against
        // newPlaylist as well. A service playing some other list is left untouched. For example,
        // if the service was on index 3, song X, and X sits at index 5 in the new list, the new
        // list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;
                    // remember position of current item in service playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The remembered index is kept only while the item at it is still the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first with indexOf and then by its uri; the result is -1 if neither finds it
                    // or there is no current item.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        // get position in the new playlist
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // restore state of music
                newPlaylist.playerState = audioService.getState();
            }
            // update service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // item clicked, play it
    @Override
    public final void onItemSelected(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // called when item selected in contextual menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the track index (see onCreateItemContextMenu), and group ids pick
        // the action. An id of -1 is not from the track menu and goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The progress dialog's prepare step starts the fetch for this track.
        if (groupId == MENU_GROUP_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each set-as action first needs the system-settings grant. Without it the user is
            // asked and sent to the settings screen, and the request resumes in onActivityResult.
            // Types 1, 2 and 3 stand for ringtone, notification sound and alarm.
            case MENU_GROUP_RINGTONE:
                // group for ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAsWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                // group for notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setAsWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case MENU_GROUP_ALARM:
                // group for alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setAsWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case MENU_GROUP_SHARE:
                // group for share text verb
                if (shareEnabled) {
                    // Shares the same text that buildNowPlayingText produces for the toolbar
                    // share, with the app name as fallback.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // The play intent is wrapped in a PendingIntent for the cache service to fire once the
            // download ends, and it carries a second PendingIntent for reloading the playlist.
            // Each gets its own request code from IdGenerator, because PendingIntents with equal
            // request codes and matching intents would be reused rather than kept separate.
            case 11:
                // play track from web, downloading it to the cache first
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", title);
                        // lets the service reload the playlist when it has to
                        Intent loadServicePlaylistIntent = Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.createLoadIntent(this, "Audioplayer_1584365522_d09b0ebcdb_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadServicePlaylistIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with a DOWNLOAD intent that carries
                            // the same pending play request.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads without playing, through the bound cache service or, when it is unbound,
            // by starting it with a DOWNLOAD intent.
            case 12:
                // download item for web stream
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none, the request is dropped.
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            // Both ids play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // is playing.
            case 16:
                // pause the item, if it's playing
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop the item, if it's playing
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the cached size of the track to 0; for the current track of the playing list,
            // the player is also rewound to the start. Without a bound cache service, only the
            // rewind happens.
            case 18:
                // clear the cached content of the item
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    // redraw list item to show update
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                // remove the item from the cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCacheFile(track.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the listening-to share line for an item: the title with artist, album and year in
     * parentheses when present, then the address for URL items. Without a title, the uri alone is
     * used. For example, title "Song", artist "A" and album "B" give "Song (A, B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // build title string with extra details included (or not)
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", ";
                            name += album;
                        }
                        if (hasYear) {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if (!hasAlbum) {
                        // Without artist or album, only the year fills the parentheses.
                        if (hasYear) {
                            name += year;
                        }
                    }
                    else {
                        name += album;
                        if (hasYear) {
                            name += ", ";
                            name += year;
                        }
                    }
                    name += ")";
                }
                // append the item's address when it has one
                if (item.isUrl()) {
                    // URL items end with a space and the uri after the name.
                    s = name.length() > 0 ? name + " " : name;
                    s += item.uri;
                }
                else
                    s = name;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // An item with no title and no uri gives an empty name inside the formatted text.
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the request, then applies it at once if storage may be written, and clears it again.
     * Otherwise it asks for WRITE_EXTERNAL_STORAGE, after an explanation dialog when the platform
     * says one is due. The type serves as the request code, so onRequestPermissionsResult can
     * finish the job.
     */
    private void setAsWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user before requesting the permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1584365522_d09b0ebcdb.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Explains why the system settings grant is needed and, on OK, opens the settings screen for
     * this package with request code 50, which onActivityResult answers. Refusing or cancelling
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.ixlerel.dev6842.app631074"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code 50 returns from the settings screen. If the grant now exists, the pending
     * request goes on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean permitted = canWriteSettings();
            if (permitted) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setAsWithPermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the set-as types from setAsWithPermission, and a granted first result
     * applies that type to the pending track. An empty result array, as from a cancelled prompt,
     * applies nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing telephony service counts as phone-capable; otherwise any phone type except none
     * does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * True only when the external storage state is mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks the chosen track and sends it to SetRingtoneService with the playlist folder and the
     * ringtone type. Each failed check ends with a toast: no external storage, no playlist, an
     * invalid index such as -1, a live stream, or a ringtone on a device without telephony.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    // no item, show error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // no playlist, show error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    // true when the service is playing this activity's playlist
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Selects the index locally and reads the item through the adapter. If there is an item and a
     * service, it hands the list to the service and sends a play intent for that index. When the
     * activity is not bound yet, the same intent is used to bind; otherwise the controls refresh
     * immediately. An index with no adapter item starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", index);
            startService(intent);
            // bind to the service, or refresh UI if we are already connected
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Each entry uses the track index as its item id and a group id for its action. The track-info
     * entry appears only when the item exists, and the ringtone entry only on phone-capable
     * devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // add context menu items for ringtone setting
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                // add menu item for share action
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * These group ids share one switch in onContextItemSelected with the literal cases 11 to 19,
     * so they must differ from each other and from those values.
     */
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;

    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * The pause button replaces the play button only when playing and the service holds this list.
     * For example, playing=true while another list is active still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Views are found lazily and cached; a missing view silently drops the text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint with the repeat and repeat-one icons; OFF and
     * anything else use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive tint; SHUFFLE keeps whichever icon is
     * shown and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Applies the mode to the local list and to the service's list, then saves it. Choosing
     * SHUFFLE reshuffles the local list. The service's list is reshuffled too unless it already
     * has the same order as the local one, so a list in matching order is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (canShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator, saves the
     * mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service. Without a service
     * playing this list, everything resets to 0:00 and the no-track title. Otherwise a prepared
     * track sets the seek bar range to its duration and, while playing, starts the once-a-second
     * poll. The seek bar is looked up again on every call because onStop nulls it.
     */
    private void updatePlaybackUi() {
        // get or create the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // set maximum for progress bar
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when nothing or the no-track
                    // text is showing, so a title from a newer broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    String text;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // not loaded yet
                    seekBar.setProgress(0);
                }

                // prepare listener for when seekbar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the drag whenever a service exists.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(progress);
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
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
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it remembers the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also cancels any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Skipped when the time view was never found. Otherwise the text is forced visible, because
     * the blinker may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent is sent; the file
     * name matches the one used for loading.
     */
    private void savePlaylist() {
        // create the save intent
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d09b0ebcdb.PlaylistManager.action.SAVE", null, this, Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365522_d09b0ebcdb_playlist.json");
        // set the current playlist
        Audioplayer_1584365522_d09b0ebcdb_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's player state and
     * current index, in this activity's own preferences file.
     */
    private void saveListState() {
        // save list index
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            int firstVisibleItemIndex = manager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListState, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

}
