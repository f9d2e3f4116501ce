/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the last playlist from four resource string
 * arrays and may then save it, and SAVE writes the last playlist to a file. Each step records its
 * PlaylistStatus both in the volatile field and in private shared preferences, so the static
 * getters can report it to other components, and each outcome goes out as a local broadcast. The
 * static lastPlaylist links the steps, and CANCEL is intercepted in onStartCommand on the main
 * thread so it reaches the job already running.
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

// A service type component that does its work in the background - loading, expanding and saving playlists.
public class Radio131303_PlaylistManager extends IntentService {




    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, so it is
     * volatile; it stays UNKNOWN until the first intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader and expander of the current job so that onDestroy and a CANCEL in
     * onStartCommand can stop them from the main thread; savePlaylist also stores its save loader
     * here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared on this instance, so later LOAD intents on it report
     * CANCELLED_LOADING and later EXPAND intents skip the expansion.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances; holds the most recently loaded or expanded playlist, which EXPAND
     * and SAVE take as input and setLastPlaylist can replace from outside.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio131303_PlaylistManager() {
        super("Radio131303_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, because loadPlaylist only applies it when maxAge >
     * 0; an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }



    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads the value persisted by setStatus rather than the instance field, so callers outside
     * the service still get the last recorded state after it stops; with no stored value it
     * returns UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error is sent through this manager, and onCreate runs before any
        // onHandleIntent call, so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
// Cancel unfinished loading and expanding work when the service goes away, unless a save is in progress.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    private void savePlaylist( Playlist playlist, String filename) {
        // A null playlist (no LOAD or EXPAND has stored one yet) or a null or empty filename skips
        // saving and falls through to the ERROR_SAVING report below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this save loader while status is
            // SAVING and leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // Status is set before the broadcast so a receiver calling getStatus already
                    // reads SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    // After an IOException, control leaves the try block and reaches the
                    // ERROR_SAVING report below.
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case broadcastError leaves out the filename extra.
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra gives the 24-hour default, while the 0 from createLoadIntent
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRY_MILLISECONDS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist( filename, maxAge);
                    // A cancel can arrive on the main thread while loadPlaylist runs, so all three
                    // signals are checked after it returns; any one of them turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
// Tell the listeners that the playlist has been loaded
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast because only the playlist id travels
                                // in the intent, so receivers fetch the playlist itself with
                                // getLastPlaylist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        }
                        else {
                            // A null result carries the status loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty filename; when it was null, the error broadcast
                    // carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    boolean saveAfterExpanding = false;
                    // Expansion works on whatever the last LOAD or EXPAND left here; with nothing
                    // stored it reports ERROR_EXPANDING without a playlist id.
                    final Playlist playlist = lastPlaylist;
                    String playlistId = null;
                    if(playlist != null) {
                        playlistId = playlist.id;
                        // Each resource id falls back to 0 when its extra is missing.
                        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename also passes this check, so the flag can still be read,
                        // and savePlaylist then reports ERROR_SAVING for it.
                        if(!"".equals(filename))
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        Playlist expandedPlaylist = null;
                        if (!cancelled) {
                            // Expand the playlist with the tracks listed in the resource arrays
                            if (playlist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // Stored in the field before expanding so that a CANCEL or
                                    // onDestroy on the main thread can reach it.
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                    if (expander != null) {

// Load the lists of files, titles, descriptions and track types
                                        String files[] = resources.getStringArray(filesResourceId);
                                        String titles[] = resources.getStringArray(titlesResourceId);
                                        String descriptions[] = resources.getStringArray(descriptionsResourceId);
                                        String types[] = resources.getStringArray(trackTypesResourceId);

                                        // The expander is built from only the id and title, so the
                                        // remaining playlist details are copied across before
                                        // building.
                                        expander.description = playlist.description;
                                        expander.link = playlist.link;
                                        expander.imageUrl = playlist.imageUrl;
                                        // The asset folder goes with the list, so its asset
                                        // tracks still play after expanding.
                                        expander.path = playlist.folder;
                                        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }
                        // A cancel takes precedence even when an expanded playlist was built, so
                        // that result is dropped and lastPlaylist keeps the unexpanded list.
                        if (cancelled || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the source playlist so that a later SAVE or EXPAND
                                // works on the expanded version.
                                lastPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs inside this same intent, so status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);

                        } else {
                            // Reached when a last playlist existed but no expanded playlist came
                            // out, for example when getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    final Playlist playlist = lastPlaylist;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saves whatever lastPlaylist holds at this moment, which is the expanded list
                    // if an EXPAND ran last.
                    savePlaylist(playlist, filename);
                }
                else if (ACTION_CANCEL.equals(action)) {
                    // Handled in onStartCommand().
                }
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name comes from the field, so every caller sets the error status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // A running expansion also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING is reported as saving too, so this returns true for the whole expand step even
        // when no save follows.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one after another, so a CANCEL left to
            // onHandleIntent would only be seen after the current job ends; checking it here, on
            // the main thread, stops the job that is in progress.
            if (ACTION_CANCEL.equals(action)) {
// Set the "cancelled" flag for this Service and stop a loader or expander that is still running.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which runs its own cancel checks as
                // well.
                stopSelf();
            }

        }
        // The intent is still passed on and queued, CANCEL included, and onHandleIntent does
        // nothing with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

// Keep the current status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist mPlaylist = null;
        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load started.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure this returns null and leaves the status at LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                    return mPlaylist;
                long age = time - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before time, age is
                // 90000000, which exceeds maxAge, so the result is STALE; a timestamp later than
                // time gives a negative age and is also treated as stale.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                mPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist only after the status has become FRESH.
                AudioService.onPlaylistLoaded(mPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return mPlaylist;
    }

    static {
        // Action and broadcast names use getActionPrefix, which includes Radio131303, while the
        // extra keys use the shorter prefix without it.
        final String pkg = getActionPrefix();
        // The extras use a prefix without the station part
        final String extraPrefix = "net.mivorio.dev260045.app515450.PlaylistManager.";

        // Example: ACTION_LOAD is
        // "net.mivorio.dev260045.app515450.Radio131303.PlaylistManager.action.LOAD".
        ACTION_LOAD = pkg + "action.LOAD";
        ACTION_CANCEL = pkg + "action.CANCEL";
        ACTION_EXPAND = pkg + "action.EXPAND";
        ACTION_SAVE = pkg + "action.SAVE";

        ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
        ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

        // Example: "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", with no
        // station part.
        EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
        EXTRA_STATUS = extraPrefix + "extra.STATUS";
        EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
        EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    }

    private static final String ACTION_LOAD, ACTION_CANCEL, ACTION_EXPAND, ACTION_SAVE;
    private static final String ACTION_PLAYLIST_ERROR, ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED;
    private static final String EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS, EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
            EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS, EXTRA_PLAYLIST_ID;

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131303.PlaylistManager" + ".";
    }

    /**
     * setStatus writes to this same preferences file and key, and getStatus reads from them.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app515450.Radio131303.PlaylistManager",
            KEY_STATUS = "STATUS" ;

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), used as the max age of a LOAD intent that
     * lacks the extra.
     */
    private static final long PLAYLIST_EXPIRY_MILLISECONDS = 86400000L;

}
