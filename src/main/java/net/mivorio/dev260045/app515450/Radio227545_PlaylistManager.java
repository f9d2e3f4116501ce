/*
 * Loads, expands and saves playlists on a worker thread, one queued request at a time, and reports
 * each outcome through local broadcasts. LOAD stores its result in the static currentPlaylist.
 * EXPAND reads that playlist and replaces it with a larger one, and SAVE writes it out. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * status helpers can check progress from any context. CANCEL skips the queue in onStartCommand and
 * flags the active loader or expander, and the worker then reports a CANCELLED status instead of a
 * result.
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

public class Radio227545_PlaylistManager extends IntentService {
	 
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent sets
	 * them on the worker thread; each holds only the most recently created loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this instance, so once it is set every later LOAD or
	 * EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Sent as the STATUS extra in error and not-loaded broadcasts; setStatus keeps the persisted
	 * copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String NS = "net.mivorio.dev260045.app515450.";  
	public interface	PlaylistErrorBroadcast {
		public static final String ERROR = getPrefix() + "broadcast.ERROR";
	}
	public interface	PlaylistLoadedBroadcasts {
		public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	}
	public interface	PlaylistExpandedBroadcasts {
		public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	}
	public interface	PlaylistSavedBroadcasts {
		public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	}
	public static interface	PlaylistActions { 
		public static final String LOAD = getPrefix() + "action.LOAD";
		public static final String EXPAND = getPrefix() + "action.EXPAND";
		public static final String SAVE = getPrefix() + "action.SAVE";
		public static final String CANCEL = getPrefix() + "action.CANCEL";
	}
	/**
	 * Extras use NS plus "PlaylistManager.extra." while actions and broadcasts use getPrefix(), so
	 * LOAD is net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.action.LOAD but FILENAME
	 * is net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME.
	 */
	public static interface	PlaylistExtras { 
		public static final String FILES_RES_ID = NS + "PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = NS + "PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = NS + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = NS + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String FILENAME = NS + "PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = NS + "PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS = NS + "PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = NS + "PlaylistManager.extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING= NS + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Preference file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String MANAGER_PREFS = NS + "Radio227545.PlaylistManager"; 
	
	/** Prefix of the actions and broadcasts handled by this service. */
	public static String getPrefix() {
		return NS + "Radio227545.PlaylistManager.";
	}
	
	public Radio227545_PlaylistManager() {
		super("Radio227545_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);  
	}
	      
	/**	Handles CANCEL right away instead of queuing it behind the running work */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistActions.CANCEL.equals(action)) {
				cancelled = true;
				// The loader is stopped by setting its state directly, while the expander has
				// cancel(); either may be null if no work of that kind has started.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued, so a queued CANCEL later
		// reaches onHandleIntent, where its branch is empty.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistActions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistExtras.FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; a value of 0 or
				// less, as createLoadIntent sends, accepts a file of any age.
				long maxAgeMillisecs = intent.getLongExtra(PlaylistExtras.MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked before the result so that a cancel during loading reports
				// CANCELLED_LOADING even if a playlist was returned.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PlaylistLoadedBroadcasts.PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so that a receiver calling getCurrentPlaylist
						// already sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PlaylistExtras.FILENAME, filename);
						broadcastIntent.putExtra(PlaylistExtras.PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistLoadedBroadcasts.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded, for example STALE when the file
					// was older than the limit or NOT_FOUND when it did not exist.
					broadcastIntent.putExtra(PlaylistExtras.STATUS, status.name());
					broadcastIntent.putExtra(PlaylistExtras.FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (PlaylistActions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local named status holds the playlist to expand, not a PlaylistStatus, and
				// it hides the field of that name within this branch.
				Playlist status = currentPlaylist;
				if (status != null) {
					String id = status.id;
					// Each array id defaults to 0 when its extra is missing, so callers must pass
					// all four ids for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(PlaylistExtras.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PlaylistExtras.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PlaylistExtras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PlaylistExtras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PlaylistExtras.FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistExtras.SAVE_AFTER_EXPANDING, false);
					
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(status.id, status.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits author, image, description and link
								// from the current one, and its asset folder, so its asset tracks
								// still play after expanding.
								expander.author = status.author;
								expander.imageUrl = status.imageUrl;
								expander.description = status.description;
								expander.link = status.link;
								expander.path = status.folder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					// A cancel, before or during expanding, wins over any result.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(status);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PlaylistExpandedBroadcasts.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and the save that may
							// follow both use the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PlaylistExtras.PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Reached when no playlist has been loaded or set yet, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (PlaylistActions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever LOAD, EXPAND or setCurrentPlaylist stored last; a null
				// playlist leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(PlaylistExtras.FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (PlaylistActions.CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared by SAVE and by EXPAND with saving; it sets SAVING again because the EXPAND path
	 * arrives with status EXPANDED, and SAVING is what makes onDestroy leave the save running.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Keeping the new loader in the field lets a CANCEL from onStartCommand reach the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PlaylistSavedBroadcasts.PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PlaylistExtras.FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}

	/**
	 * Each error broadcast carries the current status name so receivers can tell which step failed
	 * and why; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistErrorBroadcast.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PlaylistExtras.STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PlaylistExtras.FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(PlaylistExtras.PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With now at 100000, a timestamp of 40000 and a limit of 50000, the age is
					// 60000, so the file is STALE and null is returned; a timestamp later than now
					// gives a negative age, which is also STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// Only a fresh playlist is returned and passed to
						// AudioService.onPlaylistLoaded.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING because
				// FileNotFoundException is caught before its superclass IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",  newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, so any component can use them without a reference
	 * to the service, and they report the last value written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// Cancel pending file I/O unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Builds a LOAD intent for this service with a max age of 0, which loadPlaylist treats as no
	 * age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PlaylistActions.LOAD, null, context, Radio227545_PlaylistManager.class);
		intent.putExtra(PlaylistExtras.FILENAME, filename);
		intent.putExtra(PlaylistExtras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
