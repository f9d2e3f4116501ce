/*
 * Runs a radio playlist screen. The playlist is either built straight from resource arrays or
 * loaded and expanded by Radio131253_PlaylistManager, and is listed in a RecyclerView; playback is
 * driven by sending started-service intents to AudioService, while state is read through a bound
 * reference. onCreate builds the views and starts the playlist path, onStart binds AudioService
 * and AudioCacheService and registers the local broadcast receivers, and onStop reverses all of
 * it, so broadcast handlers only fire between those two calls. The playlist, audioService and
 * audioCacheService fields are shared by the click handlers, receivers, service connections and
 * CacheSyncTask. Context menu actions either act at once or wait for write-settings and storage
 * permissions, which are carried across callbacks in the pendingPermission fields.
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
 * The activity implements the click and item listeners itself, so the adapter built in
 * refreshAdapter receives this instance for row clicks and context menus, and onCreate wires the
 * play, pause and stop buttons to onClick. Playback commands go to AudioService as started-service
 * intents, while the bound reference is used to read state and to swap playlists.
 */
public class Radio131253
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean flag = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper sharedActivityState = new MivorioActivity.ActivityHelper();
    /**
     * Built with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; onPrepareDialog and startTrackInfoLoad use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and both share paths
     * pass it to AppLabels.getLabel to build fallback text when no track text is available.
     */
    int defaultArtworkRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Radio131253.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio131253.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and onCreate can put it back; the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it against the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation started when the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    /**
     * True when the playlist comes through the playlist manager service (load, expand, save)
     * rather than straight from resource arrays; saved and restored with the instance state, and
     * checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found, and
     * hideRefreshProgress clears the flag.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Placeholder colors, used until applyThemeColors resolves colors from the toolbar theme or
     * from a toolbar swatch.
     */
    private int themeColorPrimary = 0xdfffffff;
    private int themeColorAccent = 0xdfffffff;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeVisibilityToggle = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the AutoPlayTrack extra of the launching intent, -1 for none.
     * Whichever of onServiceConnected and refreshAdapter first runs with both a playlist and a
     * service consumes it and resets it to -1, so the request fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service. On connect it reconciles playlists: if the service holds a
     * playlist with the same items, this screen adopts the service's object so both see one
     * current index; if the service has no playlist or an empty one, it receives ours. Only then
     * is a pending auto-play honoured, so the play request targets the reconciled playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. The null checks below cover
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The bind is marked live before any UI sync, because playTrackAt checks this flag to
            // decide whether it must bind again.
            audioServiceBound = true;
            syncPlaybackUi();

            // Without this, a connection made while paused on this playlist would show a steady
            // time; the blink marks the paused state, as the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (seekProgressToggler != null) {
                    seekProgressToggler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Our playlist is exactly the same (has same items) as service's
                        playlist = servicePlaylist;
                        // Like the other hand-offs in this class, the service is given player type
                        // 3, and auto play is turned off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the same Playlist object, or row highlighting
                        // would follow a stale current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No usable playlist in service, so send it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent wins over the generic
                // autoPlayPending flag, which starts from track 0; both are cleared so
                // refreshAdapter does not repeat the request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Whether or not the service is bound. Required to allow
     * us to check whether or not we need to unbind the service upon stop.
     */
    private boolean audioServiceBound = false;
    /**
     * Whether or not we've already requested the service to be bound.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * Request to start playback from track 0 once both a service and a playlist are present;
     * onCreate sets it to false, and onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Switches for the ringtone, notification and alarm menu entries; onCreateItemContextMenu and
     * onContextItemSelected both test them, so an entry that is not offered is also ignored if it
     * is selected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean audioCacheBound;
    private StatusTask audioCacheConnection;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog. startTrackInfoLoad resets it to 0 for a new
     * track, onSaveInstanceState reads it from the scroll view, and onPrepareDialog applies it
     * again.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. startTrackInfoLoad fills them, and they are saved and restored
     * across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; it is kept in the instance state, so
     * onCreate treats a lookup interrupted by recreation as info being shown.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals this value skips the metadata
     * request and goes straight to empty info. It is saved under the key LastBad7Html, which
     * onCreate reads back with the same spelling.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Context menu group and item that wait for a permission before they can be handled.
     */
    private int pendingPermissionGroup = -1;
    /**
     * -1 in both fields means nothing is pending. The group selects ringtone (1), notification (2)
     * or alarm (3), and the item is the track index. Grant, denial, cancel and completion paths
     * reset both fields to -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * On connect it points the cache service at its data files and starts CacheSyncTask, which
     * needs audioCacheService to be set already. The task's activity field is assigned before
     * execute because doInBackground reads everything through it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131253_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131253.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            audioCacheBound = false;
            audioCacheConnection = null;
        }
    };

    /**
     * Blinks the current-time view. It is started while paused and stopped on Preparing, Playing
     * and Stopped and in onStop, and those places also force the view back to VISIBLE so it is not
     * left hidden mid-blink.
     */
    private BlinkTimer seekProgressToggler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(timeVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibilityToggle = !timeVisibilityToggle;
            }
        }
    });

    /**
     * Polls the position once a second. It reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop without an explicit cancel, and a position of
     * -1 shows 0:00. It posts on the seek bar when one exists, else on the time view; onStop and
     * syncPlaybackUi remove it from the time view.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the share text: the title, then a parenthesised list of whichever of artist, album
     * and year are non-empty, and for remote items a space and the URI. With title "Song", artist
     * "A", no album and year "1999", the core is "Song (A, 1999)". With no title, the URI alone is
     * used. The core always goes through the listening_to format string, even when the item is
     * null and the core is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album and year is
                // non-empty. The nested branches put ", " only between parts that are present, so
                // artist and year without album give "(A, 1999)" rather than "(A, , 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // For remote items the URI follows the title, separated by one space.
                if (item.isRemote()) {
                    String uri = item.uri;

                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += uri;
                }
            } else {
                // Without a title the URI stands alone, and an item with neither a title nor a URI
                // leaves the core empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes sure the app may write to external storage before a track is set as a ringtone,
     * notification or alarm sound. If we do not yet have permission, start the process to
     * acquire it; the result arrives in {@link #onRequestPermissionsResult(int, String[], int[])}.
     *
     * @param group The context menu group, which tells what to set.
     * @param id    The context menu item id, which is the track index.
     */
    private void setPendingPermissionAndRequest(final int group, final int id) {
        // Stored before the permission check, because the rationale dialog and
        // onRequestPermissionsResult read these fields later, after this method has returned.
        pendingPermissionGroup = group;
        pendingPermissionItem = id;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Tell user what's going on, then
                // request fires when they press button.
                String message = getString(R.string.file_save_permission_request);

                // On the rationale path the system request waits until the user presses OK in the
                // dialog.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending group, 1 to 3, which
                                // onRequestPermissionsResult switches on to choose the sound type.
                                ActivityCompat.requestPermissions(Radio131253.this, new String[]
                                                {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionGroup);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button code, drops the pending action.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request is made at once, again with the group as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]
                                {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        group);
            }
        } else {
            // Permission is already held, so the action runs now. Groups map to SetRingtoneService
            // types 1, 2 and 4, so group 3 (alarm) becomes type 4; any other group does nothing.
            switch (group) {
                case 1:
                    setAsRingtone(id, 1);
                    break;

                case 2:
                    setAsRingtone(id, 2);
                    break;

                case 3:
                    setAsRingtone(id, 4);
                    break;
            }

            // Clear them
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to let the app change system settings, which is needed to set a ringtone.
     */
    private void setPendingWriteSettingsPermission(final int group, final int id) {
        // Stored so that onActivityResult can resume the action after the settings screen returns.
        pendingPermissionGroup = group;
        pendingPermissionItem = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system page that grants this package write access to
                                // settings; request code 50 brings control back to
                                // onActivityResult.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The argument goes
     * unchanged into the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The
     * outcome arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast, handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long doNotloadIfNewerThanMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.action.LOAD",
                null, this, Radio131253_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131253_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS",
                doNotloadIfNewerThanMilliSecs);
        startService(intent);
    }

    private void showPermissionDialog(final String rationale,
                                      final DialogInterface.OnClickListener listener, final
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code; dismissing
        // the dialog by back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
                listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current toast rather than
     * queueing another; null or empty messages are ignored.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by setPendingWriteSettingsPermission. If
        // access is now granted and an action is pending, the flow continues with the
        // storage-permission step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setPendingPermissionAndRequest(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * it at the playlist's current index. Previous and next go through the service only when it is
     * playing this playlist; otherwise they just move the local current index and redraw the list,
     * so the choice takes effect on the next play.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    // Without a playlist, the service is asked for index 0.
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService
                            .getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                // Any mode other than SEQUENTIAL counts as shuffled, so the button toggles between
                // the two modes.
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or
                // mode counts as OFF, so the first press then always selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu actions. The group id selects the action and the item id is the track
     * index, as set in onCreateItemContextMenu. Each track action looks the item up again in the
     * current playlist, so the null checks cover a playlist swapped while the menu was open. Every
     * recognised group returns true even when its precondition fails, so the superclass never sees
     * it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            case 1:
                if (canSetRingtone) {
                    // Write-settings access is checked first; the storage-permission step runs
                    // only once that access is held.
                    if (canWriteSettings()) {
                        setPendingPermissionAndRequest(1, id);
                    } else {
                        setPendingWriteSettingsPermission(1, id);
                    }
                }
                return true;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setPendingPermissionAndRequest(2, id);
                    } else {
                        setPendingWriteSettingsPermission(2, id);
                    }
                }
                return true;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setPendingPermissionAndRequest(3, id);
                    } else {
                        setPendingWriteSettingsPermission(3, id);
                    }
                }
                return true;

            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel
                                        (Radio131253.this, defaultArtworkRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 6:
                // Remembers the item and opens progress dialog 3; onPrepareDialog starts the
                // lookup that matches the item type.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        item.type.isLiveStream();

                        gettingTrackItem = item;
                        showDialog(3);
                        // See handling of dialog 3 in onPrepareDialog for more.
                    }
                }
                return true;

            // Download-then-play, for downloadable, non-live items only. A play intent for the
            // service is wrapped in a PendingIntent that the cache service can fire after the
            // download. It carries the track index, player type 3, the playlist id, the manager
            // action prefix, the title when present, and a nested PendingIntent that reloads the
            // saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes keep the PendingIntents of different downloads
                            // apart; PendingIntents that differ only in their extras would
                            // otherwise be matched and reused.
                            int requestID = IdGenerator.next();
                            String uri = item.uri;
                            Playlist pl = playlist;
                            String title = item.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", id);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                            if (pl != null) {
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", pl.id);
                            }

                            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131253_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio131253_PlaylistManager.createLoadIntent(this,
                                    "Radio131253_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this,
                                    requestID, intent, 0);

                            if (playIntent != null) {
                                // Calls the cache service directly when it is bound, else sends
                                // the same request as a started-service DOWNLOAD intent with
                                // autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(uri, false, true,
                                            playIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
                                            uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string
                                        .error_unable_to_start_audio_service, Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

            // Plain download with the same eligibility as group 11; on the intent path autoplay is
            // off.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel needs the bound cache service; this case has no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, like stop below, acts only on the track the service is currently playing from
            // this same playlist; for any other row nothing happens.
            case 16:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                return true;

            // Resets saved progress to 0. For the service's current track, playback is also
            // stopped, and the row counts as handled even without the cache service; for other
            // rows only the progress reset counts. The list redraws only when something was
            // handled.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }

                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete uses the bound cache service if there is one, else a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The order matters here. The control stub is inflated before the buttons are looked up, the
     * recycler is set up before refreshAdapter can run, and saved state is restored before the
     * playlist decision, which reads showingTrackInfo. The playlist then comes from one of three
     * paths: the manager is busy (wait for its broadcast), the playlist is expandable (load from
     * file), or it is built straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We will need an instance of this class to register the local broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131253_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // With NO_ID (-1) as the inflated id, the inflated root keeps the id from its own
            // layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View stubView = viewStub.inflate();

            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value that is already set stays.
        if (defaultArtworkRes == -1) {
            defaultArtworkRes = AppLabels.getLabelId(this);
        }

        boolean showIgnoredInfo = false;

        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            showIgnoredInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showIgnoredInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An unfinished info lookup also counts as info being shown, which later makes the
            // playlist load use a max age of 0.
            if (gettingTrackItem != null) {
                showIgnoredInfo = true;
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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // Index to auto-play; -1 means none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // This screen starts playlist work itself only when the manager service is idle.
        if (!Radio131253_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131253_track_types,
                    R.array.Radio131253_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // With no track info on screen, the max age is 86400000 ms (24 hours); otherwise
                // it is 0.
                long doNotloadIfNewerThanMilliSecs = !showingTrackInfo && !showIgnoredInfo ?
                        86400000L : 0L;
                loadPlaylistFromFile(doNotloadIfNewerThanMilliSecs);
            } else {
                // Static playlist: built directly from the four resource arrays, with automatic
                // expansion, the current shuffle mode, repeat off and the class name as id, then
                // shown at once by refreshAdapter.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio131253/radio_playlist_515450_260045_131253";

                Playlist.PlaylistExpander builder =
                        pb.fromResources(this, R.array.Radio131253_track_files, R.array
                                .Radio131253_track_titles, R.array.Radio131253_track_descriptions,
                                R.array.Radio131253_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeOrDefault();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand. A running expansion restarts the spinner, which may be deferred until the
            // menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131253_track_types,
                        R.array.Radio131253_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio131253_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adView);

        // "window" is the window service name; the rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set up all theme and color related stuff
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 wraps an inflated layout kept in trackInfoView so that onPrepareDialog can fill it
     * each time it is shown; closing it by OK or by cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate spinner whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView
                        (trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task exists. The dialog is removed rather than
                        // dismissed, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is either forced onto the action bar or removed. The refresh item stays only when
     * refreshNeeded is set; keeping a reference to it lets showRefreshProgress expand it, and a
     * spinner requested before the menu existed (progressActive) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);
    }

    /**
     * Cancels any running track info lookup and drops the item and service references before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only items marked handled skip the superclass. The shuffle entries leave handled false, so
     * the superclass also sees them after the mode is set; the repeat entries count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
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

            // Falls into the off case with SHUFFLE, so only a direct shuffle_mode_off selection
            // uses the default SEQUENTIAL. Neither passes a toast message.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                // Fall through

            case R.id.shuffle_mode_off:
                setPlaylistMode(shuffle, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            // Share text comes first from the service's now-playing text when it has a track,
            // skipping the no_track placeholder, with the URI added for remote items. Otherwise
            // the local current item goes through buildNowPlayingText, and the last fallback is
            // the app label in the listening_to format.
            case R.id.share:
                Intent shareIntent = null;
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    boolean statusHasTrackName = nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track));

                    if (statusHasTrackName) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        String uri = item.uri;

                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();

                    nowPlaying = buildNowPlayingText(item);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(Radio131253.this,
                            defaultArtworkRes));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * The list position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Artist, album, year, the stream status block
     * and the description each show their heading, divider and text only when the text is
     * non-empty, otherwise all three are GONE; an empty title shows track_has_no_title. Dialog 3
     * starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped when showingTrackInfo is false or the layout has not been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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

                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Posted so that the saved offset is applied after layout, when the
                            // scroll view knows the height of the new text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Picks one of three lookups. Live streams ask MetadataTask about the stream URI
            // unless it matches lastBadHtml, which goes straight to empty info; assets use
            // AssetInfoTask on a descriptor opened from the app assets; anything else uses
            // StreamInfoTask on the URI. Each task is stored in trackInfoTask so that cancel can
            // reach it.
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                boolean isStream = item.type.isLiveStream();

                if (isStream) {
                    boolean alreadyTriedRequest = !isNewBadHtml(item.uri);

                    if (!alreadyTriedRequest) {
                        gettingTrackItem = item;
                        MetadataTask.ResultListener listener = new Radio131253$15(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        startTrackInfoLoad(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback listener = new Radio131253$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String asset = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // Assets live under the playlist's folder when one is set: folder
                            // "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFolder += "/";
                                asset = assetFolder + asset;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(asset);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared before
                            // the follow-up is posted to the main thread.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio131253$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio131253$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called once the user grants or denies the storage permission requested by
     * {@link #setPendingPermissionAndRequest(int, int)}. When granted, the pending
     * track is set as ringtone, notification or alarm sound.
     *
     * @param requestCode  The context menu group passed originally to
     *                     {@link #setPendingPermissionAndRequest(int, int)}
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups used when requesting, and they map to
        // sound types 1, 2 and 4 as in setPendingPermissionAndRequest. An empty result array
        // counts as denied; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear them
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is checked again: an EXPANDED
     * status from the manager expands again and shows the spinner, while SAVED reloads the file
     * with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131253_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object onRetain = super.onRetainCustomNonConfigurationInstance();
        return onRetain;
    }

    /**
     * Everything onCreate reads back is written here under the same keys. The scroll offset of the
     * info dialog is read from the view only while the dialog is showing; otherwise it is not
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration pair with onStop. The audio service is bound only when it
     * is neither bound nor already requested, so two starts before the connection arrives do not
     * bind twice. Receivers are created only when null, which onStop restores. The final
     * syncPlaybackUi uses any audioService reference left from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
            // The flag is set at bind time rather than on connect, so onStop unbinds even if the
            // connection never arrived.
            audioCacheBound = true;
        }

        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450" + ".broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".broadcast" +
                    ".NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450" + ".SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450" + ".SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio131253.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450" + ".Radio131253.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".Radio131253.PlaylistManager" +
                    ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".Radio131253.PlaylistManager" +
                    ".broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".Radio131253.PlaylistManager" +
                    ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450" + ".Radio131253.PlaylistManager" +
                    ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio131253.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Reverses onStart and also saves: an expandable playlist is written to file unless the
     * manager is already saving or expanding. Both services are unbound, the receivers are removed
     * and set to null so onStart recreates them, and the time blink and polling loop are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131253_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }

        // Unbind from the service
        if (audioServiceBound || audioServiceBindRequested) {
            // Both flags are cleared, whether the bind has connected or is still pending.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Setting the title view to null makes the next syncPlaybackUi refresh the title from the
        // service, because it writes the title only when this reference is null.
        trackTitleView = null;
        seekBar = null;
        if (seekProgressToggler != null) {
            seekProgressToggler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    /**
     * -1 means no toolbar color. The content color goes to applyThemeColors, where -1 falls back
     * to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);

            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist (which may be the
     * same object) and to the PLAYLIST_MODE preference, stored as the enum name. The toast appears
     * only for a non-empty message, so menu selections, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat, except that the service gets the mode through its own setter; the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This preferences file is separate from the activity-private preferences used by
     * savePlaybackState and refreshAdapter; both mode setters write here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks the mode up in order: the local playlist, then the service, then SEQUENTIAL. An
     * existing playlist wins even when its mode field is null.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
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

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the dialog 2 fields and shows the dialog. With real stream info, the title gets the live
     * song title and the status block lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line; otherwise the title is the item title and the status
     * block is empty.
     */
    void startTrackInfoLoad(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");
                    String builtTitle;

                    // Compared by reference against the shared empty instance.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // For example, title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep +
                                 lineSep + trackInfo.getSongTitle() :
                                item.title;

                        // A non-zero status selects the online text.
                        builtTitle = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                                R.string
                                .metadata_status_offline);
                        builtTitle += lineSep + getString(R.string
                                .metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        builtTitle += lineSep + getString(R.string
                                .metadata_peak_listeners, trackInfo.peakListeners);
                        builtTitle += lineSep + getString(R.string
                                .metadata_max_listeners, trackInfo.maxListeners);
                        builtTitle += lineSep + getString(R.string
                                .metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = builtTitle;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so dialog 2 hides those sections
                    // for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String candidate) {
        return candidate != null && !candidate.equals(lastBadHtml);
    }

    /**
     * A cached file counts as valid only when the cache service is bound, the name is non-empty
     * and a file exists at the service's cache path.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Registers a fresh playlist template with the manager, then asks it to expand from the four
     * resource arrays and to save the result to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131253_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio131253/radio_playlist_515450_260045_131253";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = getPlaylistModeOrDefault();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        // The playlist reaches the manager through a static setter before startService, so it must
        // be set first.
        Radio131253_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131253_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131253_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131253_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131253_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131253_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Same static hand-off as in expandPlaylist: the playlist is registered before the SAVE intent
     * is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.action.SAVE",
                null, this, Radio131253_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131253_playlist.json");
        Radio131253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service, keeping the
     * service's current track selected when both playlists hold the same items.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match ours, it must at least hold the same
                // items as the new one; otherwise the service keeps its own playlist untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int servicePlaylistTrack = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is searched for in the new playlist,
                    // first as an item, then by URI, and -1 means it was not found.
                    if (servicePlaylistTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();

                        if (nowPlayingItem != null) {
                            servicePlaylistTrack = newPlaylist.indexOf(nowPlayingItem);

                            if (servicePlaylistTrack == -1) {
                                servicePlaylistTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            servicePlaylistTrack = -1;
                        }
                    }

                    // An invalid index leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrack);
                    }
                }

                // The service's playback state is carried over, so the list shows the right play
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or one that passed the checks above; the
            // early return is the only way out without this hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks the view up lazily and keeps the reference.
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
     * statusText is set even when no title view exists, so the text still reaches the saved state.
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
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist; when it plays another playlist, play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects the track locally, then hands the playlist to the service only when the adapter has
     * an item at that position. If the service is not bound, the same play intent is used to bind
     * and onServiceConnected syncs the UI later; otherwise the UI syncs now. Setting
     * trackTitleView to null forces the new title to be read.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * Runs only while the service plays this playlist. The title is written only when
     * trackTitleView is null, as it is after onStop or playTrackAt. The polling callback is
     * removed before it is posted again, so repeated syncs do not stack copies on the time view.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh item the spinner is deferred through progressActive and started later by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start the progress once the refresh action exists
            pending = true;
        }

        progressActive = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * -1 means the primary color comes from the text color of the toolbar theme; any other value
     * is used directly, and if the theme lookup finds nothing the previous primary color stays.
     * The primary color tints the play, pause and stop icons with SRC_IN and colors the title and
     * time text.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeArrayResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeArrayResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeArrayResId));
                themeColorPrimary = accentColor;
            }
        } else {
            themeColorPrimary = accentColor;
        }

        // The accent starts equal to the primary color and is replaced by the theme's tinted
        // variant when a theme exists.
        themeColorAccent = themeColorPrimary;

        int themeArrayResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeArrayResId != 0) {
            themeColorAccent = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeArrayResId),
                    themeColorPrimary);
        }

        ImageView playActionView = (ImageView) findViewById(R.id.play);

        if (playActionView != null) {
            playActionView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseActionView = (ImageView) findViewById(R.id.pause);

        if (pauseActionView != null) {
            pauseActionView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(themeColorPrimary);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColorPrimary);
        }

        ImageView stopActionView = (ImageView) findViewById(R.id.stop);

        if (stopActionView != null) {
            stopActionView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index. The item id is the row position and the group
     * names the action, which onContextItemSelected decodes. The ringtone entry also needs a
     * phone-capable device, while notification and alarm need only their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Check for valid item before filling the menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string
                            .audio_context_menu_ringtone);
                }
            }

            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string
                        .audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131253_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Hands the track at the given index to {@link SetRingtoneService}, which sets it as
     * ringtone (1), notification sound (2) or alarm sound (4).
     */
    private void setAsRingtone(int id, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and for ringtones a phone-capable device; each failure shows its own toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == 1) {
                            Toast.makeText(this, R.string
                                    .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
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
        }
    }

    /**
     * Only 1, 2 and 4 are valid, the only values setAsRingtone passes in this class; any other
     * value throws.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and removed
     * in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Lower-cases the activity type, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener;
     * otherwise it swaps in the current playlist. It then scrolls to the row saved under listIndex
     * and applies a pending auto-play, which starts only when the service is stopped, or paused on
     * another playlist, so running playback is not interrupted. An explicit autoPlayTrack is
     * consumed even when no playback starts.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio131253));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int startTrack = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(startTrack);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request, the method returns before autoPlayPending is cleared.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none) stored as 0, so refreshAdapter can scroll
     * back there; when there is a playlist it also stores the playback state name and the current
     * index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVis = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVis == -1) {
                firstVis = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVis);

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
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update the buttons, time, seek bar and blink, then redraw the list; position and now-playing
     * updates write the time and the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows pause right away and resets the time and seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (seekProgressToggler != null && currentTimeView != null) {
                            seekProgressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (seekProgressToggler != null && currentTimeView != null) {
                            seekProgressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time on screen and blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (seekProgressToggler != null) {
                            seekProgressToggler.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (seekProgressToggler != null && currentTimeView != null) {
                            seekProgressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared to empty unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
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

                // Empty text becomes no_track. While stopped, a real text is blanked when the
                // title is not already no_track, so the title cleared on stop is not overwritten.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore this update, as we supply the stopped text
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the local one with
     * repeat OFF and the current shuffle mode, is synced to the service and shown, and a loaded
     * one is written back to file. A missing file starts an expansion, and an expanding error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; it is also true when the service has no playlist.
                boolean isServicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffle = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Radio131253_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylistToFile();

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, the blink resumes if the service is paused on this playlist.
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (seekProgressToggler != null) {
                            seekProgressToggler.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isServicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistModeOrDefault();
                Playlist pl = Radio131253_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner hides even when no playlist was returned.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app515450.Radio131253.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name from the manager; only ERROR_EXPANDING changes the UI.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with network rules and playback off the main thread. Pinned entries
     * lose the pin when caching is not allowed or the file is gone; downloaded unpinned entries
     * are pinned if valid, else reset to NONE. With a service, queued downloadable non-live
     * entries start when downloads are allowed, PLAYING or STREAMING marks on entries that are not
     * current become STOPPED, and the current entry is marked STREAMING, PLAYING or PAUSED. The
     * result tells whether anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio131253 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // Read once; the loop works from this snapshot of the service reference.
                AudioService player = this.activity.audioService;
                if (player != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise a placeholder item is used.
                    AudioItem currentItem = isSamePlaylist ? player.getCurrentItem() :
                            AudioItem.empty();
                    int n = playlist.size();

                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentPlaylistItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentPlaylistItem)) {
                                    this.activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isSamePlaylist && isCurrentPlaylistItem) {
                                CacheItem.CacheState newState;

                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current entry's status untouched.
                                    if (!player.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (cacheAllowed && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAllowed && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list redraws only for a run that was not cancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needUiUpdate = (Boolean) result;

            if (!isCancelled() && needUiUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
