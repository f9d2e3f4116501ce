/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives an
 * AudioService that does the actual playback. On create the playlist is either built at once from
 * resource arrays or requested from the Radio227546_PlaylistManager service, whose LOADED,
 * EXPANDED and ERROR results come back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds AudioService and AudioCacheService and registers the local receivers; onStop saves,
 * unbinds and unregisters them, so every service-dependent path must tolerate a null audioService
 * or cacheService. AudioServiceReceiver and refreshPlaybackUi mirror the player's state into the
 * controls only while the service is playing this activity's playlist. Context menu actions encode
 * the track position as the item id and the action as the group id, and ringtone actions pass
 * through a write-settings step and a storage-permission step that share pendingRequestType and
 * pendingTrackIndex.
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

/**
 * An activity that displays a Radio playlist
 */
public class Radio227546
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /** REGION: Constants */
    private static boolean featureEnabled = true;

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog flow: DN_TRACK_INFO_ID
     * is the finished track info dialog, DP_GETTING_TRACK_INFO_ID the indeterminate progress
     * dialog shown while that info is fetched.
     */
    private static final int DN_TRACK_INFO_ID = 2;
    private static final int DP_GETTING_TRACK_INFO_ID = 3;

    /**
     * Context menu group ids. The first three also serve as runtime permission request codes and
     * as pendingRequestType values, so onRequestPermissionsResult and handleRingtonePermission can
     * switch on the same numbers to pick the ringtone, notification or alarm sound type.
     */
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_GET_TRACK_INFO_ID = 6;

    /** REGION: Member variables */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /** REGION: Broadcast receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist, or arriving while the service is unbound, are
            // dropped so another screen's playback never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String rawState = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw before any UI is touched.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(rawState);
                switch (state) {
                    // A new track is loading: take the title from the service, show the pause
                    // button, stop any blinking left over from a pause and reset the position
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title after a stop unless it already shows the no_track
                        // message, which is left visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused playback keeps the position visible but starts the blink timer that
                    // toggles the time view on and off.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reposts progressUpdater, which takes over position
                        // updates once a second while playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the per-row play state follows the
                // service; listView is set in onCreate and is assumed present here.
                RecyclerView.Adapter adapterObj = listView.getAdapter();
                if (adapterObj != null) {
                    adapterObj.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the reported position as text; the seek bar is moved only
                // when it has been found.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A real title arriving while the
                // service is Stopped and the title already shows something other than no_track is
                // blanked instead, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the track title; a broadcast without a message
                // leaves the title unchanged.
                String error = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setAsRingtone starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Radio227546_PlaylistManager; the playlist itself is read from the manager's static getter,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because isSamePlaylist compares
                // the service's list with the old one: the new list is pushed to the service only
                // when the service has no list or was already playing this one.
                boolean shouldRestart = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                // Repeat is reset to OFF for a freshly loaded list, while the shuffle choice is
                // captured now because getPlayOrder reads the playlist field that is about to be
                // replaced.
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist item = Radio227546_PlaylistManager.getCurrentPlaylist();
                if (item != null) {
                    playlist = item;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the service is bound, selectPlaylistTrack already hands the new list to
                    // it, keeping the playing track selected; refreshList then rebinds the adapter
                    // and may start a pending auto-play.
                    selectPlaylistTrack(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager, which refreshes the
                    // saved file.
                    savePlaylist();
                    if (shouldRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a reload the blink timer is restarted if this playlist is paused in
                    // the service, since the paused state otherwise only arrives with the next
                    // STATE_CHANGED broadcast.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the list from the resource arrays instead, which
                // ends in PLAYLIST_EXPANDED or ERROR_EXPANDING.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, minus the save, because expandPlaylist asks
                // the manager to save after expanding; the refresh spinner started by
                // expandPlaylist is stopped here.
                boolean shouldRestart = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist item = Radio227546_PlaylistManager.getCurrentPlaylist();
                if (item != null) {
                    playlist = item;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistTrack(playlist);
                    refreshList();
                    if (shouldRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name or valueOf throws;
                    // only an expansion failure has visible state to undo, the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** REGION: Member variables */
    int stationId = -1;
    /**
     * When set, refreshList or onServiceConnected, whichever has both a playlist and a service
     * first, plays track 0 and clears it.
     */
    private boolean playFirstPending;
    /**
     * The ringtone action and track waiting for a permission dialog, settings screen or permission
     * result; -1 in both means nothing is pending, and every exit path resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 to take the toolbar theme's
     * text color.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true once onServiceConnected ran; serviceStarting marks a bind request still
     * in flight, so onStart and playTrack do not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries offered in onCreateItemContextMenu and the
     * handling in onContextItemSelected, so a group id with its flag off does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh action item, or null when the menu has not been created yet or the refresh entry
     * was removed.
     */
    private MenuItem refreshItem;
    /**
     * Track info dialog state. All of it is saved in onSaveInstanceState and restored in onCreate,
     * and onPrepareDialog renders it, so the dialog survives rotation with the same text and
     * scroll position.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View infoView;
    /**
     * Item whose info is being fetched; non-null after a restore means a fetch was in flight,
     * which makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml against a stream URI; volatile makes writes from one thread visible
     * to reads on another.
     */
    volatile String lastHtml;
    private CacheSyncTask cacheTask;

    /**
     * True when the resource arrays describe a list that needs the playlist manager to expand it;
     * decides between loading and building in onCreate and drives the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean configRetained;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is available.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu entry is kept; only expandable playlists get one.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private StatusTask playlistHelper;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Shows either the Play or the Pause button
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is only offered when the service is playing this activity's playlist;
        // for any other playlist the play button shows.
        isPlaying = isPlaying && isPlayingPlaylist();
        // Set the correct state for the Play button
        if (playButton == null) {
            // Views are looked up lazily because onStop clears some of them and this can run from
            // a broadcast before they were found.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the correct state for the Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** REGION: Helper routines */
    private boolean hasNewHtml(String html) {
        // True only for a non-null value that differs from lastHtml, without updating lastHtml:
        // with lastHtml "x", "x" gives false, "y" gives true and null always gives false.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Second step of a ringtone action, reached once system settings may be written. With storage
     * permission granted the sound is set at once; otherwise the request is parked in the pending
     * fields and finished by onRequestPermissionsResult, using requestType as the request code.
     */
    private void handleRingtonePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK asks for the permission with the parked request type as request
                            // code; Cancel, any other button or dismissing the dialog drops the
                            // parked request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio227546.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Maps the context action to the RingtoneManager type; any other value sets nothing
            // but still clears the pending fields below.
            switch (requestType) {
                case CONTEXT_RINGTONE_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_NOTIFICATION_SOUND_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_ALARM_SOUND_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, since the intent carries only the file name; the result arrives as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.SAVE",
            null,
            Radio227546.this,
            Radio227546_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227546_playlist.json");
        Radio227546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when the service is unbound or no playlist exists yet; otherwise asks whether the
     * service's playlist is the same list as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registers a playlist shell with path, modes and id as the manager's current playlist and
     * passes the resource array ids so the manager can fill it in the background and save it
     * afterwards. The spinner shown here is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio227546_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio227546/radio_playlist_515450_260045_227546";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist item = expander.build();
        Radio227546_PlaylistManager.setCurrentPlaylist(item);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio227546_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio227546_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio227546_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio227546_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227546_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Checks whether the phone represented by the device can make calls
     *
     * @return  True if this is a phone, false if it's a WiFi-only device
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE is treated as a
        // Wi-Fi-only device.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so the check is only
        // made from M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * With the menu item present the spinner starts now; otherwise refreshSpinning records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's
     * playback state and current index in this activity's own preferences; refreshList scrolls
     * back to listIndex.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
     * Named preferences file for shuffle and repeat modes, separate from the activity-private file
     * used by savePreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from the activity's playlist to the service's shuffle mode, and to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row and handles a pending auto-play.
     */
    private void refreshList() {
        if (listView == null) {
            return;
        }
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio227546));
        } else {
            PlaylistAdapter adapterObj = (PlaylistAdapter)listView.getAdapter();
            if (adapterObj != null) {
                adapterObj.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !sameList): a stopped service always
                // starts the track, a paused one only if it was paused on another playlist, so
                // pausing here is never overridden.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the launch request fires at most once.
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                // Nothing to auto-play; returning here leaves playFirstPending as it was.
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track that is currently playing selected
     */
    private void selectPlaylistTrack(Playlist newPlaylist) {
        // Does nothing until the service is bound. When the service already has a list that does
        // not match the current one and is not the same as the new one, it returns and the service
        // keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item being
                    // played; otherwise the item is looked up in the new list by identity and then
                    // by URI. Example: the service plays URI X at index 4 and the reloaded list
                    // holds X at 6, so index becomes 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows in the new list show the same play state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist object and persists it as
     * PLAYLIST_MODE; menu callers pass a null message, so only the shuffle indicator shows a
     * toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode tog, String message) {
        if (playlist != null) {
            playlist.shuffleMode = tog;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = tog;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", tog.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Loaded and expanded playlists always start with repeat off, whatever was saved as
     * REPEAT_MODE.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Like setPlayOrder, but the service receives the mode through its own setter and it is
     * persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode tog, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(tog);
        }
        if (playlist != null) {
            playlist.repeatMode = tog;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", tog.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        // Only the three RingtoneManager types used in this class are named; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * maxAge is in milliseconds; onCreate and onRestart pass 1000 * 60 * 60 * 24 = 86,400,000, one
     * day, and onCreate passes 0 while track info is shown or being fetched.
     */
    private void loadPlaylist(long maxAge) {
        // Start playlist manager service to load the playlist from a file or expand it if the file
        // does not exist or is expired
        Intent intent = new Intent(
            "net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.action.LOAD",
            null,
            Radio227546.this,
            Radio227546_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227546_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // Update UI
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // playTrack and onStop clear titleView, so a title is fetched only after those;
                // otherwise broadcasts keep the title current.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText(pos != -1 ?
                    TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting leaves at most one progressUpdater queued on the
                    // time view.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appending the URI
     * for remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". Without a title only the URI is used, and the result is always wrapped in the
     * listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        String artistName;
        String albumName;
        String albumYear;

        if (item != null && item.title != null && item.title.length() > 0) {
            trackName = item.title;
            artistName = item.artist;
            albumName = item.album;
            albumYear = item.year;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = albumYear != null && albumYear.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                trackName += " (";
                if (hasArtist) {
                    trackName += artistName;
                    if (hasAlbum) {
                        trackName += ", " + albumName;
                    }
                    if (hasYear) {
                        trackName += ", " + albumYear;
                    }
                } else if (hasAlbum) {
                    trackName += albumName;
                    if (hasYear) {
                        trackName += ", " + albumYear;
                    }
                } else if (hasYear) {
                    trackName += albumYear;
                }
                trackName += ")";
            }
            if (item.isRemote()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackName = item.uri;
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * The adapter must already be set, since the item is read through it. The index is stored in
     * the playlist first so the service receives the list with the right current track.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        item = null;
        PlaylistAdapter adapterObj = (PlaylistAdapter)listView.getAdapter();
        if (adapterObj != null) {
            item = (AudioItem)adapterObj.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio227546.this,
                                              audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next refreshPlaybackUi fetch the title of the new
                // track.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // When the service is not bound, the play intent doubles as the bind intent
                    // and onServiceConnected refreshes the UI.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * First step of a ringtone action when system settings may not be written: the request is
     * parked and the settings screen is opened with request code 50, which onActivityResult picks
     * up to continue.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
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

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone; each failure
     * shows its own long toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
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
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int toolbarTextColor) {
        // -1 means no swatch color: the text color comes from the toolbar theme, and if no theme
        // is found the previous textColor is kept.
        if (toolbarTextColor != -1) {
            textColor = toolbarTextColor;
        } else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        accentColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // The play, pause and stop icons and the title and time text are tinted with textColor;
        // accentColor is only computed.
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        btn = (ImageView)findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lazily finds the time view; onStop keeps this reference, unlike titleView and seekBar.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private AudioService audioService;
    /**
     * Binding happens in onStart and playTrack, unbinding in onStop; the service instance is read
     * from the binder's serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Compare playlist to the one the Audio Service is using, if it exists
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this playlist. When it already
                // plays the same list, its instance is adopted here and in the adapter, so rows
                // show the live current index and state.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapterObj = (PlaylistAdapter)listView.getAdapter();
                        if (adapterObj != null) {
                            adapterObj.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // Launch or pending auto-play is handled here when the service connects after the
                // playlist was ready; refreshList covers the reverse order.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; onStop decides whether to unbind.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection the cache service is pointed at its files and a CacheSyncTask reconciles cache
     * entries with the playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio227546_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection clears the bound flag and the playlist helper.
            playlistHelper = null;
        }
    };

    /**
     * Each tick flips the time view's visibility; with blinkState starting false the first tick
     * hides it, the second shows it. Stops always reset the view to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the main thread, where the dialog and
     * view updates in showTrackInfo and onPrepareDialog must happen.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable that updates the progress and current time display while the player is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so it ends on
        // pause or stop; it posts on the seek bar if found, else on the time view.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkState = false;

    /** REGION: Lifecycle events */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio227546_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up list view
        listView = (RecyclerView)findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // stationId keeps -1 only until this first lookup.
        if (stationId == -1) {
            stationId = AppLabels.getLabelId(this);
        }

        // Restore state
        boolean waitingForResult = false;
        // Restores the track info dialog content, the last status text and the menu flags written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was interrupted by the restart.
            waitingForResult = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if the activity was started to auto-play a track or from a notification
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 starts off; only autoPlayTrack from the intent can start a track
        // here.
        playFirstPending = false;

        // If the playlist manager is not busy loading an existing playlist, check if the playlist
        // is expandable and load it, otherwise build it from the resources right away.
        if (!Radio227546_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio227546_track_types,
                    R.array.Radio227546_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 while track info is shown or being fetched, one day otherwise.
                loadPlaylist(showingTrackInfo || waitingForResult ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio227546.this);
                expander.path = "Radio227546/radio_playlist_515450_260045_227546";
                expander = expander.fromResources(
                        this,
                        R.array.Radio227546_track_files,
                        R.array.Radio227546_track_titles,
                        R.array.Radio227546_track_descriptions,
                        R.array.Radio227546_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a restore playlistExpandable and needRefresh already came from the bundle, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio227546_track_types,
                        R.array.Radio227546_track_files);
                needRefresh = playlistExpandable ? true : false;
            }

            // Start spinning progress monitor in the action bar
            if (Radio227546_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors until onToolbarSwatchReady supplies palette colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so it cannot update dialogs after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position and playback state for the next refreshList.
        savePreferences();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is shown and its view exists;
        // otherwise the last stored infoScrollY is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped activity redoes the last manager step: an EXPANDED status
        // re-expands, a SAVED status reloads with a one-day max age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus statusCode = Radio227546_PlaylistManager.readStatus(this);
            if (statusCode == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (statusCode == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and a player type extra; serviceStarting blocks a second
        // bind until onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent2 = new Intent(
                "net.mivorio.dev260045.app515450.audio.action.START",
                null,
                this,
                AudioService.class);
            intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent2, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop nulls them after
        // unregistering, so each registration is paired with exactly one unregistration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio227546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio227546_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, because it reads cacheService from a
        // worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the lazy lookups find them again after a restart; the time view is
        // kept but its updater removed and its visibility reset after any blinking.
        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }

        // Stops the spinner on screen; onCreate shows it again if an expansion is still running
        // when the activity is recreated.
        hideRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the user granted the setting, the
        // parked action continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context action id set by handleRingtonePermission; a denied
        // request sets nothing. Other codes go to the superclass.
        switch (requestCode) {
            case CONTEXT_RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Always cleared, granted or not, so a stale track index cannot be reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the palette offered no background color, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Sharing is kept as an always-visible action with its own icon, or removed from the menu
        // entirely.
        if (shareMenuEnabled) {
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

        // For expandable playlists the refresh item is kept, and a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, since the expanded list is rebound and
                // refreshList scrolls back to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                // Stop is sent to the service as an intent; without a bound service the item is
                // still consumed.
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                consumed = true;
                break;

            case R.id.share:
                // Share text priority: the service's now-playing text plus the URI of a remote
                // item, then the playlist's current track, then the station label.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;

            // The shuffle items leave consumed false, so the superclass also gets them.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are consumed only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }

        // Unhandled or unconsumed items go to the superclass.
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Called when an item in the context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track position and the group id carries the action, as
        // set up in onCreateItemContextMenu. An id of -1 is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each ringtone-type action first needs the write-settings grant, then the storage
            // permission, before setAsRingtone runs.
            case CONTEXT_RINGTONE_ID:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleRingtonePermission(CONTEXT_RINGTONE_ID, trackIndex);
                } else {
                    requestWriteSettings(CONTEXT_RINGTONE_ID, trackIndex);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND_ID:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleRingtonePermission(CONTEXT_NOTIFICATION_SOUND_ID, trackIndex);
                } else {
                    requestWriteSettings(CONTEXT_NOTIFICATION_SOUND_ID, trackIndex);
                }
                break;

            case CONTEXT_ALARM_SOUND_ID:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    handleRingtonePermission(CONTEXT_ALARM_SOUND_ID, trackIndex);
                } else {
                    requestWriteSettings(CONTEXT_ALARM_SOUND_ID, trackIndex);
                }
                break;

            case CONTEXT_SHARE_ID:
                if (!shareAllowed) {
                    break;
                }
                // Unlike the options menu share, this always describes the chosen row, falling
                // back to the station label only when the label would be empty.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String shareText = buildTrackLabel(item2);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            case CONTEXT_GET_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The item is parked in pendingItem; onPrepareDialog for the progress
                        // dialog starts the fetch.
                        pendingItem = item2;
                        showDialog(DP_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            // Stream now while caching
            case 11:
                // Only downloadable, non-live items can be cached. A PLAY intent for this track is
                // wrapped in a PendingIntent and handed to the cache service to fire after the
                // download.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // The play and load PendingIntents take separate IdGenerator request
                        // codes, because PendingIntents with equal intents and request codes are
                        // treated as the same one.
                        int requestId = IdGenerator.next();

                        Playlist playlist2 = playlist;
                        String title = item2.title;
                        Intent extraIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        extraIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                        extraIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            extraIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist2.id);
                        }
                        extraIntent.putExtra(
                            "net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio227546_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            extraIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio227546_PlaylistManager.createLoadIntent(this, "Radio227546_playlist.json");
                        extraIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, extraIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; otherwise its DOWNLOAD
                            // action is started with AUTOPLAY set and the play PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                // Start IntentService to cache audio files
                                Intent intent2 = new Intent(
                                    "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                                intent2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                intent2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cache
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Plain caching: download without auto-play, directly or through the
                        // DOWNLOAD action with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent intent2 = new Intent(
                                "net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only on the row the service is currently playing in this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Resets the stored cache progress of the track to 0; if it is the track playing
                // here, playback is stopped first. The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapterObj = listView.getAdapter();
                        if (adapterObj != null) {
                            adapterObj.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Remove from cache
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Deletes the cached file directly or through the DELETE action when the
                        // cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent2 = new Intent(
                                "net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", item2.uri);
                            startService(intent2);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a precondition made it do nothing.
        return true;
    }

    /** REGION: Implement interface ItemClickListener */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /** REGION: Implement interface OnItemContextMenuListener */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position and the group id the action, matching the decoding
        // in onContextItemSelected; the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GET_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(CONTEXT_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** REGION: Implement interface OnClickListener */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play sends the playlist's current index, or 0 without a playlist, and makes the
                // service take this playlist first.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the list's selection moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterObj = listView.getAdapter();
                    if (adapterObj != null) {
                        adapterObj.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapterObj = listView.getAdapter();
                    if (adapterObj != null) {
                        adapterObj.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode tog = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                switch (tog) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio227546_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Checked against the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** REGION: Adapter UI updates */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a worker thread and reads the activity's service and playlist once at the start;
         * each loop checks isCancelled so onStop can end it between items.
         */
        protected final Boolean doInBackground(Void... args) {
            boolean notifyNeeded = false;
            AudioService audioService = Radio227546.this.audioService;
            Playlist playlist = Radio227546.this.playlist;

            if (playlist != null && cacheService != null) {
                boolean needCache = NetworkState.isCacheAllowed();
                boolean needStream = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Off this playlist, an empty item stands in for the current one, so no row
                    // counts as the playing track.
                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                        inPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            String filename = nextItem.uri;
                            boolean sameTrack = nextItem.isSameAs(currentItem);
                            if (cacheService.isTracked(filename)) {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);
                                CacheItem.CacheState cacheState;
                                // A pinned entry whose file is missing is unpinned. A DOWNLOADED
                                // entry is pinned if its file exists, else reset to NONE. Since
                                // fileExists needs needCache, all pins are dropped while caching
                                // is not allowed.
                                if (cacheItem.pinned) {
                                    boolean fileExists = needCache && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setPinned(filename, false);
                                        notifyNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = needCache && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setPinned(filename, true);
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    notifyNeeded = true;
                                }

                                cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed;
                                // rows still marked PLAYING or STREAMING that are not the current
                                // track become STOPPED.
                                if (needStream && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                        cacheService.downloadFile(nextItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!inPlaylist || !sameTrack)) {
                                    cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    notifyNeeded = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (inPlaylist && sameTrack) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        cacheService.setStatus(filename, state);
                                        notifyNeeded = true;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        cacheService.setStatus(filename, state);
                                        notifyNeeded = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    cacheService.setStatus(filename, state);
                                    notifyNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded flags are
                    // reconciled. Entries that need no change skip the redraw flag.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            String filename = nextItem.uri;
                            if (cacheService.isTracked(filename)) {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);
                                if (cacheItem.pinned) {
                                    boolean fileExists = needCache && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(cacheItem.fileName)).exists() ?
                                        true : false;
                                    if (!fileExists) {
                                        cacheService.setPinned(filename, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = needCache && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(cacheItem.fileName)).exists() ?
                                        true : false;
                                    if (fileExists) {
                                        cacheService.setPinned(filename, true);
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                notifyNeeded = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(notifyNeeded);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread only when some entry changed and the task was not
         * cancelled.
         */
        protected final void onPostExecute(Boolean notify) {
            if (!isCancelled() && notify.booleanValue() && listView != null) {
                RecyclerView.Adapter adapterObj = listView.getAdapter();
                if (adapterObj != null) {
                    adapterObj.notifyDataSetChanged();
                }
            }
        }
    }

    /** REGION: Dialog routines */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DN_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, which onCreate reads
                                // to choose the playlist max age.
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
                break;

            case DP_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch and removes the dialog;
                        // with no task running the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DP_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View root;
        View line;
        TextView text;
        switch (id) {
            case DN_TRACK_INFO_ID:
                // Fills the dialog from the saved fields; each optional section's heading, divider
                // and text are hidden together when its value is empty.
                if (showingTrackInfo && infoView != null) {
                    tv = (TextView)infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(infoTitle != null && infoTitle.length() > 0 ?
                            infoTitle : getString(R.string.track_has_no_title));
                    }

                    root = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    text = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (root != null) {
                            root.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (root != null) {
                            root.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    root = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    text = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (root != null) {
                            root.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (root != null) {
                            root.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    root = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    text = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (root != null) {
                            root.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (root != null) {
                            root.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    root = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (root != null) {
                            root.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (root != null) {
                            root.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    root = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    text = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (root != null) {
                            root.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the description
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (root != null) {
                            root.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DP_GETTING_TRACK_INFO_ID:
                if (pendingItem != null) {
                    final AudioItem itemForDialog = pendingItem;
                    // For live streams metadata is fetched only when hasNewHtml reports the URI as
                    // new; otherwise empty info is shown at once, which gives the plain title
                    // without listener figures.
                    if (itemForDialog.type.isLiveStream()) {
                        boolean htmlIsNew = hasNewHtml(itemForDialog.uri);

                        if (htmlIsNew) {
                            pendingItem = itemForDialog;
                            final MetadataTask.ResultListener listener = new Radio227546$15(this, itemForDialog);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(itemForDialog.uri);
                        } else {
                            showTrackInfo(itemForDialog, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = itemForDialog;
                        final TrackInfoCallback listener = new Radio227546$16(this, itemForDialog);
                        // Asset files are opened through AssetManager, prefixed with the playlist
                        // folder when it is non-empty. Example: folder "radio" and uri "a.mp3"
                        // open "radio/a.mp3".
                        if (itemForDialog.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filename = itemForDialog.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable is posted to the handler with the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio227546$17(this, itemForDialog));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(itemForDialog.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio227546$18(this));
                }
                break;

        }
    }

    /** REGION: Async task routines */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called when a fetch ends, possibly from another thread; the dialog work is posted to the
        // main thread through the handler.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DP_GETTING_TRACK_INFO_ID);

                    // With real info the song title is added after a blank line. Example: item
                    // "Station" and song "Tune" give "Station", two line separators, then "Tune".
                    // The listener block shows online when status is non-zero.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");

                        infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        infoShoutcast = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(separator)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_bitrate, info.bitrate))
                            .toString();
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so only title, listener details
                    // and description appear.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DN_TRACK_INFO_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

}
