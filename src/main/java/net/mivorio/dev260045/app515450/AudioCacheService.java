/*
 * Keeps an in-memory map from audio URIs to local file paths and download states, starts downloads
 * through the FileDownloader service, and reports every outcome as a local broadcast. Maps are
 * named by a file name: the `cache` field holds the selected one, `currentFile` holds its name,
 * and the static `caches` registry holds every map by name. The AudioCacheLoader and
 * AudioCacheSaver services load and save those maps, and `loadingFile`, `savingFile` and
 * `nextFile` keep a second load or save of the same name from starting too early. Each call to
 * `download` adds one to `activeDownloads` and puts the service in the foreground. A receiver's
 * finish, cancel or error reply takes one off again, and when the count reaches zero the service
 * saves the map if it changed and leaves the foreground. Replies from the downloader, loader,
 * saver and updater services arrive through the four inner receivers registered in `onCreate`.
 */
package net.mivorio.dev260045.app515450;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mivorio.dev260045.app515450.CacheItem.CacheState;
import net.mivorio.dev260045.app515450.FileDeleteTask.FileDeleteCallback;

/**
 * Audio file download and caching service.
 * Uses {@link FileDownloader} to schedule downloads of audio files
 * to be stored on the device's local storage.
 */
public class AudioCacheService extends Service implements StatusTask {

    /**
     * Registry of maps keyed by map file name, static so every instance of the service in the
     * process sees it; `putCache` creates it lazily as a ConcurrentHashMap, and `onDestroy` leaves
     * it untouched because it only clears the instance field `cache`.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * The four receivers are registered in `onCreate` and unregistered and nulled in `onDestroy`,
     * so a null field means that receiver is not currently listening.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by `getNotificationBuilder` and reused, so each progress update edits the same
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the map the loader was last started for; `startLoader` will not start a second load
     * of this name until one of the loader receiver branches, `onCreate` or `onDestroy` resets it
     * to the empty string.
     */
    private String loadingFile;
    /**
     * Name of the map being saved; `startSaver` skips a second save of the same name until the
     * saver receiver gets SAVED, CANCELLED or ERROR for it and resets this to empty.
     */
    private String savingFile;
    /**
     * Name of the selected map, empty until `setCurrentFile` selects one; it is also sent to
     * FileDownloader as AUDIO_CACHE_FILENAME, so the downloader receiver can tell whether a reply
     * belongs to the selected map.
     */
    private String currentFile = "";
    /**
     * Name of a map whose load waits for a save to end; each saver receiver branch starts its
     * loader and empties it, and `startLoader` empties it once that name is loaded.
     */
    private String nextFile = "";

    /**
     * URIs whose download was started and has not finished yet; created lazily as an ArraySet, so
     * adding a URI twice keeps one entry, and set back to null whenever the receivers empty it,
     * which is why `isPending` checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads holding the foreground notification; each increment in `download` is
     * undone either by `releaseUnstartedDownload` or by a receiver branch, and every decrement
     * clamps at zero before `stopForeground` runs.
     */
    private int activeDownloads;

    /**
     * `isChanged` compares this with `lastChangeTime`: a change at 1000 ms and a save at 1500 ms
     * mean no save is needed, while a later change at 2000 ms makes the map dirty again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
     * the unable_to_delete_file text; `selectFile` and the loader receiver attach it again to
     * every map they adopt, so results always reach this service.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if ( success ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Assigned in `onCreate`; every broadcast helper and receiver registration uses it, so none of
     * them may run before `onCreate`.
     */
    LocalBroadcastManager broadcaster;

    // Map cache in memory management.
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * A null or empty name is ignored; a null map removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would not accept.
     */
    public static void putCache(String filename, AudioCacheMap c) {
        if ( filename != null && filename.length() > 0 ) {
            if ( caches == null ) {
                caches = new ConcurrentHashMap<>();
            }
            if ( caches != null ) {
                if ( c != null ) {
                    caches.put(filename, c);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any `putCache` has
     * created the registry.
     */
    public static AudioCacheMap getCache(String filename) {
        if ( filename != null && filename.length() > 0 && caches != null ) {
            return caches.get(filename);
        }
        return null;
    }


    /**
     * Marks the map dirty by stamping `lastChangeTime`, which `saveIfChanged` and the
     * ONLY_IF_CHANGED save read. It then broadcasts STATUS_CHANGE with the state's enum name and
     * the URI, and forwards the same call to `externalListener` when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if ( externalListener != null ) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Optional second listener that gets each status change after the broadcast; left null, only
     * the broadcast is sent.
     */
    private StatusListener externalListener;

    /**
     * False when nothing is pending, including the state after the set was emptied and nulled.
     */
    boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    private void addPending(String filename) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Always saves the map in `cache`, whatever name is passed, so the caller must pass the name
     * that map belongs to; `setCurrentFile` does this before switching maps.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * DELETED carries the map key as FROM_URI and the removed file as TO_PATH, the same extras
     * that DOWNLOADED uses.
     */
    void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", filename);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE and no ERROR_MESSAGE, used when the failure has no message
     * to report, such as a missing map file or a download error without text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FILE", "");
        broadcaster.sendBroadcast(intent);

    }

    /**
     * ERROR with a readable message and the key or map name it concerns; listeners tell it from
     * `broadcastError` by the ERROR_MESSAGE extra.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FILE", file);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * Sent for a cancelled load or save of a map, with the map name as FILENAME; cancelled
     * downloads only change state and send no broadcast from here.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Delegates to the map; does nothing after `onDestroy` has cleared `cache`.
     */
    public void setStatus(String uri, CacheState status) {
        if ( cache != null ) {
            cache.setState(uri, status);
        }
    }

    public void setPinned(String uri, boolean pinned) {
        if ( cache != null ) {
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * Shorthand for a download that keeps an existing cached file and sends no autoplay intent.
     */
    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false when there is no map, the URI is empty, or the
     * device has no network. Autoplay settings and the selected map name travel with the
     * downloader intent and come back in its replies.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // Checked before counting, so a repeated request for a running download neither adds to
        // `activeDownloads` nor starts a second downloader.
        if ( isPending(uri) ) {
            return true;
        }
        // A single foreground notification reflects the current download status.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counted before any check below, so each early exit after this point must call
        // `releaseUnstartedDownload` to undo it and keep the count paired with running downloads.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if ( cache != null ) {
            if ( uri != null && uri.length() > 0 ) {
                // A cached entry whose file is still on disk needs no download: the state is set
                // to READY and ALREADY_IN_CACHE reports where the file is. If the file was
                // removed, the code falls through and downloads it again.
                if ( !overwrite && cache.contains(uri) ) {
                    String file = cache.getPath(uri);
                    if ( new File(file).exists() ) {
                        cache.setState(uri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", uri);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.TO_PATH", file);
                        broadcaster.sendBroadcast(intent);
                        releaseUnstartedDownload();
                        return true;
                    }
                }

                // The state is set to QUEUED before the downloader starts, so listeners see the
                // request at once and `cancelDownload` accepts it from then on.
                if ( NetworkState.isConnected()) {
                    // Mark the status as QUEUED right away
                    cache.setState(uri, CacheState.QUEUED);

                    // Make sure the cache directory exists
                    new File(cache.getDirectory()).mkdirs();
                    // Get the file path that we will download to
                    String file = cache.createPath(uri);
                    // The new path is stored in the map first and then read back for the intent,
                    // so the map and the downloader always agree on the target file.
                    cache.setPath(uri, file);

                    // Start the downloader
                    Intent dl = new Intent(this, FileDownloader.class);
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", uri);
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.TO_PATH", cache.getPath(uri));
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.ACCEPT_HEADER", "audio/*");
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", autoplay);
                    // Tags the download with the selected map's name; the receiver compares it
                    // with `currentFile` to decide whether the reply updates this map or must go
                    // to AudioCacheUpdater.
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.AUDIO_CACHE_FILENAME", currentFile);
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.TIMESTAMP", System.currentTimeMillis());
                    if ( autoPlayIntent != null ) {
                        dl.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    dl.putExtra("net.mivorio.dev260045.app515450.extra.OVERWRITE", false);
                    ArrayList<String> unAcceptable = new ArrayList<String>();
                    unAcceptable.add("text/html");
                    dl.putStringArrayListExtra("net.mivorio.dev260045.app515450.extra.UNACCEPTABLE_MIME_TYPES", unAcceptable);
                    startService(dl);
                    // Marked pending only after the downloader was started, so the receivers'
                    // `isPending` check treats this download as counted.
                    addPending(uri);
                    return true;
                }
            }
        }
        // Reached when there is no map, the URI is empty, or there is no network; the increment
        // above is undone and the caller gets false.
        releaseUnstartedDownload();
        return false;
    }

    /**
     * Undoes the increment in `download`. Example: with nothing running, a request for a cached
     * file raises the count to 1, this lowers it to 0, and the notification goes away; with one
     * other download running it goes 1 to 2 to 1 and the notification stays.
     */
    private void releaseUnstartedDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * True only when the current map holds the key; false when no map is present.
     */
    public boolean isInCache(String key) {
        if  (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public boolean isTracked(String key) {
        if  (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }
    /**
     * Returns `CacheItem.empty()` instead of null when there is no map, so callers can read the
     * item without a null check.
     */
    public CacheItem getCacheItem(String key) {
        if  (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public void setProgress(String key, int bytes) {
        if  (cache != null) {
            cache.setProgress(key, bytes);
        }
    }
    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL intent for FileDownloader; state, pending
     * set and counter are updated later, when the downloader broadcasts CANCELLED and the receiver
     * handles it.
     */
    public void cancelDownload(String key) {
        if  (cache != null) {
            if ( key != null && key.length() > 0 ) {
                CacheState currentState = cache.getState(key);
                if ( currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING ) {
                    Intent stop = new Intent("net.mivorio.dev260045.app515450.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    stop.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", key);
                    stop.putExtra("net.mivorio.dev260045.app515450.extra.TIMESTAMP", System.currentTimeMillis());
                    // The map name is sent along so the downloader's CANCELLED reply carries it
                    // and the receiver can match it with `currentFile`.
                    stop.putExtra("net.mivorio.dev260045.app515450.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(stop);
                }
            }
        }
    }


    /**
     * Returns false when there is no map, the key is empty, the device is offline, or the key is
     * not in the map, and true otherwise. An existing file is deleted on a background
     * FileDeleteTask and reported through the callback; a file already gone is unpinned and set
     * READY at once without a broadcast; an empty path changes nothing.
     */
    public boolean deleteCachedFile(final String file) {
        if  (cache == null) {
            return false;
        }
        if ( file == null || file.length() == 0 ) {
            return false;
        }
        if ( !NetworkState.isConnected()) {
            return false;
        }
        if ( !cache.contains(file) ) {
            return false;
        }
        final String path = cache.getPath(file);
        if ( path != null && path.length() > 0 ) {
            if ( new File(path).exists() ) {
                // Runs once the task has tried the delete: on success the entry is unpinned, set
                // back to READY and DELETED is broadcast; on failure only an ERROR message naming
                // the path is sent.
                FileDeleteCallback callback = new FileDeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            cache.setPinned(file, false);
                            cache.setState(file, CacheState.READY);
                            broadcastDeleted(file, path);
                        } else {
                            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                FileDeleteTask del = new FileDeleteTask(callback);
                del.execute(path);
                return true;
            } else {
                cache.setPinned(file, false);
                cache.setState(file, CacheState.READY);
            }
        }
        return true;
    }

    public String getCachePath(String key) {
        if  (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * The name must not be null, since its length is read first. Choosing the selected name does
     * nothing. With a map already selected, that map is registered and saved under its own name,
     * then the new one is selected without merging. On the first selection, with `currentFile`
     * empty, entries added to the initial unnamed map are merged into the chosen map: selecting
     * "a" first merges, then selecting "b" saves "a" and selects "b" unmerged.
     */
    public void setCurrentFile(String filename) {
        if ( filename.length() > 0 ) {
            if ( cache != null ) {
                // if current file is same as selected file, just return
                if (filename.equals(currentFile)) {
                    return;
                }
                // Save the current cache if there is one
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    // merge changes into new cache
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * Skips names marked as missing in preferences and the selected map itself; otherwise it
     * starts a loader with MERGE_AND_DELETE, whose LOADED reply the loader receiver folds into the
     * current map. It does not set `loadingFile`, so it never blocks a normal `startLoader` of the
     * same name.
     */
    public void preload(String filename) {
        if ( filename.length() > 0 ) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
                load.putExtra("net.mivorio.dev260045.app515450.extra.MERGE_AND_DELETE", true);
                // Starting the service will load the map from disk into memory
                startService(load);
            }
        }
    }

    /**
     * When the registry has no map for the name, a new empty map is registered and a loader
     * started; when the loader later reports LOADED for the current name, this runs again and
     * adopts whatever map the registry then holds. `merge` only applies when a registered map
     * exists, and `currentFile` is updated in both branches.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap c = getCache(filename);
        if ( c == null ) {
            // Create a new cache
            cache = new AudioCacheMap(deleteListener);
            // Attach the status listener
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            // Ensure the delete and status listeners are attached
            c.deleteListener = deleteListener;
            c.statusListener = statusListener;
            // Folds the previously selected map into the adopted one; skipped when both are the
            // same object, so a map never merges into itself.
            if ( merge && cache != null && c != cache ) {
                c.merge(cache);
            }
            cache = c;
        }
        currentFile = filename;
    }

    /**
     * Ignores empty names and the name already being loaded. `loadingFile` is set before the
     * service starts, so a repeated request in the meantime is dropped, and a queued `nextFile` of
     * the same name is cleared because its load is now under way.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
                // Save the currently loading file name
                loadingFile = filename;
                // Starting the service will load the map from disk into memory
                startService(load);
                // was queued up?
                if (filename.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }


    /**
     * The saver intent carries only the name, so the map is registered under that name in the
     * shared registry first. A second save of the name being saved is skipped until the saver
     * receiver resets `savingFile`.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ( filename != null && filename.length() > 0 && map != null ) {
            if ( !filename.equals(savingFile) ) {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                save.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
                // Save the currently saving file name
                savingFile = filename;
                // Starting the service will save the map from memory into disk
                ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * True when a status change or load was stamped after the last completed save.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the selected map under `currentFile`; with no map selected the empty name makes
     * `startSaver` do nothing.
     */
    private void saveIfChanged() {
        if ( isChanged() ) {
            System.currentTimeMillis();
            // Save the file map to a file
            startSaver(currentFile, cache);
        }
    }

    /**
     * Uses the "audio_cache" channel created in `onCreate`; the notification is ongoing and alerts
     * only once, so the frequent progress updates from the downloader receiver stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder that wraps this instance, through which they call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind for later binds; the maps stay in memory and
     * are not saved here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Do not save the map to disk, just leave it in memory.
        return true;
    }

    /**
     * `broadcaster` must be set first, since every receiver registration below and every broadcast
     * helper uses it. The notification channel exists only on Android O and later, where it is
     * required before the first foreground notification. Each receiver is registered once, guarded
     * by its null field, so a second call keeps the existing registrations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing one or the DEFAULT instance, and the status listener is
        // attached so changes are broadcast from the start.
        if  (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("net.mivorio.dev260045.app515450.FileDownloader.broadcast.PROGRESS");

            downloadedFilter.addAction("net.mivorio.dev260045.app515450.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("net.mivorio.dev260045.app515450.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, savedFilter);
                // Resets the name of the map being saved together with the saver receiver's
                // registration, so a stale name cannot block the first save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loadedFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updatedFilter = new IntentFilter("net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updatedFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can change state during teardown;
     * `saveIfChanged` then still needs `cache` and `currentFile`, and only after it are the
     * listeners detached and the map dropped, leaving the registry copy without references back
     * into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if ( cache != null ) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Actions arrive as started-service intents: START only starts the service, SET_ITEM does
     * nothing, and the others map onto the public methods. START_NOT_STICKY means the system does
     * not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.START")) {
            // Only starts the service
        } else if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE without a FILENAME falls back to the selected map's name;
            // `saveCache` saves the current map whatever name ends up here.
            if (( filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.ONLY_IF_CHANGED", false);
            if ( onlyIfChanged ) {
                if ( isChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
            if (( filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
            PendingIntent autoPlayPending = intent.getParcelableExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoPlayPending);
        } else if (action.equals("net.mivorio.dev260045.app515450.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the loader's replies. A normal LOADED is accepted only for the selected name. With
     * MERGE_AND_DELETE, from `preload`, the loaded map absorbs the current one and becomes the
     * current map, and its own map file is retired.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.MERGE_AND_DELETE", false);
                    boolean deleted = false;
                    // Merge path: with current "a" holding map A and "b" loading B, B absorbs A
                    // and becomes `cache`, the registry maps "a" to B, b's file is deleted in the
                    // background, "b" is marked missing and its registry entry is removed.
                    if ( mergeAndDelete ) {
                        if ( !filename.equals(currentFile) ) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    // Ensure the delete and status listeners are attached
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    // The merged map is registered under the selected name, not
                                    // the loaded one, so later saves of `currentFile` write the
                                    // combined content.
                                    putCache(currentFile, cache);
                                }
                                // Delete the map file
                                File removed = getFileStreamPath(filename);
                                String path = removed.getAbsolutePath();
                                if ( removed.exists() ) {
                                    // Nothing depends on the delete result; the name is marked
                                    // missing below whether or not the file could be removed.
                                    FileDeleteCallback callback = new FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {

                                        }
                                    };
                                    FileDeleteTask del = new FileDeleteTask(callback);
                                    del.execute(path);
                                }
                                // Marks the name so `preload` never loads this retired map again.
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                    } else {
                        // compare the loaded file name to the currently selected file name
                        if ( filename.equals(currentFile) ) {
                            // The correct cache was loaded.
                            selectFile(filename, true);

                            // nextFile was queued up to avoid having the saver and loader run at the same time.
                            if ( filename.equals(nextFile) ) {
                                nextFile = "";
                            }
                            // Stamped as a change so the next save check writes the adopted map
                            // back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                        return;
                    }
                    // Only a completed merge broadcasts LOADED; a preload whose map is missing
                    // from the registry or is the selected map returns quietly.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                // Only the load this service is tracking counts; a cancel for any other name is
                // ignored.
                if ( filename != null && filename.equals(loadingFile) ) {
                    // The loader was cancelled.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                // Remember missing maps so preload does not start an AudioCacheLoader for them again.
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.MERGE_AND_DELETE", false);
                // A preloaded map that does not exist is remembered in preferences so it is not
                // requested again; a normal load of the tracked name instead reports a generic
                // error.
                if ( mergeAndDelete ) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // The loader could not load the file map, probably because it did not exist.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.MERGE_AND_DELETE", false);
                // Errors from preload merges are dropped silently; only a failed normal load of
                // the tracked name is reported.
                if ( !mergeAndDelete ) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // The loader could not load the file map.
                        broadcastError();
                        loadingFile = "";
                    }

                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the name into the "AudioCacheService" preferences, the key `preload`
     * reads; `apply` writes in the background, so the call returns at once.
     */
    private static void setNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's replies; only the save of `savingFile` counts. Each outcome frees
     * `savingFile` and starts the load queued in `nextFile`, and only SAVED updates
     * `lastSaveTime`.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                // SAVED stamps the save time, which clears `isChanged` until the next status
                // change, and is passed on as the service's own SAVED broadcast.
                if ( filename != null && filename.equals(savingFile) ) {
                    // Track the save time so unchanged maps are not saved again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("net.mivorio.dev260045.app515450.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);
                    savingFile = "";

                    // Start the loader that was queued up while the saver was running.
                    if ( nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }

                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // The saver was cancelled.
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Start the loader that was queued up while the saver was running.
                    if ( nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    broadcastError();
                    savingFile = "";

                    // Start the loader that was queued up while the saver was running.
                    if ( nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    //
    // Handles FileDownloader messages.
    //
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reply belongs to the selected map when its AUDIO_CACHE_FILENAME equals
            // `currentFile`; each branch below also accepts URIs the current map tracks, so a
            // download started for another map still updates a shared entry.
            String cacheName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.AUDIO_CACHE_FILENAME");
            boolean fromCache = cacheName != null && cacheName.equals(currentFile);
            // The state moves to DOWNLOADING and the URI is marked pending again; the ArraySet
            // keeps it once, so a URI added in `download` is not duplicated.
            if ( "net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
                if ( uri != null && uri.length() > 0) {
                    if ( fromCache || cache.isTracked(uri) ) {
                        String file = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.TO_PATH");
                        // Set download state to downloading
                        cache.setState(uri, CacheState.DOWNLOADING);
                        addPending(uri);
                        Intent downloading = new Intent();
                        downloading.setAction("net.mivorio.dev260045.app515450.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", uri);
                        downloading.putExtra("net.mivorio.dev260045.app515450.extra.TO_PATH", file);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            // Pins the entry so it stays cached, sets DOWNLOADED and fires the autoplay intent if
            // one was sent; a cancelled PendingIntent is ignored and the download still counts as
            // done.
            if ( "net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
                if ( uri != null && uri.length() > 0) {
                    if ( fromCache || cache.isTracked(uri) ) {
                        String file = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.TO_PATH");
                        cache.setPinned(uri, true);
                        // Set download state to downloaded
                        cache.setState(uri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads counted as active are finished here.
                        boolean wasCounted = fromCache || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, file);
                        // Only a counted download lowers the counter; at zero the map is saved if
                        // changed and the notification is removed, in that order.
                        if ( wasCounted ) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The file belongs to another cache map, so let the updater record it there.
                    if ( !fromCache ) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.TO_PATH");

                        if ( cacheName != null && !cacheName.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty() ) {

                            Intent update = new Intent("net.mivorio.dev260045.app515450.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy the intent params from download to updater
                            if ( intent != null ) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("net.mivorio.dev260045.app515450.extra.AUDIO_CACHE_FILENAME", cacheName);
                            update.putExtra("net.mivorio.dev260045.app515450.extra.KEY", uri);
                            update.putExtra("net.mivorio.dev260045.app515450.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            if ( "net.mivorio.dev260045.app515450.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
                if ( uri != null && uri.length() > 0) {
                    if ( fromCache || cache.isTracked(uri) ) {

                        // Byte counts are longs in the intent and default to 0; they are cast to
                        // int for the notification's progress bar.
                        long progress = intent.getLongExtra("net.mivorio.dev260045.app515450.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app515450.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.TO_PATH");
                        if ( toPath == null ) {
                            toPath = "";
                        } else {
                            // Shows only the file name: "/data/music/song.mp3" becomes "song.mp3";
                            // a backslash is the separator only when there is no slash, and a name
                            // without either is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                toPath = toPath.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posting again under the same id used by `startForeground` updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ( "net.mivorio.dev260045.app515450.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
                if ( uri != null && uri.length() > 0) {
                    if ( fromCache || cache.isTracked(uri) ) {
                        // The state is always set to CANCELLED, but the pending set and counter
                        // change only for a counted download, as in the DOWNLOADED branch.
                        cache.setState(uri, CacheState.CANCELLED);
                        if ( fromCache || isPending(uri) ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ( "net.mivorio.dev260045.app515450.FileDownloader.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.FROM_URI");
                if ( uri != null && uri.length() > 0) {
                    if ( fromCache || cache.isTracked(uri) ) {
                        // The downloader's message is passed on when it has one; otherwise
                        // listeners get the generic ERROR without text.
                        cache.setState(uri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                        if ( errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if ( fromCache || isPending(uri) ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // This is used to alert the service that we have finished updating a cache.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.KEY");
                if ( uri != null && uri.length() > 0 ) {
                    String file = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URIs this service counted lower `activeDownloads`, so replies for
                    // downloads started elsewhere cannot push the counter down.
                    if ( isPending(uri) ) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, file);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, file);
                    }
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.KEY");
                if ( uri != null && uri.length() > 0 ) {
                    // A cancelled or failed update only releases a counted download; it sends no
                    // broadcast, since the downloader's own reply was already handled.
                    if ( isPending(uri) ) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "net.mivorio.dev260045.app515450.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.KEY");
                if ( uri != null && uri.length() > 0 ) {
                    if ( isPending(uri) ) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
