/*
 * Shows a fixed radio playlist in a RecyclerView under a bar of play, pause and stop controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * Radio131165_PlaylistManager service, which hands results back through a static slot and local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop undoes
 * all of this, so the playlist, audioService and audioCacheService fields are only reliable
 * between those calls. When the player connects, the activity and the service settle on one shared
 * Playlist instance, so cursor, shuffle and repeat changes made on either side reach both.
 * Long-pressing a row opens actions for track info, sharing and setting a ringtone; the ringtone
 * path chains a write-settings check and a storage-permission check.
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
 * Acts as its own click listener for the control buttons and as the listener PlaylistAdapter calls
 * for row clicks and row context menus, so adapter positions arrive directly in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio131165 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable queries it, passing the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady only when a real background color (not -1) arrives, then painted
     * onto the music-controls bar.
     */
    int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and both share paths use it to
     * build the fallback "listening to" text when no track text is available.
     */
    int themeColor = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * Together with pendingRingtoneType this carries a ringtone request (1 ringtone, 2
     * notification, 3 alarm) across the permission prompt, the rationale dialog and the system
     * write-settings screen; -1 in either field means nothing is pending, and each path that
     * finishes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the chosen track, not a RingtoneManager
     * type; onRequestPermissionsResult passes it to setRingtone as the position.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value and are replaced by applyThemeColors, which
     * derives activeColor from themeTextColor through the toolbar theme.
     */
    private int themeTextColor = -536870913;
    private int activeColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set before
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until playerConnection connects and again after onDestroy; almost every method checks
     * it for null before use, because UI callbacks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until cacheConnection connects; context-menu cache actions fall back to sending intents
     * to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private StatusTask cacheHelper;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so those broadcasts stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    private TextView trackTitleView;  // Current track view in music controls
    /**
     * Looked up lazily by setCurrentTimeText; progressUpdater posts its polling callbacks on this
     * view, and onStop removes them from it.
     */
    private TextView currentTimeView;
    /**
     * The three control buttons are looked up lazily because they live in the layout inflated from
     * the ViewStub in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The first three flags gate both whether a context-menu entry is added and whether selecting
     * it does anything; share starts enabled, ringtone, notification and alarm do not.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the toolbar share action and removing it.
     */
    private boolean shareInMenu = true;

    /**
     * Flipped on every blinker tick so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleVisible = false;
    /**
     * Built with the activity, so its looper is the main thread; track-info results from
     * background tasks are posted through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none;
     * whichever of onServiceConnected or refreshList first has both service and playlist plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes through the manager service (load, expand, save) instead of
     * being built directly from resources; kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Builds the share text for a track. With a title, any present parts among artist, album and
     * year follow in parentheses, separated by ", "; for example title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". A remote track also gets its uri appended after a
     * space. Without a title only the uri is used, and a null track leaves the text empty. The
     * result is always passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Title with no artist, album or year is used on its own, with no empty
                // parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Remote tracks get their address appended so the person receiving the share can
                // open the stream.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // Untitled tracks fall back to the uri; a null or empty uri leaves the text empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls bar and the list rows. Each
     * broadcast is dropped unless the service is currently on this activity's playlist, so
     * playback of another screen's playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before reading any extra, so every action type is filtered the same way.
            if (!isPlaylistActive()) {
                return;
            }
            AudioService.PlaybackState newState;
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or names no constant, so the
                // sender must put the exact PlaybackState name.
                newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the pause button at once, clears any blink and restarts the
                    // seek bar and time at zero before the first position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackState restarts the one-second progressUpdater polling, so
                    // position updates run only while playing.
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused leaves the position visible but blinking so the user sees that time
                    // is not advancing.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // The title is cleared on stop unless it already shows the no_track text,
                    // which is left so the bar does not end up blank.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn on every state change because the adapter's rows can reflect
                // the playback state of their track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated; a missing SEEK_POSITION extra
                // counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced with no_track; non-empty text is blanked when the service
                // has stopped and the bar is not already showing no_track, so a stale title does
                // not linger after stop.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * State of the track-info dialog; it is written in onSaveInstanceState and read back in
     * onCreate so dialog 2 can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so a recreated activity can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started from onPrepareDialog; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream uri by hasNewBadHtml to decide whether a metadata fetch runs;
     * persisted under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * Reacts to the playlist manager service. A loaded or expanded playlist is read from the
     * manager's static slot, given this screen's shuffle mode and repeat OFF, reconciled with the
     * player and shown; a failed load triggers an expand instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, while it still refers to the old
                // list; true when the service has no playlist yet or holds the same one.
                boolean playlistIsActive = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // getPlaylistMode reads the old playlist's shuffle mode, so the user's shuffle
                // choice survives the reload while repeat is forced OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null slot leaves the current playlist untouched, and no save or refresh
                // happens.
                Playlist temp = Radio131165_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is reconciled first so the cursor can be copied
                    // into the new list, refreshList then redraws and may autoplay, and
                    // savePlaylist writes the result back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service was idle or on this playlist it is switched to the new
                    // instance so both sides share it from now on.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // A paused service gets the blinking time again, because the refresh above
                    // does not start it.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to a full expand from resources,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without savePlaylist because expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner ends even
                // when no playlist came back.
                boolean playlistIsActive = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temp = Radio131165_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                endRefreshAnimation();
            } else if ("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; an unknown name makes valueOf throw. Only an
                // expand failure needs action here, since only expand starts the spinner.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (statusName != null) ? PlaylistStatus.valueOf(statusName) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshAnimation();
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

    // Hands a freshly loaded playlist to the service, keeping the position of the track being played
    private void syncServicePlaylist(Playlist loaded) {
        // Keeps the service's cursor when a freshly loaded list replaces the one it plays. If the
        // service plays another playlist, nothing is handed over. Otherwise the index is taken
        // from the service's list if it still points at the current item; failing that, the loaded
        // list is searched by item and then by uri. For example, if the service's current item
        // sits at position 4 of the loaded list, the loaded cursor becomes 4. Finally the service
        // receives the loaded list and its playback state.
        if (audioService != null && loaded != null) {
            Playlist realPlaying = audioService.getPlaylist();
            if (realPlaying != null) {
                Playlist.prepare();
                // If the service list already matches the activity's list the cursor is not
                // copied, and only the state and the hand-over below apply.
                if (!realPlaying.matches(playlist)) {
                    // A different playlist in the service is left alone; returning here also skips
                    // setPlaylist.
                    if (!realPlaying.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = realPlaying.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current; -1 or a mismatch triggers the searches.
                    if (currentIndex == -1 || !AudioItem.areSame(realPlaying.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Try to find it by item
                            currentIndex = loaded.indexOf(current);
                            // The uri search catches items that no longer compare equal after
                            // reloading, for instance when their metadata changed.
                            if (currentIndex == -1) {
                                // Try to find it by url
                                currentIndex = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Restore cursor position in the loaded playlist
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets rows built from the new list show the track as playing or
                // paused.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private boolean retainingConfig;
    /**
     * When true, track 0 is played once both service and playlist are available; onCreate sets it
     * false and each consumer resets it after use.
     */
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onStop; resetProgress looks it up again when needed.
     */
    private SeekBar seekBar;

    @Override
    public void onClick(View view) {
        // The play button always hands the current playlist to the service first, so TRACK_INDEX
        // refers to this list; the index is the playlist's current one, or 0 without a playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop do nothing until the player service is bound.
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlaylistActive()) {
                    Intent intent;
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                if (isPlaylistActive()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the advance as user-requested in the local cursor when the
                        // service is not on this playlist.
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
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Shuffle toggles between two states; the toast tells the user the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Second stage of setting a ringtone, after write-settings access. The request code and
     * position are stored first, because the permission answer arrives later in
     * onRequestPermissionsResult. If storage access is already granted the code maps to a
     * RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the pending state is cleared;
     * otherwise either a rationale dialog or the system prompt is shown.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog listener reads the stored pendingRequestCode, which
                                // equals the requestCode passed in, so onRequestPermissionsResult
                                // sees the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio131165.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining the rationale abandons the request, so a later permission
                            // result cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch abandons the request the
                // same way as the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here but still clear the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The menu item's id carries the playlist position and its group id the action, matching how
     * onCreateItemContextMenu builds the entries; an id of -1 or an unknown group is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int cursorPosition = item.getItemId();
        if (cursorPosition != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The three ringtone groups share one flow: without write-settings access the
                // system settings screen comes first, and onActivityResult resumes into
                // setRingtoneWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, cursorPosition);
                        } else {
                            requestWriteSettingsPermission(1, cursorPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, cursorPosition);
                        } else {
                            requestWriteSettingsPermission(2, cursorPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, cursorPosition);
                        } else {
                            requestWriteSettingsPermission(3, cursorPosition);
                        }
                    }
                    break;
                case 4:
                    // Sharing sends plain text built from the selected row; a missing playlist or
                    // item shows an error toast and no chooser.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(cursorPosition);
                            if (item2 != null) {
                                String text = buildListeningText(item2);
                                // An empty result falls back to naming the app's label via
                                // themeColor.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info does not fetch here: it stores the item and shows progress dialog 3,
                // whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(cursorPosition);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play, only for downloadable, non-live items. A PLAY intent for
                // AudioService is built with the position, playlist id, manager prefix, title and
                // a PendingIntent that reloads the saved playlist, then wrapped in a PendingIntent
                // the cache service fires when the download is ready.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(cursorPosition);
                        if (track != null) {
                            boolean playerTypeStream = track.type.isLiveStream();
                            if (track.isDownloadable() && ! playerTypeStream) {
                                // A fresh request code per call keeps the PendingIntents distinct;
                                // with flags 0 the system hands back an existing PendingIntent for
                                // an equal intent with the same request code, whatever its extras.
                                int id = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent intent;
                                Intent task;
                                intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", cursorPosition);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio131165_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                                }
                                task = Radio131165_PlaylistManager.createLoadIntent(this,
                                        "Radio131165_playlist.json");
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                task, 0));
                                PendingIntent autoPlayIntent =
                                        PendingIntent.getService(this, id, intent, 0);
                                // A null PendingIntent is reported with the unable-to-start toast
                                // and no download is requested.
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested by intent with AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, autoPlayIntent);
                                    } else {
                                        intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same eligibility as above, but nothing plays when it finishes.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(cursorPosition);
                        if (track != null) {
                            boolean playerTypeStream = track.type.isLiveStream();
                            if (track.isDownloadable() && ! playerTypeStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so when
                // unbound the selection does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(cursorPosition);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the selected position through playTrack.
                case 14:
                case 15:
                    playTrack(cursorPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the row is the track the service is on in this same
                // playlist; autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cursorPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop follows the same rule as pause, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cursorPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds a track: when it is the service's current track playback is stopped, and
                // the cached progress is set to 0 when the cache service is bound; the list is
                // redrawn only if something changed.
                case 18: {
                    boolean refreshList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(cursorPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(cursorPosition), 0);
                            }
                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(cursorPosition), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly when the cache service is bound and by DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(cursorPosition);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int cursorPosition) {
        if (cursorPosition < 0) {
            return;
        }
        playTrack(cursorPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int cursorPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(cursorPosition)) {
                AudioItem track = playlist.getItem(cursorPosition);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, cursorPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, cursorPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, cursorPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, cursorPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, cursorPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when a non-null uri differs from lastBadHtml; onPrepareDialog uses it to choose
     * between running MetadataTask and showing empty info for a stream.
     */
    private boolean hasNewBadHtml(String currentHtml) {
        return ((currentHtml != null) && (!currentHtml.equals(lastBadHtml)));
    }

    /**
     * Receives fetched info and shows it. It may be called off the main thread, so the dialog work
     * is posted to the handler. Fetch state is cleared first, so a later cancel of the progress
     * dialog finds no task to cancel. The closing progress dialog is removed, the fields the info
     * dialog reads are filled, and dialog 2 is shown.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";

                    // Null info, or the very object TrackInfo2.empty() returns, gives only the
                    // item title and no listener statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed after a blank line; for title "Station"
                        // and song "Tune" the field becomes "Station", two line separators, then
                        // "Tune".
                        trackTitle = (info.getSongTitle().length() > 0) ?
                            item.title + separator + separator + info.getSongTitle() : item.title;
                        // A non-zero status selects the online text; listener counts and bitrate
                        // are added line by line from the info object.
                        description =
                            getString(info.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = description;
                    // Artist, album and year are cleared so onPrepareDialog hides their rows for
                    // this info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs: each id is built once here and reused until removeDialog. Id 2 is the
     * track-info dialog and id 3 the progress dialog shown while info is fetched; any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps a recreated activity from
                            // reopening the dialog.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds and prepares a new one; after a result has arrived infoTask is
                        // null and nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, statistics, description) shows its heading,
                // divider and text only when its string is non-empty and hides all three
                // otherwise; a missing title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View trackTitleHeading, trackTitleLine;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    trackTitleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackTitleLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.GONE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackTitleHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackTitleLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.GONE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackTitleHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackTitleLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.GONE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackTitleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.GONE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackTitleHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackTitleLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the ScrollView has measured the description and the saved offset can
                            // apply.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackTitleHeading != null) {
                            trackTitleHeading.setVisibility(View.GONE);
                        }
                        if (trackTitleLine != null) {
                            trackTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetcher. A live stream uses MetadataTask when hasNewBadHtml allows it
            // and otherwise shows empty info at once. A packaged asset uses AssetInfoTask on a
            // file descriptor opened from the app's assets. Any other item uses StreamInfoTask on
            // its uri.
            case 3:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    boolean playerTypeStream = item.type.isLiveStream();
                    if (playerTypeStream) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.ResultListener listener = new MetadataResultListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // A playlist folder is joined in front of the asset name; folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                                // folder leaves the uri as is.
                                if (audioFolder != null && ! "".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);

                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131165ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after recreation without a saved one, posts
                    // UnableToGetTrackInfoRunnable.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connecting to the player service refreshes the controls and then reconciles playlists. A
     * non-empty service playlist that is the same list is adopted by the activity and the adapter,
     * so both share one instance and cursor. An empty or missing service playlist receives the
     * activity's. A different non-empty service playlist changes neither side.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Pass playlist to the service
            if (playlist != null && audioService != null) {
                Playlist realPlaying = audioService.getPlaylist();
                if (realPlaying != null && realPlaying.size() != 0) {
                    if (playlist.isSamePlaylist(realPlaying)) {
                        playlist = realPlaying;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(realPlaying);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over autoPlayFirst; both are reset so autoplay happens at
                // most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is given its data files and a CacheSyncTask starts, reconciling
     * each row's cache state against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131165_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Checks that a cached file name points to a file that exists in the cache folder
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service to resolve the path; a null or empty name counts as missing
        // without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files and the
     * player. The playlist and service are captured once at the start so the loop sees consistent
     * references. It returns whether any record changed, and onPostExecute redraws the list only
     * then. onStop cancels it before unbinding.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params_) {
            final Playlist playlist = Radio131165.this.playlist;
            final AudioService audioService = Radio131165.this.audioService;
            boolean hasChanges = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheOn = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Progress is tracked only when the service plays this playlist; otherwise
                    // readyTrack is AudioItem.empty(), which no row matches.
                    boolean needProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem readyTrack = needProgress ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isReadyTrack = item.isSameAs(readyTrack);
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Pinned files stay pinned only while their cached file exists
                                    if (!(cacheOn && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setPinned(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item with its file present and caching allowed
                                    // becomes pinned; otherwise it drops to NONE. For example, a
                                    // DOWNLOADED item whose file was deleted ends as NONE and the
                                    // pass reports a change.
                                    if (cacheOn && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When automatic downloads are allowed, queued downloadable
                                // non-stream items are started; queued items are not counted as
                                // changes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!needProgress || !isReadyTrack)) {
                                    // Only the track the service is on may be marked as playing
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track's status is rewritten from the player's actual
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (needProgress && isReadyTrack) {
                                // Get real state for ready track
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused leaves the record as it is and
                                    // skips the change flag for this item.
                                    continue;
                                }
                                audioCacheService.setStatus(url, cacheState);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the pinned state is checked
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheOn && isCachedFileAvailable(cacheItem.fileName)) {
                                        // A pinned item whose file is still there needs no update
                                        // and is not counted as a change.
                                        continue;
                                    }
                                    audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unpinned items that are not DOWNLOADED are left alone.
                                        continue;
                                    }
                                    if (cacheOn && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            // A cancelled task does not redraw, because the activity may already be stopping.
            if (!isCancelled() && changes) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The running sync task; onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Resolves the controls' text color and tints the play, pause and stop icons and the title and
     * time text with it. A color of -1 means none was supplied, so it is taken from the toolbar
     * theme attribute when that resolves. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeWindowTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeWindowTheme != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeWindowTheme));
            }
        } else {
            themeTextColor = textColor;
        }
        activeColor = themeTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeTextColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeTextColor);
        }
        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeTextColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131165_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID as inflated id leaves the inflated root with the id from its own layout
            // instead of the stub's id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired here so onClick receives their presses; null checks allow layouts
        // without a given control.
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

        // True when restored state shows or is fetching track info; such a restart loads the saved
        // playlist with a maximum age of 0 instead of 24 hours.
        boolean alreadyHvaeInfo = false;
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }
        // Restores the keys written in onSaveInstanceState; the key names must stay in step with
        // that method.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            alreadyHvaeInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                alreadyHvaeInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text early keeps the bar from flashing empty until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // Nothing is started while the manager is already expanding; its broadcast delivers the
        // result.
        if (!Radio131165_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131165_track_types, R.array.Radio131165_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument is a maximum age in milliseconds: 86400000 is 24 hours, so a saved
                // playlist younger than a day is used. 0 is passed when track-info state was
                // restored.
                loadPlaylist(alreadyHvaeInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once, with the current shuffle mode and repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131165/radio_playlist_515450_260045_131165";
                Playlist.PlaylistExpander tracks = builder
                        .fromResources(this, R.array.Radio131165_track_files,
                                R.array.Radio131165_track_titles,
                                R.array.Radio131165_track_descriptions,
                                R.array.Radio131165_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh action follows whether the
            // playlist is expandable; a restored state keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131165_track_types, R.array.Radio131165_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131165_PlaylistManager.isLoading(this)) {
                beginRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
              getDefaultDisplay();
            if (display != null) {
              lastRotation = display.getRotation();
        }
        // Applies the theme text color before any toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                beginRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Refresh saves the list position first, since the expanded playlist redraws the list.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Share text from the service when it has a track: "listening to" plus the now-playing
            // text, unless that text is no_track, then the address of a remote item. Without a
            // service track the playlist's current item is used, and empty text falls back to the
            // app label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playTrackName = audioService.getNowPlayingText();
                    if (playTrackName != null &&
                            playTrackName.length() > 0 &&
                            !playTrackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playTrackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Check for playlist modifications
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            Intent intent;
            serviceBinding = true;
            intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131165_PlaylistManager.isSaving(this)) {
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

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        trackTitleView = null;
        seekBar = null;
        endRefreshAnimation();
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the analytics event name from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Final step of setting a sound. External storage must be mounted, the position must name an
     * item, live streams are refused, and a ringtone needs telephony. Only then SetRingtoneService
     * receives the item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                typeName);

                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int resId = R.string.unable_to_set_no_external_storage;
            String message = getString(resId, getRingtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * hides the ringtone option and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the outcome returns to onActivityResult as request 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Without the menu item yet, the request is remembered in refreshSpinning and replayed by
     * onCreateOptionsMenu; with it, the action view is expanded and the flag cleared.
     */
    private void beginRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void endRefreshAnimation() {
        // Clears the remembered request even when there is no menu item, so a later menu build
        // does not start spinning.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private boolean isPlaylistActive() {
        // The service's playlist counts as this screen's only when isSamePlaylist says so; most UI
        // updates from the service depend on this.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText so it survives recreation and so later updates can tell
        // whether the bar shows no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the cursor to the index, then plays only if the adapter yields an item there and the
     * service is connected. The service gets this playlist and the PLAY action with the index.
     * trackTitleView is cleared so refreshPlaybackState reloads the title. Without a completed
     * binding the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist; otherwise
        // play shows, so controls never offer pause for another screen's playback.
        boolean isActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, restores the scroll
     * position saved as "listIndex", and performs any pending autoplay once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131165);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int entryNum = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(entryNum);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay proceeds when the service is stopped, or paused on another playlist; a
                // service paused on this playlist is left paused. Either way the request is
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use, so calls before the controls are inflated do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress() {
        // Resets the seek bar and time to zero, looking the seek bar up again after onStop cleared
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service position once a second while it plays and reposts itself only then, so
     * polling ends by itself on pause or stop. A position of -1 shows "0:00". The callback is
     * posted on the seek bar when present and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility, producing the pause blink.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is forced visible so a blink stopped halfway does not leave it hidden;
        // without the view nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackState() {
        // Updates the controls only when the service is on this playlist. The title is refetched
        // only when trackTitleView is null, which playTrack and onStop arrange. The time shows the
        // position or "0:00", and polling restarts one second later while playing; removing
        // earlier callbacks first keeps a single polling chain.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void expandPlaylist() {
        // Starts a full rebuild in the manager service. An empty template playlist carrying the
        // path, modes and id is placed in the manager's static slot, and the EXPAND intent names
        // the resource arrays and save file and asks for a save afterwards. The spinner starts
        // here and stops on the EXPANDED or ERROR broadcast.
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio131165_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131165/radio_playlist_515450_260045_131165";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131165_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131165_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131165_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131165_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131165_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131165_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshAnimation();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Prefers the shuffle mode of the activity's playlist, then the service's, and falls back
        // to SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void loadPlaylist(long lMaxAgeInMillisec) {
        // Asks the manager to load the saved JSON playlist if it is at most the given age in
        // milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.action.LOAD", null,
                this, Radio131165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131165_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", lMaxAgeInMillisec);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Preferences shared under one fixed name, unlike getPreferences(0), which is private to
        // this activity.
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Updates both the activity's playlist and the service's, which may be the same instance,
        // then saves the mode name. Menu callers pass a null message and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist realPlaying = null;
        if (audioService != null) {
          realPlaying = audioService.getPlaylist();
        }
        if (realPlaying != null) {
          realPlaying.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service receives the mode through its setter, the activity's playlist gets it
        // directly, and the mode name is saved; a null or empty message skips the toast.
        if (audioService != null) {
          audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
          playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
          SharedPreferences.Editor edit = prefs.edit();
          if (edit != null) {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
          }
        }
        if (msg != null && msg.length() > 0) {
          showToast(msg);
        }
    }

    private void savePlaylist() {
        // The playlist is put in the manager's static slot before the SAVE intent starts, so the
        // service finds it when the intent is handled.
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app515450.Radio131165.PlaylistManager.action.SAVE", null,
            this, Radio131165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
            "Radio131165_playlist.json");
        Radio131165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        // Stores the first fully visible row, using 0 when none is fully visible, together with
        // the playlist's playback state and current index in this activity's preferences.
        if (layoutManager != null) {
            int entryNum = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (entryNum == RecyclerView.NO_POSITION) {
                entryNum = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                  edit.putInt("listIndex", entryNum);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showToast(String msg) {
        // Empty messages are ignored; otherwise the shared toast is created once with empty text,
        // then updated and shown.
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
}
