/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each outcome is reported
 * through local broadcasts, and a PlaylistStatus is written to private shared preferences, where
 * readStatus and the isXxx helpers can read it without an instance. onHandleIntent dispatches on
 * the action. Load reads a saved file and accepts it only if it is recent enough; expand builds a
 * new playlist from four string-array resources and the static current playlist; save writes the
 * current playlist. A successful load or expand replaces that static playlist. Cancellation
 * arrives through onStartCommand on the main thread, which sets a volatile flag and cancels the
 * active loader or expander that the worker thread checks afterwards.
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

public class Radio131195_PlaylistManager extends IntentService {
    /**
     * Shared by every instance; expand and save read it, and a successful load or expand replaces
     * it before broadcasting.
     */
    private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key written by setStatus.
     */
    private static final String DATA_PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131195.PlaylistManager";
    
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
 
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked after each load and expand, which then report
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio131195_PlaylistManager() {
        super("Radio131195_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
     * extra would get the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio131195_PlaylistManager.class);
    	i.putExtra(Radio131195_PlaylistManager.EXTRA_FILENAME, filename);
    	i.putExtra(Radio131195_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
	public static String getActionPrefix() {
		return Radio131195_PlaylistManager.ACTION_PREFIX;
	}
    
    /**
     * The loader is stored in the field so a cancel can reach it. Returns null when the load is
     * cancelled, fails, is stale, finds no file or hits an IO error, and status says which.
     * Example: maxAge 86400000 and a file saved two days earlier gives diff 172800000 > maxAge, so
     * STALE and null. A timestamp in the future gives a negative diff, which is also STALE unless
     * maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader != null) {
            try {
            	// Taken before loading, so the time the load itself takes does not count toward
            	// the file's age.
            	long currentTimeMillis = System.currentTimeMillis();
            	loader.load(this, filename);
            	
            	if (loader.isCancelled() || loader.hasFailed()) {
            		return pl;
            	}
            	
            	long loadedAt = loader.timestamp;
            	long diff = currentTimeMillis - loadedAt;

            	// a non-positive max age accepts a saved playlist of any age
            	if ((maxAgeMillis <= 0) || (diff >= 0 && diff <= maxAgeMillis)) {
            		pl = loader.getPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(pl);
            	} else {
            		setStatus(PlaylistStatus.STALE);
            	}
            } catch (FileNotFoundException ex) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
            	ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Returns UNKNOWN if nothing was stored yet; valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus retr = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(DATA_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	retr = PlaylistStatus.valueOf(s);
        }
        return retr;
    }
    
	/**
	 * The broadcast carries the status field, so callers set the status first; null extras are
	 * left out.
	 */
	private void broadcastError(String filenameExtra, String playlistIdExtra) {
        final Intent pli = new Intent();
        pli.setAction(Radio131195_PlaylistManager.BCAST_ERROR);
        pli.addCategory(Intent.CATEGORY_DEFAULT);
        pli.putExtra(EXTRA_STATUS, status.name());
        if (filenameExtra != null) {
            pli.putExtra(EXTRA_FILENAME, filenameExtra);
        }
        if (playlistIdExtra != null) {
            pli.putExtra(EXTRA_PLAYLIST_ID, playlistIdExtra);
        }
        broadcastManager.sendBroadcast(pli);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio131195_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Success gives SAVED and a saved broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
	    }

		setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent pli = new Intent();
            pli.setAction(Radio131195_PlaylistManager.BCAST_PLAYLIST_SAVED);
            pli.addCategory(Intent.CATEGORY_DEFAULT);
            pli.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(pli);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(DATA_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
        	return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
        	return;
        }

    	editor.putString("STATUS", status.name());
    	editor.commit();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted value, so they reflect the last status any instance wrote,
	 * not this instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader is not cancelled during a save, letting the save finish; a pending or running
     * expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
        	// Set before the filename check, so isLoadingOrExpanding is true for the whole
        	// request.
        	setStatus(PlaylistStatus.LOADING);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Without the extra, a saved playlist older than one day (86400000 ms) is rejected as
        	// stale.
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
            	return;
        	}
        	
        	Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading finishes, so a cancel that arrives after a successful load
            // still reports CANCELLED_LOADING; an expander cancelled by an earlier request also
            // counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    final Intent pli = new Intent();
                    pli.setAction(Radio131195_PlaylistManager.BCAST_PLAYLIST_LOADED);
                    pli.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers can call getCurrentPlaylist.
                    Radio131195_PlaylistManager.setCurrentPlaylist(playlist);
                    pli.putExtra(EXTRA_FILENAME, filename);
                    pli.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(pli);
                }
            	return;
            }

            // EXTRA_STATUS explains the miss, for example "STALE" for a file older than the max
            // age or "NOT_FOUND" for a missing file.
            final Intent pli = new Intent();
            pli.setAction(Radio131195_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
            pli.addCategory(Intent.CATEGORY_DEFAULT);
            pli.putExtra(EXTRA_STATUS, status.name());
            pli.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(pli);
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expanding needs a playlist set by an earlier load or expand.
        	Playlist source = currentPlaylist;
        	if (source == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
            	return;
        	}
        	
        	String playlistId = source.id;
        	
        	// Each id must name a string-array resource.
        	int filesResource = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
        	int titlesResource = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
        	int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
        	int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
        	
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test, since "".equals(null) is false. With the save flag
        	// set, savePlaylist then gets null and reports ERROR_SAVING.
        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        	
        	Playlist playlist;
        	if (cancelled) {
        		playlist = null;
        	} else if (source == null) {
        		playlist = null;
        	} else {
        		Resources res = getResources();
        		if (res == null) {
        			playlist = null;
        		} else {
        			// Kept in the field so onStartCommand and onDestroy can cancel it.
        			expander = new Playlist.PlaylistExpander(source.id, source.title);
        			if (expander == null) {
        				playlist = null;
        			} else {
	        			String[] files = res.getStringArray(filesResource);
	        			String[] titles = res.getStringArray(titlesResource);
	        			String[] descriptions = res.getStringArray(descriptionsResource);
	        			String[] trackTypes = res.getStringArray(trackTypesResource);
	        			// The expanded tracks use the same asset folder as the source.
	        			expander.path = source.folder;
	        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        			}
        		}        		
        	}
        
	        if (cancelled || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistId);
	        	return;
	        }
	        
	        if (playlist != null) {
	        	setStatus(PlaylistStatus.EXPANDED); // set here; saving will change status
                // AudioService gets the source playlist, while the broadcast and the static field
                // get the expanded one.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    final Intent pli = new Intent();
                    pli.setAction(Radio131195_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                    pli.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, a save request writes the expanded playlist.
                    Radio131195_PlaylistManager.setCurrentPlaylist(playlist);
                    pli.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(pli);
                }
	
	            if (saveAfterExpanding) {
	            	savePlaylist(playlist, filename);
	            }
	            return;
	        }
	
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, playlistId);
        	return;
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        	// savePlaylist sets SAVING again on valid input, or ERROR_SAVING if no current
        	// playlist exists or the filename is missing.
        	setStatus(PlaylistStatus.SAVING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        	// do nothing here -- see onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && Radio131195_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
