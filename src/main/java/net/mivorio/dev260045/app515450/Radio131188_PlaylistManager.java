/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader, an EXPAND intent rebuilds the currently held playlist with
 * Playlist.PlaylistExpander from four string-array resources, and a SAVE intent writes the held
 * playlist back to a file. Results reach other components as local broadcasts. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so those
 * requests only have input after a LOAD or a setCurrentPlaylist call. Each status change is also
 * stored in shared preferences, so the static readStatus helpers can report progress without a
 * service instance. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * loader or expander that the worker thread checks.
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

/**
 * An IntentService used to load and expand {@link Playlist}s and to save expanded {@code Playlist}s.
 * <p />
 * Running actions can be cancelled using this service's CANCEL action.
 * <p />
 * The currently loaded/expanded {@code Playlist} is available via the {@link #getCurrentPlaylist()} method.
 * The {@link #getActionPrefix()} method returns the prefix shared by this service's actions.
 */
public class Radio131188_PlaylistManager extends IntentService {
    /**
     * Expander and loader of the request in progress, created on the worker thread and reached
     * from onStartCommand and onDestroy on the main thread, hence volatile; LOAD and SAVE each
     * replace loader, and EXPAND replaces expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so later LOAD and EXPAND
     * requests handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist; LOAD and EXPAND set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio131188_PlaylistManager() {
        super("Radio131188_PlaylistManager");
    }

    /**
     * Creates the Intent that makes this service load the given playlist file.
     * @return the Android Intent to trigger this service to load {@link Playlist}s
     * @param context Context the Intent is created for
     * @param filename filename of the file to load
     */
    /* package */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file with any
        // timestamp is accepted; an intent without this extra would get the 24-hour default in
        // onHandleIntent instead.
        Intent result = new Intent("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.LOAD",
                null,
                context, Radio131188_PlaylistManager.class);
        result.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Actions are this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL, and
     * broadcasts are this prefix plus broadcast.*; extra keys use a different prefix that lacks
     * the Radio131188 segment.
     */
    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this local manager, so only receivers
        // registered with LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a file write in progress is not
        // marked cancelled; otherwise a running or pending loader or expander is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING
     * when the loader reports cancelled or failed. onHandleIntent turns each of these outcomes
     * into a broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // The age check only applies for a positive max age, and a timestamp in the
                    // future (negative age) also counts as stale. Example: with a max of 86400000
                    // ms and a timestamp 90000000 ms before now, age 90000000 > 86400000, so the
                    // status is STALE and the result is null.
                    if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about a fresh playlist before onHandleIntent sends
                        // any broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The STATUS extra is taken from the status field, so callers call setStatus first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * A null playlist, a null or empty filename and an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename; only a completed save returns
     * early, with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before loader is replaced, so onDestroy leaves this loader
            // uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent notifySaved = new Intent();
                notifySaved.setAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notifySaved.addCategory(Intent.CATEGORY_DEFAULT);
                notifySaved.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notifySaved);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // stores the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called right afterwards from another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86400000 ms (24 hours); createLoadIntent always
                // sends 0, which disables the check.
                long maxAgeMS = intent.getLongExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMS);
                    // Cancellation takes precedence over a loaded result: a CANCEL that arrived
                    // during loading gives CANCELLED_LOADING even when pl is non-null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastLoaded = new Intent();
                                broadcastLoaded.setAction(
                                        "net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced only on success, so a failed
                                // load keeps the previous playlist available to EXPAND and SAVE.
                                Radio131188_PlaylistManager.currentPlaylist = pl;
                                broadcastLoaded.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                                broadcastLoaded.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(broadcastLoaded);
                            }
                        } else {
                            // A null result without cancellation carries the status that
                            // loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
                            // why the load produced nothing.
                            Intent broadcastNotLoaded = new Intent();
                            broadcastNotLoaded.setAction(
                                    "net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastNotLoaded.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
                            broadcastNotLoaded.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the currently loaded playlist
                Playlist loadedPlaylist = Radio131188_PlaylistManager.currentPlaylist;
                if (loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;
                    Playlist pl = null;

                    // The intent must carry string-array resource ids for all four arrays; each
                    // defaults to 0 when absent.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");

                    // A missing filename makes getStringExtra return null, which passes this
                    // check; if SAVE_AFTER_EXPANDING is then true, savePlaylist gets a null
                    // filename and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename));
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, loadedPlaylist.id);
                        return;
                    } else {

                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.title = loadedPlaylist.title;
                                    expander.author = loadedPlaylist.author;
                                    expander.description = loadedPlaylist.description;
                                    expander.imageUrl = loadedPlaylist.imageUrl;
                                    expander.path = loadedPlaylist.folder;

                                    // Runs synchronously on the worker thread, and the value
                                    // expand returns is built into pl; a CANCEL arriving meanwhile
                                    // is seen through expander.isCancelled below.
                                    pl = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled during expand gives CANCELLED_EXPANDING even if pl was
                    // built; the error broadcast uses the playlist id captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, loadedPlaylistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (pl != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(
                                    "net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // On success the expanded playlist replaces the static one, so a
                            // following SAVE writes the expanded version.
                            Radio131188_PlaylistManager.currentPlaylist = pl;
                            broadcastExpanded.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }

                        // Saving runs after the EXPANDED broadcast within the same worker call, so
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, loadedPlaylistId);
                    }
                } else {
                    // Without a held playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }

            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is currently held, whether loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio131188_PlaylistManager.currentPlaylist, filename);
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.CANCEL".equals(action)) {
                // currently, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while onHandleIntent would only see it after the running request
            // finishes; super still queues the intent, and onHandleIntent ignores it.
            if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status rather than an instance field, so any component with
     * a ContextWrapper can call them, and they reflect the last stored status even after the
     * service has ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored value is the enum name written by setStatus, turned back into a constant
            // with valueOf; when no key is stored, the result stays UNKNOWN.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Radio131188_PlaylistManager.currentPlaylist;
    }
    /**
     * Lets other classes install a playlist for later EXPAND and SAVE requests without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio131188_PlaylistManager.currentPlaylist = playlist;
    }
}
