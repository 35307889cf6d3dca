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
 * The adapter is built in refreshAdapter with this activity as both its item-select and item-menu
 * listener, and the control-bar buttons are wired to onClick here in onCreate.
 */
public class Audioplayer_1584365570_833bf4227f extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {
        
    /**
     * Used by saveScrollPosition and restoreScrollPosition to keep the list position between
     * visits.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart checks both so it never binds twice, and onStop unbinds
     * when either is set, so a connection still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * The activity's own list. onServiceConnected replaces it with the service's instance when
     * both hold the same list, so the two then share one current index and one player state.
     */
    private Playlist playlist;
    /**
     * Set only once the cache connection reports in; until then context-menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHelper;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheTask;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when there is no track text.
     */
    int appNameRes = -1;

    private int toolbarColor;
    /**
     * Starting value only; applyColorTheme in onCreate and onToolbarSwatchReady replaces both
     * colors before the icons are tinted.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog through showDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;
    /**
     * The same codes go to requestPermissions and into pendingRequestCode;
     * onRequestPermissionsResult and setAsWithPermission map each one back to a RingtoneManager
     * type. REQUEST_CODE_WRITE_SETTINGS is kept apart from them so onActivityResult can tell the
     * settings screen's return from anything else.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onCreateItemContextMenu uses the group to name the action and the
     * item id to carry the playlist position, and onContextItemSelected decodes them the same way.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_TRACK_ONLY = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REPLAY_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;
    /**
     * KEY_LIST_INDEX, KEY_PLAYLIST_STATE and KEY_CURRENT_TRACK go to this activity's
     * getPreferences file; the repeat and shuffle keys go to the shared getPrefs file; the
     * remaining keys live only in the saved-instance Bundle.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * True while the track-info dialog is on screen; it is saved with the instance state, and when
     * it is restored the playlist load in onCreate asks for a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while the metadata progress dialog is fetching information for this item. It is
     * saved as a Parcelable so a recreated activity knows a fetch was in progress, and it is
     * cleared by showTrackInfo, by cancellation and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The fetch task started by onPrepareDialog; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    AsyncTask currentTask;
    /**
     * Volatile because the HtmlFetchTask error callback writes it; hasNewHtml compares against it
     * so a stream URL that just failed is not fetched again.
     */
    volatile String lastBadHtml;
    private String statusText;
    private int rotation = -1;
    private boolean retainingInstance;
    /**
     * True when the track resource arrays describe a list the playlist manager must expand; it
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when track 0 should start once a playlist arrives; refreshAdapter and onServiceConnected
     * consume it and reset it to false.
     */
    private boolean expandPending;
    /**
     * Kept only when refreshNeeded is true, so startRefreshAnimation can expand its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
     * it and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either in onServiceConnected or in refreshAdapter, whichever has both the playlist and
     * the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingRequestCode and pendingPosition (the playlist position) are set and cleared together. -1
     * means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so rapid taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the material
     * one.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so its posts run on that thread;
     * showTrackInfo and the metadata error paths use it to get back from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible; blinkVisible holds the
     * state for the next tick.
     */
    private final Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily in setCurrentTimeText, so a tick may come before
            // it exists and then does nothing.
            if (currentTimeView != null) {
            	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            	blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Receives the cache service instance; cacheHelper is only cleared here on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The binder carries the service instance through serviceRef, and its get() result is
            // cast directly to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and the activity's own cache file name is
            // then given to loadIfNotFound, in that order.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1584365570_833bf4227f_cache.dat");
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Runs every time the playback service connects, including the rebind made by playTrack, and
     * brings the controls, the playlist and any pending auto-play in line with the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;
            // Drawn first so the seek bar, times and title already match the service before the
            // playlist is reconciled.
            refreshPlayerUi();
            // A service that is paused on this list makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so the current index and player state it has been
                    // advancing are shown; a non-empty different list in the service is left as it
                    // is.
                    if (playlist.isSameList(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over expandPending; both are
                // cleared so neither runs again from refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                }
                else if (expandPending) {
                	playTrack(0);
                	expandPending = false;
                }
            }
            // Icons are redrawn from the stored modes, which may differ from what the service
            // held.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Builds the share text for one item. With title "Song", artist "A" and year "1999" the text
     * is "Song (A, 1999)"; with only album "B" it is "Song (B)"; a URL item then gets a space and
     * its uri appended. With no title the uri alone is used, and an item with neither gives an
     * empty name inside the R.string.listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album, artist, year;
                {
                    artist = item.artist;
                    album = item.album;
                    year = item.year;
                }
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. It records the request code and
     * position first, because the permission result and the rationale dialog only get the code
     * back and read the position from pendingPosition; if the permission is already granted it
     * acts at once and clears both fields.
     */
    private void setAsWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it first; OK
            // sends the real permission request, and Cancel, back or any other button clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1584365570_833bf4227f.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the request goes out directly and the pending pair stays set
            // for onRequestPermissionsResult to use and clear.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }
        // Permission already granted. A code outside the three sound codes does nothing, and the
        // pending pair is cleared in every case.
        switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_NOTIFICATION_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_ALARM_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Before Android M an app needs no special access to write system settings, so the check
     * passes; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    /**
     * Asks for write-settings access through the system screen. OK starts that screen for
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult re-checks access and, if granted,
     * continues with setAsWithPermission using the stored pair; any refusal clears the pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this app's package so the settings screen
                            // opens on its own entry.
                            intent.setData(Uri.parse("package:com.ixlerel.dev6842.app631074"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }
    
    /**
     * A missing TelephonyManager counts as a phone, so the ringtone option stays available; only
     * PHONE_TYPE_NONE hides it.
     */
    private boolean hasCellularPhone() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Hands the given playlist to the playback service, keeping the service's current track selected.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the lists are compared.
                Playlist.prepare();
                // If the service's list equals this activity's current playlist, the new list is
                // handed over without copying a track index. Otherwise the two must be the same
                // list, or the method returns and the service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only when it points at the item the
                    // service is really playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri; a service with no current item
                    // yields -1, which isValidIndex rejects, leaving the new list's index as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state so the adapter rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all, in which case the new list is
            // handed over with no index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1584365570_833bf4227f_activity_title);
        // View.NO_ID leaves the inflated root with its layout id instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty control area takes
            // space.
            boolean inflated = (stub.inflate() != null);
            if (!inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button may be missing from a layout, so every listener is set behind a null check;
        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // them.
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
        ImageButton imgShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            imgShuffle.setOnClickListener(this);
        }
        ImageButton imgRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            imgRepeat.setOnClickListener(this);
        }
        // The RecyclerView is expected in the layout; refreshAdapter gives it its adapter once a
        // playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the pending metadata fetch and the title text
        // after recreation; a non-null pendingItem means the progress dialog was fetching.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // autoPlayTrack is read from the launching intent's AutoPlayTrack extra, with -1 when it
        // is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        expandPending = false;
        // When the playlist manager is idle, an expandable list is loaded from its saved JSON, and
        // any other list is built right here from the resource arrays and shown at once.
        if (!Audioplayer_1584365570_833bf4227f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584365570_833bf4227f_track_types,
                    R.array.Audioplayer_1584365570_833bf4227f_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age drops to 0 while the track-info dialog or its
                // fetch is being restored.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The expander reads the files, titles, descriptions and types arrays and takes
                // the stored shuffle and repeat modes, so the new list starts in the user's last
                // modes.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audioplayer_1584365570_833bf4227f/playlist_0";
                Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Audioplayer_1584365570_833bf4227f_track_files,
                        R.array.Audioplayer_1584365570_833bf4227f_track_titles,
                        R.array.Audioplayer_1584365570_833bf4227f_track_descriptions,
                        R.array.Audioplayer_1584365570_833bf4227f_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
        	if (savedInstanceState == null) {
        		refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
        		        R.array.Audioplayer_1584365570_833bf4227f_track_types, R.array.Audioplayer_1584365570_833bf4227f_track_files);
        	}
            if (Audioplayer_1584365570_833bf4227f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 makes applyColorTheme take its colors from the toolbar theme; onToolbarSwatchReady
        // may later apply them again with a concrete color.
        applyColorTheme(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The intent carries only the action and file name; the playlist itself is passed to the
     * manager through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584365570_833bf4227f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365570_833bf4227f_playlist.json");
        Audioplayer_1584365570_833bf4227f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void restoreScrollPosition() {
        // With nothing saved the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }
    
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, for instance with an
            // empty list, is stored as 0. The player state name and current index are saved with
            // it, and commit writes them synchronously before the activity goes on pausing.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, scrollPos);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Before the menu exists there is no refreshMenuItem, so the request is only recorded in
     * progressWhenReady and onCreateOptionsMenu replays it; with the item present it is expanded
     * and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the refresh action view if it exists and always clears the pending request, so a
     * later onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * A named preferences file, separate from this activity's getPreferences file, holding the
     * repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * loadRepeatMode returns null only when the preferences object is null, since otherwise the
     * stored name defaults to OFF; only then does the mode come from the playlist, then the
     * service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
    
    /**
     * Applies the mode to the service and the activity's list, redraws the icon, persists it, and
     * shows the message only when it is non-empty, so menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Works like getRepeatMode: the stored value, which defaults to SEQUENTIAL, wins, and the
     * playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Turning shuffle on reshuffles the activity's list. The service's list is reshuffled only
     * when its order differs from the activity's, so when both fields hold the same instance, as
     * after onServiceConnected adopts it, the list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !otherPlaylist.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    otherPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Playlist.RepeatMode.valueOf needs the stored text to be an exact constant name, such as
     * "ONE_TRACK"; any other text makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Only the first grant result is checked, and the track position comes from pendingPosition
     * set by setAsWithPermission. The pending pair is cleared for every code, granted or not, and
     * codes other than the three sound codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * True only when both the service and the activity's list exist and the service holds this
     * same list; the controls, the seek bar and the receiver act on the service only when it is.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, granted access resumes the stored request
        // through setAsWithPermission, which may still ask for the storage permission; refused
        // access clears the pair.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setAsWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service without waiting for any comparison and
            // asks it to play the list's current index, or 0 with no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list it owns navigation, so previous and next go to
                // it as intents; otherwise only the local index moves and the rows are redrawn to
                // show the new current track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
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
                default:
                    break;
                }
            }
        }
    }
    
    private void setTitleText(String s) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep it
        // and onCreate can restore it.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Does nothing until currentTimeView exists, since the blinker only toggles that view.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            // Forced visible after stopping, so the label does not stay hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Redraws the player area from the service. The seek bar is looked up again each time because
     * onStop clears the field, and it is enabled only when the service plays this list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
            	// Once the track is prepared, the seek bar maximum is its duration in the units
            	// getCurrentPosition uses, and a position or duration of -1 is shown as 0:00. The
            	// title is taken from the service only when there is none yet or it reads
            	// no_track, so an error message already shown is kept.
            	if (audioService.isPrepared()) {
            		seekBar.setMax(audioService.getDuration());
            		if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            			setTitleText(audioService.getNowPlayingText());
            		}
            		int position = audioService.getCurrentPosition();
            		String time;
            		if (position != -1) {
            			seekBar.setProgress(position);
            			time = TimeFormatter.format(position);
            		}
            		else {
            			seekBar.setProgress(0);
            			time = "0:00";
            		}
            		setCurrentTimeText(time);
            		int duration = audioService.getDuration();
            		if (duration != -1) {
            			time = TimeFormatter.format(duration);
            		}
            		else {
            			time = "0:00";
            		}
            		setTotalTimeText(time);
            		// One progressUpdater tick is scheduled here; it keeps rescheduling itself
            		// every 1000 ms while the service plays.
            		if (audioService.isPlaying()) {
            		    seekBar.postDelayed(progressUpdater, 1000L);
            		}
            	}
            	else {
            		seekBar.setProgress(0);
            	}
                // A new listener is installed on every refresh. Only user drags seek the service,
                // and only while it plays this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * At most one of the two buttons is shown: pause only when playing is true and the service
     * plays this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean isPlaying = playing && isPlayingPlaylist();
    	if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton !=  null) {
        	if (isPlaying) {
	            playButton.setVisibility(View.GONE);
	        }
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
    
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }
    
    /**
     * Moves the seek bar and time text once a second. It stops rescheduling when the service is no
     * longer playing, and it does nothing if the service is gone or onStop has cleared seekBar. A
     * position of -1 is passed to the bar as is while the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String progressTime = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressTime = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTimeText(progressTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Broadcasts are ignored unless the service is playing this activity's list, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant for valueOf
                // to accept it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
                switch (state) {
                // While preparing, the pause button is shown and the progress is reset to the
                // start before any position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing does a full refresh, which reads the new duration and starts the
                // once-a-second progress updates.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                // Stopping zeroes the progress and blanks the title unless it already reads
                // no_track, so the no-track text stays in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // After every state change the rows are redrawn so each row's play indicator
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position extra reads as 0, which shows as 0:00.
                    int seekPos = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text is blanked while the
                // service is stopped and the title does not read no_track, matching how the
                // Stopped state clears it.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if ("com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title as it is.
                String extraText = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                if (extraText != null) {
                    setTitleText(extraText);
                }
            }
        }
    }
    
    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions.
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
    
    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded, and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the list
                // held until now. It stays true when the service has no list, and turns false when
                // there is no service or the service plays a different list.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }
                // The modes are read before the new list replaces the field, so the user's stored
                // modes carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1584365570_833bf4227f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once through the manager.
                    savePlaylist();
                    // The service gets the new list only if it had none or was on the old version
                    // of this list, so a different playing list is not replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }
            // Nothing usable was saved, so the list is expanded from the resource arrays; the
            // result comes back as PLAYLIST_EXPANDED.
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED but without savePlaylist, since expandPlaylist already
            // asked the manager to save after expanding.
            if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1584365570_833bf4227f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no expanded list is available.
                stopRefreshAnimation();
                return;
            }
            // The condition passes only for the ERROR action; among its statuses only
            // ERROR_EXPANDING changes anything here, by stopping the refresh animation.
            if (!"com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
     * Tints the player controls. A primaryColor of -1 takes the accent from the toolbar theme's
     * primary text color, leaving the accent unchanged if no theme resolves. dimColor starts as
     * the accent and becomes the theme's secondary text color for it; play, pause, previous, next,
     * the title and both times get the accent, and the shuffle and repeat indicators get the dim
     * color.
     */
    private void applyColorTheme(int primaryColor) {
        int overrideColor = primaryColor;
        if (overrideColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                overrideColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = overrideColor;
            }
        }
        else {
            accentColor = overrideColor;
        }
        dimColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, theme);
            dimColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; every other mode
     * resets the shuffle drawable with the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS ends with the accent tint because the
     * second setColorFilter call replaces the first; OFF and any other mode use the dim tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void showToast(String message) {
        // Null or empty messages are dropped. The toast is created with empty text the first time,
        // and each later call only replaces its text and shows it again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, the track
     * not a live stream, and a cellular phone for the ringtone type. Each failure shows a toast
     * and stops; otherwise SetRingtoneService gets the item, the playlist folder and the sound
     * type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audioplayer_1584365570_833bf4227f.this, getString(R.string.unable_to_set_live_stream,
                        		getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    	Toast.makeText(Audioplayer_1584365570_833bf4227f.this, R.string.unable_to_set_ringtone_on_wifi,
                    			Toast.LENGTH_LONG).show();
                    	return;
                    }
                    Intent intent = new Intent(Audioplayer_1584365570_833bf4227f.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(Audioplayer_1584365570_833bf4227f.this, R.string.error_could_not_get_selected_item,
                    		Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audioplayer_1584365570_833bf4227f.this, R.string.error_no_playlist,
                		Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audioplayer_1584365570_833bf4227f.this,
            		getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            		Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
    	int id = -1;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		id = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		id = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		id = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(id);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item, and onCreate treats a restored item as a fetch
        // to restore.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the track-info dialog is
        // showing; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_REFRESH_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change and reset in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so refreshAdapter can scroll back to the same row.
        saveScrollPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list, the manager's status decides the next step: EXPANDED
        // triggers a new expansion, SAVED reloads the saved list with a one-day max age, and any
        // other status does nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1584365570_833bf4227f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 keeps the control bar's background; textColor goes to applyColorTheme, where -1 again
        // means resolve from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together; the playback bind intent carries the START action and
        // player type 0. cacheBound is set at the same time, so onStop unbinds the cache
        // connection even if it never connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // A null receiver field means unregistered, so each receiver is registered at most once
        // between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Until the playback service connects this shows the disabled, no-track state.
        refreshPlayerUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share item sits on the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. The reference lets startRefreshAnimation
        // reach it, and a request made before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
            	startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the scroll position before the list is rebuilt, then starts an expansion.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat menu entries act only once a playlist exists; otherwise the item falls
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Share text: with a prepared track, the service's now-playing text inside listening_to
        // (skipped when it reads no_track), plus the uri for URL items. Without one, the
        // playlist's current item is described by getNowPlayingText, and an empty result falls
        // back to listening_to with the app name.
        case R.id.share: {
            String text = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            String extraText = (text.length() == 0)
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // The shuffle entries apply the mode but report not handled, so the superclass also
        // receives the item.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds an empty playlist carrying the current modes and owner class and gives it to the
     * manager as its current list, then sends the resource array ids and file name with
     * SAVE_AFTER_EXPANDING. The manager answers with PLAYLIST_EXPANDED, or ERROR with status
     * ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1584365570_833bf4227f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1584365570_833bf4227f/playlist_0";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Audioplayer_1584365570_833bf4227f_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584365570_833bf4227f_track_files);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584365570_833bf4227f_track_titles);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584365570_833bf4227f_track_descriptions);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584365570_833bf4227f_track_types);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365570_833bf4227f_playlist.json");
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; 0 is
     * passed while track info is being restored. The answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365570_833bf4227f.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1584365570_833bf4227f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584365570_833bf4227f_playlist.json");
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * The item is looked up through the adapter, so with no adapter or no item at that position
     * nothing plays, though the playlist index has already moved. titleView is cleared so the next
     * title update finds the view again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                // Without a bound service the play intent is also used to bind, and
                // onServiceConnected then redraws the controls; when bound, the controls are
                // redrawn directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                	refreshPlayerUi();
                }
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Audioplayer_1584365570_833bf4227f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is followed by clearing both flags so onStart binds again next time.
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next refresh looks them up again and progressUpdater
        // stops once it sees seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Creates the adapter on the first call and swaps its list afterwards, then scrolls to the
     * saved row. With a playlist and a service it handles any pending auto-play; existing comment
     * rules apply to both cases. Example: autoPlayTrack 3 while the service is paused on this same
     * list plays nothing, and the request is dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1584365570_833bf4227f));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean shouldPlay = false;
            if (autoPlayTrack >= 0) {
                boolean isOwnPlaylist = playlist.isSameList(audioService.getPlaylist());
                // A requested track starts only while the service is stopped, or paused on a
                // different list. Otherwise the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (expandPending) {
            	boolean isOwnPlaylist = playlist.isSameList(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    shouldPlay = true;
                }
            	if (shouldPlay) {
            		playTrack(0);
            	}
            }
            else {
            	// With no pending request there is nothing to start or clear.
            	return;
            }
            expandPending = false;
        }
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme, as themeChecker reports.
        return themeChecker.isTheme(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the radio entry of each submenu that matches the stored mode; any mode not listed
        // checks the OFF entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = -1;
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
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position. Each entry uses its action as the group and
        // the position as the item id, and track info is offered only when the item exists.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a cellular phone, matching the check setAsRingtone makes.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, and -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            switch (groupId) {
            case GROUP_RINGTONE:
                // Each sound entry first needs write-settings access and then the storage
                // permission; both steps keep the code and position in the pending pair.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_RINGTONE, position);
                    }
                    else {
                    	requestWriteSettingsThenSet(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    }
                    else {
                    	requestWriteSettingsThenSet(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_ALARM_SOUND, position);
                    }
                    else {
                    	requestWriteSettingsThenSet(REQUEST_CODE_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_SHARE:
            	// Shares the long-pressed item's text, or listening_to with the app name when that
            	// text is empty; a missing playlist or item shows a toast instead.
            	if (shareEnabled) {
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null) {
		                    String extraText = getNowPlayingText(audioItem);
		                    if (extraText.length() == 0) {
		                        extraText = getString(R.string.listening_to,
		                                AppInfo.getAppName(this, appNameRes));
		                    }
		                    shareIntent = new Intent(Intent.ACTION_SEND);
		                    shareIntent.setType("text/plain");
		                    shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
	        		    }
	                    else {
	                        Toast.makeText(Audioplayer_1584365570_833bf4227f.this, R.string.error_could_not_get_selected_item,
	                        		Toast.LENGTH_LONG).show();
	                    }
	                }
	                else {
	                    Toast.makeText(Audioplayer_1584365570_833bf4227f.this, R.string.error_no_playlist,
	                    		Toast.LENGTH_LONG).show();
	                }
	                if (shareIntent != null) {
	                    startActivity(shareIntent);
	                }
            	}
                break;
            case GROUP_TRACK_INFO:
                // The item is recorded and the progress dialog shown; onPrepareDialog starts the
                // fetch for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;
            case GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so this
                        // download's pending intents do not replace others with equal intents.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        // The pending play intent carries the track index, playlist id, manager
                        // prefix, the title when present, and a pending load intent for the saved
                        // playlist, so the service can reload and play this track once the
                        // download ends.
                        Intent autoPlayIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                        autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID",
                                playlist.id);
                        autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1584365570_833bf4227f_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", title);
                        }
                        String filename = "Audioplayer_1584365570_833bf4227f_playlist.json";
                        Intent loadIntent = Audioplayer_1584365570_833bf4227f_PlaylistManager.newLoadIntent(this, filename);
                        autoPlayIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));
                        PendingIntent autoPlayPending = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        if (autoPlayPending != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay on carries the same pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT",
                                        autoPlayPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audioplayer_1584365570_833bf4227f.this,
                            		R.string.error_unable_to_start_audio_service,
                            		Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_TRACK_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playback: the bound cache service starts it directly,
                        // or an intent with autoplay off is sent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_STOP_TRACK:
                // Stop and pause act only on the row that is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_PAUSE_TRACK:
            	if ((audioService != null) && (playlist != null)) {
            		if (playlist.isSameList(audioService.getPlaylist()) &&
            				playlist.isCurrentIndex(position)) {
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
            			Intent intent = new Intent(audioService.getPauseAction(),
            					null, this, audioService.getClass());
            			startService(intent);
            		}
            	}
                break;
            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_TRACK_ONLY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_REPLAY_TRACK:
            	// Replaying the current track seeks to 0 and resets the cached item size; another
            	// track only gets its size reset, which needs the cache service. Rows are redrawn
            	// only when one of these happened.
            	if ((audioService != null) && (playlist != null)) {
            		int count = 0;
            		if (playlist.isSameList(audioService.getPlaylist()) &&
            				playlist.isCurrentIndex(position)) {
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
            			audioService.seekTo(0);
            			if (audioCacheService != null) {
            				audioCacheService.setItemSize(playlist.getUri(position),
            						0);
            			}
            			count++;
            		}
            		else if (audioCacheService != null) {
            			audioCacheService.setItemSize(playlist.getUri(position), 0);
            			count++;
            		}
            		if (count > 0) {
            			RecyclerView.Adapter adapter =
            					recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		}
            	}
                break;
            case GROUP_DELETE_TRACK:
                // Deletes the item's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every known group reports handled, even when
            // its checks left nothing to do.
            default:
                return super.onContextItemSelected(item);
            }
            // Known groups report handled even when their checks did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584365570_833bf4227f_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll position; OK or cancel ends the showing state.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audioplayer_1584365570_833bf4227f.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_METADATA_PROGRESS:
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds it anew and onPrepareDialog starts a new fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the title, falling back to track_has_no_title, then shows each of artist,
            // album, year, status and description only when it has text; an empty field hides its
            // heading, divider and text together.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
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
                else {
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
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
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
                else {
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
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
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
                else {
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
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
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
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            break;
        case DIALOG_METADATA_PROGRESS:
            // Copied to a final local so the callbacks below keep this item even after pendingItem
            // changes.
            final AudioItem fItem = pendingItem;
            if (fItem != null) {
                // Live streams get their status from HTML, unless hasNewHtml reports that this URL
                // failed last time; in that case the dialog opens with an empty status.
                if (fItem.type.isLiveStream()) {
                    boolean checkHtml = hasNewHtml(fItem.uri);
                    if (checkHtml) {
                        HtmlFetchTask.StatusCallback htmlHandler = new HtmlFetchTask.StatusCallback() {

							@Override
							public void onResult(StreamStatus result) {
					            showTrackInfo(fItem, result);
							}

							@Override
							public void onError(String url, int code) {
					            lastBadHtml = url;
							}
                        	
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlHandler);
                        currentTask = htmlTask;
                        htmlTask.execute(new String[] { fItem.uri });
                    }
                    else {
                    	showTrackInfo(fItem, StreamStatus.empty());
                    }
                }
                else {
                	// For files and assets, success and failure both open the dialog with an empty
                	// status, so a metadata error still ends with the progress dialog removed.
                	AudioInfoCallback metadataHandler = new AudioInfoCallback() {

						@Override
						public void onTrackInfo(TrackDetails details) {
			                showTrackInfo(fItem, StreamStatus.empty());
						}

						public void onFailure(Object[] pending) {
			                showTrackInfo(fItem, StreamStatus.empty());
						}
                    	
                    };
                    if (fItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataHandler);
                        currentTask = task;
                        try {
                        	String url = fItem.uri;
                        	String folder = playlist != null ? playlist.folder : null;
                        	// A non-empty playlist folder is prefixed to the asset path: folder
                        	// "music" with uri "a.mp3" opens "music/a.mp3".
                        	if ((folder != null) && !"".equals(folder)) {
                        		url = folder + "/" + url;
                        	}
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(fItem, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                    	MetadataFetchTask task = new MetadataFetchTask(metadataHandler);
                        currentTask = task;
                        task.execute(new String[] { fItem.uri });
                    }
                }
            }
            else {
                // With no pending item, for instance after a restore without a fetch, the progress
                // dialog is removed in a posted runnable, after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * May be called from fetch callbacks on other threads, so all view work is posted to the
     * handler. The progress dialog is removed first and then the track-info dialog is shown with
     * freshly set fields.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    String shoutcast = "";
                    // With a real stream status, the title gets the stream title after two line
                    // separators, and the status text lists online or offline (any nonzero status
                    // means online), listeners, peak, maximum and bitrate, one per line.
                    if ((result != null) && (result != StreamStatus.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : 
                            R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                    newline + getString(R.string.metadata_max_listeners,
                                            result.maxListeners) + newline + getString(R.string.metadata_bitrate,
                                                    result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * False for a null URL or for the URL that failed last; any other URL may be fetched.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    void resetTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }
    
    /**
     * Reconciles the cache service's records with the files on disk and with what the playback
     * service is playing, then redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1584365570_833bf4227f activity;
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheUpdated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean allowed = CachePreferences.retainCachedFiles();
                boolean autoDownload = CachePreferences.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    // isPlaying means the service holds this list; the current item is compared
                    // only in that case, and otherwise an empty item stands in so no row matches.
                    boolean isPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem newItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNewItem = item.isSameAs(newItem);
                            // Only URLs the cache service reports as downloaded are checked
                            // against disk.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A file counts as present only when retention is allowed and a
                                // non-empty file name exists on disk; a cached flag without that
                                // file is cleared.
                                if (cacheItem.cached) {
                                    boolean isDownloaded = allowed && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = allowed && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when the preference allows it;
                                // otherwise entries marked PLAYING or STREAMING that are not the
                                // playing item are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlaying || !isNewItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING, or PAUSED when
                            // paused; if the service is neither playing nor paused the entry is
                            // left as it is.
                            if (isPlaying && isNewItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = allowed && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = allowed && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            return cacheUpdated;
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
}
