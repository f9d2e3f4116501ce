/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, sends play, pause and stop
 * requests to AudioService, and keeps cache records in AudioCacheService in step with what is on
 * storage and what is playing. onCreate builds the playlist straight from resource arrays, or asks
 * Radio227545_PlaylistManager to load or expand it; that service answers through local broadcasts
 * that PlaylistManagerReceiver turns back into the playlist field. onStart binds both services and
 * registers three receivers, and onStop undoes each step, so every visible session starts from a
 * fresh binding. When the audio service connects, the playlist is handed to it or replaced by the
 * service's matching instance, and AudioServiceReceiver then keeps the title, time text and
 * buttons in step with playback broadcasts. Context menu entries are told apart by group id and
 * carry the playlist position as item id; they lead to a track info dialog, a ringtone flow with
 * permission steps, sharing, and cache downloads.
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
 * The activity is its own click, item-click and item context menu listener, which is why
 * refreshPlaylistView passes this three times when it builds the PlaylistAdapter.
 */
public class Radio227545 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * reader here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set only when onToolbarSwatchReady receives a background other than -1, then painted behind
     * the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Flipped on every blinkTimer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * The trackInfo fields are filled by loadTrackInfo, written to and read from the saved
     * instance state, and read by onPrepareDialog to fill dialog 2, so the dialog survives
     * recreation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured live in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; loadTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset false in every onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means not yet looked up; onCreate fills it only while it is still -1, so it is fetched
     * once per instance.
     */
    int accentColor = -1;
    /**
     * The request code (1, 2 or 3) of a ringtone request waiting on a permission dialog, the
     * settings screen or a permission result; -1 means none is in flight.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the second argument given to handleRingtoneRequest or handleWriteSettingsRequest,
     * which onContextItemSelected fills with the playlist position; it is later passed as the
     * first argument of setRingtoneFor. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    private StatusTask playlistLoader;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false, and the value is carried through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0; onCreate
     * resets it to false and both of those paths clear it after use.
     */
    private boolean playlistLoadPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; whichever of
     * onServiceConnected or refreshPlaylistView first finds both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen rather than
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Started on each cache service connection and cancelled and dropped in onStop, so at most one
     * sync runs per visible session.
     */
    private CacheSyncTask cacheTask;

    // Connection to the cache download service
    private boolean cacheServiceBound;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; CacheSyncTask and the download
     * cases of onContextItemSelected check it for null and fall back to intents when it is
     * missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * ARGB with alpha 0xdf (223 of 255) over white; it stays this value until applyToolbarColor
     * finds a theme colour or is given one.
     */
    private int iconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    // Connection to the background music player service
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrackAt until onStop; it keeps onStart from
     * binding a second time while a connection is still on its way, because onServiceConnected
     * sets only serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Null until the service connects and set back to null in onDestroy; nearly every playback
     * path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one playlist object shared with the adapter, the audio service and CacheSyncTask;
     * several paths replace it, and it may stay null while a load is running.
     */
    private Playlist playlist;

    /**
     * Inflated anew each time dialog 2 is created; onSaveInstanceState reads its scroll view and
     * onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * These four flags gate both the building of the item context menu and the handling of the
     * matching selections, so an entry is offered and acted on only when its flag is set.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
     * and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    private boolean showShareAction = true;
    private boolean showRefreshProgress;
    /**
     * Item whose info the progress dialog is fetching; saved as a parcelable so a recreated
     * activity can tell that a fetch was under way, and cleared when the fetch finishes, fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against stream URIs by isNewBadHtml to decide whether a live stream gets a metadata
     * fetch; volatile because the fetch tasks and the UI thread may both touch it.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the last text given to setTrackTitleText, so the title can be restored after
     * recreation and compared with the no_track string.
     */
    private String statusText;
    private boolean playlistExpandable;

    // Track current screen orientation
    private int displayRotation = -1;

    /**
     * Audio service binding; connection hands over or adopts the playlist and starts any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() can yield null, which
            // is why the checks below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist handover; it only changes the UI if the service already
            // holds this activity's playlist.
            updatePlaybackUi();
            // If the service is paused on this playlist, the blink starts at once so the paused
            // time flashes as it does after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // See if the service has a playlist
                Playlist musicPlaylist = audioService.getPlaylist();
                // Three outcomes: an empty service gets this playlist; a service on the same
                // playlist keeps its own instance, which this activity and the adapter adopt so
                // both share one current index and state; a service on a different non-empty
                // playlist is left untouched.
                if (musicPlaylist == null || musicPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 that onStart sends in the bind intent's extra;
                    // autoplay is switched off so the handover alone starts nothing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(musicPlaylist)) {
                    playlist = musicPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(musicPlaylist);
                    }
                }
                // An explicit autoplay index wins over the pending-load start; both flags are
                // cleared so later connections after an onStop do not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    // A pending load with no explicit index starts from the first track.
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }
        }
    };

    /**
     * Cache service binding; each connection sets its file names and starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Also drops playlistLoader so no reference outlives the connection.
            cacheServiceBound = false;
            playlistLoader = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Both file names are set before the sync task starts, so the task sees the records of
            // this screen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio227545_cache.dat");
            // The task reads the activity's fields through its activity reference, so that
            // reference must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio227545.this;
            cacheTask.execute();
        }
    };

    /**
     * Paced by BlinkTimer; started on Paused and stopped, with the view forced visible, on
     * Preparing, Playing, Stopped and in onStop so the time is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so every Runnable posted through it runs on
     * the UI thread, after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    // A position of -1 means none is known; the text then shows "0:00" instead of
                    // a formatted value.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setTimeText(TimeFormatter.format(millis));
                    }
                    else {
                        seekBar.setProgress(millis);
                        setTimeText("0:00");
                    }
                    // Posting through the seek bar ties the repeat to that view; onStop removes
                    // callbacks only from currentTimeView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Layouts without a seek bar update only the time text, posting the next tick
                    // through that view.
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setTimeText(TimeFormatter.format(millis));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event": the lower-cased prefix joined to the suffix.
     */
    private static String getBroadcastPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window colour handling to this screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the base activity.
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is on, so setToolbarTitle and onToolbarSwatchReady have a toolbar to act on.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio227545_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Colours the playback controls: textColor -1 means derive the colour from the toolbar theme,
     * and if no theme is set iconColor keeps its previous value (at first 0xdfffffff).
     */
    private void applyToolbarColor(int textColor) {
        // Derive the icon color from the toolbar theme when none is given
        if (textColor == -1) {
            // A theme id of 0 means the attribute is not set, so no themed context can be made.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = textColor;
            }
        }
        else {
            iconColor = textColor;
        }
        // The tinted text colour starts from iconColor and is replaced by the theme's tint only
        // when a toolbar theme exists.
        toolbarTextColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        // Each control is looked up and null-checked on its own, because the inflated control
        // layout may lack any of them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called by the base class once the toolbar colours are known; -1 for bgColor means none,
     * leaving the controls background as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // textColor is passed on unchanged, so -1 here also triggers theme derivation.
        applyToolbarColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio227545_activity_title);

        // The controls live behind a ViewStub that is inflated once; on recreation the stub is
        // gone, findViewById no longer returns a ViewStub and this block is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id rather than taking the
            // stub's.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            // A null inflation result hides the stub instead of leaving an empty placeholder.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and each null-checked, since a control layout may omit one.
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
        // The recycler view is required; later code such as playTrackAt calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This holds AppLabels.getLabelId and is later passed to AppLabels.getLabel for the share
        // fallback text.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Either flag makes the expandable load below ask for a 0 ms maximum age instead of 24
        // hours.
        boolean showingTrackInfoWithoutNewData = false;
        boolean keepExistingData = false;

        // All values read here were written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoWithoutNewData = showingTrackInfo;
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Presence of a pending item means a track info fetch was running before recreation.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                keepExistingData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitleText also writes statusText back, so the restored value is kept.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // A refresh spinner that was due before recreation is shown once onCreateOptionsMenu
            // has the menu item.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh instance never begins with a pending first-track start.
        playlistLoadPending = false;
        // While the manager service is idle this screen makes its own decision; otherwise it waits
        // for the manager's broadcast.
        if (!Radio227545_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio227545_track_types, R.array.Radio227545_track_files);
            if (playlistExpandable) {
                // Turn on refresh indicator
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000; if the track info dialog was showing or an
                // info fetch was pending, 0 is sent instead.
                startPlaylistLoad(showingTrackInfoWithoutNewData || keepExistingData ? 0L : 86400000L); // 24 hours
            }
            else {
                // A non-expandable playlist is built right away from four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path and id as the builder in expandPlaylist, so the playlists both paths
                // produce are built from the same settings.
                builder.path = "Radio227545/radio_playlist_515450_260045_227545";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio227545_track_files,
                    R.array.Radio227545_track_titles, R.array.Radio227545_track_descriptions,
                    R.array.Radio227545_track_types);
                // Repeat starts OFF and shuffle comes from getPlaylistMode, which falls back to
                // SEQUENTIAL while neither a playlist nor a service exists.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter and restores the saved list position for the new playlist.
                refreshPlaylistView();
            }
        }
        else {
            // A playlist is loading in the background.
            // Should receive a broadcast message when it's done.
            if (savedInstanceState == null) {
                // A chained assignment: both flags get the same result. It is only recomputed on a
                // fresh start; after recreation the saved values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio227545_track_types,
                    R.array.Radio227545_track_files);
            }
            // Only the expanding state shows the refresh spinner.
            if (Radio227545_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        // The rotation at creation time is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last, after the control stub has been inflated, so the colour reaches the controls.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class state goes first; the keys below must match those read in onCreate.
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate treats the key's presence as
        // keepExistingData.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live view at save time, since the field is otherwise
        // only set when info loads.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated from resources first; the share and refresh items are then kept or
        // removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown in the action bar with its icon.
        if (showShareAction) {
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
            // Without the share action the item is removed entirely.
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept for showRefreshAction and hideRefreshAction; a
        // spinner requested before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes showRefreshAction defer through showRefreshProgress
            // instead of using a stale item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The list position is saved before the re-expand, so refreshPlaylistView can scroll
            // back to it once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackPrefs();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Share text: the service's now-playing text when it has a track, plus the item's URI
            // for remote items; otherwise the playlist's current item; otherwise the app label.
            case R.id.share:
                String listeningText = "";
                String trackTitle = null;
                // The listening_to wrapper is used only for a real title; when the service text
                // equals the no_track string, the text stays empty unless a remote URI is
                // appended.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: title text "X" and a remote item give listening_to applied to "X",
                    // then a space, then the item's uri.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the playlist has a current index
                    // other than -1.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                // Empty text at this point falls back to the app label looked up with accentColor.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                return true;
            // This entry only shows a message and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle cases leave result false, so the tail below also passes the item to the
            // base class, whose answer becomes the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Stop is sent as a service intent carrying the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the base class; handled ones return true.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a preference changed elsewhere takes effect.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a connection is live or still pending; onStop resets both flags
        // so the next onStart binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type extra travel in the bind intent itself.
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so a connection can
            // arrive even with no playback.
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value at once, so onStop unbinds even if
            // onServiceConnected has not yet run.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so a start/stop pair registers and unregisters exactly once.
        if (audioServiceReceiver == null) {
            // These five playback actions match the branches in AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach these receivers.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive on this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results; the five actions match the branches in
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the audio connection exists, because it needs the service to hold
        // this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconciled with the manager's stored status on return from
        // the background.
        if (playlistExpandable) {
            AdHelper.resume();
            // EXPANDED asks for a fresh expansion and stops here; SAVED reloads the stored file
            // with the 24-hour maximum age.
            PlaylistStatus status = Radio227545_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the visible list position on every pause, so it survives any later stop or
        // destruction.
        savePlaybackPrefs();
        // A later onRetainCustomNonConfigurationInstance during a configuration change sets it
        // back to true.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base class's retained object is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio227545_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) lets the sync loop's isCancelled check end early; the reference is dropped
        // so the next connection makes a new task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds using the flag that onStart set from bindService's result.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // The blink stops and the time view is forced visible so a flash phase never leaves it
        // hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinding only happens while bound or binding. Both flags are reset so that onStart will
        // bind again.
        if (serviceBound || serviceBinding) {
            // Both flags are reset only after a bind was made or requested.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled so onStart registers it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next title and seek updates look them up again, and
        // lets updatePlaybackUi refill the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears the deferred flag.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running info task is stopped so it cannot post results to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // The service reference is dropped; the binding itself was already released in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to playback broadcasts, ignoring them all unless the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The ownership check comes first, so another screen's playback never changes this
            // title or these buttons.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the name of a PlaybackState constant, since valueOf
                // throws for null or unknown names.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops any blink and resets progress to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Passing true shows pause only if isPlayingPlaylist also holds, as it
                        // does after the check above.
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the whole playback UI, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts the time blink.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets progress and buttons and stops the blink.
                    case Stopped:
                        // SeekBar is optional
                        if (seekBar == null) {
                            // The seek bar is looked up here because onStop dropped the cached
                            // reference.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Only blank the title if it doesn't already show "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when statusText is set and is not already
                            // the no_track string; a null statusText also leaves it untouched.
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Update the current track display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change so the current-track marker follows
                // playback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    // No SeekBar, we only update the text
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string; any other text is replaced by
                // an empty title while the service is stopped, unless the title already shows
                // no_track.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Example: stopped playback with statusText "Song" and new text "Next" sets an
                    // empty title.
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            }
            else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED matches none of the branches above
                // and changes nothing. A null message leaves the title alone.
                String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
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
            // Tells the two result actions apart; neither one changes the screen.
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a load or expansion replaces the playlist, a failed load
     * starts an expansion, and errors close the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: the playlist read back from the manager's file replaces this one.
            if ("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check this if we need to replace the current service playlist
                boolean checkServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The service check is made against the old playlist, before the field is
                // replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the field changes, so the new playlist keeps the old
                // playlist's shuffle mode while repeat is forced OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through a static field, not through the
                // broadcast.
                Playlist newPlaylist = Radio227545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lines up the new playlist's current index with the service's track before
                    // the service gets it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();
                    // The service gets the new playlist only if it had none or was already playing
                    // this one.
                    if (checkServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built again from resources through
                // expandPlaylist.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the LOADED steps with one difference: no savePlaylist call
                // here, since expandPlaylist already asked the manager to save after expanding.
                boolean checkServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio227545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (checkServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner closes even if the manager returned no playlist.
                hideRefreshAction();
            }
            else if (!"net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by closing the spinner.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The screen's layout, which holds the control stub, recycler and ad container.
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        // A named private file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
        // getPreferences, which holds the list position and playback state.
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode in order of precedence: the playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Default is SEQUENTIAL
        Playlist.ShuffleMode shuffleMode = null;
        // The local starts as null, so this block always runs, and the stored PLAYLIST_MODE
        // preference is not consulted.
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

    private void savePlaybackPrefs() {
        // Save the visible list position
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, when no row is fully visible, is stored as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            // Activity-private preferences; refreshPlaylistView reads listIndex back from the same
            // file.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same by isSamePlaylist; most playback UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pulls the current state from the service: title (only when no title view is cached), time,
     * the progress loop and button visibility.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refilled only after the cached view was dropped by onStop or
                // playTrackAt, so a newer broadcast title is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // A position of -1 shows "0:00".
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Pending ticks are removed first so repeated calls never start a second
                    // progress loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            // With no track loaded the buttons still follow the service's playing flag.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * On API 23 and later writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from resources, save it to the JSON file
     * and broadcast EXPANDED, and shows the spinner at once.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand our playlist
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio227545_PlaylistManager.class);

        // The fresh playlist is handed to the manager through its static setter before the service
        // starts, so the service can find it when it handles the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio227545/radio_playlist_515450_260045_227545";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio227545_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four resource array ids tell the manager where the track data lives.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio227545_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio227545_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio227545_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio227545_track_types);

        // The same file name that savePlaylist and startPlaylistLoad use, so load, save and expand
        // share one file.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227545_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is closed by the EXPANDED broadcast or by ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action on the shared JSON file.
     */
    private void savePlaylist() {
        // Ask the playlist manager service to save our playlist
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.action.SAVE", null,
            this, Radio227545_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227545_playlist.json");
        Radio227545_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Points the adapter at the current playlist, restores the saved scroll position and starts
     * any pending autoplay once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the row layout; later calls only swap its
        // playlist so the adapter instance stays the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio227545));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the visible list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Scrolls to the position savePlaybackPrefs stored, 0 if none.
            int listPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Without both a playlist and a service, the autoplay flags stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: it plays when the service is stopped, or paused on a
                // different playlist; paused on this playlist keeps the user's place.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The index is used up even if the playback condition blocked the start.
                autoPlayTrack = -1;
            }
            else {
                // With no pending load there is nothing to start.
                if (!playlistLoadPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached only when a playlist and a service exist, so the pending flag is cleared
            // once both are known.
            playlistLoadPending = false;
        }
    }

    // Brings the new playlist's current track in line with what the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; with a service holding no playlist
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons that follow.
                Playlist.prepare();
                // If the service playlist matches() the one now in the field, the index is left
                // alone and only state and ownership are copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before copying state or handing over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by URI; example: item lookup gives -1, URI lookup finds 3, so
                    // index 3 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so isPlaying-style checks
                // agree.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new instance along with the player type value 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's playlist and stores it under
     * PLAYLIST_MODE; a null or empty message shows no toast, as with the menu's calls.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist musicPlaylist = null;
        if (audioService != null) {
            musicPlaylist = audioService.getPlaylist();
        }
        if (musicPlaylist != null) {
            musicPlaylist.shuffleMode = shuffleMode;
        }
        // The mode is stored by constant name, so renaming an enum constant changes the stored
        // value.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through its own setter and the value is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A device counts as lacking phone service only if the telephony manager exists and reports
     * PHONE_TYPE_NONE; a null manager counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the time view up lazily and caches it; if the layout lacks it the text is silently
     * dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set first, so the value is saved and compared even when no title view exists.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showRefreshAction() {
        // Show the progress on the refresh menu item, or remember to do so once it exists
        if (refreshMenuItem != null) {
            // Shows the spinner on the menu item now and clears the deferred flag that
            // onCreateOptionsMenu would otherwise act on.
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
    }

    /**
     * Clears the deferred flag even with no menu item, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    private void updateControlButtons(boolean isPlaying) {
        // Pause is shown only when the caller says playing and the service holds this playlist;
        // exactly one of play and pause is visible, and stop is not touched.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Routes control clicks; most send intents to the audio service, and prev and next move the
     * local playlist when the service is on another one.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        // Play first hands this playlist to the service, then sends the play action with the
        // current index.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // 0 is sent when there is no playlist; getCurrentIndex may itself return -1.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                startService(intent);

                getBroadcastPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop need a bound service and do nothing without one.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // If the service plays this playlist, it moves the track; otherwise only the local
            // cursor moves and rows are redrawn.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // The local move sends nothing to the service, so no playback starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // MANUAL is passed as the advance mode for user-triggered moves.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; no playlist
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Makes index current, then starts it through the service; if the service is not bound, the
     * play intent is also used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set before the adapter lookup, so the list marks the track even when
            // nothing is sent to the service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; no adapter or no item means no playback request.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // The service is given this playlist with autoplay off, then told to play the given index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view lets updatePlaybackUi refill the title for the new
            // track.
            trackTitleView = null;
            // When not bound, the bind is made and the method returns; onServiceConnected then
            // updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps request codes 1, 2, 3 to the setRingtoneFor types 1, 2, 4, asking for storage
     * permission first when it is missing.
     */
    private void handleRingtoneRequest(int ringtoneRequestCode, int ringtoneType) {
        // Remembered so that the permission dialog and onRequestPermissionsResult can finish the
        // request later.
        pendingRequestCode = ringtoneRequestCode;
        pendingRingtoneType = ringtoneType;
        // Without the storage permission, the request goes either through the explanation dialog
        // or straight to the system prompt, using the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says an explanation is due, the prompt is shown only after the user
            // accepts the dialog.
            if (showExplanation) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK starts the system prompt with the remembered code; Cancel, any
                            // other button and a back-press cancel all clear the pending pair.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio227545.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                                break;
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    } );
            }
            else {
                ActivityCompat.requestPermissions(Radio227545.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneRequestCode);
            }
        }
        else {
            // With permission granted the mapping runs now; example: alarm group 3 gives request
            // code 3 and type 4.
            switch (ringtoneRequestCode) {
                case 1: {
                    setRingtoneFor(ringtoneType, 1);
                }
                break;
                case 2: {
                    setRingtoneFor(ringtoneType, 2);
                }
                break;
                case 3: {
                    setRingtoneFor(ringtoneType, 4);
                }
                break;
                default:
                    break;
            }
            // And then clear the requests
            pendingRequestCode = -1;
            // Cleared after a direct run, since no callback will follow.
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same 1, 2, 3 → 1, 2, 4 mapping as handleRingtoneRequest, using the remembered second
        // argument.
        switch (requestCode) {
            // An empty grantResults array, as on a cancelled prompt, is treated as a denial.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, 4);
                }
            }
            break;
            default: {
                // Unknown request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending pair is cleared after every result, known or unknown.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live-stream item and,
     * for type 1, phone service; when all pass the work goes to SetRingtoneService.
     */
    private void setRingtoneFor(int itemPosition, int ringtoneType) {
        // Without mounted external storage a toast naming the type is shown instead.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // Live streams cannot be saved, so a toast names the refused type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == 1) {
                        // Type 1 needs phone service; the other types do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, its folder and the type go to the service; the result comes
                        // back as a SetRingtoneService broadcast.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Each entry uses the action as group id and the playlist position as item id, which
        // onContextItemSelected splits apart again.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            // The track info entry is added only for a non-null item; the header falls back to a
            // generic title otherwise.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service; notification, alarm and share need only
            // their flags.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeString = "";
        // Only 1, 2 and 4 are valid; anything else throws, including when called while building a
        // toast.
        switch (ringtoneType) {
            case 1:
                typeString = getString(R.string.ringtone);
                break;
            case 2:
                typeString = getString(R.string.notification_sound);
                break;
            case 4:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and -1 means the item is not
     * one of ours. Cases 14 and 15 break out to the shared tail below. Every other handled case
     * returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the position here, so the group id picks the action.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info: the item is stashed in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog then starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Ringtone, notification and alarm: write-settings access is checked first, then
            // storage permission; the position travels as the second argument.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, itemPosition);
                    }
                    else {
                        // Without write-settings access the user is sent to the system settings
                        // screen, and onActivityResult resumes the request.
                        handleWriteSettingsRequest(1, itemPosition);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, itemPosition);
                    }
                    else {
                        handleWriteSettingsRequest(2, itemPosition);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, itemPosition);
                    }
                    else {
                        handleWriteSettingsRequest(3, itemPosition);
                    }
                }
                return true;
            // Share: built from the chosen item rather than from the playing track, with the app
            // label as fallback.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemPosition);
                        if (playItem != null) {
                            String listeningText = buildListeningText(playItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download and then play: the cache service gets a PendingIntent that starts
            // AudioService on this track once the download completes; only downloadable items that
            // are not live streams qualify.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntents
                        // that differ only in extras would otherwise match and overwrite each
                        // other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String desc = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The playlist id and manager prefix let the service find this
                            // playlist when the intent fires.
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio227545_PlaylistManager.getPrefix());
                        if (desc != null && !desc.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", desc);
                        }
                        // A second PendingIntent reloads the playlist file, in case the service
                        // needs it when it plays.
                        Intent playlistIntent = Radio227545_PlaylistManager.createLoadIntent(this,
                            "Radio227545_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets a direct call; otherwise the DOWNLOAD action
                        // is sent as an intent with autoplay on.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // This break leaves the switch for the shared tail below; other items fall
                        // through to return true.
                        break;
                    }
                }
                return true;
            }
            // Download only: same eligibility as case 11 but with autoplay off and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both ids start the selected track through playTrackAt, then go to the shared tail.
            case 14:
            case 15:
                playTrackAt(itemPosition);
                break;
            // Pause and stop act only when the position is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets a track's saved progress to 0, stopping playback first when it is the playing
            // track, and redraws rows if anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    // If the track is playing, playback stops before the reset so the service does
                    // not write the progress back.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file by URI, directly when bound or through the DELETE action
            // otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from cases 11, 14 and 15.
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Checks each playlist item's cache record against storage and the player in the background,
     * then redraws the list on the UI thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it at once.
         */
        Radio227545 activity;

        @Override
        protected final void onPostExecute(Object changedResult) {
            Boolean changed = (Boolean) changedResult;
            // The result is unboxed as a Boolean; a cancelled task or a missing recycler view
            // leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Reads the activity's current playlist once, so a playlist swapped in meanwhile is
            // not seen by this run.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, not per item.
                boolean storageReady = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                // With a bound player, playback states are also checked; without one, only pinned
                // and downloaded records are.
                if (player != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // The player's current item counts only when it plays this playlist; otherwise
                    // an empty item stands in for comparison.
                    AudioItem musicItem = playingPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // The loop stops early once cancel(true) from onStop is seen.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(musicItem);
                            // Only items with a cache record are checked for storage and state.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record is unpinned when storage is not allowed or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED record becomes pinned if the file
                                    // exists, or is reset to NONE if not; either way the list
                                    // changes.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched above, after any
                                // changes just made to it.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when downloading is allowed and
                                // they are downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrentItem)) {
                                    // Mark it as stopped (interrupted)
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A record that still says PLAYING or STREAMING, but is not
                                    // what the player plays, is marked STOPPED.
                                    changed = true;
                                }
                            }
                            // The item the player is on gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused: the record is left alone and
                                    // this item does not count as a change.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // The same pinned and DOWNLOADED reconciliation as above, for when no audio
                    // service is bound.
                    int length = playlist.size();
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Without a bound audio service, only the pinned flag and
                                // DOWNLOADED records are reconciled. Playback states are not
                                // touched.
                                if (cacheItem.pinned) {
                                    // A pinned record whose file is present is already right, so
                                    // it counts as no change.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    // Records in any state other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask return type; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the file at the path the service builds.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks the manager to load the shared JSON file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227545.PlaylistManager.action.LOAD", null,
            this, Radio227545_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227545_playlist.json");
        // The age is sent as a long in milliseconds; onCreate sends 86400000 (24 hours) or 0.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Remembers the request, then explains why write-settings access is needed before sending the
     * user to the system screen.
     */
    private void handleWriteSettingsRequest(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // OK opens the system write-settings page; Cancel, any other button and a
                    // back-press cancel all clear the pending pair.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app rather than
                            // the general list.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                            // Request code 50 is matched in onActivityResult.
                            startActivityForResult(intent, 50);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                        break;
                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            } );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes straight to the base class.
        if (requestCode == 50) {
            // Result of the write settings request
            if (canWriteSettings()) {
                // The result code is not read; the access itself is checked again, and a
                // remembered request resumes with its code and second argument.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                // Still no access: the request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // The base class sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Radio227545.this);
                // A new view is inflated each time the dialog is created, and the field is pointed
                // at it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // An indeterminate progress dialog whose cancel stops the fetch.
                d = new ProgressDialog(Radio227545.this);
                ((ProgressDialog) d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) d).setIndeterminate(true);
                ((ProgressDialog) d).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only with a running task: it cancels it, clears the pending
                        // pair and removes the dialog so the next showDialog(3) builds and
                        // prepares a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Unknown ids go to the base class.
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares first.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while the info flag is set and the view exists, so a stale dialog
                // shown after the flag was cleared keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textItem = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textItem != null) {
                        String itemTitle;
                        // An empty or null title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            itemTitle = trackInfoTitle;
                        }
                        else {
                            itemTitle = getString(R.string.track_has_no_title);
                        }
                        textItem.setText(itemTitle);
                    }
                    // Each optional section (artist, album, year, the trackInfoShoutcast text and
                    // description) has a heading, a divider and a text view; all three show when
                    // its string is non-empty and all three are GONE otherwise.
                    View headerDivider, divider;
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    headerDivider = v;
                    v = trackInfoView.findViewById(R.id.artist_line);
                    divider = v;
                    textItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textItem != null) {
                            textItem.setText(trackInfoArtist);
                            textItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textItem != null) {
                            textItem.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    headerDivider = v;
                    v = trackInfoView.findViewById(R.id.album_line);
                    divider = v;
                    textItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textItem != null) {
                            textItem.setText(trackInfoAlbum);
                            textItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textItem != null) {
                            textItem.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    headerDivider = v;
                    v = trackInfoView.findViewById(R.id.year_line);
                    divider = v;
                    textItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textItem != null) {
                            textItem.setText(trackInfoYear);
                            textItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textItem != null) {
                            textItem.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerDivider = v;
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    divider = v;
                    textItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textItem != null) {
                            textItem.setText(trackInfoShoutcast);
                            textItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textItem != null) {
                            textItem.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    headerDivider = v;
                    v = trackInfoView.findViewById(R.id.description_line);
                    divider = v;
                    textItem = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textItem != null) {
                            textItem.setText(trackInfoDescription);
                            textItem.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // earlier would be clamped to a zero-height view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textItem != null) {
                            textItem.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Dialog 3's prepare step starts the fetch that suits the pending item's type.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams get a metadata fetch only when isNewBadHtml says the URI
                    // differs from lastBadHtml; otherwise empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            // The listener feeds the result back to this activity.
                            MetadataTask metadataTask = new MetadataTask(new Radio227545ResultListener(this, audioItem));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            // TrackInfo2.empty() makes loadTrackInfo show only title and
                            // description.
                            loadTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        // Other items are read either from a packaged asset or from their URI.
                        TrackInfoCallback listener = new Radio227545TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String srcPathName = audioItem.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty: uri "a.mp3" in folder "f" opens "f/a.mp3".
                                String assetSubFolder = playlist != null ? playlist.folder : null;
                                if (assetSubFolder != null && !"".equals(assetSubFolder)) {
                                    srcPathName = assetSubFolder + "/" + srcPathName;
                                }
                                // openFd throws IOException when the asset is missing, which leads
                                // to the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(srcPathName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // File not found.
                                pendingTask = null;
                                // The pending pair is cleared and the no-info runnable is posted,
                                // so its UI work runs after this prepare call returns.
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio227545NoInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Non-asset items are read from their URI by a stream task.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // With no pending item, an error runnable is posted rather than run during
                        // prepare.
                        handler.post(new Radio227545ErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called with fetched info, possibly from a task callback; clears the pending pair at once and
     * posts the UI work to the main thread.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The posted block closes the progress dialog, fills the info fields and opens dialog
            // 2.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // No info, or the shared empty instance (compared by reference), gives just
                    // the item title and no stats text.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        // Uses the platform line separator; a non-empty song title is added after
                        // a blank line: "Station", separator, separator, then "Song".
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        StringBuilder builder = new StringBuilder();
                        // Stats lines in order: online or offline (status 0 is offline), current
                        // and unique listeners, peak, max, then bitrate; example: status 1 and
                        // bitrate 128 give the online line first and a bitrate line with 128 last.
                        builder.append(
                            getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                            .append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                            .append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator).append(
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(
                            lineSeparator).append(
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        shoutcastInfo = builder.toString();
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their sections hide for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The flag is set before showDialog so onPrepareDialog fills the fields.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every
        // non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds a share line from an item: the title with artist, album and year in parentheses, then
     * the URI for remote items, all wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        // A non-empty title is required for the detailed form; otherwise only the URI is used, or
        // an empty text for a null item.
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            listeningText = item.title;
            boolean openParen = false;
            // Parts are joined with ", " in the order artist, album, year; example: artist "A",
            // year "1999" and no album give "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                listeningText += " (";
                openParen = true;
                if (hasArtist) {
                    listeningText += item.artist;
                    if (hasAlbum) {
                        listeningText += ", " + item.album;
                    }
                    if (hasYear) {
                        listeningText += ", " + item.year;
                    }
                }
                else if (hasAlbum) {
                    listeningText += item.album;
                    if (hasYear) {
                        listeningText += ", " + item.year;
                    }
                }
                else if (hasYear) {
                    listeningText += item.year;
                }
            }
            // For remote items the parenthesis is closed before the URI is added: "Song (A, 1999)
            // " followed by the uri.
            if (item.isRemote()) {
                if (openParen) {
                    listeningText += ")"; // close the parenthesis
                    openParen = false;
                }
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += item.uri;
            }
            // Closes the parenthesis when the remote branch did not already do so.
            if (openParen) {
                listeningText += ")"; // close the parenthesis
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // With no usable title, a non-empty URI becomes the whole text.
            listeningText = item.uri;
        }
        // The result always goes through listening_to, even when the inner text is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
     * shown again.
     */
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
}
