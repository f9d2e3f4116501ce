/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file, accepts it only within a
 * maximum age and keeps it in the static currentPlaylist. Expand and save both start from that
 * in-memory playlist, so a successful load or setCurrentPlaylist must come first. Each step
 * records a PlaylistStatus both in a field and in shared preferences, and static helpers read it
 * back from other components. A cancel request is handled in onStartCommand on the main thread, so
 * it can flag the running loader or expander while the worker thread is still busy.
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

// Loads, expands and saves playlists
public class Radio172367_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel request and never reset in this class, so later load and expand
     * requests handled by the same service instance also report cancellation.
     */
    private volatile boolean cancelled; // Cancellation
    /**
     * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Loading/expanding/etc..

    /**
     * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader; // Playlist Loader utility class
    private volatile Playlist.PlaylistExpander expander; // Playlist Expander utility class

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager; // Local Broadcast Manager

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null; // Current Playlist

    // Shared preferences
    private static final String SHARED_PREF_NAME = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager";
    private static final String STATUS = "STATUS";

    // Intent extras to pass to/from activity
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME"; // Name of file to load/save
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID"; // Id of the playlist we are working with
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Maximum age of playlist in millisecs for it to be loaded
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"; // Playlist status
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Actions
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.EXPAND";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * the file is accepted however old it is. The 24-hour default applies only when the extra is
     * absent from the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio172367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /* Creates an IntentService.  Invoked by your subclass's constructor. */
    public Radio172367_PlaylistManager() {
        super("Radio172367_PlaylistManager");
    }

    /**
     * Common prefix of every action and broadcast string below; the extra keys use a different
     * prefix without the Radio172367 part.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so only receivers registered
        // with LocalBroadcastManager in the same process get the results.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation has to happen here because onStartCommand runs on the main thread at once,
        // while onHandleIntent would only see the cancel intent after the current request had
        // finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the intent, so onHandleIntent later receives the cancel
        // action too and takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long playlistMaxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename ends the request with ERROR_LOADING before any
                // loader is created; for a null name the error broadcast carries no filename
                // extra.
                if (filename == null || "".equals(filename)) {
                    // Set status, broadcast error and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. When the
                // loader is cancelled, or fails without throwing, the status stays LOADING.
                final Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);

                // If task cancelled or loading/expanding cancelled...
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // If playlist loaded successfully
                    if (playlist != null) {
                        // Broadcast Playlist Loaded
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist; // Save playlist in memory
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for stale, missing or failed files. The status extra tells
                        // receivers which case applied, e.g. STALE when the file is older than the
                        // allowed age.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expand.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = existingPlaylist.id;
                // All four resource ids must be supplied. A missing extra gives 0, which is not a
                // valid resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A missing one leaves the flag set, and
                // savePlaylist then reports ERROR_SAVING for the null name.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist;
                if (cancelled) {
                    playlist = null;
                } else {
                    if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Carry the playlist's own properties over to the expanded playlist
                                playlistExpander.author = existingPlaylist.author;
                                playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                playlistExpander.description = existingPlaylist.description;
                                playlistExpander.link = existingPlaylist.link;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                playlistExpander.path = existingPlaylist.folder;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // If expanding was cancelled, before or during expand...
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the playlist as it was before expanding, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(existingPlaylist);

                        // Broadcast Playlist Expanded
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist. Saving comes afterwards, so SAVED or ERROR_SAVING follows
                            // EXPANDED.
                            currentPlaylist = playlist; // Save playlist in memory
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save if instructed to do so
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in memory; with none present, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader in the field is the one writing the file, so it is left
        // running. Otherwise a pending or running load is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) if (expander.isPending() || expander.isRunning()) expander.cancel();
        super.onDestroy();
    }

    /**
     * These helpers read the status stored by setStatus, so they work from any context even when
     * no instance of this service is running. A status left by an ended run stays until the next
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no value is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        String name;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Read the status last recorded in shared preferences
        SharedPreferences pref = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS)) {
                name = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // Find PlaylistStatus indicated by name
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Record current status in shared preferences so that it can be read by readStatus()
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                // commit() writes synchronously, so the status is persisted before the next step
                // runs and readStatus in another component sees it at once.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                // E.g. with the 86400000 ms default, a timestamp 3600000 ms earlier gives a
                // difference of 3600000 and the playlist is FRESH, while 90000000 ms earlier gives
                // STALE.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If load has neither been cancelled nor failed...
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If playlist is not older than specified number of milliseconds...
                    long difference = currentMillis - loader.timestamp;
                    // A timestamp later than the current time gives a negative difference and
                    // counts as stale, unless the age limit is 0 or less.
                    if (playlistMaxAgeMillis <= 0 || (difference >= 0 && difference <= playlistMaxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * On success this sends PLAYLIST_SAVED. A null playlist, an empty or null name, or an
     * IOException instead ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy finds this saving loader while the status is
            // SAVING and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // Returning here skips the error reporting below, which every failing path
                // reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the name of the status field as it is now, so callers must call setStatus first, and
     * every call site here does. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast Error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // return Error Status
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // return filename so that the request can be identified
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return Radio172367_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio172367_PlaylistManager.currentPlaylist = playlist;
    }
}
