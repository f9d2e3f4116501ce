/*
 * Drives a radio-style audio screen: a RecyclerView playlist whose playback runs in a bound
 * AudioService, which is commanded through start-service intents and reports back through local
 * broadcasts to AudioServiceReceiver. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by Radio131289_PlaylistManager, whose results
 * reach PlaylistManagerReceiver and are matched against the service's copy. A bound
 * AudioCacheService is brought in line with the playlist by CacheSyncTask. Context menu actions
 * run the track info dialogs (3, then 2) or a write-settings-then-storage permission chain that
 * ends in SetRingtoneService. onStart binds and registers everything, and onStop releases it.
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
 * Radio131289 (audio player)
 */
public class Radio131289 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean trackInfoEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Last non -1 background color passed to onToolbarSwatchReady; it is painted onto the
     * music_controls footer so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Text most recently given to setTrackTitle, kept even when no title view exists. It is saved
     * under "StatusText", and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy.
     * onStop unbinds but keeps the reference, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop; the null check in onStart is what
     * keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache connection, is set again in
     * onServiceConnected, and is cleared on unbind or disconnect; onStop unbinds only while it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a background pass
     * never outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog, filled on every show by
     * onPrepareDialog, and read by onSaveInstanceState for the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. It is restored by a posted scrollTo
     * when the description is shown and reset to 0 whenever showTrackInfo builds new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. A null or empty value hides the matching heading, divider line and
     * text view; the title falls back to the track_has_no_title string instead.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. It is saved as
     * "GettingTrackInfo", which makes a recreated activity treat track info as being restored, and
     * it is cleared by showTrackInfo, by cancelling dialog 3 and on asset open failure.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, which may be a MetadataTask, AssetInfoTask or StreamInfoTask; it is
     * cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value skips the metadata
     * fetch and shows empty info. Being volatile, a write from any thread is seen by the next
     * read; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that goes through
     * Radio131289_PlaylistManager; it drives the load in onCreate and onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. setupPlaylistView and
     * onServiceConnected each consume it, whichever first finds both available.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu; null whenever the menu was not built yet or the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and once it has been applied to a real item it goes back to false.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action at all; true for expandable playlists and
     * saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is meant to be visible. OK and cancel clear it, and it is saved so a
     * recreated activity knows track info was up.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. onServiceConnected swaps it for the service's own instance
     * when they are the same playlist, and PlaylistManagerReceiver replaces it with the manager's
     * result.
     */
    private Playlist playlist;

    private StatusTask statusRefresher;

    /**
     * Seek bar updated from position broadcasts and by progressUpdater. It is only looked up in
     * the Stopped branch, and it is nulled in onStop.
     */
    private SeekBar progressBar;

    /**
     * Looked up lazily by setTimeText; it is also the view the blink timer hides and shows and the
     * view that progressUpdater callbacks are posted to and removed from.
     */
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved. It is filled from AppLabels.getLabelId and later passed to
     * AppLabels.getLabel for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Request code 1, 2 or 3 kept while the user answers a permission dialog or visits the
     * write-settings screen; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the pending request (ensureStoragePermission stores its
     * position argument here); -1 means nothing pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only swaps its text before each show.
     */
    private Toast toast = null;

    /**
     * Color applied to the play, pause and stop icons and the title and time text.
     * applyToolbarColor replaces this start value whenever a text color is passed in or the
     * toolbar theme resolves.
     */
    private int tintSource = -536870913;
    /**
     * Themed variant of tintSource produced by ThemeUtils.getTintedColor, or tintSource itself
     * when the toolbar theme attribute does not resolve.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is set only in onServiceConnected; serviceBinding marks a bindService call
     * still waiting for it. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu: each one gates both adding its entry and acting on
     * it. The ringtone entry additionally needs isPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Chooses between showing share as an always-visible toolbar action and removing it from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none. It is consumed once, by
     * setupPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink tick started when playback is paused and stopped on Playing, Preparing,
            // Stopped and in onStop, with the time forced back to visible each time.
            // timeBlinkVisible starts false, so the first tick hides the time and the second shows
            // it.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // Called by the superclass when it sets up the screen; audio_main holds the music_controls
        // stub, the recycler and the content layout used below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131289_activity_title);

        // Swaps the stub for the radio_controls layout. With the inflated id set to NO_ID, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            if (vs.inflate() == null) {
                // Inflation failed - hide the view stub
                vs.setVisibility(View.GONE);
            }
        }
        // Get control buttons
        if (playButton == null) {
            // Buttons are looked up only while unset, since updatePlayPauseButtons may already
            // have cached them; every click goes to onClick.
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

        // The adapter is not attached here; setupPlaylistView attaches it once a playlist exists.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means the label id has not been resolved yet.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // True when the saved state had dialog 2 showing or a fetch pending. For an expandable
        // playlist it changes the load's max age from 86400000 to 0.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // Keys mirror onSaveInstanceState. A non-null pending item forces restoringTrackInfo
            // to true even if dialog 2 was not showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back right away, before the service reconnects and sends
                // fresh text.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Check if there was a specific track to play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the playlist manager is loading or expanding, the playlist
        // arrives later through the PlaylistManagerReceiver.
        if (Radio131289_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or expansion is already running, so no new request is sent and the playlist
            // arrives later through PlaylistManagerReceiver; on a fresh start the expandable and
            // refresh flags are worked out here, otherwise the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131289_track_types,
                        R.array.Radio131289_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio131289_PlaylistManager.isExpanding(this)) {
                // Shows refresh progress, or defers it until the menu exists, while an expansion
                // is in flight.
                updateRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131289_track_types,
                    R.array.Radio131289_track_files);
            // An expandable playlist is loaded from its save file via the manager and handled when
            // PLAYLIST_LOADED arrives; a playlist that is not expandable is built from the
            // resource arrays right away.
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // Accepts a saved playlist up to 86400000 ms (24 hours) old; while track info
                    // is being restored, 0 is passed instead.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // The path and id match the ones refreshPlaylist gives the manager's template, so
                // both ways of building the playlist describe the same list.
                builder.path = "Radio131289/radio_playlist_515450_260045_131289";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio131289_track_files,
                        R.array.Radio131289_track_titles,
                        R.array.Radio131289_track_descriptions,
                        R.array.Radio131289_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Recorded only when getDefaultDisplay returns a display; otherwise the field keeps
            // -1.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme, since no
        // swatch has arrived yet.
        applyToolbarColor(-1);
    }

    /**
     * Set up the playlist view
     */
    private void setupPlaylistView() {
        // Attaches or refreshes the adapter, restores the list scroll position and, once the
        // service is bound, runs a pending autoplay request. It is called from onCreate for
        // playlists built from resources and from PlaylistManagerReceiver when a loaded or
        // expanded playlist arrives.
        if (playlistView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist so the
        // RecyclerView keeps its adapter.
        if (playlistView.getAdapter() == null) {
            int layoutRes = R.layout.audio_list_row_radio131289;
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutRes);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences outState = getPreferences(Context.MODE_PRIVATE);
        // Reads the activity-private preferences from getPreferences, where savePlaybackState
        // writes "listIndex"; these are a separate store from the file opened by getPrefs.
        if (outState != null) {
            int listIndex = outState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle an incoming request to autoplay a specific track
        if (playlist != null && audioService != null) {
            // Runs only once the service is bound; otherwise both requests stay pending for
            // onServiceConnected to handle.
            boolean playNow = false;

            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack is 2 and the service is paused on another playlist, so
                // playTrack(2) runs; if it is playing anything, nothing is sent. Either way
                // autoPlayTrack returns to -1.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays right away while the service is stopped, or while it's paused on a
                // different playlist. Otherwise current playback is left alone. autoPlayTrack is
                // consumed either way.
                if (audioService.isStopped()) {
                    playNow = true;
                } else {
                    if (audioService.isPaused()) {
                        // If playing a different track from what is
                        // paused, play it now
                        if (!isCurrentPlaylist) {
                            playNow = true;
                        }
                    }
                }
                if (playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // Same rule as above, but it always starts track 0.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playNow = true;
                } else {
                    if (audioService.isPaused()) {
                        // If playing a different track from what is
                        // paused, play it now
                        if (!isCurrentPlaylist) {
                            playNow = true;
                        }
                    }
                }
                if (playNow) {
                    playTrack(0);
                }
            } else {
                // No pending autoplay request
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's saved status. EXPANDED asks for a new
        // expansion, SAVED reloads the save file with the 86400000 ms limit, and any other status
        // leaves the playlist alone.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update player mode setting
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart while the connection is pending does
            // not bind twice. The START action and player type 3 go with the binding intent.
            serviceBinding = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app515450.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the cache service cannot be bound, which leaves
            // cacheBound false and lets the next onStart try again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create intent filter and register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and nulls the field, which lets the next onStart register it again.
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

        // Create intent filter and register receiver for set ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create intent filter and register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until a service reference exists; after a stop and restart the service
        // reference kept from before is used until onServiceConnected runs again.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the list position on every pause lets setupPlaylistView scroll back to it the
        // next time the view is set up.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the current state of the playlist, if necessary
        if (playlistExpandable) {
            // The playlist is not saved while the manager is already saving or expanding, so two
            // writes of the same file are not queued.
            if (!Radio131289_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache status task
        if (cacheSyncTask != null) {
            // Cancelled before the cache service is unbound, so its loop stops at the next
            // isCancelled check instead of calling a service it no longer holds.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // unbindService throws IllegalArgumentException for a connection that was never bound,
            // hence the flags guard this call.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release ringtone service receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Release playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that the next setTrackTitle and Stopped handler look the views up again.
        titleView = null;
        progressBar = null;

        // Stop the time blink and the progress updater; reconnecting in onStart restarts them
        if (blinkTimer != null) {
            // The blink and the once-per-second updater are halted here; onStart and
            // onServiceConnected restart them through updatePlaybackUi and the Paused check.
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh action and clears any progress still waiting to be applied to it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the fetch so its callback does not show a dialog on a finished activity, then
        // drops the service reference that onStop left in place.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We'll get this result if permission to write settings was requested
        // and we returned to our activity
        if (requestCode == 50) {
            // 50 is the request code requestWriteSettingsPermission gives the write-settings
            // screen. When the user returns with the permission granted, the remembered request
            // carries on to the storage check; otherwise it is forgotten.
            if (canWriteSettings()) {
                // The user granted permission
                if (pendingRequestCode != -1
                        && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                // The user did not grant permission
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its own icon; otherwise the item is
        // removed so it never lands in the overflow menu.
        if (showShareAction) {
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

        if (refreshNeeded) {
            // The reference lets updateRefreshMenu and hideRefreshProgress expand and collapse the
            // action view later; progress requested before the menu existed is applied here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenu();
            }
        } else {
            // If the action menu item for Refresh is not available, remove
            // it. This prevents it from being put on the "action overflow" menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        // Stays true unless a case clears it; only items left unhandled are offered to the
        // superclass.
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                    // The list position is stored before the playlist is replaced so the new
                    // adapter can scroll back to it.
                    savePlaybackState();
                    refreshPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                // Share text is built from what the service holds if it has a track, otherwise
                // from the playlist's current item, and otherwise from the app label. A title
                // equal to the no_track string is left out; a remote item also contributes its uri
                // after a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            break;

            case R.id.repeat_mode_off:
                // Turn off repeat
                if (playlist != null) {
                    // Each repeat item needs a playlist; without one, isHandled goes false so the
                    // superclass sees the item.
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat the current track
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat the playlist
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    isHandled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Play sequentially; the superclass also gets the item
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle the current playlist; the superclass also gets the item
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                isHandled = false;
                break;

            case R.id.stop:
                // Nothing happens while the service is not bound; the stop request goes to the
                // service through startService with the service's own stop action.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.goto_current_track:
                // This screen shows a toast here for every press of this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            // If we didn't handle it, let the superclass try.
            if (!super.onOptionsItemSelected(item)) {
                // If no superclass successfully handled it, give up
                return false;
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Create track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; the reference is
                // kept so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later state save does not record
                        // the dialog as showing.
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

            case 3:
                // Indeterminate because the fetch reports no progress; onPrepareDialog starts the
                // fetch every time this dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and its item and removes the dialog, so the
                        // next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                break;
        }

        if (dialog == null) {
            // Any id this activity does not build is left to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the five sections each time the dialog is shown. Every section whose text is
            // null or empty has its heading, line and text hidden, so an entry with only a title
            // shows just the title block.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new text is not laid out yet; a
                        // scrollTo made right now would have no content to move to.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Show the progress dialog and start the track info task
            final AudioItem item = pendingTrackItem;
            // The fetch depends on the item: a live stream uses MetadataTask unless its uri equals
            // lastBadHtml, in which case empty info is shown at once; an asset is read through
            // AssetInfoTask; any other item goes to StreamInfoTask.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Radio131289$15 is built with this activity and the item and serves as
                        // the task's result listener.
                        MetadataTask.ResultListener callback = new Radio131289$15(this, item);
                        MetadataTask artworkTask = new MetadataTask(callback);
                        metadataTask = artworkTask;
                        artworkTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Radio131289$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped before the fallback is posted, so nothing waits on a task
                            // that never started.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Shows the item's own title and description
                                handler.post(new Radio131289$17(this, item));
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Remove the progress dialog
                if (handler != null) {
                    // With no pending item there is nothing to fetch. The removal is posted, so it
                    // runs after the current showDialog call has returned.
                    handler.post(new Radio131289$18(this));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether this activity's parent is reachable, passing the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads content into the same contentAdLayout that onCreate filled.
        super.onDelayedAdLoad();
        // Show the ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Make the view background match the Toolbar's background
        if (backgroundColor != -1) {
            // -1 means the swatch had no background color, in which case the footer keeps its
            // current one.
            toolbarColor = backgroundColor;
            // Set the background color of the footer
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The text color from the swatch overrides the themed color for the control icons.
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // Determine the actual color needed for the icons
        if (toolbarTextColor == -1) {
            // For -1 the color comes from the toolbar theme's text color. If the attribute does
            // not resolve (id 0), tintSource keeps its previous value.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                tintSource = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            // The color was specified as an override
            tintSource = toolbarTextColor;
        }

        // Start from the source color
        tintColor = tintSource;

        // tintColor is derived from tintSource through the same toolbar theme, or stays equal to
        // it when the theme does not resolve.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            tintColor = ThemeUtils.getTintedColor(themeContext, tintSource);
        }

        // Set playback control colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintSource, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintSource, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintSource);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintSource);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintSource, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPhone() {
        // Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a
        // missing TelephonyManager also counts as a phone, which keeps the ringtone entry
        // available.
        boolean retval = true;

        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retval = false;
            }
        }
        return retval;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play request, so the index below
                    // refers to the list the user sees. The index is the playlist's current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlaybackActive is true only with a bound service holding this playlist, so
                // audioService is non-null inside. Otherwise only the local index moves and the
                // list is redrawn, with no request sent to the service.
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Step the playlist back
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Advance the playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle
                Playlist.ShuffleMode newShuffleMode;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode, then
                // the service's mode, then SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                String text;
                // Cycle through repeat modes
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each;
                // with no playlist the current mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, text);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, text);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, text);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef; the later checks handle a null
            // result. The UI is refreshed at once, and the time starts blinking if the service is
            // paused on this playlist.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // See if the service has a playlist.  If not, send ours along.
            // If it has one, match it up to ours and show ours appropriately.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by ours. If both describe the
                // same playlist, ours is swapped for the service's instance so index and state
                // changes are shared, and the adapter follows. A different, non-empty service
                // playlist is left untouched.
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }

                // If we have a track to autoplay, now is the time to do it!
                if (autoPlayTrack >= 0) {
                    // A pending autoplay runs here once both sides exist; it is cleared afterwards
                    // so setupPlaylistView does not play it a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Cache files are set up and a sync pass is started on every connection, so the
            // playlist's cache state is brought in line each time the screen starts.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131289_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131289.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears statusRefresher along with the bound flag.
            statusRefresher = null;
        }
    };

    /**
     * Tell the Playlist Manager Service to load the saved playlist.
     *
     * @param maxAge The maximum age of the save file in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers by broadcast: PLAYLIST_LOADED makes PlaylistManagerReceiver adopt
        // the result, and PLAYLIST_NOT_LOADED makes it call refreshPlaylist.
        Intent loadRequest = new Intent("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.action.LOAD", null,
                this, Radio131289_PlaylistManager.class);
        loadRequest.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131289_playlist.json");
        loadRequest.putExtra(
                "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadRequest);
    }

    /**
     * Tell the Playlist Manager Service to expand the playlist.  The
     * PlaylistManager will post status on its own.
     */
    private void refreshPlaylist() {

        // Uses the application context. Before the EXPAND request goes out, an empty template with
        // the same path, id and modes that onCreate uses is placed in the manager, and the request
        // carries the four resource array ids, the save file name and a request to save
        // afterwards.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131289_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.path = "Radio131289/radio_playlist_515450_260045_131289";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131289_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131289_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131289_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131289_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131289_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131289_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, which calls hideRefreshProgress.
        updateRefreshMenu();
    }

    /**
     * Convenience tool for ensuring the user has granted, or is in
     * the middle of granting, permission to access local storage so
     * we can create ringtone/notification/alarm files.
     *
     * @param requestCode 1 for a ringtone, 2 for a notification sound
     *                    or 3 for an alarm sound.
     * @param position    Playlist position used for determining the asset to be
     *                    used for storing as a ringtone.
     */
    private void ensureStoragePermission(int requestCode, int position) {

        // Remember the request until the user has answered
        pendingRequestCode = requestCode;
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // can all find the request once the user has answered.
        pendingRingtoneType = position;

        // Without storage permission, a rationale dialog is shown when Android asks for one and
        // the request is made on OK; otherwise the request is made at once. Either way the request
        // code (1 to 3) comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We have had a denial.
                // Display popup explaining why you need to access the file;
                // then request permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which still holds the
                                // code stored above.
                                ActivityCompat.requestPermissions(Radio131289.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, dialogClickListener, cancelListener);
            } else {
                // Request permission to write to external storage.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already granted, so the code is mapped to a RingtoneManager type and
            // applied; codes other than 1 to 3 do nothing, and the pending fields are cleared
            // either way.
            int ringtoneType;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    // Nothing to do
                    break;
            }
            // Clear the pending request members now that we have used, or
            // rejected, the values
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Convenience tool for showing a Permission Dialog.
     *
     * @param message       The prompt text to be shown.
     * @param okListener    The listener for the dialog buttons.
     * @param cancelListener    The listener for cancel action.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument;
        // dismissing without a button goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Utility to set the ringtone/notification/alarm sound to the
     * item at the specified position.
     *
     * @param position The playlist position identifying which item should be
     *                 used as a ringtone.
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or
     *                     RingtoneManager.TYPE_ALARM.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, the
        // item not a live stream, and, for the ringtone type only, a phone-capable device. Each
        // failure ends with a toast instead of a service request.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ask the service to set the ringtone
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item, its playlist folder and the type go to SetRingtoneService, whose
                    // result broadcasts reach SetRingtoneReceiver.
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            String name = ringtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the string representing a ringtone type for display in a message.
     *
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or
     *                     RingtoneManager.TYPE_ALARM.
     * @return The string to be used for display.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeStringResId;
        // Within this activity it is called only with the three types that ensureStoragePermission
        // and onRequestPermissionsResult map request codes 1 to 3 onto; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringResId);
    }

    /**
     * Handles clicking an item in the RecyclerView.
     *
     * @param position The position of the item in the adapter.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows the context menu for the clicked item in the RecyclerView.
     *
     * @param menu     The menu that is being populated.
     * @param position The position of the item in the adapter.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id carries the action and its item id carries the playlist position,
        // which is how onContextItemSelected decodes them. For example, position 4 yields info as
        // (6, 4) and share as (4, 4).
        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles context menu item selection from the RecyclerView.
     *
     * @param item     The MenuItem that was selected.
     *
     * @return true if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the playlist position and group ids carry the action, as set up by
        // onCreateItemContextMenu. An id of -1 is not one of ours, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 6 and 1 to 4 match the entries added in onCreateItemContextMenu; groups 11 to 19
        // are handled here as well, and any other group goes to the superclass.
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Showing dialog 3 makes onPrepareDialog start the fetch for the item stored
                    // here.
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        pendingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage, since canWriteSettings
                    // covers the first step; after a visit to the settings screen,
                    // onActivityResult continues with ensureStoragePermission.
                    if (canWriteSettings()) {
                        // Settings are ok - just check storage permission
                        ensureStoragePermission(1, position);
                    } else {
                        // Ask the user to allow changing settings
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // Settings are ok - just check storage permission
                        ensureStoragePermission(2, position);
                    } else {
                        // Ask the user to allow changing settings
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Settings are ok - just check storage permission
                        ensureStoragePermission(3, position);
                    } else {
                        // Ask the user to allow changing settings
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Shares buildNowPlayingText of the chosen row, not of the item being
                        // played.
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String nowPlaying = buildNowPlayingText(currentItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when it is ready
                if (playlist != null) {
                    // Only a downloadable item that is not a live stream is fetched. The play
                    // request is wrapped in a PendingIntent for the cache service to fire when the
                    // download ends.
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras are matched and
                        // reused when their request codes are equal, so each gets a fresh
                        // IdGenerator value to keep separate.
                        int requestCode = IdGenerator.next();
                        Playlist queuedPlaylist = playlist;
                        String title = track.title;
                        Intent serviceIntent = new Intent(
                                "net.mivorio.dev260045.app515450.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (queuedPlaylist != null) {
                            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID",
                                    queuedPlaylist.id);
                        }
                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131289_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        // Lets the AudioService reload the playlist if needed
                        Intent loadIntent =
                                Radio131289_PlaylistManager
                                        .createLoadIntent(this, "Radio131289_playlist.json");
                        // Carries a second PendingIntent that starts the manager's load of the
                        // save file, so the service can rebuild the playlist by itself.
                        serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        // Sent to the AudioService once the download is done
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        // A bound cache service is asked directly. Otherwise it is started with a
                        // DOWNLOAD intent carrying the uri, autoplay on, and the pending play
                        // request.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlay);
                            } else {
                                // Cache service is not running, start it
                                Intent cacheServiceIntent = new Intent(
                                        "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(cacheServiceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    // Same as group 11, but the file is only downloaded, with autoplay off.
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            // Cache service is not running, start it
                            Intent serviceIntent = new Intent(
                                    "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Needs a bound cache service; no service is started for a cancel.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Pause and stop reach the service only when it holds this playlist and the
                    // chosen row is its current track; on any other row the entry does nothing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // When the row is the current track of the service's playlist, playback is stopped
                // and its saved progress reset to 0; otherwise only the progress is reset, which
                // needs the cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletes through the bound cache service, or starts it with a DELETE intent
                    // for the uri.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            // Cache service is not running, start it
                            Intent serviceIntent = new Intent(
                                    "net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // If the groupId didn't match, then let the superclass have a crack
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies the mode to this playlist and to the service's (possibly the same object), then
     * stores it under "PLAYLIST_MODE" in the getPrefs file. commit writes synchronously. Menu
     * callers pass a null message, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its own setter, the local playlist through its field, and
     * the choice is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows nothing for a null or empty message; otherwise the shared Toast is created on first
     * use and then reused with new text.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible (NO_POSITION), and,
     * with a playlist, its playback state name and current index, all in the activity-private
     * preferences setupPlaylistView reads.
     */
    private void savePlaybackState() {
        // Save the current position of the list
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as this screen; it says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlaybackActive() {
        boolean retval = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService
                    .getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this is always true
     * there; from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Stores the request, then asks through a dialog; OK opens the system write-settings screen
     * for this package with request code 50, and cancel or dismiss forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Remember the request until the user has answered
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse(
                                "package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                         pendingRequestCode = -1;
                         pendingRingtoneType = -1;
                         break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, dialogClickListener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission. Each applies the pending position with
        // its matching type only when the first result is a grant; an empty result array applies
        // nothing. The pending fields are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending request members now that we have used, or
        // rejected, the values
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * With the menu item present, its action view is expanded to show progress and nothing stays
     * pending; without it, refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            // Start the progress once the menu item exists
            startProgress = true;
        }
        refreshInProgress = startProgress;
    }

    /**
     * Collapses the action view if it exists and drops any progress still waiting, so a later menu
     * rebuild does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys match the reads in onCreate. The scroll offset is read live from the dialog view
        // only while dialog 2 is showing; otherwise the last stored value is kept in the field but
        // not written.
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Match a newly loaded playlist up with the one held by the audio service
     * and hand it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the field before calling, so playlist and
        // newPlaylist are the same object here. When the service's playlist does not match it yet
        // is the same playlist, the current index is carried over and the service's state copied;
        // when it is a different playlist, the service keeps its own and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still what the service is
                    // playing. Otherwise the playing item is looked up in the new list, by item
                    // first and then by uri; for example, index 3 whose item changed becomes 5
                    // when the playing item now sits at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Look the current item up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The new playlist's index is set only when isValidIndex accepts the result,
                    // so a lookup that found nothing leaves the index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both replace this playlist with the
     * manager's, reset repeat to OFF, carry over the previous shuffle mode, match it against the
     * service and refresh the list; LOADED also saves it and refreshes playback UI. NOT_LOADED
     * starts an expansion, and only an ERROR_EXPANDING error status acts, by hiding the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked before the playlist is replaced: the service receives the new playlist when
            // it had none or held the same one as the old local playlist.
            boolean setCurrentPlaylist = false;

            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    setCurrentPlaylist = true;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // Read while the field still holds the old playlist, so the new one inherits the
                // previous shuffle mode.
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist newPlaylist =
                        Radio131289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();

                    // Save the playlist for future use.
                    savePlaylist();

                    if (setCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Brings back the paused blink, which onStop had stopped, when the service is
                    // paused on this playlist.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            } else if ("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ask the PlaylistManager to refresh the playlist
                refreshPlaylist();
                return;
            } else if ("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null)
                        && (audioService.getPlaylist() == null
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    setCurrentPlaylist = true;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                // No save follows here, since refreshPlaylist sent SAVE_AFTER_EXPANDING with its
                // request; progress is hidden even when no playlist came back.
                Playlist newPlaylist =
                        Radio131289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Compare with what the audioService has, if present
                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    if (setCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;

            } else if ("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;

            } else if ("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status;

                    // valueOf needs the exact enum constant name carried in the STATUS extra.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes; all five actions are ignored unless the bound
     * service holds this playlist. STATE_CHANGED sets buttons, progress and the blink per state
     * and redraws the list, POSITION_CHANGED moves the bar and time, NOW_PLAYING_TEXT_CHANGED sets
     * the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes from the service and the bar and time
                        // restart from 0, so the previous track's position is not shown.
                        if (audioService != null) {
                            // Use the current title while preparing to play
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // This is the only handler that looks the seek bar up again after onStop
                        // cleared it.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already reads the no_track
                        // string, in which case that text stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle playhead position changes
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 and is used both as the bar value and as input
                    // to TimeFormatter.
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Handle now playing text changes
                String songName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is replaced by "" unless the title already reads no_track;
                // for example, stopped with a station name showing turns the title blank.
                if (songName == null || songName.length() == 0) {
                    songName = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // While stopped, suppress the message
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                songName = "";
                            }
                        }
                    }
                }
                setTrackTitle(songName);
                return;
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Show error message
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Acts only while the bound service holds this playlist. The title is fetched only while
     * titleView is null, which is after onStop or playTrack reset it; a position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Restart the automatic progress updating
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any queued updater is removed before a new one is posted, so only one
                        // once-per-second chain runs at a time.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the caller reports playing and this playlist is active;
        // for example, playing on another playlist still shows play.
        boolean displayed = playing;
        if (displayed) {
            displayed = isPlaybackActive();
        }

        ImageButton button;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            if (displayed) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            if (displayed) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        // The index is set before the item lookup, and nothing is sent when the adapter has no
        // item at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Force creation/refresh of title view
                titleView = null;
                // When the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI instead.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the position once and schedules the next tick one second later only
            // while the service is playing, so the chain ends after pause or stop; a position of
            // -1 shows 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // See if we need to repeat
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // See if we need to repeat
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // Stored first so state saving and the Stopped check see the text even when the title view
        // is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily, so a call made before the controls exist simply does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Get the "shuffle mode" associated with the playlist.
     *
     * @return The desired mode the playlist should use.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Takes the mode from the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode retval = null;
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getShuffleMode();
                } else {
                    retval = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return retval;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; it is a separate store
        // from the getPreferences file used for the list position.
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static String eventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // Save the playlist using the PlaylistManager
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131289.PlaylistManager.action.SAVE", null, this,
                Radio131289_PlaylistManager.class);
        // The manager's current playlist is set before the SAVE request starts, so the save writes
        // this activity's playlist object.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131289_playlist.json");

        Radio131289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean cachedFileExists(String file) {
        // False without a cache service or with a null or empty name; otherwise it checks that the
        // file exists at the service's cache path.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachePath(file)).exists();
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts present, then adds a space and
        // the uri for remote items. For example, title "Blue", album "A" and year "1999" with no
        // artist give "Blue (A, 1999)". Without a title, the uri alone is used; the result is
        // always wrapped in the listening_to format.
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (item.isRemote()) {
                    String url = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService; both are accepted and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache records in line with the playlist on a background thread and reports whether
     * anything changed, so onPostExecute redraws the list once instead of per item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131289 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread at the start of the pass; the
            // loops check isCancelled after each item so onStop can end the pass early.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // onlyWifi comes from NetworkState.isCacheAllowed and cacheAll from
                // NetworkState.isDownloadAllowed.
                boolean onlyWifi = NetworkState.isCacheAllowed();
                boolean cacheAll = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // For a different playlist the current track is AudioItem.empty(), so no row
                    // counts as current.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? currentService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item is unpinned unless onlyWifi holds and its file
                                // exists. An unpinned DOWNLOADED item is pinned under the same
                                // test or reset to NONE; for example, with onlyWifi false every
                                // pinned item is unpinned.
                                if (cacheItem.pinned) {
                                    // Unpin when the pinned file is gone
                                    if (!(onlyWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin the file if it is complete, else clear its status
                                    if (onlyWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when cacheAll holds; PLAYING or
                                // STREAMING rows that are not the service's current track are
                                // marked STOPPED.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused, continue skips the
                            // change flag.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no audioService to reference
                    int trackCount = currentPlaylist.size();
                    // Without a service only the pin rules apply; continue skips items that keep
                    // their state, so only real changes set the flag.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin when the pinned file is gone
                                    if (onlyWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Pin the file if it is complete, else clear its status
                                    if (onlyWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and skips the redraw after cancellation or when nothing
            // changed.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending item right away, then posts the dialog work so it runs on the UI
     * thread, since the callbacks may run elsewhere. Empty info, compared by identity with
     * TrackInfo2.empty(), shows just the item title; otherwise the song title follows two line
     * breaks and a status block lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    String shoutcastDescription = "";
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String title;
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + eol + eol
                                    + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcastDescription +=
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + eol;
                        shoutcastDescription +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + eol;
                        shoutcastDescription +=
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol;
                        shoutcastDescription +=
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol;
                        shoutcastDescription +=
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = title;
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are blanked so dialog 2 hides those sections, while
                    // the description comes from the item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
