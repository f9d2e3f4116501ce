/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * handles downloads and cached files. The playlist is either built directly from resource arrays
 * in onCreate or requested from Radio131173_PlaylistManager with LOAD, EXPAND and SAVE intents;
 * that service answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * `playlist` and pushes to the player. The `playlist`, `audioService` and `audioCacheService`
 * fields are shared by every handler and are only filled once the bindings made in onStart
 * connect, so each use checks them for null. Row context menus route by group id to track-info,
 * share, ringtone, download and cache actions. Ringtone requests pass through a write-settings
 * step and a storage-permission step, with pendingType and pendingPosition carrying the request
 * across the dialogs and system callbacks.
 */
package net.mivorio.dev260045.app515450;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the transport buttons itself and receives row taps and per-row context-menu
 * creation from PlaylistAdapter.
 */
public class Radio131173
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static ActivityHelper sharedHelper = new ActivityHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;

  private SeekBar seekBar; 
  /**
   * Starts at -1, meaning not yet filled; onCreate replaces it with AppLabels.getLabelId, and the
   * share paths pass it to AppLabels.getLabel for the fallback text.
   */
  int accentColor = -1;
  private TextView trackTitleView;
  /**
   * Context-menu ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission step;
   * -1 means no request is pending.
   */
  private int pendingType = -1;
  /**
   * Playlist row that the pending ringtone request applies to; it is reset to -1 together with
   * pendingType whenever a request completes or is dropped.
   */
  private int pendingPosition = -1;
  /**
   * Set by cacheConnection when the cache service connects; until then the download and cache
   * actions fall back to starting the service with intents.
   */
  private AudioCacheService audioCacheService;
  /**
   * Becomes true as soon as onStart issues the bind, not only on connection, so onStop knows it
   * must unbind; a disconnect clears it.
   */
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so that quick toggles of shuffle or repeat replace the shown text instead
   * of queuing new toasts.
   */
  private Toast toast = null;
  private AudioServiceReceiver audioReceiver;
  /**
   * Recomputed by applyToolbarTheme; baseColor is the tint applied to the control icons and the
   * title and time texts.
   */
  private int baseColor = -536870913;
  private int iconColor = -536870913;
  /**
   * playerBound is true only after onServiceConnected; playerConnecting marks a bind issued but
   * not yet connected, so onStart and playTrack avoid binding twice and onStop unbinds in either
   * case.
   */
  private boolean playerBound = false;
  private boolean playerConnecting = false;
  /**
   * Each flag gates both adding its entry in onCreateItemContextMenu and acting on that entry in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Last text passed to setTrackTitle; it is saved across recreation and compared with the
   * no_track string to decide when the title may be cleared.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * Flipped by the blink runnable on each tick, so the time view alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler(); 
  private int lastRotation = -1;
  /**
   * Item whose track info is being fetched; it is saved under "GettingTrackInfo" so that after
   * recreation the progress dialog and the lookup can resume.
   */
  AudioItem pendingItem;
  /**
   * Track index requested by the "AutoPlayTrack" intent extra, -1 for none; whichever of
   * refreshAdapter or onServiceConnected first has both a playlist and a service consumes it.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Compared by isNewBadHtml with a live stream's URI; when they are equal the metadata fetch is
   * skipped and the dialog is shown without stream data.
   */
  volatile String lastBadHtml;
  /**
   * Background reconciliation started by cacheConnection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
   * playlist manager; it drives the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Records that the refresh spinner was asked for before the menu item existed;
   * onCreateOptionsMenu replays it once the item is created.
   */
  private boolean refreshPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item at all.
   */
  private boolean needRefreshAction;
  /**
   * Running metadata or info task for dialog 3; cancelling the progress dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask currentTask;
  /**
   * True while the track-info dialog should be visible; it is saved so the dialog is rebuilt after
   * recreation, and both dialog buttons clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private StatusTask statusTask;
  private int toolbarColor;
  /**
   * Inflated once in onCreateDialog(2) and filled again in every onPrepareDialog(2).
   */
  private View trackInfoView;
  /**
   * The trackInfo fields are the content of dialog 2; startTrackInfo writes them before showing it
   * and onSaveInstanceState stores them so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Every receiver here is registered with this local manager, so only broadcasts sent inside the
   * app process reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Stores the request first so the asynchronous branches can find it later. A check result of 0
   * is PackageManager.PERMISSION_GRANTED. When storage access is missing, a rationale dialog is
   * shown if the system advises one, otherwise the permission is requested directly; in both cases
   * the request code is the ringtone kind, so onRequestPermissionsResult can switch on 1, 2 or 3.
   * When access is already granted the ringtone is set at once.
   */
  @SuppressWarnings("deprecation")
private void setRingtoneWithPermission(int ringtoneType, int pos)
  {
    this.pendingType = ringtoneType;
    this.pendingPosition = pos;
    int permissionCheck = ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != 0)
    {
      // The rationale dialog's positive button (-1, BUTTON_POSITIVE) issues the request; negative
      // (-2) or any other button and a cancel drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog2, int which)
          {
            switch (which)
            {
            case -1: 
              ActivityCompat.requestPermissions(Radio131173.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio131173.this.pendingType);
              break;
            case -2: 
            default: 
              Radio131173.this.pendingType = -1;
              Radio131173.this.pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog2)
          {
            Radio131173.this.pendingType = -1;
            Radio131173.this.pendingPosition = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      }
    }
    else
    {
      // Maps the context-menu kind to the ringtone type the service and getRingtoneTypeName
      // understand: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4.
      switch (ringtoneType)
      {
      case 1: 
        setRingtone(pos, 1);
        break;
      case 2: 
        setRingtone(pos, 2);
        break;
      case 3: 
        setRingtone(pos, 4);
        break;
      }
      // Cleared after the attempt so that a later onActivityResult cannot repeat it.
      this.pendingType = -1;
      this.pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age in
   * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter makes the receiver expand the playlist instead. Callers pass 86400000 (24 hours) or
   * 0.
   */
  private void loadPlaylist(long maxAgeMsecs)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.action.LOAD", null, this, Radio131173_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131173_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
    startService(intent);
  }

  /**
   * The same click listener receives both buttons and tells them apart by the which argument; back
   * or an outside tap goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Called when a track-info lookup finishes; clearing currentTask and pendingItem right away
   * means a later save no longer asks to resume the lookup. The dialog work is posted so it runs
   * on the main thread whichever thread calls this.
   */
  void startTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    this.currentTask = null;
    this.pendingItem = null; 
    if ((this.handler != null) ){
      this.handler.post(new Runnable()
      {
        public final void run() {
        	// Dismisses and discards the progress dialog 3 so a later lookup gets a freshly
        	// created one.
        	removeDialog(3);
          // Without stream data only the item title is shown and the empty shoutcast text makes
          // onPrepareDialog hide that section.
          if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            // With a song title the item title and song title are separated by a blank line; for
            // item "Jazz" and song "Tune" the title becomes "Jazz", two line separators, then
            // "Tune".
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + trackInfo.getSongTitle() : item.title);
            String lineSep = System.getProperty("line.separator");
            // A non-zero status counts as online; each listener, peak, max and bitrate figure is
            // formatted into its own line under the status.
            String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = (status + lineSep + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + lineSep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + lineSep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + lineSep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) }));
          }
          // Artist, album and year are cleared so values left by an earlier item stay hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The description scroll starts at the top for each new lookup.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // onPrepareDialog reads the fields above when the dialog shows, so they must all be set
          // before this call.
          showDialog(2); 
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Writes the shuffle mode into the activity's playlist and, separately, into the service's
   * playlist, because the two may be different objects. The mode name is persisted under
   * PLAYLIST_MODE in the shared preferences file, and a toast is shown only for a non-empty
   * message, so the options menu passes null to stay silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Sets the repeat mode on the service through its setter and on the activity's playlist
   * directly, persists the name under REPEAT_MODE and toasts only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  // Brings the service's playlist in line with a newly loaded one, keeping the current track
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist no longer matches the activity's one, it is kept unless it
        // is the same playlist as the newly loaded one.
        if (!currentPlaylist.matches(playlist))
        {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Starts from the service's current index; if that is -1 or the row there is no longer
          // the item the service is on, the current item is looked up in the new playlist first as
          // an item and then by URI.
          int trackIndex = currentPlaylist.getCurrentIndex();
          if ((trackIndex == -1) || 
            (!AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              trackIndex = -1;
            }
          }
          // An index not valid in the new playlist is ignored, so the new playlist then keeps its
          // own current index.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Carries the service's playback state into the new playlist before the service adopts it.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it checks
   * the disk at the path the cache service gives for that name.
   */
  private boolean isCacheFilePresent(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCachePath(fileName)).exists());
  }

  /**
   * Request code 50 comes from the system write-settings screen opened by showWriteSettingsDialog.
   * When the permission is now granted and a ringtone request is waiting, it resumes through
   * setRingtoneWithPermission, which then checks storage access; when it is still refused, the
   * waiting request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingType != -1) && (pendingPosition != -1))
          setRingtoneWithPermission(pendingType, pendingPosition);
      }
      else
      {
        pendingType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      // The activity's playlist is pushed into the service first so the index in the play intent
      // refers to it; the index is 0 when there is no playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIdx = 0;
        if (playlist != null)
          trackIdx = playlist.getCurrentIndex();
        intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIdx);
        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds this playlist it moves to the previous track itself; otherwise only
      // the local cursor moves and the list redraws, without starting playback.
      if (isServiceReady())
      {
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      // Same split as previous: the service advances when it holds this playlist, otherwise only
      // the local cursor moves using the MANUAL advance mode.
      if (isServiceReady())
      {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports, and
      // toasts the new state.
      Playlist.ShuffleMode mode = getPlaylistMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
      // counts as OFF, so the first tap then selects ONE_TRACK.
      Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * onCreateItemContextMenu uses the row position as the item id and the action as the group id,
   * so the position is read straight from the item id. Every handled group returns true even when
   * its guard skipped the action; unknown groups and item id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    Intent intent = null;
    int pos = itemId;
    switch (menuItem.getGroupId())
    {
    // Track info: the item is remembered and the progress dialog 3 shown; onPrepareDialog(3) then
    // starts the actual lookup for pendingItem.
    case 6: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
          item.type.isLiveStream();
          pendingItem = item;
          showDialog(3);
        }
      }
      break;
    // Ringtone, notification and alarm first need the write-settings permission; without it the
    // settings dialog is shown, and the request resumes from onActivityResult when the user
    // returns.
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, pos);
        }
        else
        {
          showWriteSettingsDialog(1, pos);
          return true;
        }
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, pos);
        }
        else
        {
          showWriteSettingsDialog(2, pos);
          return true;
        }
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, pos);
        }
        else
        {
          showWriteSettingsDialog(3, pos);
          return true;
        }
      }
      break;
    // Share sends a plain-text SEND intent built by describeItem, with the app label as the
    // fallback text.
    case 4: 
      if (shareEnabled)
      {
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(pos);
          if (item != null)
          {
            String content = describeItem(item);
            if (content.length() == 0)
              content = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, accentColor) });
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", content);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    // Download then play: builds a PLAY intent for the service carrying the row index, the player
    // type, the playlist id, the manager's action prefix, the title and a PendingIntent that
    // reloads the saved playlist, then wraps it so the cache service can fire it once the file
    // arrives.
    case 11: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(pos);
        // Only downloadable items that are not live streams can be fetched.
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Each PendingIntent gets a new request code from IdGenerator; PendingIntents whose
          // request code and intent match are reused regardless of extras, so shared codes would
          // let one download's play request replace another's.
          int pendingIntentId = IdGenerator.next();
          Playlist playlistCopy = playlist;
          String title = item.title;
          Intent intent2 = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
          intent2.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", pos);
          intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
          if (playlistCopy != null)
            intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlistCopy.id);
          intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131173_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            intent2.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
          Intent loadIntent = Radio131173_PlaylistManager.createLoadIntent(this, "Radio131173_playlist.json");
          PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
          intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
          PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, intent2, 0);
          if (autoplayIntent != null)
          {
            // Uses the bound cache service when connected; otherwise it starts the service with a
            // DOWNLOAD intent that carries the same autoplay PendingIntent.
            if (audioCacheService != null)
            {
              audioCacheService.download(item.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
      }
      break;
    // Plain download without autoplay, through the bound service or a DOWNLOAD intent with
    // AUTOPLAY false.
    case 12: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(pos);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(item.uri);
            return true;
          }
          Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
          downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens but the selection still
    // counts as handled.
    case 13: 
      if ((playlist != null) && 
        (audioCacheService != null))
      {
        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
          audioCacheService.cancelDownload(item.uri);
          return true;
        }
      }
      break;
    // Resets the saved playback progress to 0. When the row is the track the service is currently
    // on, playback is stopped first with autoplay off; otherwise only the progress is zeroed,
    // which needs the cache service. The list redraws only when something changed.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && 
          (playlist.isCurrentIndex(pos)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUri(pos), 0);
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(pos), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached copy through the bound service or, when unbound, by starting the cache
    // service with a DELETE intent.
    case 19: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(item.uri);
            return true;
          }
          Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(pos);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the row is the current track of the playlist the service holds;
    // for any other row the selection is consumed without effect.
    case 16: 
      if ((audioService != null) && (playlist != null))
      {
        boolean isCurrentTrackList = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos));
        if (isCurrentTrackList)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
          return true;
        }
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null))
      {
        boolean isCurrentTrackList = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos));
        if (isCurrentTrackList)
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the screen and decides where the playlist comes from. Saved state restores the
   * track-info dialog data, the title text and the refresh flags; when the playlist manager is
   * idle, an expandable playlist is loaded through it and a plain one is built at once from the
   * resource arrays. While the manager is busy, its later broadcast delivers the playlist instead.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131173_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 (View.NO_ID) keeps the id given in the inflated layout, so the
      // controls are later found by their own ids.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if not already cached and gets this activity as its click
    // listener.
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.stop));
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Set when a track-info dialog was showing or a lookup was in progress; that case loads the
    // playlist with a max age of 0 instead of 24 hours.
    boolean scrollable = false;
    if (accentColor == -1)
      accentColor = AppLabels.getLabelId(this);
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      scrollable = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingItem != null)
        scrollable = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Radio131173_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(
        this, R.array.Radio131173_track_types, R.array.Radio131173_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The cached saved playlist (max age 86400000 ms, 24 hours) is accepted only when no
        // track-info dialog is showing or pending.
        boolean useCached = (!showingTrackInfo) && (!scrollable);
        loadPlaylist(useCached ? 86400000L : 0L);
      }
      else
      {
        // Builds the playlist synchronously from the files, titles, descriptions and types arrays;
        // the id is the class name, the same id expandPlaylist uses, and the shuffle mode comes
        // from getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131173/radio_playlist_515450_260045_131173";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
          R.array.Radio131173_track_files, 
          R.array.Radio131173_track_titles, 
          R.array.Radio131173_track_descriptions, 
          R.array.Radio131173_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaylistMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.id = getClass().getName();
        playlist = tracksExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, only the refresh flags are computed; the
      // spinner starts if the manager is expanding.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(
          this, R.array.Radio131173_track_types, R.array.Radio131173_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio131173_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // Makes the volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 tells applyToolbarTheme to take the color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * The activity keeps each created dialog until removeDialog, so dialog 2 is built once and
   * refilled in onPrepareDialog each time it shows. Its OK button and cancel both clear
   * showingTrackInfo so it is not rebuilt after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      })
        .create();
    // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels the
    // running task and removes the dialog so the next lookup creates a fresh one.
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (currentTask != null)
          {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Keeps the share entry always visible as an action when enabled and removes it otherwise; keeps
   * the refresh entry only when needRefreshAction is set and replays a spinner requested before
   * the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        updateRefreshItem();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup and drops the service reference; unbinding itself happens in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the list position and current track, then starts a new expansion. Repeat entries
   * need a playlist; the shuffle entries apply their mode but leave handled false, so the
   * superclass still sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // The share text prefers the service's now-playing text when the service has a track, adding
    // the item URI for remote items; otherwise it describes the playlist's current item, and as a
    // last resort it names the app label.
    case R.id.share: 
      String content = "";
      boolean useNowPlaying = (audioService != null) && (audioService.hasTrack());
      if (useNowPlaying)
      {
        String status = audioService.getNowPlayingText();
        if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track))))
          content = getString(R.string.listening_to, new Object[] { status });
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (content.length() > 0)
            content += " ";
          content += currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        content = describeItem(playlist.getCurrentItem());
      }
      if (content.length() == 0)
        content = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, accentColor) });
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", content);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
    }
    // An item not handled here returns whatever the superclass reports for it.
    if ((!handled) && (!super.onOptionsItemSelected(item))) {
      return false;
    }
    return true;
  }

  /**
   * Saves the scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * For dialog 2, fills each section from the trackInfo fields and hides a section's heading,
   * divider and text when its value is empty. For dialog 3, starts the lookup for pendingItem with
   * a task suited to the item type.
   */
  @SuppressWarnings("deprecation")
  @Override
protected void onPrepareDialog(int id, Dialog dlg)
  {
    super.onPrepareDialog(id, dlg);
    if (id == 2)
    {
      // Nothing is filled when the dialog is not flagged as showing or the view has not been
      // inflated.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null)
        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      View headingView = trackInfoView.findViewById(R.id.artist_heading);
      View lineView = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (textView != null)
        {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The saved scroll offset is applied in a posted runnable so it runs after the text has
          // been laid out; scrolling before layout would have no room to move.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
            return;
          }
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams get a MetadataTask unless their URI equals lastBadHtml, in which case the
        // dialog shows at once without stream data.
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            pendingItem = item;
            MetadataListener listener = new MetadataListener(this, item);
            MetadataTask metadataTask = new MetadataTask(listener);
            currentTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
          }
          else
          {
            startTrackInfo(item, TrackInfo2.empty());
          }
        }
        else
        {
          pendingItem = item;
          TrackInfoCallback listener = new Radio131173$16(this, item);
          // Bundled assets are opened through the AssetManager, prefixed with the playlist folder
          // when it is set; folder "radio" and URI "a.mp3" open "radio/a.mp3". Other items use a
          // StreamInfoTask on the URI.
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            currentTask = assetTask;
            try
            {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                filename = folder + "/" + filename;
              AssetFileDescriptor afd = getAssets().openFd(filename);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              // On a failed open the lookup state is cleared before the posted runnable runs, so a
              // later save does not resume it.
              currentTask = null;
              pendingItem = null;
              if ((handler != null) ){
                handler.post(new Radio131173$17(this, item));
              }
              return;
            }
          }
          else
          {
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            currentTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (handler != null)
        handler.post(new Radio131173$18(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the context-menu kinds passed by setRingtoneWithPermission.
   * grantResults[0] of 0 is PERMISSION_GRANTED, and kind 3 maps to ringtone type 4. The pending
   * request is cleared whatever the outcome, including for codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPosition, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPosition, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPosition, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingType = -1;
    this.pendingPosition = -1;
  }

  /**
   * For an expandable playlist the manager's saved status decides the reload: EXPANDED starts a
   * new expansion and SAVED loads the saved file when it is under 24 hours old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Radio131173_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match the ones onCreate reads, including "LastBad7Html" as spelled. The scroll
   * offset is read from the live view only while the dialog shows; otherwise no offset is stored
   * and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service with a START action and player type 3, binds the cache service, and
   * registers the three receivers. Each step is guarded, so a repeated onStart without onStop
   * neither binds nor registers twice. The final UI update covers a service that is already bound.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // playerConnecting stops a second bind while the first is still connecting.
    if ((!this.playerBound) && (!this.playerConnecting))
    {
      this.playerConnecting = true;
      Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      cacheBound = true;
    }
    if (audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
    updateNowPlayingUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
   * everything onStart set up. Cached views are dropped so they are looked up again, the progress
   * loop and blink stop, and the time view is made visible in case the blink left it hidden.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Radio131173_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound) {
      this.unbindService(cacheConnection);
      cacheBound = false;
    }
    if ((playerBound) || (playerConnecting))
    {
      this.unbindService(this.playerConnection);
      playerBound = false;
      playerConnecting = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    if (blinkHelper != null)
    {
      blinkHelper.stop();
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressRunnable);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    stopRefreshAnim();
  }

  /**
   * A swatch of -1 means none arrived, so only the toolbar theme is applied; otherwise the
   * controls frame takes the swatch color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int appBarColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
      if (frame != null)
        frame.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(appBarColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reflects player broadcasts in the controls, but only while the service holds this playlist;
   * broadcasts about any other playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isServiceReady()) {
        return;
      }
      if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
      {
        String stateValue = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on any other
        // value.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch (state)
        {
        // Playing refreshes title, time and progress loop, shows pause and ends the blink with the
        // time visible.
        case Playing: 
          updateNowPlayingUi();
          updatePlayButtons(true);
          if ((blinkHelper != null) && (timeCurrentView != null))
          {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        // Paused shows play and starts blinking the elapsed time.
        case Paused: 
          updatePlayButtons(false);
          if (blinkHelper != null)
          {
            blinkHelper.start();
          }
          break;
        // Preparing shows the service's now-playing text and resets the seek bar and time to zero.
        case Preparing: 
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayButtons(true);
          if ((blinkHelper != null) && (timeCurrentView != null))
          {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          break;
        // Stopped resets the progress, shows play and clears the title unless it already reads
        // no_track.
        case Stopped: 
          if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          updatePlayButtons(false);
          if ((blinkHelper != null) && (timeCurrentView != null))
          {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if ((statusText != null) && 
            (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        }
        // Any state change redraws the list so row state follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int pos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else
        {
          int pos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text shows no_track; while the player is stopped and a real title is showing,
        // the title is cleared instead.
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          nowPlayingText = getString(R.string.no_track);
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && 
          (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          nowPlayingText = "";
        setTrackTitle(nowPlayingText);
      }
      else if ((!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action))
        && ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Installs playlists delivered by the playlist manager and stops the refresh spinner when an
   * expansion ends. LOADED and EXPANDED replace the field, reset repeat to OFF, sync and push to
   * the service and refresh the list; NOT_LOADED falls back to expanding; an ERROR_EXPANDING
   * status also stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean isServicePlaylistSame;
        if (audioService != null)
        {
          Playlist serviceCurrentPlaylist = audioService.getPlaylist();
          // Computed before the field is replaced: a service with no playlist, or holding the same
          // playlist, gets the new one pushed to it.
          isServicePlaylistSame = (serviceCurrentPlaylist == null) || (serviceCurrentPlaylist.isSamePlaylist(playlist));
        }
        else
        {
          isServicePlaylistSame = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // getPlaylistMode reads the old playlist's shuffle mode before the field is replaced, so
        // the user's shuffle choice survives the reload.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio131173_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          // A loaded playlist is saved again here; after an expansion the manager saves itself, as
          // expandPlaylist asks with SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (isServicePlaylistSame) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();
          if ((audioService != null) && (isServiceReady()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkHelper != null)
              blinkHelper.start();
          }
        }
      }
      else
      {
        if ("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
          return;
        }
        if ("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          boolean isServicePlaylistSame;
          if (audioService != null)
          {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            isServicePlaylistSame = (serviceCurrentPlaylist == null) || (serviceCurrentPlaylist.isSamePlaylist(playlist));
          }
          else
          {
            isServicePlaylistSame = false;
          }
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlaylistMode();
          Playlist newPlaylist = Radio131173_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null)
          {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshAdapter();
            if (isServicePlaylistSame) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          stopRefreshAnim();
          return;
        }
        if (!"net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          if ("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.broadcast.ERROR".equals(action))
          {
            String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
            if (playlistStatus != null)
            {
              // The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf throws
              // otherwise.
              PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
              switch (status)
              {
              case ERROR_SAVING: 
              case ERROR_LOADING: 
                break;
              case ERROR_EXPANDING: 
                stopRefreshAnim();
                return;
              }
            }
          }
      }
    }
  }
  
  /**
   * Reconciles the cache records of each playlist row with the files on disk and with the player,
   * off the main thread. cacheConnection sets the activity field before executing it. The result
   * reports whether any record changed, and the list redraws only then and only if the task was
   * not cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio131173 activity;
    
    public CacheSyncTask() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      final Playlist playlist = activity.playlist;
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        // Cached files count as present only when the network policy allows playing from cache, so
        // a disallowed cache makes every pinned row unpin.
        boolean canPlayFromCache = NetworkState.isCacheAllowed();
        boolean canDownload = NetworkState.isDownloadAllowed();
        AudioService player = activity.audioService;
        if (player != null)
        {
          boolean isServicePlaylistCurrent = playlist.isSamePlaylist(player.getPlaylist());
          // The player's current item is used only when the player holds this playlist; otherwise
          // the empty item is the comparison target.
          AudioItem currentItem = isServicePlaylistCurrent ? player.getCurrentItem() : AudioItem.empty();
          int n = playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                // A pinned row whose file is gone, or cannot be played from cache, is unpinned.
                if (cacheItem.pinned)
                {
                  boolean isCached = canPlayFromCache && activity.isCacheFilePresent(cacheItem.fileName);
                  if (!isCached)
                  {
                    activity.audioCacheService.setPinned(fromUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isCached = canPlayFromCache && activity.isCacheFilePresent(cacheItem.fileName);
                  if (isCached)
                  {
                    activity.audioCacheService.setPinned(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued rows start downloading when downloads are allowed, limited to
                // downloadable items that are not live streams.
                if ((canDownload) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    activity.audioCacheService.downloadFile(item.uri);
                }
                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                {
                  if ((!isServicePlaylistCurrent) || (!isCurrent))
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current row takes its state from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if ((isServicePlaylistCurrent) && (isCurrent))
              {
                if (player.isPlaying())
                {
                  if (player.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (player.isPaused())
                {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player only the pin and downloaded checks run.
          int n = playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              if (activity.audioCacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                if (cacheItem.pinned)
                {
                  boolean isCached = canPlayFromCache && activity.isCacheFilePresent(cacheItem.fileName);
                  if (!isCached)
                  {
                    activity.audioCacheService.setPinned(fromUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isCached = canPlayFromCache && activity.isCacheFilePresent(cacheItem.fileName);
                  if (isCached)
                  {
                    activity.audioCacheService.setPinned(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null)
      {
        @SuppressWarnings("unused")
		AudioCacheService audioCacheSvc = activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
  }
  
  /**
   * Stores the first fully visible row, with -1 meaning none and becoming 0, in the activity's own
   * preferences under "listIndex", plus the playlist's playback state and current index when a
   * playlist exists; refreshAdapter reads "listIndex" back.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            AudioService.PlaybackState playerState = playlist.playbackState;
            editor.putString("playerState", playerState.name());
            int pos = playlist.getCurrentIndex();
            editor.putInt("currentTrack", pos);
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * The player counts as serving this screen only when both exist and the service holds the same
   * playlist.
   */
  private boolean isServiceReady()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * From API 23 writing system settings needs a per-app grant; earlier versions always allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Positive opens the system write-settings page for this package with request code 50, which
   * onActivityResult handles; negative or cancel drops the pending request.
   */
  @SuppressWarnings("deprecation")
private void showWriteSettingsDialog(int ringtoneType, int position)
  {
    this.pendingType = ringtoneType;
    this.pendingPosition = position;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
          startActivityForResult(intent, 50);
          break;
        case -2: 
        default: 
          Radio131173.this.pendingType = -1;
          Radio131173.this.pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Radio131173.this.pendingType = -1;
        Radio131173.this.pendingPosition = -1;
      }
    });
  }
  
  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony manager is
   * treated as a phone.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Shuffle and repeat modes live in this named file, separate from the per-activity preferences
   * used for the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * The mode comes from the activity's playlist, then from the service, and is SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * True for a non-null URI that differs from lastBadHtml; null is never treated as new.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }
  
  /**
   * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls to
   * the saved row. A pending autoplay starts only when the service is stopped, or paused on
   * another playlist, using the requested index or 0; the request is cleared whether or not it
   * played.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_radio131173));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if ((autoPlayTrack >= 0) || (autoPlayPending)) {

          boolean isPlaylistNotCurrent = !playlist.isSamePlaylist(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (isPlaylistNotCurrent))) {

            playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
          }

        autoPlayTrack = -1;

        autoPlayPending = false;
      }
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Acts only when the service holds this playlist. The title is set only while no title view is
   * cached, which is why playTrack and onStop drop the cached view; the time shows the service
   * position or 0:00 for -1; while playing, the progress loop restarts with a 1-second delay.
   */
  private void updateNowPlayingUi()
  {
    if ((audioService != null) && (isServiceReady()))
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        } else {
          setTimeText("0:00");
        }
        if ((audioService.isPlaying()) && (timeCurrentView != null)) {
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }
  
  /**
   * The playlist reaches the manager through its static setCurrentPlaylist before the service
   * starts; the intent itself carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.action.SAVE", null, this, Radio131173_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131173_playlist.json");
    Radio131173_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Skips null or empty messages and reuses one toast instance.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Expands the refresh action view as the busy indicator; without the menu item yet it only
   * records the request for onCreateOptionsMenu.
   */
  private void updateRefreshItem()
  {
    boolean pending;
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    refreshPending = pending;
  }
  
  private void stopRefreshAnim()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }
  
  /**
   * Polls the player position once a second while it plays, updating the seek bar when present and
   * always the time text; a position of -1 shows 0:00. It reposts on the seek bar or the time view
   * and stops rescheduling once playback is not active.
   */
  private Runnable progressRunnable = new Runnable()
  {
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null)
        {
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
        else
        {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text from the item: the title followed by the non-empty album, artist and year in
   * brackets, then the URI for remote items, or just the URI when there is no title. Title "T"
   * with album "A" and year "Y" gives "T (A, Y)". The result is always wrapped in the listening_to
   * format.
   */
  private String describeItem(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String comment = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasComment = (comment != null) && (comment.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasComment))
        {
          result = title + " (";
          if (hasAlbum)
          {
            result += album;
            if (hasArtist) {
              result = result + ", " + artist;
            }
            if (hasComment) {
              result = result + ", " + comment;
            }
          }
          else if (hasArtist)
          {
            result += artist;
            if (hasComment) {
              result = result + ", " + comment;
            }
          }
          else if (hasComment)
          {
            result += comment;
          }
          result += ")";
        }
        else
        {
          result = title;
        }
        if (item.isRemote()) {
          if (result.length() > 0) {
            result = result + " ";
          }
          result += item.uri;
        }
      }
      else
      {
        String source = item.uri;
        if ((source != null) && (source.length() > 0))
          result = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { result });
  }
  
  /**
   * Looks up the time view lazily because onStop drops the cached reference.
   */
  private void setTimeText(String time)
  {
    if (timeCurrentView == null)
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (timeCurrentView != null)
      timeCurrentView.setText(time);
  }
  
  /**
   * Accepts only the service ringtone types 1, 2 and 4 and throws for anything else, so callers
   * must map the context-menu kind 3 to 4 first.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int strResId;
    switch (ringtoneType)
    {
    case 1: 
      strResId = R.string.ringtone;
      break;
    case 2: 
      strResId = R.string.notification_sound;
      break;
    case 4: 
      strResId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(strResId);
  }
  
  private static String getEventName()
  {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Seeds the manager with a playlist built from this screen's settings (path, shuffle, repeat
   * OFF, class-name id), then asks it to expand the resource arrays and save the result to the
   * same file. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which stop the
   * spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131173_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio131173/radio_playlist_515450_260045_131173";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio131173_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131173_track_files);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131173_track_titles);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131173_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131173_track_types);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131173_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }
  
  /**
   * statusText is updated even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String titleText)
  {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED) and a valid row. Live
   * streams are refused, and so is type 1 on a device without telephony; otherwise
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtone(int pos, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
          item = playlist.getItem(pos);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isPhoneDevice()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * -1 takes the text color of the toolbar theme when that theme attribute is set; any other value
   * is used as given. The play, pause and stop icons and the title and time texts are then tinted
   * with baseColor.
   */
  private void applyToolbarTheme(int toolbarThemeColor)
  {
    if (toolbarThemeColor == -1)
    {
      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
        baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    }
    else
    {
      baseColor = toolbarThemeColor;
    }
    iconColor = baseColor;
    int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0)
    {
      iconColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), baseColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(baseColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(baseColor);
    }
    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Shows pause instead of play only when playing and the service holds this playlist; the stop
   * button is left as it is.
   */
  @SuppressWarnings("deprecation")
private void updatePlayButtons(boolean isPlaying)
  {
    boolean serviceReady = (isPlaying) && (isServiceReady());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (serviceReady) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (serviceReady) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Moves the local cursor first, then plays only if the adapter yields an item and a service
   * exists. The playlist is pushed so the index refers to it, with autoplay off. Dropping the
   * cached title view lets updateNowPlayingUi write the new title.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (playlistAdapter != null) {
      item = (AudioItem)playlistAdapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent, and
      // onServiceConnected refreshes the UI.
      if (!playerBound)
      {
        playerConnecting = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * Takes the service from the binder's reference and refreshes the controls, blinking if paused.
   * When the service already holds the same non-empty playlist, the activity adopts the service's
   * object so both share one cursor and state; when the service has none, the activity's playlist
   * is pushed. A different non-empty playlist is left in place. A pending autoplay then runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder boundService)
    {
      ServiceBinder binder = (ServiceBinder)boundService;
      audioService = ((AudioService)binder.serviceRef.get());
      playerBound = true;
      updateNowPlayingUi();
      if ((audioService != null) && (isServiceReady()) && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else
        {
          if (autoPlayPending)
          {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
    }
    
    // Only the bound flag is cleared; audioService keeps its last reference.
    public final void onServiceDisconnected(ComponentName name)
    {
      playerBound = false;
    }
  };

  /**
   * Once the cache service connects, its current file and preload file are set and a fresh
   * reconciliation task starts over the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder boundService)
    {
      ServiceBinder binder = (ServiceBinder)boundService;
      audioCacheService = ((AudioCacheService)binder.serviceRef.get());
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Radio131173_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio131173.this;
      cacheTask.execute();
    }
    
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      statusTask = null;
    }
  };

  // Toggles the elapsed-time view to make it blink while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Asks the shared static helper whether the parent screen is reachable under "material".
   */
  @Override
  protected boolean isParentReachable()
  {
     return sharedHelper.isReachable(this, "material");
  }

  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    String[] classNamePaths;
    Resources res = getResources();
    classNamePaths = res.getStringArray(R.array.activity_000_classes);
    return classNamePaths;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
	  return getString(R.string.Radio131173_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
	  return "Radio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Uses the row position as each item id and a group id per action, matching the switch in
   * onContextItemSelected. The track-info entry is added only for a non-null item, and the
   * ringtone entry also needs a phone device.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int pos) {
    if (playlist != null) {
      if (playlist.isValidIndex(pos)) {
        final AudioItem item = playlist.getItem(pos);
        if (item != null) {
          final int menuTitleId = pos;
          menu.setHeaderTitle(item.title);
          menu.add(6, menuTitleId, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
          menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }

      }
    }
  }
}
