/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus in a volatile field, and each change
 * is also written to private shared preferences. onHandleIntent dispatches by action to
 * loadPlaylist, expandPlaylist or savePlaylist. Expansion works on the static currentPlaylist,
 * which an earlier load or setCurrentPlaylist must have set, and it can chain into a save. Cancel
 * intents are handled on the main thread in onStartCommand, which flags the live loader and
 * expander so the worker sees the cancel after its blocking call. The static helpers read the
 * saved status so other components can query it with just a context.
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

public class Radio131282_PlaylistManager extends IntentService {
	/**
	 * Each action string selects one branch in onHandleIntent, and only ACTION_LOAD has a factory
	 * method here.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.CANCEL";
	
	/**
	 * These suffixes are appended to getActionPrefix(), so a receiver has to filter on the full
	 * prefixed action.
	 */
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus writes the status name under this key and getStatus reads it back.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel the same loader
	 * instance that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel intent sets this, and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Static so the playlist outlives the service instance. Both getCurrentPlaylist and the expand
	 * branch read it.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio131282_PlaylistManager() {
		super("Radio131282_PlaylistManager");
	}
	
	/**
	 * If the max-age extra were left out, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131282_PlaylistManager.class);
		intent.putExtra(Radio131282_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(Radio131282_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager" + ".";
	}
	
	@Override public void onDestroy() {
		// A save also runs through playlistLoader, so the SAVING check keeps onDestroy from
		// cancelling a save that is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// at once instead of waiting behind queued work. The intent still passes to super and
			// reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		// Code in onHandleIntent runs on a background thread.  onStartCommand runs on the
		// main thread.
		
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
			// absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			Playlist playlist = null;
			// A null or empty filename skips loading and ends in ERROR_LOADING plus an error
			// broadcast.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// After the blocking load, a cancel recorded in any of the three places turns the
				// result into CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;  // can be accessed statically
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currentPlaylist = Radio131282_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String playlistId = currentPlaylist.id;  // Copied for cancellation
				int filesResId = intent.getIntExtra(
						Radio131282_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						Radio131282_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Radio131282_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Radio131282_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio131282_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this check. For example, null with the extra set to true
				// gives saveAfterExpanding true, and savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
						Radio131282_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checking the cancel flag before expanding skips reading the resource arrays.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId,
							descriptionsResId, trackTypesResId);
				}
				// This catches a cancel that arrived while expand was running. The copied
				// playlistId is what identifies the playlist in the error.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, because the
					// static field is replaced only after this call.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio131282_PlaylistManager.currentPlaylist = playlist;
						// can be accessed statically
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread after the EXPANDED broadcast, moving
					// the status through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves the static playlist. If none is set, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing needs to be done here
		}
	}
	
	/**
	 * Wraps the playlist in a new loader held in playlistLoader. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				success = true;
			} catch (IOException e) {
				// Fall through to error code
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns null on every failure. Status becomes FRESH on success and STALE, NOT_FOUND or
	 * ERROR_LOADING on those failures. A cancel or a reported failure leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus trialStatus;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before the load, so the time spent reading does not count toward
			// the playlist's age.
			long freshnessTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) {
				return null;
			}
			if (playlistLoader.hasFailed()) {
			    return null;
			}
			if (maxAgeMillis > 0) {
				// For example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms old, the
				// age exceeds the limit and gives STALE. A negative age, meaning a timestamp in
				// the future, is also treated as stale.
				long age = freshnessTime - playlistLoader.timestamp;
				if (age < 0 || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before onHandleIntent checks for a cancel and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// Fall through to error code
			trialStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			// Fall through to error code
			e.printStackTrace();
			trialStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(trialStatus);
		return playlist;
	}
	
	/**
	 * Reads four string arrays by resource id and gives them to a PlaylistExpander seeded with the
	 * source playlist's id, title, description, folder and image URL. It returns null when the
	 * playlist or the resources are null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id,
						playlist.title);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(
							descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					playlistExpander.description = playlist.description;
					playlistExpander.path = playlist.folder;
					playlistExpander.imageUrl = playlist.imageUrl;
					expandedPlaylist = playlistExpander.expand(files, titles,
						descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"net.mivorio.dev260045.app515450.Radio131282.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"net.mivorio.dev260045.app515450.Radio131282.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
	/**
	 * Reads the saved status rather than the field, so it works from any component that has a
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio131282_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio131282_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio131282_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Replaces the statically shared current playlist.
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio131282_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
}
