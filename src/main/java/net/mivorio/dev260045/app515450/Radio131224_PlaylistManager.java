/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one request at a time, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so static
 * helpers such as isLoading can query progress from any component. The loaded or expanded playlist
 * lives in a static field that outlives the service instance, and expand and save requests work on
 * whatever that field holds, so a load or setCurrentPlaylist must come first. Cancel requests are
 * intercepted in onStartCommand on the main thread, which flags the running loader or expander.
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
 * Intent service that loads, expands and saves {@link Playlist} instances in the background and reports the
 * outcome through local broadcasts.
 */
public class Radio131224_PlaylistManager extends IntentService {
    /**
     * Actions and the preference file name are namespaced by the package-qualified prefix;
     * broadcast actions add a further "broadcast." segment.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131224.PlaylistManager";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Outcome actions sent through LocalBroadcastManager; failures use a separate action,
     * BROADCAST_PREFIX plus "ERROR", built in broadcastError, which carries EXTRA_STATUS.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys shared by request intents and result broadcasts: EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID travel in both directions, EXTRA_STATUS only in results.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key under which setStatus stores the enum constant's name inside the PREFS_NAME preferences
     * file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives the service stopping itself between requests; expand and
     * save requests read it instead of carrying a playlist in the intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * nothing resets it within this instance.
     */
    private volatile boolean cancelled;
    /**
     * Handles to the work in progress, replaced on each load, save or expand, so onStartCommand
     * and onDestroy can flag them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create an instance of the IntentService.
     */
    public Radio131224_PlaylistManager() {
        super("Radio131224_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept a
     * playlist of any age, unlike the one-day default onHandleIntent uses when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131224_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by the actions and status broadcasts of this service.
     *
     * @return Returns the prefix shared by the actions and status broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from the given filename, unless it is stale.
     *
     * @param filename Playlist filename to load.
     * @param maxAgeMillis Maximum age of a playlist in milliseconds. If 0 or less, any available playlist is
     *                     acceptable. Otherwise a playlist whose age, measured from its modification time, is
     *                     negative or greater than this value is considered to be "stale" and is not loaded.
     * @return Returns the playlist or null if it is stale, was cancelled or a load failed for some reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before loading starts, so age is measured from the start of
                // the request. Example: now 10,000 ms and loader.timestamp 4,000 give age 6,000;
                // with maxAgeMillis 5,000 the result is STALE and null is returned, with 0 it is
                // FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status the caller set (LOADING) and
                // returns null; onHandleIntent tells cancellation apart by querying the loader
                // again.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // A negative age, from a timestamp later than now, counts as stale whenever a
                    // positive limit is given.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent decides whether to
                        // send PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Returns the status of this manager.
     *
     * @param context Context to use to read preferences.
     * @return Returns the status of this manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet; a stored name matching no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * The current status name lets receivers tell which step failed or was cancelled; filename and
     * playlist id are attached only when the caller knows them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Playlist to set as the "current" one for this app.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // onHandleIntent also replaces this field after a successful load or expansion.
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
     * or empty, or the write throws; PLAYLIST_SAVED is sent only after save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onStartCommand reach it, while
            // onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for onDestroy and the broadcasts; commit then writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the current playlist.
     *
     * @return Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is being expanded in the background.
     *
     * @param context Context to use to read preferences.
     * @return Returns true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects this service's latest step even when
        // no instance is running; EXPANDING also counts for isLoading and isSaving below.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist is loading or expanding in the background.
     *
     * @param context Context to use to read preferences.
     * @return Returns true if a playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist is saving or expanding in the background.
     *
     * @param context Context to use to read preferences.
     * @return Returns true if a playlist is being saved or expanded, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any intent is handled, since onCreate precedes onStartCommand; broadcasts
        // go through it, so they stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is torn down mid-load, the loader is flagged cancelled, but a save in
        // progress is not interrupted this way; an active expander is cancelled regardless of
        // status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
                // Without the extra, a playlist older than 86,400,000 ms (one day) is treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result: even a returned playlist is discarded and
                    // CANCELLED_LOADING is broadcast as an error, although loadPlaylist may
                    // already have set FRESH and notified AudioService.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bintent);
                    } else if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field changes only on success, so a failed load keeps the
                        // previous playlist for later expand or save requests.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bintent);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the later assignment reaches
                // the field through this.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist playlist = null;
                if(currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each absent resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for 0, so all four ids must be supplied.
                    final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // An empty filename forces saveAfter false; a null one lets the flag through,
                    // and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began returns here without creating
                    // an expander.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and title and copies
                            // its description, image URL, author and folder, so the built playlist
                            // keeps that metadata while its entries come from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (expander != null) {
                                files = resources.getStringArray(resFiles);
                                titles = resources.getStringArray(resTitles);
                                descriptions = resources.getStringArray(resDescriptions);
                                trackTypes = resources.getStringArray(resTrackTypes);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.path = currentPlaylist.folder;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a built playlist is dropped if
                    // the expander was cancelled.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static field switches to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bintent);
                        }
                        // The save runs on the same worker thread, moving status from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if(saveAfter)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and itself handles a null current playlist or a
                // missing filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation checks on the loader and
            // expander.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
