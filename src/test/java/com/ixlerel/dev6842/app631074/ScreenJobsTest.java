/*
 * Drives every listed screen through Robolectric from the launcher onward, tapping, long-pressing
 * and picking menu items as a user would. Each test then checks the screen's views against the
 * bound AudioService and AudioCacheService. setUp creates both services once and registers their
 * binders, so the screen and the test share those instances. settle then hands every
 * started-service intent to them or to a new service, and runs the main looper until nothing is
 * left. Podcast and live-stream steps run inside serving, which keeps a local HTTP server
 * answering the feed and the status page only while the step runs.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens' jobs, each run as a user would, for every screen in the list below. The app's services run as
 * Android would run them: AudioService is bound and gets the intents started for it, every other started
 * service is created for its intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * One row per screen: its activity class. To add a screen, add the line
     *     {Audioplayer_<id>.class},
     * Its id, title and track arrays are found from the class name. Each screen has two ASSET tracks, a
     * LIVE_STREAM at http://127.0.0.1:8642/<id>/stream and a PODCAST at http://127.0.0.1:8642/<id>/feed.xml,
     * in that order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row becomes one run of every test: the row's class is passed to the constructor and
        // shown as the run's name.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1584365522_d09b0ebcdb.class},
                {Audioplayer_1584365524_6d26d31ebf.class},
                {Audioplayer_1584365524_f28204aa36.class},
                {Audioplayer_1584365521_f777d0cb95.class},
                {Audioplayer_1584365522_d7218ad27e.class},
                {Audioplayer_1584365521_4d634edb1a.class},
                {Audioplayer_1584365522_fbff033e7d.class},
                {Audioplayer_1584365523_b73cce2b99.class},
                {Audioplayer_1584365570_833bf4227f.class},
                {Audioplayer_1584365523_3c068dbaac.class},
                {Audioplayer_1584365521_b827f349da.class},
                {Audioplayer_1584365522_bdb3ca63df.class},
                {Audioplayer_1584365523_adf1575b27.class},
        });
    }

    /**
     * The app's package prefix, used to build the action and extra names of the broadcasts and
     * service intents checked here.
     */
    private static final String P = "com.ixlerel.dev6842.app631074.";

    private final Class<? extends Activity> screen;
    private final String id;
    private Application app;
    private HttpServer server;
    /**
     * The number of episodes the served feed lists. The list shows the three other tracks plus
     * these, so 1 gives four rows.
     */
    private int episodes = 1;
    /**
     * The single AudioService instance. The screen reaches it through its registered binder, and
     * settle hands it every intent started for it.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Set by launch or by a test that builds the screen itself; tearDown closes the screen only
     * when this is set.
     */
    private ActivityController<? extends Activity> controller;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // The id is the simple class name after the prefix, so Audioplayer_1584365522_d09b0ebcdb
        // gives 1584365522_d09b0ebcdb. It names the screen's resources and the server paths.
        id = screen.getSimpleName().substring("Audioplayer_".length());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 60000 ms duration and no preparation delay, which the
        // seek-bar test reads back as the bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the tags a device reads from the bundled tracks and from the first episode
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The key matches the descriptor transform, so every bundled track read through a file
        // descriptor gets the title Tone. The first episode is keyed by its URL instead.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8642/" + id + "/episode1.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
        // The service is created once for a START intent and its binder registered by component
        // name, so a screen that binds to AudioService gets this same instance.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
        // The cache service's binder is registered for this exact intent. The shadow also records
        // this bind as a started intent, and settle skips it because it has no action.
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
    }

    @After
    public void tearDown() {
        // Both services are destroyed first; the screen is closed only if launch or a test built
        // one.
        audio.onDestroy();
        cache.onDestroy();
        if (controller != null)
            controller.pause().stop().destroy();
    }

    // ---- jobs ----

    @Test
    public void opensFromTheLauncherAndShowsItsTracks() throws Exception {
        // The launch runs while the feed is served, so the podcast has expanded into its episode
        // before the rows are counted.
        serving(this::launch);
        String[] titles = app.getResources().getStringArray(res("array", "_track_titles"));
        // With one episode the list holds 3 + 1 = 4 rows: the two bundled tracks and the live
        // stream in resource order, then Episode 1.
        assertEquals(3 + episodes, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowText(0, R.id.row_title));
        assertEquals(titles[1], rowText(1, R.id.row_title));
        assertEquals(titles[2], rowText(2, R.id.row_title));
        assertEquals("Episode 1", rowText(3, R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        tapRow(1);
        assertTrue(audio.isPlaying());
        // The playing item, the now-playing title and the activated row must all match the tapped
        // row's title.
        assertEquals(row(1), audio.getCurrentItem().title);
        assertEquals(row(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void thePlaybackNotificationOpensTheScreen() {
        launch();
        tapRow(1);
        // The foreground notification's content intent is unwrapped to the intent it would start.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // The old screen is torn down first, so the new one, built from the notification's intent,
        // must restore the title and the pause button from the service, which is still playing.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen, open).setup();
        settle();
        assertEquals(row(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void aTrackTheCallerNamesPlaysOnOpening() {
        // AutoPlayTrack 1 names the second row; no launcher step is involved.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 1)).setup();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(row(1), audio.getCurrentItem().title);
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        launch();
        // Play with no row chosen starts the first row.
        tap(R.id.play);
        assertEquals(row(0), audio.getCurrentItem().title);
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Next and prev move one row each way, and playback continues.
        tap(R.id.next);
        assertEquals(row(1), audio.getCurrentItem().title);
        assertEquals(row(1), text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(row(0), audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theElapsedTimeBlinksWhilePausedOnly() {
        launch();
        tapRow(0);
        tap(R.id.pause);
        // While paused, the label is seen both visible and invisible within two seconds; after
        // play it stays visible the whole time.
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeLabelForTwoSeconds());
        tap(R.id.play);
        assertEquals(Collections.singleton(View.VISIBLE), timeLabelForTwoSeconds());
    }

    @Test
    public void seekingWithTheBarMovesPlayback() {
        launch();
        tapRow(0);
        SeekBar bar = (SeekBar)view(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // The listener is called as a user drag (fromUser true) to 30000 of 60000 ms, which the
        // label shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuAndTheIndicators() {
        launch();
        // Each check rebuilds the menu first, so the checked items come from the service's current
        // modes.
        select(R.id.shuffle_mode_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Tapping the shuffle indicator turns shuffle off again, which shows as a toast and as the
        // off item being checked.
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        select(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        // From OFF, the repeat indicator moves to ONE_TRACK and shows a toast that the current
        // song repeats.
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenu() {
        launch();
        // Before any track plays the share text names the app; after a row is tapped it names that
        // track.
        select(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        tapRow(0);
        select(R.id.share);
        assertEquals(app.getString(R.string.listening_to, row(0)), sharedText());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        launch();
        tapRow(0);
        select(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping also empties the now-playing title and brings back the play button.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        launch();
        // The feed now lists two episodes, so the refresh must bring the list to five rows, with
        // Episode 2 at position 4.
        episodes = 2;
        serving(() -> select(R.id.refresh));
        assertEquals(3 + episodes, list().getAdapter().getItemCount());
        assertEquals("Episode 2", rowText(4, R.id.row_title));
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        launch();
        List<Intent> errors = new ArrayList<>();
        // The manager's error broadcast is local and is matched by this screen's action and the
        // default category.
        IntentFilter filter = new IntentFilter(P + "Audioplayer_" + id + ".PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Only the looper is run here, not settle, so the EXPAND intent stays queued instead of
        // being handled.
        menu().performIdentifierAction(R.id.refresh, 0);
        idle();
        Intent expand = shadowOf(app).getNextStartedService();
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        // The manager is built for EXPAND, and a CANCEL is passed in before EXPAND is handled.
        // Exactly one CANCELLED_EXPANDING error broadcast must follow.
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(classOf(expand).asSubclass(IntentService.class), expand).create();
        manager.get().onStartCommand(new Intent(P + "Audioplayer_" + id + ".PlaylistManager.action.CANCEL"), 0, 1);
        manager.handleIntent();
        idle();
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void trackInfoOfABundledTrack() {
        launch();
        // Group 6 of the row's context menu is the item these tests use to open track info.
        contextMenu(0, 6);
        AlertDialog info = trackInfo();
        assertEquals(infoTitle(0), text(info, R.id.title_text));
        assertEquals(rowText(0, R.id.row_description), text(info, R.id.description_text));
        // A bundled track has no stream status, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAPodcastEpisode() throws Exception {
        serving(this::launch);
        contextMenu(3, 6);
        AlertDialog info = trackInfo();
        assertEquals("Episode 1", text(info, R.id.title_text));
        // Both lines come from the served feed's first item.
        assertEquals("About episode 1", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        launch();
        // The dialog is opened while the status page is served and is read after the server stops,
        // so it shows what was fetched during the step.
        serving(() -> {
            contextMenu(2, 6);
            trackInfo();
        });
        AlertDialog info = trackInfo();
        String lineSeparator = System.getProperty("line.separator");
        // The title is the row title, then a blank line, then the song named in the status page
        // body.
        assertEquals(row(2) + lineSeparator + lineSeparator + "Band - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Storage is mounted and write-settings starts at the default mode, so setting a ringtone
        // must go through both permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        Activity a = launch();
        contextMenu(0, 1);
        // the write-settings step: confirm, allow in the system screen, come back
        confirm();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is allowed before the result comes back, as the system screen would leave it.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // the storage permission step
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded before the result is delivered, so any permission check the screen
        // makes after the result sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        // The notification and alarm picks need no further confirm or permission step once both
        // are granted.
        contextMenu(1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackFromItsRow() {
        launch();
        contextMenu(1, 4);
        assertEquals(app.getString(R.string.listening_to, row(1)), sharedText());
    }

    @Test
    public void stateIsKeptAcrossARotation() {
        launch();
        // The row count, the playing title, the pause state and the open track-info dialog are all
        // set up before the recreate.
        int tracks = list().getAdapter().getItemCount();
        tapRow(0);
        contextMenu(1, 6);
        trackInfo();
        // The screen is destroyed and rebuilt from its saved state, as on a rotation.
        controller.recreate();
        settle();
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertEquals(row(0), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The new screen shows the info dialog for row 1 again.
        assertEquals(infoTitle(1), text(trackInfo(), R.id.title_text));
    }

    @Test
    public void aRotationWhileTrackInfoIsReadKeepsTheScreen() {
        launch();
        int tracks = list().getAdapter().getItemCount();
        // the tags of the bundled track are still being read
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor override drops every task, so the tag read never finishes and the recreate
        // happens while it is still pending.
        contextMenu(0, 6);
        controller.recreate();
        // the progress dialog comes back with the new screen, as Android restores it
        controller.get().showDialog(3);
        settle();
        // The test passes when the rebuilt screen comes up with the same row count.
        assertEquals(tracks, list().getAdapter().getItemCount());
    }

    @Test
    public void theOldScreenCacheFileIsMergedIntoTheSharedCache() throws Exception {
        // The old per-screen cache file holds one tab-separated record for a downloaded URI on the
        // test server.
        String old = "Audioplayer_" + id + "_cache.dat";
        String uri = "http://127.0.0.1:8642/" + id + "/old.ogg";
        Files.write(app.getFileStreamPath(old).toPath(), (uri + "\tDOWNLOADED\ttrue\t10\told.ogg\n").getBytes(StandardCharsets.UTF_8));
        launch();
        // The merge runs in the background, so the test polls until the old file is gone. The URI
        // must then be cached both in the service and in the shared audio_cache.dat map.
        until("the old cache file is merged and deleted", () -> !app.getFileStreamPath(old).exists());
        assertTrue(cache.isCached(uri));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    // ---- user steps ----

    /** Opens the launcher, taps the screen's title there and opens the screen it starts. */
    private Activity launch() {
        // MainActivity's list is the first child of its content view. The row whose text equals
        // this screen's _activity_title string is clicked.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView titles = (ListView)((android.view.ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        String title = main.getString(res("string", "_activity_title"));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(String.valueOf(titles.getItemAtPosition(i))))
                titles.performItemClick(null, i, i);
        }
        // The launcher must have started this screen's class. Its intent then builds the screen,
        // so the screen gets the extras a user's launch would bring.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the launcher lists " + title, started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return controller.get();
    }

    private void tap(int viewId) {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(view(viewId).performClick());
        settle();
    }

    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Selects an item of the action bar's options menu, or of one of its submenus. */
    private void select(int itemId) {
        // A missing item fails the assertion instead of doing nothing.
        Menu menu = menu();
        assertNotNull(menu.findItem(itemId));
        menu.performIdentifierAction(itemId, 0);
        settle();
    }

    private Menu menu() {
        // Invalidating and then running the looper rebuilds the toolbar's menu, so checked items
        // show the current state.
        controller.get().invalidateOptionsMenu();
        idle();
        return ((Toolbar)view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu item of a group. */
    private void contextMenu(int position, int group) {
        // The long press must be handled. The context menu then appears as the latest dialog,
        // whose list holds MenuItems, and the first item of the given group is clicked; if no item
        // has that group, the test fails.
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle();
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem)items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context-menu item of group " + group);
    }

    /** What the system's write-settings screen sets. */
    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Presses OK in the confirm dialog on top. */
    private void confirm() {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Waits for the track-info dialog and returns it. */
    private AlertDialog trackInfo() {
        // The latest dialog must be an AlertDialog that is showing and holds title_text, so a
        // progress dialog shown before it does not count.
        until("the track-info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        // The next started activity must be a SEND intent, and its text extra is the shared text.
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- the device ----

    /**
     * Runs what the app started until all is quiet: the main looper's messages, and each started service's
     * intent, handed to the bound AudioService or AudioCacheService or to a new instance of its service.
     */
    private void settle() {
        // Runs at most 100 rounds. Each round runs the looper and then one started-service intent,
        // and the loop ends early once no intent is queued.
        for (int round = 0; round < 100; round++) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            // Dispatches by the intent's target class. The two bound services get the intent on
            // their existing instances. An IntentService is built, handles it and is destroyed,
            // and any other service is built and started. The round number serves as the start id.
            Class<?> serviceClass = classOf(next);
            if (serviceClass == AudioService.class)
                audio.onStartCommand(next, 0, round);
            else if (serviceClass == AudioCacheService.class) {
                // the shadow records a bind's intent too, which has no action and starts nothing
                if (next.getAction() != null)
                    cache.onStartCommand(next, 0, round);
            }
            else if (IntentService.class.isAssignableFrom(serviceClass))
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), next).create().handleIntent().destroy();
            else
                Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), next).create().startCommand(0, round);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // An unknown class name fails the test.
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs every message that is due on the paused main looper, without moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and the main looper run until done holds. */
    private static void until(String what, BooleanSupplier done) {
        // Up to 400 passes of 25 ms, about ten seconds of real time, because background tasks run
        // on other threads. The final assertion names what was awaited.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Runs a step while the feed with its episodes and the stream server's status page are served on
     * 127.0.0.1:8642. Without it the feed fails and the list keeps its other tracks. The port is held for the step
     * only, because other test runs on this machine serve it too.
     */
    private void serving(Runnable step) throws Exception {
        // Binds the port, retrying every 100 ms; after 1200 failed tries, about two minutes, the
        // bind error is thrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
            }
            catch (BindException e) {
                // another test run holds the port for a moment
                if (attempt == 1200)
                    throw e;
                Thread.sleep(100);
            }
        }
        // The feed is built on each request from the current episodes count, so a change made
        // before a refresh shows in the next fetch. Episode n gets the title Episode n, the
        // description About episode n, and an ogg enclosure under the screen's id.
        server.createContext("/" + id + "/feed.xml", exchange -> {
            StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
            for (int n = 1; n <= episodes; n++)
                feed.append("<item><title>Episode ").append(n).append("</title><description>About episode ").append(n)
                        .append("</description><enclosure url=\"http://127.0.0.1:8642/").append(id).append("/episode").append(n)
                        .append(".ogg\" type=\"audio/ogg\"/></item>");
            respond(exchange, feed.append("</channel></rss>").toString());
        });
        // The status page, whose body the live-stream test reads for the song and a bitrate of
        // 128.
        server.createContext("/7.html", exchange -> respond(exchange, "<html><body>12,1,30,100,9,128,Band - Song</body></html>"));
        server.start();
        try {
            step.run();
        }
        finally {
            // The server is stopped and cleared even when the step fails, so the next serving call
            // binds again.
            server.stop(0);
            server = null;
        }
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sends status 200 with the exact body length, then writes the UTF-8 bytes and closes the
        // exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // ---- what the user sees ----

    private View view(int viewId) {
        // A missing view fails the test at once.
        View v = controller.get().findViewById(viewId);
        assertNotNull(v);
        return v;
    }

    /** The elapsed-time label's visibility at every half second for two seconds. */
    private Set<Integer> timeLabelForTwoSeconds() {
        Set<Integer> seen = new HashSet<>();
        // Four 500 ms clock steps make two seconds. The set keeps each visibility seen, so a
        // blinking label gives two values and a steady one gives one.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private String text(int viewId) {
        return ((TextView)view(viewId)).getText().toString();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView)dialog.findViewById(viewId)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView)view(R.id.recycler);
        // A RecyclerView creates view holders only when laid out. The 1000 by 4000 frame gives the
        // rows room, so findViewHolderForAdapterPosition returns them instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private String rowText(int position, int viewId) {
        // Reads a TextView inside the laid-out row at the given position; a row that was not laid
        // out fails with a NullPointerException.
        return ((TextView)list().findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    /** The title of a track row. */
    private String row(int position) {
        return rowText(position, R.id.row_title);
    }

    /** The title track info gives a bundled track: 6d26d31ebf shows the one the file's tags give. */
    private String infoTitle(int position) {
        return screen == Audioplayer_1584365524_6d26d31ebf.class ? "Tone" : row(position);
    }

    /** The screen's own resource: its class name followed by suffix. */
    private int res(String type, String suffix) {
        // Looks up a resource named after the screen class in the app's package; for example, type
        // array with suffix _track_titles gives Audioplayer_<id>_track_titles. getIdentifier
        // returns 0 when no resource has that name.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }
}
