/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, picking
 * the job from the intent action and reporting each outcome as a local broadcast. Each step writes
 * a PlaylistStatus both to a volatile field and to private SharedPreferences, so the static
 * helpers can read progress from other components without a reference to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then use as their
 * input, so a LOAD or a setCurrentPlaylist call has to come first. CANCEL is handled in
 * onStartCommand on the main thread by setting flags that the worker thread checks.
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

/*
 * This service loads, expands and saves playlists on its worker thread so as not to block the UI thread.
 * The static variable 'currentPlaylist' is populated after loading or expanding so it can be used by
 * other components.
 */
public class Radio131267_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by other components through the static accessors. It is written
     * on the worker thread after a successful load or expand, and read there by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL and read by the worker thread; volatile so that write is
     * seen without locking.
     */
    private volatile boolean cancelled;
    /**
     * Hold the job in progress so that onStartCommand and onDestroy, which run on the main thread,
     * can cancel it; each new job replaces the previous object.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED send this field, so
     * it must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio131267_PlaylistManager() {
        super("Radio131267_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so any
     * readable saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.LOAD", null,
                context, Radio131267_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The prefix ends in a dot; dropping that last character gives the SharedPreferences file name
     * used by setStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough,
     * otherwise null with the reason left in status. With maxAgeMillisecs 86400000 and a loader
     * timestamp 90000000 ms before now, the age exceeds the limit, so the result is STALE and
     * null. A timestamp later than now also counts as STALE, and a limit of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here and leaves it at LOADING;
                // onHandleIntent then reports it as cancelled or not loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so it works from any context in the app, even when the
     * service is not running; it gives UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        SharedPreferences perferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix()
                .length() - 1), MODE_PRIVATE);
        if (perferences != null && perferences.contains(key)) {
            status = PlaylistStatus.valueOf(perferences.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends ERROR with the current status field, adding the filename and playlist id only when
     * they are non-null; callers set the status first so the receiver sees the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING, and success sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onDestroy can see it, where the SAVING status keeps the
            // save from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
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
     * Records the status in memory and in SharedPreferences. commit blocks until the value is
     * written, so a readStatus call made right after sees it; this is only called from the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String key = "STATUS";
        SharedPreferences preferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus, so they reflect the last saved status even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because onHandleIntent and its helpers broadcast
        // through it; local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destruction, a pending or running load is marked cancelled but a save is left alone,
        // and an expander that is still pending or running is cancelled.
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
        // Called on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never
        // overlap; each job ends by setting a status and sending a broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so the load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can call
                            // getCurrentPlaylist at once.
                            currentPlaylist = playlist;
                            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // Reached with a null playlist and no cancellation; the status sent is
                        // STALE, NOT_FOUND, ERROR_LOADING or still LOADING, so the receiver can
                        // tell which.
                        Intent msg = new Intent();
                        msg.setAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left; when
                // there is none it fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // Ids of the string-array resources holding the files, titles, descriptions
                    // and track types given to the expander.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                    // True only when the flag extra is set and the filename is not the empty
                    // string; savePlaylist still rejects a null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Starts from the source's id and title, then copies its author,
                            // image, description, link and folder before expanding.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expander.path = sourcePlaylist.folder;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first, as for LOAD, so a cancel during the expand takes precedence
                    // over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist that was expanded to the audio service
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later SAVE writes the expanded one.
                            currentPlaylist = playlist;
                            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast and moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; savePlaylist sets ERROR_SAVING when it is
                // null.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.CANCEL".equals(action)) {
                // Not used here, but the action CANCEL is used in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
        // CANCEL acts while a job is still running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the cancelled flag so that loading or expanding is stopped as soon as possible
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
