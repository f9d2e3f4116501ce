/*
 * Shows a radio-style playlist and drives playback through a bound audio service, a bound cache
 * service and a playlist manager service that takes intents and answers with local broadcasts.
 * onStart binds both services and registers three receivers; onStop saves the playlist, cancels
 * the cache sync task, unbinds and unregisters. The playlist field is replaced by the playlist
 * receiver and handed to the audio service, and when the service already holds the same list the
 * activity adopts the service's instance so both share one list. Control buttons, context menu
 * groups and options items become service intents or calls, while track details go through a
 * progress dialog, a background info task and a details dialog whose text is kept in fields across
 * recreation. Setting a track as ringtone, notification or alarm sound runs a permission chain
 * that carries the pending choice in two fields until the grant comes back.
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
 * One instance is the listener for its own control buttons, for row taps from the playlist adapter
 * and for the adapter's row context menus.
 */
public class Radio131310
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one helper; in the code here it backs only
     * the parent reachability check.
     */
    private static MivorioActivity.ActivityHelper
            sharedHelper = new MivorioActivity.ActivityHelper();
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means that receiver is not registered.
     */
    private PlaylistManagerReceiver
            playlistReceiver;
    private SetRingtoneReceiver
            ringtoneReceiver;
    private AudioServiceReceiver
            audioReceiver;
    protected LinearLayoutManager
            layoutManager;
    private Playlist
            playlist;
    private TextView
            currentTimeView;
    /**
     * Volatile so a write on one thread is visible to others; isNewBadHtml compares a stream
     * address against it, and it is saved and restored with the instance state.
     */
    volatile String
            lastBadHtml;
    private StatusTask
            playlistLoader;
    /**
     * True when the playlist resources allow expansion; it decides whether the playlist is loaded,
     * saved and refreshed through the playlist manager service or built directly from resources.
     */
    private boolean
            playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are present; onCreate
     * sets it false and each autoplay path clears it after use.
     */
    private boolean
            autoPlayFirst;
    private String
            statusText;
    /**
     * serviceBound is set when the connection arrives; serviceBinding marks a bind request in
     * flight, and onStop unbinds when either flag is set.
     */
    private boolean
            serviceBound = false;
    private boolean
            serviceBinding = false;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask
            pendingInfoTask;
    private SeekBar
            seekBar;
    protected RecyclerView
            playlistView;

    private ImageButton
            playButton;
    private ImageButton
            pauseButton;
    private ImageButton
            stopButton;
    private TextView
            trackTitleView;
    private MenuItem
            refreshItem;
    /**
     * True while the details dialog is open; it is saved and restored, and when set it makes
     * onCreate ask for the playlist load with an age of 0.
     */
    boolean
            trackInfoShowing;
    private View
            trackInfoView;
    /**
     * The item whose details are being fetched; set before the progress dialog is shown, read in
     * onPrepareDialog, and cleared by showTrackInfo or by a cancel.
     */
    AudioItem
            pendingItem;
    /**
     * Scroll offset of the details text, saved from the live view in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int
            trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the details dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and the instance state keeps them; a null or
     * empty value hides that section.
     */
    String
            trackInfoTitle;
    String
            trackInfoAlbum;
    String
            trackInfoArtist;
    String
            trackInfoYear;
    String
            trackInfoShoutcast;
    String
            trackInfoDescription;
    /**
     * Set when cacheConnection connects; CacheSyncTask reads it from its background thread as well
     * as the main thread using it.
     */
    private AudioCacheService
            cacheService;
    private CacheSyncTask
            cacheSyncTask;
    private LocalBroadcastManager
            broadcastManager;
    /**
     * Replaced in onStart with the value stored in the podcast preferences.
     */
    private PlayerType
            playerType = PlayerType.STREAM;
    private boolean
            configChanging;
    /**
     * Controls whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean
            refreshNeeded;
    /**
     * True when a refresh animation was asked for before its menu item existed;
     * onCreateOptionsMenu reads it to start the animation once the item is there.
     */
    private boolean
            refreshInProgress;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int
            rotation = -1;
    private int
            toolbarColor;
    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces this starting value,
     * treating 0xffffffff as a request for the toolbar theme's text color.
     */
    private int
            accentColor = 0xdfffffff;
    private int
            toolbarAccentColor = 0xdfffffff;
    /**
     * Flip state for the blinking time view; it starts false, so the first blink tick hides the
     * view.
     */
    private boolean
            timeBlinkOn = false;
    /**
     * Feature switches for the context menu: each gates both adding its entry and acting on it.
     * Ringtone, notification and alarm start off; share starts on.
     */
    private boolean
            ringtoneEnabled = false;
    private boolean
            notificationEnabled = false;
    private boolean
            alarmEnabled = false;
    private boolean
            shareEnabled = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean
            shareVisible = true;
    /**
     * onStart sets it from bindService's return value and onServiceConnected sets it again, so it
     * is true from the bind request on, not only once connected.
     */
    private boolean
            cacheBound;
    /**
     * Set on connect, kept after a disconnect, and cleared in onDestroy; the code checks it for
     * null before use.
     */
    private AudioService
            audioService;
    /**
     * Built with the activity on the main thread, so work posted to it runs on the main thread.
     */
    private final Handler
            handler = new Handler();
    private Toast
            toast = null;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
     * a permission; -1 in both means nothing is pending. They carry the choice across the Settings
     * panel and the permission dialog.
     */
    private int
            pendingRingtoneType = -1;
    private int
            pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * Whichever of the service connection and refreshPlaylistView first sees both playlist and
     * service plays it and resets the field to -1.
     */
    private int
            autoPlayTrack = -1;
    /**
     * Label id from AppLabels, used for the fallback share text; looked up in onCreate when still
     * -1.
     */
    int
            appIndex = -1;
    /**
     * Receives the audio service once bound and reconciles the service's playlist with the
     * activity's.
     */
    private ServiceConnection
            playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // null checks below cover the case where no service comes back.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi does nothing unless the service already holds this playlist, so at
            // this point it only refreshes controls for a session that was running before.
            updatePlaybackUi();

            // A session of this playlist that is already paused gets the blinking time at once,
            // since its state will not change to Paused again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null) timeBlinker.start();
            }

            // Update the controls if we have a playlist that's playing
            if (playlist != null && audioService != null)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left as it is; a matching
                // one is adopted, and a missing or empty one is replaced by the activity's list.
                if (existingPlaylist != null && existingPlaylist.size() != 0)
                {
                    // Adopting the service's instance makes the current index and state one shared
                    // object instead of two copies; the adapter is pointed at the same instance.
                    if (playlist.isSamePlaylist(existingPlaylist))
                    {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(existingPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launching intent wins over autoPlayFirst; both are
                // cleared so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection
            cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is named and preloaded before a new CacheSyncTask is started; onStop
            // cancels that task before unbinding.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131310_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio131310.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The playlist loader reference is dropped together with the cache connection.
            playlistLoader = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer
            timeBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick shows the view when the flag is set and hides it otherwise, then flips the
        // flag, so ticks alternate between visible and invisible; BlinkTimer sets the pace.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Reposts itself one second later only while the service reports playing, so the chain ends on
     * its own after a pause or stop; updatePlaybackUi removes any queued copy before starting a
     * new chain so two never run together.
     */
    private Runnable
            progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        String text = TimeFormatter.format(currentPosition);
                        setTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);

                        String msg = "0:00";
                        setTimeText(msg);
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the seek bar every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String text = TimeFormatter.format(currentPosition);
                        setTimeText(text);
                    }
                    else
                    {
                        String msg = "0:00";
                        setTimeText(msg);
                    }

                    // Update the currentTime view every second (only if we're playing)
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds share text for an item: title Song, artist Band and year 1999 with no album give Song
     * (Band, 1999), and a remote item then gets a space and its uri added. An item with no title
     * falls back to its uri, and a null item to an empty prefix; the result is passed through the
     * listening_to format string.
     */
    private String
            buildNowPlayingText(AudioItem item)
    {
        String prefix = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is present;
                // the first present value leads and a comma and space precede each later one.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the artist, album and/or year, if we have them
                    String more = title + " (";
                    if (hasArtist)
                    {
                        more += artist;
                        if (hasAlbum) more += ", " + album;
                        if (hasYear) more += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        more += album;
                        if (hasYear) more += ", " + year;
                    }
                    else if (hasYear)
                    {
                        more += year;
                    }
                    more += ")";
                    title = more;
                }

                // Only remote items have their uri appended after the decorated title.
                if (item.isRemote())
                {
                    String url = item.uri;
                    if (title.length() > 0) title += " ";

                    title += url;
                }
                prefix = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    url = item.uri;
                    prefix = url;
                }
            }
        }

        String msg = getString(R.string.listening_to, prefix);


        return msg;
    }
    /**
     * Before Android M there is no runtime write-settings grant, so the permission counts as held;
     * from M on Settings.System.canWrite decides.
     */
    private boolean
            canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }
    /**
     * Second step of the ringtone chain: checks the storage write permission and either asks for
     * it, using the menu group as the request code so onRequestPermissionsResult knows which sound
     * type to set, or, when already granted, sets the sound at once.
     */
    private void
            requestRingtonePermission(final int menuGroup, final int index)
    {
        // The pair is stored first because every asking path returns before setAsRingtone and the
        // answer arrives later in a callback.
        this.pendingRingtoneType = menuGroup;
        this.pendingTrackIndex = index;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request goes out only after the user
            // confirms; the negative button or a cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dlg, int action)
                            {
                                switch (action)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group, so the result
                                        // callback can map it back to the sound type.
                                        ActivityCompat.requestPermissions(Radio131310.this,
                                                new String[]{ permission }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{permission}, menuGroup);
            return;
        }

        // The request code is the context menu group; map it to the ringtone type
        switch (menuGroup)
        {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here only after the immediate call; the asking paths above leave the pair in
        // place for the result callback.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * First step when the app may not write system settings: after the user agrees it opens the
     * system panel for this package with request code 50, and onActivityResult picks up the stored
     * pair to continue with the storage check.
     */
    private void
            requestWriteSettingsPermission(final int menuGroup, final int index)
    {
        this.pendingRingtoneType = menuGroup;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int action)
                    {
                        switch (action)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the Settings panel where the user can grant us permission to write settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri has to name this app so the panel opens on its
                                // own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Asks the playlist manager service to load the saved playlist file, passing age as the
     * maximum age in milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts its filter lists.
     */
    private void
            loadPlaylist(final long age)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.action.LOAD",
                null, this, Radio131310_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131310_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }
    /**
     * The positive and negative buttons share one listener, which tells them apart by the button
     * constant; a back press or outside touch reaches the cancel listener instead.
     */
    private void
            showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * Takes the result of a details fetch: it clears the pending task and item at once, then on
     * the main thread closes the progress dialog, rebuilds the dialog text fields and opens the
     * details dialog, so it may be called from another thread.
     */
    void
            showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void
                        run()
                {
                    removeDialog(3);

                    // Every field is reset first so text from an earlier item cannot carry over;
                    // artist, album and year stay empty on this path.
                    trackInfoTitle = "";
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = "";

                    // The shared TrackInfo2.empty() instance is compared by reference and counts
                    // as no result; the dialog then shows only the item's title and description.
                    if (result != null && result != TrackInfo2.empty())
                    {
                        String br = System.getProperty("line.separator");

                        // With a song title of Live Song the heading becomes the item title, two
                        // line separators, then Live Song; an empty song title leaves the item
                        // title alone.
                        String title = (result.getSongTitle().length() > 0)
                                ? item.title + br + br + result.getSongTitle()
                                : item.title;
                        trackInfoTitle = title;

                        // A non-zero status counts as online. The block is status, current and
                        // unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the bitrate.
                        String status = getString((result.status != 0
                                ?
                                R.string.metadata_status_online
                                :

                                R.string.metadata_status_offline));

                        title = status + br;

                        status = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        title += status + br;

                        status = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        title += status + br;

                        status = getString(R.string.metadata_max_listeners, result.maxListeners);
                        title += status + br;

                        status = getString(R.string.metadata_bitrate, result.bitrate);
                        title += status;

                        trackInfoShoutcast = title;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoDescription = item.description;

                    // A fresh result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // showDialog(2) builds the dialog once through onCreateDialog and runs
                    // onPrepareDialog on every show, which copies these fields into the view.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be the
     * same object after adoption, then stores the mode name under PLAYLIST_MODE in the audio
     * preferences.
     */
    private void
            setPlaybackOrder(Playlist.ShuffleMode order, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = order;
        }
        Playlist serviceList = (this.audioService != null)
                ? this.audioService.getPlaylist()
                : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    /**
     * Same pattern for repeat mode: the service setter, the activity list's field, the REPEAT_MODE
     * preference, then an optional toast; options menu callers pass null to skip the toast.
     */
    private void
            setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, and while
     * lastBadHtml is null any non-null url gives true.
     */
    private boolean
            isNewBadHtml(String url)
    {
        return(url != null) && !url.equals(lastBadHtml);
    }
    /**
     * Needs a bound cache service and a non-empty name, then checks that the file exists at the
     * service's cache path; CacheSyncTask calls it from its background thread.
     */
    private boolean
            isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }
    /**
     * Exactly one of play and pause is visible: pause shows only when playing and the service
     * holds this activity's playlist, so playback of another list still shows play. Missing button
     * references are looked up on demand.
     */
    private void
            updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Reuses one Toast so quick toggles replace the text on screen instead of queueing several
     * messages; null or empty messages are dropped.
     */
    private void
            showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * Looks the time view up on demand, so it works after onCreate and after the reference was
     * cleared.
     */
    private void
            setTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Resolves the accent color and tints the play, pause and stop icons and the title and time
     * texts with it. 0xffffffff asks for the toolbar theme's text color; if the theme attribute is
     * missing, the earlier accentColor stays. toolbarAccentColor starts as the accent and becomes
     * the theme's tinted variant when the theme exists.
     */
    private void
            applyToolbarTheme(int accentColor)
    {
        // onCreate passes this value; onToolbarSwatchReady passes the swatch text color, which
        // takes the else branch unless it equals the same value.
        if (accentColor == 0xffffffff)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        this.toolbarAccentColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN keeps each icon's shape and paints it entirely in the accent color.
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.accentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks, then hands the work to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, and live streams are refused. A ringtone also
     * needs phone service; notification and alarm sounds do not. Each refusal shows a long toast
     * with the reason.
     */
    private void
            setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(index)
                        ? this.playlist.getItem(index)
                        : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        int msgId = R.string.unable_to_set_live_stream;
                        String name = getRingtoneTypeName(ringtoneType);
                        String msg = getString(msgId, name);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The item, the playlist folder and the sound type travel as extras;
                        // SetRingtoneReceiver is registered for the service's RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        int msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted, so nothing can be written to it
            int msgId = R.string.unable_to_set_no_external_storage;
            String name = getRingtoneTypeName(ringtoneType);
            String msg = getString(msgId, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having phone service.
     */
    private boolean
            hasPhoneService()
    {
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Maps the alarm, notification and ringtone types to their string resources; any other value
     * throws IllegalArgumentException, so callers must pass one of those three RingtoneManager
     * types.
     */
    private String
            getRingtoneTypeName(int ringtoneType)
    {
        int descriptionId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(descriptionId);
    }
    @Override
    protected String
            getActivityTitleForAnalytics()
    {
        int resId = R.string.Radio131310_activity_title;
        String title = getString(resId);

        return title;
    }
    @Override
    protected String
            getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override
    protected boolean
            getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[]
            getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean
            isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }
    /**
     * Lower-cases the type name and adds a suffix: Radio becomes radio_event.
     */
    private static String
            getAnalyticsEvent()
    {
        String event = "Radio".toLowerCase() + "_event";

        return event;
    }
    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void
            onItemClick(int idx)
    {
        if (idx < 0) return;

        playTrack(idx);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    /**
     * Adds entries whose item id is the row index and whose group id picks the action: 6 track
     * info when the item exists, 1 ringtone (also needing phone service), 2 notification, 3 alarm
     * and 4 share, each behind its feature switch. An invalid index leaves the menu empty.
     */
    @Override
    public final void
            onCreateItemContextMenu(ContextMenu menu, int idx)
    {
        if (this.playlist != null && this.playlist.isValidIndex(idx))
        {
            AudioItem item = this.playlist.getItem(idx);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
            {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled)
            {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public
            boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index, because `onCreateItemContextMenu` passes `idx` as the id. The
        // group id selects the action. Id -1 belongs to no track.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog for dialog 3
        // starts the fetch, so pendingItem has to be set before showDialog.
        if (groupId == 6)
        {
            // Track info
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 share one pattern: without write-settings permission the chain starts
            // at the Settings panel, otherwise at the storage check; the group number travels on
            // as the sound type.
            case 1:
            {
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;
            case 2:
            {
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;
            case 3:
            {
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;
            // Share builds an intent only when the row's item is found; otherwise a toast names
            // the failure and no chooser opens.
            case 4:
            {
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    int resId;
                    if (this.playlist != null)
                    {
                        AudioItem data = this.playlist.getItem(position);
                        if (data != null)
                        {
                            String body = buildNowPlayingText(data);
                            if (body.length() == 0)
                            {
                                body = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else
                        {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Download then play: builds a PLAY intent for the track, wraps it in a PendingIntent
            // and gives it to the cache service to fire after the download. Each PendingIntent
            // gets a fresh request code from IdGenerator, because PendingIntents that differ only
            // in extras would otherwise match and reuse old extras.
            case 11:
            {
                // Download and then play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int key = IdGenerator.next();
                        Playlist list = this.playlist;
                        int track = position;
                        String itemTitle = audioItem.title;

                        Intent msg = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null,
                                this, AudioService.class);
                        msg.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", track);
                        msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

                        if (list != null)
                        {
                            msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", list.id);
                        }

                        msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131310_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            msg.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", itemTitle);
                        }

                        // A PendingIntent that loads the saved playlist file is attached as an
                        // extra of the play intent.
                        Intent loadIntent = Radio131310_PlaylistManager.buildLoadIntent(this, "Radio131310_playlist.json");
                        msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent message = PendingIntent.getService(this, key, msg, 0);
                        if (message == null)
                        {
                            int id = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same autoplay intent starts the cache service.
                        if (this.cacheService != null)
                        {
                            boolean playing = true;
                            this.cacheService.download(audioItem.uri, false, playing, message);
                        }
                        else
                        {
                            Intent msg1 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msg1.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            msg1.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                            msg1.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", message);
                            startService(msg1);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            // Download only: the same two routes as above, with autoplay off and no play intent.
            case 12:
            {
                // Download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent msg1 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msg1.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            msg1.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(msg1);
                        }
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one the selection does nothing but
            // still counts as handled.
            case 13:
            {
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop from the menu act only on the row the service is on, and only when
            // the service holds this playlist; other rows are ignored.
            case 16:
            {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent msg = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
            }
            break;
            case 17:
            {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent msg = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
            }
            break;
            // Resets a track's saved progress to 0: when it is the service's current track,
            // playback stops first; any other row needs only the cache service. Rows redraw only
            // when something changed.
            case 18:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean updated = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (this.cacheService != null)
                        {
                            cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (this.cacheService != null)
                    {
                        cacheService.setProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached file, directly when the cache service is bound, otherwise with a
            // DELETE intent.
            case 19:
            {
                // Delete the downloaded file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent msg = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            startService(msg);
                        }
                    }
                }
            }
            break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true; unknown groups went to the superclass above.
        return true;
    }
    /**
     * Request 50 comes back from the write-settings panel opened by
     * requestWriteSettingsPermission, and canWriteSettings is checked again. With the grant, the
     * stored group and index move on to the storage permission step; without it, the pending pair
     * is dropped.
     */
    @Override
    protected void
            onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The user granted write settings permission in the Settings panel.
                if (this.pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // Now repeat the request for the external storage permission.
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void
            onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void
            onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service first, then asks for the
                // playlist's current index, or 0 when there is no playlist.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent msg = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int trackIdx = (this.playlist != null)
                            ? this.playlist.getCurrentIndex()
                            : 0;
                    msg.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIdx);
                    msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                    startService(msg);

                    String event = getAnalyticsEvent();
                    String name = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent msg = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
            }
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent msg = new Intent(this.audioService.getStopAction(), null,
											this, this.audioService.getClass());
					startService(msg);
                }
			}
			else if (id == R.id.prev)
			{
                // When the service holds this playlist, prev is sent to the service; otherwise
                // only the selection moves in the local list and the rows redraw, with no
                // playback.
                if (this.isPlayingPlaylist())
                {
                    Intent msg = new Intent(this.audioService.getPrevAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView rv = this.playlistView;
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int id2 = R.string.error_no_playlist;
                    Toast.makeText(this, id2, Toast.LENGTH_LONG).show();
                }
			}
			else if (id == R.id.next)
			{
                if (this.isPlayingPlaylist())
                {
                    Intent msg = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView rv = this.playlistView;
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int id2 = R.string.error_no_playlist;
                    Toast.makeText(this, id2, Toast.LENGTH_LONG).show();
                }
			}
			else if (id == R.id.indicator_shuffle)
			{
                // The toggle reads the effective mode: SEQUENTIAL turns shuffle on, any other mode
                // turns it off.
                if (getDefaultPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String prefix = getString(R.string.audio_shuffle_is_on);

                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, prefix);
                }
                else
                {
                    String prefix = getString(R.string.audio_shuffle_is_off);

                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, prefix);
                }
			}
			else if (id == R.id.indicator_repeat)
			{
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts at OFF, giving ONE_TRACK.
                Playlist.RepeatMode mode = (this.playlist != null)
                        ? this.playlist.repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Sets up views, restores dialog and refresh state, reads the autoplay request, then picks a
     * playlist source: a manager load when expandable, a build from resources otherwise, or
     * nothing new while the manager is already busy. Services are bound later, in onStart.
     */
    @Override
    public void
            onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Support broadcast receiver code
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131310_activity_title);

        // Initialize content from ViewStub layouts
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View content = stub.inflate();
            if (content == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.appIndex == -1)
        {
            this.appIndex = AppLabels.getLabelId(this);
        }

        // restoringTrackInfo becomes true when the details dialog was showing or a fetch was
        // pending at save time; either makes the load below pass an age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restore the state from the provided bundle
            Bundle bundle = savedInstanceState;
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");

            // A saved pending item means a fetch was running; the framework shows managed dialogs
            // again on restore, and onPrepareDialog then restarts the fetch for this item.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last title text is shown again before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Handle incoming Intents
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // A missing AutoPlayTrack extra gives -1, so nothing is played automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle the activity starts its own load or build; while the manager is
        // loading or expanding, the result arrives by broadcast and only the flags and animation
        // are set here.
        if (!Radio131310_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131310_track_types,
                    R.array.Radio131310_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // Load the saved playlist, accepting a cached copy up to a day old on a fresh start
                loadPlaylist(!this.trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Fall back to the tracks defined in the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131310/radio_playlist_515450_260045_131310";
                expander = expander.fromResources(this, R.array.Radio131310_track_files, R.array.Radio131310_track_titles,
                        R.array.Radio131310_track_descriptions, R.array.Radio131310_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist and audioService are both still null here, so this yields SEQUENTIAL.
                expander.shuffleMode = getDefaultPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id; expandPlaylist uses the same id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The flags are computed again only on a fresh start; after recreation the restored
            // values stand.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131310_track_types, R.array.Radio131310_track_files);
            }

            if (Radio131310_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // rotation keeps -1 when no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.rotation = defaultDisplay.getRotation();
        }

        // The accent is taken from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(0xffffffff);
    }
    /**
     * Builds dialog 2, the track details alert on a view kept in trackInfoView, and dialog 3, an
     * indeterminate progress dialog whose cancel stops the running fetch. Both are managed
     * dialogs, so onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog
            onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                              .setView(this.trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                @Override
                                public final void onClick(DialogInterface dialog, int id)
                                {
                                    // Closing either way clears trackInfoShowing, so the saved
                                    // state no longer marks the dialog as open.
                                    trackInfoShowing = false;
                                }
                              })
                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                @Override
                                public final void onCancel(DialogInterface dlg)
                                {
                                    trackInfoShowing = false;
                                }
                              })
                              .create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        // Cleanup runs only when a task exists; removeDialog drops the dialog so
                        // the next showDialog(3) builds a fresh one.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }
    @Override
    public boolean
            onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshInProgress here means a start was asked for before the menu existed;
        // startRefreshAnimation now finds refreshItem and expands it.
        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void
            onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running fetch so it does not deliver into a finished activity, and drops the
     * service reference; unbinding already happened in onStop.
     */
    @Override
    protected void
            onDestroy()
    {
        if (this.pendingInfoTask != null)
        {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }
    @Override
    public boolean
            onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        Playlist.ShuffleMode shuffleMode;

        switch (itemId)
        {
            // This item answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
            {
                // Save the list position, then refresh the playlist
                savePlaybackState();

                expandPlaylist();

                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (this.playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (this.playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (this.playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // with the uri added for remote items; failing that it uses the playlist's current
            // item; failing both, a listening_to message with the app label.
            case R.id.share:
            {
                String body = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem bodyItem = this.audioService.getCurrentItem();
                    if (bodyItem != null && bodyItem.isRemote())
                    {
                        if (body.length() > 0) body += " ";
                        body += bodyItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem bodyItem = this.playlist.getCurrentItem();
                    body = buildNowPlayingText(bodyItem);
                }

                if (body.length() == 0)
                {
                    body = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle items return false, so the superclass also gets them after the mode is
            // applied.
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent msg = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(msg);
                }
                handled = true;
            }
            break;
            default:
            {
                handled = false;
            }
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    protected void
            onPause()
    {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();
        // configChanging is set in onRetainCustomNonConfigurationInstance and reset here.
        this.configChanging = false;
    }
    @Override
    protected void
            onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Make sure we have an active trackInfo view
                View view = this.trackInfoView;
                // Fills the dialog only while trackInfoShowing holds. Each section has a heading,
                // a divider line and a text view that are shown together when the field has text
                // and hidden together when it is null or empty.
                if (this.trackInfoShowing && view != null)
                {
                    TextView topHeading = (TextView) view
                            .findViewById(R.id.title_text);
                    if (topHeading != null)
                    {
                        int idx = R.string.track_has_no_title;
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle
                                : getString(idx);
                        topHeading.setText(title);
                    }

                    View heading = view.findViewById(R.id.artist_heading);
                    View line = view.findViewById(R.id.artist_line);
                    TextView textView = (TextView) view
                            .findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    textView = (TextView) view
                            .findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    textView = (TextView) view
                            .findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view
                            .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    textView = (TextView) view
                            .findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                // Start retrieving the track information for the pending item
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null)
                {
                    // Live streams are queried with MetadataTask unless isNewBadHtml rejects the
                    // address, in which case the dialog opens at once with the empty result.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            this.pendingItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new Radio131310$15(this, audioItem));
                            pendingInfoTask = metadataTask;
                            metadataTask.execute(new String[]{ audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                        break;
                    }

                    // The item is either a local asset shipped with the app or a remote file
                    this.pendingItem = audioItem;

                    TrackInfoCallback listener = new Radio131310$16(this, audioItem);
                    // Assets are read through a file descriptor; anything else goes to
                    // StreamInfoTask with its uri.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingInfoTask = assetTask;
                        try
                        {
                            String url = audioItem.uri;
                            String dir = this.playlist != null ? this.playlist.folder : null;
                            // The asset path sits under the playlist folder: folder music and uri
                            // a.mp3 open music/a.mp3, while a null or empty folder leaves the uri
                            // alone.
                            if (dir != null && !"".equals(dir)) url = dir + "/" + url;

                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{ fd });
                        }
                        catch (IOException ioe)
                        {
                            // The task never started, so pending state is cleared here and the
                            // item's own title and description are shown. A posted Runnable does
                            // this after the current dialog preparation finishes.
                            ioe.printStackTrace();
                            pendingInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio131310$17(this, audioItem));
                            }
                        }
                        break;
                    }

                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    pendingInfoTask = streamTask;
                    streamTask.execute(new String[]{ audioItem.uri });
                }
                else
                {
                    // With no pending item a Runnable is posted, so it runs after this preparation
                    // returns.
                    if (handler != null)
                    {
                        handler.post(new Radio131310$18(this));
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
    @Override
    public boolean
            onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void
            onRequestPermissionsResult(int requestCode,
                    String permissions[], int[] grantResults)
    {
        // The request code is the context menu group that asked for the permission
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, granted or not, and for every request
        // code.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * Only for expandable playlists: reads the manager's last status; EXPANDED triggers a new
     * expansion and SAVED a load accepting a copy up to 86400000 ms old, which is 24 × 60 × 60 ×
     * 1000, one day.
     */
    @Override
    protected void
            onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio131310_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void
            onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void
            onResume()
    {
        super.onResume();
    }
    /**
     * Marks a configuration change; the superclass supplies the retained object.
     */
    @Override
    public Object
            onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is written only when
     * the dialog is showing and its view exists; otherwise the key is absent and onCreate's
     * default of 0 applies.
     */
    @Override
    public void
            onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }
    /**
     * Binds the audio and cache services, registers each of the three receivers once, and
     * refreshes the controls. The receivers go through LocalBroadcastManager, so they get only
     * broadcasts sent through that manager inside this process.
     */
    @Override
    protected void
            onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio player
        if (!this.serviceBound && !this.serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            this.serviceBinding = true;
            Intent msg = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null,
                    this, AudioService.class);
            msg.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

            bindService(msg, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
        {
            // bindService returns whether the bind was requested, and that result becomes
            // cacheBound.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is made only while its field is null; onStop unregisters and clears all
        // three, keeping registration paired with onStart.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update any existing state stored in the service
        updatePlaybackUi();
    }
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the time blink and the refresh animation.
     */
    @Override
    protected void
            onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Radio131310_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled before each track and stops.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these references makes later updates look the views up again; a null
        // trackTitleView also lets updatePlaybackUi reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.timeBlinker != null)
        {
            this.timeBlinker.stop();
        }
        if (this.currentTimeView != null)
        {
            // The update chain is removed and the time made visible, since the blinker may have
            // stopped on an invisible tick.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }
    /**
     * A background of 0xffffffff means no usable swatch color, so the controls keep their
     * background; the text color still goes through applyToolbarTheme.
     */
    @Override
    protected void
            onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != 0xffffffff)
        {
            // Use the toolbar color for the music controls
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarTheme(textColor);
    }
    @Override
    protected boolean
            isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean
            isDetailActivity()
    {
        return false;
    }
    @Override
    protected void
            onUserLeaveHint()
    {

    }
    @Override
    protected void
            setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Binds the current playlist to the list view, restores the scroll position savePlaybackState
     * stored in the activity's own preferences, then handles a pending autoplay request. Playback
     * starts only if the service is stopped, or paused on a different list, so a paused session of
     * this list is not restarted.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new
                    PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131310));
        }
        else
        {

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore the scroll position
            int storedValue = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(storedValue);
        }

        if (playlist != null && audioService != null)
        {
            // Example: autoPlayTrack 2 with the service paused on this same list plays nothing,
            // yet the request is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(existingPlaylist);

                boolean forcePlay = audioService.isStopped();
                if (forcePlay || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(existingPlaylist);

                boolean forcePlay = audioService.isStopped();
                if (forcePlay || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }
    private void
            startRefreshAnimation()
    {
        // If the menu item isn't available yet, start the animation once it is
        boolean startWhenReady = true;
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        // refreshInProgress ends true only when the menu item was missing, and onCreateOptionsMenu
        // reads that to start the animation later.
        this.refreshInProgress = startWhenReady;
    }
    private void
            stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }
    /**
     * Refreshes title, time and buttons from the service when it holds this playlist; otherwise
     * the controls stay as they were.
     */
    private void
            updatePlaybackUi()
    {
        // Update the UI
        if (this.audioService != null && isPlayingPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                // The title is fetched only when no view reference is held, as after onStop,
                // playTrack or a fresh start; otherwise broadcasts keep it current.
                if (this.trackTitleView == null)
                {
                    String text = this.audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1)
                {
                    String text = TimeFormatter.format(currentPosition);
                    setTimeText(text);
                }
                else
                {
                    String msg = "0:00";
                    setTimeText(msg);
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null)
                {
                    // Update the currentTime view every second (only if we're playing)
                    this.currentTimeView.removeCallbacks(progressUpdater);
                    this.currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                String msg = "0:00";
                setTimeText(msg);
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    private void
            setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }
    /**
     * Selects idx in the local list, reads the item from the adapter, and asks the service to play
     * that index after handing it this playlist. It needs an adapter and a service; if the service
     * is not bound yet, it binds with the same play intent.
     */
    private void
            playTrack(int idx)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(idx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(idx)
                : null;
        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", idx);
                startService(intent);

                // Clearing the view reference makes the next updatePlaybackUi fetch the new
                // track's title.
                this.trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Checks if the audio service's playlist is the same as the current activity's playlist.
     *
     * @return true or false
     */
    private boolean
            isPlayingPlaylist()
    {
        // Only list identity is compared; a paused or stopped service holding the same list also
        // gives true.
        boolean isPlaying = false;
        if (this.audioService != null
                && this.playlist != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            boolean sameList = this.playlist.isSamePlaylist(serviceList);
            isPlaying = sameList;
        }
        return isPlaying;
    }
    /**
     * A named preferences file for the playback modes, separate from the activity's own file that
     * holds listIndex.
     */
    private SharedPreferences
            getAudioPreferences()
    {
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);

        return prefs;
    }
    /**
     * Returns the activity list's mode, else the service's, else SEQUENTIAL; order starts null, so
     * the fallback block always runs.
     */
    private Playlist.ShuffleMode
            getDefaultPlaybackOrder()
    {
        Playlist.ShuffleMode order = null;

        if (order == null)
        {
            // Get the runtime playback order
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index, in the activity's own preferences; nothing is stored
     * without a layout manager.
     */
    private void
            savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

            // Save the position as a shared preference
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null)
                    {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * The playlist reaches the manager through a static setter, not the intent, so
     * setCurrentPlaylist has to come before startService.
     */
    private void
            savePlaylist()
    {
        Intent msg = new Intent("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.action.SAVE", null,
                this, Radio131310_PlaylistManager.class);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131310_playlist.json");
        Radio131310_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(msg);
    }
    /**
     * Starts an expansion: a bare playlist with the same path, modes and id as onCreate's resource
     * build becomes the manager's current list, and the four resource array ids tell the manager
     * what to expand it from. SAVE_AFTER_EXPANDING asks the manager to save the result; unlike the
     * LOADED handler, the EXPANDED handler does not call savePlaylist.
     */
    private void
            expandPlaylist()
    {
        Intent msg = new Intent("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131310_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131310/radio_playlist_515450_260045_131310";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio131310_PlaylistManager.setCurrentPlaylist(expander.build());

        int filesResId = R.array.Radio131310_track_files;
        int titlesResId = R.array.Radio131310_track_titles;
        int descriptionsResId = R.array.Radio131310_track_descriptions;
        int typesResId = R.array.Radio131310_track_types;

        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", filesResId);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131310_playlist.json");
        msg.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        startRefreshAnimation();
    }
    /**
     * Hands a freshly loaded list to the audio service while keeping the service's place. Callers
     * assign playlist first, so playlist and list are the same object here. If the service's list
     * neither matches it nor is the same playlist, the method returns without touching the
     * service.
     */
    private void
            syncServicePlaylist(Playlist list)
    {
        if (audioService != null && list != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(list))
                    {
                        return;
                    }
                    // Keep the service's current track if it still matches, otherwise find it in the loaded list
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept when its item is the one the service reports
                    // as current; otherwise the track is searched in the new list by item, then by
                    // uri, and an index still at -1 leaves the list's current index unchanged.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = list.indexOf(item);
                            if (index == -1)
                            {
                                index = list.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a list.
                list.playbackState = audioService.getState();
            }

            // A service without a list receives this one as well.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }
    /**
     * Mirrors service broadcasts into the controls, but ignores every broadcast while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only respond to events if we're playing the playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, stops the blinking and resets
                        // the time to 0:00.
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        String msg = "0:00";
                        setTimeText(msg);
                    }
                    break;
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        String msg = "0:00";
                        setTimeText(msg);

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it is not already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(""); // No track, no artist
                        }
                    }
                    break;
                    case Playing:
                    {
                        // updatePlaybackUi restarts the one-second time updates for the new
                        // playing state.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused starts only the blinker; the time text keeps its last value.
                        if (timeBlinker != null) timeBlinker.start();
                    }
                    break;
                    default:
                        break;
                }

                // Rows redraw after every state change so each row can show the new state.
                RecyclerView recyclerView = playlistView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
            {
                // Advance the seekbar and show the current time
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, shown as the time for position 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. Text arriving after a stop is blanked unless the
                // title already reads no_track.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0)
                {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    // Don't show a message, as playback has stopped
                    msg = "";
                }

                setTrackTitle(msg);
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                String msg = errorMessage;

                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Receiver for playlist manager events
     * <p/>
     * Responsible for responding to playlist loads, saves and expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // tracksChanged is decided before playlist is replaced, so it compares against the old
            // list: true when the service has no list or the same one.
            if ("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean tracksChanged = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    tracksChanged = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so the loaded list keeps the old
                // list's or the service's mode, while repeat is reset to OFF.
                Playlist.ShuffleMode orderMode = getDefaultPlaybackOrder();
                Playlist list = Radio131310_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;
                    // Prime the playlist repeat and order modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list is saved again through the manager right away.
                    savePlaylist();

                    if (tracksChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the playlist was not previously saved, expand it.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that the list is not saved here and the refresh
                // animation is stopped afterwards.
                boolean tracksChanged = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    tracksChanged = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getDefaultPlaybackOrder();
                Playlist list = Radio131310_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    // Prime the playlist repeat and order modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (tracksChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app515450.Radio131310.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // STATUS must name a PlaylistStatus constant; of the errors, only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation we have running
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch
     * acts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether any record changed; the activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean>
    {
        Radio131310 activity;
        @Override
        protected final Boolean
                doInBackground(Void... dummy)
        {
            boolean status = false;
            // The activity's fields are read once, because the main thread may replace them while
            // this runs.
            Playlist list = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService service = this.activity.audioService;

            if (list != null && cache != null)
            {
                // Sync the cache service to the existing playlist
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean isDownloadingContent = NetworkState.isDownloadAllowed();
                if (service != null)
                {
                    // Only when the service holds this playlist is its current item used;
                    // otherwise AudioItem.empty() is the comparison item.
                    boolean isSameList = list.isSamePlaylist(service.getPlaylist());
                    AudioItem playingItem = isSameList
                            ? service.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Stop when the task is being canceled
                        if (isCancelled()) break;

                        AudioItem item = list.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if (cache.isTracked(url))
                        {
                            CacheItem cacheItem = cache.getCacheItem(url);
                            // A pinned record whose file is gone, or whose storage is not allowed,
                            // is unpinned. An unpinned DOWNLOADED record is pinned when its file
                            // exists and reset to NONE when it does not; either way it counts as a
                            // change.
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    cache.setPinned(url, false);
                                    status = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileExists)
                                {
                                    cache.setPinned(url, true);
                                }
                                else
                                {
                                    cache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                status = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records start downloading only when downloads are allowed and
                            // the item is downloadable and not live. A PLAYING or STREAMING record
                            // that is not the service's current item becomes STOPPED.
                            if (isDownloadingContent && state == CacheItem.CacheState.QUEUED)
                            {
                                // Start downloading
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cache.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isSameList || !isPlayingItem)
                                {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    status = true;
                                }

                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service's live state; a stopped service leaves its record alone.
                        if (isSameList && isPlayingItem)
                        {
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                {
                                    cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    status = true;
                                }
                                else
                                {
                                    cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    status = true;
                                }
                            }
                            else if (service.isPaused())
                            {
                                cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                status = true;
                            }
                        }

                    }
                }
                else
                {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount; i++)
                    {

                        // Stop when the task is being canceled
                        if (isCancelled()) break;

                        AudioItem item = list.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        if (cache.isTracked(url))
                        {
                            CacheItem cacheItem = cache.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    cache.setPinned(url, false);
                                    status = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileExists)
                                {
                                    cache.setPinned(url, true);
                                }
                                else
                                {
                                    cache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                status = true;
                            }
                        }
                    }
                }
            }

            // true tells onPostExecute that at least one record changed.
            return new Boolean(status);
        }
        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void
                onPostExecute(Boolean statusChange)
        {
            if (!isCancelled() && statusChange)
            {
                RecyclerView recyclerView = this.activity.playlistView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void
                onCancelled()
        {
        }
    }
}
