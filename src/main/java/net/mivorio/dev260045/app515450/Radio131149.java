/*
 * Shows a radio playlist in a RecyclerView and controls an AudioService that plays it: actions go
 * to the service as start-service intents, while a bound connection gives direct access for state
 * queries and playlist handover. Playlists arrive asynchronously. onCreate either builds one from
 * resource arrays or asks the playlist manager service to load or expand one, and
 * PlaylistManagerReceiver picks up the result from the manager's static current playlist. onStart
 * binds the audio and cache services and registers three local receivers, and onStop undoes each
 * step, so the two must stay paired. Binding the cache service starts CacheSyncTask, which
 * reconciles per-item cache states and redraws the list. Context-menu actions cover setting
 * ringtones through a two-stage permission flow, sharing, downloads and a track-info dialog fed by
 * background fetch tasks.
 */
package net.mivorio.dev260045.app515450;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class Radio131149 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  // Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and
  // onPrepareDialog fills it or starts the fetch behind it.
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  private static boolean initialized = true;
  // Static, so one helper instance serves every instance of this activity; isParentReachable is
  // its only caller here.
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  private int toolbarColor;
  // Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
  // no_track string to decide whether a stopped player blanks the title.
  private String statusText;
  // Taken from the binder in onServiceConnected and cleared only in onDestroy, so most callers
  // check it for null rather than relying on serviceBound.
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  // Set from the return value of bindService in onStart and again when the connection arrives;
  // onStop unbinds only while it is true.
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  // A new task is created on every cache connection and cancelled in onStop, so at most one is
  // tracked at a time.
  private CacheSyncTask cacheTask;
  // Inflated each time the track-info dialog is created; onPrepareDialog fills it and
  // onSaveInstanceState reads its scroll offset.
  private View trackInfoView;
  // Vertical scroll of the info dialog. It is restored from saved state, reset to 0 for each newly
  // fetched result, and applied by a posted scrollTo.
  int infoScrollY;
  // Filled by applyTrackInfo and saved and restored one by one, so the info dialog can be refilled
  // after recreation without fetching again.
  String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
  // Item whose info is being fetched; a non-null value restored from saved state marks track info
  // as still needed in onCreate.
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  // Read on the UI thread by isNewHtml. A live stream whose uri equals this value skips the
  // metadata fetch and shows empty info.
  volatile String lastBadHtml;
  // playlistExpandable selects the manager-service path for loading; retainedInstance is true from
  // onRetainCustomNonConfigurationInstance until the next onPause.
  private boolean playlistExpandable, autoPlayFirst, retainedInstance;
  protected RecyclerView listView;
  protected LinearLayoutManager listLayoutManager;
  private MenuItem refreshMenuItem;
  // refreshSpinning asks for the refresh spinner even before the menu item exists; needsRefresh
  // decides whether the refresh item stays in the options menu. Both survive recreation.
  private boolean refreshSpinning, needsRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private StatusTask playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView, trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;
  // -1 until onCreate fills it from AppLabels.getLabelId; the share fallbacks pass it to
  // AppLabels.getLabel.
  int defaultArtRes = -1;
  // Mode (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone request waiting on
  // a permission step; -1 in both means nothing pending.
  private int pendingRequestCode = -1, pendingItemIndex = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  private int iconColor = -536870913;
  private int textColor = -536870913;
  // bindRequested is true from the bindService call until onStop, and serviceBound only once the
  // connection arrives, so onStop also unbinds a bind whose connection never came.
  private boolean serviceBound = false, bindRequested = false;
  private boolean ringtoneEnabled = false,
      notificationEnabled = false,
      alarmEnabled = false,
      shareEnabled = true,
      shareButtonEnabled = true;
  private boolean blinkVisible = false;
  // Created on the thread that constructs the activity; the info-dialog callbacks post through it
  // to run the dialog code there.
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  // Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is consumed once, either
  // in onServiceConnected or in refreshAdapter.
  private int autoPlayTrackIndex = -1;
  // Reconciles playlists on connect. When the service already has a non-empty playlist that
  // isSamePlaylist matches, this activity adopts the service's object so both share one current
  // index. When the service has no or an empty playlist, it gets ours. A different non-empty
  // playlist in the service is left alone, so its audio keeps playing.
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          // The following steps all test audioService for null, so a binder whose reference yields
          // null leaves the activity in its unbound display state.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;
          refreshPlaybackUi();
          // When the service is paused on this playlist, the time display blinks.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) blinkTask.start();
          }
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) listView.getAdapter();
                if (playlistAdapter != null) {
                  playlistAdapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            }
            // A pending track index wins over autoPlayFirst, and the return skips the second
            // check. Both flags are cleared here whatever the service was doing, unlike in
            // refreshAdapter.
            if (autoPlayTrackIndex >= 0) {
              playTrack(autoPlayTrackIndex);
              autoPlayTrackIndex = -1;
              autoPlayFirst = false;
              return;
            }
            if (autoPlayFirst) {
              playTrack(0);
              autoPlayFirst = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
          serviceBound = false;
        }
      };
  // On connect, the cache service is pointed at its cache files before the sync task starts, so
  // the task's isTracked and getCacheItem queries see those files.
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheBound = true;
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.preload("Radio131149_cache.dat");
          cacheTask = new CacheSyncTask();
          cacheTask.activity = Radio131149.this;
          cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          // Clearing playlistLoader here ties it to the cache connection's lifetime.
          playlistLoader = null;
        }
      };

  // Brings the cache states of the playlist items in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it without a check.
     */
    Radio131149 activity;

    @Override
    protected final Object doInBackground(Object[] objArray) {
      boolean modified = false;
      Playlist list = activity.playlist;
      if (list != null && activity.cacheService != null) {
        // Both flags are read once per run, so a network change during the loop takes effect on
        // the next sync.
        boolean isWifi = NetworkState.isCacheAllowed();
        boolean isOnline = NetworkState.isDownloadAllowed();
        AudioService player = activity.audioService;
        if (player != null) {
          boolean isSame = list.isSamePlaylist(player.getPlaylist());
          // currentTrack is only acted on together with isSame, so when the playlists differ the
          // placeholder item's match result never matters.
          AudioItem currentItem = (isSame) ? player.getCurrentItem() : AudioItem.empty();
          int size = list.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            boolean currentTrack = item.isSameAs(currentItem);
            if (activity.cacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              // A pinned item keeps its pin only while caching is allowed and its file is still on
              // disk. Otherwise it is unpinned, and an unpinned DOWNLOADED item is pinned or reset
              // to NONE by the same test.
              if (cacheItem.pinned) {
                if (!(isWifi && activity.isCached(cacheItem.fileName))) {
                  activity.cacheService.setPinned(uri, false);
                  modified = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isWifi && activity.isCached(cacheItem.fileName))
                  activity.cacheService.setPinned(uri, true);
                else
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                modified = true;
              }
              CacheItem.CacheState status = cacheItem.state;
              // Queued items start downloading only when downloads are allowed, and never for live
              // streams or non-downloadable items; they stay QUEUED otherwise.
              if (isOnline && status == CacheItem.CacheState.QUEUED) {
                // Queued items are downloaded once a connection is available.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              }
              // If the item status is Playing or Streaming, but the item is not the current item, then correct state to Stopped.
              else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                  (!isSame || !currentTrack)) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }
            // Then, set Playing or Streaming/Paused state on current item.
            if (isSame && currentTrack) {
              CacheItem.CacheState newState;
              if (player.isPlaying()) {
                newState = (player.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else {
                // A current item that is neither playing nor paused keeps its status, and this
                // step does not count as a modification.
                if (!player.isPaused()) continue;
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.cacheService.setStatus(uri, newState);
              modified = true;
            }
          }
        } else {
          int size = list.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.cacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.pinned) {
                if (isWifi && activity.isCached(cacheItem.fileName))
                  continue;
                activity.cacheService.setPinned(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                if (isWifi && activity.isCached(cacheItem.fileName))
                  activity.cacheService.setPinned(uri, true);
                else
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              modified = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // The flag becomes the task result and decides in onPostExecute whether the list is redrawn.
      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      Boolean refresh = (Boolean) result;
      // onStop cancels the task, so a result that arrives after the activity stopped leaves the
      // adapter alone.
      if (!isCancelled() && refresh && activity.listView != null) {
        RecyclerView.Adapter adapter = activity.listView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  // Each tick flips the time view between visible and invisible. It is started while paused, and
  // every stop call is followed by forcing the view visible, because a stop can land on the
  // invisible phase.
  private BlinkTimer blinkTask =
      new BlinkTimer(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
            }
          });
  // Updates position once a second and reposts itself only while the service is playing, so it
  // ends on its own after pause or stop. A position of -1 shows "0:00", and the seek bar also
  // receives -1.
  private Runnable progressTicker =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int progress = audioService.getPosition();
              if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
              } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
              }
              if (audioService.isPlaying()) seekBar.postDelayed(progressTicker, 1000L);
            }
            else {
              int progress = audioService.getPosition();
              if (progress != -1) {
                setCurrentTime(TimeFormatter.format(progress));
              } else {
                setCurrentTime("0:00");
              }
              if (audioService.isPlaying()) currentTimeView.postDelayed(progressTicker, 1000L);
            }
          }
        }
      };

  // Builds the share text for an item. Example: title "Song", artist "A", no album, year "2000"
  // gives "Song (A, 2000)"; title "Song" with album "B" and year "1999" gives "Song (B, 1999)". A
  // remote item gets a space and its uri appended. With no title the uri alone is used, and a null
  // item gives an empty middle part.
  private String buildListeningText(AudioItem item) {
    String listeningItem = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) title += ", " + album;
            if (hasYear) title += ", " + year;
          } else if (hasAlbum) {
            title += album;
            if (hasYear) title += ", " + year;
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        // title is non-empty on this branch, so a remote item always gets a separating space
        // before its uri.
        listeningItem = (item.isRemote()) ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          listeningItem = item.uri;
        }
      }
    }
    // The result always goes through the listening_to format, including when listeningItem stays
    // empty.
    return getString(R.string.listening_to, listeningItem);
  }

  // Second stage of the ringtone flow, after the write-settings check. Without storage permission
  // it asks for it, either behind a rationale dialog or directly, using the mode as request code
  // so that onRequestPermissionsResult can map the reply back. With permission it sets the sound
  // at once. A mode outside 1 to 3 sets nothing but still clears the pending values.
  private void setAsSound(int mode, int index) {
    pendingRequestCode = mode;
    pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dlg, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode still holds the mode stored above, so the permission reply
                // arrives with request code 1, 2 or 3.
                ActivityCompat.requestPermissions(Radio131149.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dlg) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
      }
    } else {
      switch (mode) {
        case 1: setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  // Checks in order that external storage is mounted, that a playlist exists, that the index is
  // valid, that the item is not a live stream and that the device has phone service for the
  // ringtone type, with a toast for each failure. Then SetRingtoneService receives the item, the
  // playlist folder and the type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
  private void setAsRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs phone service; notification and alarm sounds are allowed
          // on devices without telephony.
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  // Settings.System.canWrite exists from API 23; earlier versions grant write-settings access at
  // install time, so the check reports true there.
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  // First stage of the ringtone flow on API 23 and up. OK opens the system write-settings screen
  // for this package with request code 50, and onActivityResult then checks again and replays
  // setAsSound with the stored values. Cancel, the back key or the negative button clears them.
  private void requestWriteSettingsPermission(final int mode, final int index) {
    pendingRequestCode = mode;
    pendingItemIndex = index;
    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dlg, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dlg) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves both buttons; the which argument tells it whether OK or
    // Cancel was pressed.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  // Reuses a single Toast so that quick repeated messages replace each other instead of queueing;
  // null or empty messages show nothing.
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Asks the playlist manager to load the saved JSON file, passing maxAgeMillis through as an
  // extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
  // refreshPlaylist.
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.action.LOAD", null, this, Radio131149_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131149_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // Stores a freshly built, empty-template playlist as the manager's current playlist before
  // starting EXPAND with the resource array ids, so that the manager fills that object. The
  // manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR. Both answers
  // collapse the spinner started here.
  private void refreshPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131149_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio131149/radio_playlist_515450_260045_131149";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // Shuffle mode comes from getPlaylistMode while the old playlist is still in place, so a
    // re-expanded playlist keeps the current mode.
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The activity's class name serves as the playlist id, matching the id built in onCreate.
    expander.id = this.getClass().getName();
    Radio131149_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131149_track_files);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131149_track_titles);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131149_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131149_track_types);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131149_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshMenu();
  }

  // Creates the adapter on the first call and afterwards only swaps its playlist. It then scrolls
  // to the row saved under "listIndex" by savePlaybackState. Auto-play follows the rules below.
  private void refreshAdapter() {
    if (listView == null) return;
    if (listView.getAdapter() == null) {
      listView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131149));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) listView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (listLayoutManager != null) {
        listLayoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play starts only if the service is stopped, or if it is paused on another
    // playlist, so audio already playing is never interrupted. The track index is used once
    // whatever happens. With no service yet, both requests wait for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayFirst) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      } else return;
      autoPlayFirst = false;
    }
  }

  // Separate from getPreferences: this named file holds the REPEAT_MODE and PLAYLIST_MODE choices,
  // while the activity's own preferences hold list position and playback state.
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
  }

  // The playlist's mode, else the service's, else SEQUENTIAL.
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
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

  // When the menu item does not exist yet, refreshSpinning stays true so that onCreateOptionsMenu
  // expands it later. It is also saved across recreation, so a running refresh keeps its spinner
  // after rotation.
  private void updateRefreshMenu() {
    refreshSpinning = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  // Acts only when the service plays this activity's playlist. The title is fetched only when no
  // title view is cached, which playTrack forces by clearing it. Removing pending ticks before
  // posting keeps a single ticker chain, not two updating every half second.
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int progress = audioService.getPosition();
        setCurrentTime((progress != -1) ? TimeFormatter.format(progress) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressTicker);
          currentTimeView.postDelayed(progressTicker, 1000L);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // The manager saves whatever static current playlist it holds, so that playlist is set just
  // before the SAVE intent. The PLAYLIST_SAVED answer needs no action here.
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.action.SAVE", null, this, Radio131149_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131149_playlist.json");
    Radio131149_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  // Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
  // playlist's state name and current index. commit writes synchronously, so the values are on
  // disk before onPause returns.
  private void savePlaybackState() {
    if (listLayoutManager != null) {
      int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist differs from ours and is not the same as the new one either,
        // nothing is handed over and the service keeps its own playlist. Otherwise the current
        // track is carried across. Example: the service's playlist is at index 4, but the item
        // there differs from the service's current item, which sits at index 2 of the new list;
        // the new playlist gets index 2.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              // A uri lookup catches an item that matches the current one only by address; -1
              // leaves the new playlist's own index untouched.
              if (index == -1) index = newPlaylist.indexOfUri(item.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // Copying the state makes the new playlist report the service's real playback state, as
        // savePlaybackState later stores it.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // Needs the cache service bound to resolve the path, so with no binding every file counts as not
  // cached and items lose their pins.
  private boolean isCached(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Both the LOADED and EXPANDED paths compute isSamePlaylist and the shuffle mode before the
  // playlist field is replaced, so they compare against and inherit from the old playlist. A
  // service with no playlist counts as same. The new playlist always gets repeat OFF. Only the
  // LOADED path saves again and refreshes the playback display; only the EXPANDED path stops the
  // refresh spinner.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isSamePlaylist = false;
        // A null audioService leaves the flag false, so the later audioService calls under
        // isSamePlaylist never run without a service.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) isSamePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlist2 = Radio131149_PlaylistManager.getCurrentPlaylist();
        if (playlist2 != null) {
          playlist = playlist2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) blinkTask.start();
          }
        }
      }
      else if ("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist was found, so one is expanded from the resource arrays instead.
        refreshPlaylist();
      }
      else if ("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) isSamePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlist2 = Radio131149_PlaylistManager.getCurrentPlaylist();
        if (playlist2 != null) {
          playlist = playlist2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Collapses the spinner even when the manager had no playlist to hand back.
        hideRefreshProgress();
      }
      else if (!"net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is parsed with Enum.valueOf, which throws IllegalArgumentException for
        // a name that PlaylistStatus does not define. Only ERROR_EXPANDING changes the display, by
        // stopping the spinner.
        String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Broadcasts are ignored unless the service is playing this activity's playlist, so another
  // screen's audio never changes these controls. Each STATE_CHANGED is followed by a full list
  // redraw so that row indicators follow the state.
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A new track is starting: title from the service, pause button shown, blinking stopped
          // with the time forced visible, and progress reset to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // The seek bar is looked up again here because onStop clears the cached reference.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi restarts the once-a-second ticker, which stops itself while
            // paused.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) blinkTask.start();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in the same units as AudioService.getPosition, so seek bar and time text
        // stay consistent with the ticker.
        int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
        if (seekBar != null) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track. While stopped, any other text is blanked unless the
        // title already reads no_track. Example: stopped with title "Song" and new text "Next"
        // gives "".
        String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // statusText is updated even when the view is missing, so the text is still saved and shown
  // again after recreation.
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  // Maps the three RingtoneManager types to their labels and throws for any other value, so
  // callers pass only those three types.
  private String getSoundTypeName(int soundMode) {
    int stringId;
    switch (soundMode) {
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundMode);
    }
    return getString(stringId);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131149_activity_title);
  }

  private static String getAnalyticsEventName() {
    // Always "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable() {
    // The static helper decides reachability with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used by requestWriteSettingsPermission. When the grant now holds and
    // a request is pending, setAsSound continues with the storage-permission stage; otherwise the
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          setAsSound(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Play hands this activity's playlist to the service first and sends its current index, or 0
  // without a playlist. Pause and stop go straight to the service. Prev and next control the
  // service only while it plays this playlist; otherwise they just move the playlist's own index
  // and redraw the list, without starting audio.
  @Override
  public void onClick(View v) {
    if (v == null) return;
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.playerType = 3;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          i.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
          startService(i);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(i);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        String message;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        setPlaylistMode(shuffleMode, message);
        break;

      case R.id.indicator_repeat:
        // The mode starts from the playlist's current mode, or OFF when there is no playlist.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast naming
        // each new mode.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  // Applies the mode to the service and to the playlist, which may be the same object, and stores
  // its name under REPEAT_MODE. Playlists built or loaded by this activity are set to OFF
  // regardless of the stored value.
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    // Save the preferences.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  // Writes the mode to both our playlist and the service's, covering the case where they are
  // different objects, then stores its name under PLAYLIST_MODE.
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) playlist.shuffleMode = shuffleMode;
    Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
    if (playlist2 != null) {
      playlist2.shuffleMode = shuffleMode;
    }
    // Save the preference.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  // The view is looked up lazily and cached; onStop keeps this cache but removes its pending
  // ticker callbacks.
  private void setCurrentTime(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // A color of -1 means take the text color of the toolbar_theme attribute. If that attribute
  // resolves to 0, iconColor keeps its previous value. textColor is derived by tinting against the
  // toolbar theme. Play, pause and stop icons and the title and time texts all receive iconColor.
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      iconColor = color;
    }
    textColor = iconColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      textColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(iconColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(iconColor);
    iv = (ImageView) findViewById(R.id.stop);
    if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  // Exactly one of play and pause is visible. Pause shows only when playing is true and the
  // service holds this playlist, so a broadcast about another playlist still shows play.
  private void updatePlayPauseButtons(boolean playing) {
    boolean show = (playing && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
           playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules out
  // ringtones.
  private boolean hasPhoneService() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Sets the index first so the service receives a playlist already pointing at the chosen track.
  // Playback starts only when the adapter has an item at that index and a service reference
  // exists. Clearing trackTitleView makes refreshPlaybackUi fetch the new title. When the service
  // is not bound yet, the play intent is also used to bind, and the connection callback updates
  // the display.
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class is expected to set the content view (setContentView below), so the views
    // looked up afterwards exist.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131149_activity_title);
    // The controls stub is inflated before any button lookup; a failed inflate hides the stub so
    // no empty strip remains.
    ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.radio_controls);
      controlsView.setInflatedId(View.NO_ID);
      if (controlsView.inflate() == null) controlsView.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    listView = (RecyclerView) findViewById(R.id.recycler);
    listView.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    listView.setLayoutManager(listLayoutManager);
    if (defaultArtRes == -1) defaultArtRes = AppLabels.getLabelId(this);
    boolean needsTrackInfo = false;
    // Restores dialog, title and refresh state. A restored trackInfoItem marks track info as
    // needed, which makes the load below ignore the saved file's age.
    if (savedInstanceState != null) {
      needsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = needsTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) needsTrackInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // When the manager is already loading or expanding, no second request starts; its broadcast
    // will deliver the playlist. Otherwise an expandable playlist is loaded through the manager,
    // and a plain one is built from the resource arrays and shown at once.
    if (!Radio131149_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131149_track_types, R.array.Radio131149_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while track info is
        // showing or pending.
        loadPlaylist(showingTrackInfo || needsTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131149/radio_playlist_515450_260045_131149";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio131149_track_files, R.array.Radio131149_track_titles, R.array.Radio131149_track_descriptions, R.array.Radio131149_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = this.getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        // On a fresh start the flags are worked out from the resources; after recreation the saved
        // values already hold them.
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131149_track_types, R.array.Radio131149_track_files);
      }
      if (Radio131149_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Applies the theme's colors at once; onToolbarSwatchReady may replace them later with a
    // swatch color.
    applyToolbarColor(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int applicableTextColor) {
    // -1 means no background swatch, so only the text color is applied, and it may itself be -1,
    // which selects the theme color.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColor(applicableTextColor);
  }

  @SuppressWarnings("MissingSuperCall")
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; other positions go to playTrack, which checks them against
    // the adapter.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  // The group id encodes the action and the item id carries the playlist index, which
  // onContextItemSelected reads back. A null item gets a generic header and no track-info entry.
  // The ringtone entry also requires phone service.
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist == null || !playlist.isValidIndex(itemIndex)) return;
    AudioItem item = playlist.getItem(itemIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  private boolean isNewHtml(String html) {
    // True for any non-null string other than the one stored in lastBadHtml.
    return (html != null && !html.equals(lastBadHtml));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog shows; otherwise the last stored
    // infoScrollY is written with the other fields.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no playlist index, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getGroupId()) {
      case 1: // Ringtone
        if (ringtoneEnabled) {
          // Each sound type checks its enabled flag again, then goes through the write-settings
          // stage before setAsSound handles storage permission.
          if (canWriteSettings()) {
            setAsSound(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2: // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsSound(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3: // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsSound(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4: { // Share
        if (!shareEnabled)
          break;
        Intent intent = null;
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            String listeningText = buildListeningText(item);
            // Falls back to naming the app label when the built text is empty.
            if (listeningText.length() == 0) {
              listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, this.defaultArtRes));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) startActivity(intent);
        break;
      }
      case 6: // View Info
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            item.type.isLiveStream();
            // The item is stored before showDialog because onPrepareDialog reads trackInfoItem to
            // pick and start the fetch task.
            this.trackInfoItem = item;
            showDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        }
        break;
      case 11: // Play and start download
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator.next().
            // PendingIntents whose intents differ only in extras, made with the same code, would
            // resolve to the same one.
            int requestCode = IdGenerator.next();
            // The play intent carries the track index, player type, playlist id, manager prefix,
            // an optional title and a second PendingIntent that wraps the manager's load intent.
            // It goes to the cache service together with the download, directly when bound and
            // through a DOWNLOAD intent otherwise.
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131149_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
            }
            Intent loadIntent = Radio131149_PlaylistManager.createLoadIntent(this, "Radio131149_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              if (cacheService != null) {
                cacheService.download(item.uri, false, true, service);
              } else {
                Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", service);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            // PendingIntent.getService returned null, so nothing was queued; the action still
            // counts as handled.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12: // Start download
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Same download as group 11 but without a follow-up play intent; the fallback intent
            // sets AUTOPLAY to false.
            if (cacheService != null) {
              cacheService.downloadFile(item.uri);
            }
            else {
              Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      case 13: // Stop download
        // Cancelling needs the bound cache service; without it the action does nothing.
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14: // Play stream and start download
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // Pause current track
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Pause, stop and clear act on the service only when the chosen row is its current track
          // on this playlist.
          boolean isSameTrack = (isSamePlaylist) ? playlist.isCurrentIndex(itemId) : false;
          if (isSameTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent2);
          }
        }
        break;
      case 17: // Stop current track
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isSameTrack = (isSamePlaylist) ? playlist.isCurrentIndex(itemId) : false;
          if (isSameTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent2);
          }
        }
        break;
      case 18: // Clear saved position
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isSameTrack = (isSamePlaylist) ? playlist.isCurrentIndex(itemId) : false;
          boolean changed = false;
          // For the current track playback is stopped before the saved position is zeroed. For
          // other rows only the position is zeroed, and only while the cache service is bound. The
          // list is redrawn when anything changed.
          if (isSameTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19: // Delete file
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            // Bound: direct delete; unbound: a DELETE intent starts the cache service with the
            // item's uri.
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            }
            else {
              Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With sharing enabled the share item is always shown as an action with the share icon;
    // otherwise it is removed.
    if (shareButtonEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; a spinner requested earlier is
    // started now that the item exists.
    if (this.needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) updateRefreshMenu();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        // Prefers the service's now-playing text, skipping the no_track placeholder, and appends
        // the uri of a remote current item. Example: text "Song" on a remote item gives the
        // listening_to text for "Song", a space and its uri. Otherwise the playlist's current item
        // is used, and the app label as a last resort.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) text += " ";
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildListeningText(playlist.getCurrentItem());
        }
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppLabels.getLabel(this, this.defaultArtRes));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;

      // The shuffle items leave handled false, so the base class also sees them and its result
      // becomes the return value.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        // Always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    if (!handled) {
      if (!super.onOptionsItemSelected(item))
        return false;
    }
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
        // reads its scroll offset.
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag so that recreation does not reopen the
                        // dialog.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;

      case TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Cancelling stops the running fetch and removes the dialog so the next request
                // builds a fresh one; with no task running, the cancel leaves the fields alone.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  Radio131149.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
              }
            });
        return progressDialog;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section is shown only when its text is non-empty and hidden otherwise, and a
    // missing title is replaced with track_has_no_title.
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(
              trackTitle != null && trackTitle.length() > 0
                  ? trackTitle
                  : getString(R.string.track_has_no_title));
        }
        View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.VISIBLE);
          if (trackArtistLine != null) trackArtistLine.setVisibility(View.VISIBLE);
          if (trackArtistText != null) {
            trackArtistText.setText(trackArtist);
            trackArtistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.GONE);
          if (trackArtistLine != null) trackArtistLine.setVisibility(View.GONE);
          if (trackArtistText != null) trackArtistText.setVisibility(View.GONE);
        }
        View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
        TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.VISIBLE);
          if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.VISIBLE);
          if (trackAlbumText != null) {
            trackAlbumText.setText(trackAlbum);
            trackAlbumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.GONE);
          if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.GONE);
          if (trackAlbumText != null) trackAlbumText.setVisibility(View.GONE);
        }
        View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View trackYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (trackYearHeading != null) trackYearHeading.setVisibility(View.VISIBLE);
          if (trackYearLine != null) trackYearLine.setVisibility(View.VISIBLE);
          if (trackYearText != null) {
            trackYearText.setText(trackYear);
            trackYearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackYearHeading != null) trackYearHeading.setVisibility(View.GONE);
          if (trackYearLine != null) trackYearLine.setVisibility(View.GONE);
          if (trackYearText != null) trackYearText.setVisibility(View.GONE);
        }
        View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.VISIBLE);
          if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.VISIBLE);
          if (trackShoutcastText != null) {
            trackShoutcastText.setText(trackShoutcast);
            trackShoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.GONE);
          if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.GONE);
          if (trackShoutcastText != null) trackShoutcastText.setVisibility(View.GONE);
        }
        View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescriptionText =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.VISIBLE);
          if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.VISIBLE);
          if (trackDescriptionText != null) {
            trackDescriptionText.setText(trackDescription);
            trackDescriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so that it runs after layout, when the description's height is
            // known.
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, infoScrollY);
                    }
                  });
            }
          }
        } else {
          if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.GONE);
          if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.GONE);
          if (trackDescriptionText != null) trackDescriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      // Picks the fetch by item kind. A live stream gets a metadata task unless its uri equals
      // lastBadHtml, in which case empty info is shown at once. An asset is read through its file
      // descriptor, and anything else through a stream info task. Each task is stored in
      // trackInfoTask so a cancel can stop it.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            MetadataTask.ResultListener callback = new Radio131149$15(this, item);
            MetadataTask metadataTask = new MetadataTask(callback);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback callback = new Radio131149$16(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String path = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves the uri as it is.
            path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            // openFd failed, so the fetch state is cleared before the posted runnable runs.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Radio131149$17(this, item));
            }
          }
          return;
        }
        StreamInfoTask streamTask = new StreamInfoTask(callback);
        trackInfoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }
      // No item is pending, for example after a cancel.
      if (uiHandler != null) {
        uiHandler.post(new Radio131149$18(this));
      }
    }
  }

  // TrackInfo2.empty() is compared by identity. Example: description "Live" gives the title, a
  // blank line, then "Live". Stream details are one line each, taken from string resources.
  private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // Example: with song title "Now" the title reads the item title, a blank line, then "Now".
    if (info != null && info != TrackInfo2.empty()) {
      String LS = System.getProperty("line.separator");
      trackTitle = info.getSongTitle().length() > 0
          ? item.title + LS + LS + info.getSongTitle()
          : item.title;
      // Five lines: online or offline status (any non-zero status counts as online), current and
      // unique listeners, peak, maximum and bitrate.
      shoutcast =
          getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS
              + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + LS
              + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + LS
              + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + LS
              + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections for every
    // item.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // The task fields are cleared at once, so a later cancel of the progress dialog finds no task
    // to cancel.
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(
        new Runnable() {
          @Override
          public final void run() {
            // Removing the progress dialog first makes the info dialog replace it rather than
            // stack above it.
            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            applyTrackInfo(item, info);
            infoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
            isNewHtml(item.uri);
          }
        });
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change recreation; onPause clears the flag again.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Runs on every pause, so the list position and playback state are saved even if the process
    // is later killed.
    savePlaybackState();
    retainedInstance = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 match the setAsSound modes and use the stored item index. The pending values
    // are cleared afterwards for every code, including codes passed on to the base class.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists are refreshed. EXPANDED re-runs the expansion, and SAVED
    // reloads the file with a one-day limit of 86,400,000 ms.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio131149_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves unless the manager is still saving or expanding, so a running expansion is not
    // overwritten by the old playlist.
    if (playlistExpandable && !Radio131149_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task is cancelled before the cache service is unbound.
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // bindRequested also covers a bind whose connection never arrived, so that it is still
    // released.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Each receiver field is nulled after unregistering, so onStart registers exactly one new
    // receiver of each kind.
    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart; the blink and ticker are
    // stopped, and the time is forced visible.
    this.trackTitleView = null;
    this.seekBar = null;
    if (this.blinkTask != null) {
      this.blinkTask.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressTicker);
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // A running info fetch is cancelled, and the service reference is dropped so later callbacks
    // see no service.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type preference is read again on each start.
    streamMode = PodcastPreferences.getPlayerType(this);
    // Binds with a START action and player type 3 unless a bind is already active or pending; the
    // pair of flags prevents double binding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
      this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's return value, so a failed bind is not unbound in onStop.
      cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) broadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131149.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    // Updates the controls from any service reference still held; a fresh connection updates them
    // again in onServiceConnected.
    refreshPlaybackUi();
  }
}
