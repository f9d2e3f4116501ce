/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The last playlist that was loaded or expanded is
 * kept in a static field that other code reads and replaces through static accessors. Expand and
 * save both work on that field, so a load or setCurrentPlaylist must come first for them to
 * succeed. Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so the
 * static status helpers can query progress from any context. Cancel requests are handled on the
 * main thread in onStartCommand, and the worker checks the flags once its work returns.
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
 * An {@link android.app.IntentService} subclass for loading playlists.
 */
public class Radio131253_PlaylistManager extends IntentService {
    /**
     * Prefix for the request actions; getActionPrefix exposes it so other code can build or match
     * these action strings.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.extra.";
    /**
     * Preferences file and key that hold the status name; readStatus parses it back with
     * PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131253.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    /**
     * Static, so it outlives each service instance between requests and is shared with other
     * classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader, expander, cancelled and status fields are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio131253_PlaylistManager() {
        super("Radio131253_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
        // accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader field holds the loader that savePlaylist created,
        // so it is not marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see it after the running request finishes. The cancel
            // intent is still passed on to super and queued, but onHandleIntent has no branch for
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before the work starts so isLoadingOrExpanding reports true
                // during the load.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns; a cancelled load is
                    // reported as an error even if a playlist came back, and currentPlaylist is
                    // left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent successIntent=new Intent();
                                successIntent.setAction(ACTION_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME, fileName);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(successIntent);
                            }
                        }
                        else {
                            Intent failIntent=new Intent();
                            failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist, e.g. STALE or NOT_FOUND; if the
                            // loader failed without throwing, no new status was set and this still
                            // carries LOADING.
                            failIntent.putExtra(EXTRA_STATUS, status.name());
                            failIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(failIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty file name, before any loader is created.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the current playlist, so a setCurrentPlaylist call from
                // elsewhere does not change the source in the middle of the expansion.
                final Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String playlistID = pl.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and nothing here
                    // catches it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the extra set to true
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID),
                                        titles = resources.getStringArray(titlesResID),
                                        descriptions = resources.getStringArray(descriptionsResID),
                                        trackTypes = resources.getStringArray(trackTypesResID);
                                expander.author = pl.author;
                                expander.path = pl.folder;
                                expander.imageUrl = pl.imageUrl;
                                // The expanded playlist keeps the id, title, author, asset folder
                                // and image of the playlist it was built from.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build because expander.cancel() may run on the main thread
                    // while expand is working.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed pl, the playlist the expansion was built from,
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(pl);
                        if (playlist != null) {
                            Intent intentPlaylistExpanded=new Intent();
                            intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentPlaylistExpanded);
                        }
                        if (saveAfterExpanding ) {
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                        return;
                    } else {
                        // With cancellation ruled out above, this is reached when getResources
                        // returned null or the build produced no playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist, so the error broadcast carries neither a file name nor
                    // a playlist id.
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker continues and
     * later readStatus calls see it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            String status = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * These helpers read the stored status rather than the field, so static callers can use them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Worked example: with a max age of 86400000 and a loader timestamp 25 hours old, the age is
     * 90000000, so the result is null with status STALE. A timestamp in the future gives a
     * negative age and is also STALE. A max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisecs) {
        Playlist compiledPlaylist = null;
        // Assigned to the field before load so a cancel arriving during the load can set its
        // state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis(),
                        playlistAgeMillisecs;
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistAgeMillisecs = now - loader.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
                        compiledPlaylist = null;
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        compiledPlaylist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that passed the age check.
                        AudioService.onPlaylistLoaded(compiledPlaylist);
                    }
                } else {
                    compiledPlaylist = null;
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return compiledPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to the
        // ERROR_SAVING path below.
        if(playlist != null && (fileName != null) && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one built from the playlist, which onDestroy then
            // leaves alone while the status is SAVING.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent intentPlaylistSaved=new Intent();
                intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
                intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistSaved.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intentPlaylistSaved);
                // Returning here keeps a successful save from reaching the error path below, which
                // an IOException falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intentResult=new Intent();
        intentResult.setAction(ACTION_ERROR);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name; the file name and playlist id are
        // added only when they are not null.
        intentResult.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentResult.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intentResult);
    }

    /**
     * Lets other code install the playlist that later expand and save requests will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
