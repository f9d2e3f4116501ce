/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is recorded as a PlaylistStatus in a
 * field and in a private SharedPreferences file, which the static readStatus helpers read so other
 * components can tell whether work is under way. A load reads a file through
 * Playlist.PlaylistLoader and, when fresh enough, becomes the static current playlist. An expand
 * needs that playlist, rebuilds it from four string-array resources and can then save it. CANCEL
 * intents act in onStartCommand, flagging and cancelling whatever loader or expander the worker
 * holds.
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

public class Radio131217_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Same as ACTION_PREFIX without its trailing dot; setStatus and readStatus share the status
     * file, so both must use this name.
     */
    private static final String PREFERENCES_FILENAME =  ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFERENCE_STATUS = "STATUS";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a prefix without the "Radio131217." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";
    static final String EXTRA_FILENAME =  EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance: it is set by a successful load or expand or by
     * setCurrentPlaylist, and read by later EXPAND and SAVE intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private  volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio131217_PlaylistManager() {
        super("Radio131217_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file that reads without error
     * counts as FRESH; intents without this extra fall back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when loading succeeded and the file is young enough, and null in
     * every other case with the reason left in status. An uncancelled load that reports failure
     * without throwing sets no status here, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that the time spent reading does not add to the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliSecs = timeNow - loader.timestamp;
                    // Example with a one-day limit of 86400000: a timestamp 3600000 ms old gives
                    // FRESH; one 90000000 ms old, or a timestamp in the future giving a negative
                    // age, gives STALE.
                    if (playlistMaxAgeMillis <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= playlistMaxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, while the static current playlist is replaced
                        // only in onHandleIntent after the cancel checks.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Static so any component can query progress; it returns UNKNOWN when the file has no status
     * key yet. The stored string must be a PlaylistStatus name, since valueOf accepts nothing
     * else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferencesFile = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferencesFile != null) {
            if (preferencesFile.contains(PREFERENCE_STATUS)) {
                returnedStatus = PlaylistStatus.valueOf(preferencesFile.getString(
                        PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnedStatus;
    }

    /**
     * Listeners get the reason from the status extra, so callers set status before calling this;
     * the filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING. Otherwise the playlist is wrapped in a
     * new loader stored in the shared field, where onStartCommand and onDestroy can reach it;
     * onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferencesFile = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferencesFile != null) {
            SharedPreferences.Editor preferencesEditor = preferencesFile.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCE_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers use it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone so the file write can finish; otherwise a
        // loader or expander still pending or running is cancelled when the service stops.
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);
                    // Cancel flags are checked after loading because onStartCommand may set them
                    // while loadPlaylist is still running; the expander here can be one left from
                    // an earlier EXPAND request.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left
                        // LOADING; the status extra tells listeners which one applied.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a loaded, uncancelled playlist becomes the current one that
                                // later EXPAND and SAVE requests use.
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Local snapshot of the static field, so a setCurrentPlaylist call from another
                // thread cannot swap it partway through expanding.
                final Playlist currentPlaylist = Radio131217_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    // Missing resource extras read as 0, so the caller must supply all four array
                    // ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than empty; a
                    // missing filename passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveWhenFinished = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before the resource arrays are read, so a cancel received earlier
                    // skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and title, so the
                                // asset folder is copied over separately.
                                expander.path = currentPlaylist.folder;
                                playlist = expander.expand(tracks,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is null only when resources were unavailable; playlist is then
                    // null too, and the result is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expanding; the
                            // expanded one replaces the static field a few steps later.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio131217_PlaylistManager.currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                            // Saving runs after the expanded broadcast, so listeners may see
                            // EXPANDED and then SAVED or an error for the same playlist.
                            if (saveWhenFinished) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last load or expand left as current; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // for anything still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
