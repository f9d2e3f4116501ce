/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * now-playing line, all driven by a bound AudioService that receives playback commands as intents.
 * The playlist is built straight from resource arrays, or, when those arrays call for expansion,
 * comes from a playlist manager service that loads a saved JSON copy or expands the arrays and
 * answers with local broadcasts. Each answer replaces the playlist field, is handed to the player
 * where that does not disturb another playlist, and redraws the list. Player state arrives both by
 * broadcast and by one-second polling, while a bound AudioCacheService and a background sync task
 * keep per-track cache states in line with the player. A per-track context menu shows track info
 * through two managed dialogs, shares text, manages downloads, or sets a track as a ringtone after
 * permission steps. onStart binds both services and registers the receivers, and onStop undoes
 * each of those steps.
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

public class Radio131322 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.OnItemContextMenuListener{
    private static boolean debug = true;
    
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
     * id is one above the info dialog's, so the two never collide.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it from AppLabels.getLabelId, and share falls back to
     * the matching app label when no track text can be built.
     */
    int accentColor = -1;
    /**
     * Can be replaced by the service's own instance on connect, or by the manager's instance after
     * a load or expand broadcast; many methods check it for null.
     */
    private Playlist playlist;
    private StatusTask cacheClient;
    /**
     * Looked up lazily only in the Stopped branch of the audio receiver and cleared in onStop, so
     * progress code checks it for null before use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached lookup; playTrack and onStop clear it so the next updateFromService fetches the
     * now-playing text again.
     */
    private TextView trackTitleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private int toolbarColor;
    /**
     * ARGB default of mostly opaque white; applyThemeColors replaces it with the toolbar theme's
     * text color when one is found.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected; serviceStarting is set as soon as a bind is
     * requested and stays true until onStop, which keeps onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart and is also set on connect, so onStop unbinds
     * only a connection that was actually requested.
     */
    private boolean cacheBound;
    
    /**
     * All three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
     * entry and the matching context actions do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * -1 means no ringtone request is in progress; pendingType is 1, 2 or 3 for ringtone,
     * notification or alarm and also serves as the permission request code, and every path that
     * ends the flow resets both fields.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Flipped by each run of blinkTask, so consecutive runs alternate the time view between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private final Handler handler = new Handler();
    
    private int rotation = -1;
    
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * True when the resource arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and survives recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connect or playlist refresh starts track 0, unless autoPlayTrack
     * asks for a specific track first.
     */
    private boolean refreshPending;
    /**
     * Index taken from the "AutoPlayTrack" extra of the launching intent; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The running track-info fetch, cancelled when the progress dialog is cancelled or the
     * activity is destroyed; onTrackInfoReady clears it.
     */
    TrackInfoTask currentTask;
    
    /**
     * Whether the options menu keeps its refresh item; saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * then shows it.
     */
    private boolean progressOnReady;
    private MenuItem refreshMenuItem;
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    private AudioServiceReceiver audioReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private LocalBroadcastManager broadcastManager;
    
    private CacheSyncTask cacheTask;
    
    /**
     * Contents of the track-info dialog, saved and restored across recreation so the dialog can be
     * rebuilt; trackInfoScrollY is the scroll offset of its description.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;//used to restore position
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * Parcelable so a recreated activity fetches it again.
     */
    AudioItem pendingItem;
    //url of the last live stream that gave no metadata
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * Handles the player binding: it takes the service instance, refreshes the controls, and
     * reconciles the activity's playlist with the one the service holds before starting any
     * requested autoplay.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; that reference may be empty, which is
            // why each later use checks audioService for null.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateFromService();
    
            // A service already paused on this playlist restarts the blinking time display,
            // matching the Paused handling in the audio receiver.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTask != null) {
                    blinkTask.start();
                }
            }
            
            // Three cases: the service holds the same non-empty playlist, and its instance is
            // adopted so both sides share one object; the service holds no playlist or an empty
            // one, and ours is handed over; or it holds a different playlist, which is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        //switch to audio service's reference
                        playlist = servicePlaylist;
                        // playerType is set to 3, the same value this activity sends as
                        // PLAYER_TYPE in its play intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over refreshPending; the early return skips the track-0
                // start but still clears refreshPending, so only one track starts.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }
    
        // Only the flag is cleared; audioService keeps its reference until onDestroy, so code that
        // checks audioService for null can still reach it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Handles the cache binding: it sets the cache files, then starts a CacheSyncTask; the task's
     * activity field must be set before execute because doInBackground reads the activity's fields
     * through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131322_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio131322.this;
            cacheTask.execute();
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    
    /**
     * Each tick shows or hides the elapsed-time view in turn; started while playback is paused and
     * stopped on Preparing, Playing, Stopped and in onStop, each of which makes the view visible
     * again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Polls the service position and reposts itself one second later only while the service
     * reports playing, so the chain ends on its own after pause or stop; a position of -1 shows
     * "0:00".
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
     
                    // The seek bar branch and the text-only branch do the same update; the seek
                    // bar, when present, is used as the posting view.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
     
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as "title (artist, album, year)", leaving out empty parts, and appends
     * the URI for remote items. For example title "Song", no artist, album "Live", year "1999"
     * gives "Song (Live, 1999)"; an item without a title uses its URI alone. The result is always
     * passed through the listening_to format string, even when the built text is empty.
     */
    private String buildTrackText(AudioItem item) {
        String msgText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if(hasArtist || hasAlbum || hasYear) {
                    msgText = title + " (";
                    
                    if(hasArtist) {
                        msgText += artist;
                        if(hasAlbum) {
                            msgText += ", " + album;
                        }
                        if(hasYear) {
                            msgText += ", " + year;
                        }
                    } else if(hasAlbum) {
                        msgText += album;
                        if(hasYear) {
                            msgText += ", " + year;
                        }
                    } else if(hasYear) {
                        msgText += year;
                    }
                    msgText += ")";
                } else {
                    msgText = title;
                }

                // Remote items also carry their URI so the receiver of the share can open the
                // stream, separated from the title part by one space.
                if(item.isRemote()) {
                    if(msgText.length() > 0) {
                        msgText += " ";
                    }
                    msgText += item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                msgText = item.uri;
            }
        }
    
        msgText = getString(R.string.listening_to, msgText);
        
        return msgText;
    }
    
    //asks for storage permission first if needed
    private void setAsRingtoneWithPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used rather than the parameter because the
                                // listener runs later, after the dialog; both hold the same value
                                // unless another request has replaced it.
                                ActivityCompat.requestPermissions(Radio131322.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                                
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                
                // Back key or touch outside dismisses by cancel rather than by button, so the
                // pending request is dropped here too.
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };
                
                showConfirmDialog(msg, listener, cancelled);
                return;
            }
            // No rationale needed, so the system prompt is shown directly; the pending fields stay
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
     * maxAgeMillis old; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.LOAD", null, this, Radio131322_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131322_playlist.json");
        i.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }
    
    /**
     * The same click listener serves both buttons, so it must tell OK from Cancel by the "which"
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onOk)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }
    
    /**
     * Callback from the info tasks. It clears the fetch state at once and posts the dialog work to
     * the handler, where it closes the progress dialog, fills the info fields and shows the info
     * dialog.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Local variable shadowing the field of the same name; it is copied to the
                    // field below through Radio131322.this.
                    String infoShoutcast;
                    
                    // The comparison is by reference against TrackInfo2.empty(), so only that
                    // exact instance counts as no metadata.
                    if(info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song title; without one it is just the track title.
                        if(info.getSongTitle().length() > 0) {
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Status reads online when info.status is non-zero; each stat line is
                        // followed by the platform line separator except the last, bitrate line.
                        infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoShoutcast += nl;
                        infoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        infoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        infoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    
                    Radio131322.this.infoShoutcast = infoShoutcast;
                    
                    // Stream info carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    //call this when user selected new shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist p;
        if(audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if(p != null) {
            p.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    //call this when user selected new repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if(playlist != null) {
            playlist.repeatMode = repeat;
        }
        
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist; otherwise play is
     * shown, even while another playlist plays. The two buttons are always in opposite states.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * True for any non-null URL other than lastBadHtml, the last live stream known to give no
     * metadata; a null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Needs a bound cache service to resolve the file name to a path; an unbound service, null or
     * empty name gives false without touching the disk.
     */
    private boolean cacheFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getCachePath(file)).exists();
    }
    
    /**
     * Second permission step for ringtones: on OK it opens the system screen for changing system
     * settings for this app's package with request code 50, and onActivityResult resumes the flow;
     * any other outcome clears the pending request.
     */
    private void showWriteSettingsDialog(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettings.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(writeSettings, 50);
                        break;
                        
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelled);
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    //adopts the service's current track into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist p) {
        if(audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                
                // The comparison uses the playlist field, which both receivers have already set to
                // p before calling this method.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    int ai = servicePlaylist.getCurrentIndex();
                    // Re-matching is needed when the service has no current index or its index no
                    // longer points at the item it is playing.
                    if(ai == -1 || !AudioItem.areSame(servicePlaylist.getItem(ai), audioService.getCurrentItem())) {
                        //adopt track by item
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            //adopt track by instance
                            ai = p.indexOf(item);
                            if(ai == -1) {
                                //adopt track by url
                                ai = p.indexOfUri(item.uri);
                            }
                        } else {
                            ai = -1;
                        }
                    }
                    if(p.isValidIndex(ai)) {
                        p.setCurrentIndex(ai);
                    }
                }
                // Copies the service's playback state so the list draws the right indicator for
                // the new instance.
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Sets the control colors: a foreColor of -1 means take the text color of the toolbar theme,
     * keeping the previous color if the theme attribute is missing. SRC_IN tints every opaque
     * pixel of the play, pause and stop icons with textColor, and toolbarTextColor is the theme's
     * tinted variant of it.
     */
    private void applyThemeColors(int foreColor) {
        int themeResId;
        if(foreColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = foreColor;
            } //else use previous color
        } else {
            textColor = foreColor;
        }
        toolbarTextColor = textColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        
        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(textColor);
        }
        
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(textColor);
        }
        
        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for the ringtone type a phone; any failure shows a long toast. Notification and alarm sounds
     * do not need a phone. On success SetRingtoneService gets the item, the playlist folder and
     * the ringtone type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        boolean externalStorageIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(externalStorageIsMounted) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if(hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the time view up once and caches it; a layout without it makes this a no-op.
     */
    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * Moves the playlist cursor, then starts the service with a play intent for the index. The
     * adapter must have an item there and the service must exist, else nothing is sent. The title
     * view is cleared so the next updateFromService refreshes the title; when not yet bound it
     * binds and returns, and the connection callback does the update.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceStarting = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateFromService();
        }
    }
    
    /**
     * Stores the text even when the title view cannot be found, so saved state and the receivers
     * see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Hands the manager a fresh, empty playlist shell with this activity's path, class-name id,
     * current shuffle mode and repeat OFF, then asks it to expand the four resource arrays and
     * save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress
     * shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131322_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131322/radio_playlist_515450_260045_131322";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131322_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131322_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131322_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131322_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131322_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131322_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved "listIndex", 0 if none. Autoplay runs only when the service is stopped, or paused on a
     * different playlist: && binds tighter than ||, so a service paused on this playlist is never
     * restarted. refreshPending is cleared only when one of the two autoplay branches ran.
     */
    private void refreshPlaylistView() {
        if(playlistView == null) {
            return;
        }
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131322));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    
        // getPreferences is the per-activity store, separate from the named file used by getPrefs;
        // savePlaybackState writes "listIndex" here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }
    
    /**
     * Named preference file shared with any other code that opens the same name, unlike
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Falls back in order: the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index; nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    //returns true if this activity's playlist is current player's playlist
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission to change system settings is granted at install, so it
     * always reads true there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing telephony service is treated as a phone; only a reported phone type of NONE counts
     * as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Expands the refresh item's action view now if the menu exists; otherwise progressOnReady
     * makes onCreateOptionsMenu do it once the item is found.
     */
    private void showRefreshing() {
        boolean startWhenReady;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressOnReady = startWhenReady;
    }
    
    private void hideRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    /**
     * Only acts while the service plays this activity's playlist. The title is reloaded only when
     * the view cache was cleared, and the progress chain is removed before being reposted so
     * repeated calls never leave two chains running.
     */
    private void updateFromService() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressTask);
                    timeCurrentView.postDelayed(progressTask, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The playlist is passed through the manager's static holder before the SAVE request starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.action.SAVE", null, this, Radio131322_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131322_playlist.json");
        Radio131322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * A negative index, such as a click on no row, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's item id is the row index and its group id names the action (6 info, 1 to 3
     * sound types, 4 share); onContextItemSelected switches on the group and reads the index back
     * from the item id. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131322_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Class names read from a string-array resource.
     */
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
        return activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 is the write-settings screen opened by showWriteSettingsDialog; if the permission
     * is now granted the pending request continues at the storage-permission step, else it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingItemId != -1) {
                    setAsRingtoneWithPermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it plays this playlist; otherwise they move this playlist's cursor and redraw the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if(id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch(repeatMode) {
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

    /**
     * The item id is the track index; -1 and unknown groups go to the superclass. Groups 6 and 1
     * to 4 match the entries made in onCreateItemContextMenu, and groups 11 to 19 act on the
     * download, cache and playback of the indexed track. Every handled group returns true even
     * when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem selected;
        
        switch(groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem.
            case 6:
                if(playlist != null) {
                    selected = playlist.getItem(index);
                    if(selected != null) {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
                
            // Groups 1 to 3 share one flow: with the settings permission they go straight to the
            // storage check, otherwise the write-settings dialog comes first and onActivityResult
            // resumes.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setAsRingtoneWithPermission(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                return true;
                
            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setAsRingtoneWithPermission(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                return true;
                
            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setAsRingtoneWithPermission(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                return true;
                
            // Shares the track text as plain text; an empty result falls back to listening_to with
            // the app label.
            case 4:
                if(shareEnabled) {
                    intent = null;
                    if(playlist != null) {
                        selected = playlist.getItem(index);
                        if(selected != null) {
                            String text = buildTrackText(selected);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
                
            // Downloads a track, then plays it: the play intent is wrapped in a PendingIntent that
            // the cache service fires when the download completes. Each PendingIntent gets a new
            // request code from IdGenerator so it is not merged with an earlier one built from an
            // equal intent.
            case 11:
                //download the track, then play it
                if(playlist != null) {
                    selected = playlist.getItem(index);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int commandId = IdGenerator.next();
                        Playlist mPlaylist = playlist;
                        String mTrackTitle = selected.title;
                        
                        Intent intent2 = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if(mPlaylist != null) {
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", mPlaylist.id);
                        }
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131322_PlaylistManager.getActionPrefix());
                        if(mTrackTitle != null && !mTrackTitle.isEmpty()) {
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", mTrackTitle);
                        }
                        Intent loadIntent = Radio131322_PlaylistManager.createLoadIntent(this, "Radio131322_playlist.json");
                        // The load intent lets whoever fires the play intent reload this playlist
                        // from its JSON file first.
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        
                        PendingIntent streamAction = PendingIntent.getService(this, commandId, intent2, 0);
                        
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by intent with AUTOPLAY true and the PendingIntent attached.
                        if(streamAction != null) {
                            if(cacheService != null) {
                                cacheService.download(selected.uri, false, true, streamAction);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", selected.uri);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", streamAction);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
                
            // Download only; the intent fallback sets AUTOPLAY to false.
            case 12:
                if(playlist != null) {
                    selected = playlist.getItem(index);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadFile(selected.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", selected.uri);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
                
            // Cancelling needs the bound service; there is no intent fallback.
            case 13:
                if(playlist != null && cacheService != null) {
                    selected = playlist.getItem(index);
                    if(selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
                
            case 14:
            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;
                
            // Pause and stop act only when the row is the service's current track of this same
            // playlist.
            case 16:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
                
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
                
            // Resets the stored playback progress of the track to 0, stopping playback first when
            // it is the current track; the list is redrawn only when something changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean refresh = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if(refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
                
            // Deletes the cached file, through the bound service or by DELETE intent when unbound.
            case 19:
                if(playlist != null) {
                    selected = playlist.getItem(index);
                    if(selected != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
                
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Sets up the controls and the list, restores dialog and refresh state from a saved bundle,
     * reads the autoplay extra, and then obtains the playlist; the track-info dialog itself is
     * restored by the managed-dialog mechanism.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio131322_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the inflated layout's own id instead of
            // giving it the stub's.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if(inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if(accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Despite the name this tracks the track-info dialog, not playback: it is true when the
        // dialog was showing or its fetch was pending.
        boolean paused;

        if(savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = paused;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means the progress dialog was up, so the same reduced max age applies
            // as for a showing dialog.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                paused = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            paused = false;
        }
    
        Intent intent = getIntent();
        if(intent != null) {
            // An index in "AutoPlayTrack" is played once the playlist is shown and the service is
            // connected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;

        // When the manager is already loading, as after recreation mid-load, no second request is
        // sent; the pending broadcast delivers the playlist.
        if(!Radio131322_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio131322_track_types, R.array.Radio131322_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while the info dialog or its
                // fetch is involved, 0 is passed instead.
                long maxAge = !showingTrackInfo && !paused ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131322/radio_playlist_515450_260045_131322";
                expander = expander.fromResources(this, R.array.Radio131322_track_files, R.array.Radio131322_track_titles, R.array.Radio131322_track_descriptions, R.array.Radio131322_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // Recomputed only on a fresh start, because a saved bundle already restored both
                // flags.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131322_track_types, R.array.Radio131322_track_files);
            }
    
            if(Radio131322_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
    
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and both of its exits clear showingTrackInfo. The progress dialog's cancel stops the running
     * fetch and removes the dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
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
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task, cancelling just dismisses the dialog and
                        // pendingItem stays set.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                dlg = dialog;
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        
        return dlg;
    }

    /**
     * Shows share as an always-visible action when shareVisible, and keeps the refresh item only
     * when needRefresh; a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if(shareVisible) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if(itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //progress was requested before the menu existed
            if(progressOnReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The fetch is cancelled and references dropped so no callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them after the mode is set.
     * Refresh saves the list position before expanding, and the repeat items are handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        
        boolean handled;
        
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
        
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            // Prefers the service's now-playing text unless it is the no_track string, adding the
            // URI of a remote item; without a service track it builds text from this playlist's
            // current item, and it falls back to the app label.
            case R.id.share: {
                String url = "";
                
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.isRemote()) {
                        if(url.length() > 0) {
                            url += " ";
                        }
                        url += item2.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildTrackText(playlist.getCurrentItem());
                }
                
                if(url.length() == 0) {
                    url = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;
            }
        
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
        
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
        
            case R.id.stop:
                if(audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        
            default:
                handled = false;
                break;
        }
        
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Saving on pause keeps the list position and track state even if the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * Runs on each showing. For the info dialog it fills the title and hides every empty section
     * with its heading and divider. For the progress dialog it starts the fetch for pendingItem,
     * choosing a task by item kind, so each showDialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(infoArtist == null || infoArtist.length() == 0) {
                    if(artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if(artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(infoAlbum == null || infoAlbum.length() == 0) {
                    if(albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if(albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null) {
                        album.setText(infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(infoYear == null || infoYear.length() == 0) {
                    if(yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if(yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(year != null) {
                        year.setText(infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(infoShoutcast == null || infoShoutcast.length() == 0) {
                    if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(infoDescription == null || infoDescription.length() == 0) {
                    if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null) {
                        description.setText(infoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to a zero-height view.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if(item != null) {
                // Live streams go to MetadataTask, except the stream last found to give no
                // metadata, which goes straight to an empty result without a network call.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataTask.ResultListener callback = new TrackInfoResultListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, TrackInfo2.empty());
                    return;
                }
                
                pendingItem = item;

                TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
                
                // Assets are opened as file descriptors from the playlist folder; a missing file
                // throws IOException, which clears the fetch and posts a reset runnable.
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "tracks" with uri "a.mp3" gives "tracks/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch(IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new ResetTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                
                // Any other item is read as a stream from its URI.
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is closed at
            // once, with a toast.
            if(handler != null) {
                handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values from setAsRingtoneWithPermission; a grant
     * resumes with pendingItemId. The pending request is cleared afterwards on every path, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
    
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
    
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
    
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemId = -1;
    }
    
    /**
     * Only expandable playlists refresh on return: an EXPANDED status expands again, and a SAVED
     * one reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131322_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
    
    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The dialog's live scroll offset is read before saving so a recreated dialog reopens at the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the player with a START action and PLAYER_TYPE 3, binds the cache service, and
     * registers the three local receivers. Each registration is guarded by a null field, so a
     * receiver is never registered twice; the closing updateFromService covers a service that is
     * already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // A false result means no connection was made, and onStop then skips unbinding it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateFromService();
    }
    
    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * each receiver, and resets the view caches and timers that onStart and playback set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when the manager is not saving or expanding.
        if(playlistExpandable && !Radio131322_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // A connection bound or still binding is unbound; unbinding one never bound throws.
        if(serviceBound || serviceStarting) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
        if(blinkTask != null) {
            blinkTask.stop();
        }
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTask);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A background of -1 leaves the controls' background unchanged; a foreground of -1 makes
     * applyThemeColors use the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if(bgColor != -1) {
            toolbarColor = bgColor;
            
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the current
     * one, is synced with the player and redrawn; a playlist that was not loaded triggers an
     * expansion from resources; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //save current player settings before overwriting
                //with settings from manager
                boolean syncHint = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // syncHint is taken before playlist is replaced, because afterwards isSamePlaylist would
                // compare the new list with the service's. Repeat mode is reset to OFF on every
                // load, while the shuffle mode is carried over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                
                // The manager passes the playlist through its static holder rather than in the
                // intent; null means nothing to show.
                Playlist p = Radio131322_PlaylistManager.getCurrentPlaylist();
                
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    // The loaded playlist is saved straight back, with the carried-over shuffle
                    // mode and repeat reset to OFF.
                    savePlaylist();

                    // When the service had no playlist or the old instance of this one, it also
                    // receives the new instance.
                    if(syncHint) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
            
                    updateFromService();

                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //save current player settings before overwriting
                //with settings from manager
                boolean syncHint = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                
                Playlist p = Radio131322_PlaylistManager.getCurrentPlaylist();
                
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if(syncHint) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshing();
            } else if(!"net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515450.Radio131322.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; a name outside PlaylistStatus makes valueOf
                // throw IllegalArgumentException. Only an expansion error changes the screen, by
                // hiding the refresh progress.
                String s = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if(s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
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
     * Mirrors the player's broadcasts into the controls, ignoring every broadcast while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(!isPlayingThisPlaylist()) {
                return;
            }
            
            if("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

                // The state extra is an AudioService.PlaybackState name; a null or unknown name
                // makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayButtons(true);
                        
                        if(timeCurrentView != null && blinkTask != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                        
                    // Stopped resets the time to 0:00, shows play and stops the blink. The title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        
                        updatePlayButtons(false);
                        
                        if(timeCurrentView != null && blinkTask != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        updateFromService();
                        updatePlayButtons(true);
                        
                        if(timeCurrentView != null && blinkTask != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    // Paused shows play and starts blinking the elapsed time; the blink stops on
                    // the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayButtons(false);

                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                        
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                
                // An empty title shows no_track. A non-empty title is blanked while the player is
                // stopped and the current title is something other than no_track.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if(!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //brings the cache states of the playlist's tracks in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and service fields
         * through it on a worker thread.
         */
        Radio131322 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Field values are copied once at the start, so a service bound or unbound mid-run is
            // not seen until the next run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            
            if(playlist != null && cacheService != null) {
                // Both values are read once per run and used for every track.
                boolean wifiOnly = NetworkState.isCacheAllowed();
                boolean online = NetworkState.isConnected();

                if(audioService != null) {
                    // isPlaying means the service holds this same playlist; only then is its
                    // current item compared with each track.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem item = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
    
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if(track == null) {
                            continue;
                        }

                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(item);

                        if(cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            
                            // A pinned track stays pinned only when caching is allowed and its
                            // file is still on disk. A downloaded, unpinned track becomes pinned
                            // under that condition, and otherwise drops to NONE.
                            if(cacheItem.pinned) {
                                if(!(wifiOnly && activity.cacheFileExists(cacheItem.fileName))) {
                                    cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            CacheItem.CacheState state = cacheItem.state;
                            
                            // Queued downloads are restarted only when online and only for
                            // downloadable, non-live tracks.
                            if(online && state == CacheItem.CacheState.QUEUED) {
                                if(track.isDownloadable() && !track.type.isLiveStream()) {
                                    cacheService.downloadFile(track.uri);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the player;
                        // when the player is neither playing nor paused its state is left as is.
                        if(isPlaying && isCurrent) {
                            CacheItem.CacheState state;
                            if(audioService.isPlaying()) {
                                state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if(audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // With no player connected only the pin and downloaded-state rules above run.
                    int count = playlist.size();
    
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if(track == null) {
                            continue;
                        }
        
                        String url = track.uri;
        
                        if(cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
            
                            if(cacheItem.pinned) {
                                if(wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setPinned(url, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * The list is redrawn only for a run that changed something and was not cancelled, and
         * only while the activity's list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
