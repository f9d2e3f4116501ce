/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through intents, while
 * mirroring the player's state from local broadcasts. The playlist is either built straight from
 * resource arrays or obtained through the Radio131156_PlaylistManager service (load, expand,
 * save), which answers with broadcasts that PlaylistManagerReceiver turns into a new shared
 * playlist for both the list and the player. onStart binds the player and cache services and
 * registers three receivers, and onStop undoes each of these. A cache connection starts
 * PlaylistSyncTask, which reconciles cache records with the list in the background. Context-menu
 * actions open track info dialogs, set ringtones after permission steps, share text and manage
 * cached downloads.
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
 * Implements the click callbacks for the control buttons and the adapter's row-click and
 * row-context-menu callbacks; refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio131156 extends MivorioActivity implements View.OnClickListener,
                                               PlaylistAdapter.ItemClickListener,
                                               PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance of the activity; isParentReachable asks it whether the
     * parent is reachable for the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Registered on the local broadcast manager in onStart for five player actions and
     * unregistered in onStop, so it only updates views while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped unless the player holds this screen's playlist, so playback
            // of another list never changes these controls; the check is also false while the
            // service is unbound, because audioService is then null.
            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            /*
                Player state has changed, for example from Preparing to Playing or vice versa.
             */
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {

                String stateString =
                    intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name and throws when the extra is missing
                // or different, so the sender must put the state's name() into the extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing: the title shows the service's now-playing text, the pause button
                // replaces play, blinking stops and the position resets to 0:00 before any
                // position broadcast arrives.
                case Preparing: {

                    if (audioService != null) {

                        String trackName = audioService.getNowPlayingText();
                        Radio131156.this.setTitleText(trackName);
                    }

                    // Passing true shows the pause button here, because updatePlayButtons also
                    // requires isPlayingCurrentPlaylist, which the check at the top of onReceive
                    // has already confirmed.
                    updatePlayButtons(true);

                    // The blink timer toggles the time text's visibility while paused; stopping it
                    // can leave the text hidden halfway through a cycle, so it is forced visible
                    // again.
                    if (blinkHandler != null && timeText != null) {

                        blinkHandler.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                }
                break;

                // Stopped: seekBar is cleared in onStop and not looked up anywhere else, so this
                // branch looks it up before resetting progress to zero.
                case Stopped: {

                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (blinkHandler != null && timeText != null) {

                        blinkHandler.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it holds something other than the no-track
                    // placeholder; a title that already reads as "no track" stays on screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                } break;

                // Playing: refreshPlaybackUi updates title and time and restarts the one-second
                // progress updater, so position keeps moving even between POSITION_CHANGED
                // broadcasts.
                case Playing: {

                    refreshPlaybackUi();

                    updatePlayButtons(true);

                    if (blinkHandler != null && timeText != null) {

                        blinkHandler.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                } break;

                // Paused: the play button returns and the time text starts blinking until a later
                // state stops the timer.
                case Paused: {
                    updatePlayButtons(false);
                    if (blinkHandler != null) {

                        blinkHandler.start();
                    }
                }
                break;

                default:
                    break;
                }

                // Every handled state change redraws all rows, since the rows may reflect the
                // player's state; recyclerView is expected to exist from onCreate onward.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            /*
                Player's position has changed; update seek bar and time text.
             */
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {

                // The same position value feeds both the seek bar and TimeFormatter; the two
                // branches differ only in whether a seek bar is updated.
                if (seekBar != null) {

                    int position =
                        intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {

                    int position =
                        intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            /*
                Update title text with Shoutcast "Now Playing" text.
             */
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackName =
                    intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track placeholder; a real text is
                // replaced by "" when the player is stopped and the title isn't already the
                // placeholder, so a stale track name doesn't reappear after stop.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                Radio131156.this.setTitleText(trackName);
            }
            /*
                Player has advanced to another track, either automatically or manually via next/prev command.
             */
            else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            }
            /*
                Player has encountered an error, update title text with error message.
             */
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {

                // A null message leaves the title unchanged; otherwise the error text replaces the
                // track name until the next title update.
                String message =
                    intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");

                if (message != null) {
                    Radio131156.this.setTitleText(message);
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

            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's five result broadcasts; LOADED and EXPANDED replace the
     * shared playlist, NOT_LOADED starts an expansion, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Whether the player should take the new list is decided before playlist is replaced,
            // because afterwards isSamePlaylist would compare against the new object; a player
            // holding no playlist also counts as ours.
            if ("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /*
                    Remember if the player is running with our current playlist (or none); if so,
                    the player's playlist is updated as well.
                 */
                boolean updatePlayerPlaylist = false;

                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {

                    updatePlayerPlaylist = true;
                }
                // Repeat is reset to OFF on each reload, while shuffle is read through
                // getPlaylistMode before the field is replaced, so the old list's shuffle choice
                // carries over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Nothing changes when the manager reports success but holds no current playlist.
                Playlist thePlaylist = Radio131156_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {

                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player is synced first so the new list takes the player's current track
                    // and state, then the rows are redrawn and the list is written back through
                    // savePlaylist.
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updatePlayerPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A reload can arrive while playback is paused; the blink is restarted so the
                    // paused look matches the restored list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkHandler != null) {

                            blinkHandler.start();
                        }
                    }
                }
            }
            else
            if ("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to rebuilding the list from resources through the
                // manager, which then answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else
            if ("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption steps as PLAYLIST_LOADED, without savePlaylist here because
                // expandPlaylist asks the manager to save after expanding; the spinner is stopped
                // whether or not a playlist came back.
                boolean updatePlayerPlaylist = false;

                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {

                    updatePlayerPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist thePlaylist = Radio131156_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {

                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();

                    if (updatePlayerPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
            }
            else
            if ("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else
            if ("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has a visible effect, stopping the spinner that
                // expandPlaylist started; a status name outside PlaylistStatus makes valueOf
                // throw.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING: {
                        stopRefreshSpin();
                    }
                    break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's records into line with
     * files on storage and with what the player is doing; the result is a Boolean that tells
     * onPostExecute whether rows must be redrawn. It is started each time the cache service
     * connects and cancelled in onStop.
     */
    final class PlaylistSyncTask extends AsyncTask <Object, Integer, Object> {

        /**
         * Must be set before execute(); doInBackground reads the playlist, the player and the
         * cache service through it.
         */
        Radio131156 activity;

        @Override
        protected Object doInBackground(Object... params) {

            boolean changed = false;

            Playlist list = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the task reports
            // no change.
            if (list != null && activity.audioCacheService != null) {

                // When caching is not allowed, no file is checked and every availability flag
                // stays false, so downloaded items drop to NONE and pinned items are unpinned.
                boolean enableCacheService = NetworkState.isCacheAllowed();
                boolean keepQueuedOnly = NetworkState.isDownloadAllowed();

                AudioService player = activity.audioService;
                if (player != null) {

                    // The player's current item is compared only when the player holds this
                    // playlist; otherwise the placeholder from AudioItem.empty() is compared
                    // against each row.
                    boolean isPlaylistLoadedInPlayer = list.isSamePlaylist(player.getPlaylist());
                    AudioItem currentPlayerItem = isPlaylistLoadedInPlayer ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();

                    for (int i = 0; i < count; ++i) {

                        // Checked once per row so that cancellation from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {

                            break;
                        }
                        AudioItem item = list.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            boolean isCurrentPlayerItem = item.isSameAs(currentPlayerItem);

                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An unpinned DOWNLOADED record is pinned when its cache file
                                // exists and reset to NONE when it doesn't; for example a
                                // downloaded track whose file was deleted becomes NONE and is
                                // reported as a change.
                                if (cacheItem.pinned == false) {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean sdCardContentAvailable = false;
                                        if (enableCacheService && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            sdCardContentAvailable = new File(filePath).exists();
                                        }
                                        if (sdCardContentAvailable) {

                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {

                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // A pinned record stays pinned only while its cache file
                                    // exists; a missing file unpins it.
                                    boolean sdCardContentAvailable = false;

                                    if (enableCacheService && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        sdCardContentAvailable = new File(filePath).exists();
                                    }
                                    if (sdCardContentAvailable == false) {

                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                // QUEUED records restart downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (keepQueuedOnly && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    // Temporary PLAYING/STREAMING state becomes STOPPED unless this is the current player item.
                                    if (!isPlaylistLoadedInPlayer || !isCurrentPlayerItem) {

                                        // PLAYING or STREAMING left on any row other than the
                                        // player's current one, or on any row while the player
                                        // holds another list, is turned into STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update progress state for currently playing player item.
                            if (isPlaylistLoadedInPlayer && isCurrentPlayerItem) {

                                // Runs even when the URI isn't tracked: the current row is marked
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left alone in other player states.
                                if (player.isPlaying()) {

                                    if (player.isStreaming()) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused()) {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player only pinning is reconciled: pinned records lose the pin
                    // when the file is gone and DOWNLOADED records are pinned or reset; QUEUED and
                    // PLAYING states are left as they are.
                    int count = list.size();

                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {

                            break;
                        }
                        AudioItem item = list.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {

                                    boolean sdCardContentAvailable = false;

                                    if (enableCacheService && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {

                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        sdCardContentAvailable = new File(filePath).exists();
                                    }
                                    if (sdCardContentAvailable == false) {

                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;

                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Same outcome as the player branch: file present means
                                    // pinned, file absent means NONE, and both count as a change.
                                    boolean sdCardContentAvailable = false;
                                    if (enableCacheService && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        sdCardContentAvailable = new File(filePath).exists();
                                    }
                                    if (sdCardContentAvailable) {

                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task changes nothing on screen; a finished one redraws rows only when
            // some record changed.
            if (isCancelled() == false) {
                boolean changed = ((Boolean) result).booleanValue();
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A non-null receiver field means that receiver is registered; onStart registers only when the
     * field is null and onStop nulls it after unregistering, which keeps registrations one-to-one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistSyncTask syncTask;

    /**
     * True when the playlist comes through the playlist manager; it decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it, and it survives recreation through
     * saved state.
     */
    private boolean playlistExpandable;

    /**
     * -1 means not looked up yet; onCreate fills it from AppLabels, and share falls back to the
     * label at this index when there is no track text.
     */
    int defaultTitleIndex = -1;

    /**
     * When set, the first moment both playlist and service exist plays track 0; both consumers
     * clear it after acting.
     */
    private boolean autoPlayRequested;

    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * carried through saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was pending, and cleared by showTrackInfo, dialog cancel and onDestroy.
     */
    AudioItem pendingTrackItem;

    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml; a live stream whose URI equals it skips the metadata fetch and
     * shows empty info. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * These three codes are used as pendingRequestType, as the storage-permission request code and
     * as the switch keys that map to RingtoneManager types.
     */
    private static final int DIALOG_REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
    private static final int DIALOG_REQUEST_NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int DIALOG_REQUEST_ALARM_STORAGE_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int DIALOG_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when that item was removed
     * because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * A ringtone request waiting for permission; -1 in either field means nothing is pending. Both
     * carry the request across the confirmation dialog, the system permission prompt and the
     * settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean refreshNeeded;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog; they are a
     * separate number space from the permission request codes.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * One toast is reused so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls, and again when the
     * toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved,
     * restored and compared with the no-track placeholder.
     */
    private String statusText;

    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
     * bindService is called; together they stop onStart from binding twice before the connection
     * arrives and tell onStop when to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so posted
     * track-info work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;

    /*
        The music service, whose player state this activity displays.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; context-menu cache actions call it directly when
     * present and otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistView first sees both playlist and service consumes it.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean retainingInstance;

    /**
     * Views are looked up lazily; onStop clears titleText and seekBar so stale references are
     * dropped, and a null titleText also makes refreshPlaybackUi rewrite the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private StatusTask cacheTask;
    private boolean cacheBound;
    /**
     * The list shown on screen; it is replaced by manager broadcasts and by onCreate, and in
     * onServiceConnected by the player's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Receives the player binding requested in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service comes from the binder's serviceRef; callers below check audioService for
            // null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Reconnecting during a pause restarts the blink so the paused state looks the same as
            // before the activity stopped.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkHandler != null) {

                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {

                Playlist currentPlaylist = audioService.getPlaylist();

                // When the player already holds a non-empty list, this screen adopts the player's
                // instance if it is the same playlist so both share one object; a different
                // playlist is left with the player. An empty or missing player list is replaced by
                // this screen's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // If playlists are the same, sync them.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play runs as soon as the service is available, and is cleared so
                // refreshPlaylistView won't start it a second time.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                }
                else if (autoPlayRequested) {

                    playTrack(0);
                    autoPlayRequested = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Each connection points the cache service at its data file, preloads this screen's cache file
     * and starts a fresh sync task; onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131156_cache.dat");
            syncTask = new PlaylistSyncTask();
            syncTask.activity = Radio131156.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Flips the time text's visibility each time the timer fires, producing the paused blink.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (timeText != null) {

                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player's position once a second and posts itself again only while the player is
     * playing, so the chain ends by itself on pause or stop; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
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

                        timeText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row, e.g. title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)", with " " plus the URI appended for remote items; without a title the URI
     * alone is used. The result always passes through the listening_to format, even for a null
     * item.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                String itemUri = item.uri;

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += itemUri;
                }
                text = title;
            }
            else {
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Records the pending request, then checks storage permission; when missing, the request goes
     * out directly or after a rationale dialog, using type as the request code, and the answer
     * arrives in onRequestPermissionsResult. When already granted the ringtone is set at once and
     * the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {

        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {

                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {

                                          switch (which) {
                                          case Dialog.BUTTON_POSITIVE:

                                              // Uses the field rather than the argument because
                                              // this callback runs later; cancel or negative clear
                                              // the fields, so no result arrives for a declined
                                              // request.
                                              ActivityCompat.requestPermissions(Radio131156.this,
                                                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                pendingRequestType);
                                              break;

                                          case Dialog.BUTTON_NEGATIVE:

                                              pendingRequestType = -1;
                                              pendingItemIndex = -1;
                                              break;

                                          default:
                                              pendingRequestType = -1;
                                              pendingItemIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {

                                      @Override
                                      public void onCancel(DialogInterface dialog) {

                                          pendingRequestType = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {

                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {

            switch (type) {
            case DIALOG_REQUEST_RINGTONE_STORAGE_PERMISSION:

                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case DIALOG_REQUEST_NOTIFICATION_STORAGE_PERMISSION:

                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case DIALOG_REQUEST_ALARM_STORAGE_PERMISSION:

                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given maximum age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {

        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.action.LOAD", null, Radio131156.this, Radio131156_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131156_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Negative positions are ignored; otherwise the row is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's item id is the row position and its group id picks the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track
     * info needs a non-null item, and ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                String title = item.title;

                contextMenu.setHeaderTitle(title);
                // Group 6: track info.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {

                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {

                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {

                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {

                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio131156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Returning from the write-settings screen, the decision relies on canWriteSettings rather
     * than resultCode; with permission the pending request continues to the storage-permission
     * step, without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case DIALOG_REQUEST_WRITE_SETTINGS_PERMISSION:

            if (canWriteSettings()) {

                if (pendingRequestType != -1 && pendingItemIndex != -1) {

                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control buttons; play, pause, stop, previous and next become service intents,
     * while shuffle and repeat change modes locally and in preferences.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {

            return;
        }
        int id = view.getId();

        // Play hands this playlist to the service and starts the play action at the list's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                 /*
                    We set track index to current playlist track.
                 */
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            // When the player isn't on this list, previous only moves this list's current index
            // and redraws rows without starting playback; otherwise the service's previous action
            // is sent.
            if (isPlayingCurrentPlaylist() == false) {

                if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (audioService != null) {

                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.next) {

            // Same split as previous: a local MANUAL advance of the list's index, or the service's
            // next action when this list is playing.
            if (isPlayingCurrentPlaylist() == false) {

                if (playlist != null) {

                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (audioService != null) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL
            // moves to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode =  getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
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
     * Dispatches context-menu actions, the group id choosing the action and the item id giving the
     * row. Groups 11 to 19 are handled too, though onCreateItemContextMenu here adds only groups 1
     * to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int position;

        position = item.getItemId();

        if (position != -1) {
            int contextMenuGroup = item.getGroupId();

            switch (contextMenuGroup) {
            // Track info.
            case 6:
                // Both branches store the item and show the progress dialog; onPrepareDialog then
                // chooses the fetch by item type.
                if (playlist != null) {
                    AudioItem metaItem = playlist.getItem(position);
                    if (metaItem != null) {
                        if (metaItem.type.isLiveStream()) {
                            pendingTrackItem = metaItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                        else {
                            pendingTrackItem = metaItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                }
                break;

            // Ringtone.
            case 1:

                // Setting a sound takes two steps: system write-settings permission first (needed
                // from API 23), then storage permission in setRingtoneWithPermission.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(DIALOG_REQUEST_RINGTONE_STORAGE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(DIALOG_REQUEST_RINGTONE_STORAGE_PERMISSION, position);
                    }
                    return true;
                }
                break;

            // Notification sound.
            case 2:

                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(DIALOG_REQUEST_NOTIFICATION_STORAGE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(DIALOG_REQUEST_NOTIFICATION_STORAGE_PERMISSION, position);
                    }
                    return true;
                }
                break;

            // Alarm sound.
            case 3:

                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(DIALOG_REQUEST_ALARM_STORAGE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(DIALOG_REQUEST_ALARM_STORAGE_PERMISSION, position);
                    }
                    return true;
                }
                break;

            // Share.
            case 4:

                if (shareEnabled == true) {

                    intent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Fallback text uses the app label found at defaultTitleIndex.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[] {
                                    AppLabels.getLabel(Radio131156.this, defaultTitleIndex)
                                });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {

                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download to cache, then play.
            case 11:

                // Download, then play: a play intent for this row is wrapped in a PendingIntent
                // and given to the cache service, which fires it after downloading; the play
                // intent also carries a PendingIntent that reloads the saved playlist.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        PendingIntent pendingIntent;
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {

                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131156_PlaylistManager.getPrefix());

                        String title = audioItem.title;

                        if (title != null && !title.isEmpty()) {

                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent intent2 = Radio131156_PlaylistManager.createLoadIntent(this, "Radio131156_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent2, 0);

                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Called directly when the cache service is bound; otherwise an explicit
                        // DOWNLOAD intent with autoplay and the PendingIntent starts it.
                        if (audioCacheService != null) {

                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download to cache.
            case 12:

                // Download only: same route as group 11 without a play intent, and only for
                // downloadable items that are not live streams.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:

                // Cancelling needs a bound cache service; without one the menu choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:

                // Groups 14 and 15 both play the chosen row.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause.
            case 16:

                // Pause and stop act only when the chosen row is the player's current track on
                // this playlist.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop.
            case 17:

                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:

                // Resets the row's stored progress to 0; when that row is the one playing,
                // playback is stopped first. Rows are redrawn when a reset happened.
                if (audioService != null && playlist != null) {

                    boolean playListLoaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean forcePlay = false;

                    if (playListLoaded == true) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        forcePlay = true;
                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        forcePlay = true;
                    }
                    if (forcePlay == true) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete from cache.
            case 19:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the event, even when its conditions weren't met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state, then gets the playlist by
     * loading, by building it from resources, or by waiting for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131156_activity_title);

        // The stub is replaced with the radio controls layout; an inflated id of -1 keeps the
        // layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The layout must contain the recycler; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {

            defaultTitleIndex = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending;

        // Restores the track-info fields and refresh flags; a saved pendingTrackItem also counts
        // as a pending dialog, which affects the load age below.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {

                trackInfoPending = true;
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

                setTitleText(statusText);
            }
            // Restored spinner and refresh flags are applied when the options menu is created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {

            trackInfoPending = false;
        }
        Intent intent = getIntent();

        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 starts off on each creation; only an explicit AutoPlayTrack extra
        // can start playback.
        autoPlayRequested = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built here from resource arrays; when a job is running, its broadcast will
        // deliver the list instead.
        if (!Radio131156_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131156_track_types, R.array.Radio131156_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // Normally allows a saved list up to 24*60*60*1000 = 86,400,000 ms old; while
                // track info is shown or pending the age is 0.
                long maxAgeMilliSecs = (showingTrackInfo == false && trackInfoPending == false)
                                       ? (24 * 60 * 60 * 1000) : 0;

                loadPlaylist(maxAgeMilliSecs);
            }
            else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio131156.this);

                expander.path = "Radio131156/radio_playlist_515450_260045_131156";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                            R.array.Radio131156_track_files,
                            R.array.Radio131156_track_titles,
                            R.array.Radio131156_track_descriptions,
                            R.array.Radio131156_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which isSamePlaylist comparisons can then
                // match with the player's list.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {

            // On first creation the expandable flag is computed here; after recreation the saved
            // flag is kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131156_track_types, R.array.Radio131156_track_files);

                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner again when an expansion started earlier is still running.
            if (Radio131156_PlaylistManager.isExpanding(this)) {

                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the accent color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; the track info view is stored in trackInfoView so
     * onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG:

            LayoutInflater factory = LayoutInflater.from(Radio131156.this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(Radio131156.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Closing the dialog clears showingTrackInfo so it isn't brought back
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        showingTrackInfo = false;
                    }
                })
                .create();
            return dialog;

        case PROGRESS_DIALOG:

            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // the next showDialog builds a fresh one; nothing happens when no task is
                    // running.
                    if (trackInfoTask != null) {

                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            return progress;
        }
        dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * The share item is either pinned to the action bar or removed; the refresh item is kept only
     * when needed, and a spinner requested earlier is applied once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction == true) {

            item = menu.findItem(R.id.share);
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
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) {

                updateRefreshMenu();
            }
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and forgets the pending item; the saved state written earlier
     * in onSaveInstanceState keeps its own copy.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options; unhandled items go to the base class. The shuffle choices apply the mode
     * without a toast and leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;
        case R.id.refresh: {

            // Saves the list position first so the reloaded list can scroll back to it.
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        break;
        case R.id.shuffle_mode_on: {

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
        }
        break;

        case R.id.shuffle_mode_off: {

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
        }
        break;

        case R.id.repeat_mode_single:

            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:

            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:

            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.share: {

            String text = "";

            // Text comes from the service's now-playing text, unless it is the placeholder, plus
            // the URI of a remote item; without a track it comes from the list's current item, and
            // failing both from the app label.
            if (audioService != null && audioService.hasTrack()) {

                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, new Object[] { trackTitle });
                }
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {

                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {

                AudioItem audioItem = playlist.getCurrentItem();
                text = buildNowPlayingText(audioItem);
            }
        /*
            If there is no track information, use the title as an alternative.
         */
            if (text.length() == 0) {
                text = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(Radio131156.this, defaultTitleIndex) });
            }
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

                handled = true;
            }
            break;
        /*
            Stop player.
         */
        case R.id.stop: {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            handled = true;
        } break;
        }
        /*
            Let base class handle options that we don't handle.
         */
        if (!handled) {

            if (super.onOptionsItemSelected(item)) {

                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and playlist state are written on every pause, so they survive when the
     * activity is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored fields, or starts the info fetch for the
     * progress dialog; it runs each time either dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView titleTextView = null;
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled when the dialog isn't meant to be shown or its view hasn't been
            // inflated.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }
            titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {

                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
        /*
            Artist:
         */
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each of the artist, album, year, Shoutcast and description sections shows its
            // heading, line and text only when its value is non-empty, and hides all three
            // otherwise.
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
            }
            else {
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
        /*
            Album:
         */
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
            }
            else {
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
        /*
            Year:
         */
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
            }
            else {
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
        /*
            Shoutcast information:
         */
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
            }
            else {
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
        /*
            Description, shown as raw text:
         */
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // Posted so the scroll runs after the pending layout pass, when the
                        // description's height is known and the saved offset can be reached.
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
            return;
        }

        // Starts the fetch for pendingTrackItem and leaves the progress dialog up until
        // showTrackInfo removes it.
        if (id == PROGRESS_DIALOG) {

            final AudioItem metaItem = pendingTrackItem;
            // Without a pending item a runnable reporting that info could not be got is posted
            // instead.
            if (metaItem == null) {

                if (handler != null) {

                    handler.post(new UnableToGetInfoRunnable(this));
                }
                return;
            }
            if (metaItem.type.isLiveStream()) {

                // A live stream is fetched as stream metadata unless its URI equals lastBadHtml,
                // in which case empty info is shown straight away.
                if (isNewHtml(metaItem.uri)) {

                    // Get stream metadata and show it in the track info dialog.
                    pendingTrackItem = metaItem;

                    MetadataTask.ResultListener resultListener = new ArtworkResultListener(this, metaItem);

                    MetadataTask task = new MetadataTask(resultListener);
                    trackInfoTask = task;
                    task.execute(new String[] { metaItem.uri });
                }
                else {
                    showTrackInfo(metaItem, TrackInfo2.empty());
                }
            }
            else {
                pendingTrackItem = metaItem;

                TrackInfoCallback resultListener = new TrackInfoLoadedCallback(this, metaItem);
                // Asset items are read from an asset file descriptor, other items from their URI
                // by StreamInfoTask; both report to TrackInfoLoadedCallback.
                if (metaItem.isAsset()) {

                    AssetInfoTask task = new AssetInfoTask(resultListener);
                    trackInfoTask = task;
                    try {
                        String uri = metaItem.uri;
                        String folderPath = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder prefixes the path, e.g. folder "radio" and
                        // uri "a.mp3" open "radio/a.mp3".
                        if (folderPath != null && !"".equals(folderPath)) {

                            uri = folderPath + "/" + uri;
                        }
                        task.execute(getAssets().openFd(uri));
                    } catch (IOException e) {

                        e.printStackTrace();
                        // When the asset can't be opened, the dialog is shown with the item's own
                        // data and the pending state is cleared.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {

                            handler.post(new ShowTrackInfoRunnable(this, metaItem));
                        }
                    }
                    return;
                }
                else {
                    StreamInfoTask task = new StreamInfoTask(resultListener);
                    trackInfoTask = task;
                    task.execute(new String[] { metaItem.uri });
                }
            }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for the three storage codes set the sound only when granted; a denial does nothing.
     * The pending fields are cleared after every result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
        case DIALOG_REQUEST_RINGTONE_STORAGE_PERMISSION: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case DIALOG_REQUEST_NOTIFICATION_STORAGE_PERMISSION: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case DIALOG_REQUEST_ALARM_STORAGE_PERMISSION: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:

            // Let base class handle result.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists are refreshed: EXPANDED state starts a new expansion and SAVED state
     * reloads a saved list up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.resume();

            PlaylistStatus status = Radio131156_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {

                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set when the activity is kept across a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present; the scroll offset is captured only while the
     * dialog is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once, registers the three receivers, then refreshes the
     * controls because the service may already be playing.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindRequested == false) {

            // Set before the connection arrives so another onStart can't bind a second time and
            // onStop still unbinds a pending bind.
            serviceBindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value at once, before onServiceConnected, so
            // it can be true while audioCacheService is still null.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter();

            filter.addAction("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            // The default category matches intents that carry no category, because a filter that
            // declares it accepts those as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter();

            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter();

            filter.addAction("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        /*
            Refresh UI as music service may already be playing.
         */
        refreshPlaybackUi();
    }

    /**
     * Saves the list, cancels the sync task, stops blinking and progress polling, unbinds both
     * services and unregisters the receivers; the services still live after unbinding if started
     * with startService.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is already saving or expanding; expansion saves by itself.
        if (playlistExpandable && !Radio131156_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }
        if (syncTask != null) {

            syncTask.cancel(true);
            syncTask = null;
        }
        if (blinkHandler != null) {

            blinkHandler.stop();
        }
        // Removing the updater from timeText ends any running chain posted to that view; the time
        // text is made visible in case a blink left it hidden.
        if (timeText != null) {

            timeText.removeCallbacks(progressUpdater);
            timeText.setVisibility(View.VISIBLE);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so the next start looks them up again and refreshPlaybackUi
        // rewrites the title.
        titleText = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A back color of -1 means no color; otherwise it tints the music controls' background. The
     * fore color then drives the button and text tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int backColor, final int foreColor) {

        if (backColor != -1) {

            LinearLayout linearLayout;

            toolbarColor = backColor;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foreColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * One listener serves both buttons, and the which argument tells OK from cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Can be called from task callbacks; it clears the fetch state at once and posts the UI work
     * to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    String stringBuilder;
                    String newlineString;

                    removeDialog(PROGRESS_DIALOG);

                    // Info identical to TrackInfo2.empty(), or null, leaves the Shoutcast section
                    // empty and the title as the item's own title.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {

                        stringBuilder = "";

                        newlineString = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song, e.g. "Radio X", empty line, "Live Song".
                        trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                                         ? item.title + newlineString + newlineString + trackInfo2.getSongTitle() : item.title;
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        stringBuilder += (trackInfo2.status != 0) ? getString(R.string.metadata_status_online)
                                                                  : getString(R.string.metadata_status_offline);
                        stringBuilder += newlineString;
                        stringBuilder +=
                            getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);

                        stringBuilder += newlineString;
                        stringBuilder +=
                            getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);

                        stringBuilder += newlineString;
                        stringBuilder +=
                            getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);

                        stringBuilder += newlineString;
                        stringBuilder +=
                            getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        stringBuilder = "";
                    }
                    trackInfoShoutcast = stringBuilder;
                    // Artist, album and year are blanked so those sections hide for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI always counts as not new.
     */
    private boolean isNewHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this package; the answer comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {

        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                                  switch (which) {
                                  case Dialog.BUTTON_POSITIVE: {
        /*
            We need to grant permission through the Android os.
         */
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                      // The request code routes the return to onActivityResult's
                                      // write-settings case.
                                      startActivityForResult(intent, DIALOG_REQUEST_WRITE_SETTINGS_PERMISSION);
                                  }
                                  break;

                                  case Dialog.BUTTON_NEGATIVE:

                                      pendingRequestType = -1;
                                      pendingItemIndex = -1;
                                      break;

                                  default:
                                      pendingRequestType = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {

                              @Override
                              public void onCancel(DialogInterface dialog) {

                                  pendingRequestType = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    /**
     * Gives the manager a starting playlist built from the list's path, modes and id, sends the
     * resource array ids with a save-after flag, and shows the spinner until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131156_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio131156.this);

        expander.path = "Radio131156/radio_playlist_515450_260045_131156";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131156_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131156_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131156_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131156_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131156_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131156_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /*
        Hands a freshly loaded playlist to the player, keeping the player's current track
        when both playlists hold the same items.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {

        // Nothing happens before the service is bound or when no list is given.
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlayerList = audioService.getPlaylist();

            if (currentPlayerList != null) {

                Playlist.prepare();

                // When the player's list doesn't match this screen's list, a different playlist id
                // ends the sync and the player keeps its own list; for the same playlist the
                // player's current track is located in the new list.
                if (!currentPlayerList.matches(playlist)) {
                    if (!currentPlayerList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlayerList.getCurrentIndex();

                    // The player list's index is trusted only when its item is the service's
                    // current item; otherwise the new list is searched for that item, then for its
                    // URI, and -1 means not found.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(currentPlayerList.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            trackIndex = newPlaylist.indexOf(newItem);
                            if (trackIndex == -1) {
                                /*
                                   Look for alternate item by URI, in case we're playing a cache
                                   URI rather than original URI.
                                 */
                                trackIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied into the list so rows and savePlaybackState reflect
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and later just swaps its playlist, scrolls to the saved "listIndex"
     * row, and runs a pending auto-play when the service is ready.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131156));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; a player paused on this list is
                // never taken over by auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayRequested == true) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {

                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayRequested = false;
        }
    }

    /**
     * Sets the list's current index, then plays the row only when the adapter returns an item for
     * it and the service is bound; recyclerView must already exist.
     */
    private void playTrack(int track) {

        if (playlist != null) {

            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", track);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi write the new track title
                // from the service.
                titleText = null;

                // The play intent doubles as the bind intent when no connection exists yet.
                if (serviceBound == false) {
        /*
            Bind service if this is a new connection.
         */
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
        /*
            Update UI, since we have already bound the service.
         */
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Sets a row as ringtone, notification or alarm sound by starting SetRingtoneService; storage
     * must be mounted, the row must exist and must not be a live stream, and a ringtone also needs
     * a phone radio.
     */
    private void setRingtone(int itemIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }
        if (playlist != null) {

            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex)) {

                item = playlist.getItem(itemIndex);
            }
            if (item != null) {

                if (item.type.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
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

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {

        int resourceId = 0;

        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        }
        return getString(resourceId);
    }

    /**
     * False when the service is unbound, there is no playlist, or the player holds a different
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is reported as allowed.
     */
    private boolean canWriteSettings() {
        /*
            Starting in Android M (23), editing system settings must go through the system.
         */
        if (Build.VERSION.SDK_INT >= 23) {

            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi only
     * devices, gives false.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows pause and hides play only when the flag is true and this playlist is the one playing;
     * in every other case play is shown and pause hidden. The stop button is never touched.
     */
    private void updatePlayButtons(boolean forcePlay) {

        boolean showPlayButton = forcePlay == true && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (showPlayButton) {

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

            if (showPlayButton) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the menu item available the spinner starts now; otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {

        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {

            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Updates title, time, progress polling and buttons from the service, and only for this
     * screen's playlist; a service without a track shows 0:00.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is rewritten only when the cached view was dropped, so a title set by
                // broadcasts isn't overwritten on every refresh.
                if (titleText == null) {

                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {

                    setTimeText(TimeFormatter.format(position));
                } else {

                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {

                    // Removing first keeps a single polling chain, so repeated refreshes don't
                    // speed up the updates.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {

                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use; without the view the text is dropped.
     */
    private void setTimeText(String text) {

        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {

            timeText.setText(text);
        }
    }

    private void setTitleText(String text) {

        // statusText is recorded even when the view is missing, so saved state still holds the
        // latest title.
        statusText = text;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {

            titleText.setText(text);
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color, and stays unchanged when that
     * theme attribute isn't set; the accent then tints play, pause and stop with SRC_IN and colors
     * the title and time text.
     */
    private void applyToolbarColors(int backColor) {

        if (backColor == -1) {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResourceId != 0) {

                backColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                accentColor = backColor;
            }
        }
        else {

            accentColor = backColor;
        }
        tintColor = accentColor;

        int toolbarThemeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeResource != 0) {

            Context themeStyle = ThemeUtils.getThemedContext(this, toolbarThemeResource);

            tintColor = ThemeUtils.getTintedColor(themeStyle, accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {

            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to this list and to the player's list, stores its name under
     * "PLAYLIST_MODE" with a synchronous commit, and shows the message when non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
        }
        Playlist playerPlaylist;

        if (audioService != null) {

            playerPlaylist = audioService.getPlaylist();
        }
        else {

            playerPlaylist = null;
        }
        if (playerPlaylist != null) {

            playerPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();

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
     * Sets the mode on the service and this list and stores it under "REPEAT_MODE"; a later
     * playlist load still resets the list's repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();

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
     * Creates the shared toast on first use and then only changes its text.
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
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Preferences file that holds the shuffle and repeat choices, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers this list's shuffle mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {

                return playlist.shuffleMode;
            }
            if (audioService != null) {

                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            // The first fully visible row is saved, and -1, as with an empty list or a row taller
            // than the screen, becomes 0; refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != -1 ? index : 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
            /*
                Save track position on list, playlist state, and current track.
             */
                editor = preferences.edit();
                if (editor != null) {

                    // The list position, the playback state name and the current track go to the
                    // activity-private preferences.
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
     * Makes this list the manager's current playlist and asks the manager to write it to the
     * playlist file; the manager reports back with PLAYLIST_SAVED or an error broadcast.
     */
    private void savePlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131156.PlaylistManager.action.SAVE", null, this, Radio131156_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131156_playlist.json");
        Radio131156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
