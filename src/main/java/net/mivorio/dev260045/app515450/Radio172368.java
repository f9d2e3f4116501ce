/*
 * Android screen that lists a radio playlist and drives its playback through a bound AudioService,
 * with play, pause and stop buttons, a time field and a title field. onCreate either builds the
 * playlist from resource arrays at once or asks Radio172368_PlaylistManager to load or expand it.
 * The manager's results reach this screen as local broadcasts, and the playlist itself arrives
 * through the manager's static current-playlist slot. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes those steps. Playback
 * state is shared by handing the service the same Playlist object, and isPlayingThisPlaylist gates
 * most UI updates.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of the PlaylistAdapter; setupAdapter passes this activity to the adapter constructor
 * three times for those roles.
 */
public class Radio172368 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Starts at -1, meaning not yet resolved; onCreate looks it up once through AppLabels, and the
     * share actions use it to build the fallback text when a track gives no text of its own.
     */
    int appLabelId = -1;

    /**
     * Written only by onToolbarSwatchReady, which also paints the music controls' background with
     * it.
     */
    private int toolbarColor;
    /**
     * Replaced in every onStart with the value read from PodcastPreferences, so this initial
     * STREAM lasts only until the first start.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; bindRequested
     * covers the gap between calling bindService and the connection arriving, so onStart does not
     * bind a second time while a bind is pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection this listener takes the service, refreshes the controls, then reconciles
     * playlists in a fixed order: an empty service gets this screen's playlist, while a service
     * already holding the same playlist gives its own instance back so both sides share one
     * current index and state. Pending auto-play is honoured last, once both playlists agree.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The service reference is read out of the binder's serviceRef; the checks below test
            // audioService for null rather than assume this lookup succeeded.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist reconciliation so the title, time and buttons show whatever
            // the service was already playing when the screen returns.
            refreshPlaybackUi();

            // A service that is paused on this playlist makes the time text blink, the same signal
            // the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no playlist yet, for example while the playlist manager is still loading, there
            // is nothing to reconcile; the PLAYLIST_LOADED handler does the hand-over later
            // through syncServicePlaylist.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // (Re)set the audio service's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // Possibly update our playlist with one obtained from the service.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later index changes made by the
                    // service are seen directly here without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the same instance, otherwise the rows would keep
                    // drawing the stale object's state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // An explicit AutoPlayTrack index from the launching intent wins over playFirstTrack;
            // both are cleared afterwards so a reconnect after onStop and onStart does not restart
            // playback.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else {
                if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value and is set to null
        // only in onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private StatusTask audioLoader;
    /**
     * Each connection configures the cache service and starts a fresh CacheSyncTask, replacing the
     * field; onStop cancels whichever task is current before unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio172368_cache.dat");
            // The task reads the activity's fields through this back-reference instead of taking
            // copies, so it sees the playlist and services as they are while it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio172368.this;
            cacheSyncTask.execute();
        }

        // cacheService itself keeps its last value here; only the bound flag and audioLoader are
        // cleared.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioLoader = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until it is built from resources in onCreate or delivered by PlaylistManagerReceiver;
     * it may later be swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded; such playlists are loaded
     * and expanded by the playlist manager and saved back in onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it to false; onServiceConnected and setupAdapter each consume it, so the first
     * of them to act plays track 0 and clears it.
     */
    private boolean playFirstTrack;

    /**
     * Kept so showToast can reuse one toast, making a new message replace the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarColor derives the icon colour from the toolbar theme or the
     * palette swatch.
     */
    private int iconColor = 0xdfffffff;
    private int titleColor = 0xdfffffff;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time field between visible and invisible; stopBlinking forces it back to
     * VISIBLE because the timer may stop on an invisible tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The three receivers below are non-null exactly while registered: onStart registers any that
     * are null and onStop unregisters and nulls them, so each registration has one matching
     * removal.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu entries appear and which menu groups act; none of them
     * is reassigned in this class, so only their initial values apply.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean showShareAction = true;

    /**
     * The track info fields below are written to the saved-instance bundle and read back in
     * onCreate, so the info dialog and a fetch in progress survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Volatile because it may be read from a task callback thread as well as the UI thread;
     * isNotLastBad7Html compares each live-stream address against it before fetching a status
     * report.
     */
    volatile String lastBad7Html;
    /**
     * The running metadata fetch, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy, and showTrackInfo clears it on completion.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Built in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Set when a non-configuration instance is retained, cleared in onPause().
     */
    private boolean retainingInstance;

    /**
     * The ringtone action waiting for a permission.
     */
    private int permissionRequestCode = -1;

    /**
     * The track index waiting for a permission.
     */
    private int permissionTrackIndex = -1;

    /**
     * The track to play once the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * The text shown in the track title field.
     */
    private String statusText;

    /**
     * Null until the menu is created and whenever the refresh item was removed, which is why the
     * animation helpers check it first.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Starts at -1 and is filled from the default display in onCreate.
     */
    private int rotation = -1;

    /**
     * Created with the thread that constructs the activity, so posting to it moves task callbacks
     * back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the loop ends by itself on pause or stop; refreshPlaybackUi restarts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time field shows 0:00
                    // instead of a formatted value.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // When onStop has released the seek bar only the time text is updated, and the
                    // next tick is scheduled on the time view instead.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(formatTime(currentPosition));
                    } else {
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
     * Delegates to TimeFormatter so the progress loop, refreshPlaybackUi and the position
     * broadcast all render time identically.
     */
    static String formatTime(final int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172368_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, reads the
     * auto-play extra, then obtains the playlist by one of three routes before loading the ad,
     * reading the rotation and colouring the controls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172368_activity_title);

        // The stub is swapped to the radio controls layout; with NO_ID as inflated id the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are empty this early, so each is looked up and given this activity as
        // listener; a missing button is simply skipped.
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

        // Create the recyclerview.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the view itself, so it can skip a
        // full layout pass on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean showTrackInfo = false;

        // showTrackInfo becomes true when the dialog was showing or a fetch was under way, because
        // only then is an item saved; that flag later shortens the playlist's max age.
        if (savedInstanceState != null) {
            // Restore showing track info and associated variables.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title field is restored only when text was saved, keeping the layout's own text
            // otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if music should auto-play.
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no track should start automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // Three routes: not loading and expandable starts an asynchronous load; not loading and
        // not expandable builds the playlist from resources at once; loading already in progress
        // waits for the manager's broadcast.
        if (!Radio172368_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio172368_track_types, R.array.Radio172368_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With the track info dialog being restored, a max age of 0 is passed instead of
                // 24 hours, which is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                long maxAge = (showTrackInfo || showingTrackInfo) ? 0L : 86400000L; // 24 hours
                startLoadService(maxAge);
            } else {
                // Built from four parallel resource arrays with automatic expansion, the current
                // shuffle mode and repeat off; expandPlaylist uses the same path and id, so both
                // routes produce playlists with the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio172368/radio_playlist_515450_260045_172368";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio172368_track_files,
                        R.array.Radio172368_track_titles,
                        R.array.Radio172368_track_descriptions,
                        R.array.Radio172368_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is read from resources; on recreation the
            // bundle has already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio172368_track_types, R.array.Radio172368_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the refresh animation for an expansion still running; if the menu does not
            // exist yet the request is deferred through startProgressWhenReady.
            if (Radio172368_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set Activity to send all volume controls to music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad.
        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, placeholder);

        // Determine current orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is only read when a default display is returned, leaving -1 otherwise.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon colour from the toolbar theme; the palette
        // callback may recolour later.
        applyToolbarColor(-1);
    }

    /**
     * The body is empty and super is not called, so any inherited handling of the user leaving the
     * screen is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list index goes to
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the playlist if there is one, otherwise from the bound service,
     * otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then may start playback.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio172368));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore list index.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The index saved by saveListIndex is restored here, defaulting to 0 on the first run.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback of a track if we're supposed to.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on a different playlist;
            // for example with autoPlayTrack 2 and the service paused on this same playlist,
            // nothing starts and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playListMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play and without playFirstTrack there is nothing to
                // start.
                if (!playFirstTrack) {
                    return;
                }
                boolean playListMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatch)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    // Stops the refresh animation of the refresh action.
    void stopRefreshAnimation() {
        // Clearing startProgressWhenReady stops a later onCreateOptionsMenu from restarting an
        // animation that has already finished.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Starts the refresh animation, or defers it until the refresh action exists.
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is what shows the animation; a missing item
        // turns the request into a deferred flag.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index, all committed synchronously; onPause calls it, and so does the refresh action before
     * expanding.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // Save the current list index to restore it on the next run.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, such as an empty list, and is
            // stored as 0 so the restore scroll stays valid.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Record player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the player type, binds both services, registers the receivers that are not yet
     * registered, then refreshes the controls; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // With bindService the action and player-type extra reach the service's onBind, not
            // onStartCommand.
            Intent startIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it turns true once the bind is
            // accepted, before the connection; onStop therefore unbinds even if the connection
            // never arrived.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track-change and
        // error actions through the local broadcast manager, which delivers only within this
        // process.
        if (audioServiceReceiver == null) {
            // Set up audio receiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up ringtone setter receiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up playlist manager receiver.
            IntentFilter intentFilter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date when the service connection survived from an earlier
        // start.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause and clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, cancels the sync task, unbinds both services, unregisters all
     * three receivers, releases view references and stops blinking, progress polling and the
     * refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // are not started together.
        if (playlistExpandable && !Radio172368_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding when only bindRequested is set is still correct, because bindService was
        // already called for that connection.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view and seek bar forces the next lookups to search again;
        // refreshPlaybackUi sets the title only when trackTitleView is null, so this also makes
        // the title reload on return.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        stopRefreshAnimation();
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
     * with a 24-hour max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio172368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load playlist and check it for expired files.
                startLoadService(86400000L);
            }
        }
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to load the named playlist file with the given max age in
     * milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the result and
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void startLoadService(final long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.action.LOAD", null,
                this, Radio172368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172368_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the playlist to the playlist manager and asks it to save it.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist rather than the
        // intent, so it must be set before startService is called.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.action.SAVE", null,
                this, Radio172368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172368_playlist.json");
        Radio172368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The intent is built on the application context, and the seed playlist handed to the
        // manager uses the same path and id as onCreate's resource build.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio172368_PlaylistManager.class);
        // The manager receives a seed playlist with modes set here plus the four resource ids, and
        // SAVE_AFTER_EXPANDING asks it to save once expansion completes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio172368/radio_playlist_515450_260045_172368";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio172368_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio172368_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio172368_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio172368_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio172368_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172368_playlist.json");
        // Expanding saves as well, which is why the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Writes the track info state, the refresh flags, the expandable flag and the title text so
     * onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBad7Html);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system settings screen; if the
     * permission is now granted the pending ringtone action moves on to the storage permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the pending actions and map to ringtone types 1, 2 and 4, as in
     * requestStoragePermission; a result of 0 means granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, hence the length
                // check before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action and track are cleared on every path, including the default, so a
        // stale action cannot be replayed later.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog; as managed
     * dialogs they are created once and passed through onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                            // reopened after recreation.
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item;
                // removeDialog discards the managed dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * For dialog 2 fills the info fields; for dialog 3 starts the metadata fetch, so the fetch
     * begins each time the progress dialog is prepared, including when it is restored after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        // A null or empty title falls back to the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    // Additional fields (only shown if they have data):

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text together or hides
                    // all three with GONE; an empty string counts as missing, and setTrackInfo
                    // sets artist, album and year to empty strings.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast Report
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Fix up the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 after a fresh fetch and the saved value after
                            // recreation.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // With no item to look up, a runnable is posted to the handler instead of starting
                // a task.
                if (trackInfoItem != null) {
                    final AudioItem itemFinal = trackInfoItem;
                    // Live streams get a status report fetched from their address; other items
                    // have their file metadata read.
                    if (itemFinal.type.isLiveStream()) {
                        // An address equal to lastBad7Html is not fetched again, and the dialog
                        // opens with TrackInfo2.empty(), which makes setTrackInfo show the item
                        // title with an empty report.
                        if (isNotLastBad7Html(itemFinal.uri)) {
                            // Fetch the stream's status report.
                            trackInfoItem = itemFinal;

                            // The callback gets this activity and the item, and the task is stored
                            // in trackInfoTask so cancelling the dialog can stop it.
                            MetadataTask.ResultListener callback = new Radio172368$15(this, itemFinal);

                            MetadataTask artworkTask = new MetadataTask(callback);
                            trackInfoTask = artworkTask;
                            artworkTask.execute(new String[]{itemFinal.uri});
                        } else {
                            // A previous fetch of this address failed, so show what we have.
                            showTrackInfo(itemFinal, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = itemFinal;
                        TrackInfoCallback metaCallback = new Radio172368$16(this, itemFinal);

                        // Assets are opened from the APK and read through a file descriptor; other
                        // items go to StreamInfoTask with their address.
                        if (itemFinal.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metaCallback);
                            trackInfoTask = assetTask;
                            // Get the asset and extract metadata.
                            try {
                                String filename = itemFinal.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String pathStr;
                                // A null or empty folder uses the file name alone; otherwise
                                // folder audio and file a.mp3 give audio/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    pathStr = audioFolder + "/" + filename;
                                } else {
                                    pathStr = filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathStr)});
                            } catch (IOException e) {
                                // When the asset cannot be opened the task state is cleared and a
                                // runnable is posted to the handler, which keeps the follow-up on
                                // the UI thread.
                                e.printStackTrace();
                                // Failed to get metadata.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio172368$17(this, itemFinal));
                                }
                            }
                        } else {
                            // Non-asset items are handed to StreamInfoTask by their address.
                            StreamInfoTask metaTask = new StreamInfoTask(metaCallback);
                            trackInfoTask = metaTask;
                            metaTask.execute(new String[]{itemFinal.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio172368$18(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds the share action only when showShareAction is set and keeps the refresh item only when
     * needRefreshAction is set; a deferred refresh animation starts here because refreshItem now
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cleared along with the removed item so the animation helpers treat it as
        // absent.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set handled to false fall through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving the list position before expanding lets setupAdapter scroll back to it once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds share text from the service's now-playing text, adding the address of a
            // remote current item; with a title Song and a remote address the text is the
            // listening-to phrase for Song, a space, then the address.
            case R.id.share: {
                String text = "";
                // The no-track placeholder is not shared as a title, and an empty result falls
                // back to the app label below.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item supplies the text
                    // through getShareText.
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries update the mode and leave handled false, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping goes through the service's own stop action, sent with startService to the
            // service's class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Negative indices, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index travels as the item id and the action as the group id, and
     * onContextItemSelected decodes both; only valid indices get entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, as checked by
            // hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the item id as track index: 6 shows info, 1 to 3 set sounds, 4
     * shares, and 11 to 19 are download and playback actions.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item id -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog for
                    // that dialog reads it to start the fetch.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound actions first need permission to write system settings and then storage
            // permission; the pending action and track wait in fields across the settings screen
            // and the permission prompt.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            // Sharing one track uses getShareText, with the app label as fallback, and reports a
            // missing item or playlist with a toast.
            case 4:
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = getShareText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and then play: a PendingIntent that plays this track is passed to the cache
            // service, together with a nested intent that reloads the playlist file.
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // IdGenerator gives each PendingIntent a new request code, so separate
                        // downloads do not share one PendingIntent, since Android reuses a
                        // PendingIntent for the same code and equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio172368_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio172368_PlaylistManager.createLoadIntent(this,
                                "Radio172368_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent the download is not started at all and an
                        // error toast is shown.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the autoplay extras.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without playing, limited to downloadable items that are not live streams.
            case 12:
                // Download.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group falls through to the
            // final return.
            case 13:
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pausing acts only when the service plays this playlist and the chosen row is its
            // current track.
            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // For the current track, playback stops and the saved progress resets to 0; for any
            // other track only the progress resets, which needs the cache service; either change
            // redraws the list.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Groups 5 to 10 and above 19 go to the superclass; group 0, for example, falls
            // through and returns true without it.
            default:
                if (groupId > 4 && groupId < 11 || groupId > 19) {
                    return super.onContextItemSelected(menuItem);
                }
                break;
        }
        // Groups 1 to 4 whose feature flag is off also end here and report the item as handled.
        return true;
    }

    // Private class for receiving audio broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is not playing this playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                // Handle playback state change.
                String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                // Preparing shows the title and Pause and resets the time; Stopped resets
                // progress; Playing refreshes from the service; Paused shows Play and blinks the
                // time.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position moves the seek bar when one is held and always updates the time
                // text.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(formatTime(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(newPosition));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no-track text; while the service is
                // stopped and the field shows other text, the title is set to empty instead.
                String title = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // Don't update the field if an error message is displayed.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Track changes get no handling here; error broadcasts show their message in the
                // title field when one is given.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Update the text in the current time field.
     */
    private void setTimeText(final String s) {
        // The time view is looked up lazily because onStop keeps it while other views are
        // released.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Update the text in the "Track Title" field.
     */
    private void setTrackTitle(final String s) {
        // statusText keeps what the field shows so onSaveInstanceState can store it and the
        // receivers can compare against the no-track text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Starts the blink timer that toggles the time field's visibility.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been found, since restoring its visibility needs the
     * view.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop released it, then puts bar and time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refresh the track title, time and play/pause buttons from the audio service
     * when it is playing this playlist.
     */
    private void refreshPlaybackUi() {
        // Acts only when the bound service is playing this playlist; other playlists leave the
        // controls unchanged.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is reloaded only when trackTitleView is null, which onStop and
                // playTrack arrange on purpose.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String answer;
                if (currentPosition != -1) {
                    answer = TimeFormatter.format(currentPosition);
                } else {
                    answer = "0:00";
                }
                setTimeText(answer);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks first keeps a single progress loop running
                        // even when this method is called repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts playback of the track at the given position.
     */
    private void playTrack(final int index) {
        // Sets the playlist's current index, reads the item through the adapter, hands the
        // playlist to the service and sends a play intent with the index; nothing is sent without
        // both an item and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter's item at the index decides whether playback can start at all.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Tell refreshPlaybackUi to load the current track.
            trackTitleView = null;
            // When the service is not bound, the play intent is reused for binding, and
            // onServiceConnected refreshes the controls once connected.
            if (audioServiceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the icon and title colors of the music controls. -1 takes the icon color from the
     * toolbar theme.
     */
    private void applyToolbarColor(final int color) {
        // -1 takes the icon colour from the toolbar theme; a theme id of 0 means the attribute was
        // not found and the previous icon colour stays.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            iconColor = color;
        }

        // Compute title color.
        titleColor = iconColor;
        // The title colour is the icon colour tinted through the themed context when the toolbar
        // theme resolves.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            titleColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // Recolor the media buttons.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        // Play, pause, stop, title and time all receive the icon colour, the buttons through an
        // SRC_IN colour filter.
        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the track title color.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        // Change the time text color.
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(iconColor);
        }

        // Recolor the stop button.
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A dominant colour of -1 leaves the background alone; the actual colour goes to
     * applyToolbarColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int dominantColor, final int actualColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(actualColor);
    }

    /**
     * Background pass that aligns each playlist item's cache record with the cached files on disk
     * and with what the service is playing, then asks the UI thread to redraw when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection right after construction and before execute.
         */
        Radio172368 activity;

        /**
         * Brings the cache states of the playlist's items in line with the cached files and
         * the audio service.
         * @return True when the list should be redrawn.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Works on the activity's current playlist object and reads the cache and download
            // permissions once per run.
            boolean needRefresh = false;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                final boolean cacheEnabled = NetworkState.isCacheAllowed();
                final boolean alwaysDownload = NetworkState.isDownloadAllowed();

                AudioService player = activity.audioService;
                if (player != null) {
                    boolean isPlayingThisPlaylist = list.isSamePlaylist(player.getPlaylist());
                    // When the service plays another playlist the current item is compared against
                    // AudioItem.empty(), so no row counts as the playing one.
                    AudioItem playingItem = isPlayingThisPlaylist
                            ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentItem = list.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean isCurrentAudioItem = currentItem.isSameAs(playingItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A pinned item whose file is missing, or whose caching is
                                // disabled, is unpinned; a DOWNLOADED unpinned item is pinned if
                                // its file exists and reset to NONE otherwise.
                                if (item.pinned) {
                                    // Unpin when the pinned item's cache file is missing.
                                    if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // With downloads allowed, queued items start downloading unless
                                // they cannot be downloaded or are live streams.
                                if (alwaysDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items that aren't live streams.
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(currentItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentAudioItem)) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other player state skips it
                            // without requesting a redraw.
                            if (isPlayingThisPlaylist && isCurrentAudioItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and file checks run, and no
                    // playback status is touched.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentItem = list.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // The boolean result decides whether onPostExecute redraws the list.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(final Boolean needRefresh) {
            // Runs on the UI thread and redraws only when the task was not cancelled and a record
            // changed.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A null or empty name, or no bound cache service, counts as no file; otherwise the service's
     * cache path for the name is checked on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Pause shows only when the service is playing this playlist; for example, playback of another
     * playlist leaves Play visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Display the Play or Pause button.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check if the indicated web page is not the last one that had
     * metadata fetch failure.
     * @param url The web address to check.
     * @return Whether the page should still be tried.
     */
    private boolean isNotLastBad7Html(final String url) {
        // A null address returns false, so it is treated like the last failed address and not
        // fetched.
        boolean isGoodUrl = url != null && !url.equals(lastBad7Html);
        return isGoodUrl;
    }

    /**
     * Builds the listening-to text: the title with known details in parentheses, plus the address
     * for remote items, or the bare address when there is no title.
     */
    private String getShareText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with commas in artist, album, year order: title T with artist
                // A and year Y gives T (A, Y), and year Y alone gives T (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append a space and their address, giving for example T (A, Y)
                // followed by the address.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening-to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending action and track, asks for storage permission if it is not granted, and
     * otherwise sets the sound at once; actions 1, 2 and 3 map to ringtone types 1, 2 and 4.
     */
    private void requestStoragePermission(final int action, final int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;
        // A result other than 0 means the permission is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests a rationale, the request is made only after the user accepts
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the pending action, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio172368.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                    return;
                                }
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The action doubles as the request code, so the result handler knows which sound to
            // set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            return;
        }
        switch (action) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Pending values are cleared once the action has run, so later results find nothing to
        // replay.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on acceptance, opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettings(final int action, final int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one drops the pending action.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which value; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * May be called from a task callback, so the task state is cleared at once and the dialog work
     * is posted to the handler to run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info fields are set and dialog 2
                    // is shown with its scroll position reset to 0.
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2, taking the title and description
     * from the item and the report from the fetched info.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        String shoutcastReport;
        // TrackInfo2.empty() is detected by reference, so only that instance produces the
        // title-only branch.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is placed below the item title with a blank line between, so Station
            // and Song become Station, an empty line, then Song.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The report lists online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line; any non-zero status counts
            // as online.
            shoutcastReport = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastReport = "";
        }
        trackInfoShoutcast = shoutcastReport;
        // Artist, album and year are reset to empty on every call, so values left from an earlier
        // track never show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Persisted with commit, so the write finishes before the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter and the playlist through its field; the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(final String message) {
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

    /**
     * Checks for mounted external storage, a playlist, a valid index, a track that is not a live
     * stream and, for type 1, telephony; then passes the item, the playlist folder and the type to
     * SetRingtoneService, showing a toast on each failure.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps types 1, 2 and 4 to their names; callers pass only those three values, and any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * From API 23 the permission to write system settings is checked at run time; earlier versions
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as telephony present, and phone type 0 is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // Hands the given playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist; when the service already holds a
        // playlist, its current track and state are carried over before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches this screen's playlist, the new playlist is
                // handed over without recomputing the index.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is not the same playlist as the new one is left in
                    // place and the method returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is found in the new playlist by item, then
                    // by address, and -1 means not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new playlist reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist; previous and next go to
     * the service when it plays this playlist and otherwise only move the local selection and
     * redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    // Select the previous track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    // Select the next track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
            // playlist it acts as OFF, so the first tap chooses ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * These action strings make up onStart's filter, so only broadcasts carrying exactly these
         * actions reach this receiver.
         */
        static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_ERROR = "net.mivorio.dev260045.app515450.Radio172368.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service check is taken before the swap and also counts a service with no
            // playlist; the new playlist gets repeat OFF and the current shuffle mode, is synced,
            // shown, saved back and, if flagged, handed to the service.
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio172368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // Saving right after loading writes the playlist back with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption steps as a load but without saving, since the expansion was
                // requested with saving after expanding; the refresh animation stops even when no
                // playlist arrived.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio172368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the refresh animation.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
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

}
