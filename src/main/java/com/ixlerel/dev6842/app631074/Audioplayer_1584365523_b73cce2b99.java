/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives a bound
 * AudioService for playback and an AudioCacheService for downloads. The list is loaded or rebuilt
 * by a playlist manager service; its results come back as local broadcasts, which replace the
 * playlist field, hand it to the audio service and refresh the list. Services are bound and
 * receivers registered in onStart, and all are released in onStop. Shuffle and repeat modes
 * persist in shared preferences and are mirrored into both the local and the service playlists.
 * Context-menu actions, permission prompts and the track-info dialogs keep their progress in
 * fields across asynchronous callbacks.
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
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev6842.app631074.CacheItem.CacheState;
import com.ixlerel.dev6842.app631074.Playlist.AdvanceReason;
import com.ixlerel.dev6842.app631074.Playlist.RepeatMode;
import com.ixlerel.dev6842.app631074.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and the adapter's select and menu
 * listeners, so row taps and row menus route back into this activity.
 */
public class Audioplayer_1584365523_b73cce2b99 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {
    private static boolean cacheSyncEnabled = true;

    /**
     * File name the playlist manager uses for this screen's playlist on load, save and expand
     * requests, so all three touch the same stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1584365523_b73cce2b99_playlist.json";
    /**
     * Path given to every PlaylistExpander built here; the expand request and the synchronous
     * resource build both use it.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1584365523_b73cce2b99/playlist_8";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; the list scroll
     * position goes into the separate activity-private preferences from getPreferences.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.AudioActivity";
    /**
     * Key under which setShuffleMode stores the ShuffleMode constant name that savedShuffleMode
     * reads back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys are written by saveListPosition; restoreListPosition reads only LIST_INDEX
     * back.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3, so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi cacheServiceState;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Starting tint for enabled controls; applyToolbarTheme replaces it with a theme or toolbar
     * text color before the indicators are drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Toggled by the blinker runnable on each tick to alternate the current-time view between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    private AudioCacheService audioCacheService;

    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved in
     * the instance state and compared against the no-track string.
     */
    private String statusText;
    /**
     * Permission code of the ringtone, notification or alarm action waiting on a prompt; -1 means
     * nothing is pending.
     */
    private int pendingRequest = -1;
    /**
     * Playlist row index that goes with pendingRequest; -1 when no action is pending.
     */
    private int pendingIndex = -1;
    /**
     * Feature switches checked when building and handling the row context menu and the share menu
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved across restarts.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist gets one.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts the first track once both the
     * playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True between onServiceConnected and onStop for the playback service.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean bindPending = false;

    int appStringId = -1;
    AudioItem trackInfoItem;
    AsyncTask infoTask;
    /**
     * Uri of the last live stream whose status fetch returned null; it is volatile because the
     * fetch callback writes it, and isNewHtml uses it to skip fetching the same stream again.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index to play once the list and service are ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    /**
     * Binding to the cache service: the binder exposes the service through serviceRef, and on
     * connect the cache is switched to the shared file before this screen's own cache file is
     * loaded when it is not found.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marks the cache service usable; onStop unbinds only while this flag is true.
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1584365523_b73cce2b99_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache connection as gone so onStop skips the unbind.
            cacheBound = false;
            cacheServiceState = null;
        }
    };

    /**
     * True only for a non-null uri that differs from the last failed stream; for example, with
     * lastBadHtml "x", a request for "x" returns false and no fetch is started.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns a finished info fetch into the track-info dialog; fetch callbacks may run off the UI
     * thread, so the work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus loadResult) {
        // Clears the pending fetch at once, so a restart after this point does not save and replay
        // the request in onSaveInstanceState.
        infoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed first, so only the result dialog stays on
                    // screen.
                    removeDialog(DIALOG_GETTING_INFO);

                    // Compared with ==, so a status only counts as empty when it is the same
                    // object empty() returns; a null status from a failed live fetch takes this
                    // branch too.
                    if(loadResult == null || loadResult == StreamStatus.empty()) {
                        // no stream metadata: display track info without shoutcast info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // display track info with shoutcast info
                        final String nl = System.getProperty("line.separator");
                        // A non-empty stream title is shown under the track title after two line
                        // breaks; an empty one leaves just the item title.
                        if(loadResult.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + loadResult.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 selects the offline text and any other value the online
                        // text; listener counts and bitrate follow on separate lines.
                        sb.append(getString(loadResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,loadResult.currentListeners,loadResult.uniqueListeners)).append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners,loadResult.peakListeners)).append(nl);
                        sb.append(getString(R.string.metadata_max_listeners,loadResult.maxListeners)).append(nl);
                        sb.append(getString(R.string.metadata_bitrate,loadResult.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    // Only title, stream status and description are filled by this path; artist,
                    // album and year are blanked so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them to
                    // fill the dialog.
                    showDialog(DIALOG_TRACK_INFO);
                    String fromHtml = item.uri;
                    isNewHtml(fromHtml);
                }
            });
        }
    }

    /**
     * Drops the reference to the running fetch and the item waiting for info without cancelling
     * anything.
     */
    void resetTrackInfoState() {
        infoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The saved preference wins; since a missing key already yields SEQUENTIAL, the playlist,
     * service and default fallbacks are reached only when getAudioPrefs returns null.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = savedShuffleMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as currentShuffleMode: saved preference (OFF when the key is missing), then the
     * local playlist, then the service, then OFF.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode mode = savedRepeatMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reset the
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE, then updates the indicator, saves the mode and optionally shows a
     * toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service may hold no playlist yet, for example before it has been given one, in which
        // case only the local list changes.
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    // if the service list has the same items as ours, it is not shuffled separately
                    if(!audioPlaylist.hasSameOrder(playlist)) {
                        // Shuffled separately only when its order differs from the local list
                        // after the local list was shuffled.
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode is persisted by constant name, so currentShuffleMode keeps returning it after a
        // restart even before any playlist is loaded.
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        // Menu callers pass null, so switching the mode from the options menu is silent while the
        // indicator button shows a toast.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, tinted
     * active and inactive respectively.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field, so
     * both lists advance the same way.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        // Updates the indicator before persisting and toasting, mirroring setShuffleMode.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Permission request codes; each also serves as the pendingRequest value and maps to one
     * RingtoneManager type in saveWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_FOR_ALARM = 3;

    /**
     * Last step of the set-as-sound chain: with storage permission it sets the sound at once;
     * without it, it asks (through a rationale dialog when the platform says one is due), and the
     * answer arrives in onRequestPermissionsResult, which reads pendingIndex.
     */
    private void saveWithPermission(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;

        // Without the write permission the action waits; the index survives the asynchronous
        // prompt only through pendingIndex.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequest is still the requestCode stored above, so
                                        // the result comes back under the same code.
                                        ActivityCompat.requestPermissions(Audioplayer_1584365523_b73cce2b99.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining clears the pending action so a later
                                        // onActivityResult cannot replay it.
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener(){
                            // Dismissing the rationale dialog by back or outside touch counts as
                            // declining.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the sound is set now; an unknown code sets nothing but
            // still clears the pending state below.
            switch(requestCode) {
                case PERMISSION_WRITE_EXTERNAL_FOR_RINGTONE: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_FOR_NOTIFICATION: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_FOR_ALARM: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared because the action has already run; nothing is left for a later callback to
            // replay.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * First step of the chain when the app cannot modify system settings: after a rationale
     * dialog, the system write-settings screen opens, and onActivityResult resumes with
     * saveWithPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.ixlerel.dev6842.app631074"));
                                // The result arrives in onActivityResult under
                                // REQUEST_WRITE_SETTINGS, whatever the user chose there.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request: grantResults is empty when the request was
     * interrupted, which is treated like a denial, and the pending state is cleared for every
     * request code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_FOR_RINGTONE: {
                // Uses the index stored when the request started, because the platform callback
                // carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_FOR_NOTIFICATION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_FOR_ALARM: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes other than the three ringtone codes belong to the base activity.
            default: {
                // call superclass for unhandled requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast is created on first
     * use and its text replaced on later calls.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the transport controls and indicators from the toolbar colors: -1 means take the
     * primary text color of the theme named by the toolbar_theme attribute (keeping the previous
     * color when there is none), and the inactive color is the theme's secondary text color, or
     * the active color when no theme is set.
     */
    private void applyToolbarTheme(int customTextColor) {
        // onCreate passes -1 before any toolbar color is known; onToolbarSwatchReady later passes
        // the toolbar's text color.
        if(customTextColor == -1) {
            // default - check for theme override via custom attr
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
                customTextColor = ThemeUtils.getPrimaryTextColor(themedContext);
                activeColor = customTextColor;
            }
        } else {
            activeColor = customTextColor;
        }
        // Without a toolbar theme the inactive color stays equal to the active color, so on and
        // off indicators look alike.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
            // The secondary color is derived relative to the active color given as the second
            // argument.
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }

        // Play, pause, title, times and the skip buttons always take the active color.
        ImageView play = findViewById(R.id.play);
        if(play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currTime = findViewById(R.id.time_current);
        if(currTime != null) currTime.setTextColor(activeColor);
        ImageView prev = findViewById(R.id.prev);
        if(prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if(next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // apply set colors to the indicators
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        // Both indicators are reset to the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator reapply the active color when a mode is on.
        if(shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null) totalTime.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for ringtones, that the device has a cell radio; it then hands the item, folder
     * and type to SetRingtoneService, whose outcome comes back as a local broadcast.
     */
    private void setRingtoneOrSound(int index, int type) {
        // Storage is checked first, so this message appears even when the playlist is missing or
        // the index is bad.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if(playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and leads to the could-not-get-item message
            // instead of an exception.
            if(playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if(item != null) {
                // do not allow setting of ringtones from live streams
                if(item.type.isLiveStream()) {
                    int stringId = R.string.unable_to_set_live_stream;
                    Toast.makeText(this,getString(stringId,ringtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // do not allow setting ringtones on devices that do not have a cell radio
                if(!hasCellRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // Only the ringtone type needs a radio; notification and alarm sounds are
                    // still allowed on such devices.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // The service receives the whole item, the playlist folder and the RingtoneManager
                // type as extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; only the three types
     * used in this activity are accepted and any other throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Row tap from the adapter; negative positions are ignored, and anything else starts that
     * track through playTrack.
     */
    @Override
    public void onItemSelected(int position) {
        if(position < 0) return;
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * the item id carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            // Track info is offered only when the row resolves to an item; otherwise the header
            // falls back to a generic title.
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cell radio, matching the check in
            // setRingtoneOrSound.
            if(ringtoneEnabled && hasCellRadio()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the text first so it is remembered even when the view is not in the layout; the view
     * is looked up lazily because onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if(titleView == null) titleView = findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(statusText);
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved path
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the player's state; owner must be set before execute, and the Boolean
     * result says whether any record changed so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1584365523_b73cce2b99 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a flag or status is written, which is the only case where
            // onPostExecute refreshes the adapter.
            boolean clearedCacheItem = false;

            // Without a playlist or a bound cache service the pass does nothing and returns false.
            if(owner.playlist != null && owner.audioCacheService != null) {
                // Whether downloaded files that still exist on disk keep their pinned flag.
                boolean retainCachedOnFailure = CachePreferences.retainCachedFiles();
                // Whether items left in the QUEUED state are downloaded again.
                boolean restartCacheOnSuccess = CachePreferences.resumeQueuedDownloads();
                if(owner.audioService != null) {
                    // When the service plays another list, an empty item is compared instead of
                    // the current track, so no row is treated as current.
                    boolean playlistActive = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem curAudioItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // isCancelled is checked each iteration so a cancel in onStop ends the walk
                    // early.
                    for(int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        // Null entries in the playlist are skipped.
                        if(audioItem == null) continue;

                        String uri = audioItem.uri;
                        boolean curSameAsAudio = audioItem.isSameAs(curAudioItem);
                        // audio downloaded?
                        if(owner.audioCacheService.isDownloaded(uri)) {
                            // Only items the cache service reports as downloaded have records
                            // examined here.
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            // A pinned item is unpinned unless retention is on and its file still
                            // exists.
                            if(item.cached) {
                                // unpin the item unless its file is retained on disk
                                if(!(retainCachedOnFailure && owner.cachedFileExists(item.fileName))) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    clearedCacheItem = true;
                                }
                            } else if(item.state == CacheState.DOWNLOADED) {
                                // only completed downloads need to be checked
                                if(retainCachedOnFailure && owner.cachedFileExists(item.fileName)) {
                                    // An unpinned completed download whose file still exists is
                                    // pinned; if the file is gone it is reset to NONE so the row
                                    // no longer shows it as downloaded.
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // the item is missing from disk: reset the status to NONE
                                    owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                clearedCacheItem = true;
                            }
                            // The state comes from the record fetched above, read after any flag
                            // or status change made for it in this iteration.
                            CacheState state = item.state;
                            if (restartCacheOnSuccess && state == CacheState.QUEUED) {
                                // restart caching for this item
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Only downloadable items that are not live streams are queued
                                    // again.
                                    owner.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistActive || !curSameAsAudio)) {
                                // the item is not the current track: fix the status
                                owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                // A record left as PLAYING or STREAMING for an item that is not
                                // the current track of the active list is set to STOPPED.
                                clearedCacheItem = true;
                            }
                        }
                        // does the item match the current track?
                        if(playlistActive && curSameAsAudio) {
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (owner.audioService.isPlaying()) {
                                // show that the item is either streaming or playing
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                clearedCacheItem = true;
                            } else if (owner.audioService.isPaused()) {
                                // show that the item is paused
                                owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                clearedCacheItem = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no playback state, so only the disk
                    // reconciliation above runs.
                    int n = owner.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem == null) continue;

                        String uri = audioItem.uri;
                        // audio downloaded?
                        if(owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            if(item.cached) {
                                // A pinned file still on disk needs no change, so continue skips
                                // setting the changed flag.
                                if(retainCachedOnFailure && owner.cachedFileExists(item.fileName)) {
                                    // it exists on disk and so remains pinned
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(uri, false);
                            } else {
                                // only completed downloads need to be checked
                                if(item.state != CacheState.DOWNLOADED) {
                                    // Any downloaded state other than DOWNLOADED is left alone.
                                    continue;
                                }
                                if(retainCachedOnFailure && owner.cachedFileExists(item.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // the item is missing from disk: reset the status to NONE
                                    owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                            }
                            // Reached only after a flag or status was written for this item.
                            clearedCacheItem = true;
                        }
                    }
                }
            }
            return clearedCacheItem;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result_) {
            // The Boolean returned by doInBackground; the list is redrawn only when the task was
            // not cancelled, something changed and the list view exists.
            Boolean result = (Boolean) result_;
            if(!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position and then handles a
     * pending auto-play; it needs both playlist and service before auto-play can run.
     */
    private void refreshList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            // The activity itself is passed as the adapter's context and as both listeners, so row
            // taps and row menus come back here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1584365523_b73cce2b99));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            // An explicit track from the launching intent is played only if the service is
            // stopped, or paused on a different list; a paused track from this list is left
            // paused.
            if(autoPlayTrack >= 0) {
                boolean matches = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request is honoured at most once.
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    // Without an explicit track or a pending request nothing starts.
                    return;
                }
                boolean matches = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    // A pending request without a track index starts from row 0 under the same
                    // stopped-or-paused-elsewhere rule.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist; the max age in milliseconds lets it
     * reuse a stored copy no older than that, and the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long cacheExpiryMillis) {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1584365523_b73cce2b99_PlaylistManager.class);
        // Same file name used by savePlaylist and by expandPlaylist's save-after-expanding, so a
        // load reads what they wrote.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS",cacheExpiryMillis);
        startService(intent);
    }

    /**
     * Dialog ids for the managed-dialog calls; the progress dialog triggers the fetch and the info
     * dialog shows its result.
     */
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_GETTING_INFO = 3;

    /**
     * Builds the share caption: title, then available album, artist and year in parentheses, then
     * the uri for url items; for example title "Song", album "Live", artist "Band" gives "Song
     * (Live, Band)", and an item without a title uses only its uri.
     */
    private String describeItem(AudioItem item) {
        String caption = "";
        if(item != null) {
            String name = item.title;
            if(name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts only when non-null and non-empty, so blank values never produce
                // stray commas.
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // The opening parenthesis is added only when at least one field follows, and the
                // closing one under the same test.
                if(validAlbum || validArtist || validYear) {
                    name += " (";
                }
                if(validAlbum) {
                    name += album;
                    if (validArtist) {
                        name += ", " + artist;
                    }
                    if (validYear) {
                        name += ", " + year;
                    }
                } else if(validArtist) {
                    name += artist;
                    if (validYear) {
                        name += ", " + year;
                    }
                } else if(validYear) {
                    name += year;
                }
                if(validAlbum || validArtist || validYear) {
                    name += ")";
                }
                caption = name;
                // Url items also carry their address so the shared text points at the stream.
                if(item.isUrl()) {
                    if(caption.length() > 0) caption += " ";
                    caption += item.uri;
                }
            } else {
                // item does not have a title, show the streaming Uri
                if (item.uri != null && item.uri.length() > 0) {
                    caption = item.uri;
                }
            }
        }
        // The caption is always wrapped in the listening_to format string, even when empty.
        return getString(R.string.listening_to,caption);
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            return RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name throws from valueOf.
     */
    private ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the player state and current track index;
     * called before a refresh replaces the list and on every pause.
     */
    private void saveListPosition() {
        if(layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs when no row is fully visible, for example with an empty list, and is
        // stored as 0.
        if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt(LIST_INDEX,listIndex);
                if(playlist != null) {
                    // Written only when a playlist exists; the list index is saved either way.
                    editor.putString(PLAYER_STATE,playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK,playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu item does not exist
     * yet, the request is kept in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the flag, so a later menu creation
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the playlist through the manager service: an expander with the current modes is
     * handed over through the manager's static current-playlist slot before the EXPAND intent is
     * sent, together with the resource arrays to read; the outcome arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1584365523_b73cce2b99_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        // Modes come from preferences first, so a rebuilt list keeps the user's shuffle and repeat
        // choice.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        // Set before startService so the manager finds the expander when it handles the intent.
        Audioplayer_1584365523_b73cce2b99_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584365523_b73cce2b99_track_files);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584365523_b73cce2b99_track_titles);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584365523_b73cce2b99_track_descriptions);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584365523_b73cce2b99_track_types);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Syncs seek bar, times, title and buttons with the service when the service's playlist is
     * this activity's list; otherwise everything is reset to the no-track state.
     */
    private void refreshPlayerUi() {
        // Looked up again each time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // check if the audio player has a track loaded
                if(audioService.isPrepared()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows the no-track text, so
                    // an error message or stream text already shown stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at zero.
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // if the audio service is playing a track, we need to restart the timer
                    if(audioService.isPlaying()) {
                        // Starts the once-per-second progress updater, which reschedules itself
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // enable onSeekBarChange listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek; programmatic setProgress calls arrive with fromUser
                    // false and are ignored.
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            // When the service plays another list, a drag moves only the displayed
                            // time.
                            if(isPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audio player state dependent buttons
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, the controls show an idle player and
                // blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // remove active and all list states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // Redrawing clears the active-row state in the list.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // returns true if the player is using this activity's playlist
        boolean result = false;
        if(audioService != null) {
            // Compared with isSameList, so a separately loaded copy of the same playlist also
            // counts as active.
            if(playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands the current playlist to the manager through its static slot before the SAVE intent so
     * the service writes this exact object to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584365523_b73cce2b99_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        Audioplayer_1584365523_b73cce2b99_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it; if the service holds a different list it is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is equal to the old local one nothing needs remapping;
                // only the player state is copied below.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing another screen's list, so it must not be replaced.
                    if(!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is searched for in the new list, first as an
                    // item, then by uri.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            // With no current item there is nothing to keep selected.
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before Android 6.0 no runtime grant is needed, so this is true; from 6.0 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as having no radio.
     */
    private boolean hasCellRadio() {
        // without a telephony service the device is treated as having a cell radio
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * True only when external storage is mounted for read and write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stops the pause blink and forces the time visible, so the blink never leaves the view
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the thread constructing the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current value of blinkVisible and then flips it; since it starts
     * false, the first tick hides the time.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-per-second seek bar and time update; it reschedules itself only while playing, so a
     * pause or stop ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        // The raw -1 is passed to the seek bar while the text shows 0:00.
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // if the audio is still playing, restart the timer.
                    // if the audio is paused or stopped, do not restart it.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects the row, hands this playlist to the service and sends a play intent for that index,
     * binding first if needed; nothing happens without an item or a service.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Assumes onCreate has set recyclerView; the item comes from the adapter, so the index is
        // read against the list the user sees.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Null when the adapter is missing or the index resolves to no item.
        if(item == null)  return;

        if(audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off make the service start from the explicit TRACK_INDEX
            // below.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the view up again on its next call.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                // The same play intent doubles as the bind intent; onServiceConnected then
                // refreshes the UI.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the UI can be refreshed at once.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Playback binding: on connect, the UI is refreshed, the two playlists are reconciled, a
     * pending auto-play runs and the mode indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A track of this list that is already paused starts blinking right away, as it would
            // on a Paused broadcast.
            if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            // synchronize the audio player's playlist with ours
            if(playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if(playerPlaylist != null && playerPlaylist.size() != 0) {
                    // When the service already plays the same items, its list object is adopted so
                    // both sides share one playlist and one current index.
                    if(playlist.isSameList(playerPlaylist)) {
                        // use the player's list for the same items
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // the service has no list yet: hand it ours
                    audioService.setPlaylist(playlist);
                    // Handing over the local list leaves it ready for the next play request.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A launching-intent track wins over the generic request, which starts from row 0;
                // both flags are cleared so auto-play happens once.
                if(autoPlayTrack >= 0) {
                    // a track index to play automatically once the service is connected
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    // playTrack now runs with serviceBound true, so it refreshes the UI instead of
                    // binding again.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode indicators are drawn only now because currentShuffleMode and currentRepeatMode
            // may fall back to the service.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }
        // Only the flag changes; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The pause button replaces the play button only while this activity's list is the one
     * playing; otherwise play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = false;
        if(playing && isPlaylistActive()) {
            showPauseButton = true;
        }
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            int playVis;
            if(showPauseButton) {
                playVis = View.GONE;
            } else {
                playVis = View.VISIBLE;
            }
            playButton.setVisibility(playVis);
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            int pauseVis;
            if(showPauseButton) {
                pauseVis = View.VISIBLE;
            } else {
                pauseVis = View.GONE;
            }
            pauseButton.setVisibility(pauseVis);
        }
    }

    /**
     * Control buttons: play, pause and stop go to the service; previous and next go to the service
     * only when it plays this list, otherwise they move the local selection; the indicators cycle
     * the modes.
     */
    @Override
    public void onClick(View v) {
        if(v == null) return;
        int viewId = v.getId();
        Intent intent = null;
        if(viewId == R.id.play) {
            if(audioService != null) {
                // update the service to start on the currently active track
                audioService.setPlaylist(playlist);
                // The service is given this list and starts at the local current index, so play
                // resumes from the selected row.
                audioService.startIndex = 0;
                // Index 0 is used when there is no playlist.
                int trackIndex = 0;
                if(playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEvent();
                getActivityTitleForAnalytics();
                return;
            }
        } else if(viewId == R.id.pause) {
            if(audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if(viewId == R.id.stop) {
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if(viewId == R.id.prev) {
            if(isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
        } else if(viewId == R.id.next) {
            if(isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if(playlist != null) {
                    // MANUAL tells the playlist this advance came from the user rather than the
                    // end of a track.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
        } else if(viewId == R.id.indicator_shuffle) {
            ShuffleMode mode = currentShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
            if(mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if(viewId == R.id.indicator_repeat) {
            RepeatMode mode = currentRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps from
            // OFF give ALL_TRACKS.
            switch(mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
            return;
        }
    }

    /**
     * Handles row menu choices: the item id is the row index set in onCreateItemContextMenu and
     * the group id selects the action; service intents built in the cases are sent once at the
     * end, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // INVALID_POSITION means the menu item is not tied to a row, so it goes to the base class.
        if(index != AbsListView.INVALID_POSITION) {
            Intent intent = null;
            switch(item.getGroupId()) {
                case 1: {
                    if(ringtoneEnabled) {
                        // Setting a sound needs two grants: write settings first, then storage,
                        // each prompt resuming the chain with the stored code and index.
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_WRITE_EXTERNAL_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_FOR_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_WRITE_EXTERNAL_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_FOR_ALARM, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String sharedText = describeItem(audioItem);
                                // Falls back to the app name when the built caption is empty.
                                if(sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,AppInfo.getAppName(this,appStringId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            // The dialog's prepare step reads this field to start the fetch, so it
                            // must be set before showDialog.
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                // Download-then-play: builds a pending play intent for this row and hands it to
                // the cache service to fire once the download completes; live streams and
                // non-downloadable items are skipped.
                case 11: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so one row's pending play does not reuse another pending intent
                                // with an equal intent.
                                int requestId = IdGenerator.nextId();
                                String title = track.title;
                                Intent play = new Intent("com.ixlerel.dev6842.app631074.audio.action.PLAY",
                                        null, this, AudioService.class);
                                play.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", index);
                                play.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
                                // The playlist id and the manager's key prefix let the play intent
                                // find this playlist even after the activity has gone.
                                play.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID", playlist.id);
                                play.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1584365523_b73cce2b99_PlaylistManager.getKeyPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", title);
                                }
                                // A pending load intent is attached so the service can reload the
                                // stored playlist if it needs to.
                                Intent load = Audioplayer_1584365523_b73cce2b99_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                play.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestId, play, 0);
                                if (pendingPlay != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent carries the same uri
                                    // and pending play.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    analyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // getService returned null, so nothing is queued.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Download only: the same checks as download-then-play, with no play
                        // intent.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    // Sent by the shared startService call at the end of the
                                    // method.
                                    intent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups simply start the row, like a row tap.
                case 14:
                case 15: {
                    playTrack(index);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when this list is playing and the chosen row is its
                // current track; otherwise no intent is built.
                case 16: { // pause (if current track was clicked)
                    if(audioService != null && playlist != null) {
                        boolean playlistActive = playlist.isSameList(audioService.getPlaylist());
                        boolean isCurrent = playlist.isCurrentIndex(index);
                        if(playlistActive && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                case 17: { // stop (if current track was clicked)
                    if(audioService != null && playlist != null) {
                        boolean playlistActive = playlist.isSameList(audioService.getPlaylist());
                        boolean isCurrent = playlist.isCurrentIndex(index);
                        if(playlistActive && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                // Resets the saved progress of a row: the playing current track also seeks to 0,
                // and in every case the cached size record goes to 0 when the cache service is
                // bound.
                case 18: { // reset playback (if current track was clicked)
                    boolean changed = false;
                    if(audioService != null && playlist != null) {
                        boolean playlistActive = playlist.isSameList(audioService.getPlaylist());
                        boolean isCurrent = playlist.isCurrentIndex(index);
                        if(playlistActive && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // the playback position of the current track resets to zero
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        // The list is redrawn only if something was written.
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // sent below.
                case 19: { // delete file
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // One place sends the intents built by the pause, stop, download and delete cases.
            if(intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to analytics by the base activity.
        return getString(R.string.Audioplayer_1584365523_b73cce2b99_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * False tells the base activity not to apply its custom window color handling on this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from this resource array are what the base activity treats as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the theme helper reports the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resumes the ringtone chain after the write-settings screen: with the grant the stored action
     * continues to the storage check, without it the pending action is dropped; other codes only
     * reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // permission for write settings granted.
                    if(pendingRequest != -1 && pendingIndex != -1) {
                        // Both values must still be set, since a decline or cancel in the
                        // rationale dialog may already have cleared them.
                        saveWithPermission(pendingRequest, pendingIndex);
                    }
                } else {
                    // not possible to set without this permission
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up controls and list, restores saved dialog and title state, then starts loading the
     * playlist unless the manager is already busy; services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services are received through this manager, registered in
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1584365523_b73cce2b99_activity_title);

        // inflate the music controls into their stub
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The controls layout is inflated into its stub at runtime; a failed inflate hides the
        // stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Assumes the layout has the list view; the row count can change without the list's own
        // size changing.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // The app name resource is looked up once and kept for share captions.
        if(appStringId == -1) appStringId = AppInfo.getAppNameResId(this);

        // restore the state saved before a restart, e.g. after rotating the screen
        if (savedInstanceState != null) {
            // A dialog that was open before the restart is reshown; a saved fetch item also counts
            // as pending info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restores the failed-stream uri so a stream that failed before the restart is not
            // fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch interrupted by the restart is repeated: the saved item goes back in
            // trackInfoItem for onPrepareDialog.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title text survives a restart even before the service reconnects.
                setTrackTitle(statusText);
            }
            // Restores the refresh animation request, the refresh-item flag and the expandable
            // flag from before the restart.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play without a track index starts off.
        autoPlayPending = false;

        // load the playlist (ASYNC) from disk, then update UI on load or fail
        if(!Audioplayer_1584365523_b73cce2b99_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is read through the manager service; any other is built at
            // once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1584365523_b73cce2b99_track_types,
                    R.array.Audioplayer_1584365523_b73cce2b99_track_files);
            if (playlistExpandable) {
                // update options menu automatically after load attempt
                needRefresh = true;

                // while track info is shown, always reload; otherwise accept a copy up to a day old
                long maxExpiryMillis = (!showingTrackInfo && !trackInfoPending) ? 1000L * 60 * 60 * 24 : 0L;
                // With track info open or pending the max age is 0, which forces a fresh load;
                // otherwise a copy up to 86,400,000 ms old is accepted.
                requestPlaylistLoad(maxExpiryMillis);
            } else {
                // Non-expandable lists are built on the UI thread and shown at once, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_files,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_titles,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_descriptions,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClass = getClass().getName();
                // Built with the saved modes, so shuffle and repeat hold from the first frame.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out from the
            // resources; after a restart they already came from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_types,
                        R.array.Audioplayer_1584365523_b73cce2b99_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion started before the restart keeps its progress indicator.
            if(Audioplayer_1584365523_b73cce2b99_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // Default colors until onToolbarSwatchReady supplies the toolbar's own colors.
        applyToolbarTheme(-1);

    }

    /**
     * Managed dialogs: the info dialog shows the fields filled by showTrackInfo, and the progress
     * dialog stands in while a fetch runs and can cancel it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets its item; the dialog is removed
                // rather than dismissed, so it is created anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Share is always pinned to the action bar; the refresh item is kept only when the playlist
     * can be refreshed, and its reference is cached for the animation methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A request stored before the menu existed, for example across a rotation, is started
            // now.
            if (refreshAnimating) {
                // keep progress showing after rotation
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's overload finishes the menu; the inflater has already been used
        // above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu: share, refresh, mode choices and stop; items not marked handled fall through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String caption= "";
                // A prepared service supplies the now-playing text, plus the uri for url items;
                // otherwise the local current row is described.
                if(audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    // The no-track text is never shared as a title.
                    if(name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to,name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isUrl()) {
                        if(caption.length() > 0) {
                            caption += " ";
                        }
                        caption += audioItem.uri;
                    }
                } else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        caption = describeItem(playlist.getCurrentItem());
                    }
                }
                // Falls back to the app name, so something is always shared.
                if(caption.length() == 0) {
                    caption = getString(R.string.listening_to,AppInfo.getAppName(this,appStringId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, caption);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // save this before we begin replacing the list
                saveListPosition();
                // The list position was saved just before, so restoreListPosition can return there
                // once the expanded list arrives.
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a message.
                Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL,null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE,null);
                break;
            }
            // Repeat choices are applied only when a playlist exists.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        // Only unhandled items reach the base class.
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so a cold start returns to the same rows.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the saved fields, hiding each section's heading, divider and text
     * when its value is empty; for the progress dialog it starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Only runs while the dialog is meant to be showing and its view exists.
                if(!showingTrackInfo || trackInfoView == null) return;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or missing title falls back to a placeholder string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description follow the same pattern:
                // shown with heading and divider when non-empty, all three hidden otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position of the description
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its content;
                            // otherwise there would be nothing to scroll yet.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            // Starts the fetch for trackInfoItem; every path ends in showTrackInfo, which swaps
            // this dialog for the info dialog, and a missing item just removes this dialog.
            case DIALOG_GETTING_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get a status fetch from their uri, unless the same uri already
                    // failed, in which case an empty status is shown at once.
                    if(item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            HtmlFetchTask metadataTask = new HtmlFetchTask(new HtmlFetchTask.StatusCallback() {
                                @Override
                                public void onResult(StreamStatus result) {
                                    // A failed fetch records the stream, so it is not fetched again.
                                    if (result == null) {
                                        // A null result records the uri so the next request for
                                        // this stream skips the fetch.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            });
                            // Kept in infoTask so the cancel listener and onDestroy can stop it.
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        // For files, the callback ignores the returned details and shows the item
                        // with an empty stream status.
                        final AudioInfoCallback callback = new AudioInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackDetails details) {
                                showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String name = item.uri;
                                // Assets sit under the playlist folder when one is set; for
                                // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            } catch (IOException e) {
                                // An unreadable asset still leads to the info dialog, showing what
                                // the item itself holds.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are looked up by their uri.
                            MetadataFetchTask cacheTask = new MetadataFetchTask(callback);
                            infoTask = cacheTask;
                            cacheTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so the progress dialog is removed after the current prepare call
                        // returns.
                        handler.post(new Runnable() {
                            public void run() {
                                // dismiss the dialog
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu modeMenu = shuffleItem.getSubMenu();
            if(modeMenu != null) {
                ShuffleMode mode = currentShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = modeMenu.findItem(itemId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu modeMenu = repeatItem.getSubMenu();
            if(modeMenu != null) {
                RepeatMode mode = currentRepeatMode();
                int itemId;
                switch(mode) {
                    // Any unexpected mode checks the OFF entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = modeMenu.findItem(itemId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists need a refresh on return; it follows the manager's last recorded
     * status, expanding again after an expansion or loading with a 24-hour max age after a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(!playlistExpandable) {
            return;
        }
        // Ads are refreshed only on this expandable path, since the non-expandable case returns
        // above.
        AdHelper.refresh();
        PlaylistStatus status = Audioplayer_1584365523_b73cce2b99_PlaylistManager.readStatus(this);
        if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if(status == PlaylistStatus.SAVED) {
            // request a cache expiry of 24 hours
            requestPlaylistLoad(1000L * 60 * 60 * 24);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, the failed-stream uri, the title and the menu flags so onCreate can
     * rebuild the same screen after a restart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so the fetch is repeated after the restart.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",trackInfoItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the
        // stored value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        // Saves whether progress should show once the menu is ready again.
        outState.putBoolean("StartProgressWhenActionReady",refreshAnimating);
        outState.putBoolean("NeedRefreshAction",needRefresh);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binds the playback and cache services once, registers the three local receivers and
     * refreshes the controls; until the playback service connects the controls show the idle
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first connection is still on its way.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button and download-then-play send.
            intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound at once so onStop unbinds even if the connection never completes.
            cacheBound = true;
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, keeping registration paired.
        if(audioReceiver == null) {
            // Player state, now-playing text, position, track change and error broadcasts drive
            // the controls through AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // listen for the ringtone tasks we kick off from within this activity
        if(ringtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // listen for the playlist manager
        if(playlistReceiver == null) {
            // Load, failed-load, save, expand and error broadcasts from the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects, so it normally shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable) {
            // save the playlist if it is expandable and if we aren't updating or saving already.
            if (!Audioplayer_1584365523_b73cce2b99_PlaylistManager.isSavingOrExpanding(this)) {
                // The manager saves this list object from its static slot after the activity has
                // stopped.
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is also unbound, since the connection was registered even if it has not
        // reported yet.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Paints the controls bar with the toolbar background and retints the controls with its text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour, so the controls' background stays as it was.
        if(backgroundColor != -1) {
            // The background is kept for later use and applied to the inflated controls, whose id
            // is kept by the stub setup in onCreate.
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service's playlist is this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another screen's list are ignored entirely.
            if(!isPlaylistActive()) return; // not relevant to our playlist

            if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) {
                // retrieve the player state from the intent
                String stateName = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");
                // The player type extra is read but not used.
                intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE",0);
                // update the controls appearance for the current state
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // The state name is converted with valueOf, so it must match a PlaybackState
                // constant.
                switch(state) {
                    // Preparing shows the title and the pause button, with position reset and no
                    // blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // A full refresh also restarts the progress updater for the new track.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        // Paused makes the time blink until another state stops it.
                        if(blinker != null) blinker.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped by onStop, so it is looked up again.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no-track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the list so the active row shows its new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) {
                // retrieve the position change and display this in the controls
                if(seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null) {
                        // While stopped, any incoming text is blanked unless the title already
                        // shows no-track.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // while stopped, a visible message other than "no track" is cleared
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update for a track change
            } else if ("com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) {
                // show errors in the track title
                String text = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message changes nothing.
                if(text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // listen for the playlist manager's results
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results: a loaded or expanded list replaces the local one and
         * is synced into the service; a failed load triggers an expansion, and an expansion error
         * stops the progress indicator.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist was loaded, update UI
                boolean autoStart = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) : false;
                // Modes are read before the list is replaced, so the new list keeps the user's
                // saved choices.
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                // The manager leaves its result in a static slot, read here.
                Playlist data = Audioplayer_1584365523_b73cce2b99_PlaylistManager.getCurrentPlaylist();
                if(data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must follow the field update, because syncServicePlaylist compares the
                    // service's list with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded list is saved back at once, so the stored copy matches what is
                    // shown.
                    savePlaylist();
                    // autoStart was worked out before the list was replaced: true when the service
                    // had no list or was on the previous copy of this one.
                    if(autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this list starts blinking as after a Paused broadcast.
                    if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the load failed, so the playlist is expanded again
                expandPlaylist();
            } else if("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but without saving, since the manager already saved after
                // expanding.
                boolean autoStartNext = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) : false;
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist data = Audioplayer_1584365523_b73cce2b99_PlaylistManager.getCurrentPlaylist();
                if(data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if(autoStartNext) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh progress whether or not a list was returned.
                stopRefreshAnimation();
            } else if("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after saving
            } else if("com.ixlerel.dev6842.app631074.Audioplayer_1584365523_b73cce2b99.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status name is converted with valueOf; only ERROR_EXPANDING is acted on,
                    // by stopping the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // the playlist could not be expanded
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
