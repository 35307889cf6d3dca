/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, drives a separate playback
 * service by sending it intents, and mirrors that service's state in a seek bar, time labels,
 * play/pause buttons and a title line. The playlist is either built straight from resource arrays
 * or requested from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts, which PlaylistManagerReceiver turns into the playlist field and passes
 * on to the playback service. onStart binds the playback and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so most service calls sit behind null
 * checks on audioService and audioCacheService. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the activity's and the service's playlist. Track-info
 * dialogs, ringtone setting behind permission checks and per-track cache actions hang off each
 * row's context menu.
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
 * As the PlaylistAdapter's select and menu listener, this activity gets row taps in onItemSelected
 * and fills each row's context menu in onCreateItemContextMenu. Every entry that method adds uses
 * the track position as its item id, and onContextItemSelected reads that id back as the track
 * index.
 */
public class Audioplayer_1584365524_6d26d31ebf extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {
  private static boolean firstRun = true;
  /**
   * Shared by all instances; isParentReachable uses it to test whether the current theme is the
   * material one.
   */
  private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

  /**
   * Ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog and
   * onPrepareDialog switch on them.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * For this progress dialog, the onPrepareDialog branch is where the metadata fetch for
   * pendingItem is started.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids. The item id inside each group is the track position, so one menu item
   * tells onContextItemSelected both the action and the track. Groups 1 to 3 also serve as the
   * type codes and permission request codes of the ringtone flow.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Key in the activity's own getPreferences file for the first fully visible row;
   * saveListPosition writes it and restoreListPosition reads it.
   */
  private static final String LIST_STATE_INDEX = "listIndex";

  /**
   * Keys in the shared file returned by getPrefs. Values are enum names parsed back with valueOf,
   * so renaming an enum constant makes an already stored value throw IllegalArgumentException on
   * the next read.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Background color handed over by onToolbarSwatchReady and applied to the music control strip.
   */
  private int toolbarColor;

  /**
   * Last text passed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether the title may be replaced or blanked.
   */
  private String statusText;

  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set as soon as the cache bind is requested in onStart, not when the connection arrives, so
   * onStop unbinds even if the service never connected.
   */
  private boolean cacheBound;

  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;

  /**
   * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it, a posted
   * scroll in onPrepareDialog reapplies it, and it is reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo strings are the dialog's contents. They are fields, saved and restored with the
   * instance state, because onPrepareDialog fills the dialog from them, also when it is rebuilt
   * after a configuration change.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Track whose info is being fetched: set by the context-menu choice and cleared when a result
   * arrives or the fetch is cancelled. Saved under "GettingTrackInfo", so a recreated activity
   * knows a fetch was under way.
   */
  AudioItem pendingItem;

  /**
   * Running metadata task, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  AsyncTask loadTask;

  /**
   * Holds a single URL: the last stream whose status fetch returned nothing. volatile, so a write
   * made on any thread is seen by readers on others.
   */
  volatile String lastBadUrl;

  /**
   * True when Playlist.isExpandable says the tracks need the playlist manager. The playlist then
   * arrives by broadcast and is saved in onStop, instead of being built in onCreate.
   */
  private boolean playlistExpandable;

  private boolean autoPlayPending;

  private boolean configChanging;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;

  /**
   * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
   * expand the refresh item later; saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether the refresh item stays in the options menu; only the expandable-playlist paths set it
   * true.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be up. Its OK and cancel handlers clear it, and
   * onPrepareDialog skips filling the dialog when it is false.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private AudioCacheApi cacheConnectionState;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * -1 means not looked up yet. onCreate replaces it with the app-name resource that sharing falls
   * back on when there is no track text.
   */
  int fallbackNameRes = -1;

  /**
   * A ringtone request waiting on a permission: pendingType is 1 for ringtone, 2 for notification
   * or 3 for alarm, and pendingIndex is the track position. Both hold -1 when nothing is pending.
   */
  private int pendingType = -1;

  private int pendingIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Color int for active controls, used until applyToolbarColors replaces it from the toolbar
   * theme. tintColor below is the indicators' off-state color.
   */
  private int normalColor = -536870913;

  private int tintColor = -536870913;

  /**
   * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
   * runs. onStart checks both so no second bind is issued while one is pending, and onStop unbinds
   * if either is set.
   */
  private boolean serviceBound = false;

  private boolean serviceBinding = false;

  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  private boolean shareMenuShown = true;

  private boolean timeLabelVisible = false;

  private final Handler handler = new Handler();

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistAdapter first has both a service and a playlist consumes
   * it.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the playback service once the bind completes. The service is taken from the binder's
   * serviceRef, and the code below allows audioService to be null after that lookup.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Drawing first makes the seek bar, buttons and title show whatever the service was already
      // doing before this screen attached.
      refreshPlaybackUi();

      // A paused service on this same playlist makes the elapsed-time label blink, as the Paused
      // broadcast does.
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Make sure the latest playlist is bound, and we have the latest info.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases. If the service holds a non-empty list that isSameList matches, its copy,
        // with its own current index and player state, replaces ours. If it holds nothing, ours is
        // handed to it. If it holds a different non-empty list, neither side changes. Each
        // hand-off sets startIndex 0 and turns autoplay off, as playTrack does.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // If this list is the same as the one in the audio service, use the service's copy.
          if (playlist.isSameList(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // We have a valid playlist in this activity, but the audio service has none. Set it.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // Autoplay needs both a playlist and a service, so it runs here, and the request is
        // cleared so a later reconnect does not start the track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);

          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Runs last so the indicators show the modes that getShuffleMode and getRepeatMode now
      // resolve to.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // Selects the shared cache data file first, then calls loadIfNotFound with this screen's own
      // cache file name; the two calls run in this order on every connect.
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.loadIfNotFound("Audioplayer_1584365524_6d26d31ebf_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheConnectionState = null;
    }
  };

  /**
   * Each tick flips the elapsed-time label between visible and invisible; showTimeLabel stops the
   * blinker and leaves the label visible.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
        timeLabelVisible = !timeLabelVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays, setting the seek bar and elapsed label from
   * getCurrentPosition; a position of -1 means none and the label shows 0:00. The chain ends on
   * the first tick that finds the service not playing, and refreshPlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getCurrentPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }

          // check again in a second
          if (audioService.isPlaying()) {
            // Posting on the seek bar ties the next tick to that view's message queue.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * The playlist travels through the manager's static setCurrentPlaylist slot, not through the
   * intent, which carries only the action and the JSON file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1584365524_6d26d31ebf_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365524_6d26d31ebf_playlist.json");

    Audioplayer_1584365524_6d26d31ebf_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Both null checks must pass before the blinker is stopped, so with no time label the blinker
   * keeps running.
   */
  private void showTimeLabel() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * onStop sets seekBar to null, so it is looked up again here before being reset.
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

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public void onItemSelected(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Marks the track current in the local playlist whatever happens next. The play intent is sent
   * only when the adapter has an item at that index and the service is attached; the service then
   * gets the whole playlist plus TRACK_INDEX, and startService keeps it running apart from the
   * binding.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // With the cached title view cleared, refreshPlaybackUi treats the title as stale and
      // replaces it with the service's now-playing text, and setTrackTitle looks the view up
      // again.
      trackTitleView = null;
      // Without a binding, the same play intent is used to bind, and onServiceConnected refreshes
      // the UI when it arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Only valid positions get a menu. A position whose item is null still gets the action entries
    // under a generic header, but no track-info entry. The ringtone entry also needs a phone
    // radio, as isCellPhone reports.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellPhone()) {
          menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
          menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()  { return this.getString(R.string.Audioplayer_1584365524_6d26d31ebf_activity_title);}
  @Override
  protected boolean isToolbarEnabled()  { return true;}
  @Override
  protected boolean getHandleCustomWindowColor()  { return false;}
  @Override
  protected boolean isDetailActivity()  { return false;}
  @Override
  protected String getActivityTypeForAnalytics()  { return "Audio";}
  @Override
  protected boolean isParentReachable()  { return helper.isTheme(this, "material"); }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1584365524_6d26d31ebf_activity_title);

    // Inflates the control strip into its stub. NO_ID leaves the inflated views with the ids from
    // their layout, so the findViewById calls below reach the buttons.
    ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.music_controls);
      playerStub.setInflatedId(View.NO_ID);
      if (playerStub.inflate() == null) {
        playerStub.setVisibility(View.GONE);
      }
    }

    // All control buttons share this activity as click listener, and onClick dispatches on the
    // view id.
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

    // recyclerView is not null-checked, and later code such as playTrack and refreshPlaybackUi
    // calls getAdapter on it directly, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackNameRes == -1) fallbackNameRes = AppInfo.getAppNameResId(this);

    boolean getTrackInfoPending = false;
    // Restores the dialog and refresh state written by onSaveInstanceState. A restored
    // "GettingTrackInfo" item means a metadata fetch was under way; together with showingTrackInfo
    // it makes the playlist load below use a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) getTrackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text straight away so the strip does not show a blank line before the
      // service connects.
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent(); if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is made and the result
    // arrives later through PlaylistManagerReceiver. On a fresh start the refresh flags are
    // computed here; after recreation they come from saved state, and the spinner is restarted
    // only for an expand in progress.
    if (Audioplayer_1584365524_6d26d31ebf_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584365524_6d26d31ebf_track_types,
                R.array.Audioplayer_1584365524_6d26d31ebf_track_files);
      }

      if (Audioplayer_1584365524_6d26d31ebf_PlaylistManager.isExpanding(this)) showRefreshItem();
    } else { playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584365524_6d26d31ebf_track_types,
              R.array.Audioplayer_1584365524_6d26d31ebf_track_files);

      // Expandable playlists are requested from the manager with a max age of 0 when a track-info
      // dialog is showing or pending, otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || getTrackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        // Non-expandable playlists are built synchronously from four parallel resource arrays
        // (files, titles, descriptions, types), carrying the stored shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1584365524_6d26d31ebf/playlist_12";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audioplayer_1584365524_6d26d31ebf_track_files,
              R.array.Audioplayer_1584365524_6d26d31ebf_track_titles,
              R.array.Audioplayer_1584365524_6d26d31ebf_track_descriptions,
              R.array.Audioplayer_1584365524_6d26d31ebf_track_types);
        trackExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClass = getClass().getName();
        playlist = trackExpander.build();

        refreshPlaylistAdapter();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // -1 tells applyToolbarColors to take the foreground color from the toolbar theme instead of a
    // swatch.
    applyToolbarColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing shown, the share item is forced onto the toolbar with its own icon; otherwise
    // it is removed from the menu.
    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept for showRefreshItem and hideRefreshItem. If a refresh started before the
    // menu existed, its action view is expanded now; without a refresh action the reference is
    // dropped.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Runs before each display, so the checked shuffle and repeat entries follow the stored modes
   * even after they were changed with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem checkItem = shuffleSubmenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        // ONE_TRACK and ALL_TRACKS pick their entries; any other mode, OFF included, leaves the
        // "off" entry checked.
        switch (mode) {
          case ONE_TRACK:    menuId = R.id.repeat_mode_single; break;
          case ALL_TRACKS:    menuId = R.id.repeat_mode_all; break;
          default:      break;
        }

        MenuItem checkItem = repeatSubmenu.findItem(menuId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {

      // Always answers with the no_current_track toast, whatever is playing.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll position is saved before the new expansion so the refreshed list can return to
      // it when its adapter is rebuilt.
      case R.id.refresh:
        saveListPosition();
        startPlaylistExpand();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // Repeat items count as handled only when a playlist exists; without one they fall through
      // to super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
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

      // When the service has a prepared track, its now-playing text fills listening_to unless it
      // is empty or equals no_track, and an online item's uri is then appended after a space.
      // Example: text "Song A" and a URL item with uri U give the formatted listening_to for "Song
      // A", followed by " U".
      case R.id.share: {
        String listeningTo = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, trackTitle);
          }

          AudioItem onlineItem = audioService.getCurrentItem();
          if (onlineItem != null && onlineItem.isUrl()) {
            if (listeningTo.length() > 0) listeningTo += " ";
            listeningTo += onlineItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Without a prepared service track, the local current item goes through
          // buildNowPlayingText, which already wraps its text in listening_to.
          AudioItem currentItem = playlist.getCurrentItem();

          listeningTo = buildNowPlayingText(currentItem); }
        String shareIt = listeningTo;
        // With no track text at all, the share falls back to the app name, using fallbackNameRes.
        if (shareIt.length() == 0) {
          String appName = AppInfo.getAppName(this, fallbackNameRes);
          shareIt = getString(R.string.listening_to, appName); }

        Intent shareWhat = new Intent(Intent.ACTION_SEND);
        shareWhat.setType("text/plain");
        shareWhat.putExtra(Intent.EXTRA_TEXT, shareIt);
        startActivity(shareWhat);
        handled = true;
        break;
      }

      // Both shuffle items leave handled false, so super.onOptionsItemSelected also receives them
      // after the mode changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The stop request goes to the service class as an intent; with no service attached nothing
      // is sent, but the item still counts as handled.
      case R.id.stop: if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } handled = true; break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Sends the LOAD action with the JSON file name and the max age. PlaylistManagerReceiver handles
   * PLAYLIST_LOADED by adopting the manager's playlist and PLAYLIST_NOT_LOADED by expanding from
   * resources.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1584365524_6d26d31ebf_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365524_6d26d31ebf_playlist.json");
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from the stream-status callback. It clears the task and pending item at once, so a
   * later dialog cancel finds nothing to cancel, and posts the dialog work to handler, which was
   * created with the activity and runs on its thread.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus result) {
    loadTask = null;
    pendingItem = null;

    if (handler == null) return;
    Runnable showTrack = new Runnable() {
      @Override
      public void run() {
        // The progress dialog is removed before the info dialog is shown, so the two never show
        // together.
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        fillTrackInfo(item, result);

        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewUrl(item.uri);
      }
    };

    handler.post(showTrack);
  }

  void resetTrackInfoState() { loadTask = null; pendingItem = null; }

  void refreshTrackInfoView() { trackInfoScrollY = 0; }

  /**
   * Fills the dialog fields for a stream. Artist, album and year are set to empty strings on both
   * paths, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, StreamStatus result) {
    // Compared by identity with the StreamStatus.empty() instance.
    if ((result != null) && (result != StreamStatus.empty())) {
      String newLine = System.getProperty("line.separator");

      // A non-empty stream title goes under the item title after two line separators; for example
      // "Station" and "Live Now" become "Station", a blank line, then "Live Now".
      if (result.getStreamTitle().length() > 0) trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
      else trackInfoTitle = item.title;

      StringBuilder sb = new StringBuilder();
      // A non-zero status selects the online text. The block then lists current and unique
      // listeners, peak, maximum and bitrate on separate lines.
      sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(newLine);
      sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
      sb.append(newLine);
      sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
      sb.append(newLine);
      sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
      sb.append(newLine);
      sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
      trackInfoShoutcast = sb.toString();
    } else {
      trackInfoTitle = item.title;

      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * Null gives false. Otherwise only the URL stored in lastBadUrl counts as not new: after a
   * failed fetch of stream S, isNewUrl(S) is false while any other stream T gives true.
   */
  private boolean isNewUrl(String url) {
    // There are three states for each HTML stream:
    // New = We have not tried to get track info yet
    // Bad = We have tried and not gotten any
    // Good = We have tried and gotten some

    return (url != null) ? (!url.equals(lastBadUrl)) : false;
  }

  /**
   * True only with the cache service attached, a non-empty name, and an existing file at the path
   * the cache service gives for it. It touches the disk, and CacheSyncTask calls it from its
   * background thread.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event";
  }

  /**
   * The intent is built on the application context. A playlist carrying only the path, create
   * mode, modes and owner class goes into the manager's static slot; the intent carries the
   * resource ids of the four arrays, the JSON file name and SAVE_AFTER_EXPANDING true.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1584365524_6d26d31ebf_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audioplayer_1584365524_6d26d31ebf/playlist_12";
    expander.createMode = Playlist.CreateMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode(); expander.repeatMode = getRepeatMode();
    expander.ownerClass = this.getClass().getName();
    Playlist newPlaylist = expander.build(); Audioplayer_1584365524_6d26d31ebf_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584365524_6d26d31ebf_track_files);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584365524_6d26d31ebf_track_titles);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584365524_6d26d31ebf_track_descriptions);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584365524_6d26d31ebf_track_types);
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME", "Audioplayer_1584365524_6d26d31ebf_playlist.json");
    intent.putExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner started here is stopped by hideRefreshItem when PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status arrives, and by onStop.
    showRefreshItem();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
   * back to the saved row.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1584365524_6d26d31ebf));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    // Without a playlist or a service this returns before the autoplay check, leaving the request
    // for onServiceConnected.
    if (playlist == null) return; if (audioService == null) return; if (autoPlayTrack >= 0) {
      boolean isActivePlaylist = playlist.isSameList(audioService.getPlaylist());
      // && binds tighter than ||, so autoplay fires when the service is stopped, or paused on a
      // different list. A service that is playing anything, or paused on this same list, is left
      // alone.
      if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
        playTrack(autoPlayTrack);
      }

      // The request is cleared whether or not the track was started, so it fires at most once.
      autoPlayTrack = -1;
    } else {
      if (!autoPlayPending) return;
      boolean isActivePlaylist = playlist.isSameList(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
        playTrack(0);
      }
    }

    autoPlayPending = false;
  }

  /**
   * Before a reloaded playlist goes to the service, carries over which track the service is on.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's list is equal to the activity's, the index step is skipped. When the
        // service holds a different list, the method returns before setPlaylist and the service
        // keeps its own.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }

          // Keep the track that the service is on as the current one.
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept if its item is the service's current item. Otherwise
          // the current item is looked up in the new list, first as an object, then by uri.
          // Example: service index 3 no longer holds the current track X, and X sits at 5 in the
          // new list, so index becomes 5.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1, or one out of range, leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes on the service's player state so the rows show the right playing or
        // paused marker.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * The saved lookup supplies OFF when nothing is stored, so the playlist and service fallbacks
   * are reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) { mode = playlist.repeatMode;
      } else if (audioService != null) { mode = audioService.getRepeatMode();
      } else mode = Playlist.RepeatMode.OFF; }

    return mode; }

  /**
   * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) { mode = playlist.shuffleMode;
      } else if (audioService != null) { mode = audioService.getShuffleMode();
      } else mode = Playlist.ShuffleMode.SEQUENTIAL; }

    return mode; }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return null; }

  /**
   * Applies the mode to both the activity's and the service's playlist, redraws the icon, stores
   * it and shows the optional toast. Switching to SHUFFLE reorders the activity's list; switching
   * to SEQUENTIAL only sets the fields, with no reorder called here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) { playlist.shuffleMode = mode; if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle(); }

    Playlist servicePlaylist = null;
    if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }

    // The service list is reshuffled only when the activity has no list or their orders differ
    // after the activity's shuffle; when the orders already match it keeps that order.
    if (servicePlaylist != null) { servicePlaylist.shuffleMode = mode; if (mode == Playlist.ShuffleMode.SHUFFLE) { if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    // commit writes synchronously, so the stored mode is on disk before the toast shows.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
  }

  /**
   * SEQUENTIAL is tinted tintColor and SHUFFLE normalColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // The SHUFFLE case keeps whatever drawable the indicator has and only recolors it.
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = normalColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }

    return null; }

  /**
   * The service gets the mode through its own setRepeatMode rather than through its playlist,
   * while the activity's playlist field is set directly.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) { audioService.setRepeatMode(mode); }

    if (playlist != null) { playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
  }

  /**
   * OFF is tinted tintColor, the repeating modes normalColor. ONE_TRACK uses the repeat-one
   * drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * statusText is recorded even when the view is missing, so saved state and later comparisons
   * still see the latest title.
   */
  private void setTrackTitle(String status) {
    statusText = status;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Looks the seek bar up on every call, since onStop sets the field to null.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // With no service or another list playing, everything returns to the idle state: disabled
      // seek bar, play button, 0:00 times, the no_track title and a steady time label, and the
      // list is redrawn so no row stays marked as playing.
      if ((audioService == null) || (!isPlaylistActive())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimeLabel();
        RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged();
        return; }

      seekBar.setEnabled(true);

      // An unprepared track only resets progress; duration, times and the title wait for a later
      // refresh.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when the cached view was cleared, the status is null or it
        // still reads no_track, so text set earlier by a broadcast, such as an error message,
        // stays.
        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
          String statusMessage = audioService.getNowPlayingText();
          setTrackTitle(statusMessage);
        }

        // A position or duration of -1 means none, and the label shows 0:00.
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position); setCurrentTime(TimeFormatter.format(position)); } else { seekBar.setProgress(0); setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) { setTotalTime(TimeFormatter.format(duration));
        } else { setTotalTime("0:00");
        }

        // Starts the one-second polling chain when the service is playing.
        if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
      } else {  seekBar.setProgress(0);
      }

      // Only user drags seek, and only while this list is active; the elapsed label follows the
      // drag either way. setProgress calls from polling and broadcasts arrive with user false and
      // never seek.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int newPosition, boolean user) {  if (user && (audioService != null)) { if (isPlaylistActive()) {  audioService.seekTo(newPosition);  }
            setCurrentTime(TimeFormatter.format(newPosition));
          } }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { } }
      );

      updatePlayButtons(audioService.isPlaying()); } }

  /**
   * True when the service is attached and holds the same list as this screen by isSameList; most
   * UI updates and all AudioServiceReceiver handling depend on it.
   */
  private boolean isPlaylistActive() {
    return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
  }

  @Override
  public void onStart() { super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds the playback service with the START action and PLAYER_TYPE 0, and the cache service
    // with a plain intent, both with BIND_AUTO_CREATE.
    if (!serviceBound)
      if (!serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent("com.ixlerel.dev6842.app631074.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBound = true;
      }

    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so each registration has one matching unregister.
    if (audioServiceReceiver == null) {
      // TRACK_CHANGED is in this filter, but AudioServiceReceiver takes no action on it.
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev6842.app631074.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Draws whatever is known before the connection arrives; with no service this is the idle,
    // no_track state.
    refreshPlaybackUi();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() { configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A bg of -1 leaves the strip's color as it is. fg is passed on, where -1 again means take it
   * from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bg, int fg) { if (bg != -1) {
      this.toolbarColor = bg;

      LinearLayout musicStrip = (LinearLayout) findViewById(R.id.music_controls);
      if (musicStrip != null) musicStrip.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(fg);
  }

  /**
   * With fg -1 and no toolbar_theme attribute, normalColor keeps its previous value. tintColor
   * is the theme's secondary text color, with normalColor as fallback.
   */
  private void applyToolbarColors(int fg) {
    if (fg == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        fg = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        normalColor = fg;
      }
    } else {
      normalColor = fg;
    } tintColor = normalColor;

    // tintColor starts equal to normalColor and is replaced by the themed secondary text color
    // only when the toolbar_theme attribute resolves.
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
    }

    // Play, pause, prev and next and both time labels take normalColor; the two indicators take
    // tintColor.
    ImageView playButton = (ImageView)findViewById(R.id.play); if (playButton != null) playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView)findViewById(R.id.pause); if (pauseButton != null) pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleView = (TextView)findViewById(R.id.track_title); if (trackTitleView != null) trackTitleView.setTextColor(normalColor);

    TextView timeCurrentView = (TextView)findViewById(R.id.time_current); if (timeCurrentView != null) timeCurrentView.setTextColor(normalColor);

    ImageView prevButton = (ImageView)findViewById(R.id.prev); if (prevButton != null) prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    ImageView nextButton = (ImageView)findViewById(R.id.next); if (nextButton != null) nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    // Indicators start in tintColor; updateShuffleIcon and updateRepeatIcon later pick per mode.
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle); if (shuffleIndicator != null) shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat); if (repeatIndicator != null) repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    TextView timeTotalView = (TextView)findViewById(R.id.time_total); if (timeTotalView != null) timeTotalView.setTextColor(normalColor);
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The list position is saved on every pause so it is there when the playlist adapter is next
   * refreshed.
   */
  @Override
  public void onPause() { super.onPause(); saveListPosition(); configChanging = false;
  }

  /**
   * Expands the refresh item's action view. If the menu does not exist yet, the request is parked
   * in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false; } else startProgressWhenReady = true;
  }

  /**
   * Clears the parked request even when there is no menu item, so a later menu creation does not
   * restart the spinner.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public void onResume() { super.onResume();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Hands the activity's playlist to the service before playing. The index is the current one,
    // or 0 with no playlist; getCurrentIndex can return -1, as the share code checks, and that
    // value is sent unchanged.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // On the active list the service moves to the previous track. Otherwise only the local
      // current index moves and the list is redrawn to mark the new row; with no playlist a toast
      // explains.
      if (isPlaylistActive()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); else if (playlist != null) { playlist.previous(); RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged(); } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      // Same split as prev, with the local move tagged as a manual advance.
      if (isPlaylistActive()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); else if (playlist != null) { playlist.next(Playlist.AdvanceReason.MANUAL); RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged(); } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // The indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode(); switch (mode) { case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
        default: break; }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // An item id of -1 carries no track position and goes straight to super.
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Stores the track and shows the progress dialog; the fetch itself starts in onPrepareDialog.
    if (groupId == MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(id);
        if (trackItem != null) { pendingItem = trackItem; showDialog(DIALOG_GETTING_TRACK_INFO); }
      }
      return true;
    }

    switch (groupId) {
      // Ringtone, notification and alarm first need write-settings access (checked on API 23 and
      // up), then storage permission inside setRingtoneAfterPermission. The menu type 1, 2 or 3
      // and the track position travel through both steps.
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) if (canWriteSettings()) { setRingtoneAfterPermission(1, id); } else { requestWriteSettingsPermission(1, id); }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) if (canWriteSettings()) { setRingtoneAfterPermission(2, id); } else { requestWriteSettingsPermission(2, id); }
        break;
      case MENU_GROUP_ALARM:
        if (alarmEnabled) if (canWriteSettings()) { setRingtoneAfterPermission(3, id); } else { requestWriteSettingsPermission(3, id); }
        break;
      // Shares the chosen row, not the playing track, through buildNowPlayingText, with the same
      // app-name fallback as the options-menu share.
      case MENU_GROUP_SHARE: {
        Intent intent = null;
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(id);
            if (listItem != null) {
              String listeningTo = buildNowPlayingText(listItem);

              String shareIt = listeningTo;
              if (shareIt.length() == 0) {
                String appName = AppInfo.getAppName(this, fallbackNameRes);
                shareIt = getString(R.string.listening_to, appName);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareIt);
            } else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) startActivity(intent);
        }
        break;
      }
      // Only downloadable, non-live items qualify. The play intent is wrapped in a PendingIntent
      // that the cache service is given for playback after the download.
      case 11: // download and play
        if (playlist != null) {
          AudioItem onlineItem = playlist.getItem(id);
          if ((onlineItem != null) && onlineItem.isDownloadable() && !onlineItem.type.isLiveStream()) {
            // Separate IdGenerator request codes for the play and load PendingIntents: with flags
            // 0, Android returns an existing PendingIntent whose intent matches apart from extras,
            // so distinct codes keep the track index and playlist extras from being replaced by an
            // older one's.
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String trackTitle = onlineItem.title;
            Intent playIntent = new Intent("com.ixlerel.dev6842.app631074.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_MANAGER_PREFIX",
                    Audioplayer_1584365524_6d26d31ebf_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
              playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TITLE", trackTitle);
            }

            Intent loadPlaylistIntent = Audioplayer_1584365524_6d26d31ebf_PlaylistManager.buildLoadIntent(this, "Audioplayer_1584365524_6d26d31ebf_playlist.json");
            playIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            // With the cache service bound the download goes through it directly; otherwise a
            // DOWNLOAD intent carrying the same PendingIntent starts it.
            if (autoPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(onlineItem.uri, false, true, autoPlayIntent);
              } else {
                Intent intent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", onlineItem.uri);
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", true);
                intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download without autoplay, through the bound cache service or a DOWNLOAD intent with
      // AUTOPLAY false.
      case 12: // download
        if (playlist != null) {
          AudioItem onlineItem = playlist.getItem(id);
          if ((onlineItem != null) && onlineItem.isDownloadable() && !onlineItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", onlineItem.uri);
              intent.putExtra("com.ixlerel.dev6842.app631074.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.startDownload(onlineItem.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: // cancel download
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem onlineItem = playlist.getItem(id);
          if (onlineItem != null) {
            audioCacheService.cancelDownload(onlineItem.uri);
          }
        }
        break;
      // Group ids 14 and 15 both play the chosen track.
      case 14:
      case 15: // play
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pauses only when the row is the current track of the list the service is playing.
      case 16: // pause
        if ((audioService != null) && (playlist != null)
                && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // stop
        if ((audioService != null) && (playlist != null)
                && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // For the service's current track on this list, playback also seeks to 0. Whenever the cache
      // service is bound, the cache record's size for the row's uri is set to 0, and the list is
      // redrawn only when one of these happened.
      case 18: // reset position
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(id), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(id), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file through the bound service, or through a DELETE intent when the
      // service is not bound.
      case 19: // delete cached file
        if (playlist != null) {
          AudioItem onlineItem = playlist.getItem(id);
          if (onlineItem != null) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.ixlerel.dev6842.app631074.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", onlineItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCacheFile(onlineItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Runs its checks in order and the first failing one ends with a toast: external storage
   * mounted, a playlist, a valid item, not a live stream, and for TYPE_RINGTONE a phone radio.
   * Notification and alarm sounds pass the last check on devices without one.
   */
  private void setRingtoneOrSound(int which, int ringtoneType) {  if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }

    if ((!isCellPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

      return;
    }

    // The item, the playlist's folder and the type go to SetRingtoneService, which reports back
    // through the RINGTONE_SET or ERROR broadcast.
    Intent intent = new Intent(this, SetRingtoneService.class);

    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_ITEM", item);

    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

    intent.putExtra("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

    startService(intent);
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Anything else throws
   * IllegalArgumentException, so menu type 3 must be mapped to TYPE_ALARM first.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) { case RingtoneManager.TYPE_RINGTONE: resId  = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)); } return getString(resId);
  }

  /**
   * Builds the listening_to text for one item. With a title, artist, album and year that are
   * non-empty are added in that order in parentheses: "Song", "A" and "B" give "Song (A, B)";
   * album and year alone give "Song (B, Y)". URL items get their uri after a space; an empty title
   * gives the uri alone; a null item formats an empty string.
   */
  private String buildNowPlayingText(AudioItem item) { String listeningTo = "";

    if (item != null) {
      String title = item.title;
      if ((title == null) || (title.length() <= 0)) {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          listeningTo = item.uri;
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) { details += artist;
            if (hasAlbum) { details = details + ", " + album;
            }
            if (hasYear) { details = details + ", " + year;
            }

          } else if (hasAlbum) { details += album;
            if (hasYear) { details = details + ", " + year;
            }

          } else if (hasYear) { details += year;
          }

          title = details + ")";
        }

        if (item.isUrl()) {
          listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
        } else listeningTo = title;
      }
    } return getString(R.string.listening_to, new Object[] { listeningTo }); }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {  Dialog dialog; switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so neither onPrepareDialog nor a
                // recreated activity shows the dialog again.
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
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this); dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running fetch, drops the pending item and removes the dialog. When
        // no task is running the dialog is simply cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default: dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) { super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // With the flag cleared or no inflated view there is nothing to fill.
      if (!showingTrackInfo || (trackInfoView == null)) return;

      TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        String displayTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
        titleView.setText(displayTitle);
      }

      // Each optional section (artist, album, year, stream status, description) shows its heading,
      // rule and text only when its string is non-empty; otherwise all three are GONE.
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistTopLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (artistTopLine != null) artistTopLine.setVisibility(View.VISIBLE);
        if (artistTextView != null) {
          artistTextView.setText(trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }

      } else {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (artistTopLine != null) artistTopLine.setVisibility(View.GONE);
        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumTopLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (albumTopLine != null) albumTopLine.setVisibility(View.VISIBLE);
        if (albumTextView != null) {
          albumTextView.setText(trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }

      } else {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (albumTopLine != null) albumTopLine.setVisibility(View.GONE);
        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearTopLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (yearTopLine != null) yearTopLine.setVisibility(View.VISIBLE);
        if (yearTextView != null) {
          yearTextView.setText(trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }

      } else {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (yearTopLine != null) yearTopLine.setVisibility(View.GONE);
        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastTopLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastTopLine != null) shoutcastTopLine.setVisibility(View.VISIBLE);
        if (shoutcastTextView != null) {
          shoutcastTextView.setText(trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }

      } else {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastTopLine != null) shoutcastTopLine.setVisibility(View.GONE);
        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionTopLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionTopLine != null) descriptionTopLine.setVisibility(View.VISIBLE);
        if (descriptionTextView != null) {
          descriptionTextView.setText(trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after layout, when the text has a height to scroll
          // within.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audioplayer_1584365524_6d26d31ebf.this.trackInfoScrollY);
                }

              });
          }
        }
      } else {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (descriptionTopLine != null) descriptionTopLine.setVisibility(View.GONE);
        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
      }
      return;
    }

    // For the progress dialog, this starts the fetch that will replace it with the track-info
    // dialog.
    if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream not marked bad gets a status fetch; an empty or null result marks its
          // URL bad before the dialog is shown.
          if (isNewUrl(item.uri)) {
            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.StatusCallback() {
              @Override
              public void onResult(StreamStatus info) {
                if ((info == null) || (info == StreamStatus.empty())) {
                  lastBadUrl = item.uri;
                }
                showTrackInfo(item, info);
              }
            });
            loadTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }

          // A stream marked bad skips the network and shows its title and description with an
          // empty status.
          showTrackInfo(item, StreamStatus.empty());
          return;
        }

        AudioInfoCallback listener = new AudioInfoCallback() {
          @Override
          public void onTrackInfo(final TrackDetails details) {
            // details may be null; each field then becomes null, and the title falls back to the
            // item's own title.
            final String title = details != null ? details.title : null;
            final String artist = details != null ? details.artist : null;
            final String album = details != null ? details.album : null;
            final String year = details != null ? details.year : null;
            loadTask = null;
            pendingItem = null;

            // The dialog work is posted to handler so it runs on the activity's thread whatever
            // thread delivers onTrackInfo.
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            });
          }
        };

        // Asset paths join the playlist folder and the uri: folder "music" and uri "a.mp3" give
        // "music/a.mp3"; a null or empty folder leaves the uri alone.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          loadTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            // If the asset cannot be opened, the dialog still appears, filled from the item alone.
            e.printStackTrace();
            loadTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }

        // Items that are neither live streams nor assets have their metadata fetched from the uri.
        MetadataFetchTask urlTask = new MetadataFetchTask(listener);
        loadTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }

      // With no pending item there is nothing to fetch, and removal is posted so it runs after the
      // current showDialog call returns.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * grantResults is empty when the request was interrupted. Pending state is
   * cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm types used by
        // setRingtoneAfterPermission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Type 3 (alarm) maps to TYPE_ALARM.
          setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are rechecked: manager status EXPANDED starts a new expansion,
    // SAVED reloads with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audioplayer_1584365524_6d26d31ebf_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is saved and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels the metadata task with interruption and drops the pending item and the service
    // reference.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      SharedPreferences preferences;
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
      // with an empty list, and 0 is stored instead.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition(); if (position == -1) { position = 0;
      } preferences = getPreferences(MODE_PRIVATE); if (preferences != null) {
        SharedPreferences.Editor edit = preferences.edit();
        // Besides the row, the playlist's player state name and current track index are written to
        // the same file.
        if (edit != null) { edit.putInt(LIST_STATE_INDEX, position); if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }        edit.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored row, or to row 0 when none has been stored.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt(LIST_STATE_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  @Override
  public void onStop() { super.onStop();
    // In order: saves an expandable playlist unless the manager is already saving or expanding,
    // cancels the cache task, unbinds playback if bound or binding, unregisters the three
    // receivers, and drops the cached title view and seek bar so the next start finds them again.
    if (playlistExpandable) if (!Audioplayer_1584365524_6d26d31ebf_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();  if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }  if (serviceBound || serviceBinding) { unbindService(playbackConnection); serviceBound = false; serviceBinding = false; }  if (audioServiceReceiver != null) { localBroadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }  if (setRingtoneReceiver != null) { localBroadcastManager.unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }  if (playlistManagerReceiver != null) { localBroadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }  trackTitleView = null; seekBar = null;
    // The cache unbind depends on cacheBound, which onStart sets when the bind is requested.
    if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

    // Collapses the refresh item and clears any parked spinner request.
    hideRefreshItem();
  }

  /**
   * Keeps the type and track so onActivityResult can resume after the system settings screen.
   * Every way out of this dialog other than the positive button clears both.
   */
  private void requestWriteSettingsPermission(final int type, final int track) { pendingType = type; pendingIndex = track;

    String request = getString(R.string.write_settings_permission_request);
    // Positive opens this package's
    // write-settings screen with request code 50, which onActivityResult expects.
    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { switch (which) { case DialogInterface.BUTTON_POSITIVE: Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS); i.setData(Uri.parse("package:com.ixlerel.dev6842.app631074"));
            startActivityForResult(i, 50); break; default: pendingType = -1; pendingIndex = -1; break; case DialogInterface.BUTTON_NEGATIVE:
          pendingType = -1;
          pendingIndex = -1;
          break; }  } };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    };
    showPermissionDialog(request, onOk, onCancel);
  }

  /**
   * A missing TelephonyManager counts as a phone.
   */
  private boolean isCellPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true; }

  /**
   * Stores the request first, so a permission result arriving later can find it.
   */
  private void setRingtoneAfterPermission(int type, int track) {
    pendingType = type; pendingIndex = track;

    // Without storage permission, either a rationale dialog or the system request runs. The
    // request code is the type, which onRequestPermissionsResult maps back to a ringtone type.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String request = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingType is used as the request code here, so the result maps to the type
                // saved when the flow began.
                ActivityCompat.requestPermissions(Audioplayer_1584365524_6d26d31ebf.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                break;
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }

          } }; DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }

        };

        showPermissionDialog(request, onOk, onCancel);
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type); }
    } else {

      // With permission already granted, types map as 1 to ringtone, 2 to notification and 3 to
      // alarm; for example a type of 2 sets a notification sound. Pending state is then cleared.
      switch (type) {
        case 1: setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * For request code 50 write access is checked again: if granted and a request is pending, the
   * flow continues, possibly into the storage permission step; if not granted, the pending request
   * is dropped. Other codes only reach super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == 50) if (canWriteSettings()) { if ((pendingType != -1) && (pendingIndex != -1)) setRingtoneAfterPermission(pendingType, pendingIndex); } else { pendingType = -1; pendingIndex = -1; }  super.onActivityResult(requestCode, resultCode, data); }

  /**
   * Below API 23 write access is taken as granted.
   */
  private boolean canWriteSettings() { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; }

  /**
   * The same listener serves both the OK and Cancel buttons and switches on the button; back or an
   * outside touch goes to onCancel.
   */
  private void showPermissionDialog(String request, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(request).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
  }

  private SharedPreferences getPrefs() { return getSharedPreferences("com.ixlerel.dev6842.app631074.AudioActivity", MODE_PRIVATE); }

  /**
   * Reuses one Toast, updating its text, so rapid mode changes replace the message instead of
   * stacking new toasts.
   */
  private void showToast(String message) { if ((message == null) || (message.length() <= 0)) return; if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); if (toast == null) return; toast.setText(message); toast.show(); }

  private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

  /**
   * The pause button shows only while the service plays and this list is the active one; otherwise
   * the play button shows.
   */
  private void updatePlayButtons(boolean isPlaying) {  boolean showPause; if ((isPlaying) && (isPlaylistActive())) { showPause = true; } else showPause = false;

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) { if (showPause) { playButton.setVisibility(View.GONE);
      } else { playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) { if (showPause) { pauseButton.setVisibility(View.VISIBLE);
      } else { pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Both actions end in a return, so ringtone service results leave the screen unchanged.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver { @Override
    public void onReceive(Context context, Intent intent) { String action = intent.getAction();
      if ("com.ixlerel.dev6842.app631074.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.ixlerel.dev6842.app631074.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // && binds tighter than ||, so updateService turns false when no service is attached or
        // the service holds a different non-null list; a service with no playlist still counts as
        // updatable.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
          updateService = false;
        }
        // The modes are read before the playlist is replaced and are put onto the loaded one, so
        // the stored choices override those saved in the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1584365524_6d26d31ebf_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          // A freshly loaded playlist is saved straight back through savePlaylist.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // Redraws the controls, and a paused service on this list restarts the blinking label.
          refreshPlaybackUi();
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }

      // With no stored playlist, it is rebuilt from resources by a new expansion.
      if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
        return;
      }

      if ("com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audioplayer_1584365524_6d26d31ebf_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager delivered no playlist.
        hideRefreshItem();
        return;
      }

      // Only the ERROR broadcast reaches the status switch; a SAVED broadcast ends here with no
      // effect. ERROR_EXPANDING hides the spinner, other statuses are ignored, and valueOf throws
      // on a status name that matches no constant.
      if (!"com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.ixlerel.dev6842.app631074.Audioplayer_1584365524_6d26d31ebf.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { String action = intent.getAction();
      // Broadcasts are ignored while the service plays another list or none.
      if (!isPlaylistActive()) return;

      if ("com.ixlerel.dev6842.app631074.broadcast.STATE_CHANGED".equals(action)) { String state = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.STATE");

        intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.PLAYER_TYPE", 0);

        // valueOf throws on a missing or unknown state name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // While preparing, the pause button shows, the label stops blinking and progress returns
          // to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            showTimeLabel();
            if (seekBar != null) seekBar.setProgress(0); setCurrentTime("0:00");
            break;
          // Stopped resets the seek bar and blanks the title, unless it already reads no_track.
          case Stopped:
            resetSeekBar();
            updatePlayButtons(false);
            showTimeLabel();

            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Playing redraws everything, which also restarts the one-second polling.
          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            showTimeLabel();
            break;
          // Paused shows the play button and blinks the elapsed time.
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default: break;
        }

        // Every state change redraws the rows so their playing markers follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }

      // The position extra defaults to 0 when absent.
      if ("com.ixlerel.dev6842.app631074.broadcast.POSITION_CHANGED".equals(action)) { if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.ixlerel.dev6842.app631074.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition); setCurrentTime(TimeFormatter.format(seekPosition));
        }
        return;
      }

      if ("com.ixlerel.dev6842.app631074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track. A stopped service blanks the title instead, unless the
        // title already reads no_track or is null.
        String trackTitle = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.NOW_PLAYING_TEXT"); if ((trackTitle == null) || (trackTitle.length() == 0)) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null) { if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) trackTitle = "";
        }

        setTrackTitle(trackTitle);

        return; }

      // TRACK_CHANGED is left without action; ERROR shows its message, when present, in the title
      // line.
      if (!"com.ixlerel.dev6842.app631074.broadcast.TRACK_CHANGED".equals(action)) { if ("com.ixlerel.dev6842.app631074.broadcast.ERROR".equals(action)) { String errorMessage = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE"); if (errorMessage != null) { setTrackTitle(errorMessage);
          }
        }  } }
  }

  /**
   * Reconciles the cache service's records for each playlist item with the files on disk and, when
   * the playback service is attached, with its playback state. It runs on AsyncTask's background
   * thread and reports whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if ((playlist != null) && (audioCacheService != null)) {
        // These two flags from CachePreferences gate file checks and download resumption; they are
        // read once per run.
        boolean storageReady = CachePreferences.retainCachedFiles();
        boolean downloadAllowed = CachePreferences.resumeQueuedDownloads();
        if (audioService != null) {
          // When this list is not the active one, currentItem is the empty item, so isCurrent is
          // false for every row.
          boolean isActive = playlist.isSameList(audioService.getPlaylist());
          AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // isCancelled is tested before each item, so a cancel from onStop stops the loop between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // A record marked cached whose file is missing, or with storageReady false, loses
                // its cached flag.
                if (cacheItem.cached) {
                  if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                    audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded record not yet flagged is flagged when its file exists; otherwise
                  // its state goes back to NONE.
                  if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setItemFlag(url, true);
                  } else {
                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads resume only when allowed and only for downloadable, non-live
                // items.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                  // A record left in PLAYING or STREAMING for a track the service is not playing
                  // on this list is set to STOPPED.
                  audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track gets STREAMING or PLAYING while it plays and PAUSED
              // while paused; in any other state its record is left as it is. This step also runs
              // for items that are not downloaded.
              if (isActive && isCurrent) {
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the file checks run, with the same flag and NONE rules
          // as above.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setItemFlag(url, true);
                  } else {
                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only for a run that was not cancelled and changed at least one record.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
