/*
 * Runs one playlist screen: it builds or loads the track list, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. Loading
 * and expanding the list are handed to Radio131195_PlaylistManager through startService. The
 * answers come back as local broadcasts, which PlaylistManagerReceiver turns into a new playlist
 * that is pushed into both the service and the list. onStart binds the player and cache services
 * and registers three receivers, and onStop undoes each of those steps, so the two must stay
 * paired. Context menus send per-track actions to ringtone setting, sharing, cache downloads and a
 * track-info dialog filled by background tasks.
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

/**
 * Acts as its own click, item-click and item-context-menu listener, which is why refreshList
 * passes this three times to the adapter. Every handler reads the shared playlist and audioService
 * fields. Either field may still be null, because loading the list and binding the service both
 * finish asynchronously and in no fixed order.
 */
public class Radio131195 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

  private static boolean autoLoadEnabled = true;
  /**
   * Shared by all instances and consulted only by isParentReachable, with the "material" key.
   */
  static private MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

  private int swatchColor;
  private String statusText;
  /**
   * Set from the binder in playerConnection and cleared in onDestroy. Nearly every method
   * null-checks it, because binding can complete after onCreate has already built or requested the
   * playlist.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set both from bindService's return value in onStart and from the connection callback, so
   * onStop unbinds even when the connection callback never arrived.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * The fields from trackInfoScrollY to trackDescription hold the contents of the track-info
   * dialog (id 2). They are written to and read back from the saved instance state, so the dialog
   * can be rebuilt with the same text and scroll offset after a configuration change.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Non-null while a lookup behind the progress dialog (id 3) is running. onSaveInstanceState
   * keeps it, so onCreate can tell that a lookup was interrupted and treat the dialog as being
   * restored.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a track URI by isNewHtml. When the two are equal, the live-stream lookup in
   * onPrepareDialog is skipped and an empty info object is shown instead. The field is volatile,
   * so a write made on any thread is seen by the next read.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources must be expanded through the playlist manager. It decides
   * whether onRestart resyncs the list and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in onCreate and after each use. While it is true, track 0 is played once, at the first
   * point where both the playlist and the service exist and the service is free.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was asked for before the options menu existed.
   * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private StatusTask cacheHelper;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet set. onCreate fills it from AppLabels.getLabelId, and the share fallbacks
   * pass it to AppLabels.getLabel.
   */
  int accentColor = -1;
  /**
   * This field and the next one remember a ringtone request across the permission dialog and the
   * settings round trip; -1 in either field means nothing is pending. The request code 1, 2 or 3
   * selects ringtone, notification or alarm. The second field holds the track position passed from
   * the context menu, which setRingtone receives as its position.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private int iconColor = 0xdfffffff;
  private int textColor = 0xdfffffff;
  /**
   * serviceBinding is set as soon as bindService is called, and serviceBound is set once the
   * connection arrives. onStart checks both flags so it does not bind twice, and onStop unbinds
   * when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the main looper. showTrackInfo and onPrepareDialog use it for dialog work.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display at the time onCreate ran; it stays -1 until then.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
   * Whichever of onServiceConnected and refreshList first sees both a playlist and a service
   * consumes it and resets it to -1, so the track is started at most once.
   */
  private int pendingAutoPlay = -1;

  /**
   * On connect, adopts the service's playlist when it is the same, non-empty list, so the screen
   * reflects the service's live position. When the service has no list, ours is handed over
   * instead. After that exchange, any pending auto-play request is honoured.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // updateNowPlaying acts only when the service's playlist matches ours, so the title and time
      // are filled here only if the lists already matched before the exchange below.
      updateNowPlaying();
      if (audioService != null && isCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        // When the service holds a different non-empty list, that list is left alone and nothing
        // is handed over. When the service's list is empty or missing, ours replaces it.
        if (pl != null && pl.size() != 0) {
          // Adopting the service's own instance puts the current index and the playback state in
          // one shared object, so the adapter shows the same position the service is playing.
          if (playlist.isSamePlaylist(pl)) {
            playlist = pl;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A pending index from the launch intent takes priority over autoPlayFirstTrack and clears
        // both flags, so only one track is started.
        if (pendingAutoPlay >= 0) {
          playTrack(pendingAutoPlay);
          pendingAutoPlay = -1;
          autoPlayFirstTrack = false;
          return;
        }
        if (autoPlayFirstTrack) {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, points the cache service at its data files and starts a CacheSyncTask that
   * reconciles cache entries with the playlist in the background. onStop cancels that task and
   * unbinds.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Radio131195_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Radio131195.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Each tick flips the elapsed-time view between visible and invisible, so the time flashes while
   * playback is paused; the tick interval is set inside BlinkTimer. Whoever stops the timer must
   * also force the view back to VISIBLE, as the state handlers and onStop do, or the time can stay
   * hidden.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Refreshes the seek bar and elapsed time once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    // The callback reschedules itself only while the service reports that it is playing, so the
    // loop ends by itself after a pause or stop. A position of -1 shows 0:00. With a seek bar the
    // next run is posted through the seek bar, and otherwise through the time view.
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the text title (album, artist, year): empty parts are left out, the remaining ones are
   * joined with commas, and the bracket is omitted when all three are empty. For example, title
   * "T" with no album, artist "B" and year "Y" gives "T (B, Y)". Remote items then get their URI
   * appended, and a track without a title uses its URI alone. The result is always passed through
   * the listening_to string.
   */
  private String buildTrackLabel(AudioItem track) {
    String trackLabel = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", " + year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }
        // A remote item's URI follows the label after a space, so shared text includes where the
        // track comes from.
        if (track.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.uri;
        }
        trackLabel = title;
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          trackLabel = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Called once writing system settings is allowed. It then checks the storage write permission:
   * when the permission is missing it asks directly, or first shows a rationale dialog; when the
   * permission is held it calls setRingtone right away. The same request code is used for the
   * permission request, so onRequestPermissionsResult can route the answer. Here ringtoneType
   * carries the track position.
   */
  private void requestSetRingtone(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The positive button requests the permission using the stored code. Every other outcome
        // puts the pending pair back to -1, so a later permission result finds nothing to
        // continue.
        DialogInterface.OnClickListener buttonListener
            = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Show permission request
                ActivityCompat.requestPermissions(Radio131195.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            buttonListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // An unknown code falls through the switch without acting, but the pending pair is still
      // cleared afterwards.
      switch (requestCode) {
        case 1:
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as its
   * MAX_AGE_MILLISECS extra. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the second one makes PlaylistManagerReceiver fall back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.action.LOAD", null,
        this, Radio131195_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131195_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Both buttons share one click listener, which tells them apart through its which argument. The
   * cancel listener covers dismissal by back press or an outside touch, which the click listener
   * never sees.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new
        AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Receives the result of a metadata lookup. It clears the in-flight markers at once, then, on
   * the handler's looper, replaces the progress dialog (id 3) with the info dialog (id 2). For
   * live-stream info the song title goes under the station title, and a status block lists online
   * state, current and unique listeners, peak, maximum and bitrate. An empty info object gives
   * just the track title.
   */
  void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (handler != null) {
      // Dialog changes happen inside the posted runnable on the main looper, so the thread that
      // calls showTrackInfo does not matter.
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          String shoutcast;
          if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackTitle = track.title + newLine + newLine + info.getSongTitle();
            } else {
              trackTitle = track.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = sb.toString();
          } else {
            trackTitle = track.title;
            shoutcast = "";
          }
          // Artist, album and year are always cleared here, so this dialog shows only the title,
          // the status block and the description.
          trackShoutcast = shoutcast;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog reuses a dialog created earlier, and onPrepareDialog copies the fields set
          // above into its views on every showing.
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Writes the mode onto both our playlist and the service's playlist, which may be the same
   * object, and saves it under PLAYLIST_MODE. The announcement is toasted only when one is given;
   * the options menu passes null so the change is silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String announcement) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
    }
    Playlist pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }
    if (pl != null) {
      pl.shuffleMode = shuffle;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    if (announcement != null && announcement.length() > 0) {
      showAnnouncement(announcement);
    }
  }

  /**
   * Unlike the shuffle mode, the repeat mode reaches the service through its setRepeatMode call
   * rather than through its playlist. The value is saved under REPEAT_MODE, but playlists
   * delivered by the manager are reset to OFF whatever this saved value is.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String announcement) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if (announcement != null && announcement.length() > 0) {
      showAnnouncement(announcement);
    }
  }

  /**
   * Shows the pause button only when the service is playing this screen's playlist; in every other
   * case, including another list playing, the play button shows. Buttons missing from the layout
   * are looked up again on each call.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True for any non-null URI other than the one stored in lastBadHtml. A null URI never counts as
   * new.
   */
  private boolean isNewHtml(String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  /**
   * Stores the pending request, and after the user confirms, opens the system screen for changing
   * write-settings access for this package with request code 50. onActivityResult continues from
   * there, and if writing is now allowed it calls requestSetRingtone.
   */
  private void requestWriteSettings(final int requestCode, final int ringtoneType) {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = ringtoneType;
    DialogInterface.OnClickListener buttonListener
        = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Show permission request
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener
        = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        buttonListener, cancelListener);
  }

  /**
   * One Toast is reused, so a new announcement replaces the text of the current one instead of
   * queueing behind it.
   */
  private void showAnnouncement(String announcement) {
    if (announcement == null || announcement.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(announcement);
      toast.show();
    }
  }

  // Makes the service use the given playlist, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist pl = audioService.getPlaylist();
      if (pl != null) {
        Playlist.prepare();
        // When the service already holds a list that matches ours, only the playback state is
        // copied below. Otherwise the new list is accepted only if it is the same playlist as the
        // service's, and the method returns without changes when it is not.
        if (!pl.matches(playlist)) {
          if (!pl.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = pl.getCurrentIndex();
          // The service's index is kept only while it still points at the playing item. Example:
          // the service's index is 4, but the playing item now sits at 6 in the new list; the
          // areSame check fails, indexOf finds 6, and 6 becomes the new current index. When
          // neither lookup finds the item, the new list's index is left as it was.
          if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the list it is about to receive, so that
        // list reports what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * -1 means no swatch colour is known: the icon colour is then taken from the toolbar theme's
   * text colour, and the previous iconColor is kept when the theme attribute is missing. textColor
   * is derived as a tinted version, but only iconColor is applied to the play, pause and stop
   * buttons and to the title and time views.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        iconColor = color;
      }
    } else {
      iconColor = color;
    }
    textColor = iconColor;
    int textThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (textThemeResId != 0) {
      textColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, textThemeResId), iconColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(iconColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(iconColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that there is a playlist, that the
   * position is valid, that the item is not a live stream, and, for ringtones, that the device has
   * phone service; the first failed check shows a long toast and stops. The work then goes to
   * SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setRingtone(int position, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
    if (!mounted) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem selectedItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        selectedItem = playlist.getItem(position);
      }
      if (selectedItem != null) {
        if (selectedItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up lazily, and a layout without it makes the call do nothing.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Marks the index as current, gives the playlist to the service and starts it with a play intent
   * that carries the index. If the service is not bound, the same intent binds it, and
   * updateNowPlaying then waits for onServiceConnected. When the adapter has no item at the index
   * or the service is unknown, only the current index changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem ai = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (ai != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
      startService(startIntent);
      // Dropping the cached view makes updateNowPlaying, which writes the title only when this
      // field is null, show the new track's text.
      this.trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * statusText is stored even when the view is missing, so it is saved with the instance state and
   * reapplied in onCreate.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager types, so
   * callers must pass one of those.
   */
  private String getTypeLabel(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * Lower-cases the type word and appends "_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers a freshly built expander (automatic mode, current shuffle mode, repeat off, id taken
   * from the class name) as the manager's current playlist. It then asks the manager service to
   * expand that playlist from the four track resource arrays and save the result. The refresh
   * animation starts at once and stops on a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status
   * or onStop.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio131195_PlaylistManager.class);
    {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio131195/radio_playlist_515450_260045_131195";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio131195_PlaylistManager.setCurrentPlaylist(expander.build());
    }
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio131195_track_files);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio131195_track_titles);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio131195_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio131195_track_types);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131195_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
   * scrolls to the top row saved by saveListState, or to 0 when none was saved. The auto-play
   * block below needs both the playlist and the service; when either is missing, the request waits
   * for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131195));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      // An auto-play request is honoured only when the service is stopped, or is paused on a
      // different playlist. The pending index is consumed either way.
      if (pendingAutoPlay >= 0) {
        Playlist pl = audioService.getPlaylist();
        boolean matches = playlist.isSamePlaylist(pl);
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(pendingAutoPlay);
        }
        pendingAutoPlay = -1;
      } else if (autoPlayFirstTrack) {
        Playlist pl = audioService.getPlaylist();
        boolean matches = playlist.isSamePlaylist(pl);
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayFirstTrack = false;
    }
  }

  /**
   * Preference file used for the shuffle and repeat modes. The list scroll position and player
   * state go to the activity's own preferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Uses the screen playlist's mode first, then the service's mode, and falls back to SEQUENTIAL
   * only when neither exists. The saved PLAYLIST_MODE preference is not read here.
   */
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

  /**
   * Stores the first fully visible row, or 0 when there is none; with a playlist it also stores
   * the playback state name and the current index. refreshList restores the scroll row. Nothing is
   * written when the layout manager is missing.
   */
  private void saveListState() {
    int topIndex = 0;
    if (layoutManager != null) {
      topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == RecyclerView.NO_POSITION) {
        topIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Most service-driven UI updates are gated on this check, so broadcasts about another playlist
   * leave this screen unchanged.
   */
  private boolean isCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 (M), writing system settings needs no runtime grant, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having phone service, so only a device that reports
   * PHONE_TYPE_NONE is kept from setting ringtones.
   */
  private boolean hasPhoneService() {
    // Find if the device has a phone service
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * When the menu has not been built yet, the request is kept in startProgressWhenReady and
   * replayed by onCreateOptionsMenu. Otherwise the refresh item's action view is expanded.
   */
  private void startRefreshAnimation() {
    boolean delay = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      delay = true;
    }
    startProgressWhenReady = delay;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service is playing this playlist. While playing, it restarts the
   * one-second progress loop, removing any earlier post first so that only one loop runs. A
   * service without a track shows 0:00.
   */
  private void updateNowPlaying() {
    if (audioService != null && isCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist travels through the manager's static current-playlist slot rather than in the
   * intent, so setCurrentPlaylist is called before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.action.SAVE", null,
        this, Radio131195_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131195_playlist.json");
    Radio131195_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored. Any other position goes to playTrack, which only marks the
   * index when the adapter cannot supply that row.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track menu. The action is encoded in the group id (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the track position in the item id, and
   * onContextItemSelected decodes both. The ringtone entry also needs phone service. An invalid
   * position leaves the menu empty.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem ai = playlist.getItem(position);
      if (ai != null) {
        menu.setHeaderTitle(ai.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131195_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Defers to the shared helper with the "material" key.
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the return from the write-settings screen. If writing is now allowed, the stored
   * request continues in requestSetRingtone; otherwise it is dropped. The result code is ignored
   * because canWriteSettings checks the real state.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        // returning from the Settings activity
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            requestSetRingtone(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play restarts the service at the playlist's current index, or at 0 when there is no playlist.
   * Previous and next go to the service only when it is playing this list. Otherwise they move the
   * local current index and redraw the list without starting playback.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            startIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            startService(startIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
        case R.id.pause: {
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
        }
        break;
        case R.id.stop: {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
        }
        break;
        case R.id.prev: {
          if (isCurrentPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this,
                audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
        case R.id.next: {
          if (isCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this,
                audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceMode.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
        // Any mode other than SEQUENTIAL, including a null mode, switches back to SEQUENTIAL, and
        // the toast reports the new state.
        case R.id.indicator_shuffle: {
          Playlist.ShuffleMode shuffleMode = getPlaylistMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
        break;
        case R.id.indicator_repeat: {
          // Cycle through the repeat modes: Off, Single, All
          Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeat) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
        }
        break;
      }
    }
  }

  /**
   * Decodes the group id set when the context menu was built; the item id is the track position,
   * and -1 goes to the superclass. Groups 1 to 3 pass through the write-settings and storage
   * permission steps before a sound is set, and group 4 shares the track. Groups 11 to 19 handle
   * downloads, playback and cache entries. Unknown groups fall through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem ai = playlist.getItem(index);
        if (ai != null) {
          ai.type.isLiveStream();
          // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
          // choose and start the lookup.
          trackInfoItem = ai;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestSetRingtone(1, index);
          } else {
            requestWriteSettings(1, index);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestSetRingtone(2, index);
          } else {
            requestWriteSettings(2, index);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestSetRingtone(3, index);
          } else {
            requestWriteSettings(3, index);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
              String message = buildTrackLabel(ai);
              // A label that comes out empty is replaced by the app label chosen through
              // accentColor.
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Downloads the track and plays it afterwards. A play intent for this index and playlist,
      // carrying a pending intent that reloads the saved playlist, is wrapped in a PendingIntent
      // for the cache service. Fresh ids from IdGenerator keep the two PendingIntents from
      // matching, and so replacing, each other or earlier ones.
      case 11:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(index);
          if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist pl = playlist;
            String title = ai.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", pl.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                Radio131195_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
            }
            Intent loadIntent = Radio131195_PlaylistManager.buildLoadIntent(this, "Radio131195_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the call is made directly; otherwise an explicit
            // DOWNLOAD intent carries the same URI and autoplay data to the service.
            if (audioCacheService != null) {
              audioCacheService.download(ai.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", ai.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Same download path as group 11, but with autoplay off and no play intent.
      case 12:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(index);
          if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(ai.uri);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", ai.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; without one, nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem ai = playlist.getItem(index);
          if (ai != null) {
            audioCacheService.cancelDownload(ai.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) act only when the chosen row is the service's current track on
      // this playlist.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets the stored progress to 0. When the row is the one currently playing, playback is
      // stopped first. The list is redrawn only if something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, directly through a bound service or through an explicit DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(index);
          if (ai != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(ai.uri);
            } else {
              Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", ai.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Order matters here: the controls stub is inflated before the buttons are looked up, the
   * RecyclerView is set up before any refreshList call, and the saved state is read before the
   * code chooses how to get the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131195_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that its own size does not depend on adapter content,
    // so item changes do not relayout the whole view.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppLabels.getLabelId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // An unfinished track-info lookup counts as restoring track info, which makes the load
      // request below pass a maximum age of 0.
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // A missing AutoPlayTrack extra gives -1, which means no auto-play.
      pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    // If the manager is already loading or expanding, no new request is sent and its broadcast
    // delivers the list. Otherwise an expandable playlist is loaded from its saved file, and a
    // fixed one is built straight from the resources and shown at once.
    if (!Radio131195_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131195_track_types, R.array.Radio131195_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The normal age is 86400000 ms (24 hours); it is 0 when a track-info dialog is showing or
        // being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131195/radio_playlist_515450_260045_131195";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio131195_track_files,
            R.array.Radio131195_track_titles, R.array.Radio131195_track_descriptions,
            R.array.Radio131195_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start expandability is recomputed here; after a configuration change the
        // restored flags are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131195_track_types, R.array.Radio131195_track_files);
      }
      if (Radio131195_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adcontainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adcontainer);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme derive colours from the toolbar theme until a swatch arrives in
    // onToolbarSwatchReady.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows track info in a view kept in trackInfoView, so onPrepareDialog can fill it;
   * closing it with OK or by cancelling clears showingTrackInfo so it is not restored. Dialog 3 is
   * an indeterminate progress dialog. Cancelling it cancels the running task and removes the
   * dialog, so the next showDialog(3) creates a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        return builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface d) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(this.getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface d) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return pd;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * The refresh item is kept only when needRefreshAction is set. Keeping its reference lets the
   * start and stop animation methods act on it, and a start request remembered earlier is replayed
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling the info task and dropping the service reference keep late callbacks from acting on
   * a destroyed screen's state.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * A false result hands the item to the superclass, which is why the shuffle items still pass it
   * on after applying their mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;
      case R.id.share:
        // Uses the service's now-playing text unless it is the no_track placeholder, plus the URI
        // of a remote current item. Without a service track it uses the playlist's current item.
        // An empty result falls back to the app label.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + ai.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      default:
        result = false;
    }
    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the scroll row and current track even if the process is killed while in
    // the background.
    saveListState();
    retainingConfig = false;
  }

  /**
   * For dialog 3 the lookup depends on the kind of track. Live streams use MetadataTask unless
   * isNewHtml rejects the URI. Assets are opened through the asset manager, inside the playlist
   * folder when one is set, for AssetInfoTask. All other tracks use StreamInfoTask. Each lookup's
   * callback object receives this activity and the track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 3: {
        AudioItem track = trackInfoItem;
        if (track != null) {
          if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
              trackInfoItem = track;
              MetadataTask.ResultListener callback = new Radio131195$15(this, track);
              MetadataTask task = new MetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{track.uri});
            } else {
              showTrackInfo(track, TrackInfo2.empty());
            }
            return;
          }
          trackInfoItem = track;
          TrackInfoCallback callback = new Radio131195$16(this, track);
          if (track.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String assetPathname = track.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && !"".equals(audioFolder)) {
                assetPathname = audioFolder + "/" + assetPathname;
              }
              // openFd throws IOException when the asset cannot be opened as a descriptor; the
              // markers are then cleared and a runnable is posted instead of running a task.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPathname)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio131195$17(this, track));
              }
            }
            return;
          }
          StreamInfoTask task = new StreamInfoTask(callback);
          trackInfoTask = task;
          task.execute(new String[]{track.uri});
          return;
        } else if (handler != null) {
          handler.post(new Radio131195$18(this));
        }
        break;
      }
      case 2: {
        // Each optional section (artist, album, year, status block, description) shows its
        // heading, divider and text only when its string is non-empty; otherwise all three are
        // GONE. An empty title shows the track_has_no_title text.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title_text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (title_text != null) {
            String text2 = getString(R.string.track_has_no_title);
            title_text.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : text2);
          }
          View line = this.trackInfoView.findViewById(R.id.artist_heading);
          View line2 = this.trackInfoView.findViewById(R.id.artist_line);
          final TextView tv2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (line2 != null) {
              line2.setVisibility(View.VISIBLE);
            }
            if (tv2 != null) {
              tv2.setText(trackArtist);
              tv2.setVisibility(View.VISIBLE);
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (line2 != null) {
              line2.setVisibility(View.GONE);
            }
            if (tv2 != null) {
              tv2.setVisibility(View.GONE);
            }
          }
          View line3 = this.trackInfoView.findViewById(R.id.album_heading);
          View line4 = this.trackInfoView.findViewById(R.id.album_line);
          final TextView tv3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (line3 != null) {
              line3.setVisibility(View.VISIBLE);
            }
            if (line4 != null) {
              line4.setVisibility(View.VISIBLE);
            }
            if (tv3 != null) {
              tv3.setText(trackAlbum);
              tv3.setVisibility(View.VISIBLE);
            }
          } else {
            if (line3 != null) {
              line3.setVisibility(View.GONE);
            }
            if (line4 != null) {
              line4.setVisibility(View.GONE);
            }
            if (tv3 != null) {
              tv3.setVisibility(View.GONE);
            }
          }
          View line5 = this.trackInfoView.findViewById(R.id.year_heading);
          View line6 = this.trackInfoView.findViewById(R.id.year_line);
          final TextView tv4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (line5 != null) {
              line5.setVisibility(View.VISIBLE);
            }
            if (line6 != null) {
              line6.setVisibility(View.VISIBLE);
            }
            if (tv4 != null) {
              tv4.setText(trackYear);
              tv4.setVisibility(View.VISIBLE);
            }
          } else {
            if (line5 != null) {
              line5.setVisibility(View.GONE);
            }
            if (line6 != null) {
              line6.setVisibility(View.GONE);
            }
            if (tv4 != null) {
              tv4.setVisibility(View.GONE);
            }
          }
          View line7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View line8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView tv5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (line7 != null) {
              line7.setVisibility(View.VISIBLE);
            }
            if (line8 != null) {
              line8.setVisibility(View.VISIBLE);
            }
            if (tv5 != null) {
              tv5.setText(trackShoutcast);
              tv5.setVisibility(View.VISIBLE);
            }
          } else {
            if (line7 != null) {
              line7.setVisibility(View.GONE);
            }
            if (line8 != null) {
              line8.setVisibility(View.GONE);
            }
            if (tv5 != null) {
              tv5.setVisibility(View.GONE);
            }
          }
          View line9 = this.trackInfoView.findViewById(R.id.description_heading);
          View line10 = this.trackInfoView.findViewById(R.id.description_line);
          final TextView tv6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (line9 != null) {
              line9.setVisibility(View.VISIBLE);
            }
            if (line10 != null) {
              line10.setVisibility(View.VISIBLE);
            }
            if (tv6 != null) {
              tv6.setText(trackDescription);
              tv6.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, letting the restored
                // trackInfoScrollY apply to measured content.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, Radio131195.this.trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (line9 != null) {
              line9.setVisibility(View.GONE);
            }
            if (line10 != null) {
              line10.setVisibility(View.GONE);
            }
            if (tv6 != null) {
              tv6.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match the ones requestSetRingtone used, and a grant continues with setRingtone
   * for the stored position. The pending state is cleared afterwards for every code, granted or
   * not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Returning from the background resyncs an expandable playlist from the manager's last status:
   * EXPANDED expands again, and SAVED reloads with the 24-hour age. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus playlistStatus = Radio131195_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is handing over state for a configuration change; onPause clears it
    // again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is saved only while the info dialog is showing; in every other case
   * onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player with a START action and player type 3 unless a binding is active or pending,
   * and binds the cache service. It registers the three local receivers, each at most once; a null
   * field means that receiver is not registered. It ends with updateNowPlaying, so a bound
   * service's state shows at once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
          AudioService.class);
      bindIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService's return value is kept, so onStop only unbinds a binding that was accepted.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is busy saving or
   * expanding, cancels the cache sync, unbinds both services, and unregisters the receivers,
   * nulling them so onStart registers them again. It also stops the blinking and the progress loop
   * and leaves the time view visible.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio131195_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // serviceBinding also covers a bind whose connection has not arrived yet, so that bind is
    // released as well.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    if (blinkHelper != null) {
      blinkHelper.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    stopRefreshAnimation();
  }

  /**
   * -1 means no swatch colour, so the controls background is left as it is. The text colour is
   * passed on even then, and applyToolbarTheme treats -1 as a request to use the theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int spectrumSwatchColor, int swatchTextColor) {
    if (spectrumSwatchColor != -1) {
      this.swatchColor = spectrumSwatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarTheme(swatchTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED both take the manager's list, reset repeat to OFF, keep the current
   * shuffle mode, sync the list into the service and redraw it. shouldAutoPlay is computed before
   * the playlist field is replaced, so it compares the service's list with the previous screen
   * list. LOADED also saves the list and refreshes the now-playing area, while NOT_LOADED falls
   * back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean shouldAutoPlay = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        // getCurrentPlaylist hands over the list the manager built. If it returns null, the current
        // playlist and the list stay as they are.
        Playlist pl = Radio131195_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (shouldAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      } else if ("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean shouldAutoPlay = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist pl = Radio131195_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          if (shouldAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app515450.Radio131195.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS carries a PlaylistStatus name read through valueOf. Only an expansion error leads
        // to action here, which is stopping the refresh animation.
        String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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

  /**
   * Ignores every broadcast while the service plays another playlist. STATE_CHANGED drives the
   * buttons, the blinking and the seek bar from the STATE extra, which must hold a PlaybackState
   * name. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR update the time and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isCurrentPlaylist()) {
        if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
          intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            case Playing:
              updateNowPlaying();
              updatePlayPauseButtons(true);
              if (blinkHelper != null && timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkHelper != null && timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // When the title holds anything other than the no_track text, it is blanked on stop.
              boolean revertToStatus = false;
              if (statusText != null) {
                revertToStatus = !statusText.equals(getString(R.string.no_track));
              }
              if (revertToStatus) {
                setTrackTitle("");
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkHelper != null) {
                blinkHelper.start();
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkHelper != null && timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
          }
          // The list is redrawn after every state change, so the rows show the new state.
          RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
          if (rawAdapter != null) {
            rawAdapter.notifyDataSetChanged();
          }
        } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
          // SEEK_POSITION defaults to 0, which shows 0:00 when the extra is missing. The seek bar
          // is updated only if an earlier lookup found it.
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
          // Missing or empty text shows no_track. Non-empty text is blanked while the service is
          // stopped, unless the title already reads no_track.
          if (text != null && text.length() != 0) {
            boolean revertToStatus = false;
            if (audioService != null) {
              boolean stopped = (audioService.getState() == AudioService.PlaybackState.Stopped);
              if (stopped) {
                if (statusText != null) {
                  revertToStatus = !statusText.equals(getString(R.string.no_track));
                }
              }
              if (revertToStatus) {
                text = "";
              }
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Works on a background thread and needs owner set before execute. It walks the playlist and
   * reconciles each tracked cache entry with its file and with the player's state. It returns
   * whether anything changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio131195 owner;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object o) {
      // onPostExecute runs on the main thread, so the adapter can be touched here.
      Boolean changed = (Boolean) o;
      if (!isCancelled()) {
        if (changed && owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist items = owner.playlist;
      if (items != null) {
        if (owner.audioCacheService != null) {
          boolean networkAllowed = NetworkState.isCacheAllowed();
          boolean networkAvailable = NetworkState.isDownloadAllowed();
          AudioService player = owner.audioService;
          if (player != null) {
            Playlist pl = player.getPlaylist();
            boolean isCurrentPlaylist = items.isSamePlaylist(pl);
            // When the service plays another playlist, isCurrentPlaylist is false, so the marking
            // block further down is skipped and any PLAYING or STREAMING entry on this list
            // becomes STOPPED.
            AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
            int len = items.size();
            for (int i = 0; i < len && !isCancelled(); i++) {
              AudioItem track = items.getItem(i);
              if (track != null) {
                String uri = track.uri;
                boolean matchesCurrent = track.isSameAs(currentItem);
                if (owner.audioCacheService.isTracked(uri)) {
                  CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                  if (cacheItem.pinned) {
                    boolean canSetDownloaded = false;
                    // The file check is gated on the caching network flag: when caching is not
                    // allowed, pinned entries are unpinned and downloaded ones reset to NONE even
                    // if their file exists.
                    if (networkAllowed) {
                      if (owner.audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          String pathname = owner.audioCacheService.getCachePath(cacheItem.fileName);
                          File cacheFile = new File(pathname);
                          if (cacheFile.exists()) {
                            canSetDownloaded = true;
                          }
                        }
                      }
                    }
                    // A pinned entry keeps its pin only while caching is allowed and its file
                    // exists.
                    if (!canSetDownloaded) {
                      owner.audioCacheService.setPinned(uri, false);
                      changed = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean canSetDownloaded = false;
                    if (networkAllowed) {
                      if (owner.audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          String pathname = owner.audioCacheService.getCachePath(cacheItem.fileName);
                          File cacheFile = new File(pathname);
                          if (cacheFile.exists()) {
                            canSetDownloaded = true;
                          }
                        }
                      }
                    }
                    // A DOWNLOADED entry with an existing file becomes pinned; otherwise it falls
                    // back to NONE. Either way the list is marked as changed.
                    if (canSetDownloaded) {
                      owner.audioCacheService.setPinned(uri, true);
                    } else {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                  CacheItem.CacheState state = cacheItem.state;
                  // QUEUED entries start downloading only when downloads are allowed and the track
                  // is downloadable and not a live stream.
                  if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                      owner.audioCacheService.downloadFile(track.uri);
                    }
                  } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                    if (!isCurrentPlaylist || !matchesCurrent) {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
                // The service's current track is marked STREAMING or PLAYING while playing, and
                // PAUSED while paused. A stopped player leaves the mark unchanged.
                if (isCurrentPlaylist && matchesCurrent) {
                  if (player.isPlaying()) {
                    if (player.isStreaming()) {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    } else {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  } else if (player.isPaused()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          } else {
            // Without a bound player, only pinned and downloaded entries are reconciled, and
            // queued or playing marks are left alone.
            int len = items.size();
            for (int i = 0; i < len; i++) {
              if (isCancelled()) {
                break;
              }
              AudioItem track = items.getItem(i);
              if (track != null) {
                String uri = track.uri;
                if (owner.audioCacheService.isTracked(uri)) {
                  CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                  if (cacheItem.pinned) {
                    boolean canSetDownloaded = false;
                    if (networkAllowed) {
                      if (owner.audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          String pathname = owner.audioCacheService.getCachePath(cacheItem.fileName);
                          File cacheFile = new File(pathname);
                          if (cacheFile.exists()) {
                            canSetDownloaded = true;
                          }
                        }
                      }
                    }
                    if (!canSetDownloaded) {
                      owner.audioCacheService.setPinned(uri, false);
                      changed = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean canSetDownloaded = false;
                    if (networkAllowed) {
                      if (owner.audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          String pathname = owner.audioCacheService.getCachePath(cacheItem.fileName);
                          File cacheFile = new File(pathname);
                          if (cacheFile.exists()) {
                            canSetDownloaded = true;
                          }
                        }
                      }
                    }
                    if (canSetDownloaded) {
                      owner.audioCacheService.setPinned(uri, true);
                    } else {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          if (owner.playlist != null) {
            AudioCacheService service = owner.audioCacheService;
          }
        }
      }
      return new Boolean(changed);
    }
  }
}
