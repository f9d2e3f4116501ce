/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is caught earlier in onStartCommand on the
 * main thread so it can reach work that is already running. Each step records its PlaylistStatus
 * both in a volatile field and, through setStatus, in private shared preferences, which the static
 * getStatus helpers read from any component. The current playlist lives in a static field that
 * LOAD and EXPAND replace on success and SAVE reads. Outcomes go out as local broadcasts carrying
 * the status, filename or playlist id.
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

public class Radio131336_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "net.mivorio.dev260045.app515450";
    /**
     * Name of the private shared-preferences file where setStatus stores the status under the
     * STATUS key and getStatus reads it back.
     */
    private static final String PROPERTIES_NAME = PACKAGE_NAME + ".Radio131336.PlaylistManager";
    /**
     * Used for both the incoming actions and the outgoing broadcast actions, so receivers filter
     * on the same prefix that getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio131336.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, without ".Radio131336". For example,
     * FILENAME_EXTRA is "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so senders must put a long; a value of zero or less turns off the
     * staleness check in loadPlaylist.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Preference key, distinct from STATUS_EXTRA, which is the key used inside broadcast intents.
     */
    private static final String STATUS = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int and is widened to long when used as the
     * getLongExtra default.
     */
    private static final int ONE_DAY_AS_MILLISECS = 24 * 3600 * 1000;   // 24 hours

    /**
     * Written by setStatus on the worker thread and read by broadcastError and onDestroy, which
     * can run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; every LOAD and EXPAND branch checks it after its work returns.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so it is set before any
     * broadcast goes out.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist.
     */
    private static Playlist playlist;

    /**
     * Creates the service with the name of its worker thread.
     */
    @SuppressWarnings("UnnecessaryCallToSuper")
    public Radio131336_PlaylistManager() {
        super("Radio131336_PlaylistManager");
    }

    /**
     * Return a string that should be used with the prefix of every action sent
     * by intents to this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Create and return an Intent for loading a playlist.
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the service class makes this an explicit intent, so it starts only this service.
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio131336_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // The cast matters: getLongExtra returns its one-day default if the extra was stored as an
        // int. Zero here means a load from this intent accepts a file of any age.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process; receivers must register with the same
        // LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @SuppressWarnings("unused")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before it is queued, so a
        // cancel can stop a load or expansion that the worker is still running. The intent is then
        // still passed to super and queued, but onHandleIntent does nothing with it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state field directly, whereas the
                // expander has its own cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader field holds the saving loader, so it is left
        // alone. In any other status, a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unused")
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                // Set first so that isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is missing the file may be at most one day old; createLoadIntent
                // always puts zero, which accepts any age.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_AS_MILLISECS);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // then has no FILENAME extra if the name was null.
                if (filename == null || "".equals(filename)) {    //No file to load from.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns and wins over its result,
                    // so even a playlist that loaded is discarded. The expander check also covers
                    // an expander left from an earlier EXPAND that was cancelled.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != newPlaylist) {  //The Playlist was loaded successfully.
                            if (newPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getPlaylist see the new list.
                                playlist = newPlaylist;
                                playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                                playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {    //The Playlist could not be loaded.
                            // The status extra says why the load gave no playlist: STALE,
                            // NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING when
                            // the loader reports failure without throwing.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                            playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy means a setPlaylist call during expansion cannot change
                // which playlist is expanded or whose id is reported.
                Playlist loadedPlaylist = playlist;
                if (null == loadedPlaylist) {    //There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = loadedPlaylist.id;
                    String filename = null;
                    // All four array resource ids are needed, because getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0, and that
                    // exception is not caught here.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    Playlist newPlaylist = null;
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only an empty name is excluded at this point. For example, a null filename
                    // with the flag set gives true, and savePlaylist then rejects the null name
                    // with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (null != expander) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                // The asset folder goes with the list, so its asset tracks still
                                // play after expanding.
                                expander.path = loadedPlaylist.folder;
                                // The expander keeps the metadata copied from the loaded list and
                                // the four resource arrays; build produces the new Playlist.
                                newPlaylist = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel, before or during expansion, is checked before the result, so it is
                    // reported as cancelled even if a playlist came back.
                    if (cancelled || ((null != expander) && expander.isCancelled())) {    //The Playlist was aborted.
                        // The broadcast carries the id of the list that was being expanded,
                        // because there may be no new playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {    //The Playlist was expanded successfully.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the list as it was before expansion, not the newly
                        // built one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            playlist = newPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving starts only after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {    //The Playlist could not be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {

                // If there is no current playlist or no filename, savePlaylist replaces this
                // status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = playlist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Get the status of the playlist.
     */
    @SuppressWarnings("unused")
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN is returned when setStatus has never stored a value in this preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading from preferences rather than the instance field lets any component check
        // the status, even with no service running.
        SharedPreferences properties = context.getSharedPreferences(PROPERTIES_NAME, MODE_PRIVATE);
        if (null != properties && properties.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(properties.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

     /**
     * @param context
      * @return true if the playlist is currently loading or expanding; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // The stored status stays until the next setStatus call, so a LOADING or EXPANDING status
        // remains stored even if the service never finishes that step.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * @param context
     * @return true if the playlist is currently being saved or expanded; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * @param context
     * @return true if the playlist is currently being expanded; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

     /**
     * Return the current playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Set the current playlist.
     */
    static void setPlaylist(Playlist playlist) {
        Radio131336_PlaylistManager.playlist = playlist;
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null on every failure; the status set along the way (STALE, NOT_FOUND,
        // ERROR_LOADING), or the loader's own state, tells the caller why.
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is read before load, so the file's age is measured from when the load
                // started.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status.
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    long fileLastModTime = loader.timestamp;
                    long fileAgeMilliSecs = timeNow - fileLastModTime;
                    if (maxAgeMilliSecs > 0) {
                        // Example: with the one-day limit of 86,400,000 ms, a file last changed
                        // 90,000,000 ms ago is stale. A timestamp later than timeNow gives a
                        // negative age and is also treated as stale.
                        if ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    newPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // sends the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Save the given playlist with the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null name is reported as ERROR_SAVING before any
        // loader is created.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, which is why onDestroy does not cancel the loader
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            // The PLAYLIST_SAVED broadcast is sent only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(PLAYLIST_SAVED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first; commit then writes the preferences synchronously, so
        // getStatus in another component sees the new value once this returns.
        this.status = status;
        SharedPreferences properties = getSharedPreferences(PROPERTIES_NAME, MODE_PRIVATE);
        if (null != properties) {
            SharedPreferences.Editor propertyEditor = properties.edit();
            if (null != propertyEditor) {
                propertyEditor.putString(STATUS, status.name());
                propertyEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, adding the filename and playlist id
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (null != filename) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
