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

/** Loads/saves Playlists, expands them where necessary, and notifies other objects (such as Activities) of success or failure events associated with these tasks */

public class Radio131411_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.";
    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the current state
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131411.PlaylistManager";

    // Used to load the Playlist from storage
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // The maximum age of a stored Playlist that may still be loaded
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Used to expand the current Playlist with entries from resource arrays
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // For expanding a Playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Used to save an instance of the Playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // For cancelling any operation in progress
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast when a saved Playlist is successfully loaded
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // Broadcast when a saved Playlist is not loaded
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast when an error occurs during any operation
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Broadcast when a Playlist is successfully saved
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Broadcast when a Playlist is successfully expanded
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Used to read/write the current state of this PlaylistManager from/to SharedPreferences
    private static final String status_key = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }
    // The most recent Playlist that has been successfully loaded or expanded
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * status, fileStore, expander and cancelled are volatile because onHandleIntent runs on the
     * IntentService worker thread, while onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Used to read/write the Playlist from/to storage
    private volatile Playlist.PlaylistLoader fileStore;
    // Used to add the resource array entries to the Playlist contents
    private volatile Playlist.PlaylistExpander expander;
    // True once a cancel request for a load, expand or save has been received
    private volatile boolean cancelled;

    /** Build the per-file loading Intent */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit component intent with no data URI, so it can only start this service.
        Intent i = new Intent(ACTION_LOAD, null, context, Radio131411_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Without this extra, the load handler uses
        // 86400000 ms, which is 24 hours.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * IntentService needs a public no-argument constructor. The name passed to super names its
     * worker thread.
     */
    public Radio131411_PlaylistManager() {
        super("Radio131411_PlaylistManager");
    }

    /** Load a playlist from storage */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        // Returns null on cancel, read failure, stale data, a missing file or an IO error. On
        // cancel or read failure the status is not changed here, so it stays LOADING.
        PlaylistStatus status2;
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before reading, so time spent reading does not count towards the age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (fileStore.isCancelled()) {
                    // Interrupted
                    return playlist;
                } else if (fileStore.hasFailed()) {
                    // unable to read playlist
                    return playlist;
                }
                long age = now - fileStore.timestamp;
                // A negative age means the stored timestamp lies in the future, and it is treated
                // as stale. Example: with a limit of 86400000, a file written 90000000 ms ago is
                // STALE.
                if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // This is caught before IOException, its superclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                status2 = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status2 = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status2);
        }
        return playlist;
    }

    /** Read the most recent PlaylistStatus from SharedPreferences */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status lives in SharedPreferences so these static queries work without a service
        // instance. valueOf throws IllegalArgumentException if the stored text no longer names a
        // PlaylistStatus constant.
        PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(status_key)) {
            return PlaylistStatus.valueOf(sp.getString(status_key, PlaylistStatus.UNKNOWN.name()));
        }
        return status2;
    }

    /** Send an error broadcast to let interested listeners know an error has occurred */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != id) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    /** Set the currently played Playlist to the supplied playlist value */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Save the supplied playlist to storage */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast, and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves fileStore alone, so a write in progress is
        // not cancelled.
        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore == null) return;
        try {
            fileStore.save(this, filename);
            // Set before the broadcast, so listeners that call readStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Write the supplied PlaylistStatus to SharedPreferences */
    private void setStatus(PlaylistStatus status2) {
        // The field is updated first so broadcasts from this instance carry the new status.
        // commit() blocks until the value is stored, so other components read it before any
        // broadcast that follows.
        this.status = status2;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor  = sp.edit();
            if (editor != null) {
                editor.putString(status_key, status2.name());
                editor.commit();
            }
        }
    }

    /** Return the current Playlist */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Return true if the PlaylistManager is currently expanding a Playlist */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return status2 == PlaylistStatus.EXPANDING;
    }

    /** Return true if the PlaylistManager is currently loading from a Playlist */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
        // in a save.
        return (status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING);
    }

    /** Return true if the PlaylistManager is currently saving to a Playlist */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return (status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast goes through it. Broadcasts
        // stay within this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Ensure that all sub-tasks, if in progress, are cancelled */
    @Override
    public void onDestroy() {
        // A save is never cancelled here, so a partly written file is not left behind by
        // destruction.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null &&
                    (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Called to load/save/expand a Playlist, and notify interested listeners of the progress */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        if (inputIntent != null) {
            String action = inputIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before the read starts, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // a max_age_millisecs value of zero or less indicates an always-valid Playlist
                long max_age_millisecs = inputIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // try to load the playlist
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
                    if (cancelled || (fileStore != null && fileStore.isCancelled() ||
                                (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // tell anyone who might be listening that the playlist has been loaded
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist, which later EXPAND
                            // and SAVE intents work on.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                    } else {
                        // tell anyone who might be listening that loading of the playlist failed
                        Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                        // the read was cancelled or failed inside the loader.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // notify listeners if the playlist is null
                if (playlist != null) {
                    String sourceId = playlist.id;
                    // All four array ids are needed. A missing extra yields 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException.
                    int files_sa_id = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_sa_id = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_sa_id = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes_sa_id = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename) &&
                                inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist;
                    // A cancel received before expansion starts skips building the expander.
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                // the file entries to add to the Playlist
                                String[] files = res.getStringArray(files_sa_id);
                                // associate a title with each file
                                String[] titles = res.getStringArray(titles_sa_id);
                                // associate a description with each file
                                String[] descriptions = res.getStringArray(descriptions_sa_id);
                                // specify the type for each file
                                String[] trackTypes = res.getStringArray(trackTypes_sa_id);
                                // expand the playlist to include the required contents
                                expander.path = playlist.folder;
                                // The shuffle mode is copied so the playback order survives the
                                // expansion.
                                expander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation wins even when a playlist was built, so nothing is published or
                    // saved.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // pass the original playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // tell anyone who might be listening that the playlist has been expanded
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A later SAVE intent writes this expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                        if (save_after_expanding) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // There is no current playlist, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The most recent loaded or expanded playlist. When there is none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /** Use this to cancel an load/save/expand operation that is in progress */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches work already
        // running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared on this instance, so later LOAD and EXPAND intents handled by it
                // report cancellation.
                cancelled = true;
                // cancel loading/saving of playlist
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // cancel expansion of the playlist contents
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
