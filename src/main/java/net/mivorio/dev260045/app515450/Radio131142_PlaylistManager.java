/*
 * Runs playlist work on a background worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and accepts it only if it is young enough. EXPAND builds a larger playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. The accepted or built playlist is kept in the static currentPlaylist, which other code
 * reads and replaces through the static accessors. Each step writes its PlaylistStatus to private
 * shared preferences so that readStatus and the is... helpers can query it from any Context, and
 * each outcome is announced through a local broadcast. CANCEL is caught in onStartCommand, ahead
 * of the queue, so it can stop the loader or expander while they run.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131142_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built by appending to this prefix, which getActionPrefix
	 * exposes so receivers can match them.
	 */
	private static final String ACTION_BASE = "net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.";
	/**
	 * Name of the preferences file that holds only the STATUS key, written by setStatus and read
	 * by readStatus.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "net.mivorio.dev260045.app515450.Radio131142.PlaylistManager";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * Request actions: LOAD, EXPAND and SAVE are handled by onHandleIntent, while CANCEL is acted
	 * on in onStartCommand.
	 */
	public static final String ACTION_SAVE = ACTION_BASE+ "action.SAVE";
	public static final String ACTION_LOAD = ACTION_BASE+ "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE+ "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE+ "action.CANCEL";

	/**
	 * Extras use a prefix that differs from ACTION_BASE, so extra names must be taken from these
	 * constants rather than built from getActionPrefix.
	 */
	public static final String EXTRA_BASE = "net.mivorio.dev260045.app515450.PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_BASE+ "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE+ "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+ "extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the playlist outlives each service instance; the worker thread writes it and
	 * other classes read or replace it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are read by the main thread in onStartCommand and onDestroy while the
	 * worker thread in onHandleIntent writes them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * Sends the ERROR broadcast with the status already set, so callers call setStatus first; a
	 * null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());    	
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
    	broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Keeps the status in memory and commits it synchronously to preferences, so a readStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
 	   SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
 	   if (settings != null) {
 		   SharedPreferences.Editor editor =settings.edit();
 		   if (editor != null) {
 			   editor.putString("STATUS", status.name());
 			   editor.commit();
 		   }
 	   }    	
	}

	public Radio131142_PlaylistManager() {
		super("Radio131142_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short, while a pending or
		// running load or expansion is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// The flag is checked only after loading or expanding returns, so a cancelled
	    		// request is reported as CANCELLED even if the work completed.
	    		cancelled = true;
	    		if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (expander != null) expander.cancel();		    		
	    		stopSelf();
	    	}		    	
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		Playlist playlist = null;
	    		// A missing max age defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
	    		
	    		if (filename != null && !"".equals(filename)	
	    				) {
	    			playlist = loadPlaylist(filename, maxAgeMillis);    			  
		        	// Cancellation wins over any loaded playlist: the result is dropped,
		        	// currentPlaylist is left unchanged and an ERROR broadcast carrying
		        	// CANCELLED_LOADING is sent.
		        	if (cancelled || storage != null && storage.isCancelled()
		        			|| expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);		        		
		        		broadcastError(filename, null);
		        	}
		        	else {
		        		if (playlist != null) {
		        			if (playlist != null) {
		        				Intent i = new Intent();
		        				i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		        				i.addCategory(Intent.CATEGORY_DEFAULT);
		        				// Stored before sending, so a receiver calling getCurrentPlaylist
		        				// on this broadcast gets the new playlist.
		        				currentPlaylist = playlist;
		        				i.putExtra(EXTRA_FILENAME, filename);
		        				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcaster.sendBroadcast(i);
		        			}
		        		}
		        		else {
		        			// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
		        			// ERROR_LOADING, or left LOADING when the loader failed; that status
		        			// travels in the extra.
		        			Intent i = new Intent();
		        			i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			i.putExtra(EXTRA_STATUS, status.name());
		        			i.putExtra(EXTRA_FILENAME, filename);
		        			broadcaster.sendBroadcast(i);
		        		}
		        	}
	    		}
	        	else {
		    		// An empty or missing filename is reported as an error without creating a
		    		// loader.
		    		setStatus(PlaylistStatus.ERROR_LOADING);		        		
	        		broadcastError(filename, null);
	        	}
	    	}
	    	else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expandedPlaylistLatestDraft = null;
	    		// The template is whatever playlist is current; with none, the ERROR broadcast
	    		// carries neither a filename nor an id.
	    		Playlist templatePlaylist = currentPlaylist;
	    		
	        	if (templatePlaylist != null) {
	        		final String templatePlaylistId = templatePlaylist.id;
	        		// Each of the four ids must name a string-array resource; a missing extra
	        		// gives 0, which is not a valid resource id.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);      
	        		// A null filename still gives true when the flag is set; savePlaylist then
	        		// rejects it and reports ERROR_SAVING.
	        		boolean saveAfterExpanding = 
	        				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
		        	if (!cancelled) {
		        		if (templatePlaylist != null) {
		        			final Resources res = getResources();
		            		if (res != null) {
		    	    			expander = new Playlist.PlaylistExpander(
		    	    					templatePlaylist.id, templatePlaylist.title);
		    	    			if (expander != null) {
		    	    				String[] files = res.getStringArray(filesResId);
		    	    				String[] titles = res.getStringArray(titlesResId);
		    	    				String[] descriptions = res.getStringArray(descriptionsResId);
		    	    				String[] trackTypes = res.getStringArray(trackTypesResId);        		    				

		    	    				expander.description = templatePlaylist.description;
		    	    				// The asset folder goes with the list, so its asset tracks still
		    	    				// play after expanding.
		    	    				expander.path = templatePlaylist.folder;

		    	    				// The expander is seeded with the template's id, title,
		    	    				// description and folder; expand takes the four arrays and
		    	    				// build produces the expanded playlist from that state.
		    	    				Playlist.PlaylistExpander pe = expander.expand(files, titles, descriptions, trackTypes);
		    	    				expandedPlaylistLatestDraft = pe.build();
		    	    			}
		            		}
		        		}
		        	}

	            	if (cancelled || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, templatePlaylistId);
	            	}
	        		else if (expandedPlaylistLatestDraft != null) {
	    	    		setStatus(PlaylistStatus.EXPANDED);		        			
	    	    		// AudioService is told about the template, not the expanded playlist,
	    	    		// before currentPlaylist is replaced below.
	    	    		AudioService.onPlaylistExpanded(templatePlaylist);		    	    		
        				if (expandedPlaylistLatestDraft != null) {
	        				Intent intent2 = new Intent();
	        				intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        				intent2.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = expandedPlaylistLatestDraft;
	        				intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistLatestDraft.id);
	        				broadcaster.sendBroadcast(intent2);
	        			}
        				
	        			if (saveAfterExpanding) {       		
	    	        		savePlaylist(expandedPlaylistLatestDraft, filename);
	        			}
	        		}
	        		else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);		        		
		        		broadcastError(null, templatePlaylistId);
	        		}
	        	}
	        	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);		        		
	        		broadcastError(null, null);
	        	}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever is current; savePlaylist sets SAVING again and reports
	    		// ERROR_SAVING if no playlist is current or the filename is missing or empty.
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	}
		}
	}
	
	/**
	 * These checks read status from preferences, not the volatile field, so they work from any
	 * component; a service stopped mid-task leaves its last status stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio131142_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * The zero max age makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(Radio131142_PlaylistManager.ACTION_LOAD, 
				null, c, Radio131142_PlaylistManager.class);
		intent.putExtra(Radio131142_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio131142_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the age
	 * check passes; every other path returns null, with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// storage is replaced before loading so that onStartCommand and onDestroy cancel this
		// loader.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
 				// The clock is read before load, so time spent reading the file does not add to
 				// the age.
 				long now = System.currentTimeMillis();
	    		storage.load(this, filename);		    		
	    		if (!storage.isCancelled() && !storage.hasFailed()) { 		    		
	    			// Example: with the default 86,400,000 ms, a playlist stamped 2 hours earlier
	    			// has an age of 7,200,000 and is FRESH; a timestamp later than now gives a
	    			// negative age, which is STALE unless the maximum is non-positive.
	    			long age = now - storage.timestamp;
	    			// a non-positive maximum age accepts a playlist of any age
	    			if (maxAgeMillis <= 0
	    					|| age >= 0 && age <= maxAgeMillis) {
	    				playlist = storage.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    	    		setStatus(PlaylistStatus.STALE);
	    			}
	    		}
			} catch (FileNotFoundException e) {
	    		// FileNotFoundException is caught before its parent IOException, so a missing file
	    		// is told apart as NOT_FOUND.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if (expandedPlaylist != null	
				&& filename != null 
				&& !"".equals(filename)		
			) {
    		setStatus(PlaylistStatus.SAVING);
    		// A new loader wrapping the playlist replaces storage, so a later CANCEL targets the
    		// save, though onDestroy spares it while the status is SAVING.
    		storage = new Playlist.PlaylistLoader(expandedPlaylist);
    		if (storage == null) {
    			return;
    		}
    		try {
    			storage.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		Intent intent = new Intent();
	    		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(intent);
	    		// Returning here skips the shared failure path below, which runs for a null
	    		// playlist, a missing or empty filename, or an IOException.
	    		return;
    		}
			catch (IOException e) {
				e.printStackTrace();
	        }
		}
		// not saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; the stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			   c.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
}
