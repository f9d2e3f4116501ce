/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the volatile status field and under "STATUS" in a private SharedPreferences file, so other
 * components can poll it through the static getStatus helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read; a LOAD or setCurrentPlaylist
 * must come before them. CANCEL is acted on in onStartCommand on the main thread, by setting flags
 * that the worker checks after its current step.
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

public class Radio131246_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status; getPrefix returns it with a
	 * trailing dot.
	 */
	private static String PREF_NAME = "net.mivorio.dev260045.app515450.Radio131246.PlaylistManager";

	private LocalBroadcastManager broadcaster;

    /**
     * Hold the latest job's worker objects so that onStartCommand and onDestroy, on the main
     * thread, can cancel them; volatile so the worker thread's assignments are visible there.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; set by successful LOAD and EXPAND, read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Only ever set to true, so once CANCEL arrives every later intent handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	public static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
		"net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist marks STALE only when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREF_NAME + ".";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf accepts the stored text because setStatus
	 * only ever writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns null unless the file loads and is fresh; STALE, NOT_FOUND or ERROR_LOADING explain
	 * the null, while a cancelled or failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loaded_age = now - loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
                    // 90000000 > maxAge, so STALE; a timestamp in the future (negative age) also
                    // counts as stale.
                    boolean tooOld = maxAge > 0 && (loaded_age < 0 || loaded_age > maxAge);
                    if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist.
						AudioService.onPlaylistLoaded(playlist);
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
	 * Null playlist, null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a cancel or onDestroy during the save sees this saver;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Builds a new playlist from four string-array resources read by id, using the original's id,
	 * title and folder; returns null without reading them if a cancel has already arrived.
	 */
	private Playlist expandPlaylist(Playlist original, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist playlist = null;
		if (!cancelled) {
			Resources resources = getResources();
			if (resources != null) {
                expander = new Playlist.PlaylistExpander(original.id, original.title);
				if (expander != null) {
					String[] files = resources.getStringArray(filesId);
					String[] titles = resources.getStringArray(titlesId);
					String[] descriptions = resources.getStringArray(descriptionsId);
					String[] trackTypes = resources.getStringArray(trackTypesId);
					Playlist.PlaylistExpander currentExpander = expander;
					currentExpander.path = original.folder;
                    playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return playlist;
	}

	/**
	 * The field is set first so broadcastError reads the new value; commit writes synchronously,
	 * so getStatus from elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		Context context = this;
		status = newStatus;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn why the job failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Radio131246_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio131246_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = this;
		// onCreate runs before any onHandleIntent, so broadcaster is ready for every job.
		broadcaster = LocalBroadcastManager.getInstance(context);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onHandleIntent runs intents serially, and a cancel queued
		// behind a running load would only be seen after the load finished.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// a loader that is saving is left to finish
			if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Results are broadcast through the LocalBroadcastManager, so only this app receives them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms, 24 hours; createLoadIntent passes
				// 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A result counts only if no cancel flag is set on the service, loader or
					// expander; otherwise CANCELLED_LOADING replaces whatever status the load set.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
						} else {
                            // EXTRA_STATUS tells receivers the reason: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Reads the static once, so the whole job works from the same original.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = original.id;

                    Playlist playlist = null;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    playlist = expandPlaylist(original, filesId, titlesId, descriptionsId, trackTypesId);

                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // and before any save.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

}
