/*
 * Runs a radio-style player screen: it shows a playlist in a RecyclerView, drives playback through
 * the bound AudioService, and reconciles cached-file records through the bound AudioCacheService.
 * onCreate builds the controls and either builds the playlist from resource arrays or asks the
 * playlist manager service to load a saved one. onStart binds both services and registers local
 * receivers. PlaylistManagerReceiver then installs loaded or expanded playlists, and
 * AudioServiceReceiver mirrors playback state into the title, time and button views. The
 * activity's playlist and the service's playlist can be separate instances, so most actions update
 * both. Ringtone actions pass through a permission flow that keeps the pending menu group and row
 * in fields until a callback finishes it.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so all three kinds of input arrive at methods in this class.
 */
public class Radio131267 extends MivorioActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
   //============
   // constants
   //============

   private static final int MENU_GROUP_RINGTONE             = 1;
   /**
    * Group ids double as request codes: onTrackClickedPermission passes the ringtone, notification
    * and alarm values to requestPermissions, and onRequestPermissionsResult switches on them, so
    * these three must stay distinct from each other and from WRITE_SETTINGS_REQUEST_CODE.
    */
   private static final int MENU_GROUP_NOTIFICATION_SOUND   = 2;
   private static final int MENU_GROUP_ALARM_SOUND          = 3;
   private static final int MENU_GROUP_SHARE                = 4;
   private static final int MENU_GROUP_TRACK_INFO           = 6;
   private static final int MENU_GROUP_DOWNLOAD             = 11;
   private static final int MENU_GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
   private static final int MENU_GROUP_CANCEL               = 13;
   private static final int MENU_GROUP_LISTEN               = 14;
   private static final int MENU_GROUP_AUTOPLAY             = 15;
   private static final int MENU_GROUP_PAUSE                = 16;
   private static final int MENU_GROUP_STOP                 = 17;
   private static final int MENU_GROUP_RESET_PROGRESS       = 18;
   private static final int MENU_GROUP_DELETE               = 19;

   /**
    * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog; D_WAIT is
    * the progress dialog whose preparation starts the info fetch, and D_METADATA shows the result.
    */
   private static final int D_METADATA                      = 2;
   private static final int D_WAIT                          = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult compares against it to
    * resume a pending ringtone request.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE     = 50;

   /**
    * Extra read by onCreate; its integer value becomes autoPlayTrack, with -1 when the launching
    * intent lacks it.
    */
   private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

   private static boolean enabled = true;

   /**
    * Static, so every instance of this activity shares one helper; isParentReachable consults it.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean audioCacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background reconciliation of cache records, started when the cache service connects and
    * cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track info text, written in onSaveInstanceState and reapplied when the
    * metadata dialog is prepared.
    */
   int trackInfoScrollY;

   /**
    * Text for the metadata dialog, written by fillTrackInfo, read by onPrepareDialog, and carried
    * across recreation in the instance-state bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; it is non-null between choosing Track Info and the result
    * arriving, and it is saved as a parcelable so a recreated activity knows a fetch was under
    * way.
    */
   AudioItem trackInfoItem;

   /**
    * Running info task; cancelling it from the wait dialog or onDestroy stops a late result from
    * reaching the activity.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Declared volatile so a write made on another thread is visible to the main thread;
    * onPrepareDialog compares stream URIs against it to skip a server query.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays describe a playlist that must be expanded; decides
    * between loading a saved list and building one from resources, and whether onStop saves and
    * onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * When set, the first track is started as soon as both the playlist and the bound service are
    * available; onServiceConnected and refreshPlaylistView both clear it after acting.
    */
   private boolean playPending;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private MenuItem refreshItem;
   /**
    * Remembers that the refresh animation was requested before the options menu item existed;
    * onCreateOptionsMenu starts the animation once refreshItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the Refresh item in the options menu; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the metadata dialog is meant to be visible; onPrepareDialog fills the view only
    * when it is set, and it is saved so the dialog state survives recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private StatusTask sessionState;
   private SeekBar seekBar;            // Non-null only if UI includes a seek bar
   private TextView currentTimeView;   // Non-null only if UI shows elapsed time
   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * -1 means not yet resolved; onCreate fills it from AppLabels, and the share actions use it to
    * pick the fallback label.
    */
   int themeIndex = -1;
   /**
    * pendingRequestCode and pendingTrackType carry the menu group and row position through the
    * asynchronous permission and settings flows; -1 in both means nothing is pending, and every
    * flow resets them when it ends.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackType = -1;
   /**
    * Initial value only; onStart replaces it with the player type from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * ARGB value with alpha 0xDF, roughly 87 percent opaque white; used until applyThemeColors
    * derives a colour from the toolbar theme.
    */
   private int textColor = 0xdfffffff;
   private int themedTextColor = 0xdfffffff;
   /**
    * serviceBound turns true when the connection callback arrives, while serviceBinding records
    * that bindService was already called; onStart checks both so it does not bind twice before the
    * callback, and onStop unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * With these starting values the ringtone, notification and alarm entries are left out of the
    * row context menu and their actions do nothing, while Share is offered.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar icon or removed.
    */
   private boolean shareMenuShown = true;
   /**
    * Flipped on each blinker tick, so the elapsed-time view alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created when the activity object is constructed, so it posts to that thread's looper; track
    * info results are posted through it to touch views.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * -1 means no pending auto-play; onServiceConnected or refreshPlaylistView consumes it,
    * whichever runs when both the playlist and the service exist.
    */
   private int autoPlayTrack = -1;

   /**
    * Receives the bound AudioService and brings the screen and the service's playlist in line with
    * each other, then starts any requested track.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder connectionService)
      {
         // The binder carries a reference to the service; the later null checks allow for
         // serviceRef yielding null.
         audioService = (AudioService)((ServiceBinder)connectionService).serviceRef.get();
         serviceBound = true;

         showsElapsedTime();
         refreshPlayerUi();

         // A paused service that is playing this playlist makes the elapsed time blink, matching
         // the Paused broadcast handling.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         // The sync below needs a loaded playlist; if none is loaded yet, PlaylistManagerReceiver
         // performs the handover when the load finishes.
         if (playlist != null && audioService != null)
         {
            // The playlist is loaded. Is the audio service playlist also loaded?

            final Playlist servicePlaylist = audioService.getPlaylist();
            // A non-empty service playlist that is not the same list is left in place, so the
            // service keeps what it is playing and no auto-play runs on it.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // For the same list, the activity adopts the service's instance so its current
               // index and playback state match what is actually playing, and the adapter is
               // pointed at that instance.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(isAudioCacheEnabled());
                  isAudioCacheEnabled();

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // No playlist. Set it.

               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(isAudioCacheEnabled());
            }

            isAudioCacheEnabled();

            // A track number from the launching intent takes precedence over playPending; both are
            // cleared so refreshPlaylistView does not start it a second time.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playPending = false;
               return;
            }

            // playTrack(0) starts the first row; it runs only when no explicit track was
            // requested.
            if (playPending)
            {
               playTrack(0);
               playPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName component)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
         // to null.
         serviceBound = false;
      }
   };

   /**
    * Receives the bound cache service, points it at its data files and starts CacheSyncTask to
    * reconcile cache records with the playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder connectionService)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)connectionService).serviceRef.get();
         audioCacheBound = true;
         // The file names are fixed here; the cache service is told which file is current and
         // which one to preload before the sync task reads its records.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.preload("Radio131267_cache.dat");
         // The task gets its activity through a field set before execute, and doInBackground reads
         // this activity's playlist and service fields from a worker thread.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Radio131267.this;
         cacheTask.execute();
         isAudioCacheEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component)
      {
         audioCacheBound = false;
         sessionState = null;
         isAudioCacheEnabled();
      }
   };

   // Status display 'blink' timer
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // The tick does nothing until setCurrentTimeText or another lookup has found the time
         // view.
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   // Updates the elapsed time once a second while playing.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            // With a seek bar, position and text update together; a position of -1 from the
            // service shows as 0:00.
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // The runnable reposts itself after 1000 ms only while the service is playing, so
               // the loop ends by itself on pause or stop; refreshPlayerUi starts it again.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(Radio131267.this.progressUpdater, 1000L);
               }
               return;
            }

            showsElapsedTime();
            int position = audioService.getPosition();
            if (position != -1)
            {
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               setCurrentTimeText("0:00");
            }

            // Without a seek bar only the time text is updated, following the same one-second
            // repost rule.
            if (audioService.isPlaying())
            {
               currentTimeView.postDelayed(Radio131267.this.progressUpdater, 1000L);
            }
         }
      }
   };

   //=============================
   // Fixed features of this player
   //=============================

   private static boolean hasSeekBar()
   {
      // These fixed answers configure this player: no seek bar, elapsed time and now-playing text
      // shown, audio cache disabled, and repeat off by default.
      return false;
   }

   private static boolean showsElapsedTime()
   {
      return true;
   }

   private static boolean showsNowPlayingText()
   {
      return true;
   }

   private static boolean isAudioCacheEnabled()
   {
      // Because this returns false, setAutoPlay(isAudioCacheEnabled()) in onServiceConnected
      // leaves the service's auto-play off.
      return false;
   }

   private static Playlist.RepeatMode getDefaultRepeatMode()
   {
      // Applied to every playlist installed by PlaylistManagerReceiver, and used by the repeat
      // button when no playlist is loaded.
      return Playlist.RepeatMode.OFF;
   }

   private static String getEventName()
   {
      // Evaluates to "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds the share text for a playlist item. Example: title "Song", artist "Ann", empty album
    * and subtitle "1999" gives "Song (Ann, 1999)"; a remote item then gets a space and its URI
    * appended. An item without a title falls back to its URI, and a null item to empty text; the
    * result is always passed through the listening_to format string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      // Build the current track title with its artist, album and subtitle.

      String nowPlayingText = "";

      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String subtitle = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;

            // The parenthesis appears only when at least one of artist, album or subtitle is
            // non-empty, and the present ones are joined with ", " in that order.
            if (hasArtist || hasAlbum || hasSubtitle)
            {
               String text = title + " (";

               if (hasArtist)
               {
                  text += artist;

                  if (hasAlbum)
                  {
                     text += ", " + album;
                  }

                  if (hasSubtitle)
                  {
                     text += ", " + subtitle;
                  }
               }
               else if (hasAlbum)
               {
                  text += album;

                  if (hasSubtitle)
                  {
                     text += ", " + subtitle;
                  }
               }
               else if (hasSubtitle)
               {
                  text += subtitle;
               }

               title = text + ")";
            }

            // Remote items append their URI so the shared text carries a link; local items show
            // the title alone.
            if (item.isRemote())
            {
               nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
               nowPlayingText = title;
            }
         }
         else
         {
            // With no title only the URI is used; with neither, the format string receives empty
            // text.
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               nowPlayingText = item.uri;
            }
         }
      }

      // The format string wraps the built text, so callers get a full sentence rather than the
      // bare title.
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Second step of the ringtone flow, after write-settings access: stores the group and row, then
    * needs external storage write permission. Without it, the request runs either after a
    * rationale dialog or directly, and onRequestPermissionsResult finishes the job using
    * pendingTrackType. With it, the sound is set at once. Group values other than the three sound
    * types do nothing, and the pending pair is cleared either way.
    */
   private void onTrackClickedPermission(final int requestCode, final int position)
   {
      pendingRequestCode   = requestCode;
      pendingTrackType     = position;

      // ContextCompat makes the check work across platform versions; before runtime permissions
      // the install-time grant is reported here.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface idialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The request code is the menu group, which lets
                           // onRequestPermissionsResult choose the ringtone type.
                           ActivityCompat.requestPermissions(Radio131267.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;
                        }
                        // Declining or cancelling clears the pending pair so a later
                        // onActivityResult cannot resume an abandoned request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingRequestCode   = -1;
                           pendingTrackType     = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface idialog)
                  {
                     pendingRequestCode   = -1;
                     pendingTrackType     = -1;
                  }
               }
            );
            return;
         }

         // Just go ahead and ask for permission.

         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // We already have permission.

      switch (requestCode)
      {
         // Maps each menu group to its RingtoneManager type.
         case MENU_GROUP_RINGTONE:           setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
         case MENU_GROUP_NOTIFICATION_SOUND: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
         case MENU_GROUP_ALARM_SOUND:        setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
         default: break;
      }

      // Cleared after acting so a stale pair cannot be replayed by onActivityResult.
      pendingRequestCode   = -1;
      pendingTrackType     = -1;
   }

   /**
    * Loads a saved playlist using a background service (don't block the main thread).
    */

   private void loadPlaylist(long maxAgeMillis)
   {
      // The load runs in the playlist manager service instead of on the main thread; maxAgeMillis
      // limits how old a saved file may be, for example 86400000 ms = 24 h, and 0 is passed when
      // reopening with saved state. PlaylistManagerReceiver handles the loaded and not-loaded
      // broadcasts.
      Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.LOAD", null,
         this, Radio131267_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131267_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * One click listener serves both buttons and tells them apart by the which argument
    * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers Back or an outside touch,
    * which produce no button click.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Clears the task and item first, so a cancel or saved state no longer refers to the finished
    * fetch; the view work is posted through the handler.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 streamAudioInfo)
   {
      // Called after metadata was received or could not be read.

      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         // Order matters: the wait dialog is removed, the fields are filled and showingTrackInfo
         // is set before showDialog, because onPrepareDialog fills the metadata view only while
         // that flag is true.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(D_WAIT);
               fillTrackInfo(item, streamAudioInfo);
               trackInfoScrollY = 0;
               // The scroll offset is reset so a new item's description starts at the top.
               showingTrackInfo = true;
               showDialog(D_METADATA);
               differsFromLastBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the shuffle mode on the activity's playlist and on the service's playlist, since they
    * can be separate instances, then stores it and optionally shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }

      // The audio service keeps its own playlist instance.

      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }

      // Save the value to preferences to make it persist.

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            // Stored as the enum name in the shared audio preferences; commit writes synchronously
            // before returning.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // If a label was supplied, show it in a toast.

      if (label != null && label.length() > 0)
      {
         showToast(label);
      }
   }

   /**
    * Like setShuffleMode, but the service is updated through setRepeatMode and the value is stored
    * under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String label)
   {
      if (audioService != null)
      {
         // The service is told through its own method before the local playlist field changes.
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      // Save the value to preferences to make it persist.

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      // If a label was supplied, show it in a toast.

      if (label != null && label.length() > 0)
      {
         showToast(label);
      }
   }

   /**
    * Fills the metadata dialog fields. With stream info, the title gets the song title after a
    * blank line, so "Station" and "Tune" become "Station", two line separators, then "Tune".
    * Artist, album and year are cleared, so onPrepareDialog hides those sections.
    */
   private void fillTrackInfo(AudioItem item, TrackInfo2 streamAudioInfo)
   {
      String metadata;

      // The empty marker is detected by reference identity, so only the instance returned by
      // TrackInfo2.empty() counts as empty.
      if (streamAudioInfo != null && streamAudioInfo != TrackInfo2.empty())
      {
         final String newline = System.getProperty("line.separator");

         // Without a song title the item title is used unchanged.
         if (streamAudioInfo.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + newline + newline + streamAudioInfo.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }

         // Five lines, each ending in the platform line separator except the last: online status
         // (online when status is non-zero), current and unique listeners, peak listeners, maximum
         // listeners and bitrate.
         metadata = new StringBuilder()
            .append(getString(streamAudioInfo.status != 0
               ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(streamAudioInfo.currentListeners), Integer.valueOf(streamAudioInfo.uniqueListeners))).append(newline)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamAudioInfo.peakListeners))).append(newline)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamAudioInfo.maxListeners))).append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamAudioInfo.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         metadata = "";
      }

      // Without stream info this is empty, so onPrepareDialog hides the shoutcast section.
      trackInfoShoutcast = metadata;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Shows exactly one of play and pause. Pause is visible only when the argument is true and the
    * service is playing this playlist; the buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean updateNowPlaying)
   {
      // Example: a true argument while the service plays another playlist still shows Play,
      // because isPlayingPlaylist is false.
      final boolean playing = updateNowPlaying && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Returns true for a non-null string that differs from lastBadHtml; onPrepareDialog passes a
    * stream URI, so a URI equal to lastBadHtml skips the server query and shows the dialog without
    * metadata.
    */
   private boolean differsFromLastBadHtml(String htmlString)
   {
      // Error HTML is large, so to save RAM, only keep the most recent.

      return (htmlString != null && !htmlString.equals(lastBadHtml));
   }

   /**
    * Needs a bound cache service to map the name to a path; null or empty names give false.
    * CacheSyncTask calls this from its worker thread, so the file check runs off the main thread
    * there.
    */
   private boolean isCachedFile(String basePath)
   {
      // Returns true if file is in the audio cache.

      return audioCacheService != null && basePath != null && basePath.length() > 0
         && new File(audioCacheService.getCachePath(basePath)).exists();
   }

   /**
    * First step of the ringtone flow when system settings cannot be written: after confirmation it
    * opens the system write-settings screen for this package, and onActivityResult resumes with
    * the stored group and row if access was granted.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position)
   {
      pendingRequestCode   = requestCode;
      pendingTrackType     = position;

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface idialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the screen for this
                     // app alone.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingRequestCode   = -1;
                     pendingTrackType     = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface idialog)
            {
               pendingRequestCode   = -1;
               pendingTrackType     = -1;
            }
         }
      );
   }

   /**
    * Reuses one Toast so quick successive messages replace each other instead of queueing; null or
    * empty text is ignored.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         // Created once with empty text; setText fills it on each call.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the service's current track and
    * playback state. Nothing happens without a bound service or a new list. If the service has no
    * playlist, the new one is simply set.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Carry the playing state of the audio service's playlist over to a newly loaded one.

      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // When the service's list already matches the current activity list, the index is kept
            // and only the playback state is copied.
            if (!servicePlaylist.matches(playlist))
            {
               // A service list that is neither the old nor the new list belongs to another
               // playlist; returning leaves the service untouched.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // Example: the service's index says 4 but its current item sits at row 2 of the new
               // list, so the lookups below yield 2.
               int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

               // The current index may not be in sync with the current audio item.

               if (servicePlaylistIndex == -1
                || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
               {
                  // The lookup tries the item first and falls back to matching by URI; no current
                  // item gives -1.
                  AudioItem audioServiceItem = audioService.getCurrentItem();
                  if (audioServiceItem != null)
                  {
                     servicePlaylistIndex = newPlaylist.indexOf(audioServiceItem);
                     if (servicePlaylistIndex == -1)
                     {
                        servicePlaylistIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                     }
                  }
                  else
                  {
                     servicePlaylistIndex = -1;
                  }
               }

               // An index of -1 or one outside the new list leaves the new list's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(servicePlaylistIndex))
               {
                  newPlaylist.setCurrentIndex(servicePlaylistIndex);
               }
            }

            // Copying the state keeps rows and buttons that read the list's playbackState
            // consistent with the service.
            newPlaylist.playbackState = audioService.getState();
         }

         // Runs in every case that did not return early, so the service ends up holding the new
         // instance.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Applies the toolbar text colour to the controls. -1 means derive the colour from the toolbar
    * theme; with no theme, textColor keeps its previous value. Because -1 equals 0xFFFFFFFF,
    * opaque white cannot be requested explicitly.
    */
   private void applyThemeColors(int color)
   {
      // The derived colour also becomes textColor, so later views use it.
      if (color == -1)
      {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            textColor = color;
         }
      }
      else
      {
         textColor = color;
      }

      // themedTextColor starts as textColor and is tinted for the toolbar theme when one exists.
      themedTextColor = textColor;
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         themedTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), textColor);
      }

      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null)
      {
         // SRC_IN keeps each icon's shape and alpha but replaces its colour with textColor.
         playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
      {
         titleView.setTextColor(textColor);
      }

      TextView timeView = (TextView)findViewById(R.id.time_current);
      if (timeView != null)
      {
         timeView.setTextColor(textColor);
      }

      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null)
      {
         stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks, in order, mounted external storage, a loaded playlist, a valid row, a non-live item
    * and, for ringtones, a phone radio; each failure shows a long toast and stops. On success
    * SetRingtoneService receives the item, its folder and the type.
    */
   private void setAsRingtone(int position, int ringtoneType)
   {
      // ringtoneType is ALARM, NOTIFICATION or RINGTONE.

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         // No playlist gives error_no_playlist; an invalid row gives
         // error_could_not_get_selected_item.
         if (playlist != null)
         {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
               audioItem = playlist.getItem(position);
            }

            if (audioItem != null)
            {
               // A live stream has no fixed file to install as a sound, so the label names the
               // refused type.
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Check for phone service if trying to set ringtone.

               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The work happens in the service; the activity only builds the request.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Looks up the view on first use and caches it; onStop does not clear it, so blinking and the
    * updater keep using the same view.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Starts the given row. The activity's playlist moves its current index first; the item is then
    * read from the adapter, which shows that same list. Requires recyclerView from onCreate.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
      {
         // Set even when no service is bound, so a later Play press starts from this row.
         playlist.setCurrentIndex(position);
      }

      // Tell the audio service to start playing the new track.

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // A missing adapter or row leaves playback untouched.
      AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if (selectedItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         // Auto-play is turned off so this explicit selection is the only thing started.
         audioService.setAutoPlay(false);

         // The service supplies its own play action name; TRACK_INDEX tells it which row.
         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached view makes refreshPlayerUi reread the now-playing text, since it
         // sets the title only while trackTitleView is null.
         trackTitleView = null;

         // If not yet bound, binding with the play intent delivers the connection later, and
         // onServiceConnected refreshes the UI.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlayerUi();
      }
   }

   /**
    * Stores the text in statusText so it is saved in instance state and the Stopped and
    * now-playing handlers can compare against it.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Maps a RingtoneManager type to its label for error toasts.
    */
   private String getRingtoneTypeLabel(int ringtoneType)
   {
      int id;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         // Only ALARM, NOTIFICATION and RINGTONE are valid; any other value throws
         // IllegalArgumentException.
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return (getString(id));
   }

   /**
    * Rebuilds the playlist from resource arrays in the playlist manager service and saves it
    * afterwards; PLAYLIST_EXPANDED installs the result and stops the refresh animation.
    */
   private void expandPlaylist()
   {
      // The playlist manager expands the playlist in the background and saves it afterwards.

      Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio131267_PlaylistManager.class);

      // The template playlist is handed over through the manager's static setCurrentPlaylist
      // before startService runs.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio131267/radio_playlist_515450_260045_131267";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaybackMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      // The expander keeps the current shuffle mode but fixes repeat to OFF; the id is this class
      // name.
      Radio131267_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131267_track_files);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131267_track_titles);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131267_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131267_track_types);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131267_playlist.json");
      // SAVE_AFTER_EXPANDING makes the manager write the file, which is why the EXPANDED handler
      // does not call savePlaylist.
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Animate the Refresh toolbar menu command while expanding.

      startRefreshAnimation();
   }

   /**
    * Updates the playlist adapter after the list UI has been inflated.
    */

   private void refreshPlaylistView()
   {
      // Nothing happens before onCreate assigns recyclerView.
      if (recyclerView == null)
      {
         return;
      }

      // The adapter is created once; later calls swap its playlist so scroll position and view
      // holders are kept.
      if (recyclerView.getAdapter() == null)
      {
         // No current adapter. Create one.

         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131267));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // Scroll previously scrolled to position.

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         // Restores the row saved by savePlaylistState from the activity's own preferences; 0 when
         // none was saved.
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Auto-play runs only with both a playlist and a bound service; otherwise onServiceConnected
      // handles it.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play does not interrupt: it starts only if the service is stopped, or paused on
            // a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist))
            {
               playTrack(autoPlayTrack);
            }

            // The requested track is consumed even when it was not played, so it does not fire on
            // a later refresh.
            autoPlayTrack = -1;
         }
         else
         {
            // Without a pending play request there is nothing further to do.
            if (!playPending)
            {
               return;
            }

            boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist))
            {
               playTrack(0);
            }
         }

         playPending = false;
      }
   }

   /**
    * Shuffle and repeat modes live in this named file, separate from the activity's getPreferences
    * file used for list position.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Precedence: the activity's playlist, then the service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaybackMode()
   {
      Playlist.ShuffleMode mode = null;

      if (mode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }

         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return (mode);
   }

   /**
    * Stores the first fully visible row together with the playlist's playback state and current
    * index; runs from onPause and before a refresh.
    */
   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         // -1 occurs when no row is completely visible, for example with an empty list, and is
         // stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
         {
            listIndex = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // The state is stored by enum name.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values exist before the activity can be
               // killed after onPause.
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when a service is bound and its playlist is the same list as the one shown; the
    * service receiver and most transport buttons depend on it.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Leaves the time view visible so stopping mid-blink does not leave it hidden.
    */
   private void stopBlinking()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Before API 23 (M) the write-settings permission is granted at install time, so true is
    * returned.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Defaults to true when the telephony service is unavailable.
    */
   private boolean hasTelephony()
   {
      boolean result = true;

      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         int phoneType = telephonyManager.getPhoneType();
         // PHONE_TYPE_NONE means the device has no phone radio, so a ringtone would never ring.
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
         {
            result = false;
         }
      }

      return (result);
   }

   /**
    * Expanding the refresh item's action view shows its progress view; without the menu item yet,
    * the request is recorded for onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         // MenuItemCompat provides the action-view call across support library versions.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Looks the seek bar up if needed and resets both bar and text to zero.
    */
   private void resetPosition()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not restart
    * the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Syncs title, time and buttons from the service, but only when it is playing this playlist.
    */
   private void refreshPlayerUi()
   {
      if (audioService != null && isPlayingPlaylist())
      {
         if (audioService.hasTrack())
         {
            // The title is refreshed only after playTrack or onStop cleared trackTitleView;
            // otherwise broadcast updates keep it current.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)
            {
               // Removing before posting keeps a single update loop; two loops would both repost
               // and update twice a second.
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Hands the current playlist to the manager through its static setter, then asks the service to
    * write it to the JSON file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.action.SAVE", null,
         this, Radio131267_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131267_playlist.json");
      // Set before startService so the manager has the list when the intent is handled.
      Radio131267_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * Plays the tapped row.
    */
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's item id is the row position and its group id is the action, so
    * onContextItemSelected can recover both.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track Info is added only for a non-null item; a null item gets the generic header.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio.
         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed)
         {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed)
         {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed)
         {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio131267_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Delegates to the shared helper with the string "material".
    */
   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * On return from the write-settings screen, resumes a pending ringtone request if access is now
    * granted, and clears it otherwise.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            // Both fields must be set; -1 in either means the request was abandoned.
            if (pendingRequestCode != -1 && pendingTrackType != -1)
            {
               onTrackClickedPermission(pendingRequestCode, pendingTrackType);
            }
         }
         else
         {
            pendingRequestCode   = -1;
            pendingTrackType     = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the transport buttons. Play hands the service the activity's playlist and starts its
    * current index (0 with no playlist); Pause and Stop forward the service's actions.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         final int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Setting the playlist first makes the service play the list shown here even if it
               // held another.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // With the service playing this playlist, Prev and Next go through the service;
            // otherwise only the local current index moves and the rows are redrawn.
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               // Not the playing playlist: just move the current track.

               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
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
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               // Not the playing playlist: just move the current track.

               playlist.next(Playlist.AdvanceMode.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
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
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaybackMode.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycle repeat mode.

            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode();
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the default OFF
            // is used, so the first tap selects ONE_TRACK.
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Item ids carry the row position and group ids the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();

      // -1 marks an item without a row, so super handles it.
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         // Storing the item and showing D_WAIT is enough; onPrepareDialog for D_WAIT starts the
         // fetch.
         case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  trackInfoItem = audioItem;
                  showDialog(D_WAIT);
               }
            }
            break;

         // Sound entries act only when allowed, going through write-settings access first.
         case MENU_GROUP_RINGTONE:
            if (ringtoneAllowed)
            {
               // With settings writable, the flow continues at the storage permission check;
               // otherwise the settings screen is requested first.
               if (canWriteSettings())
               {
                  onTrackClickedPermission(MENU_GROUP_RINGTONE, index);
               }
               else
               {
                  requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
               }
            }
            break;

         case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  onTrackClickedPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
               }
               else
               {
                  requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
               }
            }
            break;

         case MENU_GROUP_ALARM_SOUND:
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  onTrackClickedPermission(MENU_GROUP_ALARM_SOUND, index);
               }
               else
               {
                  requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
               }
            }
            break;

         // Shares the row's text as plain text; a missing playlist or item shows an error toast
         // and nothing is sent.
         case MENU_GROUP_SHARE:
            if (shareAllowed)
            {
               Intent intentShare = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String currentItemText = buildNowPlayingText(audioItem);
                     if (currentItemText.length() == 0)
                     {
                        currentItemText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                     }

                     intentShare = new Intent(Intent.ACTION_SEND);
                     intentShare.setType("text/plain");
                     intentShare.putExtra(Intent.EXTRA_TEXT, currentItemText);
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

               if (intentShare != null)
               {
                  startActivity(intentShare);
               }
            }
            break;

         // Downloads the file and asks AudioService to play it when done. The play request is
         // wrapped in a PendingIntent carrying the row, player type, playlist id, manager action
         // prefix, title and a nested PendingIntent that reloads the playlist file.
         case MENU_GROUP_DOWNLOAD:
            // Download the file and let the audio player start playing it.

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code from IdGenerator; PendingIntents
                  // with equal intents and request codes are shared by the system, so reusing a
                  // code could make separate requests replace each other.
                  int requestCode = IdGenerator.next();
                  final Playlist nnPlaylist = playlist;
                  final String title = audioItem.title;

                  final Intent targetIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                  targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                  targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                  if (nnPlaylist != null)
                  {
                     targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", nnPlaylist.id);
                  }

                  targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131267_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                  }

                  // The nested intent lets the receiver of the play request reload the saved
                  // playlist file.
                  Intent loadIntent = Radio131267_PlaylistManager.createLoadIntent(this, "Radio131267_playlist.json");
                  targetIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  // Flags 0 create or reuse a PendingIntent without FLAG_UPDATE_CURRENT or
                  // FLAG_CANCEL_CURRENT.
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, targetIntent, 0);
                  if (pendingIntent != null)
                  {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent
                     // starts it with the same URI and auto-play request.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                     }
                     else
                     {
                        final Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;

         // Same checks as the auto-play download, but only the file is fetched.
         case MENU_GROUP_DOWNLOAD_NO_AUTOPLAY:
            // Download the file but don't autoplay it.

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(audioItem.uri);
                  }
                  else
                  {
                     final Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         // Cancelling needs a bound cache service; without one the selection does nothing.
         case MENU_GROUP_CANCEL:
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case MENU_GROUP_LISTEN:
         case MENU_GROUP_AUTOPLAY:
            // Make this item the current track and start it playing.

            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and Stop act only if the row is the service's current track within this same
         // playlist.
         case MENU_GROUP_PAUSE:
            // Pause playback if this item is the one playing.

            if (audioService != null && playlist != null
             && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

         case MENU_GROUP_STOP:
            // Stop playback if this item is the one playing.

            if (audioService != null && playlist != null
             && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         // Resets a row's saved play progress to zero, stopping playback first if that row is the
         // one playing.
         case MENU_GROUP_RESET_PROGRESS:
            // Stop playback if this item is the one playing and reset its play position to zero.

            if (audioService != null && playlist != null)
            {
               boolean changed = false;

               // For the playing row, the stop happens directly on the service before the stored
               // progress is reset.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                  changed = true;
               }

               // Rows are redrawn only if something changed; without a cache service a non-playing
               // row stays as it was.
               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Deletes the cached copy, directly or through a DELETE intent when the cache service is
         // not bound.
         case MENU_GROUP_DELETE:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  }
                  else
                  {
                     final Intent cacheIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         // Unknown groups return super's result.
         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group reports the selection as consumed.
      return true;
   }

   /**
    * Builds the controls and list, restores saved state, reads any auto-play request and gets the
    * playlist loading, expanding or built.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the activity screen title.

      setToolbarTitle(R.string.Radio131267_activity_title);

      // The controls are inflated into the stub; if inflation yields nothing, the stub is hidden.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // NO_ID keeps the id declared in the inflated layout instead of replacing it.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Play

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      // Pause

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      // Stop

      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }

      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // Bind to the RecyclerView and attach a layout manager.

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // A fixed size lets adapter content changes skip relayout of the RecyclerView itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once; later recreation sets it again because fields start at -1.
      if (themeIndex == -1)
      {
         themeIndex = AppLabels.getLabelId(this);
      }

      boolean haveData;

      // Get saved state variables from a hibernated instance.

      if (savedInstanceState != null)
      {
         // haveData becomes true when the metadata dialog was showing or a fetch was pending; it
         // selects a max age of 0 for the saved playlist below.
         haveData = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = haveData;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch restored from the bundle also counts as data.
         if (trackInfoItem != null)
         {
            haveData = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restoring the title early shows the last status until the service sends fresh text.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         haveData = false;
      }

      // See if the intent that started the activity has an auto play track number.

      Intent intent = getIntent();
      if (intent != null)
      {
         // The extra defaults to -1, meaning no track requested.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
         intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }

      playPending = false;

      // When no manager load or expand is running, expandable playlists are loaded from the saved
      // file and others are built synchronously from the resource arrays.
      if (!Radio131267_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio131267_track_types, R.array.Radio131267_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // On a restart, don't refresh the playlist; otherwise accept a saved one up to a day old.

            loadPlaylist(!showingTrackInfo && !haveData ? 86400000L : 0L);
         }
         else
         {
            // The non-expandable playlist is built right here with the same path, mode and id
            // settings that expandPlaylist uses.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio131267/radio_playlist_515450_260045_131267";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio131267_track_files,
               R.array.Radio131267_track_titles, R.array.Radio131267_track_descriptions, R.array.Radio131267_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaybackMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = getClass().getName();

            // The list is ready immediately, so the view can be filled now.
            playlist = resourceExpander.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // There is a pending load or expand.

         if (savedInstanceState == null)
         {
            // A fresh start has no saved flags, so they are recomputed; after recreation the
            // restored values stand.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131267_track_types,
               R.array.Radio131267_track_files);
         }

         // An expansion already in progress keeps the refresh animation running.
         if (Radio131267_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // The hardware volume keys then adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // If the layout has a banner ad, attach it.

      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 derives the colour from the toolbar theme; onToolbarSwatchReady can apply another
      // later.
      applyThemeColors(-1);
   }

   /**
    * Managed dialogs are created once per id; their content is filled in onPrepareDialog each time
    * they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      switch (dialogId)
      {
         case D_METADATA:
         {
            // Track info dialog

            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // OK and cancel both clear the flag so the dialog is not reopened after
                     // recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         // Cancelling the wait dialog stops the task and discards the dialog with removeDialog, so
         // the next Track Info request creates a fresh one.
         case D_WAIT:
         {
            // Get track info dialog

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Without a running task, cancel only dismisses the dialog.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;

                     removeDialog(D_WAIT);
                  }
               }
            });

            return progressDialog;
         }
         default:
         {
            return super.onCreateDialog(dialogId);
         }
      }
   }

   /**
    * Sets up the share item and, for expandable playlists, the refresh item.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuShown)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // A refresh requested before the menu existed starts now that refreshItem is known.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // startRefreshAnimation clears the flag once the item exists.
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // If the layout has a banner ad, attach it.

      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // Cancelling keeps a finished task from showing dialogs on a destroyed activity.
      if (trackInfoTask != null)
      {
         // Don't let a track info task post its results.

         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      // Dropping the service reference ends use of it after destruction.
      audioService = null;

      super.onDestroy();
   }

   /**
    * Items that set result to false fall through to super.onOptionsItemSelected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         }
         // The list position is saved first, so refreshPlaylistView can scroll back after the
         // rebuilt list arrives.
         case R.id.refresh:
         {
            // Save the list position before the playlist is rebuilt.

            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
         }
         // Repeat items need a playlist; without one they return false and super handles them.
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            else
            {
               result = false;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            else
            {
               result = false;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            else
            {
               result = false;
            }
            break;
         }
         // Shares what is playing: the service's now-playing text, then the playlist's current
         // item, then the app label as a fallback.
         case R.id.share:
         {
            String currentItemText = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
               {
                  currentItemText = getString(R.string.listening_to, trackTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               // A remote item's URI is appended after a space.
               if (currentItem != null && currentItem.isRemote())
               {
                  if (currentItemText.length() > 0)
                  {
                     currentItemText += " ";
                  }
                  currentItemText += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               currentItemText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Empty text gets the app label, so something is always shared.
            if (currentItemText.length() == 0)
            {
               currentItemText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
            }

            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(Intent.EXTRA_TEXT, currentItemText);
            startActivity(intentShare);
            result = true;
            break;
         }
         // The shuffle items return false after changing the mode, so super.onOptionsItemSelected
         // also receives them.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
         }
         default:
         {
            result = false;
            break;
         }
      }

      // Handled items return true without calling super.
      if (!result)
      {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Saves the list position and playback state whenever the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      // Runs after super.onPause; the position read is that of the still-existing layout manager.
      savePlaylistState();

      retainingInstance = false;
   }

   /**
    * Fills the metadata dialog or starts the info fetch for the wait dialog.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      if (dialogId == D_METADATA)
      {
         // Each section's heading, divider line and text are shown together when its value is
         // non-empty and hidden together otherwise.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView textView;
            View headerView;
            View lineView;

            // Set the track title.

            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
               // An empty or missing title shows the track_has_no_title text.
               titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set the track artist, if any.

            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album and year are cleared by fillTrackInfo, so these sections are hidden
            // after a fresh fetch but can show restored values.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            // Set the track album, if any.

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            // Set the track year, if any.

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            // Set the shoutcast information, if any.

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            // Set the description, if any.

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position.

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // Only the description restores the saved scroll offset.
                  if (scrollView != null)
                  {
                     // Posting delays the scroll until after the current UI pass, when the newly
                     // set text is in the view.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (dialogId == D_WAIT)
      {
         // Nothing to fetch without an item; the error runnable is posted instead.
         final AudioItem item = trackInfoItem;

         if (item != null)
         {
            // Live streams query the stream server for listener metadata through MetadataTask.
            if (item.type.isLiveStream())
            {
               if (differsFromLastBadHtml(item.uri))
               {
                  // Get info from the stream server.

                  this.trackInfoItem = item;
                  // The listener holds this activity and the item so the result can reach
                  // showTrackInfo.
                  MetadataTask metadataTask = new MetadataTask(new Radio131267ArtworkResultListener(this, item));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
                  return;
               }

               // The server failed before, so show the info without metadata.

               showTrackInfo(item, TrackInfo2.empty());
               return;
            }

            // Assets and other files use the track info callback instead of the metadata listener.
            this.trackInfoItem = item;
            TrackInfoCallback trackInfoTaskListener = new Radio131267TrackInfoLoadedCallback(this, item);
            // Assets are opened by file descriptor, relative to the playlist folder.
            if (item.isAsset())
            {
               AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
               trackInfoTask = assetInfoTask;

               try
               {
                  String filePath = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                  // folder uses the uri alone.
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                  assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               }
               catch (IOException ie)
               {
                  // If opening the asset fails, the task and item are cleared and the info is
                  // shown without file details.
                  ie.printStackTrace();

                  trackInfoTask = null;
                  this.trackInfoItem = null;

                  if (handler != null)
                  {
                     handler.post(new Radio131267ShowTrackInfoRunnable(this, item));
                  }
                  return;
               }
            }

            // Remaining items are read as streams from their URI.
            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
            return;
         }

         // Posted, not run directly, so the error handling happens after the current preparation
         // finishes.
         if (handler != null)
         {
            handler.post(new TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Completes a storage permission request made by onTrackClickedPermission.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The only permission asked for is writing to external storage.

      switch (requestCode)
      {
         case MENU_GROUP_RINGTONE:
            // Only the first result is checked, because one permission is requested at a time.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case MENU_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case MENU_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every outcome, including denial and codes passed to super.
      pendingRequestCode   = -1;
      pendingTrackType     = -1;
   }

   /**
    * Refreshes an expandable playlist based on the status the manager stored.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.resume();

         // EXPANDED re-runs the expansion; SAVED reloads the file if it is at most 86400000 ms (24
         // h) old.
         PlaylistStatus playlistStatus = Radio131267_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         if (playlistStatus == PlaylistStatus.SAVED)
         {
            // Other statuses leave the current playlist in place.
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

   /**
    * Sets the flag before returning super's result; onPause sets it back to false.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys here must match those read in onCreate, including "LastBad7Html".
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The item is saved only while a fetch is pending, so onCreate can set haveData.
      if (trackInfoItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      // Saved even when null.
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise the
      // last value is kept in the field.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binds both services and registers the three local receivers while the screen is visible;
    * onStop undoes each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is read from preferences each time the screen starts.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBinding blocks a second bind while the first connection callback is still pending.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         Intent startIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // The flag comes from bindService's result, so a failed bind is retried on the next start.
      if (!audioCacheBound)
      {
         audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Receiver for service status broadcasts.

      if (audioServiceReceiver == null)
      {
         // Each receiver is created and registered at most once per start, guarded by its null
         // check; onStop unregisters it and resets it to null.
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // The ringtone receiver listens for the service's set and error broadcasts.
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // The playlist receiver covers loaded, not loaded, saved, expanded and error broadcasts from
      // the manager.
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Brings the controls up to date with a service that may already be bound.
      refreshPlayerUi();
   }

   /**
    * Saves the playlist if needed, cancels background work, unbinds services, unregisters
    * receivers and stops the UI timers.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is already saving or expanding, since an expansion saves its own
      // result.
      if (playlistExpandable && !Radio131267_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
      // from redrawing rows.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (audioCacheBound)
      {
         unbindService(cacheConnection);
         audioCacheBound = false;
      }

      // Either flag means a bind call is outstanding, so unbind clears both.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Clearing the cached views forces lookups after restart; the title will then be reread from
      // the service.
      trackTitleView = null;
      seekBar = null;
      stopBlinking();
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressUpdater);
      }

      // The refresh animation stops and its pending flag is cleared.
      stopRefreshAnimation();
   }

   /**
    * Called with colours derived from the toolbar; -1 for the fill colour means none, and a -1
    * text colour makes applyThemeColors derive its own.
    */
   @Override
   protected void onToolbarSwatchReady(int fillColor, int textColor)
   {
      // The fill colour is stored and painted behind the music controls.
      if (fillColor != -1)
      {
         toolbarColor = fillColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      // Applied whether or not a fill colour was given.
      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Supplies the layout the base activity installs.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's set and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns playlist manager broadcasts into playlist updates for the list and the service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // updateService is computed against the old playlist, before it is replaced: the
            // service is updated if it has no playlist or holds this same list.
            boolean updateService = false;

            if (audioService != null
             && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               updateService = true;
            }

            // The repeat mode is fixed; the shuffle mode is the user's saved one.

            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            // Read before the playlist field changes, so the shuffle mode comes from the previous
            // list, then the service, then SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            Playlist newPlaylist = Radio131267_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               // The new list's repeat mode is forced to the default, while its shuffle mode
               // follows the previous choice.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Syncing before refreshing the view makes the rows show the service's current
               // track and state.
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               savePlaylist();

               // Sets the list on the service again when updateService was computed.
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               hasSeekBar();
               showsElapsedTime();
               refreshPlayerUi();

               // A paused service playing this list restarts the blinking.
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }

               isAudioCacheEnabled();
            }
            return;
         }

         if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // The saved playlist file is missing, corrupt or expired.

            expandPlaylist();
            return;
         }

         // Same installation as PLAYLIST_LOADED, without savePlaylist because the expansion
         // already saves.
         if ("net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean updateService = false;

            if (audioService != null
             && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               updateService = true;
            }

            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            Playlist newPlaylist = Radio131267_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The index and state of the service's list carry over to the expanded one.
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();

               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               isAudioCacheEnabled();
            }

            // The animation stops whether or not a list arrived.
            stopRefreshAnimation();
            return;
         }

         if (!"net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev260045.app515450.Radio131267.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra holds a PlaylistStatus name.
            String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  // A failed expansion stops the refresh animation; loading and saving errors
                  // leave the screen as it is.
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     return;

                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isAudioCacheEnabled();
      }
   }

   /**
    * Updates the controls from the service's broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Receives the playback state, position, now playing text and error broadcasts of the service.
       */

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The action selects which of the branches below runs.
         String action = intent.getAction();

         // Ignore the service if it's not playing the playlist shown here.

         if (!isPlayingPlaylist())
         {
            return;
         }

         if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
         {
            // valueOf needs the state name; an unknown or missing name throws.
            String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
            intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
            // Each state sets the buttons, blinking and time display; the rows are redrawn
            // afterwards.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               // Preparing shows the new track's text, shows Pause, stops blinking and resets the
               // time to 0:00.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }
               // Stopped resets the position, shows Play and clears the title unless it already
               // shows the no_track text.
               case Stopped:
               {
                  resetPosition();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // Clearing to an empty string keeps an old title from lingering after a stop.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               // Playing re-syncs the controls, which also restarts the one-second time updates.
               case Playing:
               {
                  hasSeekBar();
                  showsElapsedTime();
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Paused shows Play and starts blinking the time.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               default:
               {
                  break;
               }
            }

            // Rows are redrawn so their per-row playback indicators follow the state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // The seek position is formatted for the time text; without a seek bar only the text
         // changes.
         if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
               return;
            }

            showsElapsedTime();
            int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
            return;
         }

         // Updates the title from the service's now-playing text.
         if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            showsNowPlayingText();
            String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");

            // Empty or missing text becomes the no_track placeholder.
            if (nowPlayingText != null && nowPlayingText.length() != 0)
            {
               // While stopped with a real title shown, the new text is blanked, matching the
               // Stopped handling.
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            else
            {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
            return;
         }

         if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title; a missing one leaves it unchanged.
            String errorMessageToDisplay = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
            if (errorMessageToDisplay != null)
            {
               setTrackTitle(errorMessageToDisplay);
            }
         }
      }
   }

   /**
    * Reconciles cache records with files on disk and with what the service is playing, in the
    * background. It walks the playlist, unpins records whose files are gone, pins downloaded
    * files, re-queues queued downloads, and marks play states. It returns whether any record
    * changed, so onPostExecute can redraw rows.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Assigned before execute; the task reads the activity's fields from its worker thread.
       */
      Radio131267 activity;

      /**
       * Returns a Boolean that is true when any record changed.
       */
      @Override
      protected final Object doInBackground(Object[] parms)
      {
         boolean anythingChanged = false;
         // A local copy keeps the loop on one list even if the field changes.
         final Playlist syncPlaylist = activity.playlist;

         if (syncPlaylist != null && activity.audioCacheService != null)
         {
            // Two network state checks: one gates whether cached files count, the other whether
            // queued downloads restart.
            final boolean cacheMounted = NetworkState.isCacheAllowed();
            final boolean deviceOnline = NetworkState.isDownloadAllowed();

            AudioService player = activity.audioService;
            if (player != null)
            {
               // Allow the currently playing track to be marked.

               final boolean isPlayingPlaylist = syncPlaylist.isSamePlaylist(player.getPlaylist());
               // When the service plays another list, an empty item serves as the comparison
               // target.
               AudioItem currentItem = isPlayingPlaylist ? player.getCurrentItem() : AudioItem.empty();
               final int count = syncPlaylist.size();

               // isCancelled is checked on each pass so onStop's cancel ends the loop early.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = syncPlaylist.getItem(i);
                  if (item != null)
                  {
                     final String basePath = item.uri;
                     final boolean matchesCurrentItem = item.isSameAs(currentItem);

                     // Only items with a cache record are reconciled; the play-state marking below
                     // runs for every item.
                     if (activity.audioCacheService.isTracked(basePath))
                     {
                        // getCacheItem returns a copy, so it can't change while it's examined.

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(basePath);

                        // A pinned record whose file is missing, or whose cache is not allowed, is
                        // unpinned.
                        if (cacheItem.pinned)
                        {
                           if (!(cacheMounted && activity.isCachedFile(cacheItem.fileName)))
                           {
                              // Item is not physically cached. Unpin it.

                              activity.audioCacheService.setPinned(basePath, false);
                              anythingChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A downloaded unpinned record becomes pinned if its file exists,
                           // otherwise it drops to NONE; both count as a change.
                           if (cacheMounted && activity.isCachedFile(cacheItem.fileName))
                           {
                              activity.audioCacheService.setPinned(basePath, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(basePath, CacheItem.CacheState.NONE);
                           }

                           anythingChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads restart only when downloading is allowed and the item
                        // is downloadable and not a live stream.
                        if (deviceOnline && state == CacheItem.CacheState.QUEUED)
                        {
                           // Listed as queued for download; queue it again.

                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                         && (!isPlayingPlaylist || !matchesCurrentItem))
                        {
                           // Item isn't playing so mark it as stopped.

                           activity.audioCacheService.setStatus(basePath, CacheItem.CacheState.STOPPED);
                           anythingChanged = true;
                        }
                     }

                     // The playing item gets STREAMING or PLAYING while playing and PAUSED when
                     // paused; in any other state its record is left alone.
                     if (isPlayingPlaylist && matchesCurrentItem)
                     {
                        CacheItem.CacheState status;
                        // A streaming source gives STREAMING, a local or cached file PLAYING.
                        if (player.isPlaying())
                        {
                           if (player.isStreaming())
                           {
                              status = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              status = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           // Stopped or preparing skips the update with continue.
                           if (!player.isPaused())
                           {
                              continue;
                           }
                           status = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setStatus(basePath, status);
                        anythingChanged = true;
                     }
                  }
               }
            }
            else
            {
               // No audio service.

               final int count = syncPlaylist.size();

               // Without a service only pinning is reconciled; play states stay as stored.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = syncPlaylist.getItem(i);
                  if (item != null)
                  {
                     final String basePath = item.uri;

                     if (activity.audioCacheService.isTracked(basePath))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(basePath);

                        // Pinned records with their file present are skipped; others are unpinned.
                        if (cacheItem.pinned)
                        {
                           if (cacheMounted && activity.isCachedFile(cacheItem.fileName))
                           {
                              continue;
                           }

                           activity.audioCacheService.setPinned(basePath, false);
                        }
                        else
                        {
                           // Only DOWNLOADED records are pinned or reset here.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if (cacheMounted && activity.isCachedFile(cacheItem.fileName))
                           {
                              activity.audioCacheService.setPinned(basePath, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(basePath, CacheItem.CacheState.NONE);
                           }
                        }

                        // Reached only when a record was changed, since the unchanged cases
                        // continue earlier.
                        anythingChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return (new Boolean(anythingChanged));
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread after doInBackground returns.
       */
      @Override
      protected final void onPostExecute(final Object parm)
      {
         final Boolean anythingChanged = (Boolean)parm;

         // Rows are redrawn only for a change, when the task was not cancelled and the list view
         // exists.
         if (!isCancelled() && anythingChanged && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
