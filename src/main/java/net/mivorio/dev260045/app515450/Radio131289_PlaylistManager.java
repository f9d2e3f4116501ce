/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * queued intent at a time, chosen by the LOAD, EXPAND or SAVE action suffix. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can read progress through readStatus and its helpers without binding. Results go out as local
 * broadcasts that carry FILENAME, PLAYLIST_ID or STATUS extras. A successful load or expand
 * replaces the static current playlist that getCurrentPlaylist returns. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker checks
 * after each long step.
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

public class Radio131289_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.";
	private static final String EXTRA_BASE = "net.mivorio.dev260045.app515450.PlaylistManager.";
	/**
	 * The preferences file name is ACTION_BASE with its trailing dot removed.
	 */
	private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so each path sets it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared across the package
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These hold the most recent loader and expander so that onStartCommand and onDestroy can flag
	 * the work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio131289_PlaylistManager() {
		super("Radio131289_PlaylistManager");
	}
	
	/**
	 * Receivers build broadcast action names from this prefix, for example the prefix plus
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call in this process made after setStatus
		// returns sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Missing preferences or a missing key give UNKNOWN; a stored value is turned back with
	 * valueOf, so it has to be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				pls = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pls;
	}
	

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return (state == PlaylistStatus.LOADING
                || state == PlaylistStatus.EXPANDING);
    }
	
	static boolean isExpanding(final android.content.ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatus(contextWrapper);
		return (state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatus(contextWrapper);
		return (state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left unflagged, so the file being written is
		// not marked cancelled; an expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread for each queued intent in turn; CANCEL
		// intents also arrive here but match no branch.
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_BASE + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_BASE + "extra.FILENAME");
				// Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_BASE + "extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns because a CANCEL on the main thread can flag
					// the loader, or an expander left from an earlier EXPAND, while loadPlaylist
					// runs.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and it goes out as the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_BASE + "extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current one before receivers are
						// told its id.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} 
				}
				
			} else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String broadcastError = null;
				boolean broadcastNow = false;
				boolean saveAfter = false;
				Playlist playlist = null;
				// Expansion works on whatever playlist the last load or expand stored; with none,
				// it ends at once as ERROR_EXPANDING.
				Playlist temp = getCurrentPlaylist();
				if (temp == null) {
					broadcastError = null;
					broadcastNow = true;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				} else {
					// Callers must supply all four string-array resource ids, since each one is
					// passed to getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_BASE + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_BASE + "extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra(EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(EXTRA_BASE + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_BASE + "extra.FILENAME");
					// Only an empty filename forces saveAfter off; a null filename still takes the
					// extra, and savePlaylist then answers it with ERROR_SAVING.
					saveAfter = !"".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING", false) : false; 

					if (temp == null) {
						broadcastError = null;
						broadcastNow = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					} else if (!cancelled) {
						Resources res  = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title and
							// copies its description, author and image URL, so the built list
							// keeps that metadata.
							playlistExpander = new Playlist.PlaylistExpander(temp.id, temp.title);

							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = temp.description;
								expander.author = temp.author;
								expander.imageUrl = temp.imageUrl;
								// The asset folder goes with the list, so its asset tracks still play.
								expander.path = temp.folder;
								playlist = expander.expand(files, titles, descrs, types).build();
							}						
						}
					}
					
					// Checked after building because onStartCommand can cancel the expander while
					// expand runs.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						broadcastError = null;
						broadcastNow = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (playlist == null) {
						broadcastError = null;
						broadcastNow = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist temp here; the built playlist
						// becomes current only when the broadcast below is sent.
						AudioService.onPlaylistExpanded(temp);
					}
				}
				
				if (broadcastNow) {
					// Error and cancel paths send ERROR with the status just set and the source
					// playlist's id; no FILENAME extra is added because null is passed.
					broadcastError(broadcastError, temp != null ? temp.id : null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				// Saving runs after PLAYLIST_EXPANDED is sent, so receivers learn of the expansion
				// before the status moves to SAVING and then SAVED or ERROR_SAVING.
				if (!broadcastNow && playlist != null && saveAfter) {
					savePlaylist(playlist, intent.getStringExtra(EXTRA_BASE + "extra.FILENAME"));
				}
			} else if ((ACTION_BASE + "action.SAVE").equals(action)) {
				// Saves the shared current playlist; savePlaylist reports ERROR_SAVING if there is
				// none or if the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_BASE + "extra.FILENAME"));
			}
		}
	}
	
	/**
	 * Sends broadcast.ERROR with the current status name; the filename and playlist id extras are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_BASE + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A MAX_AGE of 0 disables the staleness test, because loadPlaylist applies maxAge only
		// when it is above 0.
		Intent intent = new Intent(ACTION_BASE + "action.LOAD", null, context, Radio131289_PlaylistManager.class);
		intent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_BASE + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread, before super queues the intent, so it
			// reaches work that onHandleIntent is already running; the loader is flagged through
			// its state field and the expander through cancel.
			if ((ACTION_BASE + "action.CANCEL").equals(action)) {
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
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before loading so that a concurrent CANCEL or onDestroy can flag
		// this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is read before load, so time spent loading is not counted; with maxAge
				// 86400000 and a timestamp 90000000 ms before now, age 90000000 exceeds maxAge,
				// giving STALE and a null playlist.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is kept apart from ERROR_LOADING because FileNotFoundException, a
				// subclass of IOException, is caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a CANCEL during the save flags this saving loader, while
			// onDestroy leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			
		} 
	}
	
	/**
	 * Replaces the playlist that every caller of getCurrentPlaylist sees; this class calls it on
	 * the worker thread after a load or an expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
