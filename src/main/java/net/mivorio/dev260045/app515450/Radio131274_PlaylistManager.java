package net.mivorio.dev260045.app515450;

import static net.mivorio.dev260045.app515450.PlaylistStatus.*;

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

/**
 * 
 * A service that handles background tasks for loading {@link Playlist}s from
 * files, saving them, and "expanding" those playlists with information
 * supplied by the application's resources.
 * <p>
 * Commands sent to the service ({@link Context#startService(Intent)}) specify
 * an Action that are always prefixed with:
 * 
 * <pre>
 * net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.
 * </pre>
 * 
 * The following table contains the actions commands can pass to the service and
 * the extra parameters that must (R) or may (O) be supplied when starting the
 * service with that intent.
 * <p>
 * <table border="1">
 * <tr>
 * <td>Action</td>
 * <td>FILENAME</td>
 * <td>FILES_RES_ID</td>
 * <td>TITLES_RES_ID</td>
 * <td>DESCRIPTIONS_RES_ID</td>
 * <td>TRACK_TYPES_RES_ID</td>
 * <td>SAVE_AFTER_EXPANDING</td>
 * <td>MAX_AGE_MILLISECS</td>
 * </tr>
 * <tr>
 * <td>ACTION_LOAD</td>
 * <td>R</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td>O</td>
 * </tr>
 * <tr>
 * <td>ACTION_SAVE</td>
 * <td>R</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>ACTION_CANCEL</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>ACTION_EXPAND</td>
 * <td>O</td>
 * <td>R</td>
 * <td>R</td>
 * <td>R</td>
 * <td>R</td>
 * <td>O</td>
 * <td></td>
 * </tr>
 * </table>
 * 
 */
public class Radio131274_PlaylistManager extends IntentService {
    // Command Action prefix
    private static final String PREFIX = "net.mivorio.dev" + 260045 + ".app"
            + 515450 + "." + "Radio" + 131274 + ".PlaylistManager.";

    // Action used to send command to service to expand the current playlist
    protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    // Command extras for ACTION_EXPAND
    protected static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Action used to send command to service to load a playlist file
    protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
    // FILENAME extra used for loading and saving playlist files
    protected static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
    // Maximum age of playlist files
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Action used to send command to service to save current playlist
    protected static final String ACTION_SAVE = PREFIX + "action.SAVE";

    // Action used to send command to service to (attempt to) cancel any task
    // currently in progress
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // General means to find out about current status
    public static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast sent when a new playlist replaces the current one (loaded or
    // expanded)
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcasts to monitor playlist load/save status
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand runs on the main thread and reaches these from there while
     * onHandleIntent works with them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Set once a cancel command has been received
    private volatile boolean cancelled;
    // The current playlist use for both playback and saving via
    // ACTION_SAVE
    private static Playlist currentPlaylist = null;

    // Current operation
    private volatile PlaylistStatus status = UNKNOWN;

    public Radio131274_PlaylistManager() {
        super("Radio131274_PlaylistManager");
    }

    /**
     * Creates a command <i>Intent</i> that will cause the playlist manager
     * service to load the supplied playlist file, regardless of the playlist
     * and file age.
     * 
     * @param context
     *            the <i>Context</i> from which to create the <i>Intent</i>.
     * @param filename
     *            the name of the playlist file to load.
     * @return the command <i>Intent</i> to pass to
     *         {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio131274_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 or less means any age. Without this extra, ACTION_LOAD falls back to one
        // day (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Command <i>Intent</i>s start with the following <i>String</i>.
     * 
     * @return {@link #PREFIX}
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Handles preparing a {@link Playlist.PlaylistLoader}.
     * 
     * @param filename
     *            the name of the file to load.
     * @param maxAgeMillis
     *            the maximum age of the playlist, or zero or less for any age.
     * @return the newly loaded {@link Playlist}.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from when loading began, not when it finished. For example,
                // a file stamped 1,000 ms before the start, with a one-day limit, counts as fresh.
                long startTimeMillis = System.currentTimeMillis();

                // Load it
                loader.load(this, filename);

                // On loader cancel or failure, no status is set here, so the caller's LOADING
                // stands and the result is null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if playlist is too old
                    long ageMillis = startTimeMillis - loader.timestamp;
                    // A timestamp later than the start time gives a negative age. That counts as
                    // stale unless there is no age limit.
                    if ((maxAgeMillis <= 0)
                            || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        // Playlist loaded properly
                        result = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Too old
                        result = null;
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the current playlist managed by the service for global use by both
     * the service and the UI.
     * 
     * @return the current playlist, or <code>null</code> if none have been
     *         loaded or expanded yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist as used by the service for global use by both
     * the service and the UI.
     * 
     * @param playlist
     *            the (new) current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Gets the most up-to-date status managed by the service for global use
     * by both the service and the UI.
     * 
     * @param context the {@link ContextWrapper} used to access the service's
     *     {@link SharedPreferences}.
     * @return the last known {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;

        // The preference file name and the "STATUS" key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "net.mivorio.dev260045.app515450.Radio131274.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                    UNKNOWN.name()));
        }

        return result;
    }
    
    /**
     * Tests if the services is presently loading or expanding a playlist.
     * 
     * @param context
     *            the <i>ContextWrapper</i> used to access the latest
     *            preferences.
     * @return <code>true</code> if the service is currently loading or
     *         expanding a playlist; <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reflects the last setStatus even after the service has
        // stopped. Nothing here resets it.
        PlaylistStatus status = readStatus(context);
        
        return ((status == LOADING) || (status == EXPANDING));
    }
    
    /**
     * Tests if the services is presently expanding a playlist.
     * 
     * @param context
     *            the <i>ContextWrapper</i> used to access the latest
     *            preferences.
     * @return <code>true</code> if the service is currently expanding a
     *         playlist; <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }
    
    /**
     * Tests if the services is presently saving or expanding a playlist.
     * 
     * @param context
     *            the <i>ContextWrapper</i> used to access the latest
     *            preferences.
     * @return <code>true</code> if the service is currently saving or
     *         expanding a playlist; <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return ((status == SAVING) || (status == EXPANDING));
    }

    /**
     * Saves a playlist through a {@link Playlist.PlaylistLoader}.
     * 
     * @param filename
     *            the name of the file in which to save.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast carrying the filename.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is stored before the broadcast, so receivers calling readStatus
                    // see SAVED.
                    setStatus(SAVED);
                    // Broadcast playlist saved
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                    // Done
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input and on IOException alike.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the current status, also in the shared preferences so that it
     * can be read by both the service and the UI.
     * 
     * @param status
     *            the latest {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in memory as well, because broadcastError and onDestroy read this field rather than
        // the preferences.
        this.status = status;
        // Update shared preferences (status may be needed by other activities
        // that do not have access to the service)
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app515450.Radio131274.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows.
                ed.commit();
            }
        }
    }

    /**
     * Sends all broadcasts for error conditions.
     * 
     * @param filename
     *            the name of the file being loaded, or saved, or
     *            <code>null</code> if irrelevant for the current operation.
     * @param playlistId
     *            the ID of the {@link Playlist} being expanded, or
     *            <code>null</code> if irrelevant for the current operation.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Kill any loader IO currently in progress unless saving the full
        // playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Sets the loader state directly. ACTION_CANCEL in onStartCommand does the
                    // same.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Stop any expansion in progress
        if (expander != null) {
            // Only a running or pending expansion is cancelled.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the specified playlist file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so readers see it even for a command that
                // fails at once.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // Check parameter validity
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMs);

                // Cancellation can come from ACTION_CANCEL, from the loader, or from a leftover
                // expander. Any of them takes priority over the load result.
                if (cancelled ||
                // Cancelled through the helper object's own methods
                        ((loader != null) && loader.isCancelled()) ||
                        // Cancelled through the expander's own methods
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status sent here tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without an exception.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    if (playlist != null) {
                        // Broadcast loaded playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source during expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    boolean save = false;
                    final String playlistId = source.id;
                    // All four array IDs default to 0 when absent. The command table lists them as
                    // required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so save can be true. savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Find and prepare resources
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Resources res = null;
                    Playlist playlist;

                    // Check for cancel before doing anything
                    if (cancelled || source == null) {
                        playlist = null;
                    } else {
                        res = getResources();
                        playlist = null;
                        if (res != null) {
                            // Prepare the expander itself
                            expander = (new Playlist.PlaylistExpander(
                                    source.id,
                                    source.title));
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = source.author;
                                expander.description = source.description;
                                expander.link = source.link;
                                expander.imageUrl = source.imageUrl;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                expander.path = source.folder;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancel takes priority over a null result. Note that an expander
                    // left from an earlier command is also checked.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored before AudioService is told and before the broadcast.
                        setStatus(EXPANDED);
                        // Sync AudioService
                        AudioService.onPlaylistExpanded(source);
                        // Broadcast expanded playlist
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save if necessary
                        if (save) {
                            // Saving follows the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist ID.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // ACTION_CANCEL and unknown actions reach no branch and are ignored here.
                setStatus(SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Immediate cancel of current activities in progress
        if (intent != null) {
            // Cancel is handled here on the main thread because onHandleIntent runs commands one
            // at a time. A queued CANCEL would only be seen after the work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service once current work ends
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
