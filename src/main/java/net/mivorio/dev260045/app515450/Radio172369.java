/*
 * Drives a radio playlist screen. It gets its playlist in one of two ways: built directly from
 * string-array resources, or loaded and expanded by Radio172369_PlaylistManager, which reports
 * back through local broadcasts. It shows the tracks in a RecyclerView and binds to AudioService
 * for playback and to AudioCacheService for cached downloads. Buttons and menu items become
 * intents started on AudioService, and AudioServiceReceiver broadcasts update the title, time,
 * progress and play/pause buttons. Track metadata, ringtone permissions and list position all pass
 * through shared fields, the instance-state bundle and the activity preferences, so rotations and
 * restarts restore the same view.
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
 * Activity that is its own click listener, adapter item-click listener and context-menu builder,
 * so the control buttons and each playlist row report back here. Most work depends on two
 * asynchronous connections, to the audio and the cache services, so nearly every method first
 * checks audioService, cacheService and playlist for null.
 */
public class Radio172369 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected void setContentView() {
        // The base activity calls this hook to install the layout; every findViewById below
        // assumes the ids defined in audio_main and the controls stub inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
	
    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is whatever the shared helper reports for this
        // activity with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; they must differ
     * because each callback dispatches on the id with a switch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_METADATA = 3;

    /**
     * Last text given to setTrackTitle; it is saved in the bundle as "StatusText" and compared
     * with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Background colour for the controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * True when the track resources describe a playlist that the manager must expand; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both ready; it is cleared after
     * one use in updateAdapter or onServiceConnected.
     */
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until audioConnection reports the bound service, and set back to null in onDestroy;
     * every caller checks for null first.
     */
    private AudioService audioService;
    /**
     * Looked up lazily only in the Stopped broadcast branch and cleared in onStop, so it is often
     * null and the progress code falls back to the time view alone.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private View trackInfoView;
	
		// Used by the code that saves/restores track information when screen rotation occurs.
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
    /**
     * Track whose metadata is being fetched. Non-null means a query is outstanding; it is saved as
     * a parcelable so a recreated activity can resume it.
     */
    AudioItem pendingTrackItem;
	/**
	 * Background metadata query for the track info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	volatile String lastBadHtml;	// Suppress additional queries if the first one returns erroneous results.
	private boolean retainingInstance;
    private AudioCacheService cacheService;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, and also null when the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu replays
     * startRefreshProgress when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection reports; onStop unbinds if either is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the return value of bindService, so it is true while a bind is in progress, not only
     * once the service has connected.
     */
    private boolean cacheBound;
    /**
     * Each flag below gates one entry of the track context menu and the handler for it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    /**
     * Phase of the blinking time display; flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread even when the caller is a background task.
     */
    private final Handler handler = new Handler();
    private StatusTask cacheHelper;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Defaults for control and tint colours until applyThemeColors replaces them.
     */
    private int controlColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by updateAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Track waiting for a ringtone permission; -1 means nothing is pending. It is always set and
     * reset together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Label id used when share text must name the app; -1 until onCreate looks it up.
     */
    int artPlaceholderId = -1;
    private static boolean initialized = true;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Request code (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) waiting for a
     * permission result; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast, so a fast series of messages replaces the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Each tick flips the time view between visible and invisible. The timer runs only while the
     * service is paused on this playlist, which makes the paused position flash.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling position poll. Each run shows the service position and posts itself again
     * one second later, but only while the service reports playing, so the chain ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int secs = audioService.getPosition();
                    // A position of -1 means the service has no position, so "0:00" is shown
                    // instead of formatting it; otherwise 75 seconds, for example, goes through
                    // TimeFormatter.format(75).
                    if (secs != -1) {
                        progressBar.setProgress(secs);
                        setCurrentTimeText(TimeFormatter.format(secs));
                    }
                    else {
                        progressBar.setProgress(secs);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling from inside the runnable keeps one chain alive;
                    // refreshPlaybackState removes pending callbacks before posting so that two
                    // chains never run together.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // When the seek bar has not been looked up, only the time text is updated and
                    // the time view carries the repeating post.
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        setCurrentTimeText(TimeFormatter.format(secs));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Also records the text in statusText so the title can be restored after rotation. The view is
     * looked up lazily because it may not exist before the controls stub is inflated.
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
     * The time view is looked up lazily, and a missing view is silently ignored.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The item comes from the adapter, not the playlist, so nothing happens until the adapter
     * exists or while the service is unbound. Otherwise the playlist is handed to the service and
     * a play intent carrying TRACK_INDEX is started.
     */
    private void playTrack(int trackIndex) {
        // The index is set on the local playlist first so the adapter and a later saveListState
        // see the chosen track even before the service reacts.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem playItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The same player type value 3 is set on the service here and sent as the
                // PLAYER_TYPE extra elsewhere; the paths must agree.
                audioService.playerType = 3;
                // Auto-play is turned off because the explicit play intent below chooses the
                // track.
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running after this activity unbinds; binding
                // alone would not keep playback going.
                startService(startIntent);
                // refreshPlaybackState writes the now-playing title only while trackTitleView is
                // null, so clearing it here makes the next refresh show the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // bindRequested is set before binding so onStart and onStop both see the bind
                    // in progress before the connection reports.
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Try to update title view.
                    refreshPlaybackState();
                }
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // static setCurrentPlaylist call, which must come before startService.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.action.SAVE", null, this, Radio172369_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172369_playlist.json");
        Radio172369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes a maximum
     * age of 0 while a dialog or query is being restored, and 24 hours otherwise.
     */
    private void loadPlaylist(long maxAgeMSecs) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.action.LOAD", null, this, Radio172369_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172369_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        startService(loadIntent);
    }

    /**
     * Starts an asynchronous expansion: a template playlist with this activity's id and modes is
     * registered with the manager, and the resource ids of the track arrays go in the intent. The
     * manager saves the result and broadcasts PLAYLIST_EXPANDED or ERROR, and those paths stop the
     * refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172369_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio172369/radio_playlist_515450_260045_172369";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle mode is carried into the template, so re-expanding keeps the user's
        // shuffle choice.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same as in onCreate, so playlists built from resources and
        // expanded ones carry the same id.
        expander.id = getClass().getName();
        Radio172369_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172369_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172369_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172369_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172369_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172369_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position saved by saveListState and consumes any pending auto-play request. It does nothing
     * before onCreate has found the RecyclerView.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172369);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's private preferences file, not the shared file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // For example, if the service is playing a different playlist, nothing starts, but
            // autoPlayTrack is still reset to -1 so the request is never retried.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Both auto-play requests are cleared together, so at most one track is
                // auto-started per launch.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Builds the share text. For title "Song", artist "A", no album and year "1999", it builds
     * "Song (A, 1999)". A remote item also gets its uri appended after a space, and an item
     * without a title contributes only its uri.
     */
    private String describeTrack(AudioItem trackItem) {
        String sharedText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    sharedText = title + " (";
                    if (hasArtist) {
                        sharedText += artist;
                        if (hasAlbum) {
                            sharedText += ", " + album;
                        }
                        if (hasYear) {
                            sharedText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        sharedText += album;
                        if (hasYear) {
                            sharedText += ", " + year;
                        }
                    }
                    else {
                        // Only the year is present.
                        sharedText += year;
                    }
                    sharedText += ")";
                }
                else {
                    sharedText = title;
                }
                if (trackItem.isRemote()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += trackItem.uri;
                }
            }
            else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    sharedText = trackItem.uri;
                }
            }
        }

        // Every result, even an empty one, is wrapped in the listening_to format string.
        sharedText = getString(R.string.listening_to, sharedText);
        return sharedText;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored, so an adapter reporting no position never reaches
        // playTrack.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns false for a null url or one equal to lastBadHtml, and true otherwise.
     */
    private boolean differsFromLastBadHtml(String url) {
        // Suppress additional queries if the first one returns erroneous results.
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }
	
	/**
	 * Called when a metadata query finishes, possibly off the UI thread. It clears the query state
	 * at once and posts the UI work to the handler. That work dismisses the progress dialog, fills
	 * the track fields from the result and opens the info dialog.
	 */
	void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismissDialog, so onCreateDialog builds a fresh
					// progress dialog for the next query.
					removeDialog(DIALOG_GET_METADATA);
					String newline = System.getProperty("line.separator");
					// A missing result, or one that is the same object as TrackInfo2.empty(),
					// falls back to the item's own title with no status section.
					if (info == null || info == TrackInfo2.empty()) {
						// Discard empty information.
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else {
                        String result = info.getSongTitle();
                        // The song title from the stream is added below the item title with a
                        // blank line between them, and only when it is not empty.
                        if (result.length() > 0) {
                            trackTitle = item.title + newline + newline +  result;
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Builds five lines: online or offline (chosen by info.status != 0),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined with the platform line separator.
                        trackShoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
					}
					// These fields are cleared so values from a previously shown track never
					// appear; onPrepareDialog hides every section whose field is empty.
					trackArtist = "";
					trackYear = "";
                    trackAlbum = "";
                    trackDescription = item.description;
					// A new result always opens scrolled to the top, unlike a restored dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which reads the track fields set above,
					// so they must be assigned first.
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172369_activity_title);
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode
        // and setRepeatMode.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Shuffle mode comes from the local playlist if one exists, else from the service, else
     * SEQUENTIAL.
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

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playback state
     * name and current index when a playlist exists. commit() writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service is bound and holds a playlist the local one recognizes as the
     * same; broadcasts and buttons use this to tell this screen's playback from another screen's.
     */
    private boolean isPlaylistActive() {
        boolean active = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * If no TelephonyManager is available the device is assumed to have telephony; otherwise only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady for
     * onCreateOptionsMenu; otherwise the item's action view is expanded now.
     */
    private void startRefreshProgress() {
        boolean progressBeforeCreate = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            progressBeforeCreate = true;
        }
        progressWhenReady = progressBeforeCreate;
    }

    /**
     * Also clears any deferred request, so a menu created later will not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Null or empty messages are dropped.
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

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony exists when the type is a ringtone. Each failure
     * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs telephony, but notification and alarm sounds are allowed
                    // without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only while the service plays this activity's playlist. It redraws time and buttons, and
     * the title only when the view reference was cleared. It restarts the one-second updater with
     * removeCallbacks first, so repeated calls never stack posts.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int secs = audioService.getPosition();
                if (secs != -1) {
                    setCurrentTimeText(TimeFormatter.format(secs));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows play or pause, never both. The pause button only appears while this activity's
     * playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown while this activity's playlist is playing.
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons and the shuffle/repeat indicators. Play, pause and stop go to the
     * service as intents. Prev and next go to the service only while it plays this playlist;
     * otherwise they just move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist's current index, or 0 when no playlist has
                    // loaded.
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playIndex);
                    startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEventName();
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it is
                // treated as OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which must branch on the button id; back or outside taps go
     * to the cancel listener.
     */
    private void showConfirmDialog(String appRequester,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(appRequester).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track index, which is
     * how onContextItemSelected knows both. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An accent colour of -1 means none was supplied, so the toolbar theme's text colour is used.
     * The chosen controlColor is applied to the play, pause and stop icons and to the title and
     * time text. tintColor is derived from it through the themed context.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            controlColor = accentColor;
        }
        else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        tintColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        // Tint the playback controls.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int navbarColor, int primaryColor) {
        // -1 means no swatch colour, and the controls background is left as it is.
        if (navbarColor != -1) {
            controlsBackgroundColor = navbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Returns here from the system write-settings screen. If the grant was given, the ringtone
     * request remembered before leaving is resumed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQ_CODE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        applyRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request first, because the permission result arrives later in another callback.
     * Without storage permission it either shows a rationale or asks at once, using the request
     * type as the permission request code so onRequestPermissionsResult can map back. With
     * permission it applies now and clears the pending state.
     */
    private void applyRingtone(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio172369.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            switch(requestType) {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The item id is the track index and the group id selects the action; -1 ids and unknown
     * groups go to the base class. Group 6 only records the track and opens the progress dialog,
     * and onPrepareDialog starts the actual query.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            switch(item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                case 1:
                    // Each ringtone-type group first checks the system write-settings grant;
                    // without it the user is sent to the settings screen and the request resumes
                    // in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtone(REQUEST_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtone(REQUEST_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtone(REQUEST_ALARM, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM, id);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause (16) and stop (17) act only when the chosen track is the current one
                    // in the service's playlist; for other tracks nothing is sent.
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                // Resets the cached playback progress of the track to 0. If it is the track now
                // playing in the service, playback stops first, and the list is redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String sharedText = describeTrack(shareItem);
                                // Only reached if describeTrack returned an empty string; the app
                                // label then names what is being listened to.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, artPlaceholderId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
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
                // Queues a download that auto-plays when done. The play intent carries the track
                // index, player type, playlist id, manager prefix, title and a pending load intent
                // for the saved playlist. Both PendingIntents get fresh request codes from
                // IdGenerator.next() so they do not collide with earlier ones. Live streams and
                // non-downloadable items fall through to the final return.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String contentTitle = cacheItem.title;

                            Intent actionIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", id);
                            actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio172369_PlaylistManager.getPrefix());
                            if (contentTitle != null && !contentTitle.isEmpty()) {
                                actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", contentTitle);
                            }
                            Intent loadIntent = Radio172369_PlaylistManager.createLoadIntent(this, "Radio172369_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            actionIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingActionIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                            if (pendingActionIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(cacheItem.uri, false, true, pendingActionIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingActionIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Plain download with auto-play off; the same fallback intent is used when the
                // cache service is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem addCacheItem = playlist.getItem(id);
                        if (addCacheItem != null && addCacheItem.isDownloadable() && !addCacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(addCacheItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", addCacheItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // this falls through to the final return when unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups that break out of the switch still report the selection as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Request codes 1 to 3 serve both as ringtone request types and as runtime permission request
     * codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Uses pendingTrackIndex saved by applyRingtone, because the result carries no track. Pending
     * state is cleared whatever the outcome, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen; it differs from the permission codes 1 to 3 so
     * onActivityResult can tell them apart.
     */
    private static final int REQ_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Remembers the request, then asks for confirmation before opening the system write-settings
     * page for this package. Declining or cancelling clears the pending request; accepting
     * continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(intent, REQ_CODE_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When the share icon is enabled the share item is always shown as an action with its
        // icon; otherwise it is removed from the menu.
        if (shareIconVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists, and starts the spinner if a
        // refresh began before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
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

    /**
     * Items that set success to false are passed to the base class as well; a true result from the
     * base makes the call report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch(item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.share:
                String sharedText = "";
                // Prefers the service's now-playing text, except the no_track placeholder, and
                // appends the uri of a remote current item. Without a track it describes the
                // playlist's current item, and with no text at all it falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, artPlaceholderId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                // There is never a current track to jump to from this menu item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Also passed on to the base activity.
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class
                // instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position first so the rebuilt adapter returns to the same row
                // after expansion.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                success = false;
                break;
        }

        if (!success) {
            boolean baseSuccess = super.onOptionsItemSelected(item);
            if (baseSuccess) {
                return true;
            }
        }

        return success;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be a different
     * object, then stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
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
     * The service is told through its setter rather than by setting a field on its playlist; the
     * mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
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

    // Hands a reloaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist before calling, so the check below asks
        // whether the service's playlist differs from the new one. If it is a different playlist
        // altogether, the service keeps it. If it is the same playlist in another form, the
        // service's track is located again in the new one before the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched for in the new playlist, first by identity
                    // and then by uri. For example, a track at old index 4 that has moved to index
                    // 2 becomes current index 2.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            trackIndex = newPlaylist.indexOf(oldItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the adapter shows
                // the right status.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new one is simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores the saved dialog and title state, then obtains
        // the playlist. When the manager is idle, an expandable playlist is loaded (and expanded
        // if no saved copy exists) while a plain one is built from resources here. When the
        // manager is busy, its broadcast delivers the result later.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172369_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by radio_controls. An inflated id of -1 leaves the inflated
            // root with the id from its own layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View contentView = musicControls.inflate();
            if (contentView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the field keeps its value for the rest of the activity's life.
        if (artPlaceholderId == -1) {
            artPlaceholderId = AppLabels.getLabelId(this);
        }

        boolean showRefreshAction = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending metadata query also makes the playlist load accept any age, like an open
			// info dialog.
			if (pendingTrackItem != null) {
				showRefreshAction = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// trackInfoScrollY is stored in Android bundle if the track info dialog is active, otherwise set to 0.
			// Dialog scroll position is then restored in the onPrepareDialog() function.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu state when the manager is busy and the
            // playlist is not reloaded below.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-starting track 0 is off on every fresh create; only the explicit AutoPlayTrack
        // extra can trigger playback.
        autoPlayFirst = false;

        // Starting a load or build while the manager is still loading or expanding could race it,
        // so that path is taken only when the manager is idle.
        if (!Radio172369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172369_track_types, R.array.Radio172369_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMSecs = 0;
                // A maximum age of 0 is passed when restoring a dialog or a pending query;
                // otherwise a saved playlist up to a day old is accepted.
                if (!showingTrackInfo && !showRefreshAction) {
                    maxAgeMSecs = 86400000L;    // 24 hours.
                }
                loadPlaylist(maxAgeMSecs);
            }
            else {
                // A non-expandable playlist is built synchronously from the four track arrays and
                // shown at once, so no broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio172369/radio_playlist_515450_260045_172369";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio172369_track_files,
                        R.array.Radio172369_track_titles,
                        R.array.Radio172369_track_descriptions,
                        R.array.Radio172369_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            // On a recreate the restored flags are kept; on a fresh start expandability is
            // recomputed. The spinner reappears if an expansion is in flight.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio172369_track_types, R.array.Radio172369_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio172369_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's colours until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata query is cancelled so it cannot call back into a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connection, the UI is refreshed and the blinker started if the service is paused on this
     * playlist. Then the playlists are reconciled: an empty service receives this playlist; if the
     * service holds the same playlist, the activity adopts the service's copy so its current index
     * and state win. Finally any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; the reference may be null, and
            // later code checks for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // The service's instance replaces the local one, so later changes such as
                    // shuffle affect the object the service plays from.
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its data files and CacheSyncTask starts to
     * reconcile cache entries with the playlist. The task is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio172369_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio172369.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step, which
     * is why each is guarded by its own flag or null check.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // bindRequested stops a second bind when onStart repeats before the first connection
            // has reported.
            if (!bindRequested) {
                bindRequested = true;
                Intent audioIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only while its field is null; onStop nulls the field after
        // unregistering so the next onStart registers again.
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Redraws from the service if it is already bound; otherwise onServiceConnected does it.
        refreshPlaybackState();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means updateAdapter finds the latest scroll position whenever the
        // list is rebuilt.
        saveListState();
		retainingInstance = false;
	}
	
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so a write in progress is not overtaken.
        if (playlistExpandable && !Radio172369_PlaylistManager.isSavingOrExpanding(this)) {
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

        // Unbinding is also needed when only a bind was requested, because bindService already
        // registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next start looks them up again; the time view is made
        // visible in case the blinker left it hidden.
        trackTitleView = null;
        progressBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshProgress();
    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel, so rotation stops restoring it. The
     * progress dialog's cancel cancels the running query and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			return new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GET_METADATA:
                ProgressDialog dlg = new ProgressDialog( this );
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no query running leaves the dialog for its own default
                        // dismissal.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                });
                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the track fields; a heading, line and text group is shown
        // only when its field is non-empty. For the metadata dialog it starts the query that
        // matches the track type.
        super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = trackTitle;
						// An empty title shows the track_has_no_title string rather than a blank
						// line.
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						tv.setText(title);
					}
					
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View view = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

					headingView = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // offset can be applied; trackInfoScrollY is 0 for a new result and
                            // the saved offset after rotation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			
			case DIALOG_GET_METADATA:
                // Live streams use MetadataTask unless their url equals lastBadHtml, in which case
                // an empty result is shown at once. Other tracks use AssetInfoTask for assets and
                // StreamInfoTask otherwise.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Suppress additional queries if the first one returns erroneous results.
                        if (differsFromLastBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // The listener is given this activity and the track item.
                            MetadataTask.ResultListener listener = new Radio172369$15(this, trackItem);
                            MetadataTask task = new MetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                        else {
                            fetchTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Radio172369$16(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String path = trackItem.uri;
                                // An asset path is prefixed with the playlist folder when there is
                                // one; folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor stream = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{stream});
                            } catch (IOException e) {
                                // A failed open clears the query state before posting to the
                                // handler, so the activity does not wait on a task that never
                                // started.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio172369$17(this, trackItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // With no track recorded there is nothing to query, and a runnable is posted
                    // to the handler instead.
                    if (handler != null) {
                        handler.post(new Radio172369$18(this));
                    }
                }
				break;
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
        // The pending item is saved only when set; onCreate reads a missing key as null, meaning
        // no query to resume.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed here: re-expanded if the manager last finished
        // an expansion, or reloaded with a one-day limit if it last saved.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio172369_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	/**
	 * Applies service broadcasts to the controls, and ignores all of them while the service plays
	 * another playlist. An unknown state name makes PlaybackState.valueOf throw
	 * IllegalArgumentException, and a missing one makes it throw NullPointerException.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
	            String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
	            intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets progress and time, stops any blinking and clears the
                        // title unless it already shows no_track.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws from the service, which also restarts the one-second
                    // updater.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker; the updater stops by itself because the service
                    // no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the pause button early so the user can interrupt loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after each state change so the row of the current track
                // shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 when absent.
                    int secs = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(secs);
                    setCurrentTimeText(TimeFormatter.format(secs));
                }
                else {
                    int secs = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(secs));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, so a stopped player shows no stale title unless the title already shows
                // no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors are shown in place of the track title; a missing message changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives results from Radio172369_PlaylistManager and installs each new playlist in the list
     * and, when appropriate, in the service. A missing playlist on load triggers an expansion, and
     * expansion results stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field is
                // replaced: it should when the service has none or holds the playlist being
                // replaced.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist))
                    {
                        isSamePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the old playlist's shuffle mode
                // carries over; repeat always restarts as OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist refreshedPlaylist = Radio172369_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // A loaded playlist is saved again straight away.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from resources instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist))
                    {
                        isSamePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist refreshedPlaylist = Radio172369_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save follows here, because expandPlaylist asked the manager to save after
                    // expanding.
                    updateAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.Radio172369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws;
                    // only an expansion error needs handling here, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

    /**
     * Reconciles the cache service's records with the playlist off the UI thread, reading the
     * activity's fields directly. Pinned entries whose file is gone, or whose cache is disallowed,
     * are unpinned; DOWNLOADED entries are pinned if their file exists and reset to NONE if not.
     * With a bound player, queued entries are downloaded when allowed and play states follow the
     * service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio172369 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] list) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (!(playlist == null || activity.cacheService == null)) {
                // Network policy is read once per run, so every item in a pass sees the same
                // allowances.
                boolean useCache = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int number = playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends a
                    // long pass early.
                    for (int ii = 0; ii < number && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean isPinned = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isPinned = true;
                                    }
                                    if (!isPinned) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean successfulDownload = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        successfulDownload = true;
                                    }
                                    if (successfulDownload) {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // now, and never for live streams or non-downloadable items.
                                if (currentState == CacheItem.CacheState.QUEUED && canDownload) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the pin and download reconciliation runs; queued
                    // downloads and play states are left alone.
                    int number = playlist.size();
                    for (int ii = 0; ii < number && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean isPinned = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isPinned = true;
                                    }
                                    if (!isPinned) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean successfulDownload = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        successfulDownload = true;
                                    }
                                    if (successfulDownload) {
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
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
