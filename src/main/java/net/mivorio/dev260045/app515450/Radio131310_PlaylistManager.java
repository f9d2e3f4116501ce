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
 * Loads, expands and saves playlists and broadcasts their status.
 */
public class Radio131310_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives this service instance; the expand and save actions read it, and
   * setCurrentPlaylist can replace it from outside.
   */
  private static Playlist currentPlaylist;

  private static final String ACTION_PREFIX =
      "net.mivorio.dev260045.app515450.Radio131310" + ".PlaylistManager.";

  /**
   * Name of the shared preferences that hold the last status.
   */
  private static final String PREFERENCES_NAME =
      "net.mivorio.dev260045.app515450.Radio131310.PlaylistManager";

  /**
   * Use in an intent to tell the playlist manager to load a playlist.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Use in an intent to tell the playlist manager to expand a playlist.  Expanding fails
   * unless a playlist has been loaded.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   * Use in an intent to tell the playlist manager to save a playlist.  Saving fails
   * unless a playlist has been loaded.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * Use in an intent to tell the playlist manager to cancel.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * The playlist manager broadcasts this action when a playlist has been loaded successfully.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";

  /**
   * The playlist manager broadcasts this action when a playlist could not be loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  /**
   * The playlist manager broadcasts this action when a playlist has been expanded successfully.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * The playlist manager broadcasts this action when a playlist has been saved successfully.
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * The playlist manager broadcasts this action when it is cancelled or encounters an error
   * loading, expanding or saving a playlist (when an error occurs, the playlist manager
   * sets the appropriate "play list error" status, such as ERROR_LOADING; check the status
   * extra in the broadcast).
   */
  private static final String
      BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

  /**
   * The extra name for the file name related to a playlist broadcast.
   */
  private static final String
      EXTRA_FILENAME =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";

  /**
   * The extra name for the maximum age in milliseconds of a playlist the
   * playlist manager should load.
   */
  private static final String
      EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The extra name for the resource id of the array whose entries will be the item files
   * of the playlist the playlist manager will expand and/or save.
   */
  private static final String
      EXTRA_FILES_RES_ID =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";

  /**
   * The extra name for the resource id of the array whose entries will be the item titles
   * of the playlist the playlist manager will expand and/or save.
   */
  private static final String
      EXTRA_TITLES_RES_ID =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * The extra name for the resource id of the array whose entries will be the item descriptions
   * of the playlist the playlist manager will expand and/or save.
   */
  private static final String
      EXTRA_DESCRIPTIONS_RES_ID =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * The extra name for the resource id of the array whose entries will be the item track types
   * of the playlist the playlist manager will expand and/or save.
   */
  private static final String
      EXTRA_TRACK_TYPES_RES_ID =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The extra name for whether the playlist manager should save a playlist after expanding it.
   */
  private static final String
      EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The extra name for the id of the playlist related to a playlist broadcast.
   */
  private static final String
      EXTRA_PLAYLIST_ID =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The extra name for the "play list error" status of the playlist manager
   * when a playlist load, expansion or save encounters an error (one of the
   * PlaylistStatus values, such as ERROR_LOADING).
   */
  private static final String
      EXTRA_STATUS =
      "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes this field on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set when a cancel action arrives; checked after loading and before expanding.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager localBroadcaster;

  /**
   * The name passed to super becomes the name of the IntentService worker thread.
   */
  public Radio131310_PlaylistManager() {
    super("Radio131310_PlaylistManager");
  }

  /**
   * Builds an intent that tells this service to load the playlist in the given file.
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio131310_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check in loadPlaylist, overriding the one-day default that
    // onHandleIntent applies when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix()  {
    return ACTION_PREFIX;
  }

  /**
   * Sets the status but sends no broadcast; the caller does that. Returns null when the loader is
   * cancelled or failed, or when the file is missing, unreadable or stale. A maxAgeMillisecs of
   * zero or less accepts any age.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

    // Kept in a field so onStartCommand and onDestroy can cancel it while the load runs.
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (playlistLoader != null) {
      try {
        // Taken before loading, so time spent in load does not count toward the age.
        long pathTime1 = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // For example, with the one-day limit of 86400000 and a timestamp 90000000 ms earlier,
          // the age exceeds the limit and the playlist is STALE. A negative age means the
          // timestamp is later than now and is also STALE.
          long ageMillisecs = pathTime1 - playlistLoader.timestamp;
          if (maxAgeMillisecs > 0
              && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }

    return playlist;
  }

  /**
   * Returns the status last stored by setStatus, or UNKNOWN if none has been stored. A stored name
   * that matches no PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences
        options =
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (options != null && options.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          options.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The status extra comes from the field, so setStatus must run before this.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {

    // A null playlist or a null or empty filename ends in ERROR_SAVING without touching any file.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The saving loader replaces any loading loader, and onDestroy leaves it running while the
    // status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The status is persisted with a synchronous commit so that readStatus and the static checks
   * below see it from any context.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences
        options =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (options != null) {
      SharedPreferences.Editor edit = options.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These report the last persisted status, not whether this service is currently running.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left to finish the write. The expander is cancelled in every
    // case.
    if (this.status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent is ignored.
    if (intent == null)
      return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Defaults to one day.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A missing or empty filename is reported as ERROR_LOADING and nothing is loaded.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation is checked after the load returns and takes precedence, so even a
        // successfully loaded playlist is then discarded.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

        } else {

          if (playlist == null) {

            // The status extra holds the reason set by loadPlaylist. It stays LOADING if the
            // loader failed or was cancelled without throwing.
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_STATUS, status.name());
            intent2.putExtra(EXTRA_FILENAME, filename);

            localBroadcaster.sendBroadcast(intent2);

          } else {

            if (playlist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_LOADED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so that receivers can read it through getCurrentPlaylist.
              currentPlaylist = playlist;
              intent2.putExtra(EXTRA_FILENAME, filename);
              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              localBroadcaster.sendBroadcast(intent2);
            }
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a local copy because the static field can be replaced while the expansion runs.
      final Playlist loadedPlaylist = currentPlaylist;
      if (loadedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        final String playlistId = loadedPlaylist.id;
        // Each id must name a string array. getStringArray throws Resources.NotFoundException for
        // any other id, including the default 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // Only an empty filename prevents saving. A null filename still passes here, and
        // savePlaylist then reports ERROR_SAVING.
        saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        // The playlist is not expanded when a cancel has already arrived.
        if (!cancelled && loadedPlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(
                loadedPlaylist.id, loadedPlaylist.title);
            if (playlistExpander != null) {

              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              playlistExpander.title
                  = loadedPlaylist.title;
              playlistExpander.author
                  = loadedPlaylist.author;
              playlistExpander.description
                  = loadedPlaylist.description;
              playlistExpander.imageUrl
                  = loadedPlaylist.imageUrl;
              // The asset folder goes with the list, so its asset tracks still play.
              playlistExpander.path = loadedPlaylist.folder;

              expandedPlaylist = playlistExpander.expand(
                  files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Cancellation takes precedence over the result, so CANCELLED_EXPANDING is reported even
        // if build returned a playlist.
        if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(loadedPlaylist);

          if (expandedPlaylist != null) {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before the broadcast, so receivers and
            // later save actions see it.
            currentPlaylist = expandedPlaylist;
            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            localBroadcaster.sendBroadcast(intent2);
          }

          // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // ends as SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(
                expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds at this point. A null playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(
          currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  /**
   * Handles a cancel request at once instead of queueing it, so that work in progress stops.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread, and the volatile flag makes it visible to the worker
        // thread between steps.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // stopSelf leads to onDestroy, which also cancels the loader unless it is saving.
        stopSelf();
      }
    }
    // The super call still queues the intent, so the cancel action also reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
