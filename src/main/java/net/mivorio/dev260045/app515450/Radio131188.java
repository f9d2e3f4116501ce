/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads and cache state for each
 * row. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by the Radio131188_PlaylistManager service, which answers with local
 * broadcasts. onStart binds both services and registers three local receivers; onStop undoes all
 * of it and saves the playlist, so state that must outlive a stop goes to preferences or the
 * manager. A long-press menu per row sets ringtones after permission checks, shares, downloads,
 * and opens a track-info dialog fed by background tasks.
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
 * Screen for one radio playlist: it is the list adapter's click and context-menu listener, the
 * click listener for the transport buttons, and the owner of the service connections and receivers
 * that keep the rows and the controls bar in step with the player.
 */
public class Radio131188 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, using the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels.getLabelId, and the share paths
     * pass it to AppLabels.getLabel for the fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built from resources in onCreate; it decides whether onStop saves and onRestart reloads, and
     * it survives recreation through the saved state bundle.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets this to false; when true, the service connection and refreshAdapter start
     * track 0 once and then clear it.
     */
    private boolean needsAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while no refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1
     * means nothing is pending, and every exit of the permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Icon and text color for the controls bar, replaced by applyToolbarTheme from the theme or
     * from the toolbar swatch.
     */
    private int textColor = -536870913;
    /**
     * textColor after tinting through the toolbar theme, recomputed with textColor in
     * applyToolbarTheme.
     */
    private int themedColor = -536870913;
    /**
     * True from onServiceConnected until disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStop also unbinds a connection that has not been
     * delivered yet; this flag and serviceBound together stop onStart from binding twice.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean titleBlinking = false;
    /**
     * Created with the activity, so it posts to the thread that built it; showTrackInfo and the
     * error runnables post through it so dialog calls are made there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Result of bindService for the cache service; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared after the first attempt to play it.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text put in the title view; kept even when the view is missing so it can be saved and
     * restored and compared against the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved so the dialog reopens at the same place after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, server status and description below are the content of dialog 2;
     * onPrepareDialog shows a section only when its text is non-empty, and all are saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means dialog 3 has started or is about to start a
     * load, and it is saved so a recreated screen knows a load was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Last station URI whose status page failed with code -1 or -3; isDifferentHtml compares
     * against it so that URI is not queried again. Volatile so a write made on one thread is seen
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * Running cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private StatusTask cacheConnectTask;

    /**
     * Builds the event name by lower-casing "Radio" and adding a suffix: "Radio" becomes "radio",
     * then "radio_event".
     */
    private static String getAnalyticsEventName() {
        return new StringBuilder().append("Radio").toString().toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved playlist file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAgeMillis is passed
     * through unchanged; callers use 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.LOAD", (Uri) null, this, Radio131188_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131188_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both buttons share one listener, which must tell them apart by its which argument; back or a
     * touch outside goes to cancelListener instead, so callers pass both to reset pending state on
     * every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Takes the fetched info for an item and opens dialog 2 with it. The pending task fields are
     * cleared first so a later cancel of dialog 3 or a destroy does not act on a task that has
     * already finished; the dialog work itself is posted to the handler because a task callback
     * calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        gettingTrackInfo = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes and discards the progress dialog so the next showDialog(3) builds a
                    // new one.
                    removeDialog(3);
                    // empty() is compared by identity, so only that exact object counts as "no
                    // info"; any other non-null result fills the status text.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title is two lines apart, e.g. item
                        // "Station" and song "Song" give "Station", a blank line, then "Song";
                        // with no song title it is just the item title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text is five lines: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum, and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are emptied so onPrepareDialog hides their sections for radio
                    // items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the fields above in onPrepareDialog, so the fields
                    // must be set before this call.
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        // Layout audio_main is the base; onCreate inflates the radio controls into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout after the base class's delayed ad step.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, then either builds the playlist now or leaves it to
        // the manager service; playback itself waits for the service connection made in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131188_activity_title);
        // The stub gets the radio_controls layout; an inflated id of -1 leaves the inflated root's
        // own id in place, and the stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each transport button is looked up once and may be absent from the layout, so every use
        // is null-guarded.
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
        // Row size does not depend on the adapter's contents, so the RecyclerView can skip
        // relayout on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // Only resolved when still -1.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        // True when a track-info load was in progress at save time; it feeds the max-age choice
        // below.
        boolean showingTrackInfo3 = false;
        // Restores the dialog content, the load in progress, title text and the refresh-menu flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo3 = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track to play once the service is connected or the playlist arrives.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When the manager is idle, this screen decides how to get the playlist; when it is busy,
        // the result will come by broadcast.
        if (!Radio131188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio131188_track_types,
                    R.array.Radio131188_track_files
            );
            // Expandable lists are loaded from the saved file. With no track-info dialog in play
            // the max age is 86400000 ms (24 hours); a restored dialog or load passes 0 instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = ((!showingTrackInfo) && (!showingTrackInfo3)) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built here from the resource arrays with automatic
                // expansion, the stored shuffle mode, repeat off and the class name as id, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131188/radio_playlist_515450_260045_131188";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Radio131188_track_files,
                        R.array.Radio131188_track_titles,
                        R.array.Radio131188_track_descriptions,
                        R.array.Radio131188_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A restored bundle already holds both flags; only a fresh start recomputes them from
            // the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio131188_track_types,
                        R.array.Radio131188_track_files
                );
            }
            // During an expansion the refresh progress is started; the menu may not exist yet, in
            // which case updateRefreshProgress remembers the request.
            if (Radio131188_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Routes the hardware volume keys to audio stream 3 while this screen is in front.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (mDisplay != null) {
            displayRotation = mDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme to read the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: share pinned as an action with its icon, or removed; refresh
        // kept only when needRefreshAction is set.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem findItem2 = menu.findItem(R.id.share);
            if (findItem2 != null) {
                findItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem2 != null) {
                    findItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is what updateRefreshProgress and stopRefreshAnimation act on; it is
        // nulled when the item is removed so those calls do nothing, and a progress request made
        // earlier is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131188_activity_title);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Shows a fixed message only.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stores the list scroll position and playback state in preferences before asking the
            // manager to rebuild the list.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the base class also receives these items
            // and its result decides the return value.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat changes need a playlist; without one the item is passed to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Share text is chosen in order: the service's now-playing text (unless it is the
            // no_track string) plus the URI of a remote current item; otherwise the description of
            // the playlist's current item; otherwise "listening to" with the app label. Example:
            // now playing "Song A" on a remote item gives the listening_to text for "Song A", a
            // space, then the item URI.
            case R.id.share: {
                String sb = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
                        sb = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (sb.length() > 0) {
                            sb = sb + " ";
                        }
                        sb = sb + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sb = buildTrackDescription(currentItem);
                }
                String shareText = sb;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, accentColor)});
                }
                // Plain-text ACTION_SEND with the chosen text in EXTRA_TEXT.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Sends the service's stop action; the item counts as handled even with no service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used when opening the system write-settings screen; on return, a granted
        // setting continues to the storage permission check with the saved pair, and a refusal
        // drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    checkPermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service, then starts playback at the playlist's
                // current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist the service moves tracks; otherwise only
                // the local selection moves and the rows are redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass()));
                    return;
                }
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
                    startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each step;
                // no playlist counts as OFF.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean restartTrack = false;
                // Breaking out of this label skips the analytics calls and ends at the shared
                // return true below.
                groups:
                switch (groupId) {
                    case 1: {
                        // Each sound type needs write-settings access first; without it the user
                        // is asked and the group and track are kept pending until the answer comes
                        // back.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(1, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(2, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(3, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        // Shares the long-pressed row's description, or the app label text when
                        // that description is empty; errors give a toast.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String text = buildTrackDescription(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, accentColor)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Downloads the track and asks the cache service to start playback
                            // when done, through a PendingIntent that wraps a play intent for this
                            // track.
                            case 11: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        // PendingIntents whose intents differ only in extras are
                                        // matched by request code. The play intent and the load
                                        // intent each get their own code from IdGenerator.next(),
                                        // so one PendingIntent is not taken for another.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        // The play intent names the track index, the playlist id,
                                        // the manager's action prefix, the title when present, and
                                        // a PendingIntent for the manager's load action.
                                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131188_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio131188_PlaylistManager.createLoadIntent(this, "Radio131188_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // The bound cache service is called directly; unbound,
                                            // the same request goes as a DOWNLOAD intent with
                                            // AUTOPLAY true and the PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Download without playback; only downloadable items that are not live
                            // streams qualify.
                            case 12: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling works only while the cache service is bound.
                            // There is no intent fallback.
                            case 13: {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups play the chosen row; the plain break ends the inner
                            // switch and falls to the analytics calls and return true.
                            case 14:
                            case 15:
                                playTrack(trackIndex);
                                break;
                            case 16: {
                                // Pause and stop act only when the service holds this playlist and
                                // the row is its current track; otherwise nothing is sent.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            }
                            case 18: {
                                // Restarts a track from the beginning by setting its stored
                                // progress to 0; if the row is the track now playing, playback is
                                // stopped first. Rows are redrawn whenever a reset happened.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        restartTrack = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        restartTrack = true;
                                    }
                                    if (restartTrack) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19: {
                                // Removes the row's cached file, through the bound service or a
                                // DELETE intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Records the row and opens progress dialog 3; onPrepareDialog starts the actual
                // load.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            // Any group handled above, even one that did nothing, consumes the selection.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores; the dialog scroll offset is read from the live view only
        // while dialog 2 is showing, otherwise the last stored value is kept.
        super.onSaveInstanceState(outState);
        View scrollView;
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Picks up what the manager did while the screen was stopped: an EXPANDED status leads to
        // a new expansion, a SAVED status to a load with a 24-hour max age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stores scroll position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being handed over; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the running task and removes the dialog so
                        // the next request builds a new one; with no task running, the cancel does
                        // nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                // An empty or missing title shows the track_has_no_title string.
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, server status, description) has a heading, a
                // divider line and a text view; all three are shown with the text when it is
                // non-empty and hidden with GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the newly set text has
                        // been laid out.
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
        } else if (id == 3) {
            // Chooses a loader by item type: live streams query the station status page, asset
            // items read their file from the APK assets, and any other item is read from its URI.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A station whose URI matches the last failed one is not queried; dialog 2
                    // opens at once with only the item title and description.
                    if (isDifferentHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        MetadataTask.ResultListener metadataListener = new MetadataTask.ResultListener() {
                            @Override
                            public void onError(String html, int code) {
                                // A station with no status page (-1) or a bad one (-3) is not
                                // asked again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = trackItem;
                TrackInfoCallback infoListener = new TrackInfoLoadListener(this, trackItem);
                // Assets are opened under the playlist folder when it is set, e.g. folder "radio"
                // and URI "a.mp3" give "radio/a.mp3"; with no folder the URI is used as is.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String str = trackItem.uri;
                        String name = playlist != null ? playlist.folder : null;
                        String path = name != null && !"".equals(name) ? name + "/" + str : str;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and an
                        // empty-info runnable is posted instead of leaving the spinner up.
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new EmptyTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item recorded, an error runnable is posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means read the text color from the toolbar theme; any other value is used directly. The
     * color is applied with SRC_IN so the play, pause and stop icons keep their shapes but take
     * this single color; the title and time texts get it as text color.
     */
    private void applyToolbarTheme(int toolbarWidgetTextColor) {
        if (toolbarWidgetTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = toolbarWidgetTextColor;
        }
        this.themedColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // themedColor falls back to textColor when the theme attribute resolves to 0.
            this.themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv2 = (ImageView) findViewById(R.id.pause);
        if (iv2 != null) {
            iv2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(this.textColor);
        }
        ImageView iv3 = (ImageView) findViewById(R.id.stop);
        if (iv3 != null) {
            iv3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
        // A swatch color of -1 keeps the current controls background; the text color is applied
        // either way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings such as the ringtone needs the user's explicit
        // grant; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without the item it sets
     * startProgressWhenReady so onCreateOptionsMenu retries later.
     */
    private void updateRefreshProgress() {
        boolean progressAnimatorStarted;

        if (refreshMenuItem != null) {
            progressAnimatorStarted = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressAnimatorStarted = false;
        }
        this.startProgressWhenReady = !progressAnimatorStarted;
    }

    /**
     * Collapses the refresh action view and drops any deferred progress request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the in-memory playlist through the manager's setter before starting the SAVE
     * action with this screen's file name; success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.SAVE", (Uri) null, this, Radio131188_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131188_playlist.json");
        Radio131188_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        // Binds the player (unless already bound or binding) and the cache service, registers each
        // receiver once, then refreshes the controls; until the service connects, updatePlaybackUi
        // does nothing.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are nulled in onStop, so this registers them again on every start and never
        // twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Runs only while the service holds this playlist. The title is taken from the service only
     * when no title view is cached (playTrack clears it to force this). A position of -1 shows
     * "0:00". While playing, any earlier tick is removed before one is posted a second later, so
     * only one once-a-second chain runs.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String currentTimeString;
                if (seekPosition != -1) {
                    currentTimeString = TimeFormatter.format(seekPosition);
                } else {
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if ((playlistExpandable) && (!Radio131188_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds both services and drops the player flags, so the next onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the blink is stopped and
        // the time view made visible in case it was left hidden mid-blink.
        trackTitleView = null;
        seekBar = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops references to the loading item and the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the track current in the local playlist, reads it through the adapter, and plays it
     * only when both the item and the service exist. If the player is not bound, binding with the
     * same intent lets onServiceConnected refresh the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's and then plays any pending auto-play track.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service comes from the binder's serviceRef; later steps check it for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                // A service found paused on this playlist starts the time blink.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceListPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service already on the same playlist has
                // its object adopted here and in the adapter, so both share one current index and
                // state.
                if ((serviceListPlaylist == null) || (serviceListPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceListPlaylist)) {
                    playlist = serviceListPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(serviceListPlaylist);
                    }
                }
                // An explicit auto-play track wins over needsAutoPlay, and each is cleared after
                // one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                    return;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                    return;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Order of sources: the local playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist and stores its name under
     * PLAYLIST_MODE, with commit writing synchronously; a toast is shown only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode: the service, the local playlist, then REPEAT_MODE in the
     * shared audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Publishes a minimal playlist built with this screen's path, id and modes, then sends EXPAND
     * with the four resource array ids, the file name and SAVE_AFTER_EXPANDING, and starts refresh
     * progress. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Radio131188_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131188/radio_playlist_515450_260045_131188";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist minimalPlaylist = expander.build();
        Radio131188_PlaylistManager.setCurrentPlaylist(minimalPlaylist);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131188_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131188_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131188_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131188_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131188_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Stores the first fully visible row (-1, none fully visible, becomes 0) under listIndex,
     * which refreshAdapter scrolls back to, plus the playback state name and current index when a
     * playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * False for null and for the URI that last failed; true otherwise.
     */
    private boolean isDifferentHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the service's cache
     * path for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, e.g. title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; remote items add a space and their
     * URI; without a title the URI alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String url;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    url = audioItem.uri;
                    if (title.length() > 0) {
                        description = title + " " + url;
                    } else {
                        description = title + url;
                    }
                } else {
                    description = title;
                }
            } else {
                url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, new Object[]{description});
        return message;
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist on later ones, then scrolls
     * to the saved row. A pending auto-play track plays only when the service is stopped, or
     * paused on another playlist, and is cleared either way; needsAutoPlay does the same with
     * track 0. With neither pending, the method returns early.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio131188
                    )
            );
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * statusText is stored even when no title view exists, so it can be saved and compared later.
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

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the first instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Stores the pending pair, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50 (handled in onActivityResult), while cancel,
     * back or any other button clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Checks the storage permission. When granted, the sound is set now and the pair cleared. When
     * a rationale is due, a dialog explains first and OK requests with pendingRequestCode;
     * otherwise the request goes out directly. onRequestPermissionsResult maps the code back to
     * the sound type.
     */
    private void checkPermissionAndSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio131188.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only the three sound types are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused; the
     * phone ringtone is refused on devices without a phone radio. Otherwise the item, playlist
     * folder and sound type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        AudioItem audioItem = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasCellular()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        int nowPlaying2;
        boolean playingThisPlaylist = nowPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        int playbackViewVisibility;
        if (playButton != null) {
            if (playingThisPlaylist) {
                playbackViewVisibility = View.GONE;
            } else {
                playbackViewVisibility = View.VISIBLE;
            }
            playButton.setVisibility(playbackViewVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                nowPlaying2 = View.VISIBLE;
            } else {
                nowPlaying2 = View.GONE;
            }
            pauseButton.setVisibility(nowPlaying2);
        }
    }

    /**
     * Updates the seek bar and time text once per second, reposting itself only while the service
     * is playing. It posts through the seek bar when one is cached, otherwise through the time
     * view; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when both exist and the service's playlist counts as the same playlist as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is not 0, the platform's value for
     * no phone radio.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != 0);
    }

    /**
     * Ignores every broadcast unless the service is on this screen's playlist, then updates the
     * controls by action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String nowPlayingText;
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The state extra holds the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused starts the time blink; Playing and Preparing stop it and make the
                    // time visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here if not cached; the title is cleared
                        // unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                            setTrackTitle(nowPlayingText);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
            }
            if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // replaced by an empty title unless the title already reads no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = Radio131188.this.getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title view.
                String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are not acted on by this screen.
        }
    }

    /**
     * On connect it points the cache service at its current file, preloads this screen's cache
     * file, and starts CacheSyncTask to reconcile the rows; on disconnect it clears the flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131188_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131188.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectTask = null;
        }
    };

    // Hands the new playlist to the service, keeping the service's current track selected when the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; the service gets the new list in
        // every other case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches ours but is the same playlist as the
                // new one, the new list's current index is set to the track the service is on. The
                // service's index is kept if its item is the one playing; otherwise the playing
                // item is found in the new list by item, then by URI. Example: service index 2 but
                // playing the item now at 5 gives index 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager service's results: new playlists after load or expand, an expansion
         * after a failed load, and progress stop on expansion errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one.
                setService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is reset to OFF while shuffle keeps the current mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio131188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved again at once; an expanded one is not saved here,
                    // since the EXPAND request already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                setService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio131188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen, by stopping refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    /**
     * Runs off the main thread, reading the activity's playlist, services and cache, and
     * reconciles each row's cache record. With a player it also marks which row is playing,
     * streaming or paused; without one it only fixes pins. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131188 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Flags are read once per run from NetworkState.isCacheAllowed and
                // NetworkState.isDownloadAllowed.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean cellular = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThis = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, the comparison item comes from
                    // AudioItem.empty(); same is only acted on together with playingThis.
                    AudioItem currentItem = playingThis ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Each loop stops early once the task is cancelled.
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); itemIndex++) {
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String path = item.uri;
                            boolean same = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; a DOWNLOADED entry becomes pinned under the
                                // same conditions, or drops to NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(path, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are downloaded when downloads are allowed and the
                                // item is downloadable and not live; PLAYING or STREAMING entries
                                // that are not the current track become STOPPED.
                                if (cellular && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !same)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused; in any other player state it is skipped.
                            if (playingThis && same) {
                                CacheItem.CacheState playState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(path, playState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only pins are reconciled, by the same rules as above.
                    int count = currentPlaylist.size();
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); itemIndex++) {
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether rows need redrawing.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a run that changed something and was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if ((!isCancelled()) && (cacheChanged) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible, so paused time blinks; it is
     * started on Paused and stopped on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });

}
