/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It keeps the resulting playlist in a static field shared with the rest of the app and
 * reports each outcome through local broadcasts. Load, expand and save each record a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can read progress from any context. Loading can reject a playlist older than a given age.
 * Expanding builds a new playlist on top of the current one from four string-array resources and
 * can save it afterwards. A cancel request is caught on the main thread in onStartCommand while
 * the worker may still be busy.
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

public class Radio131296_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared by every instance and by the static accessors. It is replaced only by
	 * setCurrentPlaylist or a successful load or expand, and it is the input of expand and save.
	 */
	private static Playlist currentPlaylist;

	public static final String PLAYLIST_LOADED
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR
		= "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID
		= "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Radio131296_PlaylistManager() {
		super("Radio131296_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting any age; an intent lacking this
	 * extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPlaylistPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.";
	}

	/**
	 * Returns null when the loader was cancelled or failed, the playlist is too old, or reading
	 * threw, leaving the reason in status: NOT_FOUND, ERROR_LOADING, STALE, or still LOADING after
	 * a silent failure or cancel.
	 */
	private Playlist loadPlaylist(String filename,
	                              long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return newPlaylist;
				}

				// A max age of zero or less accepts a playlist of any age
				long playlistAgeMilliSecs = timeNow - loader.timestamp;
				if (maxAgeMilliSecs > 0L &&
					(playlistAgeMilliSecs < 0L ||
					 playlistAgeMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}

				// AudioService hears of the playlist here, before onHandleIntent stores it and
				// broadcasts PLAYLIST_LOADED.
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * The stored string goes through valueOf, so it must be a PlaylistStatus constant name; a
	 * missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"net.mivorio.dev260045.app515450.Radio131296.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an ERROR broadcast.
	 * Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null ||
			playlistFilename == null ||
			"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before the loader field is replaced, and onDestroy leaves the loader alone
		// while status is SAVING, so this write is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, playlistFilename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"net.mivorio.dev260045.app515450.Radio131296.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus expandingStatus = readStatus(context);
		return (expandingStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other two helpers, this compares only the last persisted status and not the field
	 * of a running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadingOrExpandingStatus = readStatus(context);
		return (loadingOrExpandingStatus == PlaylistStatus.LOADING ||
			loadingOrExpandingStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savingOrExpandingStatus = readStatus(context);
		return (savingOrExpandingStatus == PlaylistStatus.SAVING ||
			savingOrExpandingStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome in onHandleIntent and savePlaylist is sent through this broadcaster, so it
		// must exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any load or expansion still in progress; a running save is left alone
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

		String currentPlaylistFilename;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			currentPlaylistFilename = intent
				.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs    = intent
				.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);


			// A null or empty filename ends the request with ERROR_LOADING before any loader is
			// created.
			if (currentPlaylistFilename == null ||
				"".equals(currentPlaylistFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(currentPlaylistFilename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(currentPlaylistFilename,
				maxAgeMilliSecs);

			// A cancel wins over any result: even a playlist already loaded is neither stored nor
			// broadcast, and CANCELLED_LOADING is reported.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(currentPlaylistFilename, null);
			}
			else if (newPlaylist == null) {
				// Carries the status loadPlaylist left behind, so receivers can tell a stale
				// playlist from a missing or unreadable file.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME,
					currentPlaylistFilename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else {
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast, so receivers calling getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = newPlaylist;

					broadcastIntent.putExtra(EXTRA_FILENAME,
						currentPlaylistFilename);

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						newPlaylist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist   = null;

			// With no current playlist, expansion ends at once with ERROR_EXPANDING and an ERROR
			// broadcast without ids.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId        = playlist.id;
				int    filesResId        = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int    titlesResId       = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int    descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int    trackTypesResId   = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename  = intent
					.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes the empty-string check, and savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(playlistFilename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (!cancelled) {
					Resources res = getResources();
					if (res != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						// Kept in the field before expand runs, so a cancel or onDestroy on the
						// main thread can stop it midway.
						expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
						if (expander != null) {
							files        = res
								.getStringArray(filesResId);
							titles       = res
								.getStringArray(titlesResId);
							descriptions = res
								.getStringArray(descriptionsResId);
							trackTypes   = res
								.getStringArray(trackTypesResId);

							// Carries the original playlist's author, image, description and
							// link over to the expanded one, and its asset folder, so its asset
							// tracks still play after expanding.
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.path = playlist.folder;
							expander.link = playlist.link;

							newPlaylist = expander.expand(files,
								titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel discards any built playlist and reports CANCELLED_EXPANDING with the
				// original playlist id.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before PLAYLIST_EXPANDED is sent, and the save below runs only
						// afterwards, so its outcome broadcast follows the expanded one.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, playlistFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this request is handled, not when it was
			// sent.
			setStatus(PlaylistStatus.SAVING);

			currentPlaylistFilename = intent
				.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, currentPlaylistFilename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still being handled. The cancel intent then still reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
