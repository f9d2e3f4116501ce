/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose name starts with getPrefix(). The latest
 * status is kept both in a volatile field and in private shared preferences, so other components
 * can poll it through getStatus and the is… helpers without a running service. The static
 * currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, so a LOAD (or
 * setCurrentPlaylist) has to come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets flags that the queued handlers check after their work.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131156_PlaylistManager extends IntentService {
	/**
	 * Most recent loader, replaced on each load or save; onStartCommand and onDestroy change its
	 * state from the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Copy of the last value passed to setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL intent and never cleared, so every later request handled by this service
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every service instance; written after a successful load or expand
	 * and read as the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio131156_PlaylistManager() {
		super("Radio131156_PlaylistManager");
	}

	public static String getPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() +
			"action.LOAD", null, context, Radio131156_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist or null; status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING, or
	 * stays LOADING when the loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)  {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start of this call; e.g. start 10000 and loader
					// timestamp 4000 give 6000 ms, stale when maxAge is 5000. A negative age, a
					// timestamp later than the start, also counts as stale.
					long playlistAge = startTime - loader.timestamp;
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) { // then the file is stale
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
						return result;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so the stored status is already updated when this returns and
	 * getStatus in another component reads the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio131156_PlaylistManager.getPrefix() +
				"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and one ERROR broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {						
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentSaved = new Intent();
				intentSaved.setAction(Radio131156_PlaylistManager.getPrefix() +
					"broadcast.PLAYLIST_SAVED");
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intentSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads only the persisted value and returns UNKNOWN when none was stored; valueOf throws if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before any intent is
		// handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel pending work when the service is destroyed,
		// but don't interrupt a save operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent and dispatches on the action string; an
	 * intent with no matching action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ((Radio131156_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
			// LOADING is stored before the work starts so isLoadingOrExpanding reports true while
			// the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
			// A missing extra means one day (86400000 ms); a value of 0 or below disables the
			// staleness check.
			long maxAge = intent.getLongExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist result = loadPlaylist(filename, maxAge);
				
				// the operation may have been cancelled in the meantime,
				// in which case this load goes no farther
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// currentPlaylist is set before the broadcast goes out, so getCurrentPlaylist
				// already returns the new playlist when receivers handle PLAYLIST_LOADED.
				if (result != null) {
					if (result != null) {
						Intent intentSuccess = new Intent();
						intentSuccess.setAction(Radio131156_PlaylistManager.getPrefix() +
								"broadcast.PLAYLIST_LOADED");
						intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						intentSuccess.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
						intentSuccess.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcaster.sendBroadcast(intentSuccess);
					}
				} else {
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader stopped without an exception.
					Intent intentFailure = new Intent();
					intentFailure.setAction(Radio131156_PlaylistManager.getPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
					intentFailure.addCategory(Intent.CATEGORY_DEFAULT);
					intentFailure.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
					intentFailure.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intentFailure);
				}
			} else {
				// A null or empty filename fails without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((Radio131156_PlaylistManager.getPrefix() +
				"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			// Expansion starts from the playlist left by a previous load, expand or
			// setCurrentPlaylist; with none it fails at once.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each extra names a string-array resource; the default 0 is not a valid resource id,
			// so all four extras must be supplied or getStringArray throws.
			int filesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String expandedFilename = intent.getStringExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a filename other than the empty string; a null filename
			// passes this test and savePlaylist then ends with ERROR_SAVING.
			boolean shouldSave = !("".equals(expandedFilename)) 
					&& intent.getBooleanExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false);
			
			// A CANCEL that arrived before this request started stops it before any expansion
			// work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null){
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id, title, description, author, image URL and folder
					// from the current playlist and builds a new playlist from the four arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] fileAssets = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.path = playlist.folder;
						
						result = expander.expand(fileAssets, titles, descriptions, 
								trackTypes).build();
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			
			// the expansion may have been cancelled while it ran,
			// in which case this copy is thrown away
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				broadcastError(null, playlistId);
				return;
			}
			
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist from before expansion, while currentPlaylist
				// is replaced below by the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				if (result != null) {
					Intent intentSuccess = new Intent();
					intentSuccess.setAction(Radio131156_PlaylistManager.getPrefix() +
							"broadcast.PLAYLIST_EXPANDED");
					intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					intentSuccess.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcaster.sendBroadcast(intentSuccess);
					// The save runs inside this same request after the EXPANDED broadcast, so
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(result, expandedFilename);
						return;
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist != null ? playlist.id : null);
			}
		} else if ((Radio131156_PlaylistManager.getPrefix() +
				"action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(
					"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((Radio131156_PlaylistManager.getPrefix() +
				"action.CANCEL").equals(action)) {
				// nothing to do here: this action is handled
				// in onStartCommand, before it reaches the service queue
		}
	}		
	
	/**
	 * Called on the main thread for every intent before it is queued, so a CANCEL can reach the
	 * loader and expander while the worker is still running them; every intent, CANCEL included,
	 * is still passed on to super.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((Radio131156_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					// in case the service is loading at the moment, cancel that
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// ditto for expanding
					expander.cancel();
				} 
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
