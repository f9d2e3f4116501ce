/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles queued
 * intents one at a time on a worker thread, and reports each outcome as a local broadcast whose
 * action starts with ACTION_PREFIX. Each step records a PlaylistStatus both in the instance field
 * and in private SharedPreferences, so the static getStatus helpers can answer from any
 * ContextWrapper without a service instance. A successful load or expansion replaces the static
 * currentPlaylist, and EXPAND and SAVE act on that playlist, so they need an earlier load or a
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172369_PlaylistManager extends IntentService {

    /**
     * Also prefixes every broadcast action sent below, such as ACTION_PREFIX +
     * "broadcast.PLAYLIST_LOADED", and is what getPrefix returns.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.";

    // extras use a prefix without the "Radio172369" part
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";

    /**
     * Names the preferences file that holds the single "STATUS" entry written by setStatus and
     * read by getStatus.
     */
    private static final String PREFERENCES_KEY = "net.mivorio.dev260045.app515450.Radio172369.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; it is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
     * read or mark them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * The field copy feeds the EXTRA_STATUS extra of broadcasts; the preferences copy serves the
     * static getters.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled
     * by the same instance report CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Radio172369_PlaylistManager() {
        super("Radio172369_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio172369_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data passes the age check; otherwise it returns null and the status holds the reason (STALE,
     * NOT_FOUND or ERROR_LOADING), or stays LOADING after a cancel or failure without an
     * exception.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is taken before loading, so the load's own duration never counts toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old gives age 172800000 >
                    // maxAge, so STALE and null; a timestamp later than now gives a negative age,
                    // which also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the playlist is returned and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio172369_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_KEY, android.content.Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while SAVING is left alone so the save is not marked cancelled;
        // otherwise a pending or running loader is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Needs a non-null playlist and a non-empty filename; the writer is a PlaylistLoader wrapping
     * the playlist and is stored in loader so CANCEL can reach it. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early; bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent message = new Intent();
                    message.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(message);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Missing extra means a one-day limit; createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day, in millisecs
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, and it takes
                    // priority over a loaded playlist, so a cancelled load sends ERROR rather than
                    // PLAYLIST_LOADED.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (null != playlist) {
                            Intent message = new Intent();
                            message.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            message.putExtra(EXTRA_FILENAME, filename);
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(message);
                        }
                        else {
                            // playlist is null if the file was not found, is stale or could not be loaded
                            Intent message = new Intent();
                            message.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries whatever reason loadPlaylist left, for
                            // example STALE or NOT_FOUND.
                            message.putExtra(EXTRA_STATUS, status.name());
                            message.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(message);
                        }
                    }
                }
                else {
                    // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // does not change the playlist being expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (null != playlistToExpand) {
                    Playlist playlist = null;
                    final String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expanded playlist keeps the source playlist's id and title.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (null != expander) {
                                final String[] expandFiles = resources.getStringArray(filesResId);
                                final String[] expandTitles = resources.getStringArray(titlesResId);
                                final String[] expandDescriptions = resources.getStringArray(descsResId);
                                final String[] expandTypes = resources.getStringArray(trackTypesResId);
                                // Copies the asset folder so the expanded playlist keeps the
                                // source's asset tracks.
                                expander.path = playlistToExpand.folder;
                                playlist = expander.expand(expandFiles, expandTitles, expandDescriptions, expandTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins even if a playlist was built, so no EXPANDED
                    // broadcast or save follows a cancel.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (null != playlist) {
                            Intent message = new Intent();
                            message.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(message);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel processed in onStartCommand()
            }
        }
    }

    /**
     * Updates the field first, then writes the preferences with commit(), which is synchronous, so
     * getStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final android.content.SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, android.content.Context.MODE_PRIVATE);
        if (null != prefs) {
            final android.content.SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The receiver learns the reason from the status extra; filename and playlist id are attached
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast the current status as an error
        Intent message = new Intent();
        message.setAction(ACTION_PREFIX + "broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(message);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // By processing CANCEL here instead of in onHandleIntent(),
        // we cancel an asynchonous download at whatever point it has reached.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Call cancel on loader regardless of current status.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super, so CANCEL is also queued for
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
