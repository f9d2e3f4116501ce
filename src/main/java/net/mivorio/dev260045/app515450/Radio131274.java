/*
 * Shows a radio playlist as a scrolling list under a control strip holding play, pause and stop
 * buttons, a track title and an elapsed-time label, and keeps that strip in step with a bound
 * playback service and a bound audio cache service. Loading, expanding and saving the playlist are
 * handed to a separate playlist manager service, whose results return as local broadcasts. Inner
 * receivers then swap in the new playlist and give it to the playback service when that service
 * was already on the same list. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so the service fields can be null in any callback. Context-menu rows
 * start track-info lookups, downloads, cache deletion, sharing, and setting a track as ringtone,
 * notification or alarm sound behind settings and storage permission checks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for the strip's buttons and as the adapter's row-click and
 * row-context-menu listener, so taps on buttons and rows both end up in this activity's handlers.
 */
public class Radio131274
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED replace the shown playlist
     * with the manager's current one. NOT_LOADED falls back to a rebuild from resources. An
     * expansion error stops the refresh spinner; SAVED and the other error kinds change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // The action string picks the branch; actions outside the five registered in onStart
            // never reach this receiver.
            String action = i.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Starts false so that, with no bound playback service, the new list is never
                // pushed to a service that is not there.
                boolean wasPlaying = false;
                // Decided before the playlist field is replaced, because afterwards the comparison
                // would be made against the new list. A service holding no playlist, or the same
                // list as the one shown now, counts as playing it.
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // The local variable hides the activity's playlist field, hence the explicit
                    // Radio131274.this.playlist on the right-hand side.
                    wasPlaying = playlist == null || playlist.isSamePlaylist(Radio131274.this.playlist);
                }
                // Both modes are read before the field is swapped, because getShuffleMode reads
                // the current playlist field. Repeat always comes back OFF from getRepeatMode, so
                // a loaded list always starts with repeat off.
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                // The manager hands over its result through a static holder rather than through
                // the broadcast intent. A null result leaves the shown list and the service
                // untouched.
                Playlist pl = Radio131274_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    // Lines the new list up with what the service is playing, copying its current
                    // index and playback state, and then sets it on the service.
                    syncPlaylistWithService();
                    refreshList();
                    // Publishes the freshly loaded list back to the manager and starts its save
                    // action, so the stored file holds the modes that were just applied.
                    requestSavePlaylist();
                    // wasPlaying can only be true when audioService was non-null above, so the
                    // dereference below relies on that earlier check.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // The same player type value is written each time this activity hands a
                        // playlist to the playback service.
                        audioService.playerType = 3;
                    }
                    // Refreshes the time label and the play/pause buttons, and posts the
                    // one-second progress ticker when the service is playing.
                    updateNowPlaying();
                    // A paused service on this list gets the blinking time label, which would
                    // otherwise only start on the next STATE_CHANGED broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not produce a playlist falls back to rebuilding it from resource
                // arrays, which also shows the refresh spinner.
                requestPlaylistExpand();
            } else if ("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the LOADED branch, except that there is no save request, because
                // the expand intent already asks the manager to save after expanding, and no
                // now-playing refresh.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    wasPlaying = playlist == null || playlist.isSamePlaylist(Radio131274.this.playlist);
                }
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist pl = Radio131274_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncPlaylistWithService();
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // requestPlaylistExpand always ends on this broadcast.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name. An absent extra is ignored; valueOf
                // throws IllegalArgumentException for a name that PlaylistStatus does not define.
                String s = i.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    // Only an expansion error has UI to undo, namely the refresh spinner; load and
                    // save errors are accepted without feedback.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the control strip: state changes toggle
     * buttons and blinking, position updates move the seek bar and time label, text changes update
     * the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // Drops every broadcast when the service is unbound or playing another playlist, so
            // this screen's controls only reflect playback of its own list.
            if (!isPlayingCurrentPlaylist()) return;
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String s = i.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                i.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The state extra carries an AudioService.PlaybackState constant name, converted
                // back with valueOf.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text, so the last track's name does not stay on screen. A title of ""
                        // also passes this test and is simply set to "" again.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the service's now-playing text at once and switches to the pause
                    // button while the stream is still preparing, with the position reset to zero.
                    case Preparing:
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
                    // updateNowPlaying also restarts the one-second progress ticker, which the
                    // Paused and Stopped branches leave to run out on its own.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time label until a Playing,
                    // Preparing or Stopped broadcast calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws all rows so that the adapter's per-row state is
                // rebuilt against the new playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = i.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = i.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string.
                String s = i.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    // Non-empty text is blanked while the service is stopped and the title shows
                    // something other than no-track. For example, after Stopped has set the title
                    // to "", a late text broadcast cannot bring back the old track name.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a broadcast without a message leaves
                // the title as it was.
                String s = i.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Background pass over the shown playlist that reconciles each entry's cache record with the
     * files on disk and with the playback service. It returns true when any record was changed, so
     * onPostExecute can redraw the rows. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Back-reference to the owning activity, read on the worker thread for the playlist and
         * both services.
         */
        Radio131274 activity;

        @Override
        protected final void onPostExecute(Boolean sync) {
            // A cancelled run, as in onStop, and a run that changed nothing both skip the redraw;
            // the recycler view is also checked in case it is gone.
            if (!isCancelled() && sync.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The returned flag is true only when a pin or status was actually written.
         */
        @Override
        protected final Boolean doInBackground(Void... p) {
            boolean save = false;
            Playlist list = activity.playlist;

            // Without both a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (list != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    // When the service plays another list, currentItem becomes AudioItem.empty(),
                    // so isCurrentItem is computed against that empty item for every row.
                    boolean currentPlaylist = list.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int index;
                    int count = list.size();
                    // The loop also stops as soon as the task is cancelled, so a partial run
                    // returns whatever it had changed up to that point.
                    for (index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            CacheItem ci;
                            CacheItem.CacheState state;

                            // Only entries the cache service already tracks get the pin, download
                            // and status checks; untracked entries can still receive a playback
                            // status below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                ci = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only while caching is allowed and
                                // its cached file still exists at the cache path built from its
                                // file name; in every other case the pin is removed.
                                if (ci.pinned) {
                                    boolean show = false;
                                    if (cacheAllowed) {
                                        if (activity.audioCacheService != null) {
                                            String filePath = ci.fileName;
                                            if (filePath != null && filePath.length() > 0) {
                                                String cachePath = activity.audioCacheService.getCachePath(filePath);
                                                File file = new File(cachePath);
                                                if (file.exists()) {
                                                    show = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!show) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        save = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file is
                                    // present and reset to NONE when it is not. With caching
                                    // disallowed it is always reset, because show stays false.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean show = false;
                                        if (cacheAllowed) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = ci.fileName;
                                                if (filePath != null && filePath.length() > 0) {
                                                    String cachePath = activity.audioCacheService.getCachePath(filePath);
                                                    File file = new File(cachePath);
                                                    if (file.exists()) {
                                                        show = true;
                                                    }
                                                }
                                            }
                                        }
                                        // Both outcomes change the record, which is why save is
                                        // set after this if/else either way.
                                        if (show) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        save = true;
                                    }
                                }
                                // Queued entries are only sent to download when downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // other queued entries wait for a later pass.
                                state = ci.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        save = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player, even when the cache service did not track it
                            // before; a stopped player writes nothing.
                            if (currentPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    save = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    save = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service is bound, so only the pin and downloaded-file checks
                    // run; queued downloads and playback markers are left for a pass made while a
                    // player is bound.
                    int index;
                    int count = list.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Same file-existence reconciliation as the player branch above.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.pinned) {
                                    boolean show = false;
                                    if (cacheAllowed) {
                                        if (activity.audioCacheService != null) {
                                            String filePath = ci.fileName;
                                            if (filePath != null && filePath.length() > 0) {
                                                String cachePath = activity.audioCacheService.getCachePath(filePath);
                                                File file = new File(cachePath);
                                                if (file.exists()) {
                                                    show = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!show) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        save = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean show = false;
                                        if (cacheAllowed) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = ci.fileName;
                                                if (filePath != null && filePath.length() > 0) {
                                                    String cachePath = activity.audioCacheService.getCachePath(filePath);
                                                    File file = new File(cachePath);
                                                    if (file.exists()) {
                                                        show = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (show) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        save = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(save);
        }
    }

    private static boolean isEnabled = true;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, saved across restarts and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track-info dialog's sections and are saved in and restored from the
     * instance state bundle; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up. It is non-null from the menu choice until
     * showTrackInfo, cancellation or an asset open failure clears it, and is saved in the bundle.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be accessed from lookup threads as well as the UI thread. isNewUrl
     * compares stream URLs against it, and a URL equal to it skips the metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is on screen; both of its dismiss paths reset it, and the 24-hour
     * load in onCreate is skipped while it is set.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private int toolbarColor;
    private int controlColor = 0xDFFFFFFF;
    private int tintedControlColor = 0xDFFFFFFF;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing, so it can be saved,
     * restored and compared with the no-track string.
     */
    private String statusText;

    private StatusTask statusTask;

    /**
     * When true, the playlist comes from the manager service through load, expand and save
     * requests; when false, onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;

    /**
     * The receivers exist only between onStart and onStop; a null field means the receiver is not
     * registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Set from bindService's return value in onStart, and again when the connection arrives;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True from the moment a bind is requested until onStop, so a bind still pending is also
     * unbound and a second bind is not requested in onStart.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;

    /**
     * Visibility the next blink tick applies to the time label; it flips on every tick.
     */
    private boolean blinkVisible;

    /**
     * Created with the activity, so posted work runs on the UI thread; showTrackInfo and the
     * lookup error paths post through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Refresh menu item whose action view serves as the progress indicator; null before the menu
     * exists or when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefresh;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshItem is available.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * Track index taken from the launch intent, -1 for none. The first of the service connection
     * or refreshList to see it plays that track, and it is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, stores the service and refreshes the strip, then reconciles playlists: a service
     * with an empty or missing list receives this one, a service already on the same list has its
     * instance adopted here, and a service on a different list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Blinking resumes at connect time when the service is already paused on this list,
            // because no state broadcast arrives for a pause that happened before.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist ps = audioService.getPlaylist();
                if (ps == null || ps.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(ps)) {
                        // Adopting the service's instance makes the activity, the adapter and the
                        // service share one Playlist object, so index and mode changes made on
                        // either side are seen by the other.
                        playlist = ps;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            PlaylistAdapter pa = (PlaylistAdapter) a;
                            pa.setPlaylist(ps);
                        }
                    }
                }
                // A launch-intent track is played as soon as a playlist and a service are both
                // available; the pending values are cleared so the track is not replayed later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects and preloads the cache's data files and then starts a fresh sync task.
     * The task is created after audioCacheService is set, because doInBackground reads that field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131274_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131274.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            statusTask = null;
        }
    };

    /**
     * -1 until onCreate resolves the app's label id, which the share text falls back to.
     */
    int appLabelId = -1;
    /**
     * Together these carry the chosen sound type (menu group 1 ringtone, 2 notification, 3 alarm)
     * and the row index across a permission round trip; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showMessage, so quick toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Blink tick: shows or hides the time label according to blinkVisible, then flips it,
     * producing a steady on/off blink while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control strip, wires its buttons and the list, restores dialog and refresh
     * state from the bundle, reads an optional auto-play track from the launch intent, and then
     * either asks the manager for the playlist or builds it straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131274_activity_title);

        // The control strip is a ViewStub filled with the radio layout; if inflation yields
        // nothing, the stub is hidden instead.
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of taking
            // the stub's id.
            playerControls.setInflatedId(View.NO_ID);
            View playerControlsView = playerControls.inflate();
            if (playerControlsView == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Button fields are null on a fresh instance; the same look-up-if-null pattern is used in
        // updatePlayPauseButtons.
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

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // set when track info was shown or being fetched before the restart
        boolean restoringTrackInfo = false;
        // Restores track-info texts, the scroll offset, the title and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
                // A restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // A missing extra yields -1, meaning no track to auto-play.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        String folder;
        // A manager already loading or expanding is not sent another request; its result arrives
        // through the receiver registered in onStart.
        if (!Radio131274_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio131274_track_types,
                    R.array.Radio131274_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000, which still fits in an int before widening to
                // long. While track info is shown or being restored, a maximum age of zero is sent
                // instead.
                long maxAgeMs = !showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000) : 0;   // 24 hours
                requestPlaylistLoad(maxAgeMs);
            } else {
                // Asset folder of the resource-built playlist, the same path requestPlaylistExpand
                // gives the manager.
                folder = "Radio131274/radio_playlist_515450_260045_131274";
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = folder;
                pe = pe.fromResources(
                        this,
                        R.array.Radio131274_track_files,
                        R.array.Radio131274_track_titles,
                        R.array.Radio131274_track_descriptions,
                        R.array.Radio131274_track_types
                );
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, the same id requestPlaylistExpand
                // gives to the manager's list.
                pe.id = this.getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // Expandability is only recomputed on a fresh start; after a restart the bundle value
            // is kept, and needRefresh follows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio131274_track_types,
                        R.array.Radio131274_track_files
                );
                needRefresh = playlistExpandable;
            }
            // While an expansion is running the spinner is requested; without a menu yet it is
            // remembered in progressWhenReady.
            if (Radio131274_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 is the int value of 0xFFFFFFFF, so this call takes the theme branch of
        // applyControlColors and picks up the toolbar theme's text color.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track-info display and dialog 3 the indeterminate progress shown while a
     * lookup runs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { // showingTrackInfo
                LayoutInflater inflater = LayoutInflater.from(this);
                final View v = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = v;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismiss paths clear the flag so that a later save records
                                // the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case 3: {// getting track info
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup, forgets the
                        // item and destroys the managed dialog, so the next showDialog(3) creates
                        // a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For id 2 every optional section (artist, album,
     * year, stream stats, description) has a heading, a rule and a text view, all shown when the
     * text is non-empty and all hidden otherwise. For id 3 it starts the lookup that matches the
     * item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filling is skipped unless the dialog is meant to be visible and its content view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final View v = trackInfoView;
                    TextView tv;
                    tv = (TextView)v.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s = trackInfoTitle;
                        // A missing title is replaced by a placeholder string, unlike the optional
                        // sections, which are hidden.
                        if (s == null || s.length() == 0) {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }

                    View            vhk = v.findViewById(R.id.artist_heading);
                    View            vhr = v.findViewById(R.id.artist_line);
                    TextView        tvs = (TextView) v.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vhk != null) {
                            vhk.setVisibility(View.VISIBLE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.VISIBLE);
                        }
                        if (tvs != null) {
                            tvs.setText(trackInfoArtist);
                            tvs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vhk != null) {
                            vhk.setVisibility(View.GONE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.GONE);
                        }
                        if (tvs != null) {
                            tvs.setVisibility(View.GONE);
                        }
                    }

                    vhk = v.findViewById(R.id.album_heading);
                    vhr = v.findViewById(R.id.album_line);
                    tvs = (TextView) v.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vhk != null) {
                            vhk.setVisibility(View.VISIBLE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.VISIBLE);
                        }
                        if (tvs != null) {
                            tvs.setText(trackInfoAlbum);
                            tvs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vhk != null) {
                            vhk.setVisibility(View.GONE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.GONE);
                        }
                        if (tvs != null) {
                            tvs.setVisibility(View.GONE);
                        }
                    }

                    vhk = v.findViewById(R.id.year_heading);
                    vhr = v.findViewById(R.id.year_line);
                    tvs = (TextView) v.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vhk != null) {
                            vhk.setVisibility(View.VISIBLE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.VISIBLE);
                        }
                        if (tvs != null) {
                            tvs.setText(trackInfoYear);
                            tvs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vhk != null) {
                            vhk.setVisibility(View.GONE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.GONE);
                        }
                        if (tvs != null) {
                            tvs.setVisibility(View.GONE);
                        }
                    }

                    vhk = v.findViewById(R.id.shoutcast_heading);
                    vhr = v.findViewById(R.id.shoutcast_line);
                    tvs = (TextView) v.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vhk != null) {
                            vhk.setVisibility(View.VISIBLE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.VISIBLE);
                        }
                        if (tvs != null) {
                            tvs.setText(trackInfoShoutcast);
                            tvs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vhk != null) {
                            vhk.setVisibility(View.GONE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.GONE);
                        }
                        if (tvs != null) {
                            tvs.setVisibility(View.GONE);
                        }
                    }

                    vhk = v.findViewById(R.id.description_heading);
                    vhr = v.findViewById(R.id.description_line);
                    tvs = (TextView) v.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vhk != null) {
                            vhk.setVisibility(View.VISIBLE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.VISIBLE);
                        }
                        if (tvs != null) {
                            tvs.setText(trackInfoDescription);
                            tvs.setVisibility(View.VISIBLE);

                            // The scroll offset is applied through post, so it runs after the view
                            // has been laid out.
                            final ScrollView svs = (ScrollView)v.findViewById(R.id.scrollview);
                            if (svs != null) {
                                svs.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svs.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vhk != null) {
                            vhk.setVisibility(View.GONE);
                        }
                        if (vhr != null) {
                            vhr.setVisibility(View.GONE);
                        }
                        if (tvs != null) {
                            tvs.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup behind the progress dialog. Live streams fetch stream metadata
            // unless the URL equals lastBadHtml. Asset tracks are read from the APK, and other
            // tracks go through a stream info task; each path stores its task so it can be
            // cancelled.
            case 3:
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    final String url = item.uri;
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the network fetch and shows the dialog
                        // with TrackInfo2.empty(), so only the item's title and description
                        // appear.
                        if (isNewUrl(url)) {
                            gettingTrackInfoItem = item;
                            // The metadata task reports to a listener object constructed with this
                            // activity and the item.
                            MetadataTask.ResultListener listener = new Radio131274$15(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new Radio131274$16(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String s = item.uri;
                                // Asset names are relative to the playlist's folder when it has
                                // one. For example, file "a.mp3" in folder "F" is opened as
                                // "F/a.mp3"; with a null or empty folder the bare name is used.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    s = folder + "/" + s;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(s);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131274$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(url);
                        }
                    }
                } else {
                    // With no item to look up, a runnable built with this activity is posted to
                    // the handler instead.
                    if (handler != null) {
                        handler.post(new Radio131274$18(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog state, the title and refresh flags for onCreate to restore. The scroll offset
     * is read from the live view only while the info dialog is showing; otherwise the bundle gets
     * no offset and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View svs = trackInfoView.findViewById(R.id.scrollview);
            if (svs != null) {
                trackInfoScrollY = svs.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and the playlist's state when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Binds the playback and cache services when not already bound or binding, registers the three
     * local receivers once each, and refreshes the strip from whatever service is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // bind to service
                Intent svc = new Intent("net.mivorio.dev260045.app515450.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
                // The bind intent carries the START action and the same player type value used
                // elsewhere in this activity.
                svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService returns false when binding fails, and then cacheBound stays false, so
            // onStop does not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            playbackFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is saving or
     * expanding, cancels the sync task before unbinding the cache service it reads, unbinds both
     * services, unregisters the receivers, and stops the spinner, the blink and the progress
     * ticks.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131274_PlaylistManager.isSavingOrExpanding(this)) {
            requestSavePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds a bind still in progress, so a connection that arrives later is not left
        // bound.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next update look them up again; a null
        // trackTitleView also lets updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopRefreshProgress();
    }

    /**
     * Cancels a running lookup before the activity goes away. The playback service reference is
     * dropped, but no unbind happens here, because onStop has already done it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are reloaded on restart: an EXPANDED status triggers another
        // expansion, and a SAVED status a load accepting files up to 24 hours old.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = (24 * 60 * 60 * 1000);   // 24 hours
                requestPlaylistLoad(maxAgeMs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left unhandled, including both shuffle choices, are passed to the superclass; the
     * repeat choices are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.ShuffleMode smode = null;
        Playlist.RepeatMode rmode = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A share built from the service uses its now-playing text, unless it is empty or
                // the no-track string, and adds the item URI for remote items, separated by one
                // space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = getListeningToText(item);
                }
                // An empty share text falls back to the listening-to string formatted with the
                // app's label.
                if (shareText.length() == 0) {
                    String label = AppLabels.getLabel(this, appLabelId);
                    shareText = getString(R.string.listening_to, label);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                smode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(smode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                smode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(smode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the radio options menu, pins share to the action bar or removes it, and keeps the
     * refresh item only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is assigned before a pending progress request is replayed, since
        // startRefreshProgress needs the item to expand it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A swatch of -1 leaves the control strip background alone; the text color is passed on, where
     * -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    /**
     * Acts only while the service is on this list. The title is rewritten only when trackTitleView
     * is null, the time comes from the service position with -1 shown as 0:00, and the one-second
     * progress ticker is re-posted while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any earlier post is removed first, so repeated calls keep a single chain of
                    // ticks instead of several.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
//region Event Handlers
    @Override
    public void onClick(View v) {
        // Sends play, pause and stop to the service as start intents. Previous and next go to the
        // service only when it plays this list; otherwise only the local playlist's cursor moves
        // and the rows redraw.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play first gives this list to the service and then starts the play action at
                    // the list's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svc = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    svc.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
                                 playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(svc);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(svc);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getPrevAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE starting from the current mode and shows the
            // matching toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode smode = getShuffleMode();
                if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or from getRepeatMode's OFF without a playlist.
                Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (rmode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a row with no valid position does not start playback.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes for
            // type 1.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index. Groups 1 to 3 check the
     * write-settings permission before setting a sound, 4 shares, and 6 opens the track-info
     * progress dialog. Groups 11 to 19 control playback and the cache, and any other group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row index, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // With write-settings access, setSoundWithPermission goes on to the storage
                    // check; without it the system settings screen is opened, and onActivityResult
                    // resumes with the remembered type and row.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    int errId = 0;
                    // Sharing a row uses its own title and metadata instead of the service's
                    // now-playing text, with a toast for a missing playlist or item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getListeningToText(audioItem);
                            if (shareText.length() == 0) {
                                String label = AppLabels.getLabel(this, appLabelId);
                                shareText = getString(R.string.listening_to, label);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errId = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else if (errId != 0) {
                        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                switch (item.getGroupId()) {
                    // Group 18 resets the row's saved progress to 0; when the row is the service's
                    // current item on this list, playback is also stopped. The rows redraw
                    // afterwards.
                    case 18: {
                        boolean enqueued = false;
                        if (audioService != null && playlist != null) {
                            boolean active = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    active = true;
                                }
                            }
                            if (active) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(index);
                                    audioCacheService.setProgress(uri, 0);
                                }
                                enqueued = true;
                            } else {
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(index);
                                    audioCacheService.setProgress(uri, 0);
                                    enqueued = true;
                                }
                            }
                            if (enqueued) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                    // Groups 17 and 16 stop or pause the service only when the row is its current
                    // item on this list; otherwise nothing is sent.
                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean active = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    active = true;
                                }
                            }
                            if (active) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent svc = new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                                startService(svc);
                                return true;
                            }
                        }
                    }
                    break;
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean active = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    active = true;
                                }
                            }
                            if (active) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent svc = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                                startService(svc);
                                return true;
                            }
                        }
                    }
                    break;
                    // Group 12 downloads a downloadable, non-live item through the bound cache
                    // service, or through a DOWNLOAD start intent when the cache service is not
                    // bound.
                    case 12: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                if (item2.isDownloadable()) {
                                    if (!item2.type.isLiveStream()) {
                                        boolean handled = false;
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(item2.uri);
                                            handled = true;
                                        } else {
                                            Intent service = new Intent(
                                                    "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                            service.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                                            service.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                            startService(service);
                                            handled = true;
                                        }
                                        if (handled) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // Group 11 downloads the item and then plays it. A PLAY intent for the row,
                    // with playlist id, manager prefix and title, is wrapped in a PendingIntent
                    // with a fresh request code and handed to the cache service to fire after the
                    // download.
                    case 11: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null && item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    int reqCode = IdGenerator.next();
                                    Playlist pl = playlist;
                                    String title = item2.title;
                                    Intent svc = new Intent(
                                            "net.mivorio.dev260045.app515450.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );
                                    svc.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                                    svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                                    if (pl != null) {
                                        final String playlistId = pl.id;
                                        svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlistId);
                                    }
                                    svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131274_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        svc.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                                    }
                                    // A service PendingIntent for loading the saved playlist file
                                    // goes with the play intent under its load-intent extra.
                                    Intent intent = Radio131274_PlaylistManager.createLoadIntent(this, "Radio131274_playlist.json");
                                    PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                                    svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                    // PendingIntents are matched by request code as well as
                                    // intent, so the new code from IdGenerator keeps this one
                                    // separate from earlier ones.
                                    PendingIntent playIntent = PendingIntent.getService(this, reqCode, svc, 0);
                                    if (playIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item2.uri, false, true, playIntent);
                                        } else {
                                            Intent service = new Intent(
                                                    "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                            service.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                                            service.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                            service.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(service);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                    // Group 13 cancels a download for the row's URI; this needs the cache service
                    // to be bound.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            boolean ok = false;
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                                ok = true;
                            }
                            if (ok) {
                                return true;
                            }
                        }
                    }
                    break;
                    // Groups 14 and 15 both simply play the row.
                    case 14:
                    case 15:
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Group 19 deletes the row's cached file through the bound service, or through
                    // a DELETE start intent when it is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item2.uri);
                                    return true;
                                }
                                Intent service = new Intent(
                                        "net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                service.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                                startService(service);
                                return true;
                            }
                        }
                    }
                    break;
                    // Unknown inner groups are handed to the superclass instead of being reported
                    // as handled.
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
            // Group 6 records the item and shows the progress dialog; onPrepareDialog then starts
            // the lookup that fits the item.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.type.isLiveStream()) {
                            gettingTrackInfoItem = item2;
                            showDialog(3);
                        } else {
                            gettingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                }
            }
        }
        // Any group reached here counts as handled, even when the chosen action found nothing to
        // do.
        return true;
    }
//endregion

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps the playlist into the existing one,
        // restores the saved scroll row, and then plays a pending track. The pending values are
        // cleared whether or not anything played.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            int listItemResId = R.layout.audio_list_row_radio131274;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, listItemResId));
        } else {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                PlaylistAdapter pa = (PlaylistAdapter) a;
                pa.setPlaylist(playlist);
            }
        }
        // The scroll row is read from the activity's own preferences store, the one
        // savePreferences writes, not the shared file used for modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist ps = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(ps);
                // A pending track is only played when the service is stopped, or paused on another
                // list, so a session already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                Playlist ps = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(ps);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Named shared file holding the shuffle and repeat modes, separate from the per-activity
     * preferences that getPreferences(MODE_PRIVATE) returns.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Always OFF; playlists built or loaded here therefore start with repeat off whatever was
     * chosen before.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. An argument of 0xFFFFFFFF
     * (-1) asks for the toolbar theme's text color; any other value is used as is. When no theme
     * is found, controlColor keeps its previous value, starting at 0xDFFFFFFF.
     */
    private void applyControlColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            textColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColor));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }
        tintedControlColor = controlColor;
        // The tinted variant is derived from controlColor through the same toolbar theme and
        // otherwise equals controlColor.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintedControlColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView iv;

        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The refresh item's expanded action view is the progress indicator; without the menu yet, the
     * request is deferred through progressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing restores the plain refresh entry, and the flag is cleared so a rebuilt menu does
     * not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stops the timer and forces the label visible, so a blink does not end with the label hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False whenever the service is unbound, no playlist is loaded, or the service holds a
     * different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and on this list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = false;
        if (playing && isPlayingCurrentPlaylist()) {
            show = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the shown list and on the service's list, which may be the same object, and
     * saves the mode name in the shared file. The message is shown only when non-empty, so menu
     * choices passing null change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode smode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = smode;
        }
        Playlist ps = audioService != null ? audioService.getPlaylist() : null;
        if (ps != null) {
            ps.shuffleMode = smode;
        }
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", smode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * Goes through the service's setter rather than only its list field, then updates the local
     * list and saves the mode name.
     */
    private void setRepeatMode(Playlist.RepeatMode rmode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(rmode);
        }
        if (playlist != null) {
            playlist.repeatMode = rmode;
        }
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", rmode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * The text is recorded in statusText before the view lookup, so it survives even while the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up lazily; the blink timer and the progress ticks use the same field
     * once it is set.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showMessage(String message) {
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
     * Before the shown list is given to the service, aligns it with the service's list. An
     * unrelated service list causes an early return and is left playing untouched. For the same
     * list the current index is carried over, found again through the service's current item when
     * needed, and the playback state is copied.
     */
    private void syncPlaylistWithService() {
        Playlist playlistToUse = playlist;
        if (audioService != null && playlistToUse != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the lists do not match but isSamePlaylist holds, the service list's own
                // index is trusted unless it is -1 or points at a different item from what the
                // service is playing.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlistToUse)) {
                        return;
                    }
                    // update index
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The playing item is looked up by item first and then by URI. For
                            // example, an item found only by its URI at row 2 still sets index 2.
                            index = playlistToUse.indexOf(item);
                            if (index == -1) {
                                // not found; try URI
                                index = playlistToUse.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as 4 in a reloaded list of 3,
                    // leaves the new list's current index as it was.
                    if (playlistToUse.isValidIndex(index)) {
                        playlistToUse.setCurrentIndex(index);
                    }
                }
                playlistToUse.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistToUse);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the list's cursor, then starts the service's play action for that row. An unbound
     * service is bound with the same intent, and its connection refreshes the strip when it
     * arrives; a bound one is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
            // The item comes from the adapter; without an adapter or item nothing is played,
            // though the cursor has already moved.
            item = (AudioItem) ((PlaylistAdapter) a).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent svc = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                svc.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                startService(svc);
                // clear this so on updating now playing, we pick up the new track title
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Remembers the type and row, then checks storage permission. The type (1, 2 or 3) doubles as
     * the permission request code, which onRequestPermissionsResult maps to ringtone type 1, 2 or
     * 4. With permission already granted it maps the same way directly and clears the pending
     * values.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        int granted = android.support.v4.content.ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (granted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // When a rationale is due, the request only follows a positive answer; any other
                // button or a cancel clears the pending values.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio131274.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23, write-settings access needs no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system page for this package's write-settings access; onActivityResult picks up
     * request code 50 and resumes with the remembered values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * A missing telephony service counts as having phone service; only a reported PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refuses when external storage is not mounted, for live streams, and for ringtones on devices
     * without telephony. Otherwise it starts the ringtone service with the item, the playlist
     * folder and the type, and every refusal is shown as a toast naming the sound type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svc.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svc);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Progress tick: updates the seek bar and label from the service position, showing -1 as 0:00,
     * and posts itself again after 1000 ms while the service is playing, so the chain ends on its
     * own when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Null URLs count as not new, so live streams without a URL fetch no metadata.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the listening-to text from the title plus any artist, album and year in parentheses,
     * with the URI added for remote items, or from the URI alone when there is no title. For
     * example, title "T" with artist "A" and year "Y" but no album gives "T (A, Y)".
     */
    private String getListeningToText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                shareText = title;
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names and throws for any other value; the
     * callers in this activity only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE action starts,
     * so the manager finds it when it runs.
     */
    private void requestSavePlaylist() {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.action.SAVE",
                null,
                this,
                Radio131274_PlaylistManager.class
        );
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131274_playlist.json");
        Radio131274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Seeds the manager with a list built from the folder, modes and id, and passes the resource
     * array ids, the file name and save-after-expanding in the intent; the spinner starts right
     * after the request is sent.
     */
    private void requestPlaylistExpand() {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio131274_PlaylistManager.class
        );
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.path = "Radio131274/radio_playlist_515450_260045_131274";
        pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.id = this.getClass().getName();
        Radio131274_PlaylistManager.setCurrentPlaylist(pl.build());
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131274_track_files);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131274_track_titles);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131274_track_descriptions);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131274_track_types);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131274_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMs; the result arrives
     * as a LOADED or NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app515450.Radio131274.PlaylistManager.action.LOAD",
                null,
                this,
                Radio131274_PlaylistManager.class
        );
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131274_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(svc);
    }

    /**
     * OK and Cancel share one click listener, which must therefore tell them apart by the which
     * argument, as both callers do.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio131274.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the UI handler. The title gets
     * the stream's song title after two line breaks when one is present; with stream info the
     * stats lines for status, listeners, peak, maximum and bitrate are shown, and artist, album
     * and year are emptied so their sections stay hidden.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 info
    ) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String s = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String crLf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text and zero the offline text;
                        // each stat sits on its own line, separated by the platform line
                        // separator.
                        s = getString(info.status != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline) + crLf +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crLf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + crLf +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + crLf +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Lower-cases the type prefix, giving "radio_event".
     */
    static private String getAnalyticsEventName() {
        String typePrefix = "Radio".toLowerCase();
        return typePrefix + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131274_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the parent with the shared helper and the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Request code 50 returns from the write-settings page. With access now granted, the
     * remembered choice resumes through the storage check; without it the pending values are
     * cleared. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to ringtone types 1, 2 and 4.
     * An empty result array, as after an interrupted request, sets nothing, and the pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
