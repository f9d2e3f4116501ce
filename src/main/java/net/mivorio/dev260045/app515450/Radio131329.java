/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, hands the playlist to a bound
 * AudioService for playback, and binds AudioCacheService so a background CacheSyncTask can
 * reconcile per-track download records. Playlists come either straight from resource arrays or,
 * when expandable, from Radio131329_PlaylistManager, which this activity drives with LOAD, SAVE
 * and EXPAND intents and whose results return as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers; onStop saves, cancels, unbinds and
 * unregisters them, so code that uses the services must cope with a null audioService or
 * audioCacheService. Playback broadcasts update the play and pause buttons, the title and the
 * elapsed-time text, and context-menu actions cover track info dialogs, sharing, downloads and
 * setting a track as ringtone, notification or alarm sound after permission checks.
 */
package net.mivorio.dev260045.app515450;

import android.app.Activity;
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

public class Radio131329 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstRun = true;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is absent, saved
     * under StatusText, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Blink phase: the blinker applies this visibility and then flips it, so each tick alternates
     * the elapsed-time view between shown and hidden.
     */
    private boolean titleVisible = false;
    private int toolbarColor;
    /**
     * Tint for the playback control icons and texts; applyToolbarColors replaces it from the
     * toolbar theme during onCreate, and again whenever onToolbarSwatchReady passes a color.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * The list this screen shows. playbackConnection may replace it with the service's own
     * instance when both are the same playlist, and PlaylistManagerReceiver replaces it with the
     * manager's result, so other code should not keep an older reference.
     */
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * When true, track 0 starts once both the playlist and the service are present; cleared after
     * that start.
     */
    private boolean startFromFirstTrack;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, by
     * refreshPlaylistView or by playbackConnection, whichever finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the return value of bindService, so a failed bind is tried again on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private StatusTask cacheLoader;

    private Toast toast = null;

    /**
     * Whether the playlist is built by the manager service instead of directly from resources; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean refreshNeeded;
    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu replays
     * the request once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Refresh item whose action view is expanded as a progress indicator; null until the menu is
     * created, or when refreshNeeded removed it.
     */
    private MenuItem refreshMenuItem;
    private boolean shareMenuEnabled = true;

    /**
     * Switches for the context menu entries: groups 1 to 3 are added and handled only when their
     * flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Switch for the share entry, group 4, in both onCreateItemContextMenu and
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Content view of track info dialog 2; kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info fields written by fillTrackInfo, shown by onPrepareDialog, and saved and restored
     * through the instance state bundle so the dialog contents survive recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set when Track info is chosen, cleared when the fetch
     * ends or is cancelled, and saved as GettingTrackInfo so a recreated activity knows a fetch
     * was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for dialog 3; cancelled by that dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; a live stream whose URL equals it skips the metadata fetch and
     * shows empty info at once. Saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; restored from the bundle and used in onCreate to
     * request the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; then passed to AppLabels.getLabel for
     * the share fallback text.
     */
    int themeColor = -1;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog switch in loadTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Pending ringtone request: code 1 ringtone, 2 notification sound, 3 alarm sound, paired with
     * the track index. Both stay set across the permission dialogs and the system settings screen
     * and are reset to -1 when the flow ends or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    // Toggles the elapsed time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // While the time view has not been looked up a tick does nothing and the phase is not
            // flipped.
            if (timeCurrentView != null) {
                int vis = titleVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(vis);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. Each run shows the current position, or
     * 0:00 when the service reports -1, and reposts itself only while isPlaying is true, so
     * pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio131329.this.audioService != null) {
                if (Radio131329.this.seekBar != null) {
                    int position = Radio131329.this.audioService.getPosition();
                    if (position != -1) {
                        Radio131329.this.seekBar.setProgress(position);
                        Radio131329.this.setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        Radio131329.this.seekBar.setProgress(position);
                        Radio131329.this.setTimeCurrentText("0:00");
                    }
                    if (Radio131329.this.audioService.isPlaying()) {
                        Radio131329.this.seekBar.postDelayed(Radio131329.this.progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                isTimeDisplayEnabled();
                int position = Radio131329.this.audioService.getPosition();
                if (position != -1) {
                    Radio131329.this.setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    Radio131329.this.setTimeCurrentText("0:00");
                }
                if (Radio131329.this.audioService.isPlaying()) {
                    Radio131329.this.timeCurrentView.postDelayed(Radio131329.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Constant feature switches for this radio screen: seek bar off, time text on, now playing
     * text on, caching off. isCachingEnabled's false is the value playbackConnection passes to
     * setAutoPlay.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Repeat mode forced onto playlists delivered by the manager, so a loaded or expanded playlist
     * starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the text before touching the view so it reaches the bundle even when the layout has
     * no title view; the view is looked up lazily and cached.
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
     * Looks the time view up lazily and caches it; onStop does not clear this cache, unlike the
     * title view and the seek bar.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Brings the controls in line with the service, but only while the service is playing this
     * activity's playlist; otherwise it returns without changes. The title is reread only when no
     * title view is cached, which is why playTrack clears trackTitleView.
     */
    private void refreshPlaybackViews() {
        if (audioService == null) {
            return;
        }
        AudioService localAudioService = audioService;
        if (localAudioService != null) {
            if (!isPlaybackActive()) {
                return;
            }
            if (localAudioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from getPosition means no position yet and is shown as 0:00.
                int i = audioService.getPosition();
                setTimeCurrentText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before reposting keeps a single ticker chain; without it each
                    // refresh would add another loop and the clock would update more than once a
                    // second.
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlaybackButtons(playing);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist; a service playing another playlist still leaves play visible here.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean b = (playing && isPlaybackActive());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            int visibility = b ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            int visibility = b ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Forces the time view visible because the blinker may stop during a hidden phase; nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service pauses on this playlist; stopped on playing, stopped and preparing
     * states and in onStop.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Returns the position controls to zero after a stop; the seek bar is looked up lazily and
     * cleared again in onStop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color, so the controls background stays as it is; the text color is
     * applied either way, where -1 asks applyToolbarColors to use the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Resolves the control tint: a given color is used as is, while -1 reads the text color of the
     * theme named by the toolbar_theme attribute, keeping the previous tint when that attribute
     * resolves to 0. toolbarTextColor gets a tinted variant when the theme exists. The tint is
     * then applied with SRC_IN to the play, pause and stop images and to both text views, each
     * skipped when absent.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        toolbarTextColor = this.textColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeIndex), this.textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the screen in order: controls from the view stub with click listeners, the list,
     * restored dialog and refresh state, the autoplay request, and then the playlist, either
     * requested from the manager service or built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Display display;

        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131329_activity_title);

        // Inflates radio_controls in place of the stub; an inflated id of -1, View.NO_ID, keeps
        // the id from the layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A layout may lack any of these buttons, so each listener is set only when its view
        // exists; the found views are cached for later visibility changes.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppLabels.getLabelId(this);
        }

        // Records whether a track info fetch was pending when the state was saved; together with
        // showingTrackInfo it picks a max age of 0 for the playlist load below.
        boolean TrackInfoHoldOn = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                TrackInfoHoldOn = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the text is back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a non-negative value is played once the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // When the manager is already loading or expanding, as after a recreation in the middle of
        // a request, no new request is sent; a fresh start only recomputes the expandable and
        // refresh flags, and an expansion in progress shows the refresh progress again.
        if (Radio131329_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = (Playlist.isExpandable(this, R.array.Radio131329_track_types, R.array.Radio131329_track_files));
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio131329_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Otherwise an expandable playlist is loaded from its saved JSON, with max age 0 when
            // track info is shown or pending and 86400000 ms, one day, otherwise; a plain playlist
            // is built from the resource arrays right here and shown at once.
            this.playlistExpandable = (Playlist.isExpandable(this, R.array.Radio131329_track_types, R.array.Radio131329_track_files));
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis = this.showingTrackInfo || TrackInfoHoldOn ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131329/radio_playlist_515450_260045_131329";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Radio131329_track_files,
                        R.array.Radio131329_track_titles,
                        R.array.Radio131329_track_descriptions,
                        R.array.Radio131329_track_types);

                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getPlaylistMode returns SEQUENTIAL here, because the playlist and the service
                // are both still null during onCreate.
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the download-and-play action later
                // sends as PLAYLIST_ID.
                expander2.id = getClass().getName();
                this.playlist = expander2.build();

                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {
            int rot = display.getRotation();
            displayRotation = rot;
        }

        // Passing -1 derives the control colors from the toolbar theme until a swatch color
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static holder before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.SAVE", null, this, Radio131329_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131329_playlist.json");
        Radio131329_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.LOAD", null, this, Radio131329_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131329_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a template expander with
     * path, modes and id is published first, then the four array ids and the file name travel in
     * the intent with SAVE_AFTER_EXPANDING set to true. Refresh progress starts now and stops on
     * the EXPANDED or ERROR_EXPANDING broadcast, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131329/radio_playlist_515450_260045_131329";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio131329_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131329_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131329_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131329_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131329_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131329_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Re-reads the player type on each start, binds AudioService with a START intent and
     * AudioCacheService, and registers the three local receivers. Each receiver is registered only
     * while its field is null, and onStop unregisters and nulls it, so a stop and start pair
     * registers each exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlayerType(this);

        if ((this.serviceBound == false) && (!this.serviceBindRequested)) {
            // Set before bindService so a repeated onStart before onServiceConnected does not bind
            // a second time.
            this.serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter1);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter2);
            }
        }

        // On the first start the service is not connected yet and this returns at once;
        // onServiceConnected calls it again.
        refreshPlaybackViews();
    }

    /**
     * The refresh item's action view doubles as a progress indicator; before the options menu
     * exists the request is only remembered in progressPending.
     */
    private void startRefreshProgress() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Builds the long-press menu for one row. The track index travels as every item's id, read
     * back by onContextItemSelected, and the group id names the action: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. Invalid indexes get no menu; a null item gets
     * a generic title and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices with telephony.
                if ((this.ringtoneEnabled) && (hasPhoneService())) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE, reported by
     * devices without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches context actions by group id, with the item id as the track index; an id of -1
     * goes straight to the superclass. Groups 1 to 3 start the ringtone flow, 4 shares, 6 opens
     * track info, 11 to 19 run play, download, cache and playback actions, and other groups go to
     * the superclass. A case that breaks out of the outer switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                String shareText = null;
                outer:
                switch (groupId) {
                    case 1:
                        // Without WRITE_SETTINGS access on Android 6 and later the settings
                        // permission is requested first, and onActivityResult later resumes with
                        // the same group and index.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            AudioItem item1 = null;

                            if (this.playlist != null) {
                                item1 = this.playlist.getItem(id);
                                if (item1 != null) {
                                    shareText = buildNowPlayingText(item1);

                                    // Falls back to the app label when the built text is empty.
                                    if (shareText.length() == 0) {
                                        String shareTemplate = AppLabels.getLabel(this, this.themeColor);
                                        shareText = getString(R.string.listening_to, shareTemplate);
                                    }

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
                    default:
                        switch (groupId) {
                            // Download then play: a PLAY intent for this index and playlist,
                            // carrying a PendingIntent that reloads the playlist JSON, is wrapped
                            // in a PendingIntent and handed to the cache service as the autoplay
                            // action. Live streams and tracks that are not downloadable are
                            // skipped.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(id);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, since PendingIntents whose intents match
                                        // and whose codes are equal are shared, keeping the first
                                        // one's extras.
                                        int pendingIntentId = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String trackTitle = track.title;
                                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131329_PlaylistManager.getPrefix());
                                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", trackTitle);
                                        }

                                        Intent localIntent2 = Radio131329_PlaylistManager.createLoadIntent(this, "Radio131329_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), localIntent2, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same download is requested through a DOWNLOAD
                                            // intent, which starts the service if needed.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                                                // This break leaves only the inner switch, so the
                                                // code reaches the analytics calls and returns true.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Download only, without autoplay, under the same eligibility rule as
                            // group 11.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(id);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }
                                        intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Cancelling needs the bound cache service; without it the action is
                            // dropped but still reported as handled.
                            case 13: {
                                if ((this.playlist != null) && (this.audioCacheService != null)) {
                                    AudioItem track = this.playlist.getItem(id);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Both groups play the chosen row through playTrack.
                            case 14:
                            case 15:
                                playTrack(id);
                                break;
                            // Pause and stop act only when the service is on this playlist and the
                            // chosen row is its current track; other rows do nothing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Clears saved progress for the track: if it is the service's current
                            // track, playback stops first; the cache progress is set to 0 when the
                            // cache service is bound, and the list is redrawn.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean reloadData = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUri(id), 0);
                                        }
                                        reloadData = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getUri(id), 0);
                                        reloadData = true;
                                    }
                                    if (reloadData) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(id);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent intent2 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                        startService(intent2);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else {
                // Group 6: the chosen track is remembered and dialog 3 is shown; its
                // onPrepareDialog starts the fetch, and the result replaces it with dialog 2.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.trackInfoItem = track;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * WRITE_SETTINGS needs explicit user consent from Android 6 (API 23) on, checked with
     * Settings.System.canWrite; earlier versions grant it at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, handled in onActivityResult; Cancel, any other button
     * and back all reset the pending request to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));

                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };

        String dialogMessageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };
        showConfirmDialog(dialogMessageText, dialogClickListener, dismissListener);
    }

    /**
     * Second step of the ringtone flow, needing WRITE_EXTERNAL_STORAGE. When it is missing, a
     * rationale dialog or a direct request follows, using the group code 1 to 3 as the permission
     * request code so onRequestPermissionsResult can map it back; when it is granted, the code
     * maps to RingtoneManager types 1 ringtone, 2 notification and 4 alarm and the pending request
     * is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        int result = ContextCompat.checkSelfPermission(this, permission);
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (result != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                // Reads pendingRequestCode at click time; it still holds the code
                                // stored on entry unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio131329.this, new String[]{writePermission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                String dialogMessageText = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };
                showConfirmDialog(dialogMessageText, dialogClickListener, dismissListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, 2);
                break;
            case 3:
                setRingtone(itemIndex, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public final void onItemClick(int index) {

        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the shared text, always formatted through the listening_to string. With a title, the
     * present artist, album and year are added in that order inside parentheses, so title Song,
     * artist A and year 1999 give Song (A, 1999); a remote item then gets a space and its URI.
     * Without a title only the URI is used, or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    String webLink = item.uri;
                    title = title + webLink;
                }
                result = title;
            } else {
                String webLink = item.uri;
                if ((webLink != null) && (webLink.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Inflates the options menu. The refresh item is kept and remembered only when refreshNeeded,
     * replaying a progress request made before the menu existed; otherwise it is removed and
     * refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(2);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(2);
                    int drawable = R.drawable.ic_share_black_24dp;
                    localMenuItem.setIcon(drawable);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    /**
     * Lower-cased activity type plus _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131329_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not consulted; canWrite is checked again, and on success the remembered group
     * and index continue into the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles options; when handled stays false the item goes on to the superclass. The shuffle
     * items always pass on after applying the mode, and the repeat items do so only when there is
     * no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.ShuffleMode mode = null;

        switch (item.getItemId()) {
            // Saves the list position and playlist state before rebuilding from resources.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(r, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(r, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                    setRepeatMode(r, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now playing text, skipping the no_track placeholder, and
            // appends the URI of a remote current item; without a service track it uses the
            // playlist's current item, and the app label is the last fallback.
            case R.id.share:
                String text = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        String webLink = item1.uri;
                        text = text + webLink;
                    }

                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String shareTemplate = AppLabels.getLabel(this, this.themeColor);
                    text = getString(R.string.listening_to, shareTemplate);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info is fetched; dialog 2 shows the
     * result. Cancelling 3 stops the task and removes the dialog so it is built fresh next time;
     * dialog 2's OK and cancel only clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (Radio131329.this.trackInfoTask != null) {
                            Radio131329.this.trackInfoTask.cancel(true);
                            Radio131329.this.trackInfoTask = null;
                            Radio131329.this.trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio131329.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio131329.this.showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);

    }

    /**
     * Dialog 2 is filled from the stored fields, hiding heading, divider and text of each section
     * when its field is null or empty, with the title falling back to track_has_no_title. Dialog 3
     * starts the fetch suited to the remembered track each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                if ((view = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    String title = getString(R.string.track_has_no_title);
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        title = this.trackInfoTitle;
                    }
                    view.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131329.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataTask unless the URL equals lastBadHtml, in which case empty
            // info is shown at once; assets are read from an AssetFileDescriptor under the
            // playlist folder; anything else goes to StreamInfoTask. The task is stored in
            // trackInfoTask so it can be cancelled.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.ResultListener shoutcastListener = new Radio131329$15(this, item);
                        MetadataTask shoutcastInfoTask = new MetadataTask(shoutcastListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback trackInfoListener = new Radio131329$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example folder radio and file a.mp3 give radio/a.mp3; a null or
                        // empty folder leaves the file name unchanged.
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException localIOException) {
                        localIOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio131329$17(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no remembered track, follow-up handling is posted through Radio131329$18.
            if (this.handler != null) {
                this.handler.post(new Radio131329$18(this));
            }
        }
    }

    /**
     * Finishes a fetch: the task and pending item are cleared at once, then on the main thread
     * dialog 3 is removed and dialog 2 is shown, filled by fillTrackInfo, scrolled to the top and
     * with showingTrackInfo set.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    Radio131329.this.fillTrackInfo(item, trackInfo);
                    Radio131329.this.trackInfoScrollY = 0;
                    Radio131329.this.showingTrackInfo = true;

                    showDialog(2);
                    Radio131329.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Uses the fetched metadata unless it is the TrackInfo2.empty() instance, compared by
     * identity. The title gets the stream's song title after a blank line when one is present, and
     * the shoutcast block lists status, current and unique listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are always emptied, hiding their sections, and the
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String lineSep = System.getProperty("line.separator");

            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;

            // Any nonzero status counts as online.
            boolean online = (trackInfo.status != 0);
            int statusId = online ? R.string.metadata_status_online : R.string.metadata_status_offline;

            shoutcastInfo = new StringBuilder()
                    .append(getString(statusId)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null URL, so such a live stream shows empty info without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a new playlist instance to the service while keeping its place. With no service
     * playlist it is installed directly. If the service playlist matches this.playlist, only the
     * playback state is copied before installing. Otherwise it must be the same playlist as the
     * new one, or nothing changes; then the current index is carried over, or found again by item
     * and then by URI when the old index is -1 or names another item.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Moves the playlist cursor, then starts the track through the service only when the adapter
     * has an item at that index and the service is connected; without a service only the cursor
     * moves. Clearing trackTitleView makes the next refresh reread the now playing text, and an
     * unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((track != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);

            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackViews();
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's state and current
     * index in this activity's private preferences; commit writes synchronously.
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Autoplay needs both playlist and service: the requested track plays when
     * the service is stopped, or paused on a different playlist, and the request is consumed
     * either way, so a service playing another playlist simply drops it.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131329));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if ((this.playlist == null) || (this.audioService == null)) {
            return;
        }

        if (this.autoPlayTrack >= 0) {
            Playlist p = this.audioService.getPlaylist();
            boolean isService = this.playlist.isSamePlaylist(p);
            boolean isStopped = this.audioService.isStopped();
            if (isStopped || (this.audioService.isPaused() && !isService)) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.startFromFirstTrack) {
            Playlist p = this.audioService.getPlaylist();
            boolean isService = this.playlist.isSamePlaylist(p);
            boolean isStopped = this.audioService.isStopped();
            if (isStopped || (this.audioService.isPaused() && !isService)) {
                playTrack(0);
            }
        } else {
            return;
        }
        this.startFromFirstTrack = false;
    }

    /**
     * Reconciles the cache service's per-track records with network policy, file existence and the
     * service's current track on a background thread. activity must be set before execute.
     * isCancelled is checked between tracks, and onPostExecute redraws the list only when a record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131329 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist tracks = this.activity.playlist;
            if ((tracks != null) && (this.activity.audioCacheService != null)) {
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowStream = NetworkState.isDownloadAllowed();
                AudioService player = this.activity.audioService;
                if (player != null) {
                    boolean isAudioServicePlaying = tracks.isSamePlaylist(player.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // item for isCurrent.
                    AudioItem current = isAudioServicePlaying ? player.getCurrentItem() : AudioItem.empty();
                    int numTracks = tracks.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cached = this.activity.audioCacheService.getCacheItem(url);
                                // A pinned record stays pinned only while caching is allowed and
                                // its file exists, counting a change when it is unpinned. An
                                // unpinned DOWNLOADED record becomes pinned under the same
                                // condition or is reset to NONE, and either outcome counts as a
                                // change.
                                if (cached.pinned) {
                                    if (!(allowCache && this.activity.isCachedFileAvailable(cached.fileName))) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }


                                CacheItem.CacheState state = cached.state;
                                // A QUEUED record starts downloading when streaming is allowed and
                                // the item is downloadable and not live. Otherwise a PLAYING or
                                // STREAMING mark is reset to STOPPED unless the item is the
                                // service's current track on this playlist.
                                if ((!allowStream) || (state != CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if ((!isAudioServicePlaying) || (!isCurrent)) {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                    this.activity.audioCacheService.downloadFile(item.uri);
                                }
                            }

                            // The service's current track receives its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if ((isAudioServicePlaying) && (isCurrent)) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only pinned and downloaded records are
                    // reconciled.
                    int numTracks = tracks.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cached = this.activity.audioCacheService.getCacheItem(url);
                                if (cached.pinned) {
                                    if (!(allowCache && this.activity.isCachedFileAvailable(cached.fileName))) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && this.activity.isCachedFileAvailable(cached.fileName)) {
                                            this.activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw after cancellation or when nothing changed.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) &&
                    (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Takes the service from the binder's serviceRef and settles which playlist instance is used:
     * an empty service playlist receives this one, the same playlist makes this activity adopt the
     * service's instance and rebind the adapter, and a different playlist is left playing. A
     * paused service on this playlist restarts the blinking clock, and pending autoplay starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio131329.this.audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            Radio131329.this.serviceBound = true;
            isTimeDisplayEnabled();
            Radio131329.this.refreshPlaybackViews();

            if (Radio131329.this.audioService != null) {
                if (Radio131329.this.isPlaybackActive()) {
                    if (Radio131329.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio131329.this.startBlinking();
                    }
                }
            }
            if (Radio131329.this.playlist != null) {
                if (Radio131329.this.audioService != null) {
                    Playlist p = Radio131329.this.audioService.getPlaylist();
                    if ((p == null) || (p.size() == 0)) {
                        Radio131329.this.audioService.setPlaylist(Radio131329.this.playlist);
                        Radio131329.this.audioService.playerType = 3;
                        Radio131329.this.audioService.setAutoPlay(isCachingEnabled());
                    } else if (Radio131329.this.playlist.isSamePlaylist(p)) {
                        Radio131329.this.playlist = p;
                        Radio131329.this.audioService.playerType = 3;
                        Radio131329.this.audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) Radio131329.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                    isCachingEnabled();

                    if (Radio131329.this.autoPlayTrack >= 0) {
                        Radio131329.this.playTrack(Radio131329.this.autoPlayTrack);
                        Radio131329.this.autoPlayTrack = -1;
                        Radio131329.this.startFromFirstTrack = false;
                    } else if (Radio131329.this.startFromFirstTrack) {
                        Radio131329.this.playTrack(0);
                        Radio131329.this.startFromFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio131329.this.serviceBound = false;
        }
    };

    /**
     * Names the cache data files, then starts a fresh CacheSyncTask on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio131329.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            Radio131329.this.cacheBound = true;
            Radio131329.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio131329.this.audioCacheService.preload("Radio131329_cache.dat");
            isCachingEnabled();
            Radio131329.this.cacheSyncTask = new CacheSyncTask();
            Radio131329.this.cacheSyncTask.activity = Radio131329.this;
            Radio131329.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio131329.this.cacheBound = false;
            Radio131329.this.cacheLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up: the sync task is cancelled before the cache service is unbound,
     * both services are unbound, the receivers are unregistered, cached views are dropped, and the
     * timers and refresh progress stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Radio131329_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unbinds also when only the request was made, since bindService registered the connection
        // even if onServiceConnected has not run yet.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            // Removes any queued ticker run so the clock stops updating while the screen is
            // stopped.
            this.timeCurrentView.removeCallbacks(this.progressTicker);
        }
        stopRefreshProgress();
    }

    /**
     * Collapses the progress action view and forgets any pending progress request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Maps the request codes used by setRingtoneWithPermission back to ringtone types and applies
     * the remembered track when the first result is granted (0). The pending request is reset in
     * every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for a ringtone a device with telephony; each failure shows a toast and
     * stops. SetRingtoneService does the work, receiving the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        AudioItem track = null;

        String externalStorageState = Environment.getExternalStorageState();
        if (!"mounted".equals(externalStorageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist.isValidIndex(index)) {
            track = this.playlist.getItem(index);
        }

        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasPhoneService()) && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types and throws
     * IllegalArgumentException for anything else; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(name);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, 0 without a playlist. Previous and next go through the service when it plays this
     * playlist, otherwise they only move the local cursor and redraw. The shuffle indicator
     * toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, treating a missing mode
     * as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    /**
     * Shuffle mode comes from the activity playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode to the activity playlist and to the service's playlist, which may be the
     * same object, and persists it under PLAYLIST_MODE in the settings preferences before the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist p;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
        }


        SharedPreferences perfs = getSettingsPreferences();
        SharedPreferences.Editor editor;
        if ((perfs != null) && ((editor = perfs.edit()) != null)) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the activity playlist, and to
     * REPEAT_MODE in the settings preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences perfs = getSettingsPreferences();
        SharedPreferences.Editor editor;
        if ((perfs != null) && ((editor = perfs.edit()) != null)) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String paramString) {
        if ((paramString != null) && (paramString.length() > 0)) {
            // One Toast is reused, so quick toggles replace its text instead of queuing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(paramString);
                this.toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position and playlist state on every pause.
        savePlaybackState();
        this.configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the mark.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shared file named after AudioActivity, separate from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getSettingsPreferences() {
        final String PREFERENCES_KEY = "net.mivorio.dev260045.app515450.AudioActivity";
        return getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending track info fetch and drops the service reference before the
        // superclass teardown.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the track info and refresh state that onCreate reads back. The pending item is
     * written only when present, since its presence marks a fetch in progress, and the dialog
     * scroll offset is captured only while the info dialog is meant to be showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);

        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, follows the manager's last status on return to the screen:
        // EXPANDED triggers a new expansion and SAVED a load with a one-day max age; other
        // statuses do nothing.
        if (this.playlistExpandable) {
            final Context context = this;
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio131329_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final Context context = this;
        // Loads the content ad into the same container onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(context, adLayout);
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's playlist, keep the current
     * shuffle mode, force repeat off, sync the position with the service and redraw; LOADED also
     * saves again and refreshes the controls, while EXPANDED ends the refresh progress. NOT_LOADED
     * falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING ends the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service gets the new instance only
                // when it has no playlist or the same playlist as the old one.
                boolean playTrack = false;
                if (Radio131329.this.audioService != null) {
                    Playlist p = Radio131329.this.audioService.getPlaylist();
                    if ((p == null) || (p.isSamePlaylist(Radio131329.this.playlist))) {
                        playTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the swap so the shuffle mode carries over from the old playlist or
                // the service.
                Playlist.ShuffleMode mode = Radio131329.this.getPlaylistMode();
                Playlist savedPlaylist = Radio131329_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Radio131329.this.playlist = savedPlaylist;
                    Radio131329.this.playlist.repeatMode = repeatMode;
                    Radio131329.this.playlist.shuffleMode = mode;
                    Radio131329.this.syncPlaylistWithService(Radio131329.this.playlist);

                    Radio131329.this.refreshPlaylistView();

                    Radio131329.this.savePlaylist();
                    if (playTrack) {
                        Radio131329.this.audioService.setPlaylist(Radio131329.this.playlist);
                        Radio131329.this.audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    Radio131329.this.refreshPlaybackViews();
                    if (Radio131329.this.audioService != null && Radio131329.this.isPlaybackActive()
                            && Radio131329.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio131329.this.startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio131329.this.expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = false;
                if (Radio131329.this.audioService != null) {
                    Playlist p = Radio131329.this.audioService.getPlaylist();
                    if ((p == null) || (p.isSamePlaylist(Radio131329.this.playlist))) {
                        playTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = Radio131329.this.getPlaylistMode();
                Playlist savedPlaylist = Radio131329_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Radio131329.this.playlist = savedPlaylist;
                    Radio131329.this.playlist.repeatMode = repeatMode;
                    Radio131329.this.playlist.shuffleMode = mode;
                    Radio131329.this.syncPlaylistWithService(Radio131329.this.playlist);

                    Radio131329.this.refreshPlaylistView();
                    if (playTrack) {
                        Radio131329.this.audioService.setPlaylist(Radio131329.this.playlist);
                        Radio131329.this.audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                Radio131329.this.stopRefreshProgress();

                return;
            }
            if (!"net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515450.Radio131329.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio131329.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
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
     * Gate for most playback UI updates: true only when the service is connected and plays the
     * same playlist as this activity.
     */
    private boolean isPlaybackActive() {
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
            return true;
        }
        return false;
    }

    /**
     * Applies playback broadcasts, ignoring all of them while the service plays another playlist.
     * STATE_CHANGED drives the buttons, the blinking clock and a list redraw; POSITION_CHANGED
     * moves the seek bar and the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio131329.this.isPlaybackActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Playing restarts the ticker through refreshPlaybackViews and shows pause;
                    // Paused blinks the clock; Stopped zeroes the position and blanks the title
                    // unless it shows no_track; Preparing shows the now playing text, 0:00 and the
                    // pause button.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        Radio131329.this.refreshPlaybackViews();
                        Radio131329.this.updatePlaybackButtons(true);
                        Radio131329.this.stopBlinking();
                        break;
                    case Paused:
                        Radio131329.this.updatePlaybackButtons(false);
                        Radio131329.this.startBlinking();
                        break;
                    case Stopped:
                        Radio131329.this.resetSeekBar();
                        Radio131329.this.updatePlaybackButtons(false);
                        Radio131329.this.stopBlinking();
                        if (Radio131329.this.statusText != null) {
                            String noTrackText = Radio131329.this.getString(R.string.no_track);
                            if (!Radio131329.this.statusText.equals(noTrackText)) {
                                Radio131329.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (Radio131329.this.audioService != null) {
                            Radio131329.this.setTrackTitle(Radio131329.this.audioService.getNowPlayingText());
                        }
                        Radio131329.this.updatePlaybackButtons(true);
                        Radio131329.this.stopBlinking();
                        if (Radio131329.this.seekBar != null) {
                            Radio131329.this.seekBar.setProgress(0);
                        }
                        Radio131329.this.setTimeCurrentText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio131329.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio131329.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is absent.
                        int index = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                        Radio131329.this.seekBar.setProgress(index);
                        String text = TimeFormatter.format(index);
                        Radio131329.this.setTimeCurrentText(text);
                    } else {
                        isTimeDisplayEnabled();
                        int index = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                        Radio131329.this.setTimeCurrentText(TimeFormatter.format(index));
                    }
                } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped and the title
                    // currently differs from no_track, the new text is blanked instead; for
                    // example a stopped service sending a station name leaves the title empty.
                    if ((message == null) ||
                            (message.length() == 0)) {
                        message = Radio131329.this.getString(R.string.no_track);
                    } else if (Radio131329.this.audioService != null) {
                        AudioService.PlaybackState s = Radio131329.this.audioService.getState();
                        if (s == AudioService.PlaybackState.Stopped) {
                            if (Radio131329.this.statusText != null) {
                                String noTrackText = Radio131329.this.getString(R.string.no_track);
                                if (!Radio131329.this.statusText.equals(noTrackText)) {
                                    message = "";
                                }
                            }
                        }
                    }
                    Radio131329.this.setTrackTitle(message);
                } else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Radio131329.this.setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }
}
