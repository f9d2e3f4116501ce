/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a second bound AudioCacheService handling downloads and cache bookkeeping.
 * The playlist is built from resource arrays, either directly or through the
 * Radio131239_PlaylistManager service, which hands the result back through a static
 * current-playlist slot and a local broadcast caught by PlaylistManagerReceiver. Playback changes
 * come back as local broadcasts to AudioServiceReceiver, which updates the title, elapsed time,
 * seek bar and play/pause buttons. onStart binds both services and registers the receivers, and
 * onStop undoes each of those steps, so the two methods must stay paired. Row context menus offer
 * track info, which background tasks fetch into legacy managed dialogs, and sharing; the ringtone,
 * notification and alarm entries go through a write-settings step and then a storage permission
 * step, with the pending choice held in fields.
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

public class Radio131239 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{

    private static boolean debugMode = true;
    /**
     * Name of the saved playlist file. It is given to the playlist manager for save and load, and
     * it is also placed inside the load intent that travels with a download-and-play request.
     */
    private static final String MEDIA_PLAYLIST_FILE = "Radio131239_playlist.json";

    /**
     * Player type value written to audioService.playerType and sent as the PLAYER_TYPE extra each
     * time this screen takes control of the service.
     */
    private static final int PLAY_BUTTON = 3;

    /**
     * Ids for the managed dialog API. DIALOG_GETTING_TRACK_INFO is a progress dialog shown while a
     * task fetches details, and it is replaced by DIALOG_TRACK_INFO once the details arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this activity shares the same helper. It is only used by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means no label id has been chosen yet. onCreate fills it from AppLabels.getLabelId, and
     * it is later passed to AppLabels.getLabel to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row position kept while the user visits
     * the write-settings screen or answers a runtime permission prompt. -1 in either field means
     * nothing is pending. Every decline, cancel or completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the text of the existing
     * toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor. themedColor holds iconColor after it has been tinted for the
     * toolbar theme.
     */
    private int iconColor = -536870913;
    private int themedColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected has run. serviceStarted turns true as
     * soon as bindService has been called, so onStart does not bind a second time before the
     * connection arrives, and onStop still unbinds when the connection never came.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the row context menu. With their starting values, only the track-info and share
     * entries can appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are kept as fields and saved in onSaveInstanceState
     * so the dialog can be refilled after the activity is recreated, including its scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the moment the fetch is requested
     * until showTrackInfo runs or the fetch is cancelled, and onPrepareDialog reads it to learn
     * which item to fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running details fetch. It is cancelled when the progress dialog is cancelled and again in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml and saved under the key "LastBad7Html". Volatile, so a write from
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. This lets task callbacks show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resources have to go through the playlist manager. It decides whether
     * onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist
     * and a service, and then reset.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Progress is shown by expanding the refresh item's action view. If the menu is not built yet,
     * progressWhenReady remembers the request so onCreateOptionsMenu can start it. needRefresh
     * decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * This screen's playlist. When the service already holds a playlist with the same identity,
     * this field is pointed at the service's object, so both sides share current index and state.
     */
    private Playlist playlist;
    private StatusTask metadataTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Looked up lazily with findViewById and kept. Each use checks for null first, because the
     * controls layout might not have been inflated.
     */
    private ImageButton playButton, pauseButton, stopButton;

    // toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Shows or hides the time using the current flag and then flips the flag. Because
        // titleVisible starts false, the first tick hides the time, the second shows it, and so
        // on.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder)
        {
            // The binder exposes the service through a reference object. get() can yield null,
            // which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is paused on this playlist when the connection arrives, the elapsed
            // time starts blinking, just as it does when a Paused broadcast comes in.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes ours. Autoplay is switched off, so handing over
                // the list does not start playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAY_BUTTON;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Same playlist identity: take the service's instance, so the adapter shows
                    // the index and state the service is really using, and point the adapter at
                    // it.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAY_BUTTON;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track index wins over autoPlayPending, which would play the first
                // track. Both are reset so autoplay happens at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Only the flag is cleared here. audioService keeps its old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder)
        {
            // Once bound, the cache service is given its working file and preload file, and then a
            // CacheSyncTask reconciles its records with this playlist. The task reads everything
            // through its radio field, so that field must be set before execute.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio131239_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio131239.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Clears the flag and metadataTask; audioCacheService keeps its last reference.
            cacheBound = false;
            metadataTask = null;
        }
    };


    /**
     * Negative positions are ignored; RecyclerView reports -1 when there is no adapter position.
     * The two calls that follow discard their results.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores its action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. An invalid index gets no menu entries at all, and a null
     * item gets a generic header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaves out any empty parts, and adds the uri for
     * remote items. Example: title "Song", no album, artist "A", year "1999", remote uri U gives
     * "Song (A, 1999) U". With no title the uri alone is used. The text always goes through the
     * listening_to format, even when it is empty.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                         text += year;
                    }
                    text += ")";
                }
                // The uri is appended only when there is a title. Without a title, the uri branch
                // below has already used the uri as the whole text.
                if (item.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Item id -1 carries no row position, so it goes to the base class. Any case that breaks out
     * of the switch still ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
           // Only records the item and opens the progress dialog. The fetch itself starts in
           // onPrepareDialog, which the dialog framework calls before showing it.
           case 6: {
                AudioItem audioItem;
                if (playlist != null && (audioItem = playlist.getItem(position)) != null)
                {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }
            // Ringtone, notification and alarm share a two-step chain. If system settings are not
            // yet writable, the write-settings screen comes first and onActivityResult resumes the
            // chain. After that, checkPermissionAndSet requests storage access and applies the
            // sound.
            case 1: {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            // Share text comes from describeItem. If that comes back empty, a "listening to" line
            // with the app label is used instead. No chooser intent is built; the ACTION_SEND
            // intent is started directly.
            case 4: {
                if (shareAllowed)
                {
                    String s = null;
                    AudioItem audioItem;
                    if (playlist != null)
                    {
                        if ((audioItem = playlist.getItem(position)) != null)
                        {
                            s = describeItem(audioItem);
                            if (s.length() == 0) s = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (s != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, s);
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download and then play. A play intent for AudioService is wrapped in a PendingIntent
            // that the cache service fires once the file is cached. A PendingIntent for reloading
            // the playlist is nested inside it, so playback can start with the list even if this
            // screen is gone.
            case 11: {
                if (playlist != null)
                {
                    AudioItem audioItem;
                    if ((audioItem = playlist.getItem(position)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // With flags 0, getService returns an existing PendingIntent whose request
                        // code matches and whose intent is equal apart from extras. A fresh
                        // IdGenerator value for each request keeps each callback's extras
                        // separate, as long as the generator does not repeat values.
                        int downloadRequestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", PLAY_BUTTON);
                        if (currentPlaylist != null) playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131239_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        Intent loadIntent = Radio131239_PlaylistManager.createLoadIntent(this, MEDIA_PLAYLIST_FILE);
                        playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent cacheCallback = PendingIntent.getService(this, downloadRequestId, playIntent, 0);
                        if (cacheCallback != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD action with an autoplay callback,
                            // which also starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, cacheCallback);
                            }
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", cacheCallback);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Same check as above: only downloadable, non-live items. This case caches the file
            // without playing it afterwards.
            case 12: {
                if (playlist != null)
                {
                    AudioItem audioItem;
                    if ((audioItem = playlist.getItem(position)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem;
                    if ((audioItem = playlist.getItem(position)) != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop (below) and reset only act on the row the service is currently playing
            // from this same playlist. If either check fails, the case breaks out and the method
            // still returns true.
            case 16: {
                boolean allowed = true;
                if (audioService != null && playlist != null)
                {
                    allowed = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (allowed) allowed = playlist.isCurrentIndex(position);
                    if (allowed)
                    {
                        audioService.playerType = PLAY_BUTTON;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                boolean allowed = true;
                if (audioService != null && playlist != null)
                {
                    allowed = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (allowed) allowed = playlist.isCurrentIndex(position);
                    if (allowed)
                    {
                        audioService.playerType = PLAY_BUTTON;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Resets the saved play position of the row to 0. If it is the service's current
            // track, playback is stopped first. For any other row only the cached progress is
            // cleared. Either way, the list is redrawn.
            case 18: {
                boolean allowed = true;
                boolean itemChanged = false;
                if (audioService != null && playlist != null)
                {
                    allowed = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (allowed) allowed = playlist.isCurrentIndex(position);
                    if (allowed)
                    {
                        audioService.playerType = PLAY_BUTTON;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                        itemChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        itemChanged = true;
                    }
                    if (itemChanged)
                    {
                        RecyclerView.Adapter adapter;
                        if ((adapter = recyclerView.getAdapter()) != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly through the bound cache service or through
            // a DELETE intent when it is not bound.
            case 19: {
                if (playlist != null)
                {
                    AudioItem audioItem;
                    if ((audioItem = playlist.getItem(position)) != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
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
     * Hands newPlaylist to the service while keeping its place. If the service holds a different
     * list than ours, newPlaylist must have the same identity as the service's list; otherwise the
     * method returns without handing it over. If the service's list has no current index, or its
     * index does not point at the item being played, the index is found again by item equality,
     * then by uri. The service's playback state is copied to the new list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) return;
        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null)
        {
            Playlist.prepare();
            if (!existingPlaylist.matches(playlist))
            {
                if (!existingPlaylist.isSamePlaylist(newPlaylist)) return;
                int index = existingPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAY_BUTTON;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers the back key and touches outside the dialog, so every way of closing the
     * dialog ends up in a handler.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses the sound type as the permission request code, so onRequestPermissionsResult can map
     * the answer back to ringtone, notification or alarm. While a request is outstanding, the
     * pending fields stay set, because the result callback reads pendingRequestArg to find the
     * row.
     */
    private void checkPermissionAndSet(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks again with pendingRequestCode, which still holds
                                        // the type recorded on entry to checkPermissionAndSet.
                                        ActivityCompat.requestPermissions(Radio131239.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // pendingRequestCode and pendingRequestArg were set above
        }
        else
        {
            // appropriate permission is already granted
            switch (type)
            {
                // Permission is already held, so the sound is applied at once and the pending
                // state is cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Opens the system write-settings screen with request code 50. onActivityResult picks up that
     * code and continues with checkPermissionAndSet for the stored type and row.
     */
    private void requestWriteSettingsPermission(int type, int arg)
    {
        pendingRequestCode = type;
        pendingRequestArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that, the write-settings permission
     * is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of NONE
     * disables the ringtone options.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and the item is not a live stream, and that a ringtone request has telephony. Each
     * failure shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a template playlist and stores it as the manager's current playlist before starting
     * the EXPAND action, so the service finds it waiting. The manager expands the resource arrays,
     * saves the result, and broadcasts PLAYLIST_EXPANDED or ERROR, both of which stop the progress
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131239_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131239/radio_playlist_515450_260045_131239";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131239_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131239_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131239_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131239_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131239_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Does nothing unless the service is on this playlist. The title is only refreshed when the
     * cached title view has been cleared, as playTrack and onStop do. A position of -1 means the
     * position is unknown and is shown as "0:00".
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting leaves at most one pending progressRunnable,
                        // however often this method runs.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both objects exist and the service holds a playlist with the same identity as
     * ours.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause is shown only while playing and only for this playlist; in every other case play is
     * shown. The lookups are lazy, so this works before the controls have been found.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean alternate = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (alternate)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (alternate)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Finds the time view lazily and keeps it, so later calls skip findViewById.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Runs once a second while the service is playing and re-posts itself each time. It stops on
     * its own once isPlaying turns false, and onStop removes any pending run. A position of -1
     * goes to the seek bar unchanged but is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * restores the scroll position saved by savePlaylistState. Autoplay only starts when the
     * service is stopped, or paused on another playlist. For example, if the service is playing a
     * different list, nothing starts, but autoPlayTrack is still reset.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131239));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsServicePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlayer))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameAsServicePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlayer))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before SAVE is started,
     * because the service reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.SAVE", null,
                this, Radio131239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILE);
        Radio131239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved file
     * cannot be used; that second answer leads to expandPlaylist. maxAgeMillis is the oldest saved
     * file age the caller accepts.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.action.LOAD", null,
                this, Radio131239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes the mode from our playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object,
     * and stores it under PLAYLIST_MODE. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service through its setter and on our playlist through the field, and
     * stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list scroll position and
     * player state live in this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu calls this method again once the item is available.
     */
    private void startProgress()
    {
        boolean activateMenuItem = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            activateMenuItem = false;
        }
        progressWhenReady = activateMenuItem;
    }

    /**
     * Collapses the refresh action view if present and always drops any remembered request.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). Player state
     * and current track are stored only when a playlist exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The fetch references are cleared right away. The dialog work is posted to the main-thread
     * handler in this order: remove the progress dialog, fill the fields, reset the scroll, set
     * the flag, then show the info dialog, which makes onPrepareDialog read the new fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by reference, so only that exact object counts as "no
     * details". With details, the title becomes the item title, a blank line, and the stream's
     * song title, and the stream block lists status, listeners, peak, maximum and bitrate on
     * separate lines. A non-zero status counts as online.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        String newLine = System.getProperty("line.separator");
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? (audioItem.title + newLine + newLine + trackInfo.getSongTitle()) : audioItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            status += newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            status += newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            status += newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = status;
            trackInfoDescription = audioItem.description;
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether to query a live stream.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the path of the file name and checks that the file exists. It
     * returns false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedOnDisk(String audioFileName)
    {
        boolean isOnDisk = false;
        if (audioCacheService != null && audioFileName != null && audioFileName.length() > 0)
        {
            File file = new File(audioCacheService.getCachePath(audioFileName));
            if (file.exists()) isOnDisk = true;
        }
        return isOnDisk;
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Moves our playlist to the index and takes the track from the adapter, so the adapter must
     * already exist. Nothing happens without a track or a service. The play request goes out as a
     * service intent after our playlist has been handed over with autoplay switched off.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAY_BUTTON;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so the next updatePlaybackUi reads the now-playing text again for the new
            // track.
            trackTitleView = null;

            // When not yet bound, binding with the same play intent creates the connection, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * -1 means the colour comes from the toolbar theme's text colour. Any other value is used as
     * is. Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
     * their colour, and the title and time text take the same colour.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = color;
        }
        themedColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reconciles the cache service's per-uri records with what is on disk and what is playing.
     * Pinned entries are unpinned when caching is not allowed or their file is gone. Downloaded
     * entries are pinned when allowed and on disk, and reset to NONE otherwise. Queued entries
     * resume when downloads are allowed. PLAYING and STREAMING marks are cleared from every item
     * except the service's current one.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131239 radio;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean madeChanges = false;
            Playlist list = radio.playlist;
            if (list != null && radio.audioCacheService != null)
            {
                AudioItem curItem;
                CacheItem tracked;
                String uri;
                boolean allowDownload = NetworkState.isCacheAllowed();
                boolean allowResume = NetworkState.isDownloadAllowed();
                final AudioService service = radio.audioService;
                if (service != null)
                {
                    boolean playingThisPlaylist = list.isSamePlaylist(service.getPlaylist());
                    // When the service is on another playlist, the item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    curItem = playingThisPlaylist ?
                            service.getCurrentItem() :
                            AudioItem.empty();
                    for (int index = 0, size = list.size(); index < size && !isCancelled();
                         ++index)
                    {
                        AudioItem item = list.getItem(index);
                        if (item == null) continue;
                        uri = item.uri;
                        boolean isCurItem = item.isSameAs(curItem);
                        if (radio.audioCacheService.isTracked(uri))
                        {
                            tracked = radio.audioCacheService.getCacheItem(uri);
                            if (tracked.pinned)
                            {
                                if (!(allowDownload && radio.isCachedOnDisk(tracked.fileName)))
                                {
                                    radio.audioCacheService.setPinned(uri, false);
                                    madeChanges = true;
                                }
                            }
                            else if (tracked.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (allowDownload && radio.isCachedOnDisk(tracked.fileName))
                                {
                                    radio.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }
                            CacheItem.CacheState trackedItemState = tracked.state;
                            if (allowResume && trackedItemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((trackedItemState == CacheItem.CacheState.PLAYING || trackedItemState == CacheItem.CacheState.STREAMING) &&
                                    !(playingThisPlaylist && isCurItem))
                            {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                madeChanges = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other state leaves its record
                        // untouched through continue.
                        if (playingThisPlaylist && isCurItem)
                        {
                            CacheItem.CacheState newState;
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!service.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setStatus(uri, newState);
                            madeChanges = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the pin and downloaded checks run, since no playback
                    // state is known.
                    for (int index = 0, size = list.size(); index < size && !isCancelled();
                         ++index)
                    {
                        AudioItem item = list.getItem(index);
                        if (item == null) continue;
                        uri = item.uri;
                        if (!radio.audioCacheService.isTracked(uri)) continue;
                        tracked = radio.audioCacheService.getCacheItem(uri);
                        if (tracked.pinned)
                        {
                            if (!(allowDownload && radio.isCachedOnDisk(tracked.fileName)))
                            {
                                radio.audioCacheService.setPinned(uri, false);
                                madeChanges = true;
                            }
                        }
                        else if (tracked.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (allowDownload && radio.isCachedOnDisk(tracked.fileName))
                            {
                                radio.audioCacheService.setPinned(uri, true);
                            }
                            else
                            {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            madeChanges = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(madeChanges);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the task changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object param)
        {
            Boolean dataChanged = (Boolean) param;
            if (!isCancelled() && dataChanged && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. That is also why
     * AudioServiceReceiver needs audioService and playlist to be set.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for an unknown name and for a null state extra, so the
                // service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Stopped resets the seek bar, the time and the buttons, stops blinking and
                    // leaves the time visible. The title is blanked unless it currently shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing title, and
                    // resets the progress display to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra defaults to position 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. While stopped, a new text clears the
                // title instead, unless the title already shows no_track.
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is passed over. For ERROR, the message replaces the title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A load or expansion result replaces our playlist, a missing
     * saved file leads to an expansion, and an expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old playlist. getShuffleMode below is also read first, so the old mode
                // carries over to the new list while repeat is forced to OFF.
                boolean syncWithService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio131239_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // After adopting the loaded list: sync it with the service, point the adapter
                    // at it, save it back through the manager, refresh the controls, and restart
                    // blinking if the service is paused on it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (syncWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAY_BUTTON;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncWithService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Same as the loaded case, except there is no save here: expandPlaylist asked the
                // manager to save after expanding. The progress display is stopped even when no
                // playlist came back.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio131239_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (syncWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAY_BUTTON;
                    }
                }
                stopProgress();
            }
            else if (!"net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING ends the progress display; saving and loading errors are
                // ignored. An unknown status name makes valueOf throw.
                String stringValue = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (stringValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets up the window before the views below are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131239_activity_title);

        {
            // Inflates radio_controls in place of the music_controls stub. With an inflated id of
            // -1, the inflated view keeps the id from its own layout. The play, pause and stop
            // buttons are wired to this activity's onClick.
            ViewStub mediaStubView = (ViewStub) findViewById(R.id.music_controls);
            if (mediaStubView != null)
            {
                mediaStubView.setLayoutResource(R.layout.radio_controls);
                mediaStubView.setInflatedId(-1);
                if (mediaStubView.inflate() == null)
                {
                    mediaStubView.setVisibility(View.GONE);
                }
            }
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) playButton.setOnClickListener(this);
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setOnClickListener(this);
            if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
            if (stopButton != null) stopButton.setOnClickListener(this);
        }

        // The recycler view is expected in the layout; setHasFixedSize tells it that content
        // changes do not change its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppLabels.getLabelId(this);

        // Restores the dialog, title and progress state written by onSaveInstanceState, using the
        // same keys, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Only an explicit AutoPlayTrack index requests autoplay from the launching intent;
            // autoPlayPending is reset here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // check to see if the playlist is already loading or expanding
        if (!Radio131239_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, an expandable playlist is loaded from its saved file,
            // which shows the refresh item. Otherwise the list is built directly from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131239_track_types, R.array.Radio131239_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The saved file may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old. When a
                // track-info dialog is open or being fetched, 0 is passed instead.
                loadPlaylist(showingTrackInfo || gettingTrackInfo != null ? 0L : 24 * 60 * 60 * 1000);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131239/radio_playlist_515450_260045_131239";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio131239_track_files,
                        R.array.Radio131239_track_titles,
                        R.array.Radio131239_track_descriptions,
                        R.array.Radio131239_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load or expansion is already running, and its broadcast will deliver the list. On
            // a fresh start, the expandable flag is worked out here, because no saved state
            // supplies it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131239_track_types, R.array.Radio131239_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio131239_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadContentAd(this, adFrame);
        }
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon and text colour from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showDialog, so the details fetch for DIALOG_GETTING_TRACK_INFO starts
        // here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // Live streams are queried with MetadataTask only when isNewBadHtml accepts the
                // uri. Otherwise the info dialog opens at once with TrackInfo2.empty(), which
                // gives title and description only.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        MetadataTask.ResultListener callback = new Radio131239$15(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = audioItem;
                    TrackInfoCallback callback = new Radio131239$16(this, audioItem);
                    // Assets are read through a file descriptor opened from the APK. The playlist
                    // folder is put in front of the name, so folder "Radio" and uri "a.mp3" open
                    // "Radio/a.mp3". Other items are probed with StreamInfoTask on their uri.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetFileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable built with the item is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Radio131239$17(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Radio131239$18(this));
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO)
        {
            // Fills the inflated view. Each optional section hides its heading, divider and text
            // together when its value is empty, so no empty headings show. The title falls back to
            // the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView headingText;
                final View scrollView;
                headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headingText != null)
                {
                    headingText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView, lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (headingText != null)
                    {
                        headingText.setText(trackInfoArtist);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (headingText != null) headingText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (headingText != null)
                    {
                        headingText.setText(trackInfoAlbum);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (headingText != null) headingText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (headingText != null)
                    {
                        headingText.setText(trackInfoYear);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (headingText != null) headingText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (headingText != null)
                    {
                        headingText.setText(trackInfoShoutcast);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (headingText != null) headingText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (headingText != null)
                    {
                        headingText.setText(trackInfoDescription);
                        headingText.setVisibility(View.VISIBLE);
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, once the description text
                            // has its height. Only this branch restores trackInfoScrollY.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((ScrollView) scrollView).scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (headingText != null) headingText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The framework keeps each dialog after creating it, until removeDialog is called.
        // trackInfoView is captured here once, and onPrepareDialog refills it on each show.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio131239.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so saved state will not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch with interruption and removes the
                // dialog, so the next request gets a fresh one and a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;
            int id = view.getId();
            // Play hands our playlist to the service and asks it to play our current index, or 0
            // when there is no playlist. Without a service, play, pause and stop do nothing.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAY_BUTTON;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", PLAY_BUTTON);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only our playlist's position moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode newShuffleMode;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                String message;
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the cycle
                // starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, message);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, message);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each onStart binds the audio service once with the START action and binds the cache
        // service if it is not bound. It registers each receiver with the local broadcast manager,
        // guarded by null checks. onStop reverses every step and nulls the receivers, so they are
        // registered again next time.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", PLAY_BUTTON);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the bind
            // is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app515450.Radio131239.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Brings the controls up to date at once if the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state each time the screen loses focus.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Stops an unfinished details fetch so its callback does not reach a destroyed activity,
        // and drops the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If writing is now allowed
        // and a request is pending, the chain continues to the storage step. Otherwise the pending
        // state is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    checkPermissionAndSet(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type passed by checkPermissionAndSet. An empty result
        // array, as after an interrupted prompt, counts as a denial. The pending fields are
        // cleared after every result, including codes handled by the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        // Mirrors onStart: save the expandable playlist unless the manager is already saving or
        // expanding, cancel the cache task, unbind both services, and unregister the receivers.
        super.onStop();

        if (playlistExpandable && !Radio131239_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // serviceStarted covers a bind whose connection has not arrived yet, so that binding is
        // released too.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops the cached views so they are looked up again. It also stops blinking and the
        // one-second updates, and leaves the time visible.
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background colour. The text colour is applied in every case.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same frame used in onCreate.
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adFrame);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Uses the manager's stored status to decide how to refresh: an EXPANDED list is expanded
        // again, and a SAVED one is reloaded if no older than 86,400,000 ms.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio131239_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is always shown as an action. The refresh item stays only when needRefresh is set,
        // and a progress request made before the menu existed is started once the item can be
        // found.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // callSuper decides whether the base class also handles the item. The shuffle items always
        // pass through. The repeat items pass through only when there is no playlist.
        boolean callSuper = false;
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saves the scroll position before expanding, because refreshPlaylistAdapter
                // restores it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                callSuper = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                callSuper = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, adding the uri for remote tracks.
                // Without a service track, it uses describeItem on our current item. If the result
                // is still empty, it falls back to a "listening to" line with the app label.
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String rawTitle = audioService.getNowPlayingText();
                    if (rawTitle != null && rawTitle.length() > 0 &&
                            !rawTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, rawTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (message.length() > 0 ) message += " ";
                        message += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                callSuper = true;
                break;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Save user data state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog view only while the info dialog is shown.
        // Otherwise no offset is written, and onCreate reads 0. The keys here must match the ones
        // read in onCreate.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the layout for this screen.
        setContentView(R.layout.audio_main);
    }

}
