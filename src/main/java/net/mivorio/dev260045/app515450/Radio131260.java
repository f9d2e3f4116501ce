/*
 * Drives a track list screen: it shows a playlist in a RecyclerView, controls playback through a
 * bound AudioService and keeps cached-audio records in step through a bound AudioCacheService. The
 * playlist comes either straight from resource arrays or from Radio131260_PlaylistManager. That
 * manager answers with local broadcasts, and PlaylistManagerReceiver turns each answer into a new
 * playlist for the adapter and the audio service. onStart binds both services when they are not
 * already bound and registers three local receivers, and onStop undoes each of these, so receivers
 * and bindings are live only between those calls. Playback broadcasts drive the title, the time
 * text, the play and pause buttons and a blinking time while paused, and the context menu routes
 * to sharing, track info, cache actions and a permission-gated ringtone flow.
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

import net.mivorio.dev260045.app515450.AudioService.PlaybackState;
import net.mivorio.dev260045.app515450.Playlist.AdvanceMode;
import net.mivorio.dev260045.app515450.Playlist.RepeatMode;
import net.mivorio.dev260045.app515450.Playlist.ShuffleMode;

public class Radio131260 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Reconciles the cache service's records with this screen's playlist on a worker thread and
     * reports whether any row's cache state changed. For each tracked item it unpins a pinned
     * entry when its file is gone or cache use is not allowed, and it pins a downloaded entry
     * whose file is present or else resets it to NONE. When the audio service is connected it also
     * starts queued downloads, marks rows that claim to be playing but are not the current track
     * as STOPPED, and writes the current track's live state. onPostExecute redraws the list only
     * on a true result.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Assigned by cacheConnection right after construction and before execute. doInBackground
         * reads it with no null check, so a task executed without an owner fails on its first
         * line.
         */
        Radio131260 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The playlist and the audio service are read into locals once per run, so the whole
            // walk uses the same two objects even if the activity replaces its fields meanwhile.
            // owner.audioCacheService, by contrast, is read from the activity at every use.
            Playlist ownerPlaylist = owner.playlist;
            AudioService ownerService = owner.audioService;
            boolean playlistChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Both network flags are sampled once per run; a change in network state during
                // the loop is not seen until the next task runs.
                boolean canUseCache = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                boolean isPlaylist;
                int size, i;

                if (ownerService != null)
                {
                    // currentItem is the service's current track only when the service is playing
                    // this very playlist. Otherwise the empty item is used, so no row can count as
                    // current and updateCurrent stays false for every row.
                    isPlaylist = ownerPlaylist.isSamePlaylist(ownerService.getPlaylist());
                    if (isPlaylist)
                        currentItem = ownerService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    size = ownerPlaylist.size();
                    playlistChanged = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk between items. A cancelled task's result goes to onCancelled
                    // instead of onPostExecute, so a partial walk never redraws the list.
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = ownerPlaylist.getItem(i);
                        // Null slots in the playlist are skipped without touching the cache or the
                        // change flag.
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // Example: with the service playing this playlist at item 3, only row 3
                        // gets updateCurrent true. If the service plays another playlist,
                        // isPlaylist is false and no row does.
                        boolean updateCurrent = isPlaylist && isCurrentTrack;

                        if (owner.audioCacheService.isTracked(key))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                            // Pinned and downloaded are handled as exclusive branches. A pinned
                            // record is only checked for removal, while an unpinned one in
                            // DOWNLOADED state is either pinned or reset.
                            if (cacheItem.pinned)
                            {
                                // Item is pinned
                                // Keep it only if we're using the cache and the file exists
                                boolean keepIt = canUseCache && owner.cacheFileExists(cacheItem.fileName);
                                if (!keepIt)
                                {
                                    // Unpinning leaves the record's download state as it was; only
                                    // the pin flag changes here.
                                    owner.audioCacheService.setPinned(key, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Item is downloaded
                                // Keep and pin it if we're using the cache and the file exists
                                boolean keepIt = canUseCache && owner.cacheFileExists(cacheItem.fileName);
                                // Example: canUseCache true and the file present under
                                // getCachePath gives a pin. canUseCache false, or a null, empty or
                                // missing file name, resets the state to NONE instead.
                                if (keepIt)
                                {
                                    owner.audioCacheService.setPinned(key, true);
                                } else
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                // Set on either outcome, so every unpinned downloaded record found
                                // in the playlist causes a full list redraw.
                                playlistChanged = true;
                            }
                            // status is taken from the record fetched before the pin and state
                            // calls above, and it decides the download and stop steps that follow.
                            CacheItem.CacheState status = cacheItem.state;

                            // A queued entry becomes a download only when downloads are allowed
                            // right now and the item is downloadable and not a live stream.
                            // Otherwise it stays queued for a later pass.
                            if (canDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // Only the current track of the playlist the service is playing
                                // may keep a PLAYING or STREAMING state. Any other row that still
                                // claims one is set to STOPPED.
                                if (!isPlaylist || !isCurrentTrack)
                                {
                                    // Playing, but not us
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // The current row's state is written from the service on every pass, even
                        // when it already matches, and counts as a change so the row is redrawn.
                        if (updateCurrent)
                        {
                            if (ownerService.isPlaying())
                            {
                                if (ownerService.isStreaming())
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            } else if (ownerService.isPaused())
                            {
                                owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            } else
                            {
                                // When the service is neither playing nor paused, the current
                                // row's state is left alone and this step does not set the change
                                // flag.
                                continue;
                            }
                            playlistChanged = true;
                        }
                    }
                } else
                {
                    // Service isnt connected, just update the list
                    size = ownerPlaylist.size();
                    // Without a connected audio service only pin reconciliation is done. No queued
                    // download is started, and no row is moved to STOPPED or given a live playback
                    // state.
                    playlistChanged = false;
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;

                        if (owner.audioCacheService.isTracked(key))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned)
                            {
                                // Item is pinned
                                // Keep it only if we're using the cache and the file exists
                                boolean keepIt = canUseCache && owner.cacheFileExists(cacheItem.fileName);
                                // A pinned record whose file is still usable needs no change and
                                // is skipped before the change flag is set.
                                if (keepIt)
                                    continue;
                                owner.audioCacheService.setPinned(key, false);
                            } else
                            {
                                // Unpinned records in any state other than DOWNLOADED are left
                                // untouched here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                // Item is downloaded
                                // Keep and pin it if we're using the cache and the file exists
                                boolean keepIt = canUseCache && owner.cacheFileExists(cacheItem.fileName);
                                if (keepIt)
                                {
                                    owner.audioCacheService.setPinned(key, true);
                                } else
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when a pin was removed or added or a state was reset to
                            // NONE, since the unchanged cases leave through continue above.
                            playlistChanged = true;
                        }
                    }
                }
            } else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            // false whenever the playlist or the cache service was null at the start of the run.
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged)
        {
            // Runs on the main thread after a completed run. A cancelled task, or one whose
            // activity has no RecyclerView, does not touch the adapter, and a change redraws every
            // row rather than single items.
            if (!isCancelled() && playlistChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private static boolean enabled = true;
    /**
     * Shared across instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is captured from the dialog's scroll view in
     * onSaveInstanceState, restored in onCreate and applied after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and a null or empty value hides the matching section. They are saved with the instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched while the refresh dialog is up. It is parceled into the
     * instance state, and onPrepareDialog starts the fetch from it, so a fetch cut off by
     * recreation starts again.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled and cleared when the refresh dialog is cancelled or
     * the activity is destroyed, and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream URI equal to this value is not queried for metadata again (see hasNewHtml). It
     * travels through the instance state and is declared volatile, so a write from any thread is
     * visible to the next read.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable; // There are more tracks than we have in this version
    /**
     * Set to false in onCreate. When true, the first track is played once both the service and a
     * playlist are present.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    private boolean refreshInProgress; // Restore progress state when the form is restored
    /**
     * Keeps the refresh item in the options menu. It is set when the resource arrays hold tracks
     * beyond the stored playlist, and it is saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel. onSaveInstanceState
     * reads it to keep the scroll position, and onPrepareDialog fills the view only while it is
     * set.
     */
    boolean showingTrackInfo;

    /**
     * Replaced as a whole by a loaded or expanded playlist, or by the service's own object when
     * both describe the same playlist. Code must therefore not hold a reference to it across
     * broadcasts.
     */
    private Playlist playlist;
    private StatusTask serviceHolder;

    // UI Elements
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not loaded yet; onCreate fills it from AppLabels.
     */
    int accentColor = -1;
    /**
     * -1 means nothing is pending. They hold a context menu group id (1 ringtone, 2 notification,
     * 3 alarm) and a list position while a write-settings or storage permission request is
     * outstanding, and they are reset once that request is resolved or refused.
     */
    private int pendingRingtoneType = -1, pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Set by audioConnection when the connection arrives. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the first connection is still
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate both the context menu entries and their handlers in onContextItemSelected; a group
     * whose flag is false is ignored there.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    private boolean shareEnabled = true, shareMenuVisible = true;
    /**
     * Flipped on every blink tick. The value before the flip decides visibility, so consecutive
     * ticks alternate between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, -1 when absent. onServiceConnected
     * plays it whenever a playlist is present, while refreshAdapter plays it only when the service
     * is stopped or paused on another playlist. Either path resets it to -1, so it is used at most
     * once.
     */
    private int autoPlayTrack = -1;

    // Preference names
    private static final String AUDIO_PREFS_NAME = "net.mivorio.dev260045.app515450.AudioActivity";
    /**
     * Shuffle and repeat modes go to the shared file named by AUDIO_PREFS_NAME through
     * getAudioPrefs. Play state, current track and list position go to this activity's own
     * getPreferences file in savePlaybackState.
     */
    private static final String PREF_PLAY_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Renaming one makes
     * state saved under the old name unreadable after the next recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PENDING_TRACK = "GettingTrackInfo";
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request actions sent to Radio131260_PlaylistManager; its answers arrive as the broadcast
     * actions below, which PlaylistManagerReceiver handles.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.action.SAVE";
    /**
     * One file name is used for save, load and expand requests and for the load intent embedded in
     * download-and-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio131260_playlist.json";

    private static final String ACTION_LOAD_SUCCESSFUL = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_LOAD_UNSUCCESSFUL = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE_SUCCESSFUL = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND_SUCCESSFUL = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app515450.Radio131260.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for the playlist manager requests. The resource-id extras point the manager at
     * the same four arrays that onCreate builds from.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS";

    /**
     * Action and extras for starting and playing the audio service; this class always sends
     * EXTRA_PLAYER_TYPE as 3.
     */
    private static final String AUDIO_ACTION_START = "net.mivorio.dev260045.app515450.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "net.mivorio.dev260045.app515450.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app515450.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app515450.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515450.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app515450.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Cache service actions used when the cache service is not bound; each carries the track URI
     * in EXTRA_FROM_URI.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "net.mivorio.dev260045.app515450.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app515450.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app515450.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT";

    /**
     * Playback broadcasts received by AudioServiceReceiver through the LocalBroadcastManager
     * registration in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515450.broadcast.ERROR";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app515450.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app515450.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE";

    /**
     * Outcome actions of SetRingtoneService, registered for SetRingtoneReceiver. The extras carry
     * the item, its folder and the ringtone type of a request.
     */
    private static final String RINGTONE_ACTION_SET = "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ACTION_ERROR = "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = DialogID.DIALOG_SHOW_TRACK_INFO;
    static final int DIALOG_REFRESH = DialogID.DIALOG_REFRESH;

    static final String ANALYTICS_TYPE = "Radio";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids for context menu entries. Ringtone, notification and alarm (1 to 3) also serve as
     * pending request types and as the permission request codes handled in
     * onRequestPermissionsResult.
     */
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_MENU_GROUP_ALARM = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;

    static final int CONTEXT_MENU_GROUP_INFO = 6;

    /**
     * Cache and playback groups, dispatched by the nested switch in onContextItemSelected.
     */
    static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_MENU_GROUP_PLAY = 14;
    static final int CONTEXT_MENU_GROUP_RESUME = 15;
    static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    static final int CONTEXT_MENU_GROUP_STOP = 17;
    static final int CONTEXT_MENU_GROUP_STOP_AND_RESET = 18;
    static final int CONTEXT_MENU_GROUP_DELETE = 19;

    private static class DialogID {
        static final int DIALOG_SHOW_TRACK_INFO = 2;
        static final int DIALOG_REFRESH = 3;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Adopts the bound service and reconciles playlists. The UI is refreshed first, then the
        // screen and the service agree on one playlist object, and only after that does any
        // pending autoplay start, since playTrack hands the playlist to the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef and may be null; every later
            // step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();

            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }

            // A non-empty service list is adopted only when it is the same playlist, so the shared
            // index and state come from the service. A null or empty service list receives ours
            // instead, and a service busy with a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The same, use theirs
                        playlist = servicePlaylist;
                        // Every setPlaylist call in this class is followed by this assignment, and
                        // this branch sets it too.
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so autoplay is switched off in the service
                        // here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Empty playlist, use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // The launch intent's track wins over autoPlayPending and returns early, so at
                // most one track starts per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // cacheBound is already true from onStart. This callback stores the service, makes the two
        // file calls and then starts a fresh sync task.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131260_cache.dat");
            // A new task is created per connection because an AsyncTask can be executed only once.
            // It is stored so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio131260.this;
            cacheTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again, and onStop then skips
            // unbindService for the lost connection.
            cacheBound = false;
            serviceHolder = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick toggles the time text. startTimeBlink and stopTimeBlink drive the timer, and
     * stopping also forces the text visible when it exists.
     */
    private BlinkTimer textBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (timeBlinkVisible)
                    timeText.setVisibility(View.VISIBLE);
                else
                    timeText.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It shows the position, then reposts itself only while the
     * service is playing, so the loop ends by itself on pause or stop. updatePlaybackUi removes
     * pending posts before starting it, which keeps a single loop alive.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows "0:00"; in this seek bar branch the same -1 is still
                    // passed to setProgress.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // Posted on the seek bar when one is cached, otherwise on timeText; onStop
                    // removes callbacks from timeText only.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                // Reached when seekBar is null. setTimeText looks timeText up when it is null,
                // before it is posted to below.
                hasTimeDisplay();
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(formatTime(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeText.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // Fixed configuration flags of this radio screen
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Cache features are switched off for this screen, so every call that passes this value to
     * setAutoPlay passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise true only if
     * the file exists at the service's cache path. A record with an empty fileName is therefore
     * never kept.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist is handed over through the manager's static setter before startService, so the
     * object is in place before the save request is sent rather than travelling in the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(ACTION_SAVE, null, this,
                Radio131260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        Radio131260_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed through unchanged; callers use one day or 0. The outcome comes back
     * as a load success or failure broadcast, and a failure leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD, null, this,
                Radio131260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to expand the stored playlist with tracks from the four resource arrays and
     * to save the result. The seed playlist carries the same path, id and modes as the one
     * onCreate builds. The refresh spinner shows until an expand success or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(),
                Radio131260_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Must equal the path used when onCreate builds the list from resources.
        builder.path = "Radio131260/radio_playlist_515450_260045_131260";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // getPlayMode reads the current playlist, or the service, before the expanded list
        // replaces it, so the user's shuffle choice carries over.
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, as in onCreate, so a playlist built either way has the same
        // id.
        builder.id = getClass().getName();
        Radio131260_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio131260_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio131260_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio131260_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio131260_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's state name and
     * current index. Nothing is written when layoutManager is null, and commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        int currentPosition = 0;

        if (layoutManager != null) {
            // When no row is fully visible, such as with an empty list, 0 is stored so
            // refreshAdapter scrolls to the top.
            currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        String playStateVal = playlist.playbackState.name();
                        editor.putString(PREF_PLAY_STATE, playStateVal);
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row, then starts any pending
     * autoplay. Example: autoPlayTrack 2 with the service paused on another playlist plays row 2.
     * With the service playing another playlist nothing starts, yet autoPlayTrack is still reset,
     * so the request is dropped rather than retried.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as both click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131260)); // Adapter does not own list
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll restore reads the position savePlaybackState wrote, or 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }

        // Autoplay waits for both a playlist and a bound service. When either is missing, the
        // flags stay as they are for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending first-track play there is nothing more to do, and
                // autoPlayPending is already false.
                if (!autoPlayPending)
                    return;
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. At
     * the call sites the playlist field already equals loadedPlaylist, so the matches check
     * compares the service list with the new one. A service playing a different playlist is left
     * untouched.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // For a different playlist the method returns before setPlaylist, so the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // Example: the service's index is 4, but its current track now sits at 6 in
                    // the loaded list. The item at 4 differs, so indexOf (or indexOfUri, when the
                    // URIs are equal but the objects differ) finds 6 and the loaded list is moved
                    // there. If neither lookup finds the track, -1 is not a valid index and the
                    // loaded index is kept.
                    int currentPos = servicePlaylist.getCurrentIndex();
                    // If the service position doesn't have the same track, look the track up in the loaded list
                    if (currentPos == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPos = loadedPlaylist.indexOf(currentTrack);
                            if (currentPos == -1) {
                                // We may have complete but unequal objects...
                                currentPos = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentPos))
                        loadedPlaylist.setCurrentIndex(currentPos);
                }
                // Copied whenever the service has a playlist, including the matching case that
                // skips the index transfer.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service's list is null, matches, or is the same playlist; the
            // service then plays from the loaded object.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only while
     * needRefresh is set, and a spinner requested before the menu existed is shown now through
     * refreshInProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share menu item
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // refreshItem is kept so showRefreshAction and hideRefreshAction can expand and
            // collapse it; it is null whenever the item was removed.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The two shuffle items set the mode and then still fall
     * through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Always answers with a message and does not scroll.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            // The scroll position is saved first so the list can return to the same row once the
            // expanded playlist is bound.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Find out about what's playing & share it
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping an empty one and the
                // no_track string, and appends the URI of a remote item. Example: now playing
                // "Song B" from a remote stream gives listening_to("Song B"), a space and the URI.
                // Without a service track the playlist's current item is described, and an empty
                // result falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, songTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent to the service as its own stop action through startService.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Precedence is this screen's playlist, then the service, then SEQUENTIAL. mode is null on
     * entry, so the first two returns decide whenever they apply.
     */
    private ShuffleMode getPlayMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Each dialog is built once, and removeDialog forces a fresh build on the next showDialog. The
     * info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DialogID.DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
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
            // Shows indeterminate progress while track info is fetched; the fetch itself starts in
            // onPrepareDialog. Cancelling stops the fetch and removes the dialog, but only while a
            // task is pending.
            case DialogID.DIALOG_REFRESH: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_REFRESH);
                        }
                    }
                });
                dialog = pd;
                break;
            }
        }

        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown and, for the refresh dialog, starts the info
     * fetch. Showing either dialog again after recreation therefore works from the restored
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DialogID.DIALOG_SHOW_TRACK_INFO: {
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are GONE. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv2 != null) {
                            tv2.setText(trackInfoAlbum);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv2 != null) {
                            tv2.setText(trackInfoYear);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv2 != null) {
                            tv2.setText(trackInfoDescription);
                            tv2.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable, so it runs
                            // after the new text is laid out and its content height is known.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv2 != null)
                            tv2.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // pendingTrack chooses the fetch. Live streams use MetadataTask unless the URI equals
            // lastBadHtml, assets go to AssetInfoTask with an opened file descriptor, and other
            // tracks go to StreamInfoTask with the URI. Each task is stored in pendingTask so
            // cancel and onDestroy can stop it.
            case DialogID.DIALOG_REFRESH: {
                // Start the track info task only when the dialog is created
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;

                    // A live URI equal to lastBadHtml skips the query and shows empty info at
                    // once.
                    if (track.type.isLiveStream()) {
                        // Shoutcast stream
                        if (hasNewHtml(track.uri)) {
                            pendingTrack = track;

                            MetadataTask.ResultListener cb = new Radio131260$15(this, track);
                            MetadataTask task = new MetadataTask(cb);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;

                        TrackInfoCallback cb = new Radio131260$16(this, track);
                        if (track.isAsset()) {
                            // Asset
                            AssetInfoTask task = new AssetInfoTask(cb);
                            pendingTask = task;

                            // Pass the asset file name to the task
                            try {
                                String triedTitle = track.uri;
                                // Asset paths are joined to playlist.folder when it is set;
                                // for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String startFolder = playlist != null ? playlist.folder : null;
                                String startTitle;
                                // A null or empty folder leaves the URI unchanged as the asset
                                // path.
                                if (startFolder != null && !"".equals(startFolder))
                                    startTitle = startFolder + "/" + triedTitle;
                                else
                                    startTitle = triedTitle;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(startTitle)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a callback built from the track is posted to the main
                                // thread.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                    handler.post(new Radio131260$17(this, track));
                            }
                        } else {
                            StreamInfoTask task;

                            // Standard stream
                            task = new StreamInfoTask(cb);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // Showing the dialog with no pending track posts a callback instead of
                    // starting any fetch.
                    if (handler != null)
                        handler.post(new Radio131260$18(this));
                }
                break;
            }
        }
    }

    /**
     * After the system write-settings screen closes, resultCode is not consulted; the permission
     * is checked again. If it is now granted and a request is pending, the request continues in
     * applyWithPermission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Got permission, try again
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    applyWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Applies playlist manager outcomes. A load or expand result replaces the screen's playlist,
     * takes the default repeat mode and the current shuffle mode, syncs with the service and
     * rebinds the list. A failed load falls back to expanding, and an expand error only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (ACTION_LOAD_SUCCESSFUL.equals(intentAction)) {
                // triggerPlay is decided against the old playlist before it is replaced. The
                // service gets the new list when it had none or was on this same playlist.
                boolean triggerPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    triggerPlay = true;
                }
                // Both modes are read before the assignment below, so getPlayMode still sees the
                // old playlist's shuffle mode.
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlayMode();
                // The loaded playlist comes back through the manager's static getter, not through
                // the intent; nothing happens when it is null.
                Playlist loadedPlaylist = Radio131260_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Synchronize this playlist to the one from the service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshAdapter, so the adapter and any autoplay see the
                    // index copied from the service.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // After a load the reconciled list is written straight back to the file; the
                    // expand path below saves through EXTRA_SAVE_AFTER_EXPANDING instead.
                    savePlaylistFile();

                    // When the service had no playlist or was on the replaced one, it is given the
                    // new object, even where the sync already did so.
                    if (triggerPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if (ACTION_LOAD_UNSUCCESSFUL.equals(intentAction)) {
                // Playlist file missing
                expandPlaylist();
            } else if (ACTION_EXPAND_SUCCESSFUL.equals(intentAction)) {
                // Same steps as a successful load except the file save. The spinner is hidden
                // whether or not a playlist came back.
                boolean triggerPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    triggerPlay = true;
                }
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedPlaylist = Radio131260_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    // Synchronize this playlist to the one from the service
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (triggerPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
            } else if (!ACTION_SAVE_SUCCESSFUL.equals(intentAction) && ACTION_ERROR.equals(intentAction)) {
                String status = intent.getStringExtra(EXTRA_STATUS);

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string with no
                    // matching constant; a missing extra is skipped by the null check.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings page for this
     * package, which returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Any other
     * button, or a cancel, drops the pending request.
     */
    private void requestWriteSettings(int settingType, int itemIndex) {
        pendingRingtoneType = settingType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A null lastBadHtml therefore lets every
     * non-null URI through.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback, so the UI work is posted to handler, which was created
     * with the activity on the main thread. The pending state is cleared before the post, so a
     * cancel arriving in between finds no task and does nothing.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown. The fields
                    // are filled before showDialog, so onPrepareDialog reads the new text.
                    removeDialog(DIALOG_REFRESH);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
    }

    /**
     * Builds the dialog texts from the track and optional stream info. Example: title "Station A"
     * with song "Song B" gives "Station A", two line separators, then "Song B". Stream details
     * list status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always cleared, which hides those sections.
     */
    private void fillTrackInfo(AudioItem track, TrackInfo2 info) {
        String line2;
        // The comparison uses !=, so only an object identical to what TrackInfo2.empty() returns
        // is treated as no info.
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = track.title + nl + nl + info.getSongTitle();
            else
                trackInfoTitle = track.title;

            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline, and any other value as online.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);

            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(nl);

            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(nl);

            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(nl);

            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            line2 = sb.toString();
        } else {
            trackInfoTitle = track.title;
            line2 = "";
        }

        trackInfoShoutcast = line2;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, which may be the same
     * object, and stores its name in the audio preference file. msg is shown only when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(ShuffleMode mode,
                            String msg) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The service is updated through its own setRepeatMode rather than by writing its playlist
     * directly; the local playlist and the audio preference file follow.
     */
    private void setRepeatMode(RepeatMode mode,
                           String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Builds the listening_to text for an item. Example: title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)", and a remote item adds a space and its URI. An item
     * without a title falls back to its URI and a null item to an empty name, but the wrapper
     * string is always applied.
     */
    private String describeItem(AudioItem item) {
        String msg = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist, haveAlbum, haveYear;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                title = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear)
                                title += ", " + year;
                        } else if (haveYear)
                            title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear)
                        title += year;
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                msg = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int soundTypeId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(soundTypeId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE turns it off.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * -1 means take the toolbar theme's text color; if the theme attribute is missing, themeColor
     * keeps its previous value. The play, pause and stop icons are tinted with SRC_IN, and the
     * title and time texts are colored with themeColor.
     */
    private void applyToolbarTheme(int fallbackColor) {
        if (fallbackColor == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                fallbackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = fallbackColor;
            }
        } else {
            themeColor = fallbackColor;
        }

        // tintColor starts as themeColor and is replaced by the themed tint when a toolbar theme
        // exists.
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets a playlist item as the ringtone, notification or alarm sound through
     * SetRingtoneService. It requires mounted external storage, a playlist and a valid index. It
     * refuses live streams, and ringtones on devices without telephony, each with its own toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        AudioItem item = null;
        // See if we have an external storage to save it to
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the outcome arrives as a SetRingtoneService broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Play hands this playlist to the service and sends the play action with the current index, or
     * 0 without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Service may not be connected
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist already checks audioService, so the dereference here is
                    // guarded.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Service is not controlling playback
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes with a toast. Any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null playlist or mode
                // counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only for expandable playlists. After an expand it expands again, and after a save it
     * reloads with a one-day maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131260_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load if expired
                loadPlaylist(86400000L /* 1 day */);
            }
        }
    }

    /**
     * Cancels the pending fetch and drops the service reference here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(Radio131260.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the controls, list and playlist in a fixed order. The controls stub is inflated
     * before the buttons are looked up, the list and layout manager exist before refreshAdapter,
     * and saved state is restored before deciding how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131260_activity_title);

        {
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            // Set the layout XML
            if (controlsStub != null)
            {
                controlsStub.setLayoutResource(R.layout.radio_controls);
                // With NO_ID the inflated controls keep the id from their own layout.
                controlsStub.setInflatedId(View.NO_ID);
                if (controlsStub.inflate() == null)
                    controlsStub.setVisibility(View.GONE);
            }
        }

        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);

            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);

            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            if (stopButton == null)
                stopButton = (ImageButton) findViewById(R.id.stop);

            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
        }

        // The layout must contain R.id.recycler; if it is missing, the next line fails.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; the value is later passed to AppLabels.getLabel for the share text
        // fallbacks.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean startBackground;
        // A pending info fetch counts like a visible dialog: either one makes the later load use a
        // maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            startBackground = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = startBackground;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK);
            if (pendingTrack != null)
                startBackground = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);

            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        } else {
            startBackground = false;
        }

        // Get autoplay track, if set
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the arrays decide. If they hold new tracks, the stored list is
        // loaded and then expanded through broadcasts; otherwise the playlist is built here at
        // once. When the manager is busy, the playlist stays null until its broadcast arrives.
        if (!Radio131260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131260_track_types, R.array.Radio131260_track_files);

            if (playlistExpandable) {
                // There are new tracks to add
                // Load the track library then add the new tracks
                needRefresh = true;

                if (!showingTrackInfo && !startBackground) {
                    loadPlaylist(86400000L /* 1 day */);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Playlist is up to date, build it from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Must equal the path in expandPlaylist.
                builder.path = "Radio131260/radio_playlist_515450_260045_131260";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                        R.array.Radio131260_track_files,
                        R.array.Radio131260_track_titles,
                        R.array.Radio131260_track_descriptions,
                        R.array.Radio131260_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags already came from the saved
                // state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131260_track_types, R.array.Radio131260_track_files);
            }
            // An expand already running shows the spinner, which its completion broadcast hides.
            if (Radio131260_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Radio131260.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * pendingTrack is stored only when set. The scroll position is read from the live dialog only
     * while it is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(KEY_PENDING_TRACK, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_REFRESH_PROGRESS, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and play state are saved on every pause, so refreshAdapter can restore them
     * when the screen comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when titleText is
     * null, which holds at first and after playTrack and onStop. The progress loop is removed
     * before being posted again, so at most one loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1)
                    setTimeText(TimeFormatter.format(progress));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressRunnable);
                    timeText.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * bindRequested guards against a second bind before the first connection arrives. cacheBound
     * is set at bind time, not at connection, so onStop unbinds even a connection that never
     * completed. Each receiver is registered once and cleared in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change applies the next time the screen is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_ACTION_SET);
            intentFilter.addAction(RINGTONE_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_LOAD_SUCCESSFUL);
            intentFilter.addAction(ACTION_LOAD_UNSUCCESSFUL);
            intentFilter.addAction(ACTION_SAVE_SUCCESSFUL);
            intentFilter.addAction(ACTION_EXPAND_SUCCESSFUL);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Before the first connection this finds audioService null and does nothing. After a
        // restart it uses the service reference kept from the previous start.
        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up. The sync task is cancelled before the cache service is
     * unbound, then the audio service is unbound and the receivers are removed. Cached views are
     * nulled so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved while the manager is idle, so a list that was loaded but
        // never expanded is still stored.
        if (playlistExpandable && !Radio131260_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current list, in case expand was never called
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // seekBar and titleText are looked up again on next use; timeText is kept so the progress
        // callbacks can be removed from it.
        titleText = null;
        seekBar = null;
        stopTimeBlink();
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }

        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131260_activity_title);
    }

    /**
     * Before the menu exists there is no item to expand. The request is remembered in
     * refreshInProgress, saved with the instance state, and shown by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears refreshInProgress whether or not the item exists, so a spinner requested before the
     * menu was built is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * True only when the service is set, a playlist exists and the service's playlist is the same
     * one by isSamePlaylist, which does not require the same object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startTimeBlink() {
        if (textBlinkTimer != null) {
            textBlinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        if (textBlinkTimer != null && timeText != null) {
            textBlinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up here on demand. A layout without R.id.seekbar gets only its time
     * text reset.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Pause shows only while the service is playing this playlist; playing another playlist shows
     * Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying
                && isPlayingPlaylist()) {
            // Hide the play button
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * index is not range-checked here. The track is read through the adapter, so the adapter must
     * already exist, and with no track or no service nothing is sent. If the service is not bound,
     * the play intent also binds it and the UI update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index); // Move to selected index

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Nulling titleText makes the next updatePlaybackUi take the title from the service.
            titleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the shown title for the instance state and for the no_track comparisons in
     * the playback receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(String title) {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setText(title);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!RINGTONE_ACTION_SET.equals(intentAction))
            {
                RINGTONE_ACTION_ERROR.equals(intentAction);
            }
        }
    }

    /**
     * Each entry uses the list position as its item id, which onContextItemSelected reads back as
     * the playlist index. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; notification, alarm and share need only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position, and the group id picks the action. Every recognised group
     * returns true, even one that did nothing because its preconditions failed. Only unknown
     * groups, or an id of -1, reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Info is handled separately below: it sets pendingTrack and shows the refresh dialog,
            // whose prepare step starts the fetch.
            if (groupId != CONTEXT_MENU_GROUP_INFO) {
                groups:
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE: {
                        // With write-settings permission the request goes on at once. Otherwise it
                        // waits for the system page, with the group and position kept in the
                        // pending fields.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                                return true;
                            }
                            requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
                                return true;
                            }
                            requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_ALARM: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(CONTEXT_MENU_GROUP_ALARM, itemId);
                                return true;
                            }
                            requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, itemId);
                            return true;
                        }
                        break;
                    }
                    // Shares the text that describeItem builds for the chosen row.
                    case CONTEXT_MENU_GROUP_SHARE: {
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String shareText = describeItem(item);
                                    if (shareText.length() == 0)
                                        shareText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Builds a play PendingIntent for the audio service and hands it to
                            // the cache service with a download-and-autoplay request. The play
                            // intent names the playlist id, the manager's action prefix and an
                            // optional title, and it carries a nested PendingIntent that loads
                            // PLAYLIST_FILE.
                            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        boolean autoPlay = true;
                                        boolean offline = false;
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator. PendingIntents that differ only in extras
                                        // would otherwise match and be reused with the earlier
                                        // track's extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = track.title;

                                        Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                                        if (playlist != null)
                                            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio131260_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                            playIntent.putExtra(EXTRA_TITLE, title);
                                        Intent loadIntent = Radio131260_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (pi != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a startService intent.
                                            // Either break reaches the shared return true below
                                            // the inner switch.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, offline, autoPlay, pi);
                                                break;
                                            }
                                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                                            // Playback starts once the download is done
                                            intent.putExtra(EXTRA_AUTOPLAY, true);
                                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                                            startService(intent);
                                            break;
                                        }
                                        // Reached when PendingIntent.getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // A track that is missing, not downloadable or live leaves the
                                // groups switch and still returns true.
                                break groups;
                            }
                            // A plain download without autoplay, sent directly or through an
                            // intent like the group above.
                            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, track.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Needs a bound cache service; there is no intent fallback for
                            // cancelling.
                            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Play and resume both go through playTrack with the row's index.
                            case CONTEXT_MENU_GROUP_PLAY:
                            case CONTEXT_MENU_GROUP_RESUME: {
                                playTrack(itemId);
                                break;
                            }
                            // Pause and stop act only on the row the service is currently playing
                            // from this playlist; other rows return true without effect.
                            case CONTEXT_MENU_GROUP_PAUSE: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            case CONTEXT_MENU_GROUP_STOP: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            // When the row is current, the service is stopped directly. Whenever a
                            // cache service is bound, the row's stored progress is also reset to
                            // 0, and the list is redrawn after either step.
                            case CONTEXT_MENU_GROUP_STOP_AND_RESET: {
                                // Stop the item if it is playing and reset its cache status
                                if (audioService != null && playlist != null) {
                                    boolean refreshList = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        refreshList = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        refreshList = true;
                                    }
                                    if (refreshList) {
                                        RecyclerView.Adapter a = recyclerView.getAdapter();
                                        if (a != null) {
                                            a.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes the cached file through the bound service or a
                            // CACHE_ACTION_DELETE intent.
                            case CONTEXT_MENU_GROUP_DELETE: {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, track.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Only the cases that break out of the inner switch get here.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // The dialog is shown only for an existing item; onPrepareDialog then picks the
                // fetch type from pendingTrack.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_REFRESH);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the group id (1 to 3)
     * becomes the permission request code, with a rationale dialog first when Android asks for
     * one, and the answer continues in onRequestPermissionsResult. With it, the group maps to a
     * RingtoneManager type and the pending fields are cleared.
     */
    private void applyWithPermission(int requestedType, int itemIndex) {
        pendingRingtoneType = requestedType; // Save parameters
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // default is listed with the negative case, so any button other
                                // than positive drops the pending request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType /* myRequestCode */);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestedType /* myRequestCode */);
            return;
        }

        // Unknown types do nothing but still clear the pending fields.
        switch (requestedType) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The request code is the group id from applyWithPermission, and the item index is read from
     * pendingItemIndex, so that field must survive until this callback. The pending fields are
     * cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; a cancel by back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the controls. A state change updates the title, buttons,
     * blinking and time, then redraws the list so row states follow. Position updates set the
     * time, now-playing text updates the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return; // Only process updates about our own playlist
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // EXTRA_STATE must hold a PlaybackState name: Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                switch (PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button and resets the time to 0:00 before any
                    // position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackUi restarts the once-a-second progress loop for the new play
                    // period.
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Pause keeps the last time and makes it blink until a play, stop or prepare
                    // state stops the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Update seek bar
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                } else {
                    hasTimeDisplay();
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(formatTime(progress));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                showsNowPlayingText();
                // Update the Now Playing Text widget
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Example: an empty text shows no_track. A non-empty text that arrives while the
                // service is stopped clears the title instead, unless the title already shows
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A body color of -1 leaves the controls background as it is. The title color, -1 included, is
     * passed on to applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Radio131260.this, "material");
    }

    /**
     * Candidate parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
