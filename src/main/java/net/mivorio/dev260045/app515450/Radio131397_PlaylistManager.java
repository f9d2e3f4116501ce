/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * intent's action picks the job, and its extras carry the filename, the age limit or the resource
 * ids. Each job records its progress in the status field and in shared preferences, so the static
 * helpers can read it from any context. It then reports the outcome through local broadcasts that
 * carry that status. A loaded or expanded playlist is kept in a static field, which the expand and
 * save jobs later take as input, so a load or setCurrentPlaylist must come first. A cancel intent
 * is caught in onStartCommand on the calling thread and flags the running loader or expander
 * through volatile fields.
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

public class Radio131397_PlaylistManager extends IntentService {

  // privates
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by an expand job on the worker thread and read on the main thread by onStartCommand and
   * onDestroy to cancel it, hence volatile like the loader above.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent in onStartCommand and never cleared in this class, so every later job
   * handled by this same service instance reports as cancelled.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last saved status; broadcastError reads this field, so each path calls
   * saveStatus before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives each service instance: load and expand results are stored here, and the
   * expand and save jobs take their input from it.
   */
  private static Playlist currentPlaylist = null;

  // constructors
  public Radio131397_PlaylistManager() {
    // Names the IntentService worker thread.
    super("Radio131397_PlaylistManager"); 
  }

  // intents
  private static final String INTENT_ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.";
  private static final String INTENT_ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.LOAD";
  private static final String INTENT_ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.SAVE";
  private static final String INTENT_ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.EXPAND";
  private static final String INTENT_ACTION_CANCEL = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Carries a PlaylistStatus name, as produced by name(), in error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";

  // public broadcast intents 
  public static final String BROADCAST_INTENT_ACTION_ERROR = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  // status handling
  public static final String PREFS = INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1);
  private static final String PREFS_STATUS_KEY = "STATUS";  

  // statics
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    // Reads the persisted status rather than the status field, so no running service instance is
    // needed.
    PlaylistStatus status = readStatus(ctx);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }  
    return false;
  }
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }  
    return false;
  }
  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    if (status == PlaylistStatus.EXPANDING) {
      return true;
    }  
    return false;
  }
  /**
   * Returns UNKNOWN when the key was never written; a stored value is mapped back by valueOf,
   * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));  
    }
    return status;
  }
  static Intent createLoadIntent(Context ctx, String filename) {
    // Explicit intent: the component class routes it to this service, and the action selects the
    // job in onHandleIntent.
    Intent i = new Intent(INTENT_ACTION_LOAD, null, ctx, Radio131397_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; when this extra is absent,
    // onHandleIntent falls back to one day.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return i;
  }
  public static String getActionPrefix() {
    return INTENT_ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    // Seeds the playlist that a later expand or save intent acts on.
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // overrides
  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before any job runs, since every broadcast helper sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }    
  @Override
  public void onDestroy() {
    // Cancel any pending tasks.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread, one intent at a time in arrival order, so jobs
    // never overlap within one instance.
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_LOAD.equals(action)) {
        // Written first so isLoadingOrExpanding reports true for the whole load.
        saveStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
        // The status is set before broadcastError because the broadcast copies the status field.
        if ((filename == null) || "".equals(filename)) {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Do the loading.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel flag set from onStartCommand during the load outweighs the result: even a
          // loaded playlist is then reported as CANCELLED_LOADING.
          if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // Also stores the playlist as the current one before receivers hear of it.
            broadcastSuccess(filename, playlist); 
          } else {
            // Not loaded; listeners get the status and the filename.
            broadcastNotLoadedGetZips(status, filename);
          }  
        } 
      } else if (INTENT_ACTION_EXPAND.equals(action)) {
        // Expansion needs a current playlist from an earlier load or setCurrentPlaylist; without
        // one it fails at once with ERROR_EXPANDING.
        saveStatus(PlaylistStatus.EXPANDING);
        // Current playlist is what's expanded.
        Playlist current = getCurrentPlaylist();
        if (current != null) {
          Playlist playlist = null;
          // Kept so error broadcasts can name the playlist that was being expanded.
          String prevPlaylistId = current.id;
          // Get expansion args.
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpand = (!"".equals(filenameToSave)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Checked once before starting; a cancel that arrives later is seen through
          // expander.isCancelled() below.
          if (!cancelRequested) {
            // Do the expansion.
            Resources res = getResources();
            if (res != null) {
              // Stored in the field before expanding so a cancel on the main thread can reach it.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                // The four string-array resources are passed to expand in this order.
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                // Copies the current playlist's metadata so the built playlist keeps it.
                expander.title = current.title;
                expander.author = current.author;
                expander.description = current.description;
                expander.path = current.folder;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }         
            }
          }
          if (cancelRequested || ((expander != null) && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, prevPlaylistId);
          } else if (playlist != null) {
            // Order: status first, then the audio service, then the broadcast that replaces the
            // current playlist, and only then the optional save of the expanded playlist.
            saveStatus(PlaylistStatus.EXPANDED);
            // Notify the audio service.
            AudioService.onPlaylistExpanded(current);
            // Post the expanded playlist so any clients can pick it up.
            broadcastExpanded(playlist);
            if (saveAfterExpand) {
              // Make sure to actually save it.
              savePlaylist(playlist, filenameToSave);
            } 
          } else {
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, prevPlaylistId);
          }
        } else {
          // No current playlist, so there is neither a filename nor an id to report.
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
        }
      } else if (INTENT_ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current; savePlaylist turns a null playlist or filename into
        // ERROR_SAVING.
        saveStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filenameToSave);
      }else if (INTENT_ACTION_CANCEL.equals(action)) {
        // Intentional NOP.
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches a job already
    // running in onHandleIntent instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Requests the stop; the cancel intent is still passed to super below, and onHandleIntent
        // treats it as a no-op.
        stopSelf();
      }
    }  
    return super.onStartCommand(intent, flags, startId);
  }

  // privates
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Returns null for a cancelled, failed, stale or missing file; stale, not found and I/O errors
    // also save their own status here, while cancellation is reported by onHandleIntent.
    Playlist result = null;
    // Kept in the field so onStartCommand can cancel this load from the main thread.
    loader = new Playlist.PlaylistLoader();
    if ((loader != null) && (loader != null)) {
      try {
        // Taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If it can't be loaded, return null instead of failing.
        if (loader.isCancelled() || loader.hasFailed()) {
          result = null;
        } else {
          long age = now - loader.timestamp;
          // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours old, age
          // is 90,000,000 and the playlist is stale; a future timestamp gives a negative age and
          // is stale too; a max age of 0 never marks it stale.
          boolean stale = (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis));
          if (stale) {
            saveStatus(PlaylistStatus.STALE);
            result = null;
          } else {
            result = loader.getPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file is reported as NOT_FOUND rather than as a loading error, and without a
        // stack trace.
        saveStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    } 
    return result;
  }
  private void savePlaylist(Playlist playlist, String filename) {
    // Any path that does not reach saved = true, including a null playlist or a null or empty
    // filename, ends in ERROR_SAVING plus an error broadcast.
    boolean saved = false;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      saveStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist to be saved.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        saved = true;
        saveStatus(PlaylistStatus.SAVED);
        broadcastTextIntent(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED, EXTRA_FILENAME, filename);
      } catch (IOException e) { 
        // Saving failed; reported below as an error.
        e.printStackTrace();
      }
    }   
    if (!saved) {
      saveStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }   
  }
  /**
   * Updates both the field and the preference file; commit() writes synchronously, so readStatus
   * sees the new value once this returns.
   */
  private void saveStatus(PlaylistStatus status) { 
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }
  private void broadcastTextIntent(String action, String textKey, String textValue) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // A null value is left out rather than stored as an extra.
    if (textValue != null) {
      intent.putExtra(textKey, textValue);
    }
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Either identifier may be null and is then omitted; the status extra always comes from the
   * status field.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_INTENT_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Uses the status passed in, which onHandleIntent takes from the field after loadPlaylist has
   * set it.
   */
  private void broadcastNotLoadedGetZips(PlaylistStatus status, String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Does nothing for a null playlist; otherwise it replaces the static current playlist before
   * sending, so a receiver calling getCurrentPlaylist sees the new one, and only its id travels in
   * the intent.
   */
  private void broadcastSuccess(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Keep the playlist for clients to fetch.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  /**
   * Like broadcastSuccess but without a filename; the expanded playlist becomes the current one.
   */
  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Keep the playlist for clients to fetch.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  // statics
  private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
}
