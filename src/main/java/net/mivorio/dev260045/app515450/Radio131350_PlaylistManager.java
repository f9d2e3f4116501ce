/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so other components can poll it
 * through the static getStatus and is... helpers. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist must
 * come before them. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the worker and the active loader or expander before the queued work checks them.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131350_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status under PREF_KEY_STATUS as a
     * PlaylistStatus enum name.
     */
    public static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    /**
     * ACTION_LOAD is the only public action; the other three are private, though all four begin
     * with getActionPrefix().
     */
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.CANCEL";

    /**
     * Extras use a different prefix from the actions, without the Radio131350 part.
     */
    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; checked after loading and after expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; callers reach it through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio131350_PlaylistManager()
    {
        super("Radio131350_PlaylistManager");
    }

    /**
     * The action strings and the broadcast action strings in this class all begin with this
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.";
    }

    /**
     * Creates an intent for this service that performs action {@link #ACTION_LOAD}
     * on the given file, accepting a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131350_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the in-memory status and persists its enum name with a synchronous commit, so a
     * getStatus call made right after sees the new value from any context.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted status by enum name and returns UNKNOWN when nothing has been stored
     * yet; since it reads preferences rather than a service instance, it works while the service
     * is not running.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or too old, or the
     * loader was cancelled or failed; only the first three set a matching status. With maxAge 0
     * any age is accepted. Example: a file saved 2 days ago has an age of 172800000 ms, above the
     * default limit of 86400000 ms, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before load so the age compares the saved timestamp with the
            // moment loading started.
            long timestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = timestamp - playlistLoader.timestamp;
                if (maxAge > 0L) {
                    // A negative age means the saved timestamp lies in the future; it is treated
                    // as stale as well.
                    if ((age < 0L) || (age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // learns of the playlist even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean broadcastError = false;
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            broadcastError = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError = true;
            }
        }

        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS carries the current status name so receivers can tell which step failed, and
     * filename and playlist id are added only when not null; call it after setStatus, since the
     * status is read here.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last recorded step even to a
     * caller in another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean returnValue = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING)) {
            returnValue = true;
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean returnValue = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING)) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Loads are cancelled when the service is destroyed, but not while status is SAVING, so a
        // save in progress can finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Load needs a non-empty EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS defaults to one day
        // (1000*60*60*24 = 86400000 ms) when absent.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // 1 day
            Playlist playlist = null;
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAge);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation wins over the load result: even a non-null playlist is dropped here, so
            // currentPlaylist is not replaced and no PLAYLIST_LOADED is sent.
            if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                    ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist
                    // already get the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                return;
            }
            // Reached when loadPlaylist returned null; EXTRA_STATUS carries the reason it left,
            // such as STALE or NOT_FOUND.
            intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }

        // Expand rebuilds currentPlaylist from four string-array resources given by id, keeping
        // the old playlist's id, title and metadata, and ends in ERROR_EXPANDING when there is no
        // current playlist.
        if (ACTION_EXPAND.equals(action)) {
            Resources resources;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            Playlist newPlaylist = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs the flag and a filename other than the empty string;
            // savePlaylist still rejects a null filename.
            boolean saveAfterExpaning = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (!cancelled && oldPlaylist != null) {
                resources = getResources();
                if (resources != null) {
                    playlistExpander = new PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.title);
                    if (playlistExpander != null) {
                        // The resource ids default to 0 when their extras are absent.
                        String[] groups = resources.getStringArray(filesResId);
                        String[] groupTitles = resources.getStringArray(titlesResId);
                        String[] groupDecriptions = resources.getStringArray(descriptionsResId);
                        String[] groupTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.author = oldPlaylist.author;
                        playlistExpander.link = oldPlaylist.link;
                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.imageUrl = oldPlaylist.imageUrl;
                        // The asset folder goes with the list, so its asset tracks still play.
                        playlistExpander.path = oldPlaylist.folder;
                        newPlaylist = playlistExpander.expand(groups, groupTitles, groupDecriptions,
                                groupTypes).build();
                    }
                }
            }

            // A cancel during expansion discards any new playlist and reports the old playlist id.
            if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the old playlist, before currentPlaylist is switched to
                // the new one below.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (newPlaylist != null) {
                    intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // Saving runs only after the expanded broadcast, so a save failure adds its own
                // error broadcast and leaves the expansion in place.
                if (saveAfterExpaning) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            return;
        }

        // Save writes currentPlaylist to EXTRA_FILENAME; savePlaylist handles a null playlist or
        // filename.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once while the
     * worker is busy with an earlier intent; the cancel intent still reaches onHandleIntent, where
     * it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
