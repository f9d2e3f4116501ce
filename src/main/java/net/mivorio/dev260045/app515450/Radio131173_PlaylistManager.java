/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action name under getActionPrefix(), and reports each outcome through local
 * broadcasts under the same prefix. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static status helpers can answer from any Context without a
 * service instance. The last loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE read and other classes can set. A CANCEL intent is acted on in onStartCommand, marking the
 * running loader or expander cancelled while onHandleIntent is busy.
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

public class Radio131173_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and callers; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.";
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a
	 * stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio131173_PlaylistManager.class);
		intent
				.putExtra(
						"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
						fileName);
		intent
				.putExtra(
						"net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return intent;
	}

	public Radio131173_PlaylistManager() {
		super("Radio131173_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when the loader is neither cancelled nor failed and the age
	 * test passes, notifying AudioService in that case. Otherwise it returns null with status set
	 * to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader reports cancel or
	 * failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();

				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// Worked example: with maxAge 86,400,000 (one day), a playlist saved 90,000,000 ms
				// before loadTime is STALE; a timestamp later than loadTime gives a negative age
				// and is also STALE.
				long age = loadTime - loader.timestamp;
				// A non-positive maximum age accepts a stored playlist of any age.
				if (maxAge <= 0
						|| !(age < 0 || age > maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Reads the status persisted by setStatus, defaulting to UNKNOWN when none is stored; a stored
	 * name that is not a PlaylistStatus constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS"))
				status = Enum.valueOf(PlaylistStatus.class, sharedPreferences
						.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field, so setStatus must run before this; a null file name or
	 * playlist id is simply left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent
				.putExtra(
						"net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS",
						status.name());
		if (fileName != null)
			broadcastIntent
					.putExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
							fileName);
		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * storage. On success status goes SAVING then SAVED and PLAYLIST_SAVED carries the file name;
	 * an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the shared field so a CANCEL handled in onStartCommand can mark this save
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent
						.putExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
								fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * and before the static helpers read it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"net.mivorio.dev260045.app515450.Radio131173.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any ContextWrapper;
	 * the value stays whatever was last written, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (loadStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = loadStatus(wrapper);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = loadStatus(wrapper);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled, and an active expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; an intent with any other
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent
					.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to one day (24*60*60*1000 = 86,400,000 ms);
			// createLoadIntent always supplies 0 instead.
			long maxAge = intent
					.getLongExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
							24 * 60 * 60 * 1000);

			Playlist playlist = null;

			if (fileName != null && !"".equals(fileName))
				playlist = loadPlaylist(fileName, maxAge);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Cancellation is checked first, so a playlist that did load is still discarded and
			// reported as CANCELLED_LOADING when CANCEL arrived meanwhile.
			if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					broadcastIntent
							.putExtra(
									"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
									fileName);
					broadcastIntent
							.putExtra(
									"net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Null without cancellation: the STATUS extra tells receivers why, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent
						.putExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS",
								status.name());
				broadcastIntent
						.putExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
								fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			// Expansion works on the static current playlist; with none set it fails at once with
			// ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			Playlist sourcePlaylist = playlist;

			// Each resource id defaults to 0 when its extra is absent; the four arrays are passed
			// to expand side by side.
			int filesResId =
					intent.getIntExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
							0);
			int titlesResId =
					intent.getIntExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsResId =
					intent.getIntExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int trackTypesResId = intent
					.getIntExtra(
							"net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			String fileName =
					intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");

			// Saving after expansion needs the flag set and a file name other than the empty
			// string; a null file name passes this test and savePlaylist then reports
			// ERROR_SAVING.
			boolean save =
					(!"".equals(fileName))
							&& intent
							.getBooleanExtra(
									"net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

			Resources resources = null;

			// A CANCEL already received skips the expansion entirely.
			if (cancelled) {
				playlist = null;
			} else if (playlist != null && (resources = getResources()) != null) {
				this.expander =
						new Playlist.PlaylistExpander(playlist.id,
								playlist.title);

				if (this.expander != null) {

					String[] files = resources.getStringArray(filesResId);
					String[] trackTitles = resources.getStringArray(titlesResId);
					String[] descriptions =
							resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// Copied so the expanded playlist keeps the source's asset folder.
					this.expander.path = playlist.folder;
					playlist = this.expander.expand(files, trackTitles,
							descriptions, trackTypes).build();
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			if (cancelled || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told about the source playlist, while currentPlaylist below
				// becomes the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");

					currentPlaylist = playlist;

					broadcastIntent
							.putExtra(
									"net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save)
					savePlaylist(playlist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Status is set to SAVING here and again inside savePlaylist once its input checks
			// pass.
			setStatus(PlaylistStatus.SAVING);

			String fileName =
					intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");

			savePlaylist(currentPlaylist, fileName);

		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread for every start, before the intent is queued for onHandleIntent,
		// so CANCEL can reach a loader or expander the worker is still running.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Stays true for the rest of this instance's life, so later checks in
				// onHandleIntent report cancellation.
				cancelled = true;
				if (loader != null)
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
