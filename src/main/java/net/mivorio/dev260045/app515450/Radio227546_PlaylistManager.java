/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, chosen by the LOAD, EXPAND and SAVE actions. Each step writes its status both to a field
 * and to a private SharedPreferences file through setStatus, so other components can poll progress
 * with readStatus and the isBusy helpers. Each outcome goes out as a local broadcast. The newest
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE work on, so a LOAD or
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio227546_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker, and each side reads what the other writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

    public Radio227546_PlaylistManager() {
        super("Radio227546_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which only tests age when
     * the limit is above 0, so a load started here accepts a file of any age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent serviceIntent = new Intent(
            "net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.LOAD",
            null,
            ctx,
            Radio227546_PlaylistManager.class
        );
        serviceIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return serviceIntent;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * Radio227546 part.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast goes through it, and onCreate runs before any
        // onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unfinished work is cancelled, unless a save is in progress
        if ((status != PlaylistStatus.SAVING)  && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.LOAD".equals(action)) {
                // Status is written before the filename is checked, so isBusyLoading reports true
                // while the work is in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hrs
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist list = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel that arrives while loading discards even a loaded list: lastPlaylist is
                // left unchanged and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When the list is null, the status left by loadPlaylist is sent along, for
                // example STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                // itself reported failure.
                if (list != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets the new list.
                    lastPlaylist = list;
                    broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", list.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND has no playlist of its own and works on whatever the last load, expand or
                // setCurrentPlaylist left.
                Playlist list = lastPlaylist;
                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = list.id;
                Playlist addedList = null;
                int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING to be true and a filename that is not empty; a
                // null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(saveFilename) && intent.getBooleanExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Covers a cancel that came before expansion started; it reports
                // CANCELLED_EXPANDING without touching the resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, list.id);
                } else if (list != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so that onStartCommand or onDestroy can cancel it
                        // mid-expansion; the list's description, author, image and folder are
                        // copied so the built list keeps them.
                        expander = new Playlist.PlaylistExpander(list.id, list.title);
                        if (expander != null) {
                            String[] itemFiles = res.getStringArray(filesResId);
                            String[] itemTitles = res.getStringArray(titlesResId);
                            String[] itemDescriptions = res.getStringArray(descriptionsResId);
                            String[] itemTrackTypes = res.getStringArray(trackTypesResId);
                            expander.description = list.description;
                            expander.author = list.author;
                            expander.imageUrl = list.imageUrl;
                            expander.path = list.folder;
                            addedList = expander.expand(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
                        }
                    }
                }
                // Checked after expansion, so a cancel during expand drops addedList, and
                // lastPlaylist keeps the unexpanded list.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (addedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the list as it was before expansion; receivers of the
                    // broadcast get the new list's id.
                    AudioService.onPlaylistExpanded(list);
                    if (addedList != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = addedList;
                        broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", addedList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so receivers hear of the
                    // expansion before the save result.
                    if (save) {
                        savePlaylist(addedList, saveFilename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; a null list or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach work already running on the worker; the CANCEL intent is then still
                // queued and handled as a no-op.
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
     * Returns null on cancel, loader failure, staleness or I/O error; status is set for stale, not
     * found and I/O errors, but left as LOADING when the loader reports cancel or failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist res = null;
        PlaylistStatus errorStatus = null;

        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return res;
                }

                // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the file is STALE; a timestamp in the future gives a
                // negative age, which is also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                res = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears only of fresh lists.
                AudioService.onPlaylistLoaded(res);
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is its subclass.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return res;
    }

    private void savePlaylist(Playlist list, String fileName) {
        if ((list == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, and the status is SAVING, so onDestroy leaves
        // this save running.
        loader = new Playlist.PlaylistLoader(list);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so another component calling readStatus right after sees the
     * new value; the in-memory field is what broadcastError reports.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        lastPlaylist = list;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored text is an enum name() that
     * valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            res = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    static boolean isBusyLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
