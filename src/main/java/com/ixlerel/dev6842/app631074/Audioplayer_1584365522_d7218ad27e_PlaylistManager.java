/*
 * Runs playlist load, expand and save requests as a queued background service, one intent at a
 * time on the IntentService worker thread, and reports each outcome through LocalBroadcastManager.
 * A load reads a file through a PlaylistLoader and rejects it as stale when its timestamp falls
 * outside the allowed age. On success it becomes the static currentPlaylist. An expand rebuilds
 * currentPlaylist from four resource string arrays and can chain into a save, and a save writes
 * currentPlaylist to a named file. Every step stores its PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static checkers can read progress without a service
 * reference. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * loader or expander the worker thread may still be using.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Android PlaylistManager IntentService implementation
//
// This service loads, expands and saves playlists
// and reports the outcome through local broadcasts.
//
public class Audioplayer_1584365522_d7218ad27e_PlaylistManager extends IntentService {
    // Ipc constants for Intents/Broadcasts.

    // Action names for Intents meant for this service.
    private static final String ACTION_LOAD = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.action.LOAD";
    /**
     * Expand intents also carry four resource-id extras, and may carry a filename together with
     * the save-after-expanding flag.
     */
    private static final String ACTION_EXPAND = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, before the worker thread would reach it in the queue,
     * so it can affect an operation already in progress.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.action.CANCEL";
    // Action names for broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; its status extra tells
     * receivers whether the file was stale, missing or failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Used on every failure and cancellation path; the status name is always attached, while
     * filename and playlist id are attached only when not null.
     */
    private static final String BROADCAST_ERROR = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.broadcast.ERROR";
    // Intent extras.
    private static final String EXTRA_FILENAME = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value disables the age check; when the extra is absent, onHandleIntent
     * falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras name string arrays that an expand reads; any extra that is
     * missing reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Combined with EXTRA_FILENAME in onHandleIntent: an empty filename turns the save off
     * whatever this flag says.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // SharedPreference name
    private static final String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager";
    // Keys for saving various information as SharedPreferences.
    private static final String KEY_STATUS = "STATUS";
    // Local broadcast manager instance, used to send broadcast Intents.
    private LocalBroadcastManager broadcaster;
    // Loader object (also used for saving), can be used to cancel an operation asynchronously.
    private volatile Playlist.PlaylistLoader loader;
    // Expander object, can be used to cancel a expansion operation asynchronously.
    private volatile Playlist.PlaylistExpander expander;
    // Flag to be set if the operation is cancelled.
    private volatile boolean cancelled;
    // Status of the PlaylistManager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The playlist which may be saved to a file.
    private static Playlist currentPlaylist;

    // Create a loading Intent.
    static Intent loadIntent( final Context context, final String filename ) {

        // Builds an explicit intent for this service, so startService queues it for
        // onHandleIntent. Because the max age is set to 0, loads started through this helper are
        // never reported STALE.
        final Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audioplayer_1584365522_d7218ad27e_PlaylistManager.class );

        // Filename of playlist to be loaded.
        loadIntent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 disables the check for outdated playlists.
        loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return loadIntent;
    }

    // --==[ Playlist loader/saver ]==--
    private Playlist loadPlaylist( final String filename, final long maxAgeOfPlaylistInMilliSecs ) {

        // Stays null when the playlist is stale, cancelled, failed or missing; the caller treats
        // null as not loaded and takes the reason from status.
        Playlist loadedPlaylist = null;

        // Assigned to the field before loading, so a cancel from onStartCommand or onDestroy can
        // reach this loader while load is still running.
        loader = new Playlist.PlaylistLoader();

        try {
            // Taken before load, so the age is measured from the start of this request, not from
            // when reading finished.
            final long currentCalendarTimeMilliSecs = System.currentTimeMillis();

            loader.load( this, filename );

            // A cancelled or failed load throws nothing and leaves status unchanged at LOADING;
            // onHandleIntent then checks loader.isCancelled to choose between CANCELLED_LOADING
            // and the not-loaded broadcast.
            if ( ! ( loader.isCancelled() || loader.hasFailed() ) ) {
                // Example: with a max age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // old, the age exceeds the limit and status becomes STALE. A negative age means
                // the timestamp lies in the future, and that also counts as stale.
                final long ageOfPlaylistInMilliSecs = currentCalendarTimeMilliSecs - loader.timestamp;

                // Skip outdated playlists.
                if ( maxAgeOfPlaylistInMilliSecs > 0 &&
                        ( ageOfPlaylistInMilliSecs < 0 || ageOfPlaylistInMilliSecs > maxAgeOfPlaylistInMilliSecs ) ) {
                    setStatus( PlaylistStatus.STALE );
                }
                else {
                    // Build the playlist from the loaded data.
                    loadedPlaylist = loader.readPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded( loadedPlaylist );
                }
            }


        }
        catch ( FileNotFoundException fnfEx ) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; the
            // reverse order would not compile.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        // Also catches IOExceptions.
        catch ( IOException ioEx ) {
            ioEx.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return loadedPlaylist;
    }

    // --==[ PlaylistStatus ]==--
    // One of the various statuses the PlaylistManager
    // can identify itself by and respond with to certain requests.
    static PlaylistStatus readStatus( final ContextWrapper contextWrapper ) {
        // Reads the status last written by setStatus from any instance and defaults to UNKNOWN
        // when the key is absent; a stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, android.content.Context.MODE_PRIVATE );
        if ( ( prefs != null ) && ( prefs.contains( KEY_STATUS ) ) ) {
            final String statusAsString = prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusAsString );
        }

        return status;
    }

    public static String getPreferencePrefix() {
        // Unlike PREFS_NAME, this value ends with a dot.
        return "com.ixlerel.dev6842.app631074.Audioplayer_1584365522_d7218ad27e.PlaylistManager.";
    }

    // --==[ Checkers ]==--
    // Check if the PlaylistManager is active and busy.
    static boolean isExpanding( final ContextWrapper contextWrapper ) {
        // Works from any component through the persisted status, so callers need only a context,
        // not the service instance.
        final PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding, because an expand can go on to
     * save.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
        final PlaylistStatus status = readStatus( contextWrapper );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
        final PlaylistStatus status = readStatus( contextWrapper );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    // --==[ Current playlist ]==--
    static void setCurrentPlaylist( final Playlist playlist ) {
        // The field is static, so every instance in the process shares one playlist, and it
        // outlives the service between intents.
        currentPlaylist = playlist;
    }

    private void savePlaylist( final Playlist playlist, final String filename ) {

        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if ( ( ( playlist != null ) && ( filename != null ) ) && ! ( "".equals( filename ) ) ) {

            setStatus( PlaylistStatus.SAVING );

            // The saving loader goes into the same field as the load loader, but onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            try {
                loader.save( this, filename );

                // The early return after a successful save is what keeps the shared error lines
                // below from running.
                setStatus( PlaylistStatus.SAVED );

                // Send broadcast.
                broadcastSaved( filename );
                // return.
                return;

            }
            catch ( IOException ioEx ) {
                // An IOException falls through to the same ERROR_SAVING status and error broadcast
                // as invalid arguments.
                ioEx.printStackTrace();
            }
        }
        // else: something went wrong.
        setStatus( PlaylistStatus.ERROR_SAVING );
        // Send broadcast.
        broadcastError( filename, null );
    }

    // --==[ Status/Preferences ]==--
    private void setStatus( final PlaylistStatus status ) {
        // The volatile field is read by broadcastError and onDestroy, and the stored copy is read
        // by the static checkers, so both must change together.
        this.status = status;
        // Save the current status so that external callers can read it.
        saveStatus( KEY_STATUS, status );
    }

    private void saveStatus( final String key, final PlaylistStatus status ) {

        // commit writes synchronously on the calling thread, usually the worker thread, so the
        // status is on disk when setStatus returns.
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, android.content.Context.MODE_PRIVATE );
        SharedPreferences.Editor editor;
        if ( prefs != null ) {
            editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( key, status.name() );
                // Persist data to storage immediately.
                editor.commit();
            }
        }
    }

    // --==[ Broadcasters ]==--
    private void broadcastSaved( final String filename ) {
        // Carries only the filename, with no playlist id.
        final Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction( BROADCAST_PLAYLIST_SAVED );
        playlistSavedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
        playlistSavedBroadcast.putExtra( EXTRA_FILENAME, filename );

        broadcaster.sendBroadcast( playlistSavedBroadcast );
    }

    private void broadcastError( final String filename, final String playlistId ) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction( BROADCAST_ERROR );
        errorBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // Uses whatever setStatus last stored, so every caller sets its error or cancel status
        // before calling this method.
        errorBroadcast.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            errorBroadcast.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            errorBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcaster.sendBroadcast( errorBroadcast );
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1584365522_d7218ad27e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super( "Audioplayer_1584365522_d7218ad27e_PlaylistManager" );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up here rather than in the constructor, because the service's context is attached
        // only after construction.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A load that is running or pending is cancelled by setting its state directly, but not
        // while status is SAVING, so a save in progress keeps running.
        if ( status != PlaylistStatus.SAVING && loader != null &&
                ( loader.isRunning() || loader.isPending() ) ) {
            // Cancel loading.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            // Cancel expanding.
            expander.cancel();
        }

        // Ensure proper cleanup by calling super class method.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {

        // Runs on the IntentService worker thread, one intent at a time in arrival order; a null
        // intent is ignored.
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );

                // Filename of playlist to be loaded.
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Loaded playlists are only regarded fresh if they are younger than this (default: 24 hours).
                final long maxAgeOfPlaylistInMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                Playlist playlist;

                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if ( ( filename != null ) && ! ( "".equals( filename ) ) ) {

                    playlist = loadPlaylist( filename, maxAgeOfPlaylistInMilliSecs );

                    // Cancellation shows up in three ways: the flag set by onStartCommand, a
                    // loader marked cancelled, or an expander marked cancelled.
                    if ( !cancelled &&
                            ! ( ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) ) {
                        if ( playlist != null ) {
                            final Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                            playlistLoadedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load, so a later expand or save works on this playlist.
                            currentPlaylist = playlist;

                            playlistLoadedBroadcast.putExtra( EXTRA_FILENAME, filename );
                            playlistLoadedBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            broadcaster.sendBroadcast( playlistLoadedBroadcast );
                        }
                        else {

                            final Intent playlistNotLoadedBroadcast = new Intent();
                            playlistNotLoadedBroadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            playlistNotLoadedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist, or still LOADING when load failed without throwing.
                            playlistNotLoadedBroadcast.putExtra( EXTRA_STATUS, status.name() );
                            playlistNotLoadedBroadcast.putExtra( EXTRA_FILENAME, filename );

                            broadcaster.sendBroadcast( playlistNotLoadedBroadcast );
                        }
                    }
                    else {
                        // Even a playlist that did load is dropped here, and currentPlaylist keeps
                        // its previous value.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );

                        // Send broadcast.
                        broadcastError( filename, null );
                    }
                }
                else {

                    setStatus( PlaylistStatus.ERROR_LOADING );

                    // Send broadcast.
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) ) {

                setStatus( PlaylistStatus.EXPANDING );

                // Copied once into a local, so the whole expand works on the same playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;
                if ( playlistToExpand != null ) {

                    final String playlistId = playlistToExpand.id;

                    // A resource id of 0 is not valid, so getStringArray throws
                    // Resources.NotFoundException when an extra is missing.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filenameForPersisting = intent.getStringExtra( EXTRA_FILENAME );
                    // Example: a filename "a.pls" with the flag true gives true, and "" gives
                    // false whatever the flag is. A missing filename (null) with the flag true
                    // also gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals( filenameForPersisting ) &&
                            ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                    // Checked once, before expansion starts; a cancel that arrives later is seen
                    // through expander.isCancelled below.
                    if ( cancelled ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlistToExpand.id );
                        // Returns at once because the status and the error broadcast are already
                        // sent.
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            // Load expanded tables from resources.
                            expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.name );
                            final String[] files = resources.getStringArray( filesResId );
                            final String[] titles = resources.getStringArray( titlesResId );
                            final String[] descriptions = resources.getStringArray( descriptionsResId );
                            final String[] trackTypes = resources.getStringArray( trackTypesResId );

                            // Set-up expander.
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expander.ownerClass = playlistToExpand.ownerClass;
                            expander.artwork = playlistToExpand.artwork;


                            // expand receives the four arrays, and build turns the result into the
                            // playlist that replaces currentPlaylist on success.
                            playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }

                    // A cancelled expander discards even a playlist that was built, reporting
                    // CANCELLED_EXPANDING instead.
                    if ( expander == null || ! expander.isCancelled() ) {
                        if ( playlist != null ) {

                            // AudioService is notified before the broadcast is sent and before
                            // currentPlaylist is swapped.
                            setStatus( PlaylistStatus.EXPANDED );

                            // Notify AudioService.
                            AudioService.onPlaylistExpanded( playlist );

                            final Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            playlistExpandedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            currentPlaylist = playlist;

                            playlistExpandedBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            broadcaster.sendBroadcast( playlistExpandedBroadcast );

                            // Save the expanded playlist if requested.
                            if ( save ) {
                                // The save runs on this same worker thread, so status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
                                // second broadcast follows the expanded one.
                                savePlaylist( playlist, filenameForPersisting );
                            }
                        }
                        else {

                            setStatus( PlaylistStatus.ERROR_EXPANDING );

                            // Send broadcast.
                            broadcastError( null, playlistId );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        // Send broadcast.
                        broadcastError( null, playlistId );
                    }
                }
                else {

                    // There is no current playlist to expand, so the error is reported with
                    // neither a filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    // Send broadcast.
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) ) {

                // savePlaylist sets SAVING again when its arguments are valid; this call covers
                // the time before that check.
                setStatus( PlaylistStatus.SAVING );

                // Filename of playlist to be saved.
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( currentPlaylist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) ) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        // Called on the main thread for each startService, even while onHandleIntent is busy,
        // which is why the fields it touches are volatile.
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals( action ) ) {
                // The flag is set first, so an onHandleIntent that has not yet reached its cancel
                // checks will see it.
                cancelled = true;

                // Clean-up objects.
                if( loader != null ) {
                    // Tell the Loader it has been cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null ) {
                    // Tell the expander it has been cancelled.
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels running work again; IntentService
                // then quits its worker looper, so queued intents are not handled.
                stopSelf();
            }
        }

        // Passing the cancel intent to super still queues it, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand( intent, flags, startId );
    }
}
