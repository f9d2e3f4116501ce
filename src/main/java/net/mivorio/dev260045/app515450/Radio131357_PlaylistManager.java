/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling the LOAD, EXPAND
 * and SAVE actions one intent at a time in onHandleIntent. A CANCEL intent is caught earlier in
 * onStartCommand on the main thread, where it sets volatile flags and cancels the active loader or
 * expander for the worker to see. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can read it through any ContextWrapper. The
 * working playlist lives in a static field that survives between service instances: LOAD and
 * EXPAND replace it and SAVE writes it out. Outcomes reach listeners as LocalBroadcastManager
 * broadcasts whose extras carry the filename, playlist id or status name.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio131357_PlaylistManager extends IntentService {

    /**
     * Builds an explicit intent for this service with the LOAD action. Its max age of 0 fails the
     * maxAgeMillisecs > 0 test in loadPlaylist, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio131357_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The trailing dot lets action and broadcast names be appended directly. getStatus and
     * setStatus strip that last character to form the preferences file name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.";
    }

    /**
     * Assigned in onCreate, which the service runs before any intent reaches onHandleIntent. Every
     * broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent. Every later check in this instance then treats its loading or
     * expanding as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. Error and not-loaded broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a playlist loaded by one service instance is still available to a later EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Radio131357_PlaylistManager() {
        super("Radio131357_PlaylistManager");
    }

    /**
     * Returns null without setting a status when the loader is cancelled or failed, leaving
     * LOADING in place. Example with a one-day limit of 86,400,000 ms: a file stamped 90,000,000
     * ms before the start time gives an age above the limit, so the status becomes STALE and null
     * is returned. A timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if ( loader != null ) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    long ageMillisecs = currentTimeMillis - loader.timestamp;
                    boolean loadPlaylist = true;

                    if ( maxAgeMillisecs > 0 ) {
                        if ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) {
                            loadPlaylist = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    if (loadPlaylist) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass, and the general handler would otherwise take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets code outside the service read the last status persisted by setStatus. Enum valueOf
     * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if ( preferences != null && preferences.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and id extras are added only when non-null, so receivers find them absent rather than null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(getActionPrefix() + "broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            intentError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            intentError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader
     * field. Otherwise the playlist is wrapped in a new loader, and while it saves, the SAVING
     * status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if ( loader != null ) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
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
     * commit() writes synchronously, so the new status is stored before the next step runs and the
     * static getStatus callers can see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);

        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null ) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress. The
        // expander is stopped through its own cancel method.
        if ( status != PlaylistStatus.SAVING && loader != null &&
             (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( expander != null &&
             (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent takes intents in order, and a
            // CANCEL queued behind a busy load or expand would arrive only after that work ended.
            if ( (getActionPrefix() + "action.CANCEL").equals(action) ) {
                cancelled = true;

                if (loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( expander != null ) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ( (getActionPrefix() + "action.LOAD").equals(action) ) {
                // Set before the filename is checked, so the persisted status shows work under way
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // One day in milliseconds, used only when the intent has no max-age extra.
                long maxAgeMillisecs = 86400000L;
                maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even if a playlist was loaded. Otherwise a null playlist
                    // gives PLAYLIST_NOT_LOADED carrying STALE, NOT_FOUND or ERROR_LOADING, or the
                    // still-set LOADING when the loader failed.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                                intentBroadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        }
                        else {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
                            intentBroadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ( (getActionPrefix() + "action.EXPAND").equals(action) ) {
                // Expands the static current playlist. With none, the status becomes
                // ERROR_EXPANDING, an error is broadcast and the method returns early.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio131357_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if ( currentPlaylist != null ) {
                    currentPlaylistId = currentPlaylist.id;

                    // All four ids must name string-array resources. A missing extra leaves 0,
                    // which getStringArray cannot resolve.
                    filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist receives null and reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the four resource arrays are passed to expand together.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] stringTrackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied so the expanded playlist keeps the current
                                // playlist's description, artwork, author and asset folder.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.path = currentPlaylist.folder;

                                expandedPlaylist = expander.expand(files, titles, descriptions, stringTrackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING with the old playlist id even if it built a result.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // Expanding succeeded: announce the new playlist

                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the playlist that existed before expansion, because the static
                    // field is replaced only afterwards.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The class-qualified name is needed because the local currentPlaylist
                        // shadows the static field.
                        Radio131357_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }

                    // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if ( saveAfterExpanding ) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if ( (getActionPrefix() + "action.SAVE").equals(action) ) {
                // Saves whatever playlist is currently held in the static field. savePlaylist sets
                // SAVING again when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio131357_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME"));
            }
            else if ( (getActionPrefix() + "action.CANCEL").equals(action) ) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

}
