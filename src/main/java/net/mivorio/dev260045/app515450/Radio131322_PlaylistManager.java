/*
 * Runs playlist work as an IntentService: it loads a playlist file, expands the loaded list into
 * tracks from string-array resources, and saves a list. Intents are handled one at a time on the
 * worker thread. One static current playlist links the steps: a load fills it, an expand reads it
 * and replaces it, and a save writes it out. Each step records a PlaylistStatus through setStatus,
 * both in a volatile field and in shared preferences, so other components can poll it with
 * readStatus and the is helpers, and it reports results as local broadcasts. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, so it can flag a load or expand that is
 * already running; EXPAND only works after a successful LOAD.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app515450.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app515450.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app515450.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131322_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file where setStatus persists the status under the key
     * PLAYLIST_MANAGER_STATUS.
     */
    public static final String PLAYLIST_MANAGER_PREF = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager";
    public static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    public static final String LOAD_PLAYLIST = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.LOAD";
    public static final String EXPAND_PLAYLIST = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.EXPAND";
    public static final String SAVE_PLAYLIST = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.SAVE";
    public static final String CANCEL_LOAD = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.CANCEL";
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.ERROR";
    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives the service instance. It is replaced only by a successful load or
     * expand, read by expand and save, and also read and set by package code through the accessors
     * below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of whichever load or save ran last, so a cancel or onDestroy reaches the
     * operation currently using it.
     */
    private volatile PlaylistLoader playlistFile = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    public Radio131322_PlaylistManager() {
        super("Radio131322_PlaylistManager");
    }

    /**
     * Prefix shared by the action and broadcast names above; the extra names use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    // Flags the loader by writing its state directly, so loadPlaylist's
                    // isCancelled check afterwards treats the load as yielding nothing.
                    playlistFile.state = LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled even while saving, because a save never uses it.
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_LOAD.equals(intent.getAction())) {
                cancelled = true;
                if (this.playlistFile != null)
                    playlistFile.state = LoaderState.CANCELLED;
                if (this.expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // A null or empty filename ends with ERROR_LOADING; broadcastError then leaves out
                // the null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // With no max-age extra the limit is one day; createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS));
                // Any cancel flag wins over a loaded playlist, so currentPlaylist is not replaced.
                // An expander left over from an earlier cancelled expand also counts.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Carries the status that loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the list left by an earlier load; without one the branch
                // ends with ERROR_EXPANDING and no ids.
                Playlist uncompressedList = currentPlaylist;
                String playListid = null;
                if (uncompressedList != null) {
                    playListid = uncompressedList.id;

                    // All four resource ids must be supplied. A missing one reads as 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // Needs the flag and a non-empty filename. A null filename passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                    Playlist compressedList = null;
                    if (!cancelled) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander takes the list's id and title; author and image URL are
                            // copied onto it so the expanded list keeps them.
                            this.expander = new PlaylistExpander(uncompressedList.id, uncompressedList.title);
                            if (null != this.expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                this.expander.author = uncompressedList.author;
                                this.expander.imageUrl = uncompressedList.imageUrl;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                this.expander.path = uncompressedList.folder;
                                // The four arrays are passed as parallel lists, and build yields
                                // the new, expanded playlist.
                                compressedList = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel, before or during expand, takes precedence over any result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListid);
                    }
                    else if (compressedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the list as it was before expansion, because
                        // currentPlaylist is only replaced below.
                        AudioService.onPlaylistExpanded(uncompressedList);
                        if (compressedList != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a plain SAVE writes the expanded list.
                            currentPlaylist = compressedList;
                            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, compressedList.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, so receivers then see the
                            // status move on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(compressedList, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListid);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever list is current. A null list, or a missing filename, ends with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (CANCEL_LOAD.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Read and written from other threads without locking; the field is static and not volatile.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because the check
     * needs 0 < maxAge.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio131322_PlaylistManager.LOAD_PLAYLIST, null, context, Radio131322_PlaylistManager.class);
        intent.putExtra(Radio131322_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        intent.putExtra(Radio131322_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
     * setStatus, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so callers treat an expand
     * as busy either way.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file loads and is fresh; otherwise it returns null with
     * the status explaining why. Example: maxAge 86400000 and a file stamped two days ago gives
     * age 172800000 > maxAge, so the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is stored in the field before loading so that a cancel from another thread
        // can reach it mid-load.
        this.playlistFile = new PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when the load
                // started.
                long currentTime = System.currentTimeMillis();

                this.playlistFile.load(this, filename);

                // A cancelled or failed loader leaves the playlist null and the status still
                // LOADING.
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    // nothing loaded
                }
                else {
                    long age = currentTime - this.playlistFile.timestamp;
                    // A timestamp in the future (negative age) is treated as stale too.
                    if (0 < maxAge && (age < 0 || maxAge < age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path builds the playlist, marks it FRESH and notifies
                        // AudioService.
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path except a successful save falls through to ERROR_SAVING: a null list, a null
        // or empty filename, or an IOException.
        if ((playlist != null) && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader field; onDestroy checks the SAVING status so that it
            // leaves this save alone.
            this.playlistFile = new PlaylistLoader(playlist);
            if (null != this.playlistFile) {
                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return; // nothing more to do; playlist saved
                } catch (IOException e) {
                    e.printStackTrace();
                    // fallthrough to error processing
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcasts built afterwards read status.name().
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers call setStatus first. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
