/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * memory and in SharedPreferences, so the static query methods can read the state from any
 * ContextWrapper without a service instance. A loaded or expanded playlist goes into the static
 * currentPlaylist: EXPAND reads its source from there and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

/**
 * Loads, expands and saves playlists in the background and broadcasts the results locally.
 */
public class Radio131260_PlaylistManager extends IntentService {
	// Intent actions
	public static String getActionPrefix() {
		// Every action and broadcast name is this prefix plus a suffix, so receivers must build
		// their filters from the same prefix.
		return "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Intent extra parameters (in)
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";      // string array res for audio file names
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";    // string array res for audio item titles
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    // string array res for audio item descriptions
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";    // string array res for audio item types
	// Intent extra parameters (out)
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status lives in this preferences file rather than only in a field, so getStatus works after
	 * the service instance is gone.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses the same fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so the playlist outlives a single service run and is shared with getPlaylist
	 * and setPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;

	public Radio131260_PlaylistManager() {
		super("Radio131260_PlaylistManager");
	}

	/**
	 * Creates an intent for the LOAD PLAYLIST action that accepts the playlist file
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131260_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 explicitly matters, because without this extra onHandleIntent falls back to
		// one day (1000 * 60 * 60 * 24 = 86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The stored string must name a PlaylistStatus constant for valueOf to parse it, which
	 * setStatus ensures by writing status.name(). An absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the saver created in savePlaylist, so it is left to
		// finish. Otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast may then carry no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// did load is discarded and currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is set before sending, so receivers that call getPlaylist
							// on this broadcast see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays LOADING if the loader reported cancelled or
						// failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The source is read once into a local, so a concurrent setPlaylist cannot swap it
				// out partway through the expansion.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					// The caller must supply all four array ids, because 0 is not a valid resource
					// id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is non-empty. A
					// null filename passes this check but is then rejected in savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (!cancelled) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								// copy the source playlist's settings
								playlistExpander.path = srcPlaylist.folder;
								// expand playlist
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// As with loading, cancellation is checked after expand returns, and a
					// finished expansion is then thrown away.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// AudioService is told about the source playlist, and only afterwards is
						// currentPlaylist replaced by the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						// tell AudioService to add to existing player or recreate
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (playlist != null) {
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// return expanded playlist
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							// save new playlist
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds. If it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; in every other case it returns null, having set the matching status. The loader is
	 * stored in the field so that CANCEL and onDestroy can reach it mid-load.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long callTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// load cancelled or failed
				}
				else {
					// check file age
					long fileAge = callTime - playlistLoader.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp two hours before
					// callTime, fileAge is 7,200,000, which gives FRESH. A timestamp later than
					// callTime makes fileAge negative, which gives STALE unless maxAge is 0 or
					// less.
					if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any rejection ends in ERROR_SAVING plus an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException from save. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The saver goes into playlistLoader so that onDestroy, seeing SAVING, leaves it
				// alone instead of cancelling it.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						// broadcast playlist saved
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// status persistence
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, while the preference feeds the static queries. commit
		// writes synchronously on the calling thread before returning.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra carries the reason. The filename and id are added only when non-null,
		// so receivers must allow for either one being missing.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// an earlier request is still running. The cancelled flag is never reset for this
		// instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the expander again if it is still pending
			// or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
