/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. onStartCommand
 * sees a cancel intent on the main thread at once, flags the current loader or expander and stops
 * the service, while every intent is still queued for onHandleIntent. Each step writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so the static helpers
 * can read progress from any ContextWrapper. The loaded or expanded playlist sits in a static
 * field that expand and save read, so a load or setCurrentPlaylist call must come before them.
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

public class Radio131239_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_ERROR_ACTION = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Latest step of this instance; broadcastError and the not-loaded reply copy its name into
	 * EXTRA_STATUS, so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so once set, every later load or expand on this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save so that a cancel or onDestroy acts on the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives a destroyed service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;


	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131239_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string here, but not the EXTRA_ keys,
	 * which lack the Radio131239 part.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String storedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(storedStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Radio131239_PlaylistManager() {
		super("Radio131239_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a load or expand already running
		// on the worker sees the cancel flags without waiting behind the queue; the cancel intent
		// still reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancel immediately
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // stops this service
			} // process other actions as normal
		}
		return super.onStartCommand(intent, flags, startId); // queues the intent for onHandleIntent
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent; createLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading returns, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Sends the status loadPlaylist left behind, such as STALE or NOT_FOUND, or still
				// LOADING if the loader failed without throwing.
				if(playlist==null){
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_STATUS, status.name());
					reply.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(reply);
				}
				else if (playlist != null) {
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					reply.putExtra(EXTRA_FILENAME, filename);
					reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(reply);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist model = getCurrentPlaylist();
				if (model == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String modelId = model.id;
				Playlist playlist = null;
				// Resource IDs default to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four arrays must be supplied.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, in which case savePlaylist reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (!cancelled) {
					Resources resources = getResources();
					if(resources!=null){
						// The expander takes id and title from the current model, and the
						// remaining fields are copied over before expand runs.
						expander = new Playlist.PlaylistExpander(model.id, model.title);
						if(expander!=null){
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							expander.description = model.description;
							expander.path = model.folder;
							expander.author = model.author;
							expander.imageUrl = model.imageUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, modelId);
					return;
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, modelId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the model from before expansion, not the expanded
					// playlist.
					AudioService.onPlaylistExpanded(model);
					if (playlist != null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(reply);
					}
					// Runs on the same worker thread after the EXPANDED broadcast, moving the
					// status on to SAVED or ERROR_SAVING.
					if(saveAfterExpanding){
						savePlaylist(playlist, filename);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do. Handled in onStartCommand
			}
		}
	}
    
	/**
	 * Returns a playlist only when loading succeeded and the stored copy is fresh; for example,
	 * with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge, the status
	 * becomes STALE and null is returned. A timestamp in the future gives a negative age, which is
	 * also treated as stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist p = null;
    	loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()){
					long created = loader.timestamp;
					long age = now - created;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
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
		return p;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the shared field, so a cancel or
	 * onDestroy then sees the saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader==null){
				// should never happen
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(reply);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}

	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String modelId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR_ACTION);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null){
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if(modelId!=null){
			reply.putExtra(EXTRA_PLAYLIST_ID, modelId);
		}
		broadcaster.sendBroadcast(reply);
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}

	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
