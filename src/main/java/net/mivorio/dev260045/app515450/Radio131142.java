/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and a
 * bound AudioCacheService. The playlist is either built directly from resource arrays or, when it
 * is expandable, obtained through Radio131142_PlaylistManager service intents (load, expand, save)
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two methods must stay paired. Transport buttons, list clicks and
 * context-menu items send action intents to the services, while AudioServiceReceiver updates the
 * title, seek bar, time text and play/pause buttons only while the service holds this activity's
 * playlist.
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

public class Radio131142 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ActivityHelper sharedState = new MivorioActivity.ActivityHelper();
    /**
     * Starts as STREAM and is overwritten in onStart from PodcastPreferences, so the value only
     * reflects preferences after the first onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true in playbackConnection.onServiceConnected and false on disconnect;
     * bindRequested turns true as soon as bindService is issued, so onStop can unbind a binding
     * whose connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the boolean returned by bindService for the cache service and is set again on
     * connection; onStop unbinds cacheConnection only while it is true.
     */
    private boolean cacheBound;
    private StatusTask cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    /**
     * Mirrors whatever setTrackTitle last wrote, even when the title view is absent; it is saved
     * under "StatusText" and compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it once, and it is passed to AppLabels.getLabel for
     * share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * permissionRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * permissionRequestArg the playlist position while the write-settings screen or a permission
     * dialog is open; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the text of the
     * visible toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Starting colour values that applyControlColor overwrites during onCreate when a toolbar
     * theme is present, and again whenever onToolbarSwatchReady reports a title colour.
     */
    private int controlColor = -0x20000001;
    private int tintColor = -0x20000001;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; as initialised here only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * A new CacheSyncTask is created every time the cache service connects; onStop cancels it
     * before unbinding so the background loop, which checks isCancelled on each track, stops
     * touching the service.
     */
    private CacheSyncTask cacheTask;

    /**
     * Toggled on each blinker tick; false means the next tick hides the time text, true means it
     * shows it again.
     */
    private boolean blinkState = false;

    /**
     * Flips the elapsed-time text between visible and invisible on each tick, giving a blinking
     * clock while playback is paused. Starting from blinkState false, tick one hides the text and
     * sets true, tick two shows it and sets false. Every path that stops the blinker also forces
     * the text back to VISIBLE so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkState) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the metadata error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads the scroll offset of its scrollview while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The track-info texts and scroll offset are written to the instance bundle and read back in
     * onCreate, so dialog 2 can be refilled identically after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; if it survives in the saved bundle,
     * onCreate treats a fetch as still in progress and requests the playlist with a zero maximum
     * age.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI compared by isNewHtml when a live stream's info is requested; a live item whose URI
     * equals it skips the network fetch and shows an empty TrackInfo2. It is volatile because it
     * is read and written from callbacks as well as the UI thread.
     */
    volatile String lastHtml;

    /**
     * True while dialog 2 should be on screen; the dialog's OK button and cancel listener clear
     * it, and onCreate skips the one-day cache age when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the playlist manager service rather than being built in
     * onCreate; it selects the load/expand paths and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first of
     * onServiceConnected or refreshAdapter that has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing this activity and the key "material".
        return sharedState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this hook to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed ad work, fills contentAdLayout with a content ad.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131142_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // inflate() replaces the stub in the hierarchy with radio_controls; passing View.NO_ID as
        // inflated id keeps the id declared inside that layout. If inflation yields nothing the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View content = stub.inflate();
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if the field is still null and gets this activity
        // as click listener only if the layout contains it; a layout without, say, a stop button
        // just leaves that field null.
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

        // The recycler is used without a null check here and in many handlers, so audio_main must
        // contain R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance from AppLabels; the share paths pass it back to
        // AppLabels.getLabel for the fallback text.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        // Set when a track-info fetch was in progress at save time; it forces loadPlaylist to
        // receive a zero maximum age instead of one day.
        boolean needProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 because onSaveInstanceState writes it only when the
            // info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressActive and refreshAction are restored before the options menu is recreated,
            // so onCreateOptionsMenu can keep the refresh item and re-show its spinner.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Missing or absent extra gives -1, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist source is chosen now;
        // otherwise a request started by an earlier instance is still running and its result
        // reaches PlaylistManagerReceiver.
        if (!Radio131142_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131142_track_types, R.array.Radio131142_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) for a fresh screen,
                // and 0 when track info is showing or was being fetched.
                loadPlaylist(!showingTrackInfo && !needProgress ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with automatic expansion, the current shuffle
                // mode, repeat off and this class's name as id, then bound to the list by
                // refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131142/radio_playlist_515450_260045_131142";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio131142_track_files,
                        R.array.Radio131142_track_titles, R.array.Radio131142_track_descriptions,
                        R.array.Radio131142_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // Only on first creation is expandability computed here; refreshAction is set to the
            // same value so the refresh menu item appears exactly when the playlist is expandable.
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131142_track_types, R.array.Radio131142_track_files);
            }
            // While the manager is expanding, showRefreshing either spins the refresh item or,
            // with no menu yet, sets progressActive so onCreateOptionsMenu shows the spinner
            // later.
            if (Radio131142_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyControlColor derive the control colour from the toolbar theme's text
        // colour.
        applyControlColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event"; the callers in this class
     * discard the returned string.
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131142_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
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
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves scroll position and playback state, then asks the manager to re-expand the
                // playlist from resources, which also shows the refresh spinner.
                savePlayerState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop request is sent as a service intent built from the service's own
                    // stop action and class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem checkItem = playlist.getItem(position);
                    if (checkItem != null) {
                        boolean isLive = checkItem.type.isLiveStream();
                        // Storing the item before showDialog(3) matters: onPrepareDialog for
                        // dialog 3 reads pendingItem to decide which fetch to start.
                        pendingItem = checkItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Ringtone, notification and alarm groups first need the WRITE_SETTINGS grant;
                // without it the group and position are stored and the user is sent to system
                // settings, and onActivityResult resumes the action.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyPermissionAction(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyPermissionAction(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyPermissionAction(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Builds the share text for the chosen row rather than the current track; a
                // missing item or playlist shows an error toast and falls through to return true
                // without sharing.
                if (shareAllowed) {
                    String msg = null;
                    boolean canShare = false;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            canShare = true;
                            msg = buildListeningText(item2);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (canShare) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, msg);
                        startActivity(i);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Only downloadable, non-live items qualify. A play PendingIntent is built
                    // carrying the track index, player type 3, playlist id, manager prefix and
                    // title, plus a nested PendingIntent that reloads the saved playlist file; the
                    // cache service fires it once the download completes.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator,
                        // so the load and play intents are kept as separate PendingIntents.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131142_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131142_PlaylistManager.createLoadIntent(this,
                                "Radio131142_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                        // the cache service instead.
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, playPending);
                            }
                            else {
                                Intent download = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                                download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playPending);
                                startService(download);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Downloads without auto-play, through the bound cache service when available
                    // and otherwise through a DOWNLOAD service intent with AUTOPLAY false.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                            return true;
                        }
                        Intent download = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                        download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the case breaks out and
                // still reports the item handled.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups simply play the chosen row, as a list tap does.
                playTrack(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track; other rows fall through with no effect.
                if (audioService != null && playlist != null) {
                    boolean good = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (good && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean good = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (good && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // Resets the stored playback progress of the row to 0. If the row is the service's
                // current track of this playlist, playback is stopped first; then the list is
                // redrawn so the row shows the reset progress.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean good = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (good && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Deletes the cached file through the bound cache service, or starts the
                        // cache service with a DELETE intent naming the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        Intent delete = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, saving the choice and showing a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the current
                // mode counts as OFF, so the next mode is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
        savePlayerState();
        retained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131142_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Store any final state...
        if (playlistExpandable && !Radio131142_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // bindRequested covers a bind issued in onStart or playTrack whose connection has not been
        // delivered yet.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = bindRequested = false;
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
        trackTitle = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
            timeCurrent.setVisibility(View.VISIBLE);
        }
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch so its callback does not act on a destroyed activity, and
        // drops the pending item and service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    applyPermissionAction(permissionRequestCode, permissionRequestArg);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Adopts the service reference, then reconciles playlists. A service with no or an empty
     * playlist receives this one without auto-play; a service already holding the same playlist
     * has its instance adopted here and given to the adapter, so index and state stay shared; a
     * service playing another playlist is left alone. A pending auto-play then starts, with an
     * explicit track taking priority over track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef; the current cache file is set and
            // this activity's cache file preloaded before CacheSyncTask reconciles cache records
            // with the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131142_cache.dat");
            cacheTask = new CacheSyncTask(Radio131142.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View labelView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the saved scroll offset is applied after the new
                                // description has been laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // For dialog 3 the fetch is chosen by item type. Live streams fetch server metadata
            // only when their URI differs from lastHtml, otherwise they show an empty TrackInfo2
            // at once. Non-live items read tags from an asset file descriptor or from the stream
            // URI. Each started task is stored in metadataTask so cancelling the dialog can stop
            // it.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataTask.ResultListener listener = new Radio131142$15(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio131142$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Asset paths are prefixed with the playlist folder when one
                                    // is set, e.g. folder "radio" and uri "a.mp3" open
                                    // "radio/a.mp3".
                                    path = folder + '/' + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131142$17(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Radio131142$18(this));
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread, so it may be
     * called from a task callback. A TrackInfo2 that is the empty instance, compared by reference,
     * yields only the item's title. Otherwise a non-empty song title is appended after a blank
     * line, e.g. "Station" and "Song" become "Station", empty line, "Song", and the server lines
     * list offline (status 0) or online, listeners, peak, maximum and bitrate. Artist, album and
     * year are blanked and the scroll offset reset before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final TrackInfo2 innerInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (innerInfo != null && innerInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (innerInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + innerInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString((innerInfo.status == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) +
                                newline + getString(R.string.metadata_current_listeners,
                                innerInfo.currentListeners, innerInfo.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, innerInfo.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, innerInfo.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, innerInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result is discarded, so lastHtml is left as it was; only
                    // Radio131142$15.onError records a URI.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False with no cache service or an empty file name; otherwise checks the file at the path the
     * cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the live playback state, on a background thread that reads the activity's fields directly.
     * doInBackground returns whether any record changed, and onPostExecute redraws the list only
     * in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131142 activity;

        CacheSyncTask(Radio131142 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean cacheDownloadRapidly = NetworkState.isDownloadAllowed();
                AudioCacheService cacheService = activity.cacheService;
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item counts as current.
                    AudioItem currentItem = matchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Per tracked item: a pinned entry is unpinned when caching is off or its file
                    // is gone; a DOWNLOADED entry is pinned if its file exists, else reset to
                    // NONE. QUEUED entries start downloading when rapid downloads are allowed,
                    // PLAYING or STREAMING entries that are not the service's current item become
                    // STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
                    // service.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String stream = item.uri;
                            // Compared against AudioItem.empty() when the service plays another
                            // list, so no row matches there.
                            boolean matchesItem = item.isSameAs(currentItem);
                            if (cacheService.isTracked(stream)) {
                                CacheItem cacheItem = cacheService.getCacheItem(stream);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(stream, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(stream, true);
                                    }
                                    else {
                                        cacheService.setStatus(stream, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState is read from the CacheItem fetched before the status
                                // updates above.
                                if (cacheDownloadRapidly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!matchesPlaylist || !matchesItem) {
                                            cacheService.setStatus(stream, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            if (matchesPlaylist && matchesItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(stream,
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(stream, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the pinned and downloaded checks run;
                    // playback states are left as they are.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String stream = item.uri;
                            if (cacheService.isTracked(stream)) {
                                CacheItem cacheItem = cacheService.getCacheItem(stream);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(stream, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(stream, true);
                                    }
                                    else {
                                        cacheService.setStatus(stream, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Pause is shown and play hidden only when the caller passes true and the service holds this
     * playlist; any other case shows play. The Paused and Stopped branches pass false, so they
     * always show the play button.
     */
    private void updatePlayPauseButtons(boolean checkThisPlaylist) {
        boolean isSameList = checkThisPlaylist && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSameList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSameList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service, dropping every one while the service
     * holds a different playlist. STATE_CHANGED carries a state name that valueOf must match
     * exactly, and after any state the list is redrawn so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Stopped: {
                        // Stopped resets the seek bar and time to "0:00", shows play, ends
                        // blinking and blanks the title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the title and time and restarts one-second progress
                        // polling through updateNowPlaying, then shows pause.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the service's now-playing text and pause, and resets
                        // seek bar and time for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position goes to the seek bar when one has been found and is always
                // formatted into the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; a text arriving while
                // the service is stopped blanks the title instead, unless the placeholder is
                // already shown.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the message when one is supplied.
                String extra = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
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
     * Applies results from the playlist manager. For LOADED and EXPANDED, isCurrentPlaylist and
     * the shuffle mode are read before the playlist field is replaced, so they describe the old
     * list. The new list gets repeat OFF and that shuffle mode, is synced to the service and bound
     * to the adapter. LOADED also saves it and restarts blinking when the service is paused on it,
     * EXPANDED hides the spinner, and NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service should switch to the new list when it has no playlist or holds
                    // the same one.
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio131142_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist can only be true when audioService was non-null, so
                        // this dereference relies on that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Check for paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio131142_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the refresh spinner; loading and
                // saving errors are ignored. The status must name a PlaylistStatus constant for
                // valueOf.
                String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is still the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, so the matches check compares the service's
        // list with the new one. A non-matching list with a different identity makes the method
        // return before handing anything over. For the same identity, the service's current index
        // is kept when it still points at the service's current item; otherwise that item is
        // looked up in the new list, first as an item and then by URI. Example: service index 3
        // but current item found at 5 in the new list gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list inherits the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores its enum name under
     * "REPEAT_MODE"; the toast appears only for a non-empty message, and menu selections pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates both the local playlist and the service's own list, which may be a different object,
     * and stores the enum name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A shared preferences file named for the audio activity; the list index and player state go
     * instead to this activity's own getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whether or not
     * audio is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The local playlist's mode wins, then the service's, and SEQUENTIAL is the default when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The first call creates a PlaylistAdapter with this activity as click and context-menu
     * listener; later calls only swap its playlist. The saved "listIndex" scroll position is then
     * restored. A pending auto-play fires only when the service is stopped, or paused on a
     * different playlist, and is consumed either way; for example, a service paused on this same
     * playlist keeps playing nothing new and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131142));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean useNew = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && useNew)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean useNew = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && useNew)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme's text colour, keeping the previous
     * controlColor when no toolbar theme is set; any other value is used as given. tintColor is
     * derived from it through the theme, while play, pause and stop icons are tinted with SRC_IN
     * and the title and time text coloured with controlColor itself.
     */
    private void applyControlColor(int c) {
        if (c == -1) {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                controlColor = c;
            }
        }
        else {
            controlColor = c;
        }
        tintColor = controlColor;
        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbar_theme), controlColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores empty messages and reuses one Toast instance for the rest.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * WRITE_SETTINGS became a special grant in Android M; earlier versions treat it as available.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Devices without a TelephonyManager count as phone-capable; PHONE_TYPE_NONE marks a device
     * that cannot take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * refreshItem is the action-bar refresh item when the menu has one, progressActive records a
     * spinner requested while no such item existed, and refreshAction decides whether the menu
     * keeps the refresh item; the latter two survive recreation through the instance bundle.
     */
    private MenuItem refreshItem;
    private boolean progressActive;
    private boolean refreshAction;

    /**
     * With a refresh item the spinner appears now and no request stays pending; without one,
     * progressActive stays true so onCreateOptionsMenu shows it later.
     */
    private void showRefreshing() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressActive = pending;
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is taken from the service only
     * when the trackTitle field is null, which playTrack and onStop arrange. A position of -1
     * shows "0:00", and while playing the progress updater is removed before being re-posted one
     * second later so only one polling loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();
                setTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.removeCallbacks(progressUpdater);
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and the
     * formatted time; -1 shows "0:00". It re-posts itself on the seek bar when one is known,
     * otherwise on the time text, and stops re-posting once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps the ringtone types used here, 1, 2 and 4, to display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index, in this activity's private
     * preferences.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Looks up the time view lazily, so calls before it exists or after it is missing are silently
     * ignored.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * The manager reads the static current playlist, so it must be set before the SAVE intent
     * starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.action.SAVE", null,
                this, Radio131142_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131142_playlist.json");
        Radio131142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.action.LOAD", null,
                this, Radio131142_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131142_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty expander carrying path, modes and id, passes the four
     * resource-array ids and the file name, and asks it to save after expanding; the result
     * arrives as PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131142_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131142/radio_playlist_515450_260045_131142";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131142_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131142_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131142_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131142_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131142_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131142_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * The local current index is set first; nothing is sent when the adapter is missing or has no
     * item at the position. The service receives this playlist without auto-play and a play intent
     * for the index. trackTitle is nulled so updateNowPlaying re-reads the title; when the service
     * is not yet bound the same play intent is also used to bind, and the connection callback
     * refreshes the screen.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitle = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = permissionRequestArg = -1;
    }

    /**
     * Requires mounted external storage. Live streams cannot become a ringtone, and the plain
     * ringtone type needs phone hardware; each refusal shows a toast naming the type. Otherwise
     * SetRingtoneService receives the item, playlist folder and type, and reports back through
     * local broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem currentRecording = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    currentRecording = playlist.getItem(position);
                }
                if (currentRecording != null) {
                    if (currentRecording.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", currentRecording);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the group and position, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, while Cancel or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Stores the group and position first because the rationale dialog callback and
     * onRequestPermissionsResult read them from the fields. Without storage permission it shows a
     * rationale when Android suggests one, else requests directly using the group as request code.
     * With the permission granted it acts at once, group 3 mapping to alarm type 4, and clears the
     * pending request.
     */
    private void applyPermissionAction(int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio131142.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setAsRingtone(arg, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(arg, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(arg, 4);
                    break;
                }
            }
            permissionRequestCode = permissionRequestArg = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Uses the title followed by any of artist, album and year in parentheses, e.g. title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)"; remote items append a space and their URI.
     * Without a title the URI alone is used, and the result is always wrapped in the listening_to
     * string, so even a null item produces that string with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String subject = item.title;
            if (subject != null && subject.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String path = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showPath = path != null && path.length() > 0;
                String elements = subject;
                if (showArtist || showAlbum || showPath) {
                    elements += " (";
                    if (showArtist) {
                        elements += artist;
                        if (showAlbum) {
                            elements = elements + ", " + album;
                        }
                        if (showPath) {
                            elements = elements + ", " + path;
                        }
                    } else if (showAlbum) {
                        elements += album;
                        if (showPath) {
                            elements = elements + ", " + path;
                        }
                    } else if (showPath) {
                        elements += path;
                    }
                    elements += ")";
                }
                if (item.isRemote()) {
                    msg = (elements.length() > 0 ? elements + " " : elements) + item.uri;
                } else {
                    msg = elements;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * True for any non-null URI that differs from lastHtml, including every non-null URI while
     * lastHtml is still null.
     */
    private boolean isNewHtml(String newUri) {
        return newUri != null && !newUri.equals(lastHtml);
    }
}
