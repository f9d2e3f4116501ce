/*
 * Runs a playlist screen for radio tracks and live streams: it gets a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService and caching through a bound
 * AudioCacheService. Both services are bound in onStart and released in onStop. Between those
 * calls, three local broadcast receivers feed player state, ringtone results and playlist-manager
 * results back into the screen. Loading, expanding and saving the playlist go to
 * Radio131135_PlaylistManager as intents, with the playlist object handed over through the
 * manager's static current playlist. Each time the cache service connects, a background
 * CacheSyncTask brings the cache marks of the items up to date. Track details, sound assignment
 * and downloads are reached through context menu groups and managed dialogs, and their state
 * survives recreation through the saved instance Bundle.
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
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the playlist adapter. refreshPlaylistView passes this activity to the adapter three times, once
 * for each of those roles.
 */
public class Radio131135 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean featureEnabled = true;
    private static MivorioActivity.ActivityHelper featureChecker = new MivorioActivity.ActivityHelper();
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Parent navigation is offered only when the shared static helper reports the "material"
     * target reachable for this activity.
     */
    @Override protected boolean isParentReachable() { return featureChecker.isReachable(this, "material"); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    // Brings the cache state of every playlist item in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), as cacheConnection does. doInBackground reads the
         * playlist and both services through it without a null check on the field itself.
         */
        Radio131135 radio;
        /**
         * Runs off the UI thread and reads the activity's playlist and service fields directly. It
         * walks the items until the task is cancelled and returns whether any cache entry changed,
         * so onPostExecute knows whether to redraw. Nothing happens unless both a playlist and the
         * cache service exist. Without a player, only the pinned and downloaded rules run.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist list = radio.playlist;
            boolean changed = false;
            if (list != null && radio.audioCacheService != null) {
                // Both network flags are read once before the loop, so a network change during the
                // walk does not affect this pass.
                boolean wifiConnected = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                AudioService player = radio.audioService;
                if (player != null) {
                    // When the player holds a different list, trackCurrent is AudioItem.empty().
                    // Each later current-track check also requires isSameList, so no item of this
                    // list is treated as current.
                    boolean isSameList = list.isSamePlaylist(player.getPlaylist());
                    AudioItem trackCurrent = isSameList ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    // isCancelled() is checked before each item, so the cancel(true) issued in
                    // onStop ends the walk early instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameAs(trackCurrent);
                        if (radio.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                            // A pinned entry stays pinned only while the cache may be used and its
                            // cached file still exists. Losing either one unpins it.
                            if (cacheItem.pinned) {
                                boolean canPlay = wifiConnected && radio.cacheFileExists(cacheItem.fileName);
                                if (!canPlay) {
                                    radio.audioCacheService.setPinned(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canPlay = wifiConnected && radio.cacheFileExists(cacheItem.fileName);
                                if (canPlay) {
                                    radio.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            boolean prohibitedState = (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING);
                            // A QUEUED entry starts downloading only when automatic download is
                            // allowed and the item is a downloadable track that is not a live
                            // stream. Starting the download does not set changed, so it alone
                            // causes no redraw.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (prohibitedState && (!isSameList || !isCurrent)) {
                                radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current item is marked after the reconciliation above, so
                        // its live PLAYING, STREAMING or PAUSED status replaces a STOPPED just
                        // written. If the player is neither playing nor paused, the mark is left
                        // alone. This step runs even when the cache does not track the item's URI.
                        if (isSameList && isCurrent) {
                            if (player.isPlaying()) {
                                radio.audioCacheService.setStatus(fromUri,
                                        player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (player.isPaused()) {
                                radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player no item can be current, so only the pinned and
                    // downloaded rules apply. Each continue skips an entry that needs no change;
                    // for every other tracked entry, changed is set after its update.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (radio.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean canPlay = wifiConnected && radio.cacheFileExists(cacheItem.fileName);
                                if (canPlay) {
                                    continue;
                                }
                                radio.audioCacheService.setPinned(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean canPlay = wifiConnected && radio.cacheFileExists(cacheItem.fileName);
                                if (canPlay) {
                                    radio.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and cast back in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws all rows only when something changed and the task was
         * not cancelled. The redraw also needs the list view to exist.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            if (!isCancelled() && bool && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio131135_activity_title); }
    /**
     * Resource id of the app label, looked up once in onCreate; -1 means not yet looked up. It
     * supplies the fallback share text when nothing else is available.
     */
    int appTitleId = -1;

    /**
     * A swatch of -1 means none was found, so the controls keep their current background. The
     * theme color is applied either way, and applyThemeColor treats -1 as a request to derive the
     * color from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsWrapper = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsWrapper != null) {
                controlsWrapper.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, and restores
     * dialog and status state from the Bundle. It then takes one of three playlist paths: ask the
     * manager to load the saved expandable list, build a fixed list from the resource arrays at
     * once, or, while the manager is already loading, only restore flags and wait for its
     * broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfoOnRestore = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131135_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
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
        // The layout must provide R.id.recycler. It is used here without a null check, and
        // playTrack and the receivers also read its adapter directly.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        Intent intent;
        if (appTitleId == -1) {
            appTitleId = AppLabels.getLabelId(this);
        }
        if (savedInstanceState != null) {
            // The assignment restores showingTrackInfo and also records that the dialog will
            // return, which later shortens the maximum age passed to loadPlaylist.
            if (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo")) {
                showTrackInfoOnRestore = true;
            }
            // These Bundle keys must match the ones written in onSaveInstanceState character for
            // character, "LastBad7Html" included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info lookup was under way when the screen went away.
            // Keeping it lets onPrepareDialog start the lookup again for the same item when the
            // managed progress dialog is restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfoOnRestore = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if ((intent = getIntent()) != null) {
            // AutoPlayTrack is a track index, and -1 means none was requested. refreshPlaylistView
            // or the player connection consumes it, whichever first has both a playlist and the
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Radio131135_PlaylistManager.isLoading(this)) {
            // Whether the list is expandable is decided from the track type and file arrays. The
            // refresh menu item and the onRestart and onStop behaviour depend on this flag.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131135_track_types, R.array.Radio131135_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. When the track info dialog is showing or will be
                // restored, 0 is passed as the maximum age instead.
                long readCacheTime = (showingTrackInfo || showTrackInfoOnRestore) ? 0L : 86400000L;
                loadPlaylist(readCacheTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is given to the expander built in expandPlaylist, so both ways of
                // building the list describe the same playlist.
                expander.path = "Radio131135/radio_playlist_515450_260045_131135";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio131135_track_files,
                        R.array.Radio131135_track_titles, R.array.Radio131135_track_descriptions,
                        R.array.Radio131135_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name serves as the playlist id; expandPlaylist uses the
                // same id.
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the expansion flags computed again; after recreation the
            // restored values stay as they are.
            if (savedInstanceState == null) {
                boolean playlistExpandable1 = Playlist.isExpandable(this, R.array.Radio131135_track_types, R.array.Radio131135_track_files);
                playlistExpandable = playlistExpandable1;
                needRefresh = playlistExpandable1;
            }
            if (Radio131135_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Composes the sharing line for an item: the title, then the non-empty parts of artist, album
     * and year in parentheses joined by commas, then the URI for remote items. For title "Song",
     * artist "Band", album "Live" and a remote URI u, the text is "Song (Band, Live) u". With no
     * title, the bare URI is used without the remote suffix. The text is always passed through
     * R.string.listening_to, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The share action is pinned to the toolbar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only when needRefresh is set, and its reference is
     * stored so startRefreshAnimation can expand it. A progress display requested before the menu
     * existed is started here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the remembered request and track
     * go on through setSoundWithPermission; otherwise the pending request is dropped. The
     * superclass is called for every request code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequest, permissionTrackIndex);
                }
            } else {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped screen, an expandable list follows the manager's last status.
     * EXPANDED starts a new expansion, and SAVED reloads the file with a maximum age of one day;
     * any other status leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131135_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground. It
     * also clears retainingConfig, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Cancels an in-flight metadata lookup, then clears the pending item and the player service
     * reference before the superclass teardown.
     */
    @Override protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The dialog's scroll offset is read from the view only while the dialog is showing. Otherwise
     * no TrackInfoScrollY key is written, and onCreate falls back to 0. The other track info
     * strings are saved either way, null values included.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int trackInfoCurrentScroll = scrollView.getScrollY();
                trackInfoScrollY = trackInfoCurrentScroll;
                outState.putInt("TrackInfoScrollY", trackInfoCurrentScroll);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code is one of the WRITE_PERMISSION_FOR_* values, because setSoundWithPermission
     * passes its own request code to requestPermissions. A grant (result 0, PERMISSION_GRANTED)
     * maps code 1 to sound type 1, code 2 to type 2 and code 3 to type 4, the alarm type that
     * getSoundTypeName expects. The pending request is cleared after any result, including codes
     * handed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(permissionTrackIndex, 1);
                }
                break;
            case WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(permissionTrackIndex, 2);
                }
                break;
            case WRITE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll and playback state before asking the manager to build the list
                // again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The share text first uses the service's now-playing text, skipped when it is
                // empty or equals the no-track string, and appends the current item's URI for
                // remote items. Without a loaded track, it uses the playlist's current item. If
                // neither gives any text, the app label is shared.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle == null || currentTitle.length() <= 0) {
                        shareText = "";
                    } else if (currentTitle.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appTitleId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                // Stop is sent to the player service as a start intent carrying the service's own
                // stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // A repeat choice counts as handled only when a playlist exists; without one, the
            // superclass gets the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            // The shuffle mode is applied here, but handled stays false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Binds the player service with a START intent tagged with list player type 3, and binds the
     * cache service. serviceBinding prevents a second bind while the first connection is still
     * pending. Each receiver is created and registered only when absent, so repeated starts do not
     * register twice; onStop unregisters each receiver and sets it to null. The final UI update
     * has an effect only once audioService is set.
     */
    @Override protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", PLAYER_TYPE_LIST);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records the result of bindService, so a failed bind is tried again on the
            // next start and is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Releases what onStart acquired. It saves an expandable list unless a save is already
     * running, cancels the cache sync, unbinds both services and unregisters the receivers. View
     * references are cleared so they are looked up again after a restart, and the blink and
     * progress callbacks are stopped so nothing updates the hidden screen.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio131135_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // serviceBinding is checked as well because bindService has already been called even when
        // onServiceConnected has not run yet.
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
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track info sheet. Artist, album, year, stream status and description each
     * have a heading, a divider and a text view, shown only when the value is non-empty, and an
     * empty title shows the no-title string. Dialog 3 is the progress dialog: preparing it starts
     * the lookup for pendingTrackItem, and the result closes dialog 3 and opens dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView view3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setText(trackInfoArtist);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setText(trackInfoAlbum);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setText(trackInfoYear);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setText(trackInfoShoutcast);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the
                    // scroll view has been laid out with the new description text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below still refer to this item after the
            // field is cleared.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                // A live stream gets station metadata unless its URL is the one that last failed
                // with code -1 or -3. In that case the dialog opens at once with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        MetadataTask task = new MetadataTask(new MetadataTask.ResultListener() {
                            @Override
                            public void onError(String url, int code) {
                                // A station that gave no status page (-1) or a bad one (-3) is
                                // not asked again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onResult(TrackInfo2 metadata) {
                                showStreamMetadata(pendingItem, metadata);
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showStreamMetadata(pendingItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = pendingItem;
                // Shared by the asset and stream lookups. It clears the pending state at once,
                // then on the UI thread closes the progress dialog, fills defaults from the item
                // and lays the found tags over them. A found title replaces the item's title only
                // when it is non-empty, while artist, album and year are taken as given, null
                // included.
                TrackInfoCallback taskHandler = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(pendingItem, null);
                                    if (info != null) {
                                        if (info.title != null && info.title.length() > 0) {
                                            trackInfoTitle = info.title;
                                        }
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(taskHandler);
                    metadataTask = task;
                    try {
                        String assetName = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset name is prefixed with the playlist's folder when one is set:
                        // folder "radio" and URI "a.mp3" give "radio/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(pendingItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // An item that is neither a live stream nor an asset is read by StreamInfoTask
                // from its URI.
                StreamInfoTask streamInfoTask = new StreamInfoTask(taskHandler);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // through the handler instead of staying open.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates a new track info view and keeps it in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState read. Both OK and cancel clear showingTrackInfo, so a later save
     * does not bring the dialog back. Dialog 3 is an indeterminate progress dialog; cancelling it
     * stops the lookup and removes the dialog so it is built again next time.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lowercases "Radio" and appends "_event", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built with this screen's path, modes and id, then sends an
     * EXPAND intent. The intent asks the manager to fill the playlist from the four resource
     * arrays and save the result as Radio131135_playlist.json. The answer arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131135_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131135/radio_playlist_515450_260045_131135";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131135_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131135_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131135_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131135_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131135_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131135_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static current playlist, so it is set before
     * the SAVE intent is sent. The file name is the same one that loadPlaylist and expandPlaylist
     * use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.action.SAVE", null, this, Radio131135_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131135_playlist.json");
        Radio131135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void startRefreshAnimation() {
        boolean deferred;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        startProgressWhenReady = deferred;
    }

    /**
     * Also clears a deferred start, so a menu created later does not show progress.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and afterwards gives the existing adapter the new
     * playlist. It then restores the scroll position stored by savePlaybackState, using 0 when
     * none was saved.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131135));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                boolean canPlay;
                boolean isNewList;
                // autoPlayTrack is used once: it is reset to -1 whether or not playback starts.
                // Playback starts only while the service is stopped, or while it is paused and
                // isNewList is false.
                if (autoPlayTrack >= 0) {
                    isNewList = playlist.isSamePlaylist(audioService.getPlaylist());
                    canPlay = audioService.isStopped() || (audioService.isPaused() && !isNewList);
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!pendingAutoPlay) {
                    return;
                } else {
                    isNewList = playlist.isSamePlaylist(audioService.getPlaylist());
                    canPlay = audioService.isStopped() || (audioService.isPaused() && !isNewList);
                    if (canPlay) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index. commit() writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * One Toast is reused, so a new message replaces the text on screen instead of queuing another
     * toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme; if that theme attribute resolves
     * to 0, primaryColor keeps its previous value. tintColor is then derived from primaryColor
     * through the same theme, or equals primaryColor without one. The play, pause and stop icons
     * and the title and time texts are drawn in primaryColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.action.LOAD", null, this, Radio131135_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131135_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * statusText keeps a copy of the shown title so it can be saved and restored. The view is
     * looked up lazily because onStop clears the reference.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        // Starts only a timer that exists; the blink runnable itself hides and shows the time
        // view.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view is known, and then makes it visible, because a blink may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the index on the local playlist, then hands the whole playlist to the service and
     * starts playback at that index. Nothing is sent unless the adapter returns an item for the
     * index and the service is set. trackTitleView is set to null so that updatePlaybackUi, which
     * sets the title only when that view is unknown, reads the now-playing text again. When the
     * service is not bound yet, binding with the same intent lets onServiceConnected refresh the
     * UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_LIST;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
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
     * A named app-wide preferences file, unlike getPreferences, which is private to this activity;
     * the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode is taken from the local playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates both the local playlist and the service's playlist, which may be the same object,
     * and stores the mode name under PLAYLIST_MODE. A toast appears only for a non-empty message,
     * and the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String onSetToast) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (onSetToast != null && onSetToast.length() > 0) {
            showToast(onSetToast);
        }
    }

    /**
     * The service is updated through its setRepeatMode call rather than through its playlist
     * field. The mode name is stored under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String onSetToast) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (onSetToast != null && onSetToast.length() > 0) {
            showToast(onSetToast);
        }
    }

    /**
     * Does nothing unless the service is playing this screen's list. While playing, it removes any
     * queued progress update and schedules a new one a second later, so repeated calls keep a
     * single update loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position == -1 ? "0:00" : TimeFormatter.format(position));
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button is visible only when playback is running and the service holds this list;
     * in every other case the play button is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause;
        if (!isPlaying || !isPlayingPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The service counts as playing this screen's list when isSamePlaylist says so, not only when
     * both refer to the same object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the sound request and track, then asks for consent. OK (-1, BUTTON_POSITIVE) opens
     * the system settings screen for this package with request code 50, which onActivityResult
     * receives. Cancel, any other button, or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        return;
                    case -2:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        return;
                    default:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Without storage permission, a
     * rationale dialog or a direct permission request follows, and the pending fields stay set for
     * onRequestPermissionsResult. With permission, the sound is set at once and the fields are
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio131135.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
                                return;
                            case -2:
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                return;
                            default:
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case WRITE_PERMISSION_FOR_RINGTONE:
                setSound(trackIndex, 1);
                break;
            case WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
                setSound(trackIndex, 2);
                break;
            case WRITE_PERMISSION_FOR_ALARM_SOUND:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only a non-null TelephonyManager that reports phone type 0 (PHONE_TYPE_NONE) makes this
     * false; a null manager still counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (!(manager == null || manager.getPhoneType() != 0)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Needs mounted external storage. For a valid index in the playlist, a live stream is refused,
     * a ringtone (type 1) also needs phone service, and any other case sends the item, folder and
     * type to SetRingtoneService. An invalid index and a missing playlist each show their own
     * error toast.
     */
    private void setSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4, and any other value throws, so callers must map request code 3 to
     * sound type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Clears the pending lookup at once, then on the UI thread replaces the progress dialog with
     * the info dialog, scrolled back to the top.
     */
    private void showStreamMetadata(final AudioItem item, final TrackInfo2 metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio131135.this.removeDialog(3);
                    fillTrackInfo(item, metadata);
                    Radio131135.this.trackInfoScrollY = 0;
                    Radio131135.this.showingTrackInfo = true;
                    Radio131135.this.showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only null or the exact object returned by TrackInfo2.empty() counts as missing metadata,
     * because the comparison uses ==. With metadata, a non-empty song title is placed under the
     * item title after a blank line, for example "Station", a blank line, then "Song". The stream
     * text lists online or offline (non-zero status is online), current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are emptied, and the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than the one stored by the last -1 or -3 metadata error; a
     * null URL gives false.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A null or empty name, or a missing cache service, counts as a missing file.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the player, keeping the current track if the player already plays this list.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                // When the service's list already matches this screen's list, no index is moved.
                // Otherwise the new list must be the same playlist by isSamePlaylist, or the
                // method returns without handing anything over.
                if (!existing.matches(playlist)) {
                    if (!existing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the service's
                    // current item. Otherwise the new list is searched for that item, first with
                    // indexOf and then by URI. An index that is not valid in the new list leaves
                    // the new list's current index as it was.
                    int index = existing.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // In both cases the service's playback state is copied into the new list before
                // the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_LIST;
        }
    }

    @Override public void onClick(View currentView) {
        if (currentView != null) {
            int currentViewId = currentView.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, with player type 3 set on both the service and
            // the intent.
            if (currentViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (currentViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (currentViewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (currentViewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (currentViewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (currentViewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (currentViewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                // missing playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override public void onItemClick(int track) {
        if (track >= 0) {
            playTrack(track);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the track index, and the group id selects the action;
     * onContextItemSelected reads both back. The info entry is added only when the item exists.
     * The ringtone entry needs ringtoneAllowed and phone service, and the notification, alarm and
     * share entries follow their own flags.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            boolean hasPhoneService = false;
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                hasPhoneService = true;
            }
            if (hasPhoneService) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The track index is read back from the item id, and -1 goes to the superclass. Groups 1 to 3
     * pass through the write-settings check before setSoundWithPermission.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem curItem = null;
        boolean update = false;
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Group 6 opens the progress dialog, and its onPrepareDialog starts the lookup for
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    curItem = playlist.getItem(index);
                    if (curItem != null) {
                        curItem.type.isLiveStream();
                        pendingTrackItem = curItem;
                        showDialog(3);
                    }
                }
                return true;
            // When the flag is off, the break leads to the final return true, so the item is still
            // consumed.
            case WRITE_PERMISSION_FOR_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        return true;
                    }
                }
                break;
            case WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        return true;
                    }
                }
                break;
            case WRITE_PERMISSION_FOR_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        return true;
                    }
                }
                break;
            // Group 4 shares the text built for the chosen item, falling back to the app label; a
            // missing item or playlist shows an error toast instead.
            case 4:
                Intent shareIntent = null;
                if (shareAllowed) {
                    String text;
                    if (playlist != null) {
                        curItem = playlist.getItem(index);
                        if (curItem != null) {
                            text = buildNowPlayingText(curItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appTitleId));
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
            // Group 11 downloads the track and then plays it. A play intent carrying the index,
            // list id, manager prefix, optional title and a PendingIntent that reloads the saved
            // list is wrapped in a PendingIntent that the cache service fires after the download.
            // Each PendingIntent gets a new IdGenerator request code, so none matches another.
            // Without a bound cache service, the same request goes out as a DOWNLOAD intent with
            // AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    curItem = playlist.getItem(index);
                    if (!(curItem == null || !curItem.isDownloadable() || curItem.type.isLiveStream())) {
                        int responseId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = curItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131135_PlaylistManager.getActionPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio131135_PlaylistManager.createLoadIntent(this, "Radio131135_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, responseId, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(curItem.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", curItem.uri);
                                startIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                startIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            // Group 12 only downloads; the intent path sets AUTOPLAY to false.
            case 12:
                if (!(playlist == null)) {
                    curItem = playlist.getItem(index);
                    if (!(curItem == null || !curItem.isDownloadable() || curItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(curItem.uri);
                        } else {
                            Intent startIntent2 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", curItem.uri);
                            startIntent2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(startIntent2);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; unlike the download and delete
            // groups, it has no intent path.
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    curItem = playlist.getItem(index);
                    if (curItem != null) {
                        audioCacheService.cancelDownload(curItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (groups 16 and 17) act only when the index is the current track of
            // the list the service is playing.
            case 16:
                if (!(audioService == null || playlist == null)) {
                    update = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (update) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 17:
                if (!(audioService == null || playlist == null)) {
                    update = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (update) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            // Group 18 sets the track's saved progress back to 0, stopping playback first when it
            // is the service's current track. The rows are redrawn only when a reset happened,
            // which needs the cache service.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean isSame;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        isSame = true;
                    } else {
                        isSame = false;
                    }
                    if (isSame) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        isSame = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        isSame = true;
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    } else {
                        isSame = false;
                    }
                    if (isSame) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19:
                if (!(playlist == null)) {
                    curItem = playlist.getItem(index);
                    if (curItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(curItem.uri);
                        } else {
                            Intent stopIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            stopIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", curItem.uri);
                            startService(stopIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Scroll offset of the info dialog's scroll view. onPrepareDialog restores it, and each new
     * lookup resets it to 0.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo = false;
    View trackInfoView;
    /**
     * The trackInfo strings hold the contents of dialog 2. onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while dialog 3 shows; null when no lookup is pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * URL of the last station whose metadata request failed with -1 or -3; isDifferentHtml skips a
     * new request for it. The task's error callback writes it, and the Bundle saves it.
     */
    volatile String lastBadHtml;

    /**
     * Player type sent to AudioService for playback started from this list screen.
     */
    private static final int PLAYER_TYPE_LIST = 3;

    /**
     * The list shown on screen. When the service already holds the same list, onServiceConnected
     * replaces it with the service's object, so both share one current index.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when a refresh progress display was requested before the refresh menu item existed;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags read by the context menu and its handler: ringtone, notification and alarm start off,
     * and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private MenuItem refreshItem;
    private boolean playlistExpandable;

    private static final int WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int WRITE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int WRITE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * -1 means no sound request is pending. The fields are set before a permission prompt and
     * cleared once the prompt is resolved.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;

    protected RecyclerView playlistView;
    /**
     * Requests that track 0 play once both the playlist and the service are available.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    private String statusText;
    /**
     * Track index taken from the launching intent, -1 when none, and reset to -1 once it has been
     * used.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Null until cacheConnection connects; callers check for null and fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * The running cache sync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's answers to load, expand and save requests, adopting the playlist the
     * manager publishes through getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameAudioList = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            // isSameAudioList is decided before playlist is replaced, so it compares the service's
            // list with the old one; a service with no list also counts.
            if ("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAudioList = true;
                }
                // A loaded list always starts with repeat off and keeps the current shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                loadedPlaylist = Radio131135_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // The loaded list is sent straight back to the manager to be saved.
                    savePlaylist();
                    if (isSameAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Adopts the list as for a loaded one, without saving here, because expandPlaylist
            // already asked the manager to save after expanding. The refresh animation stops even
            // when no list came back.
            if ("net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAudioList = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                loadedPlaylist = Radio131135_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (isSameAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on. Its STATUS extra must name a PlaylistStatus constant, and
            // only ERROR_EXPANDING changes the screen, by stopping the refresh animation.
            if (!"net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and starts the blink when this
        // list is paused, then aligns the service's playlist with this screen's.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list with autoplay
                // off. A service that already holds the same list keeps it, and this screen adopts
                // the service's object. A different non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Radio131135.this.playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoPlay(false);
                } else if (Radio131135.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio131135.this.playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track, or track 0 for pendingAutoPlay, starts here when
                // refreshPlaylistView ran before the service was available.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override public final void onServiceDisconnected(ComponentName paramComponentName) {
            serviceBound = false;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        // Shows the position once and posts itself again a second later only while playback runs;
        // a position of -1 shows 0:00. It is posted on the seek bar when one is known and on the
        // time view otherwise.
        @Override public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (timeCurrentView != null) {
                // Each tick flips titleBlinkOn, so the elapsed time alternates between visible and
                // invisible.
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On each connection, the service is pointed at audio_cache.dat, this screen's
        // Radio131135_cache.dat is preloaded, and a new CacheSyncTask starts. The task's radio
        // field is assigned before execute, as doInBackground requires.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131135_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio131135.this;
            cacheTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private StatusTask pendingLoader;

    private boolean titleBlinkOn = false;
    /**
     * A Handler created without arguments uses the looper of the thread that constructs the
     * activity, the main thread, so lookup callbacks post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays some other list.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // on any other value.
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time to 0:00. Stopped
                    // resets progress and blanks the title unless it already shows the no-track
                    // string. Playing restarts the progress loop through updatePlaybackUi, and
                    // Paused starts the blink. The rows are redrawn after any state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED carries the position in SEEK_POSITION, which is 0 when absent.
            if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                    return;
                }
                setCurrentTime(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0)));
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. While stopped, new text is
                // blanked unless the current title already shows the no-track string.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // An ERROR broadcast replaces the title with its message when one is present.
            if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background color of the controls, set from any toolbar swatch other than -1.
     */
    private int swatchColor;
    /**
     * Request code for the write-settings screen; onActivityResult compares against the same
     * value, 50.
     */
    private static final int PERMISSIONS_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
}
