/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel request is caught in onStartCommand
 * on the main thread, which sets the volatile flags that the worker's loader and expander check.
 * Each step records a PlaylistStatus both in the status field and in SharedPreferences, where the
 * static isLoading, isSaving and isExpanding helpers read it back. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests take as their input,
 * so a load has to come before them.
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

// The PlaylistManager loads, expands and saves Playlists.
// The current playlist is kept in a class static variable and the status of the
// last operation in SharedPreferences, so they are accessible by any and all
// components of the application.
public class Radio131135_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process; replaced only after a successful load or expand, or
     * through setCurrentPlaylist, and read as the input of ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These four are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Once a cancel request sets it, nothing in this class clears it for the life of this service
     * instance, so later load and expand requests handled by the same instance also report a
     * cancelled status.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    // Used to broadcast action completion events to the rest of the application.
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
                ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
                ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "net.mivorio.dev260045.app515450.PlaylistManager.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when EXTRA_FILENAME is also given; the expanded list is then written to that
     * file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
            "net.mivorio.dev260045.app515450.Radio131135.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as both loading and saving, so callers waiting on either one treat an
        // expand as busy.
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Create an Intent with ACTION_LOAD
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Radio131135_PlaylistManager.ACTION_LOAD, null,
                context, Radio131135_PlaylistManager.class);
        // A max age of 0 turns off the staleness check, so a file of any age is loaded; without
        // this extra, onHandleIntent falls back to 86400000 ms.
        intent.putExtra(
                Radio131135_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
                Radio131135_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    // Prefix of the action strings used by this service.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    // Get the last saved status for the PlaylistManager.
    // Initially this is set to UNKNOWN.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The UNKNOWN fallback applies only when the key is absent; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String stringStatus = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(stringStatus);
            }
        }

        return playlistStatus;
    }

    public Radio131135_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio131135_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service's Context is only usable
        // once the service has been created.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel has to be caught here because onHandleIntent runs queued intents one by one,
            // so a cancel placed in that queue would only be seen after the work it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded and CANCELLED_LOADING is reported instead.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is only replaced on success; status is already FRESH
                            // at this point, set inside loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null: status then holds STALE,
                        // NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader reported
                        // failure without throwing.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on this local reference; currentPlaylist is only swapped
                // once the expanded list has been built.
                Playlist initialPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String resultPlaylistId = "";
                if (initialPlaylist != null) {
                    resultPlaylistId = initialPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null one passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources mResources = getResources();
                        if (mResources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    initialPlaylist.id, initialPlaylist.title);
                            if (expander != null) {
                                String[] files = mResources.getStringArray(filesResId);
                                String[] titles = mResources.getStringArray(titlesResId);
                                String[] descriptions = mResources.getStringArray(descriptionsResId);
                                String[] trackTypes = mResources.getStringArray(trackTypesResId);

                                // Metadata is copied from the initial playlist so the expanded one
                                // keeps its id, title, description, author, image and link.
                                expander.description = initialPlaylist.description;
                                expander.author = initialPlaylist.author;
                                expander.imageUrl = initialPlaylist.imageUrl;
                                expander.link = initialPlaylist.link;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                expander.path = initialPlaylist.folder;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // As in the load branch, cancellation is checked first, so a finished
                    // expansion is dropped if a cancel arrived.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, resultPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the initial playlist, before currentPlaylist
                        // is switched to the expanded one below.
                        AudioService.onPlaylistExpanded(initialPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, resultPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing has been loaded it is null and
                // ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Save playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;
        boolean isError;
        // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Needed when called after an expand, where status was EXPANDED; onDestroy also reads
            // SAVING to leave this loader alone.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returns early so the error handling below runs only on failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
            } else
                return;
        }
        else
            isError = true;

        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    // Set the status of the PlaylistManager and persist it in SharedPreferences
    // so other components can read it.
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in this instance's broadcasts; the preference is what other
        // components read.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit blocks the worker thread until the value is written to storage.
                editor.commit();
            }
        }
    }


    // Basic error broadcast method
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status has to be set before this is called, since receivers learn why the request failed
        // only from this extra.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Load a Playlist instance from a file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // request began.
                long startTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A load that failed without throwing leaves status at LOADING and returns null.
                if (!fileLoader.isCancelled() &&
                        !fileLoader.hasFailed()) {
                    // Worked example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms
                    // before startTime, fileAge is 90000000 and the playlist is reported STALE; a
                    // timestamp after startTime gives a negative age, which is also STALE.
                    long fileAge = startTime - fileLoader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller publishes it as
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException so that a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left as it is; otherwise a pending or running
        // loader is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * Lets other components replace the shared playlist directly, outside the load and expand
     * flow.
     */
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }
}
