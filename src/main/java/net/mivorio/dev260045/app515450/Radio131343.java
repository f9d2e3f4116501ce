/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService tracking downloaded copies. onCreate either builds the
 * playlist straight from resource arrays or, when the list can be expanded, asks
 * Radio131343_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds the services and unregisters the receivers. When the player service
 * connects, the activity adopts the service's Playlist if it is the same list, or gives the
 * service its own list if the service holds none. From then on AudioServiceReceiver keeps the
 * title, time and buttons in step. Track context-menu actions fetch track info for a dialog, set a
 * track as a system sound after two permission checks, share it, or manage cached downloads.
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
 * Receives control-button clicks and, because refreshList passes this activity into the
 * PlaylistAdapter, also the adapter's row taps and row context-menu requests.
 */
public class Radio131343 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * named "material" can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    /**
     * One file name ties the load, expand and save requests to the same stored playlist;
     * startPlaylistLoad, expandPlaylist, savePlaylist and the download-then-play menu action all
     * pass it.
     */
    private static final String EXT_FILENAME = "Radio131343_playlist.json";
    /**
     * Managed dialog ids: showDialog with either value reaches onCreateDialog once, and
     * onPrepareDialog on every show, until removeDialog discards the dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It survives recreation through the saved bundle, and the
     * receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef on connection and cleared only in onDestroy, so it can
     * outlive an unbind; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it is already true while the bind is
     * pending; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the playlist; a new one starts on each
     * cache connection, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog displays. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is non-null while the progress dialog waits, and
     * a restored non-null value marks that dialog as needed after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task that is fetching track information, kept so that the progress dialog's cancel and
     * onDestroy can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Marked volatile so that a write from another thread is seen here; isNewTrackInfo compares a
     * stream URI against it, and it is saved in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it controls saving in onStop and the status checks in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready; the connection
     * callback or refreshList consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, null before the menu is built or when the entry was removed;
     * refreshInProgress remembers an animation request made while it is null, and needsRefresh
     * decides whether the entry is kept.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private StatusTask cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Label id looked up once through AppLabels and used for the fallback share text; -1 means it
     * has not been looked up yet.
     */
    int appLabelId = -1;
    /**
     * Sound request that is pending between permission steps: code 1, 2 or 3 for ringtone,
     * notification or alarm, plus the track index; -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF; applyToolbarColors replaces both values with the theme or swatch
     * colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the context-menu entries and their handlers; the three sound entries
     * start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main thread; the track info code uses
     * it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when the extra is absent;
     * it is reset once used, so it plays at most once per read.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service; the same instance is passed to bindService in onStart and
     * playTrack and to unbindService in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to its service, whose get() may yield null; the
            // checks below allow for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the buttons and time reflect the
            // service's state straight away.
            updatePlaybackUi();

            // A paused service that holds this list makes the time display blink until playback
            // resumes or stops.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0)
                {
                    // Service has this playlist, so replace ours.
                    if (playlist.isSamePlaylist(current))
                    {
                        playlist = current;
                        // The same player type value 3 that onStart and the play paths send;
                        // auto-play is turned off so that the hand-over itself does not start
                        // playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object so that the rows show the
                        // service's current index.
                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null)
                            a.setPlaylist(current);
                    }
                }
                else
                {
                    // Service has no playlist, hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over a pending request for
                // track 0; the return skips the second check, and both requests are consumed.
                // Example: AutoPlayTrack 4 plays index 4 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Unwrapped the same way as on the player connection: the binder exposes the cache
            // service through serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131343_cache.dat");
            // A fresh task is created for every connection because an AsyncTask can run only once;
            // the task reads this activity's fields through its radio reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio131343.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The status helper is dropped along with the connection.
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the time and flips the flag, so the time is visible on
            // every second tick; while the view is not looked up yet there is nothing to blink.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll: each run shows the service position and posts itself again after
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop without
     * extra code.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the text then reads "0:00" instead
                    // of a formatted time.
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    // The return keeps the seek-bar branch from also running the text-only branch
                    // below.
                    return;
                }

                // Without a seek bar only the time text is updated, and the next poll is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131343_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper, with the name "material", whether the parent activity can be
        // reached.
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Empty override: nothing runs when the user leaves, and the base method is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Loads the layout holding the ViewStub, the recycler, the ad container and the control
        // views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app; all three receivers are registered through this
        // manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131343_activity_title);

        // The stub is replaced by the radio control layout; NO_ID lets the inflated root keep its
        // own id instead of taking the stub's.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and each listener is attached only
        // when its view exists, so a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);

        // Track info is needed after recreation when its dialog was showing or a fetch was still
        // pending.
        boolean needTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // The pending refresh animation and the presence of the refresh entry are restored, so
            // that onCreateOptionsMenu can replay them.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read on every create, so an activity recreated with the same intent asks for the
            // same track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new starts; otherwise the list is loaded through the manager or
        // built locally.
        if (!Radio131343_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Can expand this playlist remotely if it's not just local or embedded files.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio131343_track_types,
                    R.array.Radio131343_track_files);
            if (playlistExpandable)
            {
                // Expandable lists keep the refresh menu entry.
                needsRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms is the default age limit handed to the
                // manager; it becomes 0 when track info was showing or being fetched before
                // recreation.
                long maxAgeMilliseconds = 24L * 60L * 60L * 1000L;  // 24 hours in ms
                if (showingTrackInfo || needTrackInfo)
                    maxAgeMilliseconds = 0;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // A list that cannot be expanded is built at once from four parallel resource
                // arrays and shown without a round trip through any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131343/radio_playlist_515450_260045_131343";
                expander = expander.fromResources(
                        this,
                        R.array.Radio131343_track_files,
                        R.array.Radio131343_track_titles,
                        R.array.Radio131343_track_descriptions,
                        R.array.Radio131343_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id; the download-then-play action sends this
                // id as PLAYLIST_ID.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes whether the list is expandable; a recreated activity
            // keeps the value from the bundle.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                                          R.array.Radio131343_track_types,
                                                                          R.array.Radio131343_track_files);
            }
            // While expanding, the refresh animation runs; if the menu is not built yet, the
            // request is stored for later.
            if (Radio131343_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch accent is known yet, so the text colour comes from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshInProgress, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the action view if there is one and always clears the pending request, so a later
     * menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Named preference file that holds the REPEAT_MODE and PLAYLIST_MODE choices, separate from
     * the activity's own preferences that store the list position.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's own preferences; commit writes them synchronously. Example: with row 7 first
     * fully visible, listIndex becomes 7; with no fully visible row it becomes 0.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Priority order: the activity's playlist, then the service's playlist, then SEQUENTIAL. The
     * local variable starts as null, so the first branch is always taken.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the manager service to load the stored playlist; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.action.LOAD",
                                   null,
                                   Radio131343.this,
                                   Radio131343_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", EXT_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container once the delayed load fires.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind that was requested but has not connected yet is not
        // requested twice; serviceStarted marks that pending bind.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent audioIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receiver for receiving broadcasts from audio service
        if (audioServiceReceiver == null)
        {
            // The five actions the player service broadcasts; the receiver tells them apart by
            // action string.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Each receiver is created only when absent, and onStop nulls it after unregistering, so
        // every start registers each receiver once.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses any audioService reference left from an earlier connection; with none it does
        // nothing, and the connection callback updates the UI later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written back unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio131343_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, because the task calls that service
        // through radio.audioCacheService.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // serviceStarted also covers a bind requested but not yet connected, which still has to be
        // undone.
        if (serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that later calls look them up again; updatePlaybackUi sets
        // the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Leaves the time visible, so the display is not stuck hidden after a blink stopped
        // mid-cycle.
        stopTimeBlink();
        if (currentTimeView != null)
        {
            // Removes any progress poll still queued on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an EXPANDED status starts expandPlaylist and skips the
        // load, while a SAVED status reloads the list with the 24-hour age limit.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio131343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Remember the state of the playlist (possibly changed by user)
        savePlaylistState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // pause is part of a configuration change.
        retainedInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being replaced through a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys written here must match the ones onCreate reads; the scroll offset is taken
        // from the live dialog only while it is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled, and the refresh entry exists only for
        // expandable lists; a refresh animation requested before the menu existed is replayed
        // here.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                // The animation was requested before the menu existed.
                startRefreshAnimation();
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Shuffle choices set handled to false, so the base class also sees them; repeat choices
        // count as handled only while a playlist is loaded.
        boolean handled = true;

        switch (id)
        {
        case R.id.refresh:
            // Refresh saves the list position first and then starts a fresh expansion.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
                handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.share:
            // The share text prefers the service's now-playing text plus the stream URI for remote
            // items, then the playlist's current item, and falls back to "listening to" plus the
            // app label.
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                // The no_track placeholder is not shared, so it is skipped here.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    // A space separates text and URI only when both exist. Example: "Listening to
                    // X" and a remote URI give "Listening to X" followed by a space and the URI;
                    // an empty text gives the URI alone.
                    if (message.length() > 0) message += ' ';
                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (message.length() == 0)
                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;

        default:
            handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads them back. Groups used here: 6 track info, 1 ringtone, 2
        // notification sound, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtones are offered only when the device reports a phone radio.
            if (ringtoneAllowed && hasCellularRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a tap on an item of the track context menu.
     *
     * @param item the MenuItem on which the user tapped.
     *
     * @return true if the tap was handled, otherwise the result of the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position stored when the menu was built; -1 goes to the base
        // class.
        int mi = item.getItemId();

        if (mi == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch.
        case 6:
            if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(mi);
                if (item1 != null)
                {
                    item1.type.isLiveStream();
                    gettingTrackInfo = item1;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;

        // System sounds need WRITE_SETTINGS first, and applyRingtoneWithPermission then checks
        // storage access; the codes 1, 2 and 3 travel through both steps as request codes.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    applyRingtoneWithPermission(1, mi);
                else
                    requestWriteSettings(1, mi);
            }
            return true;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    applyRingtoneWithPermission(2, mi);
                else
                    requestWriteSettings(2, mi);
            }
            return true;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    applyRingtoneWithPermission(3, mi);
                else
                    requestWriteSettings(3, mi);
            }
            return true;

        // Shares one chosen track, falling back to the app label when the text is empty; a missing
        // item or playlist shows an error toast instead.
        case 4:
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(mi);
                    if (item1 != null)
                    {
                        String message = buildNowPlayingText(item1);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            return true;

        // Downloads a track and lets the cache service start it afterwards: the play intent
        // carries track index, player type, playlist id, manager prefix and title, plus a pending
        // intent that reloads the stored playlist first.
        case 11:
            if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(mi);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                {
                    // IdGenerator gives each PendingIntent its own request code, so that a new one
                    // is not matched with an earlier one built from an equal intent.
                    int resultCode = IdGenerator.next();

                    Playlist playlist = this.playlist;
                    String title = item1.title;

                    // Service intent that plays this item once it is cached.
                    Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                                                   null,
                                                   Radio131343.this,
                                                   AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", mi);
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                    {
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio131343_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                    }

                    // Service intent that reloads the playlist before playing.
                    Intent loadIntent = Radio131343_PlaylistManager.createLoadIntent(this, EXT_FILENAME);
                    int playlistResultCode = IdGenerator.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                               playlistResultCode,
                                                                               loadIntent,
                                                                               0);
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                                                                               resultCode,
                                                                               playIntent,
                                                                               0);
                    if (playPendingIntent != null)
                    {
                        // Calls the cache service directly when it is bound; otherwise the same
                        // request goes out as a DOWNLOAD intent started on the application
                        // context.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item1.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent audioCacher = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item1.uri);
                            audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(audioCacher);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;

        case 12:
            // Downloads without playing, with AUTOPLAY false; live streams and items that are not
            // downloadable are skipped.
            if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(mi);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item1.uri);
                    }
                    else
                    {
                        Intent audioCacher = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item1.uri);
                        audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(audioCacher);
                    }
                }
            }
            return true;

        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item1 = playlist.getItem(mi);
                if (item1 != null)
                {
                    audioCacheService.cancelDownload(item1.uri);
                }
            }
            return true;

        case 14:
        case 15:
            // Both groups play the tapped track.
            playTrack(mi);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop act only when the service holds this list and the tapped row is its
            // current track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 18:
            // Resets the stored listening progress to 0; if the row is the service's current
            // track, playback stops first. Without the cache service only the stop happens, and
            // the rows redraw only when something changed.
            if (audioService != null && playlist != null)
            {
                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(mi), 0);
                    }

                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(mi), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
            }
            return true;

        case 19:
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(mi);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent audioCacher = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        audioCacher.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        startService(audioCacher);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task is cancelled and the references cleared before the base class tears down.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the user taps a track in the list.
     *
     * @param position index of the tapped track.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the user taps one of the playback control buttons.
     *
     * @param view which we use to figure out which button was pressed.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            // Previous and next go through the service only when it holds this list; otherwise
            // they move the local current index and redraw, and without a playlist they show a
            // toast.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.play:
                // Gives the service the activity's list and starts at its current index; 0 is sent
                // only when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = 0;
                    if (playlist != null)
                        startTrack = playlist.getCurrentIndex();
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it starts from OFF,
                // so the first tap picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
                break;
            }
        }
    }

    private boolean isNewTrackInfo(String lastBadHtml)
    {
        // True when the URI is non-null and differs from lastBadHtml; null always gives false.
        // Example: lastBadHtml null and URI "a" gives true, a URI equal to lastBadHtml gives
        // false.
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String fileName)
    {
        // Needs the bound cache service to resolve the cache path; a null or empty name counts as
        // absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;
        // Maps the three RingtoneManager types to display names for error messages; any other
        // value throws IllegalArgumentException.
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private static String getEventName()
    {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not touch this screen.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf accepts
                // nothing else.
                switch (AudioService.PlaybackState.valueOf(playerState))
                {
                // Preparing shows the new title, the pause button, a steady time and a zero
                // position.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the position and blanks the title, unless the no_track
                // placeholder is already shown.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing goes through updatePlaybackUi, which restarts the progress poll.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // Every state change redraws the rows so that the current-track marker follows.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty text while stopped
                // is blanked unless the title already shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                         && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                     && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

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

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // Remembers the request and asks the user; OK opens the system WRITE_SETTINGS page for
        // this package with request code 50, and any other outcome clears the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                     default:
                                         permissionRequestCode = -1;
                                         permissionTrackIndex = -1;
                                         break;

                                     case DialogInterface.BUTTON_NEGATIVE:
                                         permissionRequestCode = -1;
                                         permissionTrackIndex = -1;
                                         break;

                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                         startActivityForResult(intent, 50);
                                         break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     permissionRequestCode = -1;
                                     permissionTrackIndex = -1;
                                 }
                             });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Code 50 returns from the settings page; the permission is checked again because the
        // result code does not report it, and the pending request resumes only if both fields are
        // set.
        case 50:
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    applyRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Stores the request, then needs WRITE_EXTERNAL_STORAGE: with it the sound is set at once,
        // without it the user is asked, first through an explanation dialog when the system
        // suggests one. The sound code doubles as request code so that onRequestPermissionsResult
        // can map it back.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                             default:
                                                 permissionRequestCode = -1;
                                                 permissionTrackIndex = -1;
                                                 break;

                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 permissionRequestCode = -1;
                                                 permissionTrackIndex = -1;
                                                 break;

                                             case DialogInterface.BUTTON_POSITIVE:
                                                 ActivityCompat.requestPermissions(Radio131343.this,
                                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   permissionRequestCode);
                                                 break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             permissionRequestCode = -1;
                                             permissionTrackIndex = -1;
                                         }
                                     });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing, and the pending request is cleared either way.
            switch (requestCode)
            {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Only the first grant result is checked, because a single permission was requested; the
        // pending fields are cleared after every outcome, including other request codes.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int soundType)
    {
        // Needs mounted external storage and a valid track that is not a live stream, and a
        // ringtone also needs a phone radio; the work itself is handed to SetRingtoneService with
        // the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String errorMessage = null;
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
            }
            else
                errorMessage = getString(R.string.error_no_playlist);
            if (errorMessage != null)
            {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlaybackUi()
    {
        // Acts only when the service holds this list. With a track, the time is shown and, while
        // playing, the poll restarts; the title is written only when the title view is not cached
        // yet.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first leaves at most one poll queued, however often this runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // showPause needs both playing and this list; play and pause replace each other, and the
        // hidden one is GONE.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Checks only that the service holds the same list, not whether it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopTimeBlink()
    {
        // Leaves the time visible, since the blink may stop while the view is hidden.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private void resetSeekBar()
    {
        // Looks the seek bar up if needed, then zeroes it and the time text.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void refreshList()
    {
        // The adapter is created on the first call and afterwards only given the new list; the
        // saved row is then scrolled into view.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio131343));
        }
        else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs the service; without it the request waits for the connection callback. A
        // request plays only when the service is stopped, or paused on another list, and
        // autoPlayTrack is consumed either way. Example: service paused on this list means nothing
        // plays and autoPlayTrack becomes -1.
        if (playlist != null && audioService != null)
        {
            boolean usedIt = false;
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                usedIt = true;
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                usedIt = true;
            }
            if (usedIt)
                autoPlayPending = false;
        }
    }

    private void expandPlaylist()
    {
        // Ask the playlist manager to expand our list and save it afterwards.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio131343_PlaylistManager.class);
        // The manager receives a bare playlist carrying path, id and modes as its current one,
        // plus four resource ids to fill it, and SAVE_AFTER_EXPANDING asks it to store the result.
        // The outcome comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both stop
        // the animation started here.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio131343/radio_playlist_515450_260045_131343";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio131343_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio131343_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio131343_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131343_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio131343_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", EXT_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Title first, then the non-empty album, year and artist joined by ", " inside
        // parentheses; remote items add a space and the URI, and a missing title falls back to the
        // URI. Example: title "Morning", empty album, year "1999", artist "Band" give "Morning
        // (1999, Band)". The result is always wrapped in the listening_to string.
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                nowPlayingText = trackTitle;
                String album = audioItem.album;
                String albumArtist = audioItem.year;
                String artist = audioItem.artist;
                boolean fullAttribute = (album != null && album.length() > 0) ||
                                        (albumArtist != null && albumArtist.length() > 0) ||
                                        (artist != null && artist.length() > 0);
                if (fullAttribute)
                {
                    nowPlayingText += " (";
                    if (album != null && album.length() > 0)
                    {
                        nowPlayingText += album;
                        if (albumArtist != null && albumArtist.length() > 0)
                            nowPlayingText += ", " + albumArtist;
                        if (artist != null && artist.length() > 0)
                        {
                            nowPlayingText += ", " + artist;
                        }
                    }
                    else if (albumArtist != null && albumArtist.length() > 0)
                    {
                        nowPlayingText += albumArtist;
                        if (artist != null && artist.length() > 0)
                            nowPlayingText += ", " + artist;
                    }
                    else if (artist != null && artist.length() > 0)
                        nowPlayingText += artist;
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += ' ';
                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                String displayName = audioItem.uri;
                if (displayName != null && displayName.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime WRITE_SETTINGS grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Carries the current track and player state over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; when the service has no list, the new
        // one is handed over without any copied state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // The index is carried over only when the service's list does not match the
                // activity's current one; that list must then be the same as the new one,
                // otherwise the method returns without handing anything over.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's own index is trusted only if its item equals the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: the playing item moved from row 2
                    // to row 5, so indexOf returns 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new list's current index as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares against the old list: true
                // when the service has no list or holds the same one.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // We have to tell it the repeat and shuffle modes, or it doesn't know.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old list's shuffle mode carries over; the
                // repeat mode always starts as OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist thisPlaylist = Radio131343_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null)
                {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // The freshly loaded list is written back at once through a SAVE request.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // We have to tell it the repeat and shuffle modes, or it doesn't know.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist thisPlaylist = Radio131343_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null)
                {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here.
                String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the list from its static current-playlist slot, so that slot is set
        // before the SAVE intent starts the service.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131343.PlaylistManager.action.SAVE",
                                   null,
                                   Radio131343.this,
                                   Radio131343_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", EXT_FILENAME);
        Radio131343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Raw AsyncTask: doInBackground walks the playlist on a worker thread and returns whether any
     * cache record changed, and onPostExecute then redraws the rows on the main thread. radio must
     * be set before execute.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Radio131343 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist list = radio.playlist;
            if (list != null && radio.audioCacheService != null)
            {
                // Both settings are read once per pass: enabled governs pinning, and
                // preloadEnabled governs starting queued downloads.
                boolean enabled = NetworkState.isCacheAllowed();
                boolean preloadEnabled = NetworkState.isDownloadAllowed();

                AudioService player = radio.audioService;
                if (player != null)
                {
                    boolean samePlaylist = list.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, an empty placeholder stands in for the
                    // current item; its match is acted on only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();

                    int trackCount = list.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // A record marked pinned keeps that mark only while caching is
                                    // enabled and its file still exists.
                                    if (!(enabled && radio.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record is pinned if caching is on and its file
                                    // exists, otherwise reset to NONE; either way the rows need a
                                    // redraw.
                                    if (enabled && radio.isCachedFileOnDisk(cacheItem.fileName))
                                        radio.audioCacheService.setPinned(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed, and never
                                // for live streams or non-downloadable items.
                                if (preloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!samePlaylist || !isCurrentItem))
                                {
                                    // Playback marks left on rows that are no longer current
                                    // become STOPPED.
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left alone through continue.
                            if (samePlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if (player.isPlaying())
                                {
                                    newState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!player.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the pinned and downloaded rules apply; continue skips
                    // rows needing no change, so changed is set only after a real update.
                    int trackCount = list.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (enabled && radio.isCachedFileOnDisk(cacheItem.fileName))
                                        continue;
                                    radio.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (enabled && radio.isCachedFileOnDisk(cacheItem.fileName))
                                        radio.audioCacheService.setPinned(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed as a Boolean because the raw AsyncTask passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed)
        {
            // The redraw is skipped when the task was cancelled, nothing changed or the recycler
            // is gone.
            if (!isCancelled() && (Boolean)changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void setTrackTitle(String statusText)
    {
        // Stores the text for saving and comparisons, then shows it, looking the view up only
        // once.
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void playTrack(int trackIndex)
    {
        // Sets the list's current index, then reads the item through the adapter; without an item
        // or a service nothing is sent. After the PLAY intent, the title view is uncached so that
        // updatePlaybackUi writes the new title; if not bound, the same intent is also used to
        // bind.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
        {
            item = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio131343.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looks the time view up once and writes the text when the view exists.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Applied to service and playlist and stored as REPEAT_MODE; the toast shows only for a
        // non-empty message, so menu calls passing null stay silent.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The shuffle mode is set on both the activity's and the service's list, stored as
        // PLAYLIST_MODE, and announced only for a non-empty message.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist current = null;
        if (audioService != null)
            current = audioService.getPlaylist();
        if (current != null)
            current.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the text of the one showing instead of
        // queueing another.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Runs once per id until removeDialog; the track info view is inflated here and kept in
        // trackInfoView for onPrepareDialog, and OK and cancel both clear showingTrackInfo so that
        // it is not restored.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog
                    // builds a new one and onPrepareDialog starts a fresh fetch; with no task
                    // running nothing is done.
                    if (Radio131343.this.currentTask != null)
                    {
                        Radio131343.this.currentTask.cancel(true);
                        Radio131343.this.currentTask = null;
                        Radio131343.this.gettingTrackInfo = null;
                        Radio131343.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the dialog fields from the item, plus stream statistics when there are any. Artist,
     * album and year are always blanked here. Only Radio131343$16 fills them from a file's tags.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info)
    {
        String shoutcast;
        // Compared by reference with the shared empty instance. Example title: item "Radio One"
        // and song "Tune" give "Radio One", two line separators, then "Tune". The stream block
        // lists status, current and unique listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != TrackInfo2.empty())
        {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + line + line + info.getSongTitle()
                    : audioItem.title;
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without stream data the title is the item's alone and the stream block stays empty,
            // so onPrepareDialog hides it.
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        // May be called off the main thread: the fields are cleared at once, and the dialog work
        // is posted to the handler, where the progress dialog is removed before the info dialog is
        // filled and shown.
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio131343.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            });
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, which makes it the point where a fetch starts for
        // DIALOG_GETTING_TRACK_INFO.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // Live streams are fetched by URI only when isNewTrackInfo reports a new URI;
                // otherwise the info shows at once with the empty TrackInfo2.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewTrackInfo(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        MetadataTask artworkTask = new MetadataTask(new Radio131343$15(this, audioItem));
                        currentTask = artworkTask;
                        artworkTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                }
                else
                {
                    gettingTrackInfo = audioItem;
                    TrackInfoCallback metadataListener = new Radio131343$16(this, audioItem);
                    // Asset tracks are opened from the app assets, prefixed by the playlist folder
                    // when it is non-empty. Example: folder "radio" and URI "a.mp3" open
                    // "radio/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        currentTask = assetTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // A file that cannot be opened clears the pending state and posts a
                            // follow-up to the handler instead of running a task.
                            ex.printStackTrace();
                            currentTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Radio131343$17(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Other items are read by URI through StreamInfoTask.
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item recorded, a follow-up is posted to the handler instead of starting
                // a fetch.
                if (handler != null)
                    handler.post(new Radio131343$18(this));
            }
            break;

        case DIALOG_TRACK_INFO:
            // Fills the views only while showingTrackInfo and the view exist. Each of the five
            // sections (artist, album, year, stream, description) shows its heading, line and text
            // when its value is non-empty and is GONE otherwise; a missing title shows
            // track_has_no_title.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                  trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null)
                    {
                        // Posted so that the scroll happens after layout, restoring
                        // trackInfoScrollY, which is 0 on a fresh show.
                        scroller.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
            break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no toolbar colour; otherwise the colour is stored and painted behind the
        // controls, and the accent then becomes the text colour.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int accent)
    {
        // An accent of -1 takes the text colour of the toolbar theme, and with no theme set
        // textColor keeps its previous value. toolbarTextColor is the theme's tint of it; the
        // play, pause and stop icons are tinted, and the title and time texts are drawn in
        // textColor.
        if (accent == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = accent;
            }
        }
        else
            textColor = accent;

        toolbarTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(textColor);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(textColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
