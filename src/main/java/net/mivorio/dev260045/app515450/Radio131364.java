/*
 * Drives a radio-style playlist screen: it builds or loads a Playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests to AudioService as startService intents.
 * onStart binds AudioService and AudioCacheService and registers three local receivers. onStop
 * saves an expandable playlist, cancels the cache sync task, unbinds and unregisters, so every
 * bind is paired with that teardown. Loading and expanding run in Radio131364_PlaylistManager; its
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field and sync it into the
 * service. Context menu choices start sound setting after permission checks, sharing, cache
 * downloads and track info dialogs.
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
 * Acts as its own click listener for the control buttons and as the row click and row context menu
 * listener. refreshPlaylistView passes this three times to the PlaylistAdapter constructor, so row
 * taps arrive in onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio131364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * isNewHtml compares a live stream's uri against this value to decide whether onPrepareDialog
     * starts a MetadataTask. It survives recreation through the "LastBad7Html" bundle key.
     */
    volatile String lastBad7Html;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background color of the music_controls bar; it is set only when onToolbarSwatchReady
     * receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * The activity's playlist, null until onCreate builds it from resources or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast supplies one. onServiceConnected may replace it with the
     * service's own instance when isSamePlaylist matches, after which both sides share the same
     * object.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is carried across recreation as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private StatusTask cacheCallback;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds
     * cacheConnection only while it is true, so a bind that failed is not unbound.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Result of Playlist.isExpandable for the track arrays. It gates the manager load in onCreate,
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. showRefreshing sets it when
     * refreshItem is null, and onCreateOptionsMenu replays it once the item is found. It is saved
     * as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups. As
     * initialised, only share is on.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;
    /**
     * -1 means the label has not been looked up yet; onCreate fills it from AppLabels.getLabelId.
     * Both share actions use the label as fallback text when no track text is available.
     */
    int appLabelId = -1;
    /**
     * Replaced in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean shareVisible = true;
    /**
     * Phase of the blink cycle: the blinker shows the time view when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView can act first uses it and resets it to -1, so each
     * request is served at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 when no index is given. onCreate clears it, and the same two consumers
     * reset it after use.
     */
    private boolean autoPlayFirst;
    private int rotation = -1;
    /**
     * Ringtone request code 1, 2 or 3 that is waiting on a permission or settings answer, or -1
     * when none is waiting. It doubles as the runtime permission request code, so
     * onRequestPermissionsResult can tell which kind of sound to set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item to set as ringtone, notification or alarm sound, or -1 when
     * nothing is pending.
     */
    private int pendingRequestArg = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColor
     * writes it.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice. serviceBinding is
     * set before bindService and serviceBound once onServiceConnected runs; onStop unbinds when
     * either is set, then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity. showTrackInfo uses it to move the dialog swap onto that thread.
     */
    private final Handler handler = new Handler();
    private boolean serviceBinding = false;
    /**
     * Cache sync task started when the cache service connects and cancelled in onStop. Its
     * activity field must be set before execute.
     */
    private CacheSyncTask cacheTask;
    // Toggles the elapsed time view to make it blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick alternates visibility. Starting from blinkVisible false, the first tick hides
        // the time view and sets the flag, the second shows it and clears the flag, and so on.
        @Override
        public final void run() {
            // Skipped until setCurrentTime has looked up currentTimeView, so blinking has no
            // effect before the first time text is shown.
            if (Radio131364.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // INVISIBLE keeps the view's space, so the layout does not jump on each blink.
                if (Radio131364.this.blinkVisible) {
                    textView = Radio131364.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else {
                    textView = Radio131364.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio131364.this.blinkVisible = !Radio131364.this.blinkVisible;
            }
        }
    });
    // Updates the playback position once a second while playing
    private Runnable progressTicker = new Runnable() {
        // One tick reads the service position and shows it. It reposts itself after 1000 ms only
        // while the service reports isPlaying, so the loop ends on its own after a pause or stop.
        @Override
        public final void run() {
            if (Radio131364.this.audioService != null) {
                if (Radio131364.this.seekBar != null) {
                    final int position = Radio131364.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        Radio131364.this.seekBar.setProgress(position);
                        Radio131364.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Radio131364.this.seekBar.setProgress(position);
                        Radio131364.this.setCurrentTime("0:00");
                    }
                    if (Radio131364.this.audioService.isPlaying()) {
                        Radio131364.this.seekBar.postDelayed(Radio131364.this.progressTicker, 1000L);
                    }
                }
                else {
                    final int position2 = Radio131364.this.audioService.getPosition();
                    if (position2 != -1) {
                        Radio131364.this.setCurrentTime(TimeFormatter.format(position2));
                    }
                    else {
                        Radio131364.this.setCurrentTime("0:00");
                    }
                    if (Radio131364.this.audioService.isPlaying()) {
                        Radio131364.this.currentTimeView.postDelayed(Radio131364.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the service is bound: it stores the service, refreshes the controls, then
        // reconciles playlists. If the service has no playlist or an empty one, it adopts ours. If
        // it holds the same list by isSamePlaylist, ours is replaced by the service's instance and
        // the adapter is repointed. Otherwise each side keeps its own list and isPlaylistActive
        // stays false.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is expected to be a ServiceBinder. serviceRef.get() can give null, which
            // the checks that follow allow for.
            Radio131364.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio131364.this.serviceBound = true;
            Radio131364.this.updatePlaybackUi();
            // Restores the blinking time for a session that was already paused before the activity
            // bound, without waiting for a state broadcast.
            if (Radio131364.this.audioService != null && Radio131364.this.isPlaylistActive() && Radio131364.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio131364.this.startBlinking();
            }
            if (Radio131364.this.playlist != null && Radio131364.this.audioService != null) {
                final Playlist playlist = Radio131364.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio131364.this.audioService.setPlaylist(Radio131364.this.playlist);
                    Radio131364.this.audioService.playerType = 3;
                    Radio131364.this.audioService.setAutoPlay(false);
                }
                else if (Radio131364.this.playlist.isSamePlaylist(playlist)) {
                    Radio131364.this.playlist = playlist;
                    Radio131364.this.audioService.playerType = 3;
                    Radio131364.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)Radio131364.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending autoplay index takes precedence over autoPlayFirst, and both are
                // cleared afterwards so a later rebind does not restart playback. While the
                // playlist is still null here, the request waits for refreshPlaylistView.
                if (Radio131364.this.autoPlayTrack >= 0) {
                    Radio131364.this.playTrack(Radio131364.this.autoPlayTrack);
                    Radio131364.this.autoPlayTrack = -1;
                    Radio131364.this.autoPlayFirst = false;
                }
                else if (Radio131364.this.autoPlayFirst) {
                    Radio131364.this.playTrack(0);
                    Radio131364.this.autoPlayFirst = false;
                }
            }
        }

        // Clears only serviceBound. audioService keeps its last reference and serviceBinding keeps
        // its value.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio131364.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is given its file names, then a CacheSyncTask reconciles
        // cache state for the current playlist. The task is created here because doInBackground
        // reads activity.cacheService, which is first set in this method.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio131364.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio131364.this.cacheBound = true;
            Radio131364.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio131364.this.cacheService.preload("Radio131364_cache.dat");
            Radio131364.this.cacheTask = new CacheSyncTask();
            // CacheSyncTask has no constructor argument, so the back reference must be assigned
            // before execute; doInBackground dereferences it immediately.
            Radio131364.this.cacheTask.activity = Radio131364.this;
            Radio131364.this.cacheTask.execute();
        }

        // Clears cacheBound so onStop does not unbind again. cacheService itself keeps its last
        // reference.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio131364.this.cacheBound = false;
            Radio131364.this.cacheCallback = null;
        }
    };
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio131364_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Radio131364.activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Builds the share text for an item. A non-empty title gets artist, album and year in
     * parentheses, joined by ", ", and a remote item also gets its uri after a space. Without a
     * title the uri alone is used, and a null item gives an empty part. The part is then passed to
     * the listening_to format. Example: title Song, artist A, no album and year 1999 give Song (A,
     * 1999).
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String string = details + artist;
                        if (hasAlbum) {
                            details = string + ", " + album;
                        }
                        else {
                            details = string;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // uri.
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * First step of setting a sound: stores the request, then checks WRITE_EXTERNAL_STORAGE. If
     * the permission is missing, it shows a rationale dialog when the platform asks for one, and
     * otherwise requests the permission at once; the answer arrives in onRequestPermissionsResult.
     * If the permission is granted, it calls setRingtone right away and clears the pending pair.
     * Codes 1, 2 and 3 map to types 1, 2 and 4; any other code only clears the pair.
     */
    private void prepareRingtoneSet(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showConfirmDialog routes both buttons here. -1 is
                        // DialogInterface.BUTTON_POSITIVE and goes on to the permission request;
                        // -2 is BUTTON_NEGATIVE and drops the pending request.
                        switch (which) {
                            case -2: {
                                Radio131364.this.pendingRequestCode = -1;
                                Radio131364.this.pendingRequestArg = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the ringtone code itself, which is how
                                // onRequestPermissionsResult later picks the sound type.
                                ActivityCompat.requestPermissions(Radio131364.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio131364.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio131364.this.pendingRequestCode = -1;
                                Radio131364.this.pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or a touch outside counts as a refusal and
                    // clears the pending pair.
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131364.this.pendingRequestCode = -1;
                        Radio131364.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        else {
            // Ringtone code 3 maps to type 4, the alarm, matching getRingtoneTypeName.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingRequestArg, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingRequestArg, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingRequestArg, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }
    
    /**
     * Asks Radio131364_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds. onCreate passes 0 while track info is shown or being fetched, and one day
     * otherwise. PlaylistManagerReceiver handles the loaded and not-loaded actions; on
     * PLAYLIST_NOT_LOADED it starts an expand.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.action.LOAD", null, this, Radio131364_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131364_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Uses one click listener for both OK and Cancel, so callers tell them apart by the which
     * argument. Dismissing without a button reaches only the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Null is never new. Any other string counts as new unless it equals lastBad7Html, and every
     * non-null string counts as new while lastBad7Html is null.
     */
    private boolean isNewHtml(final String str) {
        return str != null && !str.equals(this.lastBad7Html);
    }
    
    /**
     * Final step of the track info flow, callable from a task callback. pendingItem and
     * pendingTask are cleared at once, so onSaveInstanceState stops saving "GettingTrackInfo", and
     * the dialog swap is posted to handler's thread. There, progress dialog 3 is removed, the
     * fields are filled, the scroll resets to the top, and dialog 2 is shown; its onPrepareDialog
     * copies the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        this.pendingItem = null;
        this.pendingTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog drops the progress dialog from the
                    // managed set, so it is not brought back after recreation.
                    Radio131364.this.removeDialog(3);
                    Radio131364.this.fillTrackInfo(item, metadata);
                    Radio131364.this.trackInfoScrollY = 0;
                    Radio131364.this.showingTrackInfo = true;
                    Radio131364.this.showDialog(2);
                    Radio131364.this.isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * metadata is compared by reference with TrackInfo2.empty(). Only other instances add the
     * listener lines.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        String description;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            // Lines are joined with the platform line separator. A non-empty song title goes under
            // the item title after one blank line: item Jazz and song Blue give Jazz, a blank
            // line, then Blue.
            final String lineSeparator = System.getProperty("line.separator");
            final String subtitle = metadata.getSongTitle();
            if (subtitle.length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + subtitle;
            }
            else {
                this.trackInfoTitle = item.title;
            }
            String status;
            // A non-zero status is reported as online. The lines below are, in order: status,
            // current and unique listeners, peak, maximum and bitrate.
            if (metadata.status != 0) {
                status = this.getString(R.string.metadata_status_online);
            }
            else {
                status = this.getString(R.string.metadata_status_offline);
            }
            description = status + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            description = "";
        }
        // Artist, album and year are emptied on every call, so onPrepareDialog hides those three
        // sections here. Only the title, the station text and the item's description can appear.
        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, since the two may be
     * different objects. It then stores the mode under "PLAYLIST_MODE" in the shared AudioActivity
     * preferences; commit writes synchronously. The toast appears only for a non-empty message,
     * and the options menu passes null to stay silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Follows the same pattern as setPlaylistMode for the repeat mode. The service is told through
     * setRepeatMode instead of a field write, and the key is "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Swaps play and pause in place using GONE visibility. The pause button appears only when b is
     * true and our playlist is the one the service holds, so a service playing another playlist
     * still leaves play visible here.
     */
    private void updateControls(final boolean b) {
        final boolean b2 = b && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only with a bound cache service and a non-empty name whose path from getCachePath
     * exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * Used when WRITE_SETTINGS is not granted: stores the pending pair and, on OK, opens the
     * system write settings screen for this package with request code 50. onActivityResult
     * re-checks canWrite and resumes through prepareRingtoneSet. Cancel or dismissal clears the
     * pair.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio131364.this.pendingRequestCode = -1;
                        Radio131364.this.pendingRequestArg = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        Radio131364.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio131364.this.pendingRequestCode = -1;
                        Radio131364.this.pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio131364.this.pendingRequestCode = -1;
                Radio131364.this.pendingRequestArg = -1;
            }
        });
    }
    
    /**
     * Reuses one Toast, so quick repeated taps replace the text being shown instead of queueing
     * several toasts.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }
    
    // Makes the player service adopt the given playlist, keeping the current track where possible
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no playlist
        // yet, the new one is simply set.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's playlist does not match ours, a new playlist that is not the
                // same list by isSamePlaylist is refused, and the service keeps playing what it
                // has.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the playing track over. The service's index is used while it still
                    // points at the current item; otherwise the item is looked up in the new
                    // playlist, first as an item and then by uri. Example: if the playing track
                    // moved from index 4 to 2 after a reload, indexOf yields 2. A null current
                    // item gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it matched ours and the index step was skipped.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Applies the control colors. An argument other than -1 is used directly. -1 asks for the text
     * color of the toolbar_theme attribute; if the theme has none, the previous toolbarThemeColor
     * stays. toolbarTextColor is then derived with getTintedColor. SRC_IN color filters keep each
     * icon's shape, its alpha, and replace its colors with toolbarThemeColor.
     */
    private void applyToolbarColor(int accentFor) {
        if (accentFor != -1) {
            this.toolbarThemeColor = accentFor;
        }
        else {
            final int resolveThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                accentFor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeAttr));
                this.toolbarThemeColor = accentFor;
            }
        }
        this.toolbarTextColor = this.toolbarThemeColor;
        final int resolveThemeAttr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolveThemeAttr2 != 0) {
            this.toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, resolveThemeAttr2), this.toolbarThemeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarThemeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for type 1 only, a phone service exists. Each failure
     * shows a long toast and stops. On success, SetRingtoneService receives the item, the playlist
     * folder and the type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds are allowed on
                    // devices without it.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up lazily. onStop does not clear currentTimeView, unlike trackTitleView and
     * seekBar.
     */
    private void setCurrentTime(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    /**
     * Starts a track. The playlist's current index is set first, even when playback cannot start.
     * The item comes from the adapter; with no item or no service, nothing else happens. Otherwise
     * the service gets our playlist with autoplay off, plus a play intent carrying TRACK_INDEX.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updatePlaybackUi refresh the title, because it calls
            // setTrackTitle only while trackTitleView is null; setTrackTitle then finds the view
            // again.
            this.trackTitleView = null;
            // When not yet bound, the UI update waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }
    
    /**
     * statusText is stored even when the view is missing, so the text is saved as "StatusText" and
     * shown again after recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Maps the three ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException. Both permission paths call setRingtone with one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(nameId);
    }
    
    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Rebuilds the playlist from resources in the manager. A base Playlist with this path,
     * automatic expansion, the current shuffle mode and repeat OFF goes into the static
     * setLastPlaylist slot before the EXPAND intent starts. The extras name the four track arrays,
     * the save file and SAVE_AFTER_EXPANDING. PlaylistManagerReceiver hides the spinner shown here
     * on PLAYLIST_EXPANDED, or on ERROR with status ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio131364_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131364/radio_playlist_515450_260045_131364";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio131364_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131364_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131364_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131364_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131364_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131364_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }
    
    /**
     * Binds the list. On the first call it creates the adapter with this as all three listeners;
     * later calls swap the adapter's playlist. It then scrolls to the saved "listIndex" and serves
     * a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131364));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity's private file, separate from getPrefs;
        // savePlaybackState writes listIndex there.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so reopening the screen does not restart a paused session of this
                // list. Example: with the service paused on our playlist, same is true, so nothing
                // plays, but the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            }
            else if (this.autoPlayFirst) {
                final boolean same2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same2)) {
                    this.playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }
    
    /**
     * Shared preferences file for the playback modes, distinct from the activity file used by
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Takes the shuffle mode from our playlist, then from the service, then defaults to
     * SEQUENTIAL. It returns null if our playlist's shuffleMode is null; onClick then compares
     * unequal to SEQUENTIAL and switches to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Persists the first fully visible row as "listIndex", storing -1 (no fully visible row) as 0.
     * With a playlist, it also stores the state name and current index. Nothing is saved before
     * the layout manager exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound and its playlist isSamePlaylist as ours. Playlists are compared
     * that way, not by identity.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Stops the blinker and restores VISIBLE, since blinking may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * "phone" is Context.TELEPHONY_SERVICE and 0 is TelephonyManager.PHONE_TYPE_NONE. A missing
     * manager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshing() {
        boolean b = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            b = false;
        }
        this.progressPending = b;
    }
    
    /**
     * Resets the seek bar and the time to zero, looking the seek bar up again because onStop
     * clears it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Collapses the spinner and drops any request made before the menu existed.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }
    
    /**
     * Refreshes the title, time and buttons only while our playlist is the active one. The title
     * is read from the service only when trackTitleView is null, which playTrack and onStop
     * arrange. While the service is playing, the one-second ticker restarts; removing queued ticks
     * first keeps repeated calls from stacking extra loops on currentTimeView.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    format = TimeFormatter.format(position);
                }
                else {
                    format = "0:00";
                }
                this.setCurrentTime(format);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressTicker);
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updateControls(this.audioService.isPlaying());
        }
    }
    
    /**
     * Passes the playlist through the static setLastPlaylist slot, set before the SAVE intent
     * starts; startPlaylistExpand uses the same hand-off.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.action.SAVE", null, this, Radio131364_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131364_playlist.json");
        Radio131364_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Handles the return from the write settings screen opened with code 50. If canWrite now holds
     * and a request is pending, prepareRingtoneSet continues with the storage permission step;
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.prepareRingtoneSet(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches control button taps by view id. Play hands our playlist to the service and starts
     * the current track, or index 0 without a playlist. Previous and next go to the service while
     * our playlist is active; otherwise they only move our playlist's current index and redraw the
     * list, without playing. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Menu items carry the playlist index as their item id, as added in onCreateItemContextMenu,
     * and the group id selects the action. An item id of -1 and unknown groups go to the
     * superclass. Handled groups return true even when nothing could be done. Group 11, after
     * queueing its download, and groups 14 and 15 leave the switch by break and reach the
     * analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 opens track info: the item goes into pendingItem, and showDialog(3) shows the
        // progress dialog whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set a sound. The write settings check comes first, then
            // prepareRingtoneSet checks the storage permission. Request codes 1, 2 and 3 later
            // become ringtone types 1, 2 and 4.
            case 1: {
                if (this.ringtoneSupported) {
                    if (this.canWriteSettings()) {
                        this.prepareRingtoneSet(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationSupported) {
                    if (this.canWriteSettings()) {
                        this.prepareRingtoneSet(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmSupported) {
                    if (this.canWriteSettings()) {
                        this.prepareRingtoneSet(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareSupported) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // getNowPlayingText wraps the text in listening_to; the label fallback
                            // covers an empty result.
                            String shareText = this.getNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Group 11 downloads a track and plays it afterwards. A PendingIntent for AudioService
            // PLAY carries the index, the player type, the playlist id, the manager prefix, an
            // optional title, and a nested PendingIntent that reloads the playlist file. Separate
            // request codes from IdGenerator.next() keep these PendingIntents from being merged,
            // because PendingIntent identity ignores extras.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131364_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio131364_PlaylistManager.createLoadIntent(this, "Radio131364_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download call directly. Otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Group 12 downloads without playing; its intent form sets AUTOPLAY to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Group 13 cancels a download and needs a bound cache service; without one, the tap is
            // consumed silently.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the chosen index.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // playlist the service holds. For any other row the tap is consumed with no effect.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Group 18 restarts a track from the beginning by setting its cached progress to 0,
            // stopping playback first when the row is the one playing. Without a cache service, a
            // current row is only stopped and any other row is left as it is.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Group 19 deletes the cached file, either through the bound service or with a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only by the break paths.
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Builds the screen, restores saved state, and picks how the playlist arrives. When the
     * manager is idle, an expandable playlist is loaded from file and any other playlist is built
     * from resources at once. When the manager is busy, the running work is left alone and only
     * the spinner is restored for an expand. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131364_activity_title);
        // The stub is inflated with radio_controls; setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated root with its own id.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // A saved pendingItem means a track info fetch was running. That counts as restoring track
        // info, so the playlist load below is started with maxAge 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra is served once both the playlist and the service are
            // available.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is started. The bundle
        // values decide the refresh item, or fresh isExpandable flags when there is no bundle.
        if (!Radio131364_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131364_track_types, R.array.Radio131364_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // maxAge is 0 while track info is shown or being restored, and otherwise 86400000
                // ms, which is 24 × 60 × 60 × 1000, one day.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the same path, modes and id that startPlaylistExpand uses.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131364/radio_playlist_515450_260045_131364";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio131364_track_files, R.array.Radio131364_track_titles, R.array.Radio131364_track_descriptions, R.array.Radio131364_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131364_track_types, R.array.Radio131364_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio131364_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colors until onToolbarSwatchReady supplies others.
        this.applyToolbarColor(-1);
    }
    
    /**
     * Dialog 2 shows track info in the audio_track_info view kept in trackInfoView; OK or cancel
     * clears showingTrackInfo so it is not shown again after recreation. Dialog 3 is an
     * indeterminate progress dialog, and cancelling it cancels the running info task and removes
     * the dialog. The fetch itself starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio131364.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131364.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Clearing both fields also stops onSaveInstanceState from saving a fetch
                        // as in progress.
                        if (Radio131364.this.pendingTask != null) {
                            Radio131364.this.pendingTask.cancel(true);
                            Radio131364.this.pendingTask = null;
                            Radio131364.this.pendingItem = null;
                            Radio131364.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Shows the share item as an always-visible action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS), or
     * removes it. The refresh item is kept only when refreshNeeded, and is stored in refreshItem
     * where showRefreshing and hideRefreshing find it; a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels an info fetch with interrupt and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Returns true for handled items; b set to false passes an item to the superclass. The repeat
     * entries fall through when there is no playlist. The shuffle entries apply their mode and
     * still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                this.savePlaybackState();
                this.startPlaylistExpand();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            // Builds the share text. With a service track, it uses the now-playing text unless
            // that equals no_track, plus the uri of a remote item after a space. Otherwise it uses
            // our current item through getNowPlayingText. If the text is still empty, it uses
            // listening_to with the app label. Example: text Jazz for a remote item gives
            // listening_to(Jazz), a space, then the uri.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = s;
                if (s.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves the scroll position, playback state and index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }
    
    /**
     * Each time dialog 3 is shown, it starts the info fetch for pendingItem; dialog 2 copies the
     * trackInfo fields into its views.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams fetch station metadata only when isNewHtml accepts the uri.
                    // Otherwise the info shows immediately with TrackInfo2.empty(), so
                    // fillTrackInfo adds no listener lines.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final MetadataTask.ResultListener streamCallback = new Radio131364$15(this, pendingItem);
                            final MetadataTask metadataTask = new MetadataTask(streamCallback);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            this.showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                        return;
                    }
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback assetCallback = new Radio131364$16(this, pendingItem);
                    // Asset items are read through an asset file descriptor at folder/uri: folder
                    // radio and uri a.mp3 give radio/a.mp3, and a null or empty folder leaves the
                    // uri alone. If openFd fails, the pending state is cleared and a
                    // Radio131364$17 runnable is posted.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
                        this.pendingTask = assetInfoTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio131364$17(this, pendingItem));
                            }
                        }
                        return;
                    }
                    // Any other item is read by StreamInfoTask from its uri.
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(assetCallback);
                    this.pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { pendingItem.uri });
                }
                else if (this.handler != null) {
                    this.handler.post(new Radio131364$18(this));
                }
            }
            return;
        }
        // Fills the dialog only while showingTrackInfo is set. Each section's heading, divider
        // line and text are shown together when its text is non-empty, and set to GONE otherwise.
        // An empty title shows track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the content height, so an earlier call
                        // could stop short.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio131364.this.trackInfoScrollY);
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
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Answers the storage permission requests that prepareRingtoneSet made with codes 1 to 3; on
     * grant, setRingtone runs with type 1, 2 or 4. The pending pair is cleared afterwards for
     * every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as after an
                // interrupted request, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestArg, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    /**
     * On return to the screen with an expandable playlist, the manager status picks the follow-up.
     * EXPANDED leads to a new expand, SAVED to a load with a one-day max age, and any other status
     * to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Radio131364_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate restores. The dialog's scroll position is read from the live view and
     * written only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the audio service once, guarded by both flags, and binds the cache service, keeping
     * bindService's result in cacheBound. Each receiver is registered only while its field is
     * null, which onStop restores, so start and stop stay paired. updatePlaybackUi runs last and
     * uses any service reference kept from earlier.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task before unbinding the cache service that task reads, unbinds both services,
     * and unregisters the three receivers, setting each to null so onStart registers fresh ones.
     * Cached title and seek bar views are dropped, blinking and the ticker stop, and the spinner
     * hides.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio131364_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressTicker);
        }
        this.hideRefreshing();
    }
    
    /**
     * Colors from the toolbar swatch. A background of -1 leaves the bar as it is, and a text color
     * of -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Adds entries only for a valid index, using the index as item id so onContextItemSelected can
     * find the row; the ringtone entry also needs phone service. A null item gets the generic
     * header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneSupported && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSupported) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSupported) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareSupported) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Negative indices are ignored; any other index starts playback through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Ignores every AudioService broadcast while our playlist is not the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio131364.this.isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button, resets progress and time, and reads the
                    // title from the service.
                    case Preparing: {
                        if (Radio131364.this.audioService != null) {
                            Radio131364.this.setTrackTitle(Radio131364.this.audioService.getNowPlayingText());
                        }
                        Radio131364.this.updateControls(true);
                        Radio131364.this.stopBlinking();
                        if (Radio131364.this.seekBar != null) {
                            Radio131364.this.seekBar.setProgress(0);
                        }
                        Radio131364.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped shows play and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped: {
                        Radio131364.this.resetProgress();
                        Radio131364.this.updateControls(false);
                        Radio131364.this.stopBlinking();
                        if (Radio131364.this.statusText != null && !Radio131364.this.statusText.equals(Radio131364.this.getString(R.string.no_track))) {
                            Radio131364.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Radio131364.this.updatePlaybackUi();
                        Radio131364.this.updateControls(true);
                        Radio131364.this.stopBlinking();
                        break;
                    }
                    // Paused keeps the time on screen as a blinking value.
                    case Paused: {
                        Radio131364.this.updateControls(false);
                        Radio131364.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list redraws after every state change, whichever state arrived.
                final RecyclerView.Adapter adapter = Radio131364.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio131364.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    Radio131364.this.seekBar.setProgress(intExtra);
                    Radio131364.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                else {
                    Radio131364.this.setCurrentTime(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s;
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a title other than no_track is showing blanks the title instead, as
                // the Stopped case does.
                if ((s = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT")) == null || s.length() == 0) {
                    s = Radio131364.this.getString(R.string.no_track);
                }
                else if (Radio131364.this.audioService != null && Radio131364.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio131364.this.statusText != null && !Radio131364.this.statusText.equals(Radio131364.this.getString(R.string.no_track))) {
                    s = "";
                }
                Radio131364.this.setTrackTitle(s);
            }
            else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio131364.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's last playlist,
     * force repeat OFF, keep the current shuffle mode, sync it into the service and rebind the
     * list; LOADED also saves and refreshes the playback UI. NOT_LOADED starts an expand. ERROR
     * hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shareWithService = false;
                // Decided before the playlist is replaced, so it compares the service with the
                // previous playlist. The service also takes the new list when it had none or held
                // the old one.
                if (Radio131364.this.audioService != null && (Radio131364.this.audioService.getPlaylist() == null || Radio131364.this.audioService.getPlaylist().isSamePlaylist(Radio131364.this.playlist))) {
                    shareWithService = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                // Read before replacement, so the user's shuffle mode carries over to the loaded
                // list.
                final Playlist.ShuffleMode playbackMode = Radio131364.this.getPlaybackMode();
                final Playlist loaded = Radio131364_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Radio131364.this.playlist = loaded;
                    Radio131364.this.playlist.repeatMode = off;
                    Radio131364.this.playlist.shuffleMode = playbackMode;
                    Radio131364.this.syncPlaylistWithService(Radio131364.this.playlist);
                    Radio131364.this.refreshPlaylistView();
                    Radio131364.this.savePlaylist();
                    if (shareWithService) {
                        Radio131364.this.audioService.setPlaylist(Radio131364.this.playlist);
                        Radio131364.this.audioService.playerType = 3;
                    }
                    Radio131364.this.updatePlaybackUi();
                    if (Radio131364.this.audioService != null && Radio131364.this.isPlaylistActive() && Radio131364.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio131364.this.startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio131364.this.startPlaylistExpand();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shareWithService = false;
                if (Radio131364.this.audioService != null && (Radio131364.this.audioService.getPlaylist() == null || Radio131364.this.audioService.getPlaylist().isSamePlaylist(Radio131364.this.playlist))) {
                    shareWithService = true;
                }
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode2 = Radio131364.this.getPlaybackMode();
                final Playlist expanded = Radio131364_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    Radio131364.this.playlist = expanded;
                    Radio131364.this.playlist.repeatMode = off2;
                    Radio131364.this.playlist.shuffleMode = playbackMode2;
                    Radio131364.this.syncPlaylistWithService(Radio131364.this.playlist);
                    Radio131364.this.refreshPlaylistView();
                    if (shareWithService) {
                        Radio131364.this.audioService.setPlaylist(Radio131364.this.playlist);
                        Radio131364.this.audioService.playerType = 3;
                    }
                }
                // The spinner hides even when no expanded playlist was available.
                Radio131364.this.hideRefreshing();
            }
            else if (!"net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app515450.Radio131364.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant; save
                    // and load errors change nothing here.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio131364.this.hideRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Back reference that cacheConnection sets before execute; the task reads the playlist and
         * both services through it on its worker thread.
         */
        Radio131364 activity;
        
        /**
         * Walks the playlist, corrects cache records, and returns whether anything changed. With
         * the player bound, it also derives a play state for each item; without the player, only
         * pinned and downloaded records are checked. Cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both network checks are read once per run, so a change partway through the walk
                // takes effect on the next run.
                final boolean storageAvailable = NetworkState.isCacheAllowed();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                AudioService player = this.activity.audioService;
                if (player != null) {
                    // When the service plays another playlist, AudioItem.empty() is the current
                    // item and isActive is false, so every PLAYING or STREAMING record is marked
                    // STOPPED below.
                    final boolean isActive = playlist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem;
                    if (isActive) {
                        currentItem = player.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Pinned records stay pinned only while caching is allowed and the
                                // file exists; otherwise they are unpinned.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // skipping live streams and items that are not downloadable.
                                // Records still PLAYING or STREAMING for any item other than the
                                // one now playing become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing gets STREAMING, PLAYING or PAUSED from the
                            // player. A player that is neither playing nor paused leaves its
                            // record unchanged.
                            if (isActive && isCurrent) {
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
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread and redraws the list only for an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
