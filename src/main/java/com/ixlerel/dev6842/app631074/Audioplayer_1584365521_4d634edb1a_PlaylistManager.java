/*
 * Runs playlist jobs as a queued background service: LOAD, EXPAND and SAVE intents are handled one
 * at a time on the IntentService worker thread, while CANCEL is acted on at once in onStartCommand
 * by flagging the running loader or expander. Each job step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and the
 * static status checks without binding. Outcomes go out as local broadcasts carrying the file
 * name, the playlist id or the failing status. The last loaded or expanded playlist is kept in a
 * static field. EXPAND builds from it and SAVE writes it out, so a load or setLastPlaylist must
 * come first.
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

public class Audioplayer_1584365521_4d634edb1a_PlaylistManager extends IntentService
{
	/**
	 * Serves as the shared-preferences file name and as the prefix of every action string below.
	 */
	final static String PREFS_NAME = "com.ixlerel.dev6842.app631074.Audioplayer_1584365521_4d634edb1a.PlaylistManager";
	final static String PREF_STATUS = "STATUS";
	
	//Supported intent actions
	final static String ACTION_LOAD = PREFS_NAME + ".action.LOAD";  	//Load a playlist file
	final static String ACTION_SAVE = PREFS_NAME + ".action.SAVE";  	//Save a playlist to a file
	final static String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";	//Expand a playlist from a files array in string-array resource
	final static String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";	//Cancel last executing task
	
	//Intent extra parameters
	final static String EXTRA_FILENAME = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	final static String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED"; 		//Broadcast result action
	final static String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";  	//Broadcast when no playlist was loaded
	final static String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED"; 			//Broadcast result action
	final static String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";		//Broadcast result action
	final static String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR";					            //Broadcast error action
	
	//Intent extra results
	final static String EXTRA_STATUS = "com.ixlerel.dev6842.app631074.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives each service instance; the IntentService stops itself once its queue
	 * drains.
	 */
	private static Playlist	lastPlaylist = null; 
    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so once true it stays true for the rest of this
	 * instance's queued jobs.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Local broadcast manager
	private LocalBroadcastManager broadcaster;	
   
    public Audioplayer_1584365521_4d634edb1a_PlaylistManager()
    {
        super("Audioplayer_1584365521_4d634edb1a_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built elsewhere
     * without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584365521_4d634edb1a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Also stored in the field so that a cancel or onDestroy on the main thread can mark this
    	// loader.
    	Playlist.PlaylistLoader playlistStore = (this.playlistStore = new Playlist.PlaylistLoader());
    	Playlist result = null;
    	
    	try
    	{
    		// Read before the load, so time spent loading does not add to the file's age.
    		final long now = System.currentTimeMillis();
    		//Load the file
    		playlistStore.load(this, filename);
    			
    		// A cancelled or failed load returns null and leaves the status as the caller set it,
    		// normally LOADING.
    		if(playlistStore.isCancelled() || playlistStore.hasFailed())
    			result = null;
    		else
    		{
    		    final long timestamp = playlistStore.timestamp;
    		    long age = now - timestamp;
    			    
    		    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
    		    // age exceeds the limit and the result is STALE with null returned. A timestamp
    		    // later than now gives a negative age and is also STALE.
    		    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            		setStatus(PlaylistStatus.STALE);
    		    else
    		    {
                    //Read the file content
                    result = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                        
                    // AudioService hears about the playlist here, before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
    		    }
    		}
    	}
    	catch(FileNotFoundException e)
    	{
    		// The caller then sends PLAYLIST_NOT_LOADED carrying NOT_FOUND.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
		
		return result;
    }
    
    /**
     * Reads the persisted status, so it can report a state left by a service instance that has
     * since ended. It returns UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf needs the stored string to match a PlaylistStatus constant name exactly.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
    }
    
    public static String getPrefix()
    {
    	return PREFS_NAME + ".";
    }
    
    static void setLastPlaylist(Playlist playlist)
    {
    	lastPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
	{		
		// A null playlist, or a null or empty file name, skips the write and reports ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Replaces any load loader in the field. onDestroy sees the SAVING status and leaves
	    	// this one unmarked.
	    	playlistStore = new Playlist.PlaylistLoader(playlist);
	    	
	    	try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				//Send a local broadcast
				broadcastSaved(filename);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
	    } 
	    else 
	    {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
	}
	
	/**
	 * The field feeds the status extras in broadcasts, and the preference feeds readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename)
	{
		//Send a local broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String field, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(field, status.name());
				// commit writes synchronously, so a readStatus right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistId)
	{
		//Send a local broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status set just before, which lets receivers tell cancelled, missing, stale
		// and failed jobs apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
	}
    
    static Playlist getLastPlaylist()
    {
    	return lastPlaylist;
    }    
    
    /**
     * All three checks read the persisted status rather than the instance field, so they work from
     * any component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() 
	{
		// While saving, the loader is not marked CANCELLED. Only loads or saves running
		// under some other status are cut short.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			//Mark the loader cancelled because the playlist is being processed
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled regardless of the current status.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			//Cancel the expander because the playlist is being expanded
			expander.cancel();
		}
		
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent) 
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, unlike the 0 set by
				// createLoadIntent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty file name never reaches loadPlaylist and reports
				// ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
			    	Playlist result = loadPlaylist(filename, maxAgeMillis);
			    	//Report a cancelled load if the task was cancelled meanwhile
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// The expander is checked as well because it may remain in the field from
						// an earlier EXPAND in this instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(result != null)
				    {
						//Send a local broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
						//Save the last loaded playlist
						lastPlaylist = result;
							
						broadcast.putExtra(EXTRA_FILENAME, filename);					
						// Receivers can use this id with getLastPlaylist, which now returns the
						// same playlist.
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
			            broadcaster.sendBroadcast(broadcast);
	           	    } 
				    else 
				    {
				    	//Send a local broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed read.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(broadcast);
				    } 
				}
				else
				{
					//Send a local broadcast
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
	        else if(ACTION_EXPAND.equals(action))
			{
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;
	        	// Read once, so a setLastPlaylist call during expansion does not change the
	        	// source.
	        	final Playlist source = lastPlaylist;
	        		
	    		if(source != null)
	    	    {
	    			final String playlistId = source.id;
	    			
	    			// Each resource id defaults to 0 when its extra is missing.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);	
	    			// A null file name passes the empty-string test, and savePlaylist then rejects
	    			// it with ERROR_SAVING.
	    			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	    			// A cancel that arrived before this job began stops it without touching
	    			// resources.
	    			if(cancelled)
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, source.id);
	    				return;
	    			}
	    			else
			    	{				
        	    		final Resources res = getResources();
        	    		if(res != null)
        	    		{
	    				
        	    			// Assigned to the field before expanding so that a cancel arriving
        	    			// mid-expansion can reach it.
        	    			expander = new Playlist.PlaylistExpander(source.id, source.name);
        	    			
        			    	final String[] files = res.getStringArray(filesResId);
				        	final String[] titles = res.getStringArray(titlesResId);
				        	final String[] descriptions = res.getStringArray(descrResId);
				        	final String[] types = res.getStringArray(typesResId);
				        		
				        	//Expand the current playlist
				        	expander.author = source.author;
				        	expander.description = source.description;
				        	expander.category = source.category;
				        	expander.ownerClass = source.ownerClass;
				        	expander.artwork = source.artwork;
				        		    	
				    	    // The expander takes the four parallel string arrays together with the
				    	    // metadata copied from the source.
				    	    playlist = expander.expand(files, titles, descriptions, types).build();				    					    	    			    	
        	    		}				        
			    	}

		    		// If getResources returned null, no expander was built and the playlist stays
		    		// null, which ends in ERROR_EXPANDING.
		    		if(expander != null && expander.isCancelled())
		    		{
		    			//User wants to stop the playlist being expanded
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
		    		}
		    		else if(playlist != null) 
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService receives the expanded playlist. lastPlaylist is replaced by
		    			// it below.
		    			AudioService.onPlaylistExpanded(playlist);
		    			
	    				//Send a local broadcast
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    				//Save the last expanded playlist
	    				lastPlaylist = playlist;
	    					
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	            broadcaster.sendBroadcast(broadcast);
	    				
		    			// savePlaylist moves the status on to SAVING and then SAVED or
		    			// ERROR_SAVING, so EXPANDED does not stay recorded.
		    			if(saveAfterExpanding)
		    				savePlaylist(playlist, filename);
			       	} 
		    		else 
			    	{
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	} 
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
			}
	        else if(ACTION_SAVE.equals(action))
			{
	        	setStatus(PlaylistStatus.SAVING);
	        	//Get the last loaded playlist			
				final Playlist source = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds, so with no earlier load, expand or
				// setLastPlaylist this fails with ERROR_SAVING.
				savePlaylist(source, filename);
			}
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	//Cancelling is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(null != intent) 
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while a worker job is still in progress.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistStore != null)
				{
					// CANCELLED tells the loader to stop its current file operation.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
					expander.cancel();
				
				// The intent still goes to super and is queued, but the CANCEL branch in
				// onHandleIntent does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
