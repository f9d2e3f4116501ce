/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks per-track cache state. If
 * the resource arrays describe a fixed list, the playlist is built directly in onCreate; otherwise
 * Radio131246_PlaylistManager loads or expands it in the background, and PlaylistManagerReceiver
 * adopts the result. Playback changes reach the screen through AudioServiceReceiver broadcasts, a
 * self-reposting position updater and a blink timer used while paused. onStart binds both services
 * and registers the local receivers, and onStop undoes all of it and saves an expandable playlist.
 * Context menu entries set a track as ringtone, notification or alarm sound after permission
 * checks, share it, show track info through dialogs 2 and 3, and start or cancel cache downloads.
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
 * Implements the view click listener and both PlaylistAdapter callbacks, so the adapter created in
 * updateList can send row taps to onItemClick and row long-presses to onCreateItemContextMenu.
 */
@SuppressWarnings("unused")
public class Radio131246 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and edits. When the service already holds an equal playlist, this
     * field is pointed at the service's instance so both see the same current index and modes.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it as is,
     * so each use guards against null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private int toolbarColor;
    private StatusTask cacheObserver;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds the service through serviceRef, and get() may yield null, which is
            // why every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // After a reconnect to a paused player that is playing this list, the elapsed-time
            // label starts flashing again, matching the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            // Three cases: the service has no tracks, so it is given this list without autoplay;
            // it holds the same list, so this activity adopts the service's instance and gives it
            // to the adapter; or it plays some other list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every request this class sends to the service uses player type 3, both in
                    // this field and in the PLAYER_TYPE intent extras.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }
                // A track index from the launching intent takes priority over autoPlayFirst; both
                // are reset afterwards, so the automatic start happens at most once per
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared here; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Once the cache service is connected, a CacheSyncTask is started. It gets a back
            // reference to this activity before execute, because doInBackground reads the
            // playlist, the player and the cache service through that field. onStop cancels the
            // task.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131246_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131246.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the label according to blinkVisible and then flips it.
            // Starting from false, the first tick hides the label, the second shows it, and so on.
            // stopBlinking makes the label visible again so it is not left hidden.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has no position to report, so the label falls
            // back to 0:00. The runnable posts itself again one second later only while the
            // service reports playing, so the chain ends on its own when playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the text label is updated, and the next tick is posted
                // on that label instead.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * -1 means not yet looked up; onCreate resolves it through AppLabels, and the share actions
     * use it for their fallback text.
     */
    int appLabelId = -1;

    /**
     * Holds the set-as request (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open, so the request can be resumed from a callback. -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending set-as request applies to; it is always set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is kept and re-shown, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Initial tint, replaced by applyColor, which is called from onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = primaryColor;
    /**
     * serviceBound becomes true only on connection, while serviceBindPending marks a bind that has
     * been requested. Together they stop onStart from binding twice, and onStop unbinds if either
     * one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate the matching context menu entries and actions; with ringtone, notification
     * and alarm off, only track info and share are added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index passed in the AutoPlayTrack intent extra; -1 means no automatic start.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean retaining;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the list
     * arrives through broadcasts, is reloaded in onRestart and is saved in onStop.
     */
    private boolean playlistIsExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh menu item whose action view is expanded as a progress spinner; it is null before the
     * menu exists and when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open or about to open; it is saved across recreation and forces a
     * fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * URL that isNewHtml compares against. A live item whose uri equals it skips the metadata
     * lookup in onPrepareDialog and shows empty info. It is volatile because lookups run on
     * background tasks.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Track-info text shown by dialog 2. These fields are saved and restored with the instance
     * state, so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * The lookup currently running for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Last text given to setTrackTitle; it is recorded even if the view is missing, so onCreate
     * can restore it.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item. The title is followed by a parenthesised,
     * comma-separated list of whichever of album, artist and year are non-empty, in that order.
     * For example, title Song with artist Band and year 1999 gives "Song (Band, 1999)", and a
     * remote item also gets " " plus its uri. Without a title only the uri is used. A null item
     * gives an empty description. In every case the result is passed through the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String itemDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    itemDescription = title + " (";
                    if (showAlbum) {
                        itemDescription += album;
                        if (showArtist) {
                            itemDescription += ", " + artist;
                            if (showYear)
                                itemDescription += ", " + year;
                        }
                        else if (showYear)
                            itemDescription += ", " + year;
                    }
                    else if (showArtist) {
                        itemDescription += artist;
                        if (showYear)
                            itemDescription += ", " + year;
                    }
                    else if (showYear)
                        itemDescription += year;
                    itemDescription += ")";
                }
                else
                    itemDescription = title;
                if (audioItem.isRemote()) {
                    if (itemDescription.length() > 0)
                        itemDescription += " ";
                    itemDescription += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    itemDescription = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] { itemDescription });
    }

    /**
     * The pending fields are stored first, because the rationale dialog's listener and
     * onRequestPermissionsResult both read them later. When storage permission is already granted,
     * the request is carried out here at once and the pending state is cleared.
     */
    private void requestSetAs(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // The first else below pairs with the rationale check and the second with the permission
        // check. If permission is missing and a rationale is due, the dialog is shown; if it is
        // missing with no rationale, permission is requested directly; if it is granted, the track
        // is set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the permission request
                                        // code, so the result reaches the matching case 1, 2 or 3
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Radio131246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        else {
            switch (requestCode) {
                case 1:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes it the largest
     * age to accept. The answer comes back as a broadcast: PLAYLIST_LOADED adopts the list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long staleMilliSecs) {
        Intent intent = new Intent(this, Radio131246_PlaylistManager.class);
        intent.setAction("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.LOAD");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131246_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMilliSecs);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // separate cancel listener covers back-press dismissal.
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The task and item are cleared first, so onSaveInstanceState stops saving a lookup as still
     * in progress. The dialog work is posted to handler so it runs on the handler's thread
     * whichever thread calls this. Inside, the progress dialog 3 is removed before the info dialog
     * 2 opens at scroll position 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * The mode is set on this activity's list and on the service's list, which may be the same
     * object. It is saved by name under PLAYLIST_MODE, and a null or empty message keeps the
     * change silent, as the options menu path does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist current = null;
        if (audioService != null)
            current = audioService.getPlaylist();
        if (current != null)
            current.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * Goes through the service's setter rather than its playlist field, and saves the mode under
     * REPEAT_MODE in the shared audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * audioItem must be non-null. The check against TrackInfo2.empty() compares references, so
     * only that shared empty instance counts as no info. With info, a station titled Radio One and
     * song text Hit gives "Radio One", two line separators, then "Hit". The stream block holds
     * status, listeners, peak, maximum and bitrate lines, with no separator after the last one.
     */
    void updateTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcast;
        if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");
            String infoDesc = info.getSongTitle();
            trackInfoTitle = infoDesc.length() > 0 ? audioItem.title + lineSep + lineSep +
                    infoDesc : audioItem.title;
            shoutcast = (getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSep);
            shoutcast += (getString(R.string.metadata_current_listeners,
                    new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep);
            shoutcast += (getString(R.string.metadata_peak_listeners,
                    new Object[]{info.peakListeners}) + lineSep);
            shoutcast += (getString(R.string.metadata_max_listeners,
                    new Object[]{info.maxListeners}) + lineSep);
            shoutcast += getString(R.string.metadata_bitrate,
                    new Object[]{info.bitrate});
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so dialog 2 hides those sections for
        // every item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button is shown only when the service is playing and its playlist is this one;
        // in every other case the play button shows. Views are looked up lazily because onStop
        // drops some cached view references.
        final boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null string other than lastBadHtml, so a null uri never counts as new.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * The name is turned into a path by the cache service, and the result is true only if that
     * file exists on disk. CacheSyncTask calls this off the main thread with a cache item's
     * fileName.
     */
    private boolean isCached(String uri) {
        if (cacheService != null && uri != null && uri.length() > 0) {
            String cacheFile = cacheService.getCachePath(uri);
            File cache = new File(cacheFile);
            return cache.exists();
        }
        return false;
    }

    /**
     * Shows an explanation dialog; OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then re-checks the permission and continues through
     * requestSetAs with the stored pending values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyColor(int primColor) {
        // -1 means no explicit color: the text color of the toolbar theme is used. If that theme
        // attribute is missing, primaryColor keeps its previous value. secondaryColor is then
        // derived from primaryColor through the same toolbar theme.
        if (primColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                primColor = ThemeUtils.getTextColor(toolbarThemeId);
                primaryColor = primColor;
            }
        }
        else
            primaryColor = primColor;
        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.getTintedColor(toolbarThemeId, primaryColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
        // the color, and the title and time text take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackAs(int which, int type) {
        // Conditions are checked in order: external storage mounted, a playlist present, a valid
        // row with an item, not a live stream, and, for ringtones only, a phone-capable device.
        // Each failure shows its own toast; success starts SetRingtoneService with the item, the
        // playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which))
                    audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String str) {
        // Looks the label up only on first use, so the cached reference survives until onStop
        // clears view references.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(str);
    }

    private void playTrack(int selectedIndex) {
        // The index is applied to the activity's playlist, but the item is read through the
        // adapter. If the adapter has no item at that position, nothing is sent to the service.
        if (playlist != null)
            playlist.setCurrentIndex(selectedIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(selectedIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Sending the play request through startService, not only the binding, keeps the
            // service running after this activity unbinds in onStop.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", selectedIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlayerUi set the title again, because it
            // only writes the title when that reference is null.
            trackTitleView = null;
            // If not yet bound, a bind is started and onServiceConnected refreshes the UI;
            // otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    private void setTrackTitle(String str) {
        // statusText is recorded before the view lookup, so the text is saved and restored even
        // when the view is not found.
        statusText = str;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(str);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. Callers pass only those constants.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds a playlist shell without tracks and publishes it as the manager's current
        // playlist. Then it asks the manager to expand it from the four resource arrays and save
        // it to the JSON file afterwards. The spinner runs until PLAYLIST_EXPANDED arrives, or a
        // broadcast with ERROR_EXPANDING status.
        Intent mgrIntent = new Intent("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131246_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131246/radio_playlist_515450_260045_131246";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131246_PlaylistManager.setCurrentPlaylist(builder.build());
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131246_track_files);
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131246_track_titles);
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131246_track_descriptions);
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131246_track_types);
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME",
                "Radio131246_playlist.json");
        mgrIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshSpinner();
    }

    private void updateList() {
        // The adapter is created once, and later calls only swap in the new playlist, so scroll
        // state and the layout manager are kept.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131246));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the first fully visible row that savePosition stored under listIndex,
        // defaulting to the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        // An automatic start happens only when the service is stopped, or paused on a different
        // playlist, so playback already running is not interrupted. For example, a paused service
        // playing this same list is left paused. The flags are cleared after one attempt either
        // way.
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }
            else
                return;
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file shared with other audio screens, unlike the per-activity
        // getPreferences file used for scroll position.
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority order: this activity's playlist, then the service, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as with an empty list, and that is stored as 0. Playback state and current index are
            // saved alongside the scroll position.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This check gates the broadcast receiver, the play and pause display, and the prev and
        // next buttons, so those react only when the service's playlist equals this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The label is made visible on stop, so a blink cycle cannot leave it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean isCellular() {
        // A missing TelephonyManager counts as cellular. Otherwise any phone type other than
        // PHONE_TYPE_NONE counts, so tablets without telephony get no ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner() {
        // If the menu item exists, the spinner starts now and nothing is pending; if not, the
        // request is recorded for onCreateOptionsMenu.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        startProgressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void stopRefreshSpinner() {
        // Clears any pending request as well, so a spinner cannot start later from a stale flag.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // trackTitleView is null, meaning after onStop or playTrack cleared it. Callbacks are
        // removed before posting, so repeated calls never run two updater chains that would double
        // the update rate.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static current-playlist slot before the
        // save request, because the intent carries only the file name.
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.action.SAVE", null,
                this, Radio131246_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131246_playlist.json");
        Radio131246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    // hands the loaded playlist to the service, keeping the current track where possible
    private void syncPlaylist(Playlist loaded) {
        // If the service has no playlist, the loaded one is handed over directly. If the service's
        // list matches this activity's playlist, only the playback state is copied across.
        // Otherwise the loaded list is used only when it is the same playlist as the service's; if
        // not, the method returns and leaves the service alone.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded))
                        return;
                    // The service list's index is kept when its item is still the service's
                    // current item. If not, the current item is searched for in the loaded list,
                    // first by item, then by uri. For example, if the track moved from row 2 to
                    // row 5 in the reloaded list, indexOf finds 5; an index still -1 is not
                    // applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // Copying the state makes the adopted list report paused or playing the same way
                // as the list it replaces.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row position. onContextItemSelected switches on the group
        // and reads the position back from the item id.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone-capable device, the same rule setTrackAs
            // enforces.
            if (ringtoneEnabled && isCellular())
                menu.add(1, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, itemPosition, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Reachability of the parent screen is decided by the shared static helper with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the setting is now granted, the
        // stored request continues into requestSetAs, which may still ask for storage permission.
        // If it is refused, the pending request is dropped. super always receives the result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetAs(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
            // Play hands this activity's playlist to the service and starts its current index, or
            // 0 when there is no playlist, even if the service was playing another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else {
                // Previous and next go to the service only when it is playing this list. Otherwise
                // they move the selection in the local playlist and redraw the rows, without
                // starting playback.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode that
                    // getShuffleMode resolves.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                                R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                                R.string.audio_shuffle_is_off));
                }
                else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a
                    // playlist it is read as OFF, so the first press selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                    R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                    R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                    R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. A -1 id and unknown groups
        // go to super; every known group returns true, even when its guard blocks the action.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            boolean refreshNeeded;
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings permission is checked first, and requestSetAs then handles
                    // the storage permission, so a set-as may need two separate grants.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSetAs(1, position);
                        else
                            requestWriteSettings(1, position);
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSetAs(2, position);
                        else
                            requestWriteSettings(2, position);
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSetAs(3, position);
                        else
                            requestWriteSettings(3, position);
                        break;
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        // Stores the item and opens dialog 3; its onPrepareDialog starts the
                        // lookup that fills dialog 2.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 4:
                    // Shares the row's now-playing text, with the app label as fallback text,
                    // through any app that takes plain text.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = getNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            new Object[]{
                                                    AppLabels.getLabel(this, appLabelId)
                                            });
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    break;
                case 13:
                    // Group 13 cancels a running download; it needs the bound cache service.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 19:
                    // When the cache service is not bound, the delete is sent as an intent. The
                    // else pairs with the cacheService check, not the null item check.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only remote, non-live items can be downloaded; nothing happens for
                            // local assets or streams.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null)
                                    cacheService.downloadFile(audioItem.uri);
                                else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // The play request that runs after the download carries the row
                                // index, player type, playlist id, manager prefix and title. It
                                // also carries a nested PendingIntent that reloads the saved
                                // playlist. Fresh request codes from IdGenerator keep each
                                // PendingIntent distinct, because the system matches
                                // PendingIntents without comparing extras.
                                int requestCode = IdGenerator.next();
                                Playlist p = playlist;
                                String title = audioItem.title;
                                Intent audio = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this,
                                        AudioService.class);
                                audio.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                                audio.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                                if (p != null)
                                    audio.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", p.id);
                                audio.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio131246_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                    audio.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                                Intent pendingIntent = Radio131246_PlaylistManager.createLoadIntent(
                                        this, "Radio131246_playlist.json");
                                audio.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                pendingIntent, 0));
                                PendingIntent actionIntent = PendingIntent.getService(this,
                                        requestCode, audio, 0);
                                if (actionIntent != null) {
                                    if (cacheService != null)
                                        cacheService.download(audioItem.uri, false, true,
                                                actionIntent);
                                    else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", actionIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                break;

                            }
                        }
                    }
                    break;
                case 16:
                    // Pause applies only when this row is the current track of the list the
                    // service is playing; otherwise the selection is consumed with no effect.
                    if (audioService != null && playlist != null) {
                        refreshNeeded = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        refreshNeeded = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                            break;
                        }
                    }
                    break;
                case 18:
                    // Group 18 resets the stored progress of the row's uri to 0. For the current
                    // row of the playing list it also stops playback first. The list is redrawn
                    // whenever something changed.
                    if (audioService != null && playlist != null) {
                        refreshNeeded = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // showing also becomes true when a lookup was in progress at save time, not only when
        // dialog 2 was open.
        boolean showing = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131246_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own layout id instead of giving it a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View wireless = stub.inflate();
            if (wireless == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);
        // Restores dialog, spinner and title state, using the same keys onSaveInstanceState
        // writes, including LastBad7Html as it stands.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 default means no track was asked for; updateList or onServiceConnected consumes
            // the value.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, a fixed list is built from the resource arrays and shown at
        // once. An expandable one is loaded with a maximum age of 0 when a track-info dialog is
        // involved. Otherwise the age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        if (!Radio131246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Radio131246_track_types,
                            R.array.Radio131246_track_files);
            if (!playlistIsExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path =
                        "Radio131246/radio_playlist_515450_260045_131246";
                Playlist.PlaylistExpander tracks = builder
                        .fromResources(this, R.array.Radio131246_track_files, R.array.Radio131246_track_titles,
                                R.array.Radio131246_track_descriptions,
                                R.array.Radio131246_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
            else {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || showing) ? 0L : 24L * 60L * 60L * 1000L);
            }
        }
        else {
            // If the manager is already busy, the flags are re-derived only on a fresh start,
            // since saved state already holds them. The spinner is resumed if an expansion is
            // under way; the result arrives through receivers registered in onStart.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio131246_track_types, R.array.Radio131246_track_files);
            if (Radio131246_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // Starts with theme colors; onToolbarSwatchReady applies the swatch colors later.
        applyColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Both
            // OK and cancel clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // lookup and removes the dialog, so the next showDialog(3) creates it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is forced onto the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item stays only for expandable playlists, and a spinner request made before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup stops its callback from opening dialogs on a destroyed activity.
        // The service reference is dropped here, while unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The shuffle entries apply the mode but report unhandled, so super also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat entries need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string. A remote item's uri is appended. Without a service track, the playlist's
                // current item is described, and the app label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            (!trackTitle.equals(getString(R.string.no_track))))
                        listeningTo = getString(R.string.listening_to, new Object[]{trackTitle});
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningTo = getNowPlayingText(playlist.getCurrentItem());
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, new Object[]
                            { AppLabels.getLabel(this, appLabelId) });
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is filled from the matching trackInfo field. An empty or null value hides
        // the section's heading, divider and text together. An empty title shows
        // track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v1, v2;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                v1 = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is restored in a posted runnable so it runs after layout;
                            // it happens only when a description is shown.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a lookup each time it is prepared. Bundled assets are read through
            // AssetInfoTask, other non-live items through StreamInfoTask, and live streams through
            // MetadataTask. A live URL equal to lastBadHtml skips the lookup and shows empty info.
            final AudioItem audioItem = trackInfoItem;
            // Setting trackInfoItem here keeps the lookup marked as in progress, so
            // onSaveInstanceState saves it if the activity is recreated meanwhile.
            if (audioItem != null) {
                final boolean live = audioItem.type.isLiveStream();
                if (!live) {
                    trackInfoItem = audioItem;
                    TrackInfoCallback listener = new Radio131246$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example, folder Radio and uri a.mp3 give Radio/a.mp3.
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted to handler instead of starting a task.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio131246$17(this, audioItem));
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
                else {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // shows empty info at once.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataTask.ResultListener listener = new Radio131246$15(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
            }
            else if (handler != null)
                handler.post(new Radio131246$18(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the request codes sent from requestSetAs, and only the first grant
        // result is checked. The pending request is cleared afterwards in every case, including
        // codes handled by super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with the one-day age limit.
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio131246_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is in progress, and onCreate reads it back to
        // decide whether to force a fresh load.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the last stored
        // value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The bind request sends the START action with player type 3. serviceBindPending stops a
        // second onStart before connection from binding again.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters it and nulls the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // This refresh has an effect only when the service is already connected; otherwise
        // onServiceConnected refreshes the UI.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable && !Radio131246_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync task is cancelled before unbinding, so its loop stops reading a cache service
        // that is being released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped, so they are looked up again after restart. Then the
        // blink timer, the position updater chain and the spinner are stopped.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int blueColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background; the text color is
        // applied either way.
        if (blueColor != -1) {
            toolbarColor = blueColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show each row's
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already shows no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service had no playlist or
                // the old one. In that case the new list is handed to the service as well.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, while shuffle keeps the mode read from the previous
                // list, since getShuffleMode runs before the field is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio131246_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    // The adopted list is written back to the JSON file straight after loading.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without savePlaylist; expandPlaylist already
                // asks the manager to save after expanding.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio131246_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action: it stops the spinner that expandPlaylist
                // started. Load and save errors are ignored.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and player in the
     * background; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131246 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                // The network flags are read once per run, so a change in network state during the
                // loop does not affect it.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThisPlaylist = list.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() for the selection.
                    AudioItem selectedItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int c = list.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // between items.
                    for (int j = 0; j < c && !isCancelled(); j++) {
                        AudioItem item = list.getItem(j);
                        if (item != null) {
                            String playlistId = item.uri;
                            boolean itemSelected = item.isSameAs(selectedItem);
                            if (activity.cacheService.isTracked(playlistId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistId);
                                // A pinned entry whose file is missing, or any pinned entry while
                                // caching is disallowed, is unpinned. A downloaded unpinned entry
                                // is pinned if its file exists, or else reset to NONE. The changed
                                // flag is set for every downloaded entry, even when only pinned.
                                if (cacheItem.pinned) {
                                    boolean wasCached =
                                            (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (!wasCached) {
                                        activity.cacheService.setPinned(playlistId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean wasCached =
                                            (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (wasCached)
                                        activity.cacheService.setPinned(playlistId, true);
                                    else
                                        activity.cacheService.setStatus(playlistId, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // auto-download is allowed. A PLAYING or STREAMING record is set
                                // to STOPPED unless it belongs to the selected item of the list
                                // being played.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    if (!playingThisPlaylist || !itemSelected) {
                                        activity.cacheService.setStatus(playlistId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                            }
                            // The selected item's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (playingThisPlaylist && itemSelected) {
                                if (player.isPlaying()) {
                                    boolean streaming = player.isStreaming();
                                    CacheItem.CacheState state = (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    activity.cacheService.setStatus(playlistId, state);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(playlistId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the pin and download reconciliation runs;
                    // continue skips items that need no change.
                    int c = list.size();
                    for (int j = 0; j < c && !isCancelled(); j++) {
                        AudioItem item = list.getItem(j);
                        if (item != null) {
                            String playlistId = item.uri;
                            if (activity.cacheService.isTracked(playlistId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistId);
                                if (cacheItem.pinned) {
                                    boolean wasCached =
                                            (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (wasCached)
                                        continue;
                                    activity.cacheService.setPinned(playlistId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean wasCached =
                                            (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (wasCached)
                                        activity.cacheService.setPinned(playlistId, true);
                                    else
                                        activity.cacheService.setStatus(playlistId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
