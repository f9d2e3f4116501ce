/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloads and pinned files per track. The playlist is either
 * built straight from resource arrays or loaded and expanded by the Radio172367_PlaylistManager
 * service, which hands the result back through a static slot plus a local broadcast that
 * PlaylistManagerReceiver applies. The `playlist` field and `audioService` are the shared state:
 * most methods first check that the service is playing this same playlist (isPlayingPlaylist)
 * before touching the playback UI. onStart binds both services and registers the three receivers,
 * and onStop undoes all of it, so the UI only gets updates between those calls. The screen also
 * shows a track-info dialog filled by background fetch tasks, sets tones through
 * SetRingtoneService after permission checks, and shares the now-playing text.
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
 * One onClick handles every playback control id it recognises, and the two PlaylistAdapter
 * callbacks let list rows start playback and build their context menus, with the menu group id
 * choosing the action and the item id carrying the row position.
 */
public class Radio172367 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean restoreAllowed = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * use here.
     */
    private static ActivityHelper sParentChecker = new ActivityHelper();
    /**
     * Holds the toolbar swatch colour from onToolbarSwatchReady and paints the playback controls'
     * background with it.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title, kept even when the view is missing so it survives
     * recreation through the "StatusText" key; the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can outlive the
     * binding; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart as soon as the bind is requested, before the connection arrives, so a
     * second onStart does not bind twice; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop; it reads this activity's
     * fields from its background thread.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). onPrepareDialog renders them and
     * onSaveInstanceState and onCreate carry them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) shows, saved as
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Only compared in isHtmlChanged and carried through instance state under "LastBad7Html";
     * volatile so a read on one thread sees the latest write from another.
     */
    volatile String lastHtml;
    /**
     * Whether the resource arrays describe a playlist that needs expanding by the playlist
     * manager; when true the playlist is loaded from and saved to its JSON file instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; consumed by
     * playerConnection or updatePlaylistView, whichever finds both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh started before the menu existed, so onCreateOptionsMenu can show the
     * progress view later.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private StatusTask serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is filled from AppLabels.getLabelId in onCreate, then passed to
     * AppLabels.getLabel for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Pending tone request: the request code (1, 2 or 3) and the playlist position it applies to,
     * both -1 when nothing is pending. They carry the request across the permission dialogs, the
     * system settings screen and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour used for the play, pause and stop icons and the title and time text;
     * applyToolbarColors replaces it from the theme or the toolbar swatch.
     */
    private int baseColor = -536870913;
    private int toolbarColorInt = -536870913;
    /**
     * serviceBound means the player connection has arrived; serviceBinding means bindService was
     * called and no unbind has happened yet. onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these starting values the row context menu offers only share, besides track info; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconShown = true;
    /**
     * Blink phase: the next blinkHelper tick shows the time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread even
     * when callers are background task callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once and then reset so it cannot replay.
     */
    private int autoPlayTrack = -1;
    /**
     * Tracks the AudioService binding and reconciles this screen's playlist with whatever the
     * service already holds when the connection arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each (re)connection. The UI is refreshed first and the time starts blinking if
        // the service is paused on this playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio172367.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio172367.this.serviceBound = true;
            Radio172367.this.updatePlaybackUi();
            if (Radio172367.this.audioService != null && Radio172367.this.isPlayingPlaylist() && Radio172367.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio172367.this.blinkHelper != null) {
                    Radio172367.this.blinkHelper.start();
                }
            }
            // A service with no playlist or an empty one gets this screen's playlist. If it
            // already holds the same playlist, this screen adopts the service's instance so the
            // current index and state stay shared. A different playlist is left in place, so
            // playback from elsewhere is not replaced just by opening this screen.
            if (Radio172367.this.playlist != null && Radio172367.this.audioService != null) {
                Playlist servicePlaylist = Radio172367.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio172367.this.audioService.setPlaylist(Radio172367.this.playlist);
                    Radio172367.this.audioService.playerType = 3;
                    Radio172367.this.audioService.setAutoPlay(false);
                } else if (Radio172367.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio172367.this.playlist = servicePlaylist;
                    Radio172367.this.audioService.playerType = 3;
                    Radio172367.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio172367.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play deferred from onCreate runs here because playTrack needs the service.
                // An explicit track wins over the generic pending flag, and both are cleared so
                // the request runs once.
                if (Radio172367.this.autoPlayTrack >= 0) {
                    Radio172367.this.playTrack(Radio172367.this.autoPlayTrack);
                    Radio172367.this.autoPlayTrack = -1;
                    Radio172367.this.autoPlayPending = false;
                } else if (Radio172367.this.autoPlayPending) {
                    Radio172367.this.playTrack(0);
                    Radio172367.this.autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference is kept and is replaced on the next
        // connection.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio172367.this.serviceBound = false;
        }
    };
    /**
     * Tracks the cache service binding and starts the cache reconciliation task once the service
     * is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio172367.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio172367.this.cacheBound = true;
            // The cache service is told its files before CacheSyncTask starts, and the task gets
            // its activity reference before execute because doInBackground reads the playlist and
            // both services through it.
            Radio172367.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio172367.this.cacheService.preload("Radio172367_cache.dat");
            Radio172367.this.cacheTask = new CacheSyncTask();
            Radio172367.this.cacheTask.activity = Radio172367.this;
            Radio172367.this.cacheTask.execute();
        }

        // Unlike playerConnection this resets cacheBound, so the next onStart binds the cache
        // service again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio172367.this.cacheBound = false;
            Radio172367.this.serviceTask = null;
        }
    };
    /**
     * Toggles the time view between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio172367.this.currentTimeView != null) {
                TextView textView = Radio172367.this.currentTimeView;
                int i = Radio172367.this.textVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(i);
                Radio172367.this.textVisible = !Radio172367.this.textVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time (and the seek bar when one has been found) from the service
     * position, then re-posts itself every 1000 ms only while the service reports playing, so the
     * chain stops by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio172367.this.audioService != null) {
                if (Radio172367.this.seekBar != null) {
                    int progress = Radio172367.this.audioService.getPosition();
                    if (progress != -1) {
                        Radio172367.this.seekBar.setProgress(progress);
                        Radio172367.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Radio172367.this.seekBar.setProgress(progress);
                        Radio172367.this.setCurrentTime("0:00");
                    }
                    if (Radio172367.this.audioService.isPlaying()) {
                        Radio172367.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int progress2 = Radio172367.this.audioService.getPosition();
                    if (progress2 != -1) {
                        Radio172367.this.setCurrentTime(TimeFormatter.format(progress2));
                    } else {
                        Radio172367.this.setCurrentTime("0:00");
                    }
                    if (Radio172367.this.audioService.isPlaying()) {
                        Radio172367.this.currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing line from an item. With title "Song", artist "A", no album
     * and year "1999" it yields "Song (A, 1999)"; a remote item then has " " plus its uri
     * appended. Without a title the uri alone is used, and a null item gives an empty value; every
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and commas appear only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (audioItem.isRemote()) {
                    nowPlaying = title.length() > 0 ? title + " " : title;
                    nowPlaying = nowPlaying + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a tone for a list position once storage write permission is held. Without it, the
     * rationale dialog or the system request is shown and the pending fields let the answer resume
     * the action; with it, the tone is set now and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener: -1 is
                        // DialogInterface.BUTTON_POSITIVE and starts the system request, -2 is
                        // BUTTON_NEGATIVE and drops the pending request, as does any other value.
                        switch (which) {
                            case -2:
                                Radio172367.this.permissionRequestCode = -1;
                                Radio172367.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio172367.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio172367.this.permissionRequestCode);
                                return;
                            default:
                                Radio172367.this.permissionRequestCode = -1;
                                Radio172367.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio172367.this.permissionRequestCode = -1;
                        Radio172367.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same request code, which
            // maps it back to a tone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to tone types as 1 to 1, 2 to 2 and 3 to 4, matching
        // getRingtoneTypeName; any other code does nothing but still clears the pending state.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds (86400000 is 24 hours). The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent svc = new Intent("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.LOAD", null, this, Radio172367_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172367_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by the which value;
     * the cancel listener covers dismissal by back press or touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the fetch callbacks with the fetched details. The pending fields are cleared at
     * once so a recreation does not refetch, and the UI work is posted to the main-thread handler
     * because the caller may not be on it.
     */
    void showTrackInfo(AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    // The progress dialog is removed before the info dialog is shown;
                    // onPrepareDialog(2) then renders the fields set here.
                    Radio172367.this.removeDialog(3);
                    // TrackInfo2.empty() is a marker compared by identity. Either it or null means
                    // no stream statistics, so only the item's title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song goes under the item title after a blank
                            // line, e.g. "Station", blank line, "Now Song".
                            Radio172367.this.trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            Radio172367.this.trackInfoTitle = audioItem.title;
                        }
                        // Status 0 selects the offline string and any other value the online
                        // string; the listener counts and bitrate follow, one per line.
                        shoutcastText = new StringBuilder().append(Radio172367.this.getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSep).append(Radio172367.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep).append(Radio172367.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSep).append(Radio172367.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSep).append(Radio172367.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        Radio172367.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Radio172367.this.trackInfoShoutcast = shoutcastText;
                    // Only title, stream statistics and description are filled for this dialog, so
                    // the artist, album and year sections are hidden by onPrepareDialog.
                    Radio172367.this.trackInfoArtist = "";
                    Radio172367.this.trackInfoAlbum = "";
                    Radio172367.this.trackInfoYear = "";
                    Radio172367.this.trackInfoDescription = audioItem.description;
                    Radio172367.this.trackInfoScrollY = 0;
                    Radio172367.this.showingTrackInfo = true;
                    Radio172367.this.showDialog(2);
                    Radio172367.this.isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, and persists its enum name under "PLAYLIST_MODE". The menu passes a null
     * message, so only the shuffle indicator shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same flow as setShuffleMode, with the service told through setRepeatMode and the name stored
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * True only for a non-null value that differs from lastHtml; null always gives false.
     * onPrepareDialog uses it to decide whether to start a metadata fetch for a live stream.
     */
    private boolean isHtmlChanged(String html) {
        return (html == null || html.equals(this.lastHtml)) ? false : true;
    }

    // True when the cache service knows the file and it still exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service holds a different playlist it is left alone. Otherwise the current
     * index is carried over, preferring the old index when its item is still the service's current
     * item, else searching the new list for the current item by identity, then by uri. The
     * playback state is copied last, so the new instance reflects what the service is doing.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist existingPlaylist = this.audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the old list has index 4 but the service plays an item whose uri
                    // sits at 6 in the new list, so the new list's current index becomes 6; an
                    // index not found (-1) is not applied.
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached also when the service has no playlist, in which case the loaded one is
            // handed over as is.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when the service is playing this screen's playlist. In every
        // other case the play button shows instead.
        boolean visible = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        this.pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A single Toast is created lazily and reused, so each message replaces the text of the same
     * toast object. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Explains the need for the write-settings permission; the positive button opens the system
     * screen for this package with request code 50, and onActivityResult resumes the pending tone
     * request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio172367.this.permissionRequestCode = -1;
                        Radio172367.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        Radio172367.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio172367.this.permissionRequestCode = -1;
                        Radio172367.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio172367.this.permissionRequestCode = -1;
                Radio172367.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The view is looked up lazily because onStop drops some cached views and the controls come
     * from a ViewStub inflated in onCreate.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * A swatch of -1 means no toolbar colour is known yet, so the text colour of the toolbar theme
     * is used; if that theme attribute is missing, baseColor keeps its previous value.
     * toolbarColorInt is then tinted from baseColor through the same theme, and baseColor is
     * applied to the icons and text of the controls.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.baseColor = swatchColor;
            }
        } else {
            this.baseColor = swatchColor;
        }
        this.toolbarColorInt = this.baseColor;
        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.toolbarColorInt = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.baseColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.baseColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.baseColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for type 1 a phone radio. Each failure shows a long toast naming the tone type. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records statusText before touching the view so the text survives even when the view is not
     * found yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist selection first so the service starts at the same index. Nothing else
     * happens when the adapter has no item there or the service is not connected. trackTitleView
     * is dropped so updatePlaybackUi reloads the title, since it only sets the title when that
     * reference is null; if unbound, the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        boolean valid = item != null;
        if (valid) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                svc.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                startService(svc);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(svc, this.playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     * setRingtone only receives types from the 1, 2, 3 to 1, 2, 4 mappings.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty template playlist (path, modes, id = this class name) through the
     * manager's static slot, then asks the service to expand it from the four resource arrays and
     * save it to the JSON file. Completion arrives as PLAYLIST_EXPANDED, which hides the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172367_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio172367/radio_playlist_515450_260045_172367";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio172367_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172367_track_files);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172367_track_titles);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172367_track_descriptions);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172367_track_types);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172367_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the row
     * saved under "listIndex". Auto-play only runs when the service is stopped, or paused on
     * another playlist, so playback of this list is never restarted. With no service yet, the
     * requests stay pending for playerConnection.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio172367));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int lastListIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastListIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                // The explicit track request is cleared even when playback was not started, so it
                // is not retried on a later update.
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                boolean sameList2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList2)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared, private preferences for the audio modes, separate from the per-activity preferences
     * used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: this screen's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playback state name and current index when a playlist exists. updatePlaylistView reads
     * "listIndex" back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the service holds
     * the same playlist; false in every other case.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; phone type 0 (PHONE_TYPE_NONE)
     * means no phone radio, which blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != 0;
    }

    /**
     * The menu can be created after this is called, so without the item the request is stored in
     * refreshInProgress and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is only fetched when the view
     * reference was reset. Callbacks are removed before re-posting the updater, so repeated calls
     * keep a single one-second chain.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                String text = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                setCurrentTime(text);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            setPlayPauseVisible(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist must be published to the manager's static slot before the SAVE intent starts,
     * because the service saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.action.SAVE", null, this, Radio172367_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio172367_playlist.json");
        Radio172367_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svc);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected decodes. Track info (group 6) is offered only when the row has an
     * item; ringtone (1), notification (2), alarm (3) and share (4) depend on the allowed flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172367_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the grant was given and a
     * request is pending, it resumes through setRingtoneWithPermission, which may still ask for
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    setRingtoneWithPermission(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts at its current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the local selection and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View item) {
        if (item != null) {
            int id = item.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    svc.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    svc.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent svc2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(svc2);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent svc3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svc3);
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent svc4 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(svc4);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent svc5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(svc5);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; -1 and unknown groups fall back
     * to the superclass. Cache actions use the bound cache service when present and otherwise send
     * an intent to AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog(3) starts
        // the fetch matching the item's type.
        if (group == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 need write-settings access first and then storage permission; each step
        // records the pending request so it can resume after the system answers.
        switch (group) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // The share text is built for the chosen row, not for the playing
                            // track; the app label text is the fallback.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.accentColor)});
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
                    }
                }
                break;
            // Download, then play: the cache service gets a PendingIntent that starts AudioService
            // on this row, carrying the playlist id, the manager prefix, the title and a second
            // PendingIntent that reloads the playlist JSON. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(position);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so an
                        // earlier PendingIntent with an equal Intent is not reused in its place.
                        int requestId = IdGenerator.next();
                        Playlist tracks2 = this.playlist;
                        String title = item3.title;
                        Intent play = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (tracks2 != null) {
                            play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", tracks2.id);
                        }
                        play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio172367_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent load = Radio172367_PlaylistManager.createLoadIntent(this, "Radio172367_playlist.json");
                        play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, play, 0);
                        // Without a play intent the download is not started and a toast reports
                        // the failure.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(item3.uri, false, true, playIntent);
                        } else {
                            Intent download = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item3.uri);
                            download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playIntent);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, without playing afterwards; same type checks as group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(position);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item4.uri);
                        } else {
                            Intent download2 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item4.uri);
                            download2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(download2);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item5 = this.playlist.getItem(position);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) are sent only when the row is the service's current track
            // in this same playlist, so a menu on another row cannot affect playback.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean send = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (send) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent svc = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean send2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (send2) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent svc2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(svc2);
                    }
                }
                break;
            // Resets the saved progress of the row to 0; for the current track playback is stopped
            // first. The list is redrawn only when a reset happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    boolean send3 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (send3) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(position);
                    if (item6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item6.uri);
                        } else {
                            Intent download3 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            download3.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item6.uri);
                            startService(download3);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * recycler exists before any path calls updatePlaylistView. The playlist then comes from one
     * of three paths: waiting for a load or expansion already running in the manager, loading the
     * saved JSON for expandable playlists, or building it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio172367_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain this recycler, since it is used without a null check here and in
        // later list updates.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppLabels.getLabelId(this);
        }
        // A restored info dialog or an unfinished fetch makes the playlist load pass 0 as the
        // maximum age instead of 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy its broadcast will deliver the playlist, so nothing is loaded
        // here; on a fresh start the expandable flags are computed, and the refresh progress is
        // shown only for an expansion.
        if (Radio172367_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio172367_track_types, R.array.Radio172367_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Radio172367_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio172367_track_types, R.array.Radio172367_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio172367/radio_playlist_515450_260045_172367";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Radio172367_track_files, R.array.Radio172367_track_titles, R.array.Radio172367_track_descriptions, R.array.Radio172367_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                this.playlist = expander2.build();
                updatePlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Theme colours are applied now; onToolbarSwatchReady reapplies them once a swatch is
        // known.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Radio172367.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio172367.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio172367.this.pendingTask != null) {
                            Radio172367.this.pendingTask.cancel(true);
                            Radio172367.this.pendingTask = null;
                            Radio172367.this.pendingItem = null;
                            Radio172367.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept
     * only when refreshAvailable, and a deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareIconShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled so its callback does not show a dialog for a destroyed
     * activity.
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
     * The shuffle items return handled = false, so the superclass also sees them. Share prefers
     * the service's now-playing text unless it is empty or the no_track string, appending a remote
     * item's uri; without a track it builds text from the playlist's current item, and the app
     * label text is the last fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText2 = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText2 = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String shareText3 = this.audioService.getNowPlayingText();
                    if (shareText3 != null && shareText3.length() > 0 && !shareText3.equals(getString(R.string.no_track))) {
                        shareText2 = getString(R.string.listening_to, new Object[]{shareText3});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText2.length() > 0) {
                            shareText2 = shareText2 + " ";
                        }
                        shareText2 = shareText2 + currentItem.uri;
                    }
                }
                if (shareText2.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.accentColor)});
                } else {
                    shareText = shareText2;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent svc = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so the refreshed list can return to
            // it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each show of a dialog. For dialog 2 every section (heading, rule line, text) is
     * hidden as a unit when its field is empty. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View view3 = this.trackInfoView.findViewById(R.id.album_heading);
                View view4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View y = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (y != null) {
                        y.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (y != null) {
                        y.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is restored through post so it runs after the dialog has laid
                        // out its content.
                        final ScrollView scrollView2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            scrollView2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, Radio172367.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // Live streams use MetadataTask only when isHtmlChanged allows it and otherwise show the
        // dialog with no statistics. Other items use StreamInfoTask for remote files or
        // AssetInfoTask for bundled assets; the callbacks finish through showTrackInfo.
        if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.ResultListener callback = new TrackSelectionCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        this.pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback callback2 = new Radio172367TrackInfoCallback(this, item);
                if (!item.isAsset()) {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback2);
                    this.pendingTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                    return;
                }
                AssetInfoTask task2 = new AssetInfoTask(callback2);
                this.pendingTask = task2;
                try {
                    String fileName = item.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // The playlist folder prefixes asset paths, e.g. folder "songs" and uri
                    // "a.mp3" open "songs/a.mp3"; a null or empty folder leaves the uri as is.
                    if (folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }
                    AssetFileDescriptor fd = getAssets().openFd(fileName);
                    task2.execute(fd);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoResetTask(this, item));
                    }
                }
            } else if (this.handler != null) {
                // No pending item is left, for example after a fetch finished before recreation.
                // The progress dialog is removed through the handler, outside the prepare callback
                // that is showing it, with a toast.
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result 0 is PackageManager.PERMISSION_GRANTED; request codes map to tone types 1, 2 and 4 as
     * in setRingtoneWithPermission. The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides the refresh on return: EXPANDED
     * expands again and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio172367_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll position is read from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding uses the START action with player type 3, and serviceBinding is set first so a
     * repeated onStart does not bind twice. Receivers are registered on the local broadcast
     * manager only when absent, and updatePlaybackUi covers a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            // Binding creates the service if needed.
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. The cache
     * task is cancelled before its service is unbound, since the task reads that service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio172367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // A binding made or still pending is released. The receivers are unregistered so a stopped
        // screen gets no UI updates, and cached views are dropped to be looked up again after
        // restart.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blink is stopped and the time view made visible, so the screen does not return with
        // the time hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    /**
     * -1 means no compatible swatch colour; the controls background is painted only for a real
     * colour, while applyToolbarColors always runs.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchCompatColor, int swatchColor) {
        if (swatchCompatColor != -1) {
            this.toolbarColor = swatchCompatColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout provides the controls stub, the recycler and the ad container that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. For LOADED and EXPANDED, restartPlayer is computed
     * before this.playlist is replaced, because it compares the service's playlist with the old
     * one. NOT_LOADED falls back to expanding from resources, and ERROR hides the refresh progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartPlayer;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                restartPlayer = Radio172367.this.audioService != null && (Radio172367.this.audioService.getPlaylist() == null || Radio172367.this.audioService.getPlaylist().isSamePlaylist(Radio172367.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so the user's current
                // mode carries over to the loaded list while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = Radio172367.this.getShuffleMode();
                Playlist loadedPlaylist = Radio172367_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio172367.this.playlist = loadedPlaylist;
                    Radio172367.this.playlist.repeatMode = repeatMode;
                    Radio172367.this.playlist.shuffleMode = shuffleMode;
                    Radio172367.this.syncServicePlaylist(Radio172367.this.playlist);
                    Radio172367.this.updatePlaylistView();
                    // A loaded playlist is saved back at once; the expanded branch skips this
                    // because expandPlaylist already requested saving after expanding.
                    Radio172367.this.savePlaylist();
                    if (restartPlayer) {
                        Radio172367.this.audioService.setPlaylist(Radio172367.this.playlist);
                        Radio172367.this.audioService.playerType = 3;
                    }
                    Radio172367.this.updatePlaybackUi();
                    // A service paused on this playlist restarts the time blink after the reload.
                    if (Radio172367.this.audioService != null && Radio172367.this.isPlayingPlaylist() && Radio172367.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio172367.this.blinkHelper != null) {
                        Radio172367.this.blinkHelper.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio172367.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlayer = Radio172367.this.audioService != null && (Radio172367.this.audioService.getPlaylist() == null || Radio172367.this.audioService.getPlaylist().isSamePlaylist(Radio172367.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio172367.this.getShuffleMode();
                Playlist loadedPlaylist = Radio172367_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio172367.this.playlist = loadedPlaylist;
                    Radio172367.this.playlist.repeatMode = repeatMode;
                    Radio172367.this.playlist.shuffleMode = shuffleMode;
                    Radio172367.this.syncServicePlaylist(Radio172367.this.playlist);
                    Radio172367.this.updatePlaylistView();
                    if (restartPlayer) {
                        Radio172367.this.audioService.setPlaylist(Radio172367.this.playlist);
                        Radio172367.this.audioService.playerType = 3;
                    }
                }
                Radio172367.this.hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("net.mivorio.dev260045.app515450.Radio172367.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                Radio172367.this.hideRefreshProgress();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
                    }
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
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio172367.this.isPlayingPlaylist()) {
                // The state extra is parsed with PlaybackState.valueOf. Stopped resets the seek
                // bar, time and buttons and clears a title that is not already no_track; Preparing
                // and Playing stop the blink; Paused starts it. The list is redrawn afterwards so
                // row states follow.
                if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Stopped:
                            if (Radio172367.this.seekBar == null) {
                                Radio172367.this.seekBar = (SeekBar) Radio172367.this.findViewById(R.id.seekbar);
                            }
                            if (Radio172367.this.seekBar != null) {
                                Radio172367.this.seekBar.setProgress(0);
                            }
                            Radio172367.this.setCurrentTime("0:00");
                            Radio172367.this.setPlayPauseVisible(false);
                            if (Radio172367.this.blinkHelper != null && Radio172367.this.currentTimeView != null) {
                                Radio172367.this.blinkHelper.stop();
                                Radio172367.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio172367.this.statusText != null && !Radio172367.this.statusText.equals(Radio172367.this.getString(R.string.no_track))) {
                                Radio172367.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Preparing:
                            if (Radio172367.this.audioService != null) {
                                Radio172367.this.setTrackTitle(Radio172367.this.audioService.getNowPlayingText());
                            }
                            Radio172367.this.setPlayPauseVisible(true);
                            if (Radio172367.this.blinkHelper != null && Radio172367.this.currentTimeView != null) {
                                Radio172367.this.blinkHelper.stop();
                                Radio172367.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio172367.this.seekBar != null) {
                                Radio172367.this.seekBar.setProgress(0);
                            }
                            Radio172367.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the one-second progress chain, which stops
                            // by itself while not playing.
                            Radio172367.this.updatePlaybackUi();
                            Radio172367.this.setPlayPauseVisible(true);
                            if (Radio172367.this.blinkHelper != null && Radio172367.this.currentTimeView != null) {
                                Radio172367.this.blinkHelper.stop();
                                Radio172367.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        case Paused:
                            Radio172367.this.setPlayPauseVisible(false);
                            if (Radio172367.this.blinkHelper != null) {
                                Radio172367.this.blinkHelper.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Radio172367.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio172367.this.seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                        Radio172367.this.seekBar.setProgress(position);
                        Radio172367.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio172367.this.setCurrentTime(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0)));
                    }
                } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. When the service is stopped and a
                    // real title is still shown, the title is cleared instead, matching the
                    // Stopped state handling.
                    String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio172367.this.getString(R.string.no_track);
                    } else if (Radio172367.this.audioService != null && Radio172367.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio172367.this.statusText != null && !Radio172367.this.statusText.equals(Radio172367.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio172367.this.setTrackTitle(text);
                } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                        String messageText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                        if (messageText != null) {
                            Radio172367.this.setTrackTitle(messageText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the playlist on a background thread
     * and returns a Boolean telling whether any entry changed. onPostExecute redraws the list only
     * when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio172367 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist list = this.activity.playlist;
            if (list != null && this.activity.cacheService != null) {
                // Read once per run: network availability gates pinning, and download permission
                // gates starting queued downloads.
                boolean networkAvailable = NetworkState.isConnected();
                boolean wifiConnected = NetworkState.isDownloadAllowed();
                AudioService player = this.activity.audioService;
                if (player != null) {
                    // When the service is not on this playlist, matches is false and every
                    // current-track check below is skipped; the placeholder item only stands in
                    // for a missing current item.
                    boolean matches = list.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = matches ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when the network is down or its
                                // cached file is missing. An unpinned DOWNLOADED entry is pinned
                                // when both are fine, otherwise reset to NONE, and counts as a
                                // change either way.
                                if (cacheItem.pinned) {
                                    if (!(networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (matches && isCurrentTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    changed = false;
                    int count2 = list.size();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem item2 = list.getItem(i2);
                        if (item2 != null) {
                            String uri2 = item2.uri;
                            if (this.activity.cacheService.isTracked(uri2)) {
                                CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(uri2);
                                if (cacheItem2.pinned) {
                                    if (!(networkAvailable && this.activity.isCachedFileAvailable(cacheItem2.fileName))) {
                                        this.activity.cacheService.setPinned(uri2, false);
                                        changed = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        this.activity.cacheService.setPinned(uri2, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }
    }
}
