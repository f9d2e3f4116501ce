/*
 * Presents a radio playlist in a list with play, pause and stop controls, and sends every playback
 * command to a bound AudioService by starting it with action intents, while a bound
 * AudioCacheService tracks downloaded copies of tracks. The playlist is either built directly from
 * array resources or, when those entries need expanding, loaded, expanded and saved by
 * Radio131382_PlaylistManager. That manager hands its result over through a static current
 * playlist and reports back with local broadcasts. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service fields can be null outside
 * that window.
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
 * One instance serves as the click listener for the control buttons and as the adapter's
 * item-click and row context-menu listener, so every row and button event arrives in the methods
 * below.
 */
public class Radio131382 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached, passing this activity and the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Swatch colour reported by onToolbarSwatchReady, kept only when that callback passes a value
     * other than -1, and painted as the background of the music controls.
     */
    private int swatchColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels.getLabelId, and the share
     * actions pass it to AppLabels.getLabel to build fallback text when no track text is
     * available.
     */
    int accentColor = -1;

    /**
     * Both hold -1 while no tone request is in flight; otherwise they carry the menu group (1
     * ringtone, 2 notification, 3 alarm) and the playlist position across the write-settings
     * screen, the rationale dialog and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart from PodcastPreferences; the intents and service fields set in this
     * class pass the literal 3 as the player type rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so quick repeated messages replace the visible text
     * instead of queueing one toast per message.
     */
    private Toast toast = null;
    /**
     * ARGB tint applied to the control icons and the title and time text; applyToolbarTheme
     * replaces it from the toolbar theme or from the swatch callback.
     */
    private int defaultColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set before bindService
     * so a repeated onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context-menu entries and the matching handlers in onContextItemSelected; with
     * these initial values only the share entry and the track info entry appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blink effect on the time text while paused; each blinkTimer tick shows the view
     * when true, hides it when false, then flips the flag.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; task callbacks use it
     * to get back there before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotationIndex = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1; onServiceConnected or
     * refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Connection to the playback service; on connect it reconciles the activity's playlist with
     * the one the service holds, then performs any requested auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service object is read from its
            // serviceRef field.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service is already playing.
            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Three cases follow: the service holds this same playlist (adopt the service's
            // instance), it holds none or an empty one (hand it ours), or it holds a different
            // non-empty playlist (leave both untouched).
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance means current index and state changes
                        // made by the service show up in the list without copying.
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter gets the adopted instance too, otherwise rows would still
                        // render the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this playlist becomes its playlist with
                    // auto-play off until the user or an auto-play request picks a track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index takes precedence over the generic auto-play flag; both
                // are cleared so the request runs only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at its data files and
     * starts a CacheSyncTask that reconciles cache entries with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // Also set from the bindService return value in onStart; here it confirms the
            // connection is live.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131382_cache.dat");
            // A new task is created per connection because an AsyncTask can be executed only once;
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131382.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binding flag and cacheObserver are reset; download and delete actions fall
            // back to starting the cache service by intent when cacheService is unavailable.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private Playlist playlist;
    private StatusTask cacheObserver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Runnable run by BlinkTimer on each tick; alternating VISIBLE and INVISIBLE on the current
     * time text makes the paused position blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has looked the time view up at least once.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private SeekBar seekBar;
    /**
     * Self-rescheduling progress tick: it shows the service position, then posts itself again
     * after 1000 ms only while the service reports playing, so the chain ends by itself after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text shows
                    // "0:00" instead of a formatted value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The tick is reposted through the seek bar when one is cached, otherwise
                        // through the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Same update without a seek bar; onStop sets seekBar to null, and the Stopped
                    // broadcast looks it up again.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * View references below are looked up lazily by their setters and cleared in onStop or
     * playTrack to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean autoPlayPending;
    /**
     * Contents and scroll position of the track info dialog (dialog 2); they are saved in
     * onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configChanging;
    /**
     * The refresh menu item, or null before the options menu exists or when the menu removed it
     * because no refresh applies.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh action view should be expanded once the menu item exists; saved
     * under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefresh;

    /**
     * Item whose info is being fetched for the progress dialog (dialog 3); saved as a Parcelable
     * so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which live-stream metadata is skipped; isNewBadHtml compares against it, and it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Last text shown as the track title, saved across recreation and compared with the "no track"
     * string by the receivers.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item uses its group id to pick the action and the row position as its item
        // id, which onContextItemSelected reads back; positions the playlist rejects get no menu
        // at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 opens track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a phone ringtone also needs a device with telephony, checked by
            // hasPhoneService.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131382_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With permission now granted, the stored request resumes at the
                // storage-permission step; without it the stored request is dropped.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    checkWriteStoragePermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    play.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
                    // Extras are read by the service when the play intent is delivered through
                    // startService.
                    play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(next);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user, not track completion, requested
                        // the advance.
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the mode resolved by
                // getShuffleMode as the current state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the current mode counts as OFF, so the first press selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; items with id -1 go
        // straight to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one path: write-settings permission first (requesting it if
                // needed), then storage permission, then SetRingtoneService; the handler reports
                // the click consumed even while a dialog is still pending.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(1, pos);
                        } else {
                            requestWriteSettings(1, pos);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(2, pos);
                        } else {
                            requestWriteSettings(2, pos);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(3, pos);
                        } else {
                            requestWriteSettings(3, pos);
                        }

                        return true;
                    }

                    break;

                // Share sends plain text built from the selected row; when that text is empty the
                // app label is used, and an unresolved row or missing playlist shows an error
                // toast and falls through to the final return.
                case 4:
                    if (shareAllowed) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    String appName = AppLabels.getLabel(this, accentColor);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }

                    break;

                // Track info: the info dialog is prepared in onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the matching info task.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;
                }

                // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
                // given to the cache service, which starts playback after downloading; live
                // streams and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the play and load intents created here do not reuse or replace one
                            // another.
                            int reqCode = IdGenerator.next();
                            int flags = 0;

                            Playlist curPlaylist = playlist;
                            String title = audioItem.title;

                            Intent play = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);

                            play.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", pos);
                            play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                            if (curPlaylist != null) {
                                play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", curPlaylist.id);
                            }

                            // The manager action prefix and a PendingIntent that reloads the saved
                            // playlist file travel with the play intent for use when it is finally
                            // delivered.
                            play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131382_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                play.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                            }

                            Intent load = Radio131382_PlaylistManager.createLoadIntent(this, "Radio131382_playlist.json");
                            play.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), load, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, play, flags);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                                // play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent download = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    download.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                    download.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(download);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                // Download only: the same checks as above, but no playback request is attached, so
                // AUTOPLAY is false on the intent path.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent newIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                newIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                newIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);

                                startService(newIntent);
                            }

                            return true;
                        }
                    }

                    break;
                }

                // Cancelling a download needs the bound cache service; without it the action does
                // nothing and still returns true through the final return.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Both groups simply play the row, the same as tapping it.
                case 14:
                case 15: {
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pause applies only when the row is the current track of the playlist the service
                // holds; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean valid = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                            valid = true;

                        if (valid) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                            isPlayingThisPlaylist = true;

                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }

                    break;
                }

                // Resets the saved playback position of the row to 0; if the row is the service's
                // current track playback is stopped first, and with no bound cache service and no
                // active track nothing changes.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = false;
                        boolean needResetProgress = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                            isPlayingThisPlaylist = true;

                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (cacheService != null)
                                cacheService.setProgress(
                                        playlist.getUri(pos), 0);

                            needResetProgress = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(pos), 0);

                            needResetProgress = true;
                        }

                        if (needResetProgress) {
                            // The list is redrawn so the row shows its reset progress; true is
                            // returned here, and the final return covers the no-adapter case.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                // Deletes the row's cached file, directly through the bound cache service or by
                // starting it with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent delete = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                delete.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);

                                startService(delete);
                            }

                            return true;
                        }
                    }

                    break;
                }

                // Groups not handled above, including ones added by the superclass, go to the
                // superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch still report the menu click as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved first because onStart registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131382_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the radio controls layout; NO_ID keeps the inflated layout's
            // own id instead of overriding it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // The buttons are looked up only if still null, so references set earlier are kept.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list is a vertical LinearLayoutManager list; the adapter is attached later by
        // refreshList once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppLabels.getLabelId(this);

        boolean showingTrackInfoTemp = false;
        // Restores track info dialog contents, refresh flags and title text saved by
        // onSaveInstanceState; an absent key yields null or false.
        if (savedInstanceState != null) {
            showingTrackInfoTemp = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoTemp;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending info fetch counts as a showing dialog here, which makes the playlist load
            // below pass a maximum age of 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingTrackInfoTemp = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also stores it again in statusText through setTrackTitle.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading, this activity does not start a second load
        // and waits for the manager's broadcast instead.
        if (!Radio131382_PlaylistManager.isLoading(this)) {
            // Create the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131382_track_types, R.array.Radio131382_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Try to get the playlist from the Playlist Manager.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // The normal maximum age is one day, 24*60*60*1000 = 86,400,000 ms; while track
                // info is showing or pending, 0 is passed instead.
                if (showingTrackInfo || showingTrackInfoTemp)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlists that don't need expanding are built directly from the resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio131382/radio_playlist_515450_260045_131382";
                // The four arrays are read in parallel, so entry i of files, titles, descriptions
                // and types describe the same track.
                Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Radio131382_track_files, R.array.Radio131382_track_titles, R.array.Radio131382_track_descriptions, R.array.Radio131382_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same id expandPlaylist gives, so both
                // build paths produce a playlist with matching id.
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // Attaches the adapter and restores the saved scroll position for the
                // resource-built playlist.
                refreshList();
            }
        } else {
            // Only a fresh create recomputes expandability; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131382_track_types, R.array.Radio131382_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager is still expanding, so the refresh action view is expanded, or deferred
            // via refreshPending until the menu exists.
            if (Radio131382_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotationIndex = display.getRotation();

        // -1 makes applyToolbarTheme take its text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info; its content is filled in onPrepareDialog on every show,
            // and OK or cancel clear showingTrackInfo so the dialog is not restored after
            // recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = builder;

                break;
            }

            // Dialog 3 is an indeterminate progress dialog shown while an info task runs;
            // onPrepareDialog starts the task.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and drops the pending
                        // item; removeDialog discards the managed instance so a later
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh applies, and a deferred expand request
        // recorded in refreshPending is carried out now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                stopRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);
    }

    @Override
    protected void onDestroy() {
        // A still-running info task is cancelled so its callback cannot touch dialogs of a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.refresh: {
                // The scroll position and playback state are saved before the manager expands the
                // playlist again.
                savePlayerState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            // The shuffle items leave handled false, so after the mode is applied the superclass
            // still receives the item and its answer is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                String nowPlaying = "";

                // The service's now-playing text is used unless it is empty or equals the "no
                // track" string; a remote current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem activeTrack = audioService.getCurrentItem();
                    if (activeTrack != null && activeTrack.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += activeTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: with nothing playing and no current item, the text becomes listening_to
                // formatted with the app label.
                if (nowPlaying.length() == 0) {
                    String appName = AppLabels.getLabel(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }

                handled = true;

                break;
            }
        }

        // Unhandled items are offered to the superclass, and false is returned only when it also
        // declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause means the list position and playback state survive even if the process
        // is killed before onStop.
        savePlayerState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The dialog is filled only when it is meant to be showing and its view was inflated
            // in onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // An empty or missing title shows the "no title" string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackTitleView.setText(trackInfoTitle);
                    else
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream statistics, description) follows one
                // rule: a non-empty value shows heading, divider line and text, while an empty or
                // null value sets all three to GONE so no blank section remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs on a later pass of the message
                            // queue, after the new description text has been laid out and the
                            // saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks the info task by item kind: live streams use MetadataTask, assets use
            // AssetInfoTask on an opened file descriptor, and other items use StreamInfoTask on
            // their uri.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Metadata is fetched only when the uri differs from lastBadHtml; for that uri
                    // the dialog is shown straight away with TrackInfo2.empty().
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;

                        // Radio131382$15 receives this activity and the item and is handed to
                        // MetadataTask as its result listener.
                        MetadataTask.ResultListener callback = new Radio131382$15(this, audioItem);

                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = audioItem;

                    TrackInfoCallback callback = new Radio131382$16(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String filename = audioItem.uri;

                            // Asset paths are relative to the playlist folder; example: folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                filename = assetFolder + "/" + filename;

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and Radio131382$17 is posted to the UI thread for this item.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(new Radio131382$17(this, audioItem));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, Radio131382$18 is posted to the UI thread instead of
                // starting a task.
                if (handler != null)
                    handler.post(new Radio131382$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values of RingtoneManager
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; a denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 1);

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 2);

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 4);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later permission result cannot
        // act on a stale position.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-reads the manager's status: EXPANDED triggers a
        // new expansion, SAVED reloads the saved file with a one-day (86,400,000 ms) maximum age,
        // and other states do nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio131382_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // Try to get the saved playlist from the Playlist Manager.
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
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
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while an info fetch is pending; onCreate treats its presence as an open info
        // dialog.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // omitted and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start so a preference changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // START with player type 3 creates the service if needed; serviceBinding stays set until
        // onStop so no second bind is made meanwhile.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value marks whether a binding exists, which onStop needs to decide
        // whether to unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, so an onStart that follows
        // onStart without an onStop does not register it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the current service state at once when the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on every stop, unless the manager is
        // already saving one.
        if (playlistExpandable && !Radio131382_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache connection is dropped first, then the playback connection; both flags are
        // reset so onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // Dropping these references forces fresh lookups after restart, and updatePlaybackUi
        // rewrites the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The progress tick is removed and the time view made visible so it is not left hidden
        // mid-blink.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh action view and clears the deferred request.
        startRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultTextColor) {
        // -1 means no swatch was found, and the controls keep their background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(defaultTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen; most
        // playback UI updates and every AudioServiceReceiver action depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean retVal = true;

        // Write-settings access is a special permission only from Android 6.0 (API 23); on older
        // releases the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this))
                retVal = true;
            else
                retVal = false;
        }

        return retVal;
    }

    private boolean hasPhoneService() {
        boolean retVal = true;

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none, e.g. a tablet without telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                retVal = false;
        }

        return retVal;
    }

    private void stopRefreshAnimation() {
        // Expands the refresh item's action view; before the menu exists the request is remembered
        // in refreshPending and carried out by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void startRefreshAnimation() {
        // Collapses the refresh item's action view if it exists and always clears any deferred
        // expand request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist, so another screen's playback does
        // not alter these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when trackTitleView is null, i.e. after onStop or
                // playTrack cleared it; otherwise broadcasts keep it current.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single progress chain running instead of stacking
                    // another one on each call.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean active) {
        boolean showPause = false;

        // The pause button replaces play only when playback is active and on this playlist;
        // otherwise play shows and pause is hidden.
        if (active && isPlayingThisPlaylist())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = false;

        // A null uri is never new; any other value is new unless it equals lastBadHtml.
        if (html != null && !html.equals(lastBadHtml))
            isNewBadHtml = true;

        return isNewBadHtml;
    }

    private boolean cachedFileExists(String fileName) {
        // Requires a bound cache service and a non-empty name, then checks the path the service
        // resolves for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void applyToolbarTheme(int defaultColor) {
        // -1 means derive the text colour from the toolbar theme attribute; if that theme is
        // missing, the previous defaultColor (initially 0xdfffffff) is kept.
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.defaultColor = defaultColor;
            }
        } else {
            this.defaultColor = defaultColor;
        }

        toolbarColor = this.defaultColor;
        // toolbarColor is the default colour tinted through the toolbar theme, or the default
        // itself when no theme is set.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId),
                    this.defaultColor);
        }

        // The same colour tints play, pause and stop icons with SRC_IN, which keeps each icon's
        // shape and replaces its colour, plus the title and time text.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.action.SAVE",
                null, this, Radio131382_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131382_playlist.json");

        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // started, because the manager takes it from there rather than from the intent.
        Radio131382_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void savePlayerState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and position 0 is saved
            // instead.
            int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItem != -1)
                listIndex = completelyVisibleItem;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Playback state name and current index are stored only when a playlist
                        // exists; commit writes synchronously so values are on disk before the
                        // activity stops.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void requestWriteSettings(int requestCode, int position) {
        // The request is stored before the dialog so the answer from the settings screen, handled
        // in onActivityResult, can resume it.
        pendingRequestCode = requestCode;
        pendingItemId = position;

        String rationale = this.getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens this package's write-settings page; the result returns under
                        // request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));

                        startActivityForResult(intent, 50);
                        break;
                    }

                    // Declining or cancelling drops the stored request so no later callback acts
                    // on it.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void showPermissionDialog(
            String rationale, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and distinguishes them by the which argument.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();

        dialog.show();
    }

    private void checkWriteStoragePermission(int requestCode, final int position) {
        // Stored first because the asynchronous permission paths finish in
        // onRequestPermissionsResult, which reads pendingItemId.
        pendingRequestCode = requestCode;
        pendingItemId = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the rationale dialog comes first
            // and requests the permission only after OK; otherwise the permission is requested
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = this.getString(R.string.file_save_permission_request);

                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pendingRequestCode is used here because this listener
                                // runs later, after the dialog.
                                ActivityCompat.requestPermissions(Radio131382.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // With storage permission already granted the tone is set at once; request codes 1 to
            // 3 map to RingtoneManager ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the tone type that could not
        // be set.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // An invalid index leaves audioItem null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on any device.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder for resolving
                            // asset paths, and the RingtoneManager type.
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams have no file to copy and cannot become a tone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        int labelId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String result = getString(labelId);

        return result;
    }

    private void setTrackTitle(String status) {
        // Storing the text before updating the view keeps statusText in step even when the view is
        // not found.
        this.statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both the local and the service's playlist so the two stay in step, then
        // is stored by name under "PLAYLIST_MODE" in the shared audio preferences.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service applies repeat mode through its own setter; the local playlist and the
        // "REPEAT_MODE" preference receive it too.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void playTrack(int newTrackIndex) {
        // The selection moves even when no service is bound, so the list reflects the choice
        // before playback can start.
        if (playlist != null)
            playlist.setCurrentIndex(newTrackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        // Nothing plays unless the adapter resolves an item at that index and the service is
        // bound.
        if (adapter != null)
            audioItem = (AudioItem)((PlaylistAdapter)adapter).getItem(newTrackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            int trackIndex = newTrackIndex;
            play.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);

            startService(play);

            // Cleared so updatePlaybackUi writes the new track's title.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            // Example: title "Song", album "A", artist "B", no year gives "Song (A, B)"; a remote
            // item adds " " and its uri; with no title the uri alone is used.
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying += trackTitle;

                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // The parenthesised part lists album, artist and year in that order, separated by
                // ", ", and is left out when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", ";

                            nowPlaying += artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", ";

                            nowPlaying += year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", ";

                            nowPlaying += year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    String url = audioItem.uri;
                    nowPlaying += url;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }

        // Every result, even an empty one, is wrapped in the listening_to format string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the saved playlist file unless it is older than maxAgeMillis, and
        // answers with a loaded or not-loaded broadcast.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.action.LOAD",
                null, this, Radio131382_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131382_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131382_PlaylistManager.class);

        // A template playlist with this screen's path, id and modes is placed in the manager's
        // static slot before the EXPAND intent starts.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio131382/radio_playlist_515450_260045_131382";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio131382_PlaylistManager.setCurrentPlaylist(pe.build());

        // The manager gets the same four parallel arrays onCreate uses, and SAVE_AFTER_EXPANDING
        // asks it to write the result to the playlist file.
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131382_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131382_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131382_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131382_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131382_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Expands the refresh action view while expansion runs; the expanded or error broadcast
        // collapses it.
        stopRefreshAnimation();
    }

    private SharedPreferences getAudioPrefs() {
        // Private preferences file shared by setShuffleMode and setRepeatMode.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Precedence is the activity's playlist, then the service's shuffle mode, then
            // SEQUENTIAL.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131382));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlayerState, or to the top when nothing was saved.
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play starts only if the service is stopped, or paused on a different playlist, so a
        // track the user paused here is not overridden.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is consumed even if playback was not started, so it applies
                // at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Skipped when no service is bound or no updated playlist exists.
        if (audioService != null && updatedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service holds a playlist that does not match this screen's, it is
                // replaced only if it is the same playlist as the updated one; otherwise the
                // service keeps its own and the method returns.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(updatedPlaylist))
                        return;

                    // The service playlist's current index is trusted only if its item equals the
                    // service's current item; otherwise the item is searched in the updated list,
                    // first as an item and then by uri.
                    int currentPos = currentPlaylist.getCurrentIndex();
                    if (currentPos == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // Example: the playing item was at index 3 and sits at index 5 after
                            // reload, so indexOf returns 5 and the updated list selects 5.
                            currentPos = updatedPlaylist.indexOf(nowPlaying);
                            if (currentPos == -1)
                                currentPos = updatedPlaylist.indexOfUri(nowPlaying.uri);
                        } else {
                            currentPos = -1;
                        }
                    }

                    if (updatedPlaylist.isValidIndex(currentPos))
                        updatedPlaylist.setCurrentIndex(currentPos);
                }

                // The service's playback state is copied so the list shows the correct playing or
                // paused marker.
                updatedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing the task and pending item first keeps a late cancel of dialog 3 from cancelling
        // a finished task.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with TrackInfo2.empty(); that instance and null both
                    // mean no stream metadata.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle();
                        // Example: title "Station" with song "Tune" becomes "Station", a blank
                        // line, then "Tune"; with no song text the title alone is used.
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + eol + eol + trackInfoTitle;
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status counts as online; the stream block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String onlineStatus = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + eol;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Only the title, stream and description sections are filled here; the other
                    // fields are emptied so their sections hide.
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

    private static String getEventName() {
        // Always yields "radio_event".
        String eventName = "Radio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk, the
     * network policy and the player, then redraws the list when anything changed; activity must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131382 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;

            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                // Read once per run, so a network change during the loop applies only on the next
                // run.
                boolean canCacheToDisk = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();

                AudioService player = activity.audioService;
                if (player != null) {
                    // Only the item the service is playing from this same playlist counts as
                    // current; otherwise AudioItem.empty() is compared, which matches no row.
                    boolean isActivePlaylist = list.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? player.getCurrentItem() : AudioItem.empty();

                    for (int track = 0, numTracks = list.size(); track < numTracks; ++track) {
                        // Checked per track so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = list.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Pinned entries stay pinned only while caching is allowed and the
                                // file still exists; a downloaded, unpinned entry becomes pinned
                                // under the same conditions or is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(canCacheToDisk && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCacheToDisk && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed;
                                // entries left marked PLAYING or STREAMING are set to STOPPED
                                // unless they are the current item.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (isActivePlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and file checks run; unchanged entries
                    // continue early so cacheChanged stays false.
                    for (int track = 0, numTracks = list.size(); track < numTracks; ++track) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = list.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (canCacheToDisk && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setPinned(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCacheToDisk && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The Boolean result reaches onPostExecute on the UI thread.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean)result;

            // The list is redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playback service's broadcasts and applies them to the controls, but only while
     * the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // null or unknown text.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    case Stopped: {
                        // Stopped resets seek bar, time and buttons, ends the blink, and clears
                        // the title unless it already shows the "no track" string.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing: {
                        // Playing refreshes the controls and restarts the progress tick through
                        // updatePlaybackUi.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Paused starts the blink that shows the position is held.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    // Preparing shows the new title and the pause button at once and resets the
                    // position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                }

                // Every state change redraws the list so row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0 and is shown as "0:00"-style
                    // formatted time.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string; after a stop, incoming text is
                // replaced by "" unless the title already reads "no track".
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (Radio131382.this.audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped && Radio131382.this.statusText != null && !Radio131382.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the track title.
                String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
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
     * Receives the playlist manager's broadcasts; load and expand results replace the playlist, a
     * failed load starts an expansion, and errors only collapse the refresh view after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is resynced when it has no
                // playlist or holds the one being replaced.
                boolean syncPlaylistAndPlayer = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                        syncPlaylistAndPlayer = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacing the playlist, so the old playlist's shuffle mode carries
                // over while repeat mode resets to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static slot rather than in the
                // broadcast.
                Playlist updatedPlaylist = Radio131382_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist is written back to its file.
                    savePlaylistFile();

                    if (syncPlaylistAndPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service still paused on this playlist resumes the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist load failed. Start expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except the file is not written here because
                // the expand request asked the manager to save.
                boolean syncPlaylistAndPlayer = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                        syncPlaylistAndPlayer = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio131382_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (syncPlaylistAndPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the refresh action view whether or not a playlist came back.
                startRefreshAnimation();
            } else if ("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, collapsing the refresh view.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // Playlist expansion failed.
                            startRefreshAnimation();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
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
}
