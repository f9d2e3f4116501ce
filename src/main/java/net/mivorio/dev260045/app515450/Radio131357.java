/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView and binds to AudioService for
 * playback and to AudioCacheService for cached downloads. It asks Radio131357_PlaylistManager to
 * load, expand or save the playlist, and reacts to the manager's local broadcasts by swapping in
 * the new playlist and handing it to the player. Player broadcasts update the title, elapsed time,
 * blinking pause indicator and play/pause buttons, and a background CacheSyncTask reconciles each
 * track's cache record after the cache service connects. The order of calls matters: onCreate
 * creates the broadcast manager that onStart uses to register receivers and bind both services,
 * and onStop undoes all of that. Track details are shown through managed dialogs, and ringtone
 * assignment goes through a write-settings step followed by a storage-permission step.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener, so row taps arrive at onItemClick and long-press menus are built in
 * onCreateItemContextMenu with the row position as each menu item's id.
 */
public class Radio131357 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Background pass that brings each track's cache record into line with the files on disk and
     * with the live player. The activity field must be set before execute, as
     * cacheServiceConnection does. The task returns one Boolean so that the list is redrawn once
     * at the end instead of once per changed track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned right after construction. doInBackground reads playlist, audioCacheService and
         * audioService through it from the worker thread, so a null here would throw on the first
         * field access.
         */
        Radio131357 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Turns true as soon as any record is rewritten. It is the only signal onPostExecute
            // gets.
            boolean rebindLoader = false;

            Playlist list = activity.playlist;
            // Without a playlist or a connected cache service, nothing is examined and the task
            // reports no change.
            if (list != null && activity.audioCacheService != null) {
                // The two NetworkState flags drive everything below. When the first is false
                // no cache file is ever counted as valid, so pinned entries get unpinned and
                // downloaded entries fall back to NONE. The second gates resuming QUEUED
                // downloads.
                boolean downloadWifiOnly = NetworkState.isCacheAllowed();
                // Both flags are read once per pass, so a network change during the pass only
                // takes effect on the next pass.
                boolean queueWifiOnly = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    // When the service is playing some other playlist, the empty item stands in
                    // for the current song. The playback-status block further down also requires
                    // playingThis, so tracks of this list are never marked as playing because of
                    // another list's playback.
                    boolean playingThis = list.isSamePlaylist(player.getPlaylist());
                    AudioItem songBeingPlayed = playingThis ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    // The bound is fixed from the size at the start of the pass, and getItem may
                    // still return null, which the next check skips.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = list.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            // Computed before the tracked check because the playback-status block
                            // at the end of the loop body needs it even for URIs the cache does
                            // not track.
                            boolean isPlaying = item.isSameAs(songBeingPlayed);
                            // Untracked URIs skip all cache reconciliation but still fall through
                            // to the playback-status writes below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only if caching is allowed and its
                                // named file exists. For example, a pinned record whose fileName
                                // is empty gets validFile false, is unpinned, and flags a change.
                                if (cacheItem.pinned) {
                                    boolean validFile = false;
                                    if (downloadWifiOnly) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!validFile) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        rebindLoader = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = false;
                                    if (downloadWifiOnly) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (validFile) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    rebindLoader = true;
                                }
                                // Reads the state from the same cacheItem object fetched above.
                                // This line does not query the service again after the setPinned
                                // or setStatus calls.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record is restarted only when downloads are allowed and
                                // the track can be downloaded and is not a live stream. Restarting
                                // does not count as a change, because the record's own state has
                                // not been touched yet.
                                if (queueWifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        rebindLoader = true;
                                    }
                                }
                            }
                            // The current track is then re-marked from the live player: STREAMING
                            // or PLAYING depending on isStreaming, and PAUSED when paused. A
                            // stopped player leaves whatever status the checks above produced.
                            if (playingThis && isPlaying) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    rebindLoader = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    rebindLoader = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a bound player there is no current track to compare against, so
                    // queued and playback statuses are left exactly as stored.
                    int trackCount = list.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = list.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean validFile = false;
                                    if (downloadWifiOnly) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!validFile) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        rebindLoader = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = false;
                                    if (downloadWifiOnly) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (validFile) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    rebindLoader = true;
                                }
                            }
                        }
                    }
                }
            }
            // Always returns a non-null Boolean, so the unboxing in onPostExecute cannot fail.
            return new Boolean(rebindLoader);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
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

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable passes it this activity
     * together with a fixed label.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The value -1 means the app label resource has not been resolved yet. onCreate fills it from
     * AppLabels.getLabelId, and the share actions use it when no track text is available.
     */
    int appNameRes = -1;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls bar takes the swatch color so that it matches the toolbar. A layout
            // without this view simply skips the step.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        String label = "material";
        return parentChecker.isReachable(this, label);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131357_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    private static String getEventName() {
        // Lowercases a fixed plan name and appends a suffix. For example, "Radio" becomes
        // "radio_event".
        String planName = "Radio";
        return planName.toLowerCase() + "_event";
    }
    /**
     * This method and the three below are fixed switches for this screen: no seek bar, time shown,
     * now-playing text shown, no auto caching. The false from isAutoCacheEnabled is the value that
     * audioServiceConnection passes to setAutoPlay.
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
    private static boolean isAutoCacheEnabled() {
        return false;
    }
    /**
     * Applied to every playlist that the manager delivers, and used by the repeat button when no
     * playlist exists yet.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    /**
     * Holds the last text given to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Created in onCreate. onStart and onStop use it to register and unregister all three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * With -1, the text color comes from the toolbar theme attribute, and when that theme id is 0
     * the previous textColor stays. Icons get the color through an SRC_IN filter, so each icon
     * keeps its shape and alpha but takes that color. Views missing from the layout are skipped
     * one by one.
     */
    private void applyToolbarColor(int hostColor) {
        if (hostColor == -1) {
            int theToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theToolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theToolbarTheme));
            }
        } else {
            textColor = hostColor;
        }
        // The tint starts equal to the text color and is replaced by the theme's tinted version
        // only when a toolbar theme is defined.
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Default used until a theme or swatch supplies a color through applyToolbarColor.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the service reference. Unbinding and
        // unregistering receivers already happened in onStop, so they are not repeated here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * serviceBound turns true once the connection callback fires. serviceBinding turns true when
     * bindService is called. Together they keep onStart from binding twice and let onStop unbind
     * even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm entries in the row context menu.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the context-menu share entry. shareVisible decides whether the options
     * menu keeps its share item at all.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop. It is set back to null while stopped so
     * that the next onStart knows to create a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the repeat and shuffle modes, sync it with the player and redraw the list.
     * LOADED also saves it and refreshes the now-playing display, while EXPANDED hides the refresh
     * spinner. NOT_LOADED falls back to expanding from resources, which ends in EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldAutoPlay = false;
                // Evaluated against the old playlist, before it is replaced. The new list is
                // handed over when the service holds no playlist or already holds this same
                // playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldAutoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Called while playlist still points at the old list, so the shuffle mode carries
                // over from it. If there is no old list, the mode comes from the service, and with
                // neither it is SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager hands results over through a static holder. A null there means
                // nothing is applied and the old list stays.
                Playlist p = Radio131357_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at p here, so the sync compares the service's list
                    // with the incoming one.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // After a load, the adopted list is written straight back through the manager
                    // with the modes just applied.
                    savePlaylist();
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    // A player paused on this playlist resumes the blinking time display that a
                    // recreated screen would otherwise lose.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a rebuild from the resource arrays. Its
                // EXPANDED broadcast comes back through this same receiver.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldAutoPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldAutoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist p = Radio131357_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The expander set no save step here because expandPlaylist already asked the
                    // manager to save after expanding.
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoCacheEnabled();
                }
                // Runs even when the manager had no playlist, so the refresh spinner never stays
                // expanded after an expansion finishes.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The extra must name a PlaylistStatus constant, because Enum.valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has UI to undo here: the spinner started by
                            // expandPlaylist.
                            hideRefreshProgress();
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

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds a playlist of a different identity, this returns early and leaves
        // the service on its own list. Otherwise it carries over the playing position, copies the
        // playback state and hands the new list to the service. When the service has no playlist
        // at all, the list is handed over without carrying anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index is
                    // still the current item. If the list was reordered, the current item is
                    // looked up in the new list, first as an item and then by URI. For example,
                    // the service index is 4 but the current track now sits at 2 in the new list,
                    // so 2 is used.
                    int playingPosition = servicePlaylist.getCurrentIndex();
                    if (playingPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingPosition), audioService.getCurrentItem())) {
                        AudioItem songBeingPlayed = audioService.getCurrentItem();
                        if (songBeingPlayed != null) {
                            playingPosition = newPlaylist.indexOf(songBeingPlayed);
                            if (playingPosition == -1) {
                                playingPosition = newPlaylist.indexOfUri(songBeingPlayed.uri);
                            }
                        } else {
                            playingPosition = -1;
                        }
                    }
                    // A -1 from the lookups, or an index out of range, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(playingPosition)) {
                        newPlaylist.setCurrentIndex(playingPosition);
                    }
                }
                // Copied even when the lists matched, so the new object reports the same play,
                // pause or stop state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set when the cache service connects. The sync task reads it from its worker thread through
     * the activity field.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in onStart from bindService's return, which means binding was requested, not that the
     * connection completed. onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    /**
     * A new task starts on each connection and is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoCacheEnabled();
        }
    }

    /**
     * Looked up lazily in setTimeText. It is also the view that the blink timer toggles and that
     * the progress loop posts on.
     */
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Each tick shows the time view if blinkVisible is true and hides it otherwise, then flips the
     * flag, so consecutive ticks alternate. Starting from false, the first tick hides the time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private void startBlinking() {
        // Called when the player reports Paused for this playlist.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    private void stopBlinking() {
        // Acts only once the time view has been looked up, and forces it VISIBLE in case the timer
        // stopped on a hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the reference. It is then reset
        // to 0 together with the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Connection for AudioService. It notes the binding, refreshes the now-playing display and
     * reconciles playlists. Any pending autoplay request that refreshAdapter could not run because
     * the service was missing is then executed here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service, and this screen talks to it
            // directly from here on.
            Radio131357.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlaying();
            // A player already paused on this playlist when the screen reconnects restarts the
            // blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's object. Later index changes then act on the list
                // the service plays from, and the adapter switches to it as well. A service
                // holding a different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoCacheEnabled());
                        isAutoCacheEnabled();
                        // recyclerView is set in onCreate, which already dereferences it, before
                        // onStart can bind.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoCacheEnabled());
                }
                isAutoCacheEnabled();
                // A track requested through the EXTRA_AUTO_PLAY_TRACK intent extra takes
                // precedence. Returning right away keeps the pending flag from also starting track
                // 0.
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

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service reference and serviceBinding stay set, so
            // onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. It points the service at two fixed data files, preloads
     * the one for this screen and starts a new CacheSyncTask, which needs the service reference
     * assigned first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio131357.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131357_cache.dat");
            isAutoCacheEnabled();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131357.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The status task reference is dropped along with the binding.
            cacheStatusTask = null;
            isAutoCacheEnabled();
        }
    };
    /**
     * Turns player broadcasts into UI updates. Every action is ignored unless the bound service is
     * playing this screen's playlist. Before the connection completes audioService is null, so all
     * broadcasts are ignored until then.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOurService = isPlayingThisPlaylist();
            if (!isOurService) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because Enum.valueOf throws
                // for any other name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // While preparing, the pause button is shown right away and the position is
                    // zeroed, so the UI reflects the new track before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop the progress is reset. The title is blanked unless it already reads
                    // no_track. For example, "Listening to X" becomes empty, while the no_track
                    // text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so that the per-row play indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. Without a seek bar, only the time
                // text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. While the player is
                // stopped, any other title is blanked instead, which matches the Stopped branch
                // above so that a stopped screen keeps an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                // Player errors replace the title. A broadcast without a message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Requests that track 0 start once both the playlist and the service are ready. It is consumed
     * by refreshAdapter or onServiceConnected, and onCreate resets it.
     */
    private boolean autoPlayPending;
    /**
     * Turns true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean configChanging;
    private SharedPreferences getAudioPreferences() {
        // A private preferences file shared by the shuffle and repeat settings. It is separate
        // from the per-activity preferences that hold the list scroll position.
        String mName = "net.mivorio.dev260045.app515450.AudioActivity";
        int mode = MODE_PRIVATE;
        return getSharedPreferences(mName, mode);
    }
    /**
     * Precedence: the current playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;
        if (playbackMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackMode;
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        // The mode is written to both the local and the service playlist, which may be separate
        // objects or, after adoption, the same one. It is then persisted under PLAYLIST_MODE with
        // a synchronous commit. The options menu passes a null notification, so it changes the
        // mode without a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        // Repeat mode reaches the service through its own setter instead of through the service's
        // playlist, and is persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist can be
     * expanded and survives recreation through the saved state.
     */
    private boolean needsRefresh;
    /**
     * Non-null only while the inflated menu still contains the refresh item.
     */
    private MenuItem refreshMenuItem;
    private void showRefreshProgress() {
        // If the menu already exists, the action view is expanded now and the flag is cleared. If
        // not, the flag is left set so that onCreateOptionsMenu expands it once the menu is built.
        // For example, a call from onCreate before the menu exists sets the flag, and the later
        // menu build calls this again and expands it.
        boolean startRefreshWhenActionReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshWhenActionReady = false;
        }
        refreshProgressVisible = startRefreshWhenActionReady;
    }
    private void hideRefreshProgress() {
        // Collapses the action view and clears the flag so that a later menu rebuild does not show
        // the spinner again.
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressVisible = false;
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Looked up lazily and cleared in onStop. playTrack also clears it on purpose, so that
     * updateNowPlaying re-reads the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The pending ringtone request. The type is 1 for ringtone, 2 for notification and 3 for
     * alarm, and it doubles as the permission request code. The code is the track position. Both
     * hold -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Records the request, then asks before sending the user to the system write-settings screen
     * for this package. The screen is started with request code 50, which onActivityResult checks.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent sendIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        sendIntent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(sendIntent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings is a runtime grant only from API 23 (M) on. Earlier releases grant it at
        // install, so the check returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of ringtone assignment: storage permission. When it is missing, the user either
     * sees a rationale dialog first or is asked directly. Either way the request code is the
     * ringtone type, and the answer arrives in onRequestPermissionsResult. When permission is
     * already granted, the type maps to a RingtoneManager constant, the ringtone is set now and
     * the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid position,
     * not a live stream, and telephony available when the type is a ringtone. Each failure shows a
     * long toast. Once all pass, the item, its playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        String dataState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(dataState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, so callers must pass one of those constants.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // makes this false, and then ringtone entries are neither offered nor allowed.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission used. On a
        // grant, the stored position is used. An empty grantResults array, which the platform
        // delivers when the request is interrupted, or a denial does nothing. The pending request
        // is cleared after every code, including codes handed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or tapping outside goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = dialogBuilder.create();
        alert.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. resultCode is not consulted.
        // The permission is read again directly, and when it is now granted and a request is still
        // pending, the flow continues to the storage step.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Binds the player unless already bound or binding, binds the cache service, creates and
        // registers the three receivers, and refreshes the now-playing display. That refresh does
        // nothing until the service connection delivers audioService.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that a second onStart cannot start another bind while this
            // one is pending.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores whether the bind request was accepted. If it was refused, cacheBound stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop nulls it, so every start cycle registers
        // exactly one instance.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers the case where the service is already bound and connected from an earlier cycle.
        updateNowPlaying();
    }

    private void updatePlayPauseButtons(boolean flag) {
        // The buttons show "playing" only when the caller says so and the service is on this
        // playlist, and exactly one of play or pause is visible. For example, flag true while the
        // service plays another list shows the play button.
        boolean playing = flag && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The last track URL whose metadata was requested. It is volatile and saved under the key
     * "LastBad7Html".
     */
    volatile String lastRequestedUrl;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track-info dialog is showing. The OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is captured in onSaveInstanceState and restored
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The dialog text fields. applyTrackInfo fills them, onPrepareDialog reads them, and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown and
     * cleared by showTrackInfo, by a cancel, or by a failure.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    private boolean isNewUrl(String url) {
        // A null URL is never new. For example, with the last request "a", "a" returns false and
        // "b" returns true.
        return url != null && !url.equals(lastRequestedUrl);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog alert = dialogBuilder.create();
                return alert;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The removal happens only when a fetch is running. With no task, the
                        // cancelled dialog stays cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String dialogTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTitle = trackInfoTitle;
                        }
                        titleText.setText(dialogTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the new description has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams get a MetadataTask only when the URL differs from the last one
                // requested. A repeat URL shows the dialog immediately with empty info. Other
                // items read tags either from a bundled asset or from the URI. Every callback is
                // built with this activity and the item.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new Radio131357$15(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callbacks = new Radio131357$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset names are resolved relative to the playlist folder. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the URI as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor fd = assetManager.openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131357$17(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, a runnable built with this activity is posted instead
                    // of starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio131357$18(this));
                    }
                }
                break;
            }
        }
    }

    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        // Only the object returned by TrackInfo2.empty() counts as "no information", because the
        // comparison is by reference. With info, the title gets the song title after two line
        // breaks, and the stream-status text lists online or offline (status nonzero means
        // online), listener counts, peak, maximum and bitrate, one per line. Artist, album and
        // year are always emptied, so onPrepareDialog hides those sections.
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // The task fields are cleared at once. The dialog swap is posted to the main-thread
        // handler: it removes the progress dialog, fills the fields, resets the scroll to the top
        // for the new content and shows the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // The title gets a bracket with whatever is present, in the order artist, album, year. For
        // example, title "T" with artist "A" and year "Y" gives "T (A, Y)", album "B" alone gives
        // "T (B)", and year alone gives "T (Y)". Remote items then get a space and their URI
        // appended. With no title, the URI alone is used. The result always passes through the
        // listening_to format, even when the text is empty.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusNowPlayingText = audioService.getNowPlayingText();
                    if (statusNowPlayingText != null && statusNowPlayingText.length() > 0 &&
                            !statusNowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, statusNowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, because the rebuilt list restores it from
                // preferences in refreshAdapter.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the base class. A false from it is passed back, and anything else
        // reports the item as consumed.
        if (!handled) {
            boolean baseResult = super.onOptionsItemSelected(menuItem);
            if (!baseResult) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Context menu items carry the track position as their item id, set in
        // onCreateItemContextMenu. An id of -1 is therefore not a track and goes to the base
        // class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == AUDIO_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The progress dialog's onPrepareDialog reads pendingTrackItem to start the
                    // fetch, so it must be set before showDialog.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case AUDIO_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case AUDIO_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case AUDIO_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case AUDIO_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes))
                                    : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download the track, then play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so that
                        // one download's play intent does not match, and therefore replace,
                        // another's.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131357_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        // The load intent is wrapped as a PendingIntent and travels inside the
                        // play intent, together with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Radio131357_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent stops the action with a toast before any download
                        // starts.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only. The fallback intent sets AUTOPLAY to false and carries no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service. There is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both ids start playback of the row, the same path as a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the row is the current track of the playlist the service is
            // playing. Autoplay is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                // Resets the saved progress for the row's URI. When the row is the current track,
                // playback is also stopped. Any reset redraws the list.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the row's cached file. The fallback is a DELETE service intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio131357_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * Whether the playlist is built by the manager from the resource arrays. onCreate computes it
     * or restores it from the saved state.
     */
    private boolean playlistExpandable;
    private void expandPlaylist() {
        // Publishes an expander-built playlist as the manager's current one, then sends the
        // resource array ids and the file name with a request to save after expanding. The result
        // comes back as PLAYLIST_EXPANDED. The id is this class name, the same id the
        // non-expandable path in onCreate uses.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131357_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131357/radio_playlist_515450_260045_131357";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist p = expander.build();
        Radio131357_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131357_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131357_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131357_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131357_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshAdapter() {
        // The adapter is created on the first call, with this activity as both listeners, and
        // later calls only swap its playlist. The list then scrolls to the row saved under
        // KEY_LIST_INDEX, 0 by default.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131357);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so a requested track starts when the player is
                // stopped, or when it is paused on another playlist. For example, a player busy
                // playing something else is not interrupted. The request is consumed whether or
                // not it started.
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlayingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlayingThis) {
                    playTrack(0);
                }
            }
            // Reached only when both the playlist and the service exist. Otherwise the flag stays
            // set, and onServiceConnected acts on it.
            autoPlayPending = false;
        }
    }
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private void playTrack(int position) {
        // The index is set first so that the list handed to the service already points at the
        // chosen track. The item comes from the adapter, and a missing adapter or service leaves
        // only the index changed.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(
                position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying fetch the title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Created during construction on the main thread, so the track-info runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index from the starting intent. -1 means no request, and it returns to -1 once used.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order: broadcast manager, toolbar title, controls, button listeners, list, saved
        // state, start intent, playlist, volume stream, ad, display rotation, colors. The
        // broadcast manager must exist before onStart registers receivers.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131357_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        if (appNameRes == -1) {
            appNameRes = AppLabels.getLabelId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Saved state brings back the track-info dialog content, the status line and the
            // refresh flags. A fetch still in progress counts as a showing dialog.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastRequestedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra gives -1, which means no autoplay.
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, for instance across a rotation, no new
        // request is sent. The result arrives through the receiver registered in onStart.
        if (!Radio131357_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131357_track_types, R.array.Radio131357_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // An expandable list is loaded from its file within the maximum age. The age drops
                // to 0 when the track-info dialog was showing or being fetched.
                long maxAge = PLAYLIST_MAX_AGE_MILLISECONDS;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131357/radio_playlist_515450_260045_131357";
                expander = expander.fromResources(this, R.array.Radio131357_track_files, R.array.Radio131357_track_titles,
                        R.array.Radio131357_track_descriptions, R.array.Radio131357_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // After recreation the saved values are kept. Only a fresh start works out again
            // whether the list can be expanded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131357_track_types, R.array.Radio131357_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion still running brings the spinner back.
            if (Radio131357_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the rotation at creation time.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container once the base class signals a delayed
        // ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastRequestedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLayout != null) {
                trackInfoScrollY = scrollViewLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Keys in the per-activity preferences written by savePlaybackState. refreshAdapter reads
     * KEY_LIST_INDEX back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_FILENAME = "Radio131357_playlist.json";
    /**
     * 1000 × 60 × 60 × 24 gives 86,400,000 milliseconds, the age passed to loadPlaylist on
     * creation and restart.
     */
    private static final int PLAYLIST_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; //24 hours

    /**
     * Cleared when the cache service disconnects.
     */
    private StatusTask cacheStatusTask;
    private Toast toast = null;
    /**
     * A single Toast instance is reused and its text replaced on each call. Null or empty messages
     * show nothing.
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

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved playlist file, passing the age limit as an extra. The
        // reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.action.LOAD", null,
                this, Radio131357_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private ImageButton stopButton;
    /**
     * Ids for the two managed dialogs created in onCreateDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and time text from the player's position, then posts itself again
        // after 1000 ms while the player is playing, so the loop ends on its own once playback
        // stops. A position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // updateNowPlaying starts this loop only after setTimeText has looked up
                    // currentTimeView.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getPlaybackMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Without a playlist the cycle starts from the default repeat mode, OFF, so
                    // the first press selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(AUDIO_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(AUDIO_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(AUDIO_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(AUDIO_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(AUDIO_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The list on screen. It is replaced by manager broadcasts or by the service's own instance on
     * connection.
     */
    private Playlist playlist;
    private void savePlaybackState() {
        // Stores the first fully visible row, using 0 when none is fully visible, together with
        // the playlist's state name and index. The commit is synchronous. Nothing is saved before
        // the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean refreshProgressVisible;
    @Override
    protected void onPause() {
        // Saves state on every pause, so that the list position survives both leaving the screen
        // and recreation.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }
    private void setTrackTitle(String statusText) {
        // The text is recorded even when the view is missing, so that it is saved and can be
        // applied again later.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Radio131357.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this playlist. The title is taken from the service only
        // while trackTitleView is unset. Any earlier progress loop is removed before posting, so
        // that only one loop runs. The buttons follow isPlaying.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String timeStr = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // Publishes this playlist through setCurrentPlaylist before sending SAVE. This is the same
        // holder that expandPlaylist fills and that the receiver reads.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131357.PlaylistManager.action.SAVE", null,
                this, Radio131357_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio131357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy, then stops the sync task, the
        // blinking and the progress loop. It unbinds both services and unregisters and nulls every
        // receiver so that onStart re-creates them. It also drops the view references and
        // collapses the refresh spinner.
        super.onStop();
        if (playlistExpandable && !Radio131357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unbinds even when the connection is still pending, because the bind was requested in
        // onStart.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

    }
    /**
     * Intent extra holding the track index to start once the list and service are ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Context-menu group ids passed to ContextMenu.add and switched on in onContextItemSelected.
     */
    private static final int AUDIO_GROUP_RINGTONE = 1;
    private static final int AUDIO_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_GROUP_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    /**
     * Created and registered in onStart, and unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
}
