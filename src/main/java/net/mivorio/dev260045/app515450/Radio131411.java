/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to a bound AudioService, while a bound
 * AudioCacheService handles downloads and cached files. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them again. Loading,
 * expanding and saving the list are handed to Radio131411_PlaylistManager, which passes lists
 * through its static current playlist and reports back by broadcast to PlaylistManagerReceiver.
 * The playlist, audioService and audioCacheService fields are shared by the UI callbacks, the
 * receivers and the background CacheSyncTask. Context-menu groups route each track to playback,
 * track info, sharing, downloads, or setting it as a ringtone, notification or alarm sound after a
 * two-step permission check.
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

public class Radio131411 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance and created once in the static block; in this class only
     * isParentReachable consults it.
     */
    private static final MivorioActivity.ActivityHelper activityHelper;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The list the screen shows and plays from. It starts null and is set either in onCreate from
     * resource arrays or later from the playlist manager; when the service already holds a list
     * that isSamePlaylist reports as equal, the field is switched to the service's own object so
     * both sides see the same current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appLabelId;
    /**
     * Sound type and track index held while a permission answer is outstanding. The type uses the
     * context-menu group numbers (1 ringtone, 2 notification, 3 alarm), not the setRingtone codes;
     * -1 in both means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    private PlayerType playerMode;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast;
    private int baseColor;
    private int accentColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks that bindService has
     * been called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is released as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private StatusTask audioLoader;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * True while the track-info dialog is meant to be visible; it is saved so a recreated activity
     * refills the dialog, and it makes the next playlist load ignore the cache age.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved with the instance state and applied
     * again when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream URI that isNewHtml treats as already seen; a live stream whose URI equals it gets
     * empty track info without a metadata fetch. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched while dialog 3 is up; it is restored from the
     * saved state so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True when the track arrays must be expanded through the playlist manager instead of built
     * directly; it decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are available; it
     * is cleared after each use so it fires at most once.
     */
    private boolean playFirstTrack;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when refresh progress was requested before the options menu had a refresh item;
     * onCreateOptionsMenu then starts the progress as soon as the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has none; updateRefreshProgress and
     * hideRefreshProgress act on it only when present.
     */
    private MenuItem refreshItem;
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, which for an
     * activity is the main thread; the track-info code posts its dialog work through it.
     */
    private final Handler handler;
    private BlinkTimer blinkRunnable;
    private Runnable progressRunnable;
    private int rotation;
    /**
     * Track index passed in the launch intent's "AutoPlayTrack" extra, or -1; it is reset to -1
     * after the first attempt to play it.
     */
    private int autoPlayTrack;
    /**
     * Holds bindService's return value, so a bind that fails leaves it false and onStart tries
     * again on the next start.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * The last text put on the title view; it is saved with the instance state and put back on the
     * view in onCreate.
     */
    private String statusText;
    /**
     * The running track-info task, if any; onDestroy and cancelling the progress dialog cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioReceiver;

    static {
        activityHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * The constructor only sets defaults and builds the two service connections and two runnables;
     * nothing here touches views or services, which exist only after onCreate and onStart.
     */
    public Radio131411() {
        super();
        // -1 marks an unset value for the label id, the pending permission request, the display
        // rotation and the auto-play track.
        this.appLabelId = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.baseColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                // The binder carries a reference to the service; the result may be null, which is
                // why each later use checks audioService first.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed before the playlists are reconciled, so the controls reflect
                // whatever the service was already doing when the activity reconnects.
                refreshPlaybackUi();
                // A paused service on this playlist means the elapsed time should stop blinking.
                if (audioService != null &&
                        Radio131411.this.isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinkRunnable != null) {
                    blinkRunnable.stop();
                }
                // Nothing below runs until both the playlist and the service are present; if the
                // playlist is still loading, PlaylistManagerReceiver hands it over later through
                // syncServicePlaylist.
                if (!(playlist == null || audioService == null)) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this activity's playlist.
                    // setAutoPlay(false) makes sure that only an explicit play request starts
                    // audio.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // An explicit track from the launch intent wins over playFirstTrack. For
                    // example, AutoPlayTrack 2 plays index 2 and resets the field to -1, so a
                    // later reconnect does not start it again; playFirstTrack is cleared whenever
                    // a track is started here.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                // The cache file names are set on the service before CacheSyncTask starts, and a
                // new sync task is started on every connection.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Radio131411_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // radio must be assigned before execute, because doInBackground reads the playlist
                // and both services through it on a worker thread.
                cacheSyncTask.radio = Radio131411.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioLoader = null;
            }
        };
        // Blinks the elapsed time. INVISIBLE keeps the view's space, so the controls row does not
        // shift on each blink.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (titleBlinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Polls the service position every 1000 ms and writes it to the seek bar and the time
        // text. It reposts itself only while isPlaying() is true, so after a pause or stop it runs
        // one last time and the loop ends.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio131411.this.audioService != null) {
                    if (Radio131411.this.seekBar != null) {
                        int position = Radio131411.this.audioService.getPosition();
                        // A position of -1 means the service has none to report; the time is then
                        // shown as "0:00".
                        if (position != -1) {
                            Radio131411.this.seekBar.setProgress(position);
                            Radio131411.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio131411.this.seekBar.setProgress(position);
                            Radio131411.this.setTimeText("0:00");
                        }

                        if (Radio131411.this.audioService.isPlaying()) {
                            Radio131411.this.seekBar.postDelayed(Radio131411.this.progressRunnable, 1000L);
                        }

                        // Returns so the branch below, used when there is no seek bar, does not
                        // run in the same tick.
                        return;
                    }

                    int position = Radio131411.this.audioService.getPosition();
                    if (position != -1) {
                        Radio131411.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio131411.this.setTimeText("0:00");
                    }

                    if (Radio131411.this.audioService.isPlaying()) {
                        // Without a seek bar, the next tick is posted on the time view instead;
                        // this is the view onStop removes the callbacks from.
                        Radio131411.this.timeCurrentView.postDelayed(Radio131411.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio131411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper with the "material" key to decide whether the parent screen
     * can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio131411.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in a fixed order: controls and list views first, then the restored state,
     * then the choice of where the playlist comes from, and last the volume stream, ad and toolbar
     * colours. The restore must come before the playlist choice, because the restored flags change
     * the load interval.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131411_activity_title);
        // The stub is replaced by the radio controls layout; -1 (View.NO_ID) as the inflated id
        // lets the inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is searched only while still null, and a missing button is skipped instead
        // of failing; the same lazy pattern is used by updatePlayPauseButtons.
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
        // Fixed size tells RecyclerView that adapter changes never change its own size, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label id is looked up once; it is used as the fallback text when sharing.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        // Becomes true when a track-info fetch was in progress; together with showingTrackInfo it
        // makes the playlist load ignore the cache age.
        boolean handled = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            handled = handled || gettingTrackInfoItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is put back on the title view, so the screen shows the last
            // now-playing or error text before the service reports again.
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // Three paths. With no load in progress, an expandable list is loaded through the manager,
        // otherwise it is built at once from the resource arrays. With a load already running,
        // only the flags are set and, if it is expanding, refresh progress is shown; the result
        // then arrives by broadcast.
        if (!Radio131411_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131411_track_types, R.array.Radio131411_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, sent as the MAX_AGE_MILLISECS extra; 0 is passed
                // instead while track info is shown or being fetched.
                long loadingInterval = 86400000L;
                if (showingTrackInfo || (handled)) {
                    loadingInterval = 0L;
                }
                loadPlaylist(loadingInterval);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131411/radio_playlist_515450_260045_131411";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio131411_track_files, R.array.Radio131411_track_titles, R.array.Radio131411_track_descriptions, R.array.Radio131411_track_types);
                // The same path, expand mode, repeat mode and id are used in expandPlaylist, so a
                // list built here and one built there carry the same id.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the values restored from
            // the bundle are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131411_track_types, R.array.Radio131411_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131411_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is stored only when a default display
        // is returned.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Writes the keys onCreate reads back; the fetch item is stored only when non-null, and the
     * track-info scroll position only while the dialog is up and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is captured from the live dialog so onPrepareDialog can scroll
                // the description back to it after recreation.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Returning to a stopped screen refreshes an expandable list according to the manager's saved
     * status: EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour age limit,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio131411_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the scroll row and the playlist's state and index on every pause, so
     * updatePlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with an explicit START action and player type 3, binds the cache
     * service, and registers the three receivers; each step is guarded so repeated starts without
     * a stop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            this.bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A receiver field is non-null only while registered; onStop unregisters and nulls each
        // one, which is what lets the next onStart register again.
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Called last so the controls match the service if it was already bound from an earlier
        // start.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            if(!Radio131411_PlaylistManager.isSaving(this)) {
                requestSavePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);  // interrupt syncing of cached files
            cacheSyncTask = null;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind that was issued but has not connected yet is unbound too, because bindService was
        // already called for it.
        if(serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next lookups find them again;
        // progress ticks posted on the time view are removed so they do not run while stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Also clears startProgressWhenReady, so a progress request does not carry over to the
        // next menu creation.
        this.hideRefreshProgress();
    }

    /**
     * Cancels a running track-info task, drops the fetch item and the service reference, and stops
     * the blink timer before handing on to super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        if(blinkRunnable != null) {
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found; the controls keep their background and only the
        // text colour is applied.
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout mLinear = (LinearLayout) findViewById(R.id.music_controls);
            if(mLinear != null) {
                mLinear.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the playlist to the service and starts it at the list's current index, or 0 with
     * no list. Pause and stop only send the service's own actions. Previous and next go through
     * the service when it plays this list, otherwise they move the local index and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // Without the service on this list, the selection moves locally so the next play
            // starts from the new index.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist, or no
            // mode set, the current mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is kept and forced into the action bar when showShareAction is set; 2 is
        // MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is true, and refreshItem is kept so
        // refresh progress can be shown on it; a progress request made before the menu existed is
        // started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items that do their own work return true; the shuffle items report false so they also
     * reach super.onOptionsItemSelected, and unknown ids go there as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can be
                // scrolled back to it.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, then the local current
                // item, then the app label. For example, now-playing "Song" on a remote item gives
                // the listening_to text for "Song", a space and the item's URI; when that text is
                // empty or equals no_track, only the URI remains.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched. The
     * inflated info view is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
                return a.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancelling clear the flag, so the dialog is not shown again
                        // after recreation.
                        Radio131411.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131411.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes dialog 3, so the next
                // showDialog(3) builds a new dialog; when no task is running, nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio131411.this.trackInfoTask != null) {
                            Radio131411.this.trackInfoTask.cancel(true);
                            Radio131411.this.trackInfoTask = null;
                            Radio131411.this.gettingTrackInfoItem = null;
                            Radio131411.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; artist, album, year, stream status and
     * description each have a heading, a divider line and a text view that are shown only when the
     * field is non-empty. Preparing dialog 3 is the step that starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    String text = this.trackInfoTitle;
                    if (text != null && text.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the newly
                            // set description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio131411.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == 3) {
            // Four cases: a live stream with a new URI starts a MetadataTask; a live stream whose
            // URI equals lastBadHtml shows empty info at once; an asset opens its file descriptor
            // for an AssetInfoTask; any other item starts a StreamInfoTask with its URI. Each task
            // reports to a callback object built for the item.
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        final MetadataTask artworkTask = new MetadataTask(new Radio131411$15(this, audioItem));
                        this.trackInfoTask = artworkTask;
                        artworkTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = audioItem;
                final TrackInfoCallback trackInfoListener = new Radio131411$16(this, audioItem);
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = audioItem.uri;
                        // An asset path is the playlist folder plus the URI: folder "radio" and
                        // URI "a.mp3" give "radio/a.mp3", and a null or empty folder leaves the
                        // URI alone.
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String string;
                        if (folder == null || "".equals(folder)) {
                            string = uri;
                        } else {
                            string = folder + '/' + uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(string)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio131411$17(this, audioItem));
                        }
                    }
                    return;
                }
                final StreamInfoTask metadataTask = new StreamInfoTask(trackInfoListener);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the follow-up is also posted instead of run inline.
            if (this.handler != null) {
                this.handler.post(new Radio131411$18(this));
            }
        }
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the request code used by requestSettingsPermission. If write-settings access is
        // now granted and a request is pending, the flow continues with the storage check; if it
        // is not granted, the pending request is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.checkStoragePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Request codes are the pending type, 1 to 3. A grant (result 0, PERMISSION_GRANTED) calls
        // setRingtone with the matching sound code, 1, 2 or 4, so type 3 becomes 4. The length
        // check covers an empty result array, and the pending values are cleared in every case
        // afterwards.
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingIndex, 1);
                    break;
                }
                break;
            case 2:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingIndex, 2);
                    break;
                }
                break;
            case 3:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingIndex, 4);
                    break;
                }
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * The group id picks the action and the item id is the track index. An item id of -1 and
     * unknown groups go to super. A group that breaks out of the switch still returns true at the
     * end, so the menu counts as handled even when the action was not allowed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 set a sound. Write-settings access is checked first; with it the
                // storage permission check runs, without it the user is asked for it and the flow
                // resumes in onActivityResult.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, itemId);
                    } else {
                        this.requestSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, itemId);
                    } else {
                        this.requestSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, itemId);
                    } else {
                        this.requestSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    // Share uses buildNowPlayingText for the chosen item, or the app label when
                    // that text is empty; a missing playlist or item shows an error toast and
                    // starts nothing.
                    Intent intent = null;
                    int messageId = 0;
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            final String buildNowPlayingText = this.buildNowPlayingText(item2);
                            String text;
                            if (buildNowPlayingText.length() == 0) {
                                text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                            } else {
                                text = buildNowPlayingText;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: // TRACK_INFO_MENU_GROUP_ID
                // Track info stores the chosen item and shows dialog 3, whose onPrepareDialog
                // starts the fetch.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if(selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        this.gettingTrackInfoItem = selectedItem;
                        this.showDialog(3);
                    }
                }

                return true;
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams. A PendingIntent that plays the track, carrying the playlist id,
                    // manager prefix, title and a PendingIntent that reloads the playlist, is
                    // handed to the cache service together with the download request.
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would be treated as the same one.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item3.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131411_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        final Intent buildLoadIntent = Radio131411_PlaylistManager.buildLoadIntent(this, "Radio131411_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), buildLoadIntent, 0));
                        final PendingIntent service2 = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service2 == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; whenever it is not bound, the
                        // same request goes to the cache service as a started-service intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri, false, true, service2);
                        } else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item3.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", service2);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item4.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item4.uri);
                        intent4.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        this.startService(intent4);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the group falls
                // to the final return true and nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Both groups start the chosen track through playTrack.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Resetting stores progress 0 for the track's URI. If it is the service's current
                // track, playback is stopped first and the reset counts even without the cache
                // service; otherwise the cache service must be bound. Either way a successful
                // reset redraws the list.
                boolean reset = false;
                if (this.audioService != null && this.playlist != null) {
                    final boolean b2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (b2) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item6.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item6.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // PlaylistAdapter.ItemClickListener method
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.OnItemContextMenuListener method implementation
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int i) {
        // The menu is built only for a valid track index, with every item id set to that index so
        // onContextItemSelected can find the track again. The ringtone entry also needs
        // isWifiOnly() to return true.
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);  // TRACK_INFO_MENU_GROUP_ID
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed&&isWifiOnly()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The task and fetch item are cleared on the calling thread; the UI work is posted to the
     * handler, so it runs on the handler's thread whichever thread calls this. The posted step
     * closes the progress dialog, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog fills from them.
     */
    void showTrackInfo(final AudioItem selectedItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // "Getting Track Info"
                    String trackInfoText = "";
                    // The comparison is by identity with TrackInfo2.empty(), so only that exact
                    // object counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = trackInfo.getSongTitle();
                        // With a song title, the dialog title is the item title, a blank line and
                        // the song. For example, "Station" and "Live set" give "Station", two line
                        // separators, then "Live set".
                        if (description.length() > 0) {
                            trackInfoTitle = selectedItem.title + separator + separator + description;
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }
                        // status 0 shows as offline. Any other value shows as online.
                        trackInfoText = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the status text goes into the shoutcast section, which stays hidden when
                    // there was no info, and the description comes from the item, with the scroll
                    // reset to the top.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  // show track info dialog
                    isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle and repeat modes go to this named preference file, while the scroll row and track go
     * to getPreferences, the activity's own file.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the local playlist first, then from the service, and SEQUENTIAL is used
     * only when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the local list and on the service's list, which can be the same object,
     * then commits it synchronously under "PLAYLIST_MODE". The toast appears only for a non-empty
     * text; menu items pass null and change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist serverPlaylist = null;
        if(audioService != null) {
            serverPlaylist = audioService.getPlaylist();
        }

        if(serverPlaylist != null) {
            serverPlaylist.shuffleMode = newMode;
        }

        SharedPreferences audioPrefs = getAudioPrefs();
        if(audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Same steps for repeat, except that the service gets the mode through setRepeatMode; the
     * value is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences audioPrefs = this.getAudioPrefs();
        if(audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * 0 (TelephonyManager.PHONE_TYPE_NONE). The ringtone menu entry needs true, and setRingtone
     * refuses a ringtone when it is false.
     */
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null||telephonyManager.getPhoneType() != 0;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URI counts as new; a null URI never does.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = (html != null && !html.equals(lastBadHtml)) ? true : false;
        return isNewHtml;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * path exists. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the request, then either asks for storage permission, after a rationale dialog when
     * Android says one should be shown, or, when already granted, sets the sound at once and
     * clears the pending values. The request code passed to requestPermissions is the type, which
     * onRequestPermissionsResult maps back.
     */
    private void checkStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
          if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; only OK
                    // requests the permission, and any other answer drops the pending request.
                    switch(which) {
                        case -2: {
                            pendingType = -1;
                            pendingIndex = -1;
                          return;
                        }
                        case -1: {
                            ActivityCompat.requestPermissions(Radio131411.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                          return;
                        }
                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                  }
              });
          } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
          }
        } else {
          switch(type) {
          case 1:
            this.setRingtone(index, 1);
            break;
          case 2:
            this.setRingtone(index, 2);
            break;
          case 3:
            this.setRingtone(index, 4);
            break;
          }

          this.pendingType = -1;
          this.pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Takes the setRingtone sound codes 1, 2 and 4; any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch(type) {
        case 1:
          return this.getString(R.string.ringtone);
        case 2:
          return this.getString(R.string.notification_sound);
        case 3:
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
        case 4:
          return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50; the answer is
     * picked up in onActivityResult, and OK leaves the pending request in place for it.
     */
    private void requestSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    pendingType = -1;
                    pendingIndex = -1;
                  break;
                case -1:
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                    startActivityForResult(settingsIntent, 50);
                    break;
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
                  }
              });
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
          return Settings.System.canWrite(this);
        } else {
          return true;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for a ringtone a true isWifiOnly(). Only then is SetRingtoneService started with the
     * item, the playlist folder and the sound code; each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!this.isWifiOnly()&&ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is set even when the view is not found, so the text is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily; onStop does not clear it, so the same view is reused
     * after a restart.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is read from the service
     * only when trackTitleView is null, as after onStop or playTrack clears it. While playing, any
     * queued progress tick is removed before one is posted, so only one polling loop runs.
     */
    private void refreshPlaybackUi() {
        if(audioService != null&&isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = "0:00";
                if(position != -1) {
                    positionText = TimeFormatter.format(position);
                }
                this.setTimeText(positionText);
                if(audioService.isPlaying()) {
                    if(timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; play and pause are
        // never both visible.
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme; if that theme attribute is missing,
     * baseColor keeps its earlier value. accentColor is derived from baseColor through the theme,
     * and the play, pause and stop icons and the title and time text are tinted with baseColor.
     */
    private void applyToolbarColor(int textColor) {
        if(textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                Context styledColor = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(styledColor);
                this.baseColor = textColor;
            }
        }
        else {
            this.baseColor = textColor;
        }

        this.accentColor = this.baseColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            Context styledColor = ThemeUtils.getThemedContext(this, themeId);
            this.accentColor = ThemeUtils.getTintedColor(styledColor, this.baseColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) this.findViewById(R.id.pause);
        if(play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(this.baseColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.baseColor);
        }

        play = (ImageView) this.findViewById(R.id.stop);
        if(play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the shown one instead
     * of queuing another.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length()>0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends the URI for
     * remote items; an item without a title uses its URI alone. For example, title "Song", album
     * "A" and year "1999" give "Song (A, 1999)". The result is always wrapped in the listening_to
     * string, so a null item still gives that string with an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null) {
            String musicTitle = item.title;
            if(musicTitle != null&&musicTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null&&album.length() > 0);
                boolean hasArtist = (artist != null&&artist.length() > 0);
                boolean hasYear = (year != null&&year.length() > 0);
                if(!hasAlbum&&!hasArtist&&!hasYear) {
                    title = musicTitle;
                }
                else {
                    title = musicTitle + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else {
                String itemUri = item.uri;
                title = "";
                if(itemUri != null&&itemUri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        String nowPlaying = this.getString(R.string.listening_to, title);
        return nowPlaying;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible, or an empty list) stored as
     * 0, plus the playlist's playback state and index when there is a list. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers by broadcast: PLAYLIST_LOADED hands over the saved list, and
     * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the arrays instead.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.action.LOAD", null, this, Radio131411_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131411_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * A template list is given to the manager through its static current playlist before the
     * service starts, together with the four resource array ids. The manager is asked to save
     * after expanding and reports PLAYLIST_EXPANDED; refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio131411_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio131411/radio_playlist_515450_260045_131411";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = this.getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = this.getClass().getName();
        Radio131411_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131411_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131411_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131411_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131411_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131411_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        this.updateRefreshProgress();
    }

    /**
     * The list to save goes through the manager's static current playlist, so it must be set
     * before the service is started.
     */
    private void requestSavePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.action.SAVE", null, this, Radio131411_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131411_playlist.json");
        Radio131411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // Only a service list that does not match the local list goes through the index
                // search; one that is a different playlist from the new list ends the method and
                // stays with the service unchanged.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item is the one actually
                    // playing; otherwise the new list is searched by item, then by URI. For
                    // example, if index 2 holds another item and the playing item sits at index 4
                    // in the new list, index 4 becomes current; -1 leaves the new list's index as
                    // it is.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service has a list, its playback state is copied to the new list;
                // without one, the new list is handed over unchanged.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState, so a reloaded list keeps its place. The auto-play step after it
     * needs both the playlist and the service.
     */
    private void updatePlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter plAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131411);
            recyclerView.setAdapter(plAdapter);
        }
        else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                Playlist serverPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serverPlaylist);
                // Java precedence reads this as isStopped() || (isPaused() && !samePlaylist).
                // Auto-play runs when the service has a track loaded, or when it is paused on
                // another list. It never takes over a list that is paused here.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if(!playFirstTrack) {
                // Neither an auto-play track nor a first-track request is pending, so nothing
                // starts.
                return;
            }
            else {
                Playlist serverPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serverPlaylist);
                if(audioService.isStopped()||audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Reached after either request was handled, so a first-track request is used at most
            // once.
            playFirstTrack = false;
        }
    }

    /**
     * True only when the service is present and its list is the same playlist as the local one;
     * most UI updates and all audio broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null&&playlist != null&&playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The local index is moved first, then the item is read through the adapter; when the adapter
     * gives no item, nothing is sent. trackTitleView is cleared so refreshPlaybackUi reads the new
     * title; without a bound service, the same PLAY intent is used to bind and the UI refresh
     * waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;

            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * With the refresh item present its action view is expanded now; without one,
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean enableStartWhenReady = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            enableStartWhenReady = false;
        }

        startProgressWhenReady = enableStartWhenReady;
    }

    /**
     * Collapses the refresh item's action view when the menu has one and forgets any pending
     * progress request.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Handles playback broadcasts, but only while the service is playing this playlist; broadcasts
     * about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or names no constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch(state) {
                        // Preparing, stopped and playing start the time blink and keep the time
                        // view visible; paused stops it.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkRunnable != null && timeCurrentView != null) {
                                blinkRunnable.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkRunnable != null && timeCurrentView != null) {
                                blinkRunnable.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title, unless it already shows no_track.
                            if(statusText != null&&!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinkRunnable != null && timeCurrentView != null) {
                                blinkRunnable.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkRunnable != null) {
                                blinkRunnable.stop();
                            }
                            break;
                        default:
                            break;
                      }

                    // Any state change redraws the list, so the rows follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is updated only once it has been found; the time text is set
                    // either way.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                    // An empty text is shown as no_track. A real text is blanked while the service
                    // is stopped and the title is something other than no_track, so a stopped
                    // player keeps an empty title.
                    boolean clearText = nowPlayingText == null || nowPlayingText.length() == 0 ? true : false;
                    if(clearText) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&statusText != null&&!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update here
                }
                else if("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                    // An error replaces the title text; an error broadcast without a message
                    // leaves the title unchanged.
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes results from the playlist manager. A loaded or expanded list replaces the local one
     * with repeat OFF and the current shuffle mode, is synced to the service and shown; a loaded
     * list is also saved back. A list that could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingAudio;
                if(audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Decided before the local list is replaced: true when the service has no list
                    // or the same playlist as the old local one, in which case it is given the new
                    // list outright.
                    playingAudio = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                else {
                    playingAudio = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio131411.this.getShuffleMode();
                Playlist newPlaylist = Radio131411_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    requestSavePlaylist();
                    if(playingAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // After a reload a paused service on this playlist stops the time blinking.
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkRunnable != null) {
                                blinkRunnable.stop();
                            }
                        }
                    }
                }
            }
            else if("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingAudio;
                if(audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playingAudio = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                else {
                    playingAudio = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio131411.this.getShuffleMode();
                Playlist newPlaylist = Radio131411_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if(playingAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no list to hand over.
                hideRefreshProgress();
            }
            else if("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            }
            else if("net.mivorio.dev260045.app515450.Radio131411.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // Enum.valueOf throws on a status name that names no constant; only an
                    // expansion error changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    /**
     * Runs on a worker thread and reconciles each track's cache entry with the files on disk and
     * with the player's state, returning whether anything changed; onPostExecute redraws the list
     * only then. The loops test isCancelled on every track, so onStop's cancel ends the pass
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131411 radio;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean changed = false;
            Playlist list = this.radio.playlist;
            if(list != null && this.radio.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadOnData = NetworkState.isDownloadAllowed();
                AudioService player = this.radio.audioService;
                if(player != null) {
                    boolean matchesCurrent = list.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no track here matches it.
                    AudioItem currentItem = matchesCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index = index + 1) {
                        AudioItem item2 = list.getItem(index);
                        if (item2 != null) {
                            String param = item2.uri;
                            boolean isCurrent = item2.isSameAs(currentItem);
                            if (this.radio.audioCacheService.isTracked(param)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(param);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned when caching is on
                                // and its file exists, otherwise its status drops to NONE.
                                if(cacheItem.pinned) {
                                    if (!(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setPinned(param, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setPinned(param, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(param, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current track is marked STOPPED.
                                if(downloadOnData && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item2.isDownloadable()&&(!item2.type.isLiveStream())) {
                                        this.radio.audioCacheService.downloadFile(item2.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING||cacheState == CacheItem.CacheState.STREAMING) && (!matchesCurrent || !isCurrent)) {
                                    this.radio.audioCacheService.setStatus(param, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // loop skips it without marking a change.
                            if(matchesCurrent && isCurrent) {
                                if (player.isPlaying()) {
                                    if(player.isStreaming()) {
                                        this.radio.audioCacheService.setStatus(param, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setStatus(param, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!player.isPaused()) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setStatus(param, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run; entries that are pinned
                    // with their file in place, or neither pinned nor DOWNLOADED, are skipped, and
                    // every other tracked entry counts as a change.
                    int size = list.size();
                    changed = false;

                    for(int index = 0; index < size && !isCancelled(); index = index + 1) {
                        AudioItem item4 = list.getItem(index);
                        if(item4 != null) {
                            String itemUri = item4.uri;
                            if(this.radio.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(itemUri);
                                if(cacheItem.pinned) {
                                    if(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.radio.audioCacheService.setPinned(itemUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setPinned(itemUri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.radio.playlist != null) {
                AudioCacheService cacheService = this.radio.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged pass leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!this.isCancelled() && changed.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
