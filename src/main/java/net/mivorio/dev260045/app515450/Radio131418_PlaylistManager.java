/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The action of the incoming intent picks the branch in
 * onHandleIntent. A successful LOAD stores its result in the static currentPlaylist, which EXPAND
 * and SAVE then read, so those two depend on an earlier load or setCurrentPlaylist call. Each
 * stage writes a PlaylistStatus to a field and to private shared preferences, where the static
 * getStatus and is* helpers read it from any context. CANCEL is caught in onStartCommand on the
 * main thread and flips volatile state that the worker checks.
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

public class Radio131418_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE
			+ "action.CANCEL";

	private static final String BROADCAST_BASE = ACTION_BASE
			+ "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE
			+ "ERROR";

	private static final String EXTRA_BASE = "net.mivorio.dev260045.app515450.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 ms, so a LOAD intent without an EXTRA_MAX_AGE extra treats a file older than one
	 * day as stale.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	private static final long DEFAULT_MAX_AGE = MILLISECS_PER_DAY;

	/**
	 * Drops the trailing dot of ACTION_BASE, so the preferences file is named
	 * net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.
	 */
	private static final String PREFERENCES = getActionPrefix()
			.substring(0, getActionPrefix().length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Assigned on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile; savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after each step.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives a single intent and other classes can see it; LOAD and
	 * EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Radio131418_PlaylistManager() {
		super("Radio131418_PlaylistManager");
	}

	/**
	 * An EXTRA_MAX_AGE of 0 turns off the age test in loadPlaylist, so any file that loads is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String playlistSourceName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Radio131418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistSourceName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * The current status travels in EXTRA_STATUS, so one ERROR action can carry ERROR_SAVING,
	 * CANCELLED_LOADING and the other failures; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, fails at once without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy does not cancel it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/**
	 * Only called from worker-thread paths, so the blocking commit() does not stall the main
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than an instance field, so callers need no service
	 * instance; returns UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and also in isSaving, because an EXPAND intent can end with a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel a pending or running load, but never while saving.

		if (status != PlaylistStatus.SAVING) {

			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time; each branch records a starting status first,
	 * so getStatus reports work in progress before any I/O starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		Intent broadcastIntent;

		if (intent != null) {

			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fullPath;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

				// A null or empty filename ends the request with ERROR_LOADING before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				else
					fullPath = filename;

				Playlist playlist = loadPlaylist(fullPath, maxAge);

				// A cancelled loader is reported as cancelled, not as a missing playlist.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {

					// loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING in status, or
					// LOADING if the loader failed, and that value goes with the broadcast so
					// receivers can tell why nothing loaded.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				} else if (playlist != null) {

					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist sees the new list.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;

				// EXPAND works on whatever currentPlaylist holds; with none it fails with
				// ERROR_EXPANDING.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = sourcePlaylist.id;

				// Each extra names a string-array resource, and the four arrays are passed to
				// expand together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the follow-up save; a missing filename with the flag
				// set still reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Skips building when a CANCEL has already arrived, and the check below then
				// reports CANCELLED_EXPANDING.
				if (!cancelled) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The asset folder goes with the list, so its asset tracks still
							// play after expanding.
							expander.path = sourcePlaylist.folder;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is tested before success, so a list finished while a cancel arrived
				// is dropped.
				if (cancelled || (expander != null
						&& expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);

				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {

						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast, so receivers get that event first and
					// then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}

		}
	}

	/**
	 * IntentService queues intents, so a CANCEL handled only in onHandleIntent would wait behind
	 * the job it should stop. Catching it here on the main thread acts on the running loader or
	 * expander at once. The intent is still passed on and reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads, the loader was neither cancelled nor failed,
	 * and the data is young enough; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {

			// Taken before the load, so time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, millisOld is
			// 90,000,000 and the result is STALE; a future timestamp gives a negative age, also
			// STALE; maxAge 0 skips the test.
			final long millisOld = now - loader.timestamp;
			if (maxAge > 0
					&& (millisOld < 0 || millisOld > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

}
