/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The current
 * status is kept in a volatile field and also written to private shared preferences, so other
 * components can poll it through the static readers such as readStatus. The static currentPlaylist
 * carries data between requests: a load sets it, an expand reads and replaces it, and a save
 * writes it out. Save and expand therefore depend on an earlier successful load. Cancel requests
 * are caught in onStartCommand on the main thread, because the serial worker queue would only
 * reach them after the running job.
 */
package net.mivorio.dev260045.app515450;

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

public class Radio131329_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears this flag, so once a cancel arrives, any later load or expand
	 * this instance handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that the playlist survives between service instances, since each burst of intents
	 * may be handled by a new instance.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader wraps the playlist being written, so it is not marked cancelled
		// then; a running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING && 
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Radio131329_PlaylistManager() {
		super("Radio131329_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading entirely and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still dropped if a cancel came in meanwhile.
					if(cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
						return;
					} else {
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, currentPlaylist is null and savePlaylist answers
				// with ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist != null) {
					final String playlistId = playlist.id;
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save =
							!"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if(!cancelled && playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if(expander != null) {
								final String[] files = 
										resources.getStringArray(filesResId);
								final String[] titles = 
										resources.getStringArray(titlesResId);
								final String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								// The asset folder goes with the list, so its asset tracks still play.
								expander.path = playlist.folder;
								// The four resource arrays are passed side by side, in the same
								// order, to build the expanded playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapping in the expanded list means a later save or expand works on
							// it rather than on the loaded one.
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs on this same worker call, after the EXPANDED broadcast has
						// gone out.
						if(save) savePlaylist(expandedPlaylist, filename);
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a worker job is still running. The cancel intent is then queued anyway and
		// does nothing in onHandleIntent.
		if(intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The extras carry the status field as it is at call time, so each caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The start time is taken before the load, and the loader's stored timestamp is subtracted
	 * from it. With maxAgeMillis of 86,400,000 (one day) and a file saved 25 hours earlier, age is
	 * 90,000,000, so the result is STALE and null. A negative age, from a timestamp later than
	 * now, is also treated as stale. A maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = timestamp - loader.timestamp;
					if(maxAgeMillis > 0L && 
							(age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The new loader replaces the field, so onDestroy and cancel see the save's loader
    		// instead of an earlier load's.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader == null) { 
    			return;
    		}
        	try {
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		Intent intent = 
        				new Intent();
        		intent.setAction(
        				BROADCAST_PLAYLIST_SAVED);
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(intent);
        		return;
        	} catch(IOException iox) {
        		iox.printStackTrace();
        	}
    	}
    	// Reached when the playlist or filename is missing, or when the write throws IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(
						PREFS_NAME, 
						Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = 
					prefs.edit();
			if(editor != null) {
				editor.putString(
						PREF_STATUS, 
						newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
     * Function to read the playlist expansion status from Preferences
     * @param context
     * @return true if a playlist is being expanded, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Function to read the playlist saving status from Preferences
     * @param context
     * @return true if a playlist is being saved, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Same text as the start of the action and broadcast names, and as PREFS_NAME plus a trailing
	 * dot; the extra keys do not start with it.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.";
	}
	
    /**
     * Function to read the playlist loading status from Preferences
     * @param context
     * @return true if a playlist is being loaded or expanded, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = 
    			new Intent(ACTION_LOAD, null, 
    					context, Radio131329_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check, so any saved copy is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * When the key has never been written, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs =
				context.getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if(prefs != null && 
				prefs.contains(PREF_STATUS)) {
			status = 
					PlaylistStatus.valueOf(
							prefs.getString(
									PREF_STATUS, 
									PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
}
