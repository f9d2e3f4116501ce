/*
 * Runs playlist load, expand, save and cancel requests as intents, handled one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. The current
 * playlist sits in a static field that other classes also read. LOAD fills it from a file, EXPAND
 * builds a new playlist from it plus string-array resources and replaces it, and SAVE writes it to
 * a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any Context. CANCEL
 * is acted on in onStartCommand on the main thread; it flags the worker and cancels the active
 * loader or expander, and the handlers check for this after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio227547_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; only LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them; SAVE reuses this field for its writer loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name so
     * receivers can tell, for example, STALE from NOT_FOUND.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and read on the worker between steps, hence volatile.
     */
    private volatile boolean cancelled = false;

    public Radio227547_PlaylistManager() {
        super("Radio227547_PlaylistManager");
    }

    /**
     * Every action and broadcast name used here starts with this prefix, while the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.";
    }

    /**
     * Reads the persisted status so components outside the service can check progress; with no
     * stored value it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        boolean b = (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
        return b;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        boolean b = (s == PlaylistStatus.EXPANDING);
        return b;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        boolean b = (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
        return b;
    }

    /**
     * commit() writes synchronously on the calling worker thread, so a readStatus made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio227547_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Builds an intent that loads the given playlist file; a max age of zero
     * disables the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.LOAD", null, context,
            Radio227547_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
        // An explicit 0 overrides the 24-hour default that onHandleIntent applies when this extra
        // is absent.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService delivers intents to onHandleIntent only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish while load loaders are marked cancelled; the expander
        // is cancelled in every state.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request briefly reads
                // as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // With no extra the staleness limit is 86,400,000 ms; createLoadIntent passes 0 to
                // switch the check off.
                long maxAge = intent.getLongExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L /* 24 hours */);
                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during loadPlaylist wins over its result, even when a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent msg = new Intent();
                        msg.setAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio227547_PlaylistManager.setCurrentPlaylist(p);
                        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    Intent msg = new Intent();
                    msg.setAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if ("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist srcPlaylist = Radio227547_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = null;
                if (srcPlaylist != null) {
                    final String srcPlaylistId = srcPlaylist.id;
                    // Missing ids default to 0, which no resource has, so getStringArray below
                    // would throw Resources.NotFoundException; callers must supply all four.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still
                    // requests a save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] desc = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = srcPlaylist.description;
                                expander.author = srcPlaylist.author;
                                expander.path = srcPlaylist.folder;
                                expander.link = srcPlaylist.link;
                                newPlaylist = expander.expand(files, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    // A cancel delivered while expand ran turns any result into
                    // CANCELLED_EXPANDING, and the new playlist is not installed.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before the static field is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        if (newPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio227547_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        if (saveAfterExpanding) {
                            // The save changes status from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set before savePlaylist checks its inputs; a null playlist or filename
                // switches it to ERROR_SAVING.
                savePlaylist(Radio227547_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued; onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before loading so age is measured from when the request began, not after a
            // slow read.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // A max age of zero or less skips the staleness check.
            long diff = start - loader.timestamp;
            // With maxAge 86,400,000 and a timestamp 25 hours old, diff is 90,000,000 and the
            // playlist is STALE; a negative diff means a future timestamp and is treated as stale
            // too.
            if (maxAge > 0L && (diff < 0L || diff > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // On success status becomes FRESH and AudioService is told before the playlist is
            // returned to onHandleIntent.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename is rejected before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, so onDestroy sees SAVING and leaves this write
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // The PLAYLIST_SAVED broadcast follows only when save returns without an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(msg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }
}
