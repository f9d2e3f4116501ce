/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist into a full track list from string-array resources, saving
 * it to a file, and cancelling. Each job records a status both in a volatile field and in
 * SharedPreferences, so UI code can poll it through readStatus and the isLoading, isExpanding and
 * isSaving helpers, and each job ends with a LocalBroadcastManager broadcast. A loaded or expanded
 * playlist is stored in the static currentPlaylist, which the expand and save jobs take as their
 * input. Cancel requests are handled in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service.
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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131382_PlaylistManager extends IntentService {
    /**
     * Every action string and broadcast name below is built on this prefix, which getActionPrefix
     * also returns.
     */
    protected static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    protected static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    // Broadcast when playlist loads
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    // Broadcast when playlist cannot be loaded because it isn't fresh or it won't load
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    // Broadcast on error
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";
    /**
     * Extra keys use their own prefix, and the same keys are used in request intents and in the
     * broadcasts the service sends.
     */
    protected static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";
    // Stores playlist filename (string) containing local file to load
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Stores the file age (long milliseconds) after which playlist is stale
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Stores the playlist ID (string)
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    // Stores playlist status (PlaylistStatus enum name)
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Stores resource ID for files array
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Stores resource ID for titles array
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // Stores resource ID for descriptions array
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // Stores resource ID for track types array
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Indicates whether a playlist should be saved after expanding
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    // Saves status for UI thread
    protected static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131382.PlaylistManager";
    // Saves status key for UI thread
    protected static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so every service instance and any caller of getCurrentPlaylist or setCurrentPlaylist
     * see the same playlist; the expand and save jobs read their input from here.
     */
    static private Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy, so
     * it is volatile to keep both threads in step; the expander and status below work the same
     * way.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand jobs after
     * their work finishes.
     */
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio131382_PlaylistManager() {
        super("Radio131382_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service, and the action selects the
        // load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio131382_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file that loads is
        // always treated as FRESH however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist only when it is FRESH; it returns null when the load is stale,
     * cancelled, failed, missing or throws, and the status tells these cases apart except
     * cancelled and failed, which leave it unchanged (LOADING when called from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(Radio131382_PlaylistManager.this,
                        filename);
                if (loader.isCancelled()) {
                    // was already cancelled
                } else {
                    if (!loader.hasFailed()) {
                        // Example: max age 86,400,000 and a file timestamp two days old gives age
                        // 172,800,000, which is over the limit, so the status becomes STALE and
                        // null is returned; a timestamp later than now gives a negative age and is
                        // also treated as STALE.
                        long age = now - loader.timestamp;
                        // If age less than 0 then must be out of synch. If age
                        // greater than max_age_millisecs then it's stale
                        if (max_age_millisecs > 0
                                && (age < 0 || age > max_age_millisecs)) { // STALE
                            setStatus(PlaylistStatus.STALE);
                        } else { // FRESH
                            playlist = loader
                                    .getPlaylist(Radio131382_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is given the playlist before onHandleIntent stores it
                            // in currentPlaylist and sends the loaded broadcast.
                            AudioService
                                 .onPlaylistLoaded(playlist); // pass to audio service
                        }
                    }
                }
            } catch (FileNotFoundException e2) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, which lets components outside the worker thread
     * see what the service is doing; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, which setStatus always
                // writes, or valueOf throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which job failed
     * and how; the filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * file; otherwise it reports SAVED with a broadcast carrying the filename, or ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader goes into the shared field, but onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio131382_PlaylistManager.this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status goes to the volatile field first, which broadcasts read, and then to
     * SharedPreferences for readStatus.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the stored status is current before the caller
                // goes on to send its broadcast.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand job may save its result afterwards.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so only receivers registered with
        // LocalBroadcastManager in this app get them.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Cancels unfinished work when the service is torn down, including after the stopSelf in a
     * cancel request; a loader is left alone while the status is SAVING so that a save in progress
     * is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so polling through isLoading sees the
                // job at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the one-day default applies; createLoadIntent always sets
                // 0, which disables the staleness check.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loading ends, because a cancel can arrive from
                    // the main thread at any time while loadPlaylist runs.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // FRESH
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // fetch the playlist with getCurrentPlaylist.
                                currentPlaylist  = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // STALE or FAILED
                            Intent broadcast = new Intent();
                            broadcast
                                  .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader reported failure without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // FAILED
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist already held in currentPlaylist; with none
                // there, the job fails with ERROR_EXPANDING and an error broadcast that has no ID.
                Playlist supplied_playlist = currentPlaylist;
                if (supplied_playlist != null) {
                    final String playlist_id = supplied_playlist.id;
                    // The caller must supply all four array resource IDs, since an absent extra
                    // gives 0 and 0 is never a valid resource ID for getStringArray.
                    final int files_res_id = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename still reads the
                    // flag; in that case savePlaylist rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean save_after_expanding = ("".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // take playlist, expand it to full playlist
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    supplied_playlist.id, supplied_playlist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(files_res_id);
                                final String[] titles = resources
                                        .getStringArray(titles_res_id);
                                final String[] descriptions = resources
                                        .getStringArray(descriptions_res_id);
                                final String[] track_types = resources
                                        .getStringArray(track_types_res_id);
                                // The expander starts from the source playlist's ID and title, and
                                // these lines copy its description, folder, author and image URL
                                // so the expanded playlist keeps them.
                                expander.description = supplied_playlist.description;
                                expander.path = supplied_playlist.folder;
                                expander.author = supplied_playlist.author;
                                expander.imageUrl = supplied_playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // This check covers a cancel that arrives during expansion and one that
                    // arrived before it, when the expander was never created.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, supplied_playlist.id);
                    } else if (playlist != null) {
                        // EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, while currentPlaylist is
                        // replaced with the expanded one before the broadcast so receivers can
                        // fetch the full list.
                        AudioService
                              .onPlaylistExpanded(supplied_playlist);
                        // Notify main activity for it to get full playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                  .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist  = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so the status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // FAILED
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // FAILED
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving writes whatever is in currentPlaylist; a null playlist or filename ends
                // in ERROR_SAVING.
                Playlist supplied_playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(supplied_playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once even
     * while the worker thread is busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
