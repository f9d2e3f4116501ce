/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts whose action
 * names start with ACTION_PREFIX. Each step records a PlaylistStatus both in a volatile field and
 * in a private SharedPreferences file, so the static isLoading, isExpanding and isSaving checks
 * can read it from any ContextWrapper without a handle on the service. A loaded or expanded
 * playlist is kept in a static field, and broadcasts carry only its filename or ID, so receivers
 * fetch the playlist itself through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander while
 * onHandleIntent may still be busy with an earlier request.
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

public class Radio131165_PlaylistManager extends IntentService {

    /**
     * Action names and extra keys use different prefixes, so a receiver must match the exact
     * strings built from these constants rather than one shared prefix.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev260045.app515450.PlaylistManager.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Key for the status inside the preferences file named by NAME; unlike the extras, it has no
     * prefix.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private SharedPreferences file that setStatus writes and getStatus reads.
     */
    private static final String NAME = "net.mivorio.dev260045.app515450.Radio131165.PlaylistManager";

    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the request in progress are kept in fields so onStartCommand and
     * onDestroy, on the main thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set; it is what goes into EXTRA_STATUS on error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; it is set before each LOADED or EXPANDED
     * broadcast so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist;

    public Radio131165_PlaylistManager() {
        super("Radio131165_PlaylistManager");
    }

    /**
     * Builds a LOAD request for this service; a max age of 0 turns off the staleness test in
     * loadPlaylist, so any file that reads without error is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio131165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers recognise this service's broadcasts, whose action names all begin with this
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the file through a new loader held in the shared field and returns the playlist, or
     * null with status STALE, NOT_FOUND or ERROR_LOADING; if the loader reports cancelled or
     * failed without throwing, null comes back and the caller's LOADING status is left in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from the start
                // of the request.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = timeNow - loader.timestamp;
                    // With the default max age of 86,400,000 ms, a file stamped 25 hours earlier
                    // gives an age of 90,000,000 ms and is STALE; a stamp later than timeNow gives
                    // a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e2) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e3) {
                e3.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when the key has never been
     * written; it goes through the preferences file, so it works without the service instance.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pm_prefs = context.getSharedPreferences(Radio131165_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if ((pm_prefs != null) && (pm_prefs.contains(Radio131165_PlaylistManager.PREF_STATUS))) {
            status = PlaylistStatus.valueOf(pm_prefs.getString(Radio131165_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(final String filename, final String playlistId) {
		/*
		 * Generic response for multiple types of error
		 */
        final Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, letting receivers tell the kinds of error
        // apart.
        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are added only when given: load and save errors pass the
        // filename, expand errors the playlist ID when one exists.
        if (filename != null) {
            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastedIntent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a loader wrapping the playlist and broadcasts SAVED with the filename, or an error
     * on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            /*
             * Cannot save a playlist if there isn't one, and the filename can't be blank.
             */
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field like a load; onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    /*
                     * Broadcast intent to indicate that action has completed.
                     */
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastedIntent = new Intent();
                    broadcastedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastedIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field first, then commits synchronously, so once this returns
     * getStatus called from another thread or component reads the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pm_prefs = getSharedPreferences(Radio131165_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if (pm_prefs != null) {
            final SharedPreferences.Editor pm_prefs_editor = pm_prefs.edit();
            if (pm_prefs_editor != null) {
                pm_prefs_editor.putString(PREF_STATUS, status.name());
                pm_prefs_editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expand request can end by saving its result.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this class goes through this local manager, so only receivers
        // registered with LocalBroadcastManager in this process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is not marked cancelled; a load loader that is pending or
        // running is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
     * IntentService calls this on its worker thread for one queued intent at a time, in the order
     * they arrived.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86,400,000 ms (24 hours) when the extra is absent; intents from
                // createLoadIntent carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                /*
                 * Have a go at loading the playlist. Catch any failure to load.
                 */
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks all three ways a cancel can show: the flag from onStartCommand, the
                    // loader state and the expander state.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            /*
                             * Couldn't load it - broadcast error to anyone who's listening.
                             */
                            final Intent broadcastedIntent = new Intent();
                            broadcastedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastedIntent);
                        } else {
                            /*
                             * Broadcast intent to indicate that action has completed.
                             */
                            if (playlist != null) {
                                final Intent broadcastedIntent = new Intent();
                                broadcastedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                setCurrentPlaylist(playlist);
                                broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastedIntent);
                            }
                        }
                    } else {
                        /*
                         * Task has been cancelled
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist held by getCurrentPlaylist using four string-array
                // resources whose IDs come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion begins stops here, leaving the
                    // current playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the author, link, description,
                                    // image and folder of the playlist it came from.
                                    expander.author = currentPlaylist.author;
                                    expander.link = currentPlaylist.link;
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.path = currentPlaylist.folder;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, because onStartCommand may cancel the expander
                    // while it runs.
                    if (expander == null
                            || !expander.isCancelled()) {
                        /*
                         * If we have been cancelled there's no point in going any further.
                         */
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (expandedPlaylist != null) {
                                /*
                                 * Only the playlist ID is broadcast; the playlist itself can be
                                 * retrieved from the playlist manager.
                                 */
                                final Intent broadcastedIntent = new Intent();
                                broadcastedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist before broadcasting, as the load
                                // path does.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, moving status on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
				 * Cancellation is done via a special intent, which is picked up
				 * in onStartCommand.
				 */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // stopSelf without a start ID stops the service regardless of how many
                    // requests were started.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
