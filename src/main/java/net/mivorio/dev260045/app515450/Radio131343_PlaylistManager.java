/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the list they share in the static currentPlaylist and reporting each outcome as an
 * in-process broadcast through LocalBroadcastManager. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so static helpers such as isExpanding can read
 * progress from any ContextWrapper without holding the service. A load fills currentPlaylist, an
 * expand reads it and replaces it with the expanded list, and a save writes whichever list is
 * current, so expand and save depend on an earlier load or setCurrentPlaylist call. Cancel
 * requests are caught in onStartCommand on the main thread and set flags the worker checks after
 * each step.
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

public class Radio131343_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the list outlives a single service instance; nothing here synchronizes access to
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every method that broadcasts needs it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast action names to notify recipients that various events have occurred.
     */
    private static final String BROADCAST = "broadcast";

    /**
     * Each name is the prefix plus "broadcast." plus the event, for example
     * "net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.ERROR"; calling
     * getActionPrefix here works whatever the field order, because it only returns a constant
     * expression.
     */
    private static final String ERROR = getActionPrefix() + BROADCAST + ".ERROR";
    private static final String PLAYLIST_LOADED = getActionPrefix() + BROADCAST + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + BROADCAST + ".PLAYLIST_SAVED";
    /**
     * Actions we can be asked to perform
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Data passed in with actions
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";
    /**
     * Extra keys use a prefix without the Radio131343 segment, unlike the action names.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /*
     * Shared Preferences
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515450.Radio131343.PlaylistManager";
    /**
     * Key under which setStatus stores the status constant's name.
     */
    private static final String STATUS = "STATUS";

    public Radio131343_PlaylistManager() {
        super("Radio131343_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context cx, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, cx, Radio131343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio131343." + "PlaylistManager" + ".";
    }

    /**
     * Returns the loaded playlist or null; null follows cancellation, loader failure, a stale
     * file, a missing file or an I/O error. All but cancellation and failure set a matching
     * status, while those two leave the status unchanged. On success AudioService is notified
     * before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            Playlist playlist = null;
            // Sampled before loading, so the file's age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;
            long fileAge = now - playlistLoader.timestamp;
            // A positive limit rejects a timestamp in the future or one older than the limit: with
            // the one-day default of 86,400,000 ms, a file written two days earlier gives fileAge
            // 172,800,000 and is marked STALE. A zero or negative limit accepts every age.
            if (maxAgeMillis > 0 && (fileAge < 0 || Math.abs(fileAge) > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the status last stored by setStatus, falling back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Sends an ERROR broadcast with the current status name; the file name and playlist id extras
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio131343_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the list that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio131343_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the file name, or sets
     * ERROR_SAVING and broadcasts an error when either argument is null, the name is empty, or the
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the name synchronously with commit, so a readStatus call made
     * right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Radio131343_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader's state is not switched to CANCELLED, so the
        // write is not cut off; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
            // always supplies 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
            // through ERROR rather than PLAYLIST_NOT_LOADED; the expander check also sees an
            // expander left over from an earlier expand request.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist == null) {
                Intent intent2 = new Intent();
                intent2.setAction(PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason, such as STALE or NOT_FOUND, set inside
                // loadPlaylist.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (playlist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers calling getCurrentPlaylist see the
                // new list.
                Radio131343_PlaylistManager.currentPlaylist = playlist;
                intent2.putExtra(EXTRA_FILENAME, fileName);
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent2);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a list from an earlier load or setCurrentPlaylist; without one it
            // ends in ERROR_EXPANDING with no extras.
            final Playlist playlist = Radio131343_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // The four ids name string-array resources that are read and passed to the expander
            // side by side.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards also needs the boolean extra; an empty file name turns it off,
            // while a null name passes this check and makes savePlaylist report ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (!cancelled && playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        // The asset folder goes with the list, so its asset tracks still play.
                        expander.path = playlist.folder;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expansion discards the result even when expansion
            // finished.
            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(PLAYLIST_EXPANDED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // As with a load, the list is made current before the broadcast goes out.
                Radio131343_PlaylistManager.currentPlaylist = expandedPlaylist;
                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intent2);
            }
            // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever list is current; a null list or a missing file name ends in
            // ERROR_SAVING.
            savePlaylist(Radio131343_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
