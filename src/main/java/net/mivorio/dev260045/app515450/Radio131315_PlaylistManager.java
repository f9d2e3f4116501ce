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
 * An {@link IntentService} subclass to carry out playlist management (e.g.
 * loading, saving and expanding) on a background thread.
 */
public class Radio131315_PlaylistManager extends IntentService {

	/**
	 * Static instance of the last <code>Playlist</code> to be loaded or
	 * expanded at run time. Will be <code>null</code> if no
	 * <code>Playlist</code> has been successfully loaded at run-time, either
	 * since the application was restarted or since the last time the
	 * <code>Playlist</code> was explicitly set to null with a call to
	 * <code>setCurrentPlaylist</code>.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The status of the current playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The object used to load and save playlists.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The object used to expand playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Flag indicating that the playlist manager has been cancelled and it
	 * should stop as soon as it goes back to running on this service.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Sends local broadcasts of playlist events.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * @return Action prefix to be used for all actions supported by this
	 *         service.
	 */
	public static String getActionPrefix() {
		// The prefix ends with a dot. readStatus and setStatus cut it at the last dot to name the
		// shared preferences file, so both must derive the name the same way. For example,
		// "...Radio131315.PlaylistManager." gives "...Radio131315.PlaylistManager".
		return "net.mivorio.dev260045.app515450.Radio131315.PlaylistManager.";
	}

	/**
	 * Creates an intent which loads a playlist from the specified file,
	 * ignoring the age of the playlist.
	 *
	 * @param context The context in which the intent will be utilised.
	 * @param fileName    The name of the file to load the playlist from.
	 * @return the generated intent.
	 */
	static Intent createLoadIntent(Context context,
								   String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio131315_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the age check in loadPlaylist. If this extra were left out,
		// onHandleIntent would fall back to one day.
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Gets the status of the last playlist management operation performed.
	 * 
	 * @param context
	 *            The calling context.
	 * @return A <code>PlaylistStatus</code> indicating the status of the last
	 *         playlist management operation performed. Will be
	 *         <code>PlaylistStatus.UNKNOWN</code> if no status has been
	 *         stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// This must be the same preferences name that setStatus writes to. Otherwise this method
		// reads a file that is never written and returns UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().lastIndexOf(".")),
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, as setStatus writes it.
			// valueOf throws IllegalArgumentException for any other string.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename
	 *            The name of the file to load the playlist from.
	 * @param maxAgeMillisecs
	 *            The maximum age of a <code>Playlist</code> in milliseconds. If
	 *            the playlist is older than this, or its timestamp lies in the
	 *            future, the <code>Playlist</code> will not be returned from
	 *            this method and the status will be set to
	 *            <code>PlaylistStatus.STALE</code>. Specifying zero or less
	 *            will ignore the age of the <code>Playlist</code>.
	 * @return The loaded <code>Playlist</code> or <code>null</code> if it was
	 *         unable to load the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Set the file details in the loader
				long startTimeUtc = System.currentTimeMillis();
				// timestampMillis is read only after open has run. A missing file raises
				// FileNotFoundException here, before any age check.
				loader.load(this, filename);

				// If the loader is cancelled or has failed without an exception, no status is set
				// here, so it stays LOADING from onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check the playlist is not too old
					long playlistAgeMillisecs = (startTimeUtc - loader.timestamp);

					// A negative age, meaning the timestamp lies in the future, counts as stale.
					// For example, with the default maximum of 86400000, an age of 90000000 is
					// STALE, an age of -5 is STALE, and an age of 3600000 loads.
					if (maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {

						// FRESH is set only after read returns. If read throws IOException, result
						// stays null and the status becomes ERROR_LOADING.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Broadcasts an event indicating that the an error has occurred either
	 * loading or saving the specified <code>filename </code> or an error has
	 * occurred expanding <code>Playlist </code> with the specified
	 * <code>playlistId</code>
	 * 
	 * @param filename
	 *            The name of the file which could not be loaded or saved.
	 *            <code>null</code> if no file was involved.
	 * @param playlistId
	 *            The ID of the playlist which could not be expanded.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The extra carries the status field as it is now, so callers must call setStatus before
		// broadcasting.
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
	 * Allows the static reference to the current playlist held by this class to
	 * be explicitly set.
	 * 
	 * @param playlist
	 *            The playlist to be returned by subsequent calls to
	 *            <code>getCurrentPlaylist</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips the save. The method then falls
		// through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// This return skips the error path below. Only an IOException or a failed
				// precondition reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Save the specified status to the shared preferences store so it can be
	 * retrieved later.
	 * 
	 * @param status
	 *            The status to save.
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is updated first so that broadcasts sent on this thread report the new status.
		// The preference copy lets readStatus see it without this instance.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().lastIndexOf(".")),
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}

		}
	}

	/**
	 * Gets a reference to the playlist most recently loaded or expanded by
	 * this service, or set with <code>setCurrentPlaylist</code>.
	 * 
	 * @return a reference to the current playlist or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines if a <code>Playlist</code> is currently being expanded.
	 * 
	 * @param context
	 *            The calling context.
	 * @return <code>true </code> if a playlist is currently being expanded,
	 *         otherwise <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a <code>Playlist</code> is currently being loaded or
	 * expanded.
	 * 
	 * @param context
	 *            The calling context.
	 * @return <code>true </code> if a playlist is currently being loaded or
	 *         expanded, otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a <code>Playlist</code> is currently being saved or
	 * expanded.
	 *
	 * @param context
	 *            The calling context.
	 * @return <code>true </code> if a playlist is currently being saved or
	 *         expanded, otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an empty and uninitialised instance.
	 */
	public Radio131315_PlaylistManager() {
		// Just give the intent service a name (used for debugging).
		super("Radio131315_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, before any onHandleIntent call uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any running task
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// While the status is SAVING, the loader is left running. Only a pending or running
			// load is cancelled here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Handle loading of existing playlists from a local file
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMilliseconds = intent
						.getLongExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);

					// Cancellation is checked after the load. A cancel during the load reports
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
					// unchanged.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// If no errors occurred
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist as a static field so it can be
							// returned to a later call
							currentPlaylist = playlist;

							broadcastIntent
									.putExtra(
											"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
											filename);

							broadcastIntent
									.putExtra(
											"net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// if the loader failed without throwing.
							broadcastIntent
									.putExtra(
											"net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
											filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Handle expanding of playlists
				setStatus(PlaylistStatus.EXPANDING);

				// First get the playlist to expand
				Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = unexpandedPlaylist.id;

				// All four array resource IDs must be supplied. The default of 0 is not a valid
				// resource ID.
				int filesArrayId = intent
						.getIntExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesArrayId = intent
						.getIntExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsArrayId = intent
						.getIntExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesArrayId = intent
						.getIntExtra(
								"net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename = intent
						.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so saveAfterExpanding can be true.
				// savePlaylist then reports ERROR_SAVING for the null filename.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									"net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				Playlist expandedPlaylist = null;

				if (!cancelled) {

					if (unexpandedPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {

							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);

							if (expander != null) {

								String[] filesArray = resources
										.getStringArray(filesArrayId);

								String[] titlesArray = resources
										.getStringArray(titlesArrayId);

								String[] descriptionsArray = resources
										.getStringArray(descriptionsArrayId);

								String[] trackTypesArray = resources
										.getStringArray(trackTypesArrayId);

								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								// The asset folder goes with the list, so its asset tracks still
								// play after expanding.
								expander.path = unexpandedPlaylist.folder;

								expandedPlaylist = expander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray).build();
							}
						}
					}

				}

				// This is checked before the result is used, so an expansion cancelled through
				// onStartCommand or onDestroy never replaces currentPlaylist.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the unexpanded playlist, and before currentPlaylist is
					// swapped.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Later SAVE and EXPAND actions act on the expanded playlist.
						currentPlaylist = expandedPlaylist;

						broadcastIntent
								.putExtra(
										"net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Handle saving of playlists to a local file.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");

				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * IntentService handles queued intents one at a time on a worker thread. A CANCEL handled
	 * there would run only after the current work, so it is acted on here on the main thread. The
	 * super call still queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Deal with the cancel here on the main thread
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

			// Tell the worker thread running onHandleIntent to stop
			cancelled = true;

			// Cancel any running task
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any pending or running
			// expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
