/*
 * Shows a radio-style playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and cached files through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Radio131296_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text reach the screen through
 * AudioServiceReceiver, and a blink timer flashes the time view while paused. Calls follow the
 * lifecycle: onCreate builds views and the playlist, onStart binds both services and registers
 * receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters.
 * Row context menus lead to a track info dialog, ringtone setting through SetRingtoneService
 * behind a permission flow, sharing, and cache actions.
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
 * Serves as the click listener for the control buttons and as both row listeners of
 * PlaylistAdapter; refreshList passes this one instance to the adapter in all three roles.
 */
public class Radio131296 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {   
   /**
    * Static, so the value is shared by every instance of this activity rather than kept per
    * screen.
    */
   private static boolean controlsVisible = true;

   private ImageButton pauseButton;
   private ImageButton playButton;
   private ImageButton stopButton;
   /**
    * Created on first use by showToast and then reused, so a new message replaces the text of the
    * visible toast instead of queuing another one.
    */
   private Toast toast = null;
   private MenuItem refreshItem;
   /**
    * -1 marks "not yet looked up"; onCreate fills it from AppLabels.getLabelId, and the share
    * paths pass it to AppLabels.getLabel for the fallback text.
    */
   int themeColor = -1;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private SeekBar seekBar;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * The six track* strings are what the track info dialog displays; showTrackInfo fills them,
    * onPrepareDialog reads them, and they survive recreation through the instance state bundle.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The background fetch started for the progress dialog; cancelled when that dialog is cancelled
    * and in onDestroy, and cleared by showTrackInfo when a result arrives.
    */
   TrackInfoTask infoTask;
   /**
    * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills its sections and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Compared by hasNewHtml against a live stream's uri: when they are equal the metadata fetch is
    * skipped and the dialog opens with empty stream info. Volatile because it may be read and
    * written from different threads.
    */
   volatile String lastBadHtml;
   private int displayRotation = -1;
   private LocalBroadcastManager broadcastManager;
   /**
    * Replaced by applyToolbarColor, which onCreate calls; the starting value stays only when no
    * color is passed and the toolbar theme attribute resolves to 0.
    */
   private int themeColorRaw = -536870913;
   private int toolbarColorResolved = -536870913;
   private int toolbarColor;
   /**
    * True from the moment onStart asks to bind the audio service; it blocks a second bind in
    * onStart and lets onStop unbind even if onServiceConnected has not run yet.
    */
   private boolean serviceStarting = false;
   
   /**
    * Brings the cache service's per-url entries in line with the current playlist, network
    * permissions and playback state on a background thread. Started from cacheConnection once the
    * cache service is bound; its Boolean result tells onPostExecute whether the list must be
    * redrawn.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute(): doInBackground dereferences it straight away with no
       * null check.
       */
      Radio131296 activity;
      
      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // Set whenever an entry's pinned flag or status is changed, so the adapter is only
         // refreshed when something visible may differ.
         boolean changed = false;

         Playlist list = activity.playlist;
         if (list != null && activity.cacheService != null) {
            // Both network flags are read once per pass; a change in connectivity during the loop
            // is only seen by the next sync.
            final boolean wifiOnly = NetworkState.isCacheAllowed();
            final boolean allowCellular = NetworkState.isDownloadAllowed();

            final AudioService service = activity.audioService;

            if (service != null) {
               // playing is true only when the service holds this same playlist. isPlayingTrack is
               // acted on only together with playing, so the AudioItem.empty() placeholder used
               // otherwise never triggers a status change.
               boolean playing = list.isSamePlaylist(service.getPlaylist());
               final AudioItem playingTrack = playing ? service.getCurrentItem() :
                  AudioItem.empty();
               int n = list.size();

               // isCancelled() is checked before each item, so the cancel(true) in onStop ends the
               // pass between items rather than mid-update.
               for (int i = 0; !this.isCancelled() && i < n; ++i) {
                  AudioItem item = list.getItem(i);
               
                  if (item != null) {
                     String url = item.uri;
                     boolean isPlayingTrack = item.isSameAs(playingTrack);
                     
                     // Only urls the cache service already tracks are reconciled; untracked items
                     // can still receive playback marks further down.
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem entry = activity.cacheService.getCacheItem(url);

                        // An entry stays pinned only while cached files may be used and its
                        // file exists; otherwise the flag is cleared.
                        if (entry.pinned) {
                           // A pinned entry keeps its pin only when caching is allowed and its
                           // file is on disk. Example: caching allowed but file deleted gives
                           // false && ..., the negation is true, and the pin is cleared.
                           if (!(wifiOnly && activity.cacheFileExists(entry.fileName))) {
                              activity.cacheService.setPinned(url, false);
                              changed = true;
                           }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                           if (wifiOnly && activity.cacheFileExists(entry.fileName)) {
                              activity.cacheService.setPinned(url, true);
                           }
                           else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           
                           changed = true;
                        }
                        
                        CacheItem.CacheState cacheState = entry.state;

                        // Queued items start downloading only when downloads are allowed. Live
                        // streams and items that are not downloadable are never started.
                        if (allowCellular && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING) {
                           if (!playing || !isPlayingTrack) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                  
                     // The service's current item is marked STREAMING or PLAYING depending on
                     // isStreaming(), or PAUSED; if the service is neither playing nor paused its
                     // mark is left as it is.
                     if (playing && isPlayingTrack) {
                        if (service.isPlaying()) {
                           if (service.isStreaming()) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                        
                           changed = true;
                        }
                        else if (service.isPaused()) {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no audio service bound, only the pinned and downloaded flags are reconciled;
               // playback marks are left as they are.
               int n = list.size();

               for (int i = 0; !this.isCancelled() && i < n; ++i) {
                  AudioItem item = list.getItem(i);
               
                  if (item != null) {
                     String url = item.uri;
                  
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem entry = activity.cacheService.getCacheItem(url);

                        if (entry.pinned) {
                           if (!(wifiOnly && activity.cacheFileExists(entry.fileName))) {
                              activity.cacheService.setPinned(url, false);
                              changed = true;
                           }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                           if (wifiOnly && activity.cacheFileExists(entry.fileName)) {
                              activity.cacheService.setPinned(url, true);
                           }
                           else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService cache = activity.cacheService;
         }

         // Boxed so it can travel through the untyped AsyncTask result into onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Redraws only when the pass ran to completion, changed at least one entry, and the list
         // view still exists.
         if (!this.isCancelled() && ((Boolean) (result)).booleanValue() && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
         
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   /**
    * Lowercases the literal and appends the suffix, giving "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Takes the shuffle mode from the local playlist first, then from the service, and falls back
    * to SEQUENTIAL only when neither exists. A playlist whose shuffleMode is null returns null
    * here.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must be set before onStart, which registers all three receivers through this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio131296_activity_title);

      // Swaps the controls stub for the radio_controls layout. -1 equals View.NO_ID, so the
      // inflated root keeps the id from its own layout instead of taking the stub's id.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(-1);
         View controls = controlsStub.inflate();
         
         if (controls == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Each button is looked up only if not already held, and null checks let a layout without
      // that button still work.
      if (this.playButton == null) {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }
      
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      
      if (this.stopButton == null) {
         this.stopButton = (ImageButton)findViewById(R.id.stop);
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }
   
      // No null check: the content layout must contain R.id.recycler or the next line throws.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(this.layoutManager);
      
      // Resolved once; a recreated instance looks it up again because the field starts at -1.
      if (themeColor == -1) {
         themeColor = AppLabels.getLabelId(this);
      }

      boolean gettingTrackInfo = false;

      // Keys here mirror those written in onSaveInstanceState; a restored statusText is pushed
      // back into the title view straight away.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending track info fetch at save time forces the playlist load below to use a maximum
         // age of 0.
         gettingTrackInfo = pendingItem != null;
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            setTrackTitle(this.statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      Intent intent = getIntent();
      
      if (intent != null) {
         // -1 means no track was requested; refreshList or onServiceConnected consume a real index
         // and reset it to -1.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      refreshPending = false;

      // When the playlist manager is idle, the source is chosen now. Expandable playlists are
      // loaded from the saved file with a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while
      // track info is shown or pending; the result arrives later as a broadcast.
      if (!Radio131296_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio131296_track_types, R.array.Radio131296_track_files);
      
         if (playlistExpandable) {
            needRefresh = true;
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
         }
         else {
            // A playlist that is not expandable is built synchronously from the four resource
            // arrays and shown at once, without the manager.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);         
            expander.path = "Radio131296/radio_playlist_515450_260045_131296";
            expander = expander.fromResources(this, R.array.Radio131296_track_files, R.array.Radio131296_track_titles, R.array.Radio131296_track_descriptions, R.array.Radio131296_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
            playlist = expander.build();            
            refreshList();
         }
      }
      else {
         // The manager is busy: on a fresh start the expandable flag is recomputed, while a
         // restored instance keeps the saved one; the result comes later to
         // PlaylistManagerReceiver.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131296_track_types, R.array.Radio131296_track_files);
            needRefresh = playlistExpandable;
         }
   
         // Keeps the refresh indicator going for an expansion started by an earlier instance.
         if (Radio131296_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

      Display display = ((WindowManager)(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks for the text color of the toolbar theme rather than a palette color.
      this.applyToolbarColor(-1);
   }

   /**
    * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, unlike saveListState, which uses
    * this activity's own getPreferences file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
   }

   private int autoPlayTrack = -1;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Re-read on each start, so a change made while the screen was stopped takes effect.
      this.playerType = PodcastPreferences.getPlayerType(this);
      
      // Binds with the START action and player type 3. serviceStarting guards against a second
      // bind until onStop resets it; onServiceConnected does not clear it.
      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
         intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         // cacheBound takes bindService's return, so a failed bind leaves it false and the next
         // onStart tries again.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Receivers are created and registered only when the field is null; onStop unregisters and
      // nulls them, so each start registers one of each.
      if (audioServiceReceiver == null) {
         final IntentFilter actions = new IntentFilter(
            "net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
         actions.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
         actions.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
         actions.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
         actions.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
         actions.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
      
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, actions);
         }
      }
      
      if (ringtoneReceiver == null) {
         final IntentFilter actions = new IntentFilter(
            "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
         actions.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
         actions.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, actions);
         }
      }
      
      if (playlistReceiver == null) {
         final IntentFilter actions = new IntentFilter("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_LOADED");
         actions.addAction("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         actions.addAction("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_SAVED");
         actions.addAction("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         actions.addAction("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.ERROR");
         actions.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            this.broadcastManager.registerReceiver(playlistReceiver, actions);
         }
      }
      
      // Does nothing until the audio service is connected; on a first start the connection
      // callback repeats this call.
      refreshPlayerUi();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      
      // Only expandable playlists are refreshed here: an EXPANDED status triggers a fresh
      // expansion and a SAVED status a load with a one-day maximum age (86,400,000 ms). Other
      // statuses leave the playlist alone.
      if (this.playlistExpandable) {
         AdHelper.resume();
         
         PlaylistStatus status = Radio131296_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            reloadPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long day = 24 * 60 * 60 * 1000;
            loadPlaylist(day);
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      
      // Saving is skipped while the manager is already saving or expanding, so two writes of the
      // playlist file are not started together.
      if (this.playlistExpandable && !Radio131296_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Stops the cache sync pass; its loop checks isCancelled() between items.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unbinds when bound or when a bind is still pending, then clears both flags so the next
      // onStart binds again.
      if (serviceBound || serviceStarting) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
   
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropping the cached views makes later code look them up again, and playTrack relies on a
      // null title view to refresh the title.
      trackTitleView = null;
      seekBar = null;
      if (blinkHelper != null) {
         blinkHelper.stop();
      }
      // Removes pending progress ticks and makes the time view visible again, since blinking may
      // have left it hidden.
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressUpdater);
         timeCurrentView.setVisibility(View.VISIBLE);
      }
      stopRefreshAnimation();
   }

   private boolean hasTelephony() {
      TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
      return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private boolean canWriteSettings() {
      // Before API 23 writing system settings needs no runtime grant, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   /**
    * Type 1, 2 or 3 selects ringtone, notification or alarm, and the value is the playlist index;
    * -1 in either means no request is waiting.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionValue = -1;

   @Override
   protected void onActivityResult(int requestCode, int result, Intent data) {
      // 50 matches the request code used when opening the write-settings screen. The result code
      // is ignored; canWrite is checked again instead, and the ringtone flow resumes only if a
      // request is still recorded.
      if (requestCode == 50) { // write settings
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
               setRingtoneWithPermission(pendingPermissionType, pendingPermissionValue);
            }
         }
         else {
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
         }
      }

      super.onActivityResult(requestCode, result, data);
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode,
      final String permissions[], final int[] grantResults) { 
      // Request codes 1 to 3 are the ringtone types, because setRingtoneWithPermission passes the
      // type as the request code. A grant resumes setRingtone with the saved index; a denial or
      // empty result does nothing.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
               }
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
            break;
         }
      }

      // The pending request is cleared after any result, including codes handled by the base
      // class.
      pendingPermissionType = -1;
      pendingPermissionValue = -1;
   }

   private void showPermissionDialog(final String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons; it tells OK from Cancel by the button constant it
      // receives.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();   
   }

   private void requestWriteSettingsPermission(final int type, final int selectedTrack) {
      // Stored so onActivityResult can continue with the same type and track once the user returns
      // from the settings screen.
      this.pendingPermissionType = type;
      this.pendingPermissionValue = selectedTrack;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() { 
         @Override
         public void onClick(DialogInterface dialog, int button) {
            switch (button) {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Opens the system screen where the user grants this package permission to
                  // modify system settings; the answer comes back to onActivityResult with code
                  // 50.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingPermissionType = -1;
                  pendingPermissionValue = -1;
                  break;
               }
            }
         }
      },
      new DialogInterface.OnCancelListener() { 
         @Override
         public void onCancel(DialogInterface dialog) { 
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
         } 
      });
   }

   private void setRingtoneWithPermission(int type, int selectedTrack) {
      // Stored first so the permission callbacks can resume this request.
      this.pendingPermissionType = type;
      this.pendingPermissionValue = selectedTrack;

      // check for the external storage write permission
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED) {
         // When the system asks for a rationale, an explanation dialog comes first and OK then
         // makes the actual request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() { 
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                     switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // pendingPermissionType is read when OK is pressed, so it carries the
                           // type into onRequestPermissionsResult as the request code.
                           ActivityCompat.requestPermissions(Radio131296.this,
                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionType); 
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingPermissionType = -1;
                           pendingPermissionValue = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener() { 
                  @Override
                  public void onCancel(DialogInterface dialog) { 
                     pendingPermissionType = -1;
                     pendingPermissionValue = -1;
                  } 
               });
         }
         else {
            ActivityCompat.requestPermissions(this,
               new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type); 
         }
      }
      else {
         // Permission already held: the sound is set at once, and the pending request is cleared
         // since no callback will follow.
         switch (type) {
            case 1: {
               setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         this.pendingPermissionType = -1;
         this.pendingPermissionValue = -1;
      }
   }

   private void setRingtone(final int selectedTrack, int type) { 
      // The ringtone service needs mounted external storage; otherwise a toast names the sound
      // type that could not be set.
      final String mount = Environment.getExternalStorageState();  
      final boolean mounted = Environment.MEDIA_MOUNTED.equals(mount);
  
      if (mounted) {
         final Playlist playlist = this.playlist;
      
         if (playlist != null) {
            // An out-of-range index yields null, which leads to the "could not get selected item"
            // toast.
            AudioItem playItem =
               playlist.isValidIndex(selectedTrack) ? playlist.getItem(selectedTrack) : null;
      
            if (playItem != null) {
               // Live streams cannot become ringtones; a toast refuses them.
               if (playItem.type.isLiveStream()) {
                  Toast.makeText(
                     this, getString(R.string.unable_to_set_live_stream,
                     ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else {
                  // Only the ringtone type is refused on devices without telephony; notification
                  // and alarm sounds are still allowed.
                  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                     // The service gets the item, the playlist folder and the type; its outcome is
                     // broadcast back to SetRingtoneReceiver.
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                     ringtoneIntent.putExtra(
                        "net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", playItem);
                     ringtoneIntent.putExtra(
                        "net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            
                     ringtoneIntent.putExtra(
                        "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                     
                     startService(ringtoneIntent);
                  }
               }
            }
            else {
               Toast.makeText(
                  this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
             Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else { 
         Toast.makeText(
            this, getString(R.string.unable_to_set_no_external_storage, 
            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display strings; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
         }
         case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
   }

   // true if the named file is present in the audio cache
   private boolean cacheFileExists(String fileName) {
      // A missing service or an empty file name returns false without touching the file system.
      return cacheService != null && fileName != null && fileName.length() > 0 &&
         new File(cacheService.getCachePath(fileName)).exists();
   }

   private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
            
   /**
    * Last text put in the track title view; saved across recreation and compared against the
    * no_track string by the receivers.
    */
   private String statusText;
   /**
    * Decides in onCreateOptionsMenu whether the refresh menu item is kept.
    */
   private boolean needRefresh;
   private boolean playlistExpandable;

   /**
    * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
    * starts the animation once it does.
    */
   private boolean refreshSpinning;

   /**
    * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to the playlist manager, and
    * swaps in the manager's current playlist on success.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction(); 
         
         if ("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it compares the service's playlist with
            // the old local one; a service with no playlist also counts as matching.
            final boolean serviceHasCurrentPlaylist = audioService != null &&
               (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));
            // Repeat is forced OFF on every loaded playlist, and the shuffle mode is read from the
            // playlist being replaced.
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            final Playlist updPlaylist = Radio131296_PlaylistManager.getCurrentPlaylist();

            if (updPlaylist != null) {
               Radio131296.this.playlist = updPlaylist;
               Radio131296.this.playlist.repeatMode = repeatMode;
               Radio131296.this.playlist.shuffleMode = shuffleMode;
               
               // Hands the new playlist to the service while keeping its current track;
               // setPlaylist below repeats this only when the service was already on this
               // playlist.
               syncServicePlaylist(playlist);
            
               refreshList();
               // Writes the freshly loaded playlist back through the manager.
               savePlaylist();

               if (serviceHasCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlayerUi();
               // Resumes blinking when the service is paused on this playlist, matching what the
               // Paused broadcast does.
               if (audioService != null && isPlayingPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
               }
            }
         }
         else if ("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist from resources.
            reloadPlaylist();
         }
         else if ("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same swap as for a load, but without a save here (the expand request asks the
            // manager to save) and without a player UI refresh.
            final boolean serviceHasCurrentPlaylist = audioService != null &&
               (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            final Playlist updPlaylist = Radio131296_PlaylistManager.getCurrentPlaylist();

            if (updPlaylist != null) {
               Radio131296.this.playlist = updPlaylist;
               Radio131296.this.playlist.repeatMode = repeatMode;
               Radio131296.this.playlist.shuffleMode = shuffleMode;
               
               syncServicePlaylist(playlist);
               
               refreshList();

               if (serviceHasCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh indicator stops even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS must name a PlaylistStatus constant or valueOf throws. Only an expansion
            // error stops the indicator; save and load errors change nothing on screen.
            final String statusStr = intent.getStringExtra(
               "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   // hands the playlist to the audio service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service or a new playlist nothing happens. When the service has no playlist yet,
      // the new one is handed over directly without index or state work.
      if (audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.prepare();

            // Note that the match is against the field playlist; callers pass that same field. A
            // service playlist that is a different list altogether is left in place and the method
            // returns early.
            if (!oldPlaylist.matches(playlist)) {
               if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The old current index is trusted only if it points at the service's current item;
               // otherwise that item is looked up in the new playlist, first by identity and then
               // by uri, and a miss leaves -1.
               int currentIndex = oldPlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  final AudioItem currentItem = audioService.getCurrentItem();
                  
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
            
               // An invalid index, including -1, leaves the new playlist's current index
               // unchanged.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // The service's playback state is copied so the list shows the right status for the
            // carried-over track.
            newPlaylist.playbackState = audioService.getState();
         }
         
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Item whose info is being fetched for the progress dialog; parcelled into the saved state so a
    * recreated instance keeps it.
    */
   AudioItem pendingItem;

   /**
    * When true, refreshList and onServiceConnected start track 0 if the service allows it;
    * onCreate clears it.
    */
   private boolean refreshPending;

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         
         if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // do nothing
         }
         else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only a pending item is written, so a missing key restores as null in onCreate.
      AudioItem pendingItem = this.pendingItem;
      
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      
      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view only while it is shown; otherwise the
      // key is left out and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stores the list's scroll position and the current track in this activity's preferences, so
      // refreshList can scroll back to it.
      saveListState();
      // Cleared here and set in onRetainCustomNonConfigurationInstance.
      this.configRetained = false;
   }

   @Override
   protected void onDestroy() {
      // Cancels an unfinished track info fetch and drops the pending item and the service
      // reference before the base class finishes.
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }
      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio131296_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When sharing is visible the share item is forced into the toolbar with a fixed icon;
      // otherwise it is removed from the menu.
      if (shareVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is held only when a refresh makes sense, so the start and stop animation
      // methods can reach it. An animation asked for before the menu existed starts here.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int viewId = item.getItemId();
      
      switch (viewId) {
         // Always answers with a toast that no track is current.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio131296.this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
         case R.id.refresh: {
            // Stores the list position first, then asks the manager to rebuild the playlist from
            // resources.
            saveListState();
            reloadPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.shuffle_mode_off: {
            // handled stays false for both shuffle items, so after changing the mode the item is
            // also passed to the base class and its return value becomes the result.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.share: {
            String text = "";
      
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri for remote items; without a service track it describes the
            // playlist's current item instead.
            if (audioService != null && audioService.hasTrack()) {
               String playingTitle = audioService.getNowPlayingText();
               if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, playingTitle);
               }
               
               final AudioItem playingItem = audioService.getCurrentItem();
               boolean audio = playingItem != null && playingItem.isRemote();
   
               if (audio) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += playingItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = describeNowPlaying(playlist.getCurrentItem());
            }
         
            // Nothing to describe falls back to "listening to" plus the app label.
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }
      }

      // Items not handled above go to the base class, and its answer is returned.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         else {
            return false;
         }
      }

      return true;
   }

   /**
    * Builds "title (artist, album, year)", leaving out missing parts and the brackets when all
    * three are missing, and appends the uri for remote items. Example: title "Song", artist "A",
    * no album, year "1999" gives "Song (A, 1999)". An item without a title gives just its uri.
    */
   private String describeNowPlaying(AudioItem playingItem) {
      String text = "";

      if (playingItem != null) {
         String shortDescription = playingItem.title;
         
         if (shortDescription != null && shortDescription.length() > 0) {
            String artist = playingItem.artist;
            String album = playingItem.album;
            String year = playingItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            
            if (haveArtist || haveAlbum || haveYear) {
               shortDescription += " (";
               if (haveArtist) {
                  shortDescription += artist;
                  if (haveAlbum) {
                     shortDescription += ", " + album;
                     if (haveYear) {
                        shortDescription += ", " + year;
                     }
                  }
                  else if (haveYear) {
                     shortDescription += ", " + year;
                  }
               }
               else if (haveAlbum) {
                  shortDescription += album;
                  if (haveYear) {
                     shortDescription += ", " + year;
                  }
               }
               else if (haveYear) {
                  shortDescription += year;
               }
         
               shortDescription += ")";
            }
         
            if (playingItem.isRemote()) {
               if (shortDescription.length() > 0) {
                  shortDescription += " ";
               }

               shortDescription += playingItem.uri;
            }

            text = shortDescription;
         }
         else {
            String uri = playingItem.uri;
            if (uri != null && uri.length() > 0) {
               text = playingItem.uri;
            }
         }
      }

      // The result is always wrapped in the listening_to string, even when text is empty.
      return getString(R.string.listening_to, text);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
	
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor) {
      // -1 means the palette offered no color, so the controls keep their background.
      if (vibrantColor != -1) {
         toolbarColor = vibrantColor;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            final int color = toolbarColor;
            layout.setBackgroundColor(color);
         }
      }
      
      applyToolbarColor(bodyTextColor);
   }
   
   private void applyToolbarColor(int bodyTextColor) {
      // -1 asks for the toolbar theme's text color; any other value is used as given.
      if (bodyTextColor == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            themeColorRaw = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      }
      else {
         themeColorRaw = bodyTextColor;
      }

      // toolbarColorResolved starts as the raw color and is replaced by the tinted variant when a
      // toolbar theme exists; the buttons and texts below use the raw color.
      toolbarColorResolved = themeColorRaw;

      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         toolbarColorResolved = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this,
         toolbarThemeResId), themeColorRaw);
      }

      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(themeColorRaw, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(themeColorRaw, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(themeColorRaw);
      }

      TextView timeView = (TextView)findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(themeColorRaw);
      }

      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null) {
         stopView.setColorFilter(themeColorRaw, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Static, so one helper is shared by all instances.
    */
   private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         switch (v.getId()) {
            // The service gets this playlist before PLAY, with the playlist's current index or 0
            // when there is no playlist.
            case R.id.play: {
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  Intent intent = new Intent(audioService.getPlayAction(), null, Radio131296.this, audioService.getClass());
                  intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            }
            case R.id.stop: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.pause: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            // Prev and next go through the service only when it holds this playlist; otherwise the
            // local current index moves and the list is redrawn without starting playback.
            case R.id.prev: {
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getPrevAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.next: {
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.next(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }   
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.indicator_shuffle: {
               // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
               if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
            case R.id.indicator_repeat: {
               // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
               // ALL_TRACKS, OFF always starts from a known value.
               final Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
                  playlist.repeatMode : Playlist.RepeatMode.OFF;
         
               switch (repeat) {
                  case OFF: {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  }
                  case ONE_TRACK: {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  }
                  case ALL_TRACKS: {
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  }
               }
               break;
            }
         }
      }
   }
   
   /**
    * Shown playlist; the connection callback may replace it with the service's own instance so
    * both share one object.
    */
   private Playlist playlist;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean configRetained;

   private boolean serviceBound = false;
   /**
    * With these initial values the context menu offers share but no ringtone, notification or
    * alarm entries.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * Replaced on each cache service connection and cancelled in onStop.
    */
   private CacheSyncTask syncTask;
   boolean showingTrackInfo;
   int trackInfoScrollY;

   /**
    * True only when a service is bound and holds this same playlist; most playback UI updates
    * depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null &&
         playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void updatePlayControls(boolean showPause) {
      // Pause is shown only while playing this playlist; in every other case play is shown, so
      // exactly one of the two is visible when both exist.
      final boolean isPlaying = showPause && isPlayingPlaylist();
      
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Replaced in onStart by the player type stored in the preferences.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private void setTrackTitle(String title) {
      // Recorded even if the view is missing, so the text survives into the saved state.
      this.statusText = title;
      
      if (trackTitleView == null) {
         this.trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String s) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      
      if (timeCurrentView != null) {
         timeCurrentView.setText(s);
      }
   }

   /**
    * May be called off the main thread; the dialog work is posted to the handler. The title gets
    * the stream's song title after two line breaks, and the stream section lists status,
    * listeners, peak, maximum and bitrate.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.infoTask = null;
      this.pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               String shoutcast = "";
         
               // No info, or the empty placeholder, leaves only the item title and clears the
               // stream section.
               if (info == null || info == TrackInfo2.empty()) {
                  trackTitle = item.title;
                  trackShoutcast = "";
               }
               else {
                  String lineSep = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                  }
                  else {
                     trackTitle = item.title;
                  }
         
                  shoutcast = getString(info.status != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline) + lineSep +
                     getString(R.string.metadata_current_listeners,
                     info.currentListeners, info.uniqueListeners) + lineSep + getString(
                     R.string.metadata_peak_listeners,
                     info.peakListeners) + lineSep + getString(
                     R.string.metadata_max_listeners,
                     info.maxListeners) + lineSep + getString(
                     R.string.metadata_bitrate,
                     info.bitrate);
         
                  trackShoutcast = shoutcast;
               }
               
               // Artist, album and year are cleared, so their dialog sections are hidden for this
               // item.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
         
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOWING_TRACK_INFO);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * A null source counts as nothing new; otherwise any uri other than lastBadHtml counts as new.
    */
   private boolean hasNewHtml(final String sourceHtml) {
      if (sourceHtml != null) {
         return !sourceHtml.equals(lastBadHtml);
      }
      else {
         return false;
      }
   }

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private boolean cacheBound;
   private AudioCacheService cacheService;

   private AudioServiceReceiver audioServiceReceiver;
   private boolean blinkVisible = false;

   private void refreshPlayerUi() {
      // Acts only when the service holds this playlist. The title is taken from the service only
      // when the title view is not cached, which is the case after onStop or playTrack.
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from the service shows "0:00".
            int trackTime = audioService.getPosition();
            final String s = trackTime != -1 ?
               TimeFormatter.format(trackTime) : "0:00";
            setTimeText(s);
            if (audioService.isPlaying() && timeCurrentView != null) {
               // Any earlier pending tick is removed before posting, so only one progress update
               // is scheduled at a time.
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }

         updatePlayControls(audioService.isPlaying());
      }
   }

   private final Handler handler = new Handler();

   /**
    * Polls the service position and reposts itself every 1000 ms while playback continues, through
    * the seek bar if present or else the time view; it stops once the service is no longer
    * playing.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() { 
         if (audioService != null) {
            if (seekBar != null) {
               int trackTime = audioService.getPosition();
               
               if (trackTime != -1) {
                  seekBar.setProgress(trackTime);
                  setTimeText(TimeFormatter.format(trackTime));
               }
               else {
                  seekBar.setProgress(trackTime); // reset to zero
                  setTimeText("0:00");
               }
   
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               int trackTime = audioService.getPosition();
            
               if (trackTime != -1) {
                  setTimeText(TimeFormatter.format(trackTime));
               }
               else {
                  setTimeText("0:00");
               }
   
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      } 
   };

   /**
    * Each tick flips the time view between visible and invisible; it is started on pause and
    * stopped on play, preparing, stop and onStop.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() { 
      @Override
      public void run() { 
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }});

   /**
    * Managed dialog ids: 3 is the progress dialog that starts the fetch, 2 shows the result.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   private static final int DIALOG_SHOWING_TRACK_INFO = 2;
   
   private void playTrack(int index) {
      if (playlist != null) {
         // The local current index is set even when no service is bound, so the list can show the
         // selection.
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
   
      // Playback needs a row item and a service; auto-play is turned off and PLAY carries the
      // index.
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Radio131296.this, audioService.getClass());
         intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulling the title view makes the next refreshPlayerUi reload the now-playing text.
         trackTitleView = null;

         // If the service is not bound, the same intent binds it and the connection callback
         // refreshes the UI; otherwise the UI is refreshed now.
         if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlayerUi();
         }
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeat, String defaultMessage) {
      if (audioService != null) {
         // The mode goes to the service, the local playlist and the preferences; commit writes
         // synchronously. Menu calls pass a null message, so no toast appears for them.
         audioService.setRepeatMode(repeat);
      }

      if (playlist != null) {
         playlist.repeatMode = repeat;
      }

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (defaultMessage != null && defaultMessage.length() > 0) {
         showToast(defaultMessage);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffle, String defaultMessage) {
      // Both the local and the service's playlist objects are updated; they may be the same object
      // after the connection adopted the service's playlist.
      if (playlist != null) {
         playlist.shuffleMode = shuffle;
      }

      final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffle;
      }

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffle.name());
            editor.commit();
         }
      }

      if (defaultMessage != null && defaultMessage.length() > 0) {
         showToast(defaultMessage);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         // Fills the info dialog. Artist, album, year, stream and description each show their
         // heading, divider and text only when the value is non-empty and hide all three
         // otherwise; an empty title shows track_has_no_title.
         case DIALOG_SHOWING_TRACK_INFO: {
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (trackTitle != null && trackTitle.length() > 0) {
                     textView.setText(trackTitle);
                  }
                  else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View line = null;
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
         
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = null;
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
         
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = null;
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               
               if (trackYear != null && trackYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
         
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               View heading2 = trackInfoView.findViewById(R.id.shoutcast_heading);
               View line2 = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (heading2 != null) {
                     heading2.setVisibility(View.VISIBLE);
                  }

                  if (line2 != null) {
                     line2.setVisibility(View.VISIBLE);
                  }

                  if (textView2 != null) {
                     textView2.setText(trackShoutcast);
                     textView2.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading2 != null) {
                     heading2.setVisibility(View.GONE);
                  }

                  if (line2 != null) {
                     line2.setVisibility(View.GONE);
                  }
         
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }

               View heading3 = trackInfoView.findViewById(R.id.description_heading);
               View line3 = trackInfoView.findViewById(R.id.description_line);
               TextView textView3 = (TextView)trackInfoView.findViewById(R.id.description_text);
               
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (heading3 != null) {
                     heading3.setVisibility(View.VISIBLE);
                  }
   
                  if (line3 != null) {
                     line3.setVisibility(View.VISIBLE);
                  }
   
                  if (textView3 != null) {
                     textView3.setText(trackDescription);
                     textView3.setVisibility(View.VISIBLE);
   
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     
                     if (scrollView != null) {
                        // Posted so the saved offset is applied after the text has been laid out;
                        // an earlier scroll would be limited by the old content height.
                        scrollView.post(new Runnable() { 
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading3 != null) {
                     heading3.setVisibility(View.GONE);
                  }
   
                  if (line3 != null) {
                     line3.setVisibility(View.GONE);
                  }

                  if (textView3 != null) {
                     textView3.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            // The fetch depends on the item's kind. Live streams go through MetadataTask unless
            // their uri equals lastBadHtml. Assets go through AssetInfoTask on a file descriptor,
            // and everything else through StreamInfoTask. Every path ends in dialog 2.
            final AudioItem item = this.pendingItem;

            if (item != null) {
               if (item.type.isLiveStream()) {
                  final String sourceHtml = item.uri;

                  if (hasNewHtml(sourceHtml)) {
                     // Re-stored because the cancel listener and showTrackInfo clear this field
                     // while the fetch runs.
                     this.pendingItem = item;
                     MetadataTask.ResultListener listener = new Radio131296MetadataResultListener(this, item);

                     MetadataTask metaTask = new MetadataTask(listener);
                     this.infoTask = metaTask;
                     metaTask.execute(new String[]{sourceHtml});
                     return;
                  }
                  else {
                     showTrackInfo(item, TrackInfo2.empty());
                     return;
                  }
               }
               else {
                  this.pendingItem = item;
                  TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);

                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(listener);
                     this.infoTask = assetTask;
                     final AudioItem assetItem = item;
                     boolean assetLoaded = true;
                     try {
                        String assetName = assetItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Prefixes the playlist folder when it is non-empty. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3"; without a folder "a.mp3" is
                        // opened.
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                           assetFolder + "/" + assetName : assetName;
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] {afd});
                     }
                     catch (IOException e) {
                        assetLoaded = false;
                        e.printStackTrace();
                     }

                     // If the asset could not be opened, the task is dropped and the item is shown
                     // through the posted runnable instead of waiting for a result.
                     if (!assetLoaded) {
                        this.infoTask = null;
                        this.pendingItem = null;

                        if (handler != null) {
                           handler.post(new Radio131296ShowTrackInfoRunnable(this, assetItem));
                        }
                     }
                  }
                  else {
                     StreamInfoTask streamTask = new StreamInfoTask(
                        listener);
                     this.infoTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
               }
            }
            else if (handler != null) {
               // With no pending item the progress dialog is removed and a toast says so. Posting
               // defers this until after it is shown.
               handler.post(new UnableToGetTrackInfoRunnable(this));
            }
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // The base Activity caches the dialog per id; removeDialog discards it so the next
      // showDialog builds a new one.
      Dialog dialog = null;

      switch (id) {
         case DIALOG_SHOWING_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info,
               null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // OK and cancel both clear showingTrackInfo, so a later recreation does not
                  // reopen the dialog.
                  showingTrackInfo = false;
               }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) { 
                  showingTrackInfo = false;
               } 
            });
            dialog = builder.create();
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface arg0) {
                  // Cancelling the progress dialog stops the fetch and forgets the item; without a
                  // running task the dialog is left to close on its own.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = progress;
            break;
         }
      }

      return dialog != null ? dialog : super.onCreateDialog(id);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // flag.
      this.configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction(); 

         // Broadcasts are ignored unless the service holds this playlist.
         if (!isPlayingPlaylist()) {
            return;
         }

         if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra(
               "net.mivorio.dev260045.app515450.extra.STATE");
            intent.getIntExtra(
               "net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

            // STATE must name a PlaybackState constant; a missing or unknown value makes valueOf
            // throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
               // Playing: refreshes the time and schedules ticks, shows pause, and stops blinking
               // with the time left visible.
               case Playing: {
                  refreshPlayerUi();
                  updatePlayControls(true);

                  if (blinkHelper != null && timeCurrentView != null) { 
                     blinkHelper.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               // Preparing: shows the new title and the pause button and resets position and time
               // to zero.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayControls(true);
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
               case Paused: {
                  updatePlayControls(false);
                  if (blinkHelper != null) { 
                     blinkHelper.start();
                  }
                  break;
               }
               // Stopped: resets position and time and shows play. The title is cleared unless it
               // is already empty or the no_track text.
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayControls(false);
                  if (blinkHelper != null && timeCurrentView != null) { 
                     blinkHelper.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (statusText == null || statusText.equals(
                     getString(R.string.no_track))) {
                  }
                  else {
                     setTrackTitle("");
                  }
                  break;
               }
               default:
                  break;
            }
         
            // Every state change redraws the rows so each one shows its current status.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } 
         else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing SEEK_POSITION extra counts as 0.
            if (seekBar != null) {
               final int seekPosition = intent.getIntExtra(
                  "net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
   
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
               final int seekPosition = intent.getIntExtra(
                  "net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
   
               setTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra(
               "net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");

            // An empty text becomes no_track. While stopped, a non-empty text is blanked if a real
            // title is already on screen.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            
         }
         else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra(
               "net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
            // A missing message leaves the current title as it is.
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row without an adapter position, are ignored.
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // The row position becomes each item's id and the group id picks the action, so
      // onContextItemSelected gets both back from the MenuItem.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(STRING_GROUP, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         // A ringtone entry needs both the flag and telephony; the other sound entries only need
         // their flag.
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
         }
         
         if (notificationAllowed) {
            menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed) {
            menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int index = item.getItemId();

      // An id of -1 carries no row, so the base class handles it.
      if (index != -1) {
         int type = item.getGroupId();

         switch (type) {
            case STRING_GROUP: {
               if (playlist != null) {
                  AudioItem currentItem = playlist.getItem(index);

                  if (currentItem != null) {
                     currentItem.type.isLiveStream();
                     // Setting the pending item before showDialog matters: onPrepareDialog for id
                     // 3 reads it to start the fetch.
                     pendingItem = currentItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            }
            case RINGTONE_GROUP: {
               if (ringtoneAllowed) {
                  // With system-settings write access the flow goes straight to the storage
                  // permission step; without it the settings screen is opened first, and the same
                  // type and index resume afterwards.
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(1, index);
                  }
                  else {
                     requestWriteSettingsPermission(1, index);
                  }
                  return true;
               }
               break;
            }
            case NOTIFICATION_SOUND_GROUP: {
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(2, index);
                  }
                  else {
                     requestWriteSettingsPermission(2, index);
                  }
                  return true;
               }
               break;
            }
            case ALARM_SOUND_GROUP: {
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(3, index);
                  }
                  else {
                     requestWriteSettingsPermission(3, index);
                  }
                  return true;
               }
               break;
            }
            case SHARE_GROUP: {
               if (shareAllowed) {
                  Intent shareIntent = null;

                  if (playlist != null) {
                     AudioItem shareItem = playlist.getItem(index);

                     if (shareItem != null) {
                        String text = describeNowPlaying(shareItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            }
            case AUTOPLAY_GROUP: {
               if (playlist != null) {
                  final AudioItem pendingTrack = playlist.getItem(index);

                  if (pendingTrack != null && pendingTrack.isDownloadable() && !pendingTrack.type.isLiveStream()) {
                     // Separate request codes keep this PendingIntent and the load one below from
                     // being merged with other PendingIntents that share the same intent.
                     int requestCode = IdGenerator.next();
                     Playlist autoPlaylist = playlist;
                     String title = pendingTrack.title;
         
                     Intent autoPlayIntent =
                        new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null,
                        Radio131296.this, AudioService.class);
                  
                     autoPlayIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                     autoPlayIntent.putExtra(
                        "net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                     if (autoPlaylist != null) {
                        autoPlayIntent.putExtra(
                        "net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", autoPlaylist.id);
                     }
                     autoPlayIntent.putExtra(
                        "net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131296_PlaylistManager.getPlaylistPrefix());

                     if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                     }

                     // Attaches a PendingIntent that reloads the saved playlist file, which lets
                     // the service rebuild the playlist when the download completes.
                     Intent loadIntent =
                        Radio131296_PlaylistManager.createLoadIntent(Radio131296.this, "Radio131296_playlist.json");
                     autoPlayIntent.putExtra(
                        "net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        Radio131296.this, IdGenerator.next(), loadIntent, 0));
         
                     PendingIntent mPendingIntent =
                        PendingIntent.getService(Radio131296.this, requestCode, autoPlayIntent, 0);
         
                     // With a bound cache service the download is requested directly; otherwise a
                     // DOWNLOAD intent carries the uri, the auto-play flag and the PLAY
                     // PendingIntent.
                     if (mPendingIntent != null) {
                        if (cacheService != null) {
                           cacheService.download(pendingTrack.uri, false, true, mPendingIntent);
                        }
                        else {
                           Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
                              pendingTrack.uri);
                           intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY",
                              true);
                           intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                              mPendingIntent);
                           startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }

                     Toast toast = Toast.makeText(Radio131296.this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                     toast.show();
                     return true;
                  }
               }
               break;
            }
            case PRELOAD_GROUP: {
               if (playlist != null) {
                  final AudioItem pendingTrack = playlist.getItem(index);

                  // Only downloadable tracks that are not live streams can be cached ahead of
                  // time.
                  if (pendingTrack != null && pendingTrack.isDownloadable() && !pendingTrack.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.downloadFile(pendingTrack.uri);
                        return true;
                     }

                     Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
                        pendingTrack.uri);
                     intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY",
                        false);
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            case CLEAR_GROUP: {
               if (playlist != null && cacheService != null) {
                  final AudioItem clearItem = playlist.getItem(index);
                  if (clearItem != null) {
                     cacheService.cancelDownload(clearItem.uri);
                     return true;
                  }
               }
               break;
            }
            // 14 and 15 are matched literally and both play the selected row.
            case 14:
            case 15: {
               // play the selected track
               playTrack(index);
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            case PAUSE_GROUP: {
               // Pause and stop act only on this playlist's current track while the service holds
               // this playlist.
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;
            }
            case STOP_GROUP: {
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, Radio131296.this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;
            }
            case STOP_AND_RESET_GROUP: {
               if (audioService != null && playlist != null) {
                  boolean changed = false;

                  // The current track is also stopped; any other row only gets its saved progress
                  // reset to 0, which needs the cache service.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(index), 0);
                     changed = true;
                  }

                  // true is returned only when an adapter exists; otherwise the case falls to the
                  // shared return below.
                  if (changed) {
                     RecyclerView.Adapter paletteAdapter = this.recyclerView.getAdapter();
                     if (paletteAdapter != null) {
                        paletteAdapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            }
            case DELETE_GROUP: {
               if (playlist != null) {
                  AudioItem deletablePendingItem = playlist.getItem(index);
            
                  if (deletablePendingItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(deletablePendingItem.uri);
                        return true;
                     }

                     Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
                        deletablePendingItem.uri);
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            default: {
               return super.onContextItemSelected(item);
            }
         }

         // Cases that break without acting still end here and report the item as handled.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Group ids carried by the context menu items; onContextItemSelected switches on them, and 14
    * and 15 are used there as bare numbers.
    */
   private static final int STRING_GROUP = 6;
   private static final int ALARM_SOUND_GROUP = 3;
   private static final int NOTIFICATION_SOUND_GROUP = 2;
   private static final int RINGTONE_GROUP = 1;
   private static final int SHARE_GROUP = 4;
   private static final int AUTOPLAY_GROUP = 11;
   private static final int PRELOAD_GROUP = 12;
   private static final int CLEAR_GROUP = 13;
   private static final int PAUSE_GROUP = 16;
   private static final int STOP_GROUP = 17;
   private static final int STOP_AND_RESET_GROUP = 18;   
   private static final int DELETE_GROUP = 19;

   private void saveListState() {
      if (layoutManager != null) {
         // -1 from the layout manager, for instance when no row is fully visible, is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               // Playback state and current track are saved only when a playlist exists.
               if (playlist != null) {
                  final String playerStateString = playlist.playbackState.name();
                  editor.putString("playerState", playerStateString);
                  final int currentTrackId = playlist.getCurrentIndex();
                  editor.putInt("currentTrack", currentTrackId);
               }
            
               editor.commit();
            }
         }
      }
   }

   private StatusTask pendingLoader;

   /**
    * Asks the manager to load the playlist file, passing the maximum age through unchanged; the
    * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeInMillis) {         
      Intent intent = new Intent(
         "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.LOAD", null, this, Radio131296_PlaylistManager.class);
      intent.putExtra(
         "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131296_playlist.json");
      intent.putExtra(
         "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
      startService(intent);
   }

   private void reloadPlaylist() {
      final Intent intent = new Intent(
         "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio131296_PlaylistManager.class);
      // The manager is given a new empty playlist with this activity's path, modes and id; the
      // resource array ids passed below are what it expands into tracks.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio131296/radio_playlist_515450_260045_131296";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio131296_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131296_track_files);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131296_track_titles);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131296_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131296_track_types);

      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131296_playlist.json");
      // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
      // not save.
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The indicator runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
      startRefreshAnimation();
   }

   private void savePlaylist() {
      Intent intent = new Intent(
         "net.mivorio.dev260045.app515450.Radio131296.PlaylistManager.action.SAVE", null, this, Radio131296_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131296_playlist.json");
      // The playlist is handed to the manager through its static setter before the service starts,
      // because the SAVE intent carries only the file name.
      Radio131296_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startRefreshAnimation() {
      boolean spinning = false;
      
      // With the menu item present the animation starts now and the flag stays false; otherwise
      // only the flag is set.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      } 
      else {
         // start once the menu item exists
         spinning = true;
      }

      refreshSpinning = spinning;
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cleared here so onCreateOptionsMenu does not restart it.
      refreshSpinning = false;
   }

   private void refreshList() {
      if (recyclerView == null) {
         return;
      }
      
      // The adapter is created once and later only given the new playlist, which keeps the
      // RecyclerView's adapter instance.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131296));   
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         // Scrolls back to the row stored by saveListState, defaulting to 0.
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Auto-play needs both a playlist and a service, so an early call returns and
      // onServiceConnected handles it later.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            final boolean playingPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());

            // A requested track starts only if the service is stopped, or paused on another
            // playlist; the request is dropped either way.
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playingPlaylist)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else if (refreshPending) {
            final boolean playingPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
               (audioService.isPaused() && !playingPlaylist)) {
               playTrack(0);
            }
         }
         else {
            // Nothing was requested, so refreshPending is left as it is.
            return;
         }

         refreshPending = false;
      }
   }

   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder service) {
         // The service reference can come back null, which later steps guard against.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         refreshPlayerUi();

         if (audioService != null && isPlayingPlaylist()) {
            final AudioService.PlaybackState serviceState = audioService.getState();
            switch (serviceState) {
               case Playing:
                  break;
               // A service already paused on this playlist starts the blink at once, since no
               // Paused broadcast will arrive for it.
               case Paused:
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;
               case Stopped:
                  break;
            }
         }

         if (playlist != null) {
            if (audioService != null) {
               final Playlist servicePlaylist =
                  audioService.getPlaylist();

               // A service with no or an empty playlist gets this one; a service holding the same
               // list is kept, and its object is adopted here and in the adapter so both share one
               // playlist.
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // Unlike refreshList, the requested track plays here without checking whether the
               // service is busy.
               if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  refreshPending = false;
                  return;
               }
               else if (refreshPending) {
                  playTrack(0);
               }

               refreshPending = false;
            }
         }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName component) {
         // Only the flag is cleared; audioService still points at the old service object.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // Selects the shared cache data file and preloads this activity's own one before the sync
         // pass reads entries.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preload("Radio131296_cache.dat");
         // Each connection starts a new sync pass and replaces the previous task reference.
         syncTask = new CacheSyncTask();
         syncTask.activity = Radio131296.this;
         syncTask.execute();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName component) {
         cacheBound = false;
         pendingLoader = null;
      }
   };
   
   /**
    * Null until the connection callback runs, and set back to null in onDestroy.
    */
   private AudioService audioService;
}
