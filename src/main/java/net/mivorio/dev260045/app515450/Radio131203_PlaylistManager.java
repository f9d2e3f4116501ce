/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action:
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and expansion builds a new list
 * with a Playlist.PlaylistExpander from four string-array resources. The playlist in use sits in a
 * static field that successful load and expand broadcasts replace. Each step's PlaylistStatus is
 * held in a field and also persisted to shared preferences, so other components can query it
 * through the static helpers. Cancel requests arrive through onStartCommand on the main thread and
 * reach the worker through volatile fields.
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

public class Radio131203_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status; getStatus reads the same file, so
     * writer and readers must use this one name.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131203.PlaylistManager";
    /**
     * Common prefix of all action strings; the extra keys below use a different, fixed prefix
     * instead.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131203.PlaylistManager.";
    }

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD 	= getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE 	= getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND= getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL 	= getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String ACTION_PLAYLIST_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED 	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED 	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR 	= getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys shared by request intents and outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant name.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID= "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 3,600,000 ms = 86,400,000 ms, one day; the product fits in an int before widening to
     * long. Used when a load request carries no max-age extra.
     */
    public static final long	DEFAULT_MAX_AGE = 24*3600000;

    private static final String KEY_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the running request, kept in fields so a cancel on the main thread
     * can reach them; savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and checked by the worker after loading or
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Playlist in use, shared statically; replaced by broadcastPlaylist and
     * broadcastPlaylistExpanded, and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio131203_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio131203_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast helper can use it; onHandleIntent only runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while status is SAVING, so a save in progress is not marked
        // cancelled; otherwise a pending or running loader is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAge);
                	// Cancellation wins over any result: even a loaded playlist is dropped and
                	// reported as CANCELLED_LOADING through an error broadcast.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                        // Notify about the new content
	                	broadcastPlaylist(filename, playlist);
                	}
                	else {
                        // No playlist and no cancel: the status left by loadPlaylist (STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed)
                        // tells receivers why.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                // Expansion needs a current playlist from an earlier load; without one it fails
                // with neither filename nor id in the error.
                final Playlist playlist1 = getCurrentPlaylist();
                if (playlist1 != null) {
                    playlistId = playlist1.id;
                    Playlist newPlaylist = null;
                    // Resource ids default to 0 when absent; all four must name string arrays,
                    // since getStringArray throws Resources.NotFoundException for an unknown id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set to true and a filename;
                    // savePlaylist later turns a null filename into ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (!cancelled && playlist1 != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a cancel arriving
                            // meanwhile can call cancel on it.
                            expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // Carry the playlist-wide attributes over to the expanded playlist
                                currentExpander.author = playlist1.author;
                                currentExpander.imageUrl = playlist1.imageUrl;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                currentExpander.path = playlist1.folder;
                                newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over a built playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist, because
                        // broadcastPlaylistExpanded only swaps in the new one afterwards.
                        AudioService.onPlaylistExpanded(playlist1);
                        broadcastPlaylistExpanded(newPlaylist);
                        // Saving afterwards moves status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, so the persisted status ends as the save result.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not after queued requests, so a cancel
        // can reach a running load or expand.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks for a pending or
            // running loader and expander.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio131203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so a load started this way accepts a
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so a cancel from the main thread can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began, not from when it ended.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                	return null;
                }
                else {
                    // Example with the default max age: a timestamp 90,000,000 ms before start
                    // gives an age of 90,000,000 > 86,400,000, so the result is STALE; a timestamp
                    // after start gives a negative age, also STALE.
                    final long age = start - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
	                    final Playlist playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
	                    return playlist;
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
            	// A missing file is reported as NOT_FOUND, not ERROR_LOADING; this catch must stay
            	// first because FileNotFoundException is an IOException.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename are rejected before any loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader wraps the playlist and goes into the shared field, where onDestroy skips
        	// it while status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
		        try {
					// SAVED and its broadcast only follow a save that did not throw.
					loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
		        catch (IOException ioe) {
					ioe.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
				}
            }
        }
    }

    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced before receivers are told, so a receiver
            // calling getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason, so callers call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously on the worker thread, so the persisted value is in place
        // before the broadcast that follows.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component even when this service is not
     * running; it returns UNKNOWN when nothing was stored. The stored text must be a
     * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Test if isn't yet expanded
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Test if is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Only reflects the last persisted step; a finished or failed step counts as neither.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Test if is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
