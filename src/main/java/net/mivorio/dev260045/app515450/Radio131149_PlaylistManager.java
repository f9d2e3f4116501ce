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
 * IntentService runs each intent one at a time on a worker thread. The status is saved to shared
 * preferences so the static is*() helpers can read it from other components. The current playlist
 * is held statically, so it outlives each service instance.
 */
public class Radio131149_PlaylistManager extends IntentService
{
    private static final String BASENAME = "PlaylistManager";

    private static final String PACKAGE = "net.mivorio.dev260045.app515450.";
    private static final String ACTION_PREFIX = PACKAGE + "Radio131149.";

    /**
     * Action to (re)load a playlist from a file.
     *   EXTRA_FILENAME should be the filename of the playlist to be (re)loaded.
     *   EXTRA_MAX_AGE_MILLISECS tells how old the saved playlist may be.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + BASENAME + ".action.LOAD";

    /**
     * Action to expand the current playlist with tracks from string-array resources.
     *   EXTRAS (resource IDs) should identify the files, titles, descriptions
     *   and track types to be added.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + BASENAME + ".action.EXPAND";

    /**
     * Action to save the current playlist to a file.
     *   EXTRA_FILENAME should be the filename to save the playlist to.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + BASENAME + ".action.SAVE";

    /** 
     * Action to cancel loading, saving or expanding a playlist.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + BASENAME + ".action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + BASENAME + ".broadcast.";

    /**
     * Broadcast that a playlist action failed or was cancelled.
     * Extras include status and playlist's filename or ID.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast that a playlist couldn't be loaded.
     * Extras include status and playlist's filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that a playlist has been loaded.
     * Extras include the playlist's filename and ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast that a playlist has been expanded.
     * Extras include the expanded playlist's ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
 
    /**
     * Broadcast that a playlist has been saved.
     * Extras include the playlist's filename.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras omit the "Radio131149." part that actions carry. The spelled-out
     * EXTRA_MAX_AGE_MILLISECS key equals EXTRA_PREFIX + "MAX_AGE_MILLISECS", so keep the two in
     * step.
     */
    private static final String EXTRA_PREFIX = PACKAGE + BASENAME + ".extra.";

    /**
     * Extra that identifies the current status (what's happening or what's happened).
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra that identifies a playlist by its ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra that identifies a playlist by its filename.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra that indicates how old a playlist stored on the phone can be before it needs to be reloaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource IDs of the string arrays with the files, titles, descriptions and types of the tracks to add.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * EXPAND needs all four resource IDs. A missing extra reads as 0, and getStringArray(0) throws
     * Resources.NotFoundException.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Extra that indicates whether a playlist should be saved after expanding.
     * If it should be saved, then EXTRA_FILENAME should specify the filename.
     */ 
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age of a stored playlist in milliseconds.
     * Currently set to 1 day.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset here. After a cancel, every later LOAD or EXPAND
     * handled by this instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio131149_PlaylistManager()
    {
        super("Radio131149_PlaylistManager");
    }

    /**
     * Intent to load a playlist from the given file, whatever its age.
     */
    /*package*/ static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131149_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * All ACTION_* and BROADCAST_* names start with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + BASENAME + ".";
    }

    /**
     * Loads a playlist from a file and checks that it isn't stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the age runs from the start of the load.
                // For example, a file stamped at T, read at T + 90,000,000 ms with the one-day
                // default of 86,400,000, is STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null, so the status
                // stays as the caller left it (LOADING).
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long loadedMillisecs = now - this.loader.timestamp;                    
                    // A max age of 0 or less accepts any age. A negative age (timestamp later than
                    // now) counts as stale.
                    if (maxAgeMillisecs <= 0 || (loadedMillisecs >= 0 && loadedMillisecs <= maxAgeMillisecs))
                    {
                        // Status becomes FRESH and AudioService is told before the caller
                        // publishes the playlist as current.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Local playlist loaded from storage but it is no longer fresh.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // No playlist file exists.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager",  Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored value is an enum name written by setStatus. Renaming a PlaylistStatus
            // constant makes valueOf throw for values saved earlier.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist.
     */
    /*package*/ static void setCurrentPlaylist(Playlist playlist)
    {
        Radio131149_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Saving needs a playlist and a non-empty filename. Otherwise ERROR_SAVING is broadcast
        // with the filename as given, possibly null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, so onDestroy sees it while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);
                // SAVED is set only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Kept in memory for the broadcasts and persisted for the static helpers. commit() writes
        // synchronously on the calling (worker) thread.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager",  Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /*package*/ static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Radio131149_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // The status is read once so both comparisons see the same value.
        PlaylistStatus status = Radio131149_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Radio131149_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /////////////////////////////////////////////////////////
    // LIFECYCLE | LIFECYCLE | LIFECYCLE | LIFECYCLE | LIFE
    /////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this field, so it must be set before any
        // intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled on destroy; only loads are.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /////////////////////////////////////////////////////
    // EVENTS | EVENTS | EVENTS | EVENTS | EVENTS | EVENTS
    /////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // (Re)load playlist either the first time ever or if expired.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies. createLoadIntent passes 0 to
                // accept any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading because a cancel can arrive on the main thread mid-load.
                // The expander check also catches a cancel left from an earlier EXPAND in this
                // instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    // Previous task was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // Not loaded: stale, missing or unreadable.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
                else
                {
                    Intent broadcastIntent = null;
                    if (playlist != null)
                    {
                        // New playlist loaded
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist see the new one.
                        Radio131149_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    if (broadcastIntent != null)
                    {
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Optionally save playlist afterwards.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The current playlist is read once and used for the rest of the expand.
                Playlist oldPlaylist = Radio131149_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename isn't "". A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist newPlaylist = null;
                    if (this.cancelled)
                    {
                        // Cancelled previously so don't bother continuing.
                        newPlaylist = null;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Expand the playlist with the tracks from the string-array resources:
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                this.expander.author = oldPlaylist.author;
                                this.expander.path = oldPlaylist.folder;
                                this.expander.description = oldPlaylist.description;
                                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent broadcastIntent = null;
                        if (newPlaylist != null)
                        {
                            // Playlist expanded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so receivers
                            // see the expanded playlist.
                            Radio131149_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        }
                        if (broadcastIntent != null)
                        {
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (save)
                        {
                            // The save runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. With no current playlist, it switches to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio131149_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // and the cancels below reach a task already running on the worker.
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // Stops the service without waiting for intents still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
