/*
 * Shows one radio playlist screen. It builds or loads the playlist, lists it in a RecyclerView,
 * and drives playback by sending intents to a bound AudioService, while a second bound
 * AudioCacheService tracks downloads. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, time text, buttons and list.
 * PlaylistManagerReceiver swaps in playlists that Radio131336_PlaylistManager has loaded or
 * expanded. Both services are bound and the receivers registered in onStart, then released in
 * onStop, so service calls first check audioService or audioCacheService for null.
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
 * Serves as click listener for the control buttons and as the playlist adapter's item and
 * context-menu listener. A tap on a row arrives in onItemClick and a long press in
 * onCreateItemContextMenu; both use the row position as the playlist index.
 */
public class Radio131336
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean ready = true;
    /**
     * Held in one static instance shared by every instance of this activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not yet set. onCreate fills it from AppLabels.getLabelId, and the share handlers
     * pass it to AppLabels.getLabel to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" so a recreated activity shows it again, and it is compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so the next lookup fetches the view again and
     * updateNowPlayingUi rewrites the title.
     */
    private TextView timeCurrentView, trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * starts the refresh progress as soon as the menu item is available. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. When false, onCreateOptionsMenu removes it and sets
     * refreshMenuItem to null.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Playlist.isExpandable resources and goes through
     * Radio131336_PlaylistManager. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
     * is consumed once, in onServiceConnected or refreshPlaylistView, and takes priority over
     * autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Holds a menu group constant (RINGTONE_GROUP, NOTIFICATION_GROUP or ALARM_GROUP), not a
     * RingtoneManager type, while the write-settings or storage permission flow is pending. -1
     * means nothing is pending. The same group value is used as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The screen's own playlist. After onServiceConnected finds the same playlist in the service,
     * this field points to the service's object, so the current index and playback state are
     * shared.
     */
    private Playlist playlist;

    /*
    ** Web and app service communication
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Together with pendingTrackInfoItem, this tracks a track-info fetch. The item is saved as
     * "GettingTrackInfo" so that a recreated activity starts the fetch again when dialog 3 is
     * prepared. The task is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and an equal uri skips the metadata
     * fetch. It is saved and restored under the "LastBad7Html" key, which must be spelled the same
     * in both places. Being volatile, a write from any thread is seen by reads on the UI thread.
     */
    volatile String lastBadHtml;

    /*
    ** Track info display
     */
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is on screen. The dialog's OK and cancel handlers
     * clear it. onSaveInstanceState stores it, and onCreate also uses it to pass a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog applies it after layout. showTrackInfo resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings fill the sections of dialog 2. onPrepareDialog hides a section's
     * heading, line and text when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /*
    ** Service vars
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private StatusTask cacheLoader;
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the visible text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /*
    ** Colors and style
    */
    private int textColor = 0xdfffffff;
    private int tintedColor = 0xdfffffff;

    /**
     * Dark vibrant color from the toolbar swatch, used as the background of the controls layout.
     */
    private int swatchColor;

    /*
    ** Service connection
     */
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only when the connection arrives. bindRequested becomes true as
     * soon as bindService is called. Checking both keeps onStart from binding twice, and lets
     * onStop unbind a bind whose connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * These flags start false, so the ringtone, notification and alarm entries are never added to
     * the context menu. Their handlers in onContextItemSelected also check the same flags.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Visibility that the next blink tick applies to the time text. Each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables (showTrackInfo, error toasts)
     * run on that thread's looper after the current work ends.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService when binding succeeds, then reconciles playlists and performs any
     * pending auto-play. Playback commands are only sent once audioService is non-null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The result can be
            // null, and the later checks allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service already paused on this playlist makes the time text blink, the same as a
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Playlist hand-off. A service with no playlist, or an empty one, adopts ours. A
            // service holding the same playlist (isSamePlaylist) keeps its object, and the screen
            // and adapter switch to it. A service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack wins over autoPlayFirst. Both are cleared after use, so a later
                // reconnection does not start playback again.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, sets the cache's current file and preload file, then starts CacheSyncTask to
     * reconcile cached-file states with the playlist. onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131336_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio131336.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share and now-playing text. Title first, then any of artist, album and year in
     * parentheses separated by ", ", then the uri for remote items. Example: title "A", artist
     * "B", no album, year "1999" gives "A (B, 1999)". An item without a title uses its uri alone.
     * A null item gives "". The text is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (showArtist || showAlbum || showYear) {
                    nowPlaying += " (";
                    if (showArtist) {
                        nowPlaying += artist;
                        if (showAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (showYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (showAlbum) {
                        nowPlaying += album;
                        if (showYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (showYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only items that report isRemote get the uri appended, with a single space after
                // any text already built.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts SetRingtoneService for the track at trackIndex. type must be a RingtoneManager
     * constant, because getTypeLabel throws for any other value. Checks run in order and each
     * failure shows a toast and returns: storage not mounted, no playlist, invalid index, live
     * stream, and a ringtone on a device whose phone type is none.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeLabel = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String typeLabel = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_live_stream, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on any device. Only the ringtone type needs
        // hasTelephony to be true.
        if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The service gets the item, the playlist's folder and the type. Any outcome arrives as a
        // SetRingtoneService broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state still
     * holds the latest title.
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

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be
     * separate objects. It then persists the mode's name under "PLAYLIST_MODE" with a synchronous
     * commit. The toast shows only for non-empty text, so menu calls pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist =  (audioService == null ? null : audioService.getPlaylist());
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service's mode is changed through audioService.setRepeatMode rather than by writing to
     * its playlist. The name is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Does nothing unless the service plays this screen's playlist. The title is refreshed only
     * when trackTitleView is null, as it is after onStop or playTrack. A position of -1 shows
     * "0:00". While playing, progressUpdater is removed and posted again for one second later, so
     * repeated calls leave a single pending update.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick shows or hides the time text and flips titleBlinkVisible. It is started for the
     * Paused state. It is stopped for Preparing, Playing, Stopped and in onStop, and each time the
     * view is forced visible again so it is never left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The play and pause buttons swap visibility. playing is forced false when the service plays
     * another playlist, so this screen then shows play.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylist();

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

    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Copies the service position to the seek bar and time text. While the service is playing, it
     * posts itself again after 1000 ms, so updates stop on their own once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The current index is set on the playlist before the service receives it, so the service sees
     * the chosen track. The item comes from the adapter. With no item or no service, only the
     * index moves. The play intent carries TRACK_INDEX. If the service is not yet bound, a bind is
     * also started so the connection callback updates the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes updateNowPlayingUi fetch it again and rewrite the
            // title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * 50 is the request code used by showWriteSettingsDialog when it opens the system
     * write-settings screen. Whatever the resultCode, the grant is checked again. If granted and a
     * request is pending, the flow continues to the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are sent to the service as
     * action intents. Prev and next go to the service only when it plays this playlist. Otherwise
     * they move this playlist's own current index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio131336.this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio131336.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio131336.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Radio131336.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio131336.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. The current mode comes from getPlaylistMode, not
                // from the saved preference.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist,
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "radio_event": "Radio" is lower-cased to "radio" and then "_event" is appended.
     */
    private static String getEventName() {
        String className = "Radio";
        String action = className.toLowerCase();
        action = action + "_event";
        return action;
    }

    /**
     * Each entry uses the row position as its item id and a group constant as its group id.
     * onContextItemSelected decodes both. The track-info entry is added only when the item exists.
     * An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * RINGTONE_GROUP, NOTIFICATION_GROUP and ALARM_GROUP also serve as pendingRingtoneType values
     * and as permission request codes in onRequestPermissionsResult, so their values must stay
     * distinct from other request codes in use. onContextItemSelected handles groups 11 to 19,
     * although the menu builder here adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PREFETCH_GROUP = 11;
    private static final int STREAM_GROUP = 12;
    private static final int REMOVE_CACHE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_ITEM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int ERASE_HISTORY_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * The menu item id holds the track index, and an id of -1 goes to the superclass. A case that
     * breaks out reaches the final return of true, so the event counts as handled even when
     * nothing was done. Only the default case and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Only the item is stored here. Showing dialog 3 runs onPrepareDialog,
                        // which picks and starts the right fetch task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Without permission to write system settings, the settings dialog is shown first, and
            // onActivityResult later resumes the flow. With it, the flow goes straight to the
            // storage permission check. The notification and alarm cases follow the same pattern.
            case RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_GROUP, trackIndex);
                    } else {
                        showWriteSettingsDialog(RINGTONE_GROUP, trackIndex);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_GROUP, trackIndex);
                    } else {
                        showWriteSettingsDialog(NOTIFICATION_GROUP, trackIndex);
                    }
                    return true;
                }
                break;

            case ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_GROUP, trackIndex);
                    } else {
                        showWriteSettingsDialog(ALARM_GROUP, trackIndex);
                    }
                    return true;
                }
                break;

            // Sends plain text through ACTION_SEND. If the track text is empty, the app label
            // inside listening_to is sent instead.
            case SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    } else {
                        break;
                    }
                }
                break;

            // Downloads the track and plays it afterwards. A play intent with TRACK_INDEX, player
            // type, playlist id, manager prefix, title and a playlist-load intent is wrapped in a
            // PendingIntent and given to the cache service. Each PendingIntent gets a fresh
            // IdGenerator request code, so an earlier pending play for another track is not
            // matched and replaced.
            case PREFETCH_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131336_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131336_PlaylistManager.createLoadIntent(this, "Radio131336_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Start playing after downloading
                        if (playIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service, which does not need the binding.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Downloads only, without playback: AUTOPLAY is false and no play intent is attached.
            // Live streams and non-downloadable items fall through.
            case STREAM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Needs the bound cache service, since no intent fallback exists for cancelling.
            case REMOVE_CACHE_GROUP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case PLAY_GROUP:
            case PLAY_ITEM_GROUP:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the row is the service's current track in the same
            // playlist. Otherwise the case breaks and the item still counts as handled.
            case PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Radio131336.this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            case STOP_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Radio131336.this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            // Resets the saved playback progress of the track to 0. If the track is currently
            // playing, playback is stopped first. Requires a connected AudioService even when only
            // the cache service is used. The list is redrawn only when progress was actually
            // reset.
            case ERASE_HISTORY_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request as pending, then takes one of three paths. If storage access is granted,
     * setRingtone runs now and the pending values are cleared. If the platform asks for a
     * rationale, a dialog explains the request, and OK asks with pendingRingtoneType as the
     * request code. Otherwise permission is requested straight away. Answers arrive in
     * onRequestPermissionsResult.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {

        /*
        ** Check for permission.
         */
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131336.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the group constant to the RingtoneManager type. Any other group sets nothing
            // but still clears the pending values.
            switch (ringtoneType) {
                case RINGTONE_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets up the screen and starts playlist loading. If the manager is already loading or
     * expanding, its broadcast delivers the playlist later. An expandable playlist is loaded from
     * its saved JSON. Otherwise the playlist is built from resource arrays at once. Saved state is
     * read before the load age is chosen, because a restored track-info dialog changes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int appName = R.string.Radio131336_activity_title;
        setToolbarTitle(appName);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is swapped into the stub. NO_ID keeps the inflated layout's own
            // root id instead of replacing it with a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*
        ** Attach listeners to play, pause and stop buttons.
         */
        if (playButton == null) {
            // The fields are null on a fresh create. These lookups also fill the cache that
            // updatePlayButtons uses later.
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

        // Only the first create fills the value, since -1 marks it as unset.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Unlike the field, this local is also true when a fetch was pending ("GettingTrackInfo"
        // restored). That case then passes a load age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        boolean expanding = Radio131336_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131336_track_types, R.array.Radio131336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old
                long maxAge = 1000 * 60 * 60 * 24;
                // 1000*60*60*24 is 86,400,000 ms. When the info dialog was showing or being
                // fetched, 0 is passed instead.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays, with automatic expansion, the current shuffle mode, repeat off and the
                // class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131336/radio_playlist_515450_260045_131336";

                Playlist.ExpandMode source = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio131336_track_files,
                        R.array.Radio131336_track_titles,
                        R.array.Radio131336_track_descriptions,
                        R.array.Radio131336_track_types);
                resourceExpander.expandMode = source;
                resourceExpander.shuffleMode = mode;
                resourceExpander.repeatMode = repeatMode;
                resourceExpander.id = getClass().getName();

                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are only
            // computed on a fresh start. While the manager is expanding, the refresh progress is
            // shown; if the menu does not exist yet, it starts later.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131336_track_types, R.array.Radio131336_track_files);
            }
            if (Radio131336_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded at creation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Asks the manager service to read the playlist JSON if it is no older than maxAge
     * milliseconds. The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.action.LOAD", null, this, Radio131336_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131336_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Dialog 2 shows track details from an inflated view kept in trackInfoView; its OK and cancel
     * clear showingTrackInfo so the dialog is not restored. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it cancels the fetch and removes the dialog, so the next showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory2 = LayoutInflater.from(this);
                trackInfoView = factory2.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio131336.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio131336.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio131336.this.removeDialog(3);
                        }
                    }
                });
                break;

            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Cancelling the fetch here keeps a late result from posting into a destroyed activity. The
     * service reference is dropped, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The share action is pinned to the toolbar with an icon, or removed when disabled. The
     * refresh item is kept only when needRefreshAction is set. If a refresh was requested before
     * the menu existed, the progress view starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * isNew false means this screen did not handle the item, and the superclass decides. Refresh
     * first saves the list position, then asks the manager to expand the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isNew = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // The share text comes from the service's now-playing text, unless that is the
                // no_track string, with the uri added for a remote item. Without a service track,
                // the playlist's current item is used. Empty text falls back to the app label.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio131336.this, audioService.getClass()));
                break;

            // Shuffle and repeat choices from the menu set the mode without a toast. The repeat
            // choices need a playlist and otherwise go to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isNew = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isNew = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isNew = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isNew = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isNew = false;
                }
                break;

            default:
                isNew = false;
        }
        if (!isNew) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override 
	protected void onPause() {
        super.onPause();

        // Saves the first visible row and playback info, so refreshPlaylistView can scroll back
        // after a reload.
        saveListState();

        retainingInstance = false;
	}

    /**
     * Dialog 2: writes each saved trackInfo string into its section. An empty or null value hides
     * that section's heading, line and text together; for example, an empty year with a non-empty
     * album shows only the album block. Dialog 3: starts the fetch for pendingTrackInfoItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the track_has_no_title string rather than a blank
                        // line.
                        if (title != null && title.length() > 0) {
                            titleText.setText(title);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the description text has been
                            // laid out and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Chooses a fetcher by item kind. A live stream uses MetadataTask with its uri,
                // unless isNewHtml rejects the uri, in which case empty info is shown at once. An
                // asset uses AssetInfoTask. Any other item uses StreamInfoTask. Each task result
                // goes to a listener bound to this activity and the item.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask.ResultListener listener = new Radio131336MetadataResultListener(this, audioItem);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback listener = new Radio131336TrackInfoLoadedCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset names are joined with the playlist folder: folder "f" and
                                // uri "a.mp3" open "f/a.mp3". A null or empty folder leaves the
                                // uri alone.
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor assetDescriptor =  assetManager.openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable is posted that reports unknown track info for the item.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowUnknownTrackInfo(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, for example after a restore without an item, the wait
                    // dialog is dismissed on the next loop, with a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * A null uri never counts as new. A uri equal to lastBadHtml does not count as new either.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !(html.equals(lastBadHtml)));
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler. There it dismisses
     * the progress dialog, fills the trackInfo strings and shows dialog 2. Metadata is used only
     * when trackInfo is not the TrackInfo2.empty() instance, compared by identity. A song title is
     * added to the item title after two line separators.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String description;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

                        // Five lines joined by the system line separator: online or offline status
                        // (any non-zero status counts as online), current and unique listeners,
                        // peak, maximum, and bitrate.
                        description = "" +
                                getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Artist, album and year are cleared, so their sections are hidden. The
                    // metadata block goes to the trackInfoShoutcast section and the item's own
                    // description to the description section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Remembers the request, then explains the need for the write-settings grant. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the flow
     * from there. Cancel or back clears the pending request.
     */
    private void showWriteSettingsDialog(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app515450"));
                        Radio131336.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The request codes are the group constants passed by handleStoragePermission. A grant applies
     * setRingtone with pendingTrackIndex. The pending values are cleared after every outcome,
     * including a denial and requests handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_GROUP:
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
     * Returns the label for a RingtoneManager type. Any other value throws
     * IllegalArgumentException, which is why setRingtone receives only the three mapped types.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status rebuilds by
        // expanding again. A SAVED status reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio131336_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to a day old
                long maxAge = 1000 * 60 * 60 * 24;
                // Same one-day limit (86,400,000 ms) as in onCreate.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being handed over, for example on rotation. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * taken from the live dialog view only while the info dialog is showing; otherwise it is not
     * stored and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        if (showingTrackInfo) {
            outState.putBoolean("ShowingTrackInfo", true);
        } else {
            outState.putBoolean("ShowingTrackInfo", false);
        }
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
     * carries a PlaybackState name that valueOf parses, so an unknown name would throw. After any
     * state change the list is redrawn so row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
                return;

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows the new title. It
                    // also shows pause, because updatePlayButtons is called with true.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears progress and the title. A title that already shows the
                    // no_track string is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the progress as it is and starts the time text blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, any other
                // text is blanked unless the no_track string is already showing, which matches the
                // Stopped handling above.
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() ==0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Errors replace the title text. A null message leaves the title alone.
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
        }
    }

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
     * Applies playlists produced by the manager service. LOADED and EXPANDED read the result from
     * Radio131336_PlaylistManager.getPlaylist. They then force repeat off and keep the current
     * shuffle mode, reconcile with the service and redraw the list. NOT_LOADED falls back to
     * expansion. An ERROR only matters for expansion, where it stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous one. A service with no playlist also counts.
                boolean serviceOwnsPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist inherits the old playlist's
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131336_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again at once. The expanded case skips this,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Quick load failed. Expand instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceOwnsPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131336_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf. Saving and loading
                // errors are ignored here.
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track into a new playlist object and then gives it to the
     * service. A service playlist that neither matches this.playlist nor counts as the same
     * playlist makes the method return, leaving the service untouched. The copied index is used
     * only when it is valid for the new list. The service's playback state is copied too.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Set track index on new playlist from old playlist.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. No current item gives -1, which setCurrentIndex then
                    // skips.
                    if ((currentTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try getting index from the item
                            currentTrackIndex = playlist.indexOf(audioItem);
                            // Get index by file name
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }

            // Update service's playlist
            audioService.setPlaylist(playlist);
            // Reached also when the service had no playlist, so the new list is set on it anyway.
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache
     * path derived from it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Binds both services and registers the three local receivers. bindRequested and the null
     * receiver checks keep repeated onStart calls from binding or registering twice. cacheBound
     * takes bindService's return value, which means the bind was accepted; the connection itself
     * arrives later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and a player type of 3 match the value that playback intents
            // elsewhere send in their PLAYER_TYPE extra.
            Intent svcIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            // Binding starts the service when needed.
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this does nothing. onServiceConnected calls it
        // again.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers, drops
     * cached views, and stops the blinking and progress callbacks with the time text left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131336_PlaylistManager.isSavingOrExpanding(this)) {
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

        // Unbinding when only bindRequested is set still releases a bind whose connection has not
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without a menu item,
     * startProgressWhenActionReady stays set so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Stores the first fully visible row, with -1 (none) stored as 0, in this activity's private
     * preferences. That file is separate from getPrefs. The playback state name and current index
     * are stored too when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = Radio131336.this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        prefsEditor.putString("playerState", playerState);
                        int currentTrackIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrackIndex);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * -1 means the swatch had no dark vibrant color, so the controls background is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int backgroundColor) {
        if (darkVibrantColor != -1) {
            swatchColor = darkVibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(backgroundColor);
    }

    /**
     * With -1, the text color comes from the toolbar theme; if no theme is set, textColor keeps
     * its previous value. Any other value becomes the text color directly. The play, pause and
     * stop icons are tinted with it, and the title and time text use it too.
     */
    private void applyToolbarTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = backgroundColor;
            }
        } else {
            textColor = backgroundColor;
        }

        tintedColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView ppImageView = (ImageView) findViewById(R.id.play);
        if (ppImageView != null) {
            ppImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pImageView = (ImageView) findViewById(R.id.pause);
        if (pImageView != null) {
            pImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores a playlist skeleton (path, modes, id) in the manager's static slot, then sends EXPAND
     * with the four resource array ids and the file name, asking for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131336_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131336/radio_playlist_515450_260045_131336";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131336_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131336_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131336_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131336_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131336_track_types);

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131336_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Takes the mode from the screen's playlist, then from the service, then defaults to
     * SEQUENTIAL. The "PLAYLIST_MODE" preference written by setShuffleMode is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Shared preference file that setShuffleMode and setRepeatMode write the modes to.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then scrolls to the row saved
     * by saveListState. Auto-play runs only with a connected service. Since && binds tighter than
     * ||, playback starts when the service is stopped, or paused on another playlist.
     * autoPlayTrack is cleared even when playback did not start. With no service, both requests
     * wait for onServiceConnected.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131336));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = Radio131336.this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !serviceOwnsPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !serviceOwnsPlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The manager takes the playlist from its static slot, so setPlaylist must run before the SAVE
     * intent is handled. The result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131336.PlaylistManager.action.SAVE", null, this, Radio131336_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131336_playlist.json");
        Radio131336_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the shared helper reports "material" reachable from this activity.
        if (activityHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131336_activity_title);
    }

    /**
     * An empty override, so nothing from the superclass runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The main layout holds the music_controls stub, the recycler and the ad container looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache service's per-track states in line with the files on
     * disk and with the player. It reads the activity's fields directly on a worker thread. Tracks
     * the cache does not know are skipped. Cancellation ends the loop early. The result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131336 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Whether caching and downloading are allowed right now, read once for the whole
                // pass.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean isCurrent = playlist.isSamePlaylist(player.getPlaylist());
                    // The playing item is only looked for when the player holds this playlist.
                    // Otherwise AudioItem.empty() is used, so no row counts as playing.
                    AudioItem currentItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(currentItem);
                            // A pinned entry whose file is gone, or caching is not allowed, gets
                            // unpinned. An unpinned DOWNLOADED entry gets pinned if its file
                            // exists, or else is reset to NONE.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading if downloads are allowed and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is no longer the player's item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped player leaves it as it
                            // is.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded checks run, and no playback
                    // state is changed.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
