/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks download and cache state.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio131350_PlaylistManager to load or expand it; PlaylistManagerReceiver then adopts the
 * manager's playlist, lines it up with the service's playlist and redraws the list. onStart binds
 * both services and registers three local-broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters, so every call that needs them must happen between those two. The
 * track-info flow runs from the context menu to progress dialog 3, a background info task,
 * showTrackInfo, and finally dialog 2. Setting a track as a ringtone, notification or alarm sound
 * passes through write-settings and storage-permission steps that carry the request in pendingType
 * and pendingIndex.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener. In the context menu, group ids select the action and item ids carry
 * the row position, so onCreateItemContextMenu and onContextItemSelected must agree on both.
 */
public class Radio131350 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The trackInfo fields hold the text that onPrepareDialog places in dialog 2. showTrackInfo
     * fills them, and onSaveInstanceState and onCreate carry them across recreation so an open
     * dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and null until that dialog has been created once;
     * onPrepareDialog and onSaveInstanceState skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live ScrollView when state is
     * saved, reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for every
     * new item.
     */
    int trackInfoScrollY;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once and the share
     * fallbacks pass it to AppLabels.getLabel.
     */
    int appLabelId = -1;
    /**
     * Item whose info is being fetched for dialog 3. It is non-null only while a fetch is pending;
     * it is then saved under "GettingTrackInfo" so a recreated activity knows a fetch was in
     * progress, and showTrackInfo or a cancel clears it.
     */
    AudioItem infoItem;
    /**
     * Compared against a stream uri by isNewHtml to decide whether dialog 3 fetches fresh
     * metadata. It is volatile because task callbacks may touch it from another thread, and it
     * survives recreation under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * A ringtone request waiting on a permission: type 1, 2 or 3 selects ringtone, notification or
     * alarm sound, and the index is the playlist row. Both are -1 when nothing is pending; the
     * type also doubles as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and dropped in onStop; every
     * use checks it for null first.
     */
    private SeekBar seekBar;

    /**
     * Cached title view. Besides caching, null acts as a signal: playTrack sets it to null so the
     * next updatePlayback re-reads the now-playing text, since updatePlayback sets the title only
     * when this field is null.
     */
    private TextView trackTitle;
    private TextView timeCurrent;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Background colour from the toolbar swatch, applied to the music-controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Defaults that stay in effect until applyThemeColor replaces them with the toolbar theme's
     * text colour or a swatch colour.
     */
    private int accentColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    /**
     * Set when the connection reports the service and cleared in onDestroy. It can be null at any
     * time before binding completes, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and cleared in onStop, bound or pending. Together the
     * two flags prevent double binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability switches that decide which context-menu entries appear and whether their handlers
     * act. Ringtone entries also require isPhoneDevice.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * True once bindService for the cache service has succeeded or the connection has reported in.
     * onStop unbinds only when it is set, and onStart rebinds only when it is clear.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Receivers are non-null exactly while they are registered. onStart creates and registers
     * them, and onStop unregisters them and sets them back to null so the next onStart registers
     * fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the framework asks for a non-configuration instance, and reset in every onPause.
     */
    private boolean retainingConfig;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    String statusText;

    private AudioServiceReceiver audioReceiver;

    private StatusTask audioLoader;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from info-task callbacks run where dialogs may be shown.
     */
    final Handler handler = new Handler();
    /**
     * True when the track resources must be expanded by the playlist manager rather than used
     * directly. It decides whether onCreate loads through the manager, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service exist. onCreate clears
     * it, and refreshList and onServiceConnected consume it whenever they see it.
     */
    private boolean autoPlay;
    /**
     * Whether the refresh action stays in the options menu. It is true when the playlist comes
     * from the manager and survives recreation.
     */
    private boolean needRefresh;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet. onCreateOptionsMenu then
     * starts the progress animation once the item is available.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on LOADED or
     * EXPANDED broadcasts, and by the service's own object when onServiceConnected finds that both
     * are the same playlist.
     */
    private Playlist currentPlaylist;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     * onCreate uses it to skip the 24-hour cache allowance when reloading.
     */
    boolean showingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * Background pass started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" start extra, or -1. It is played once, by whichever of
     * refreshList or onServiceConnected first has both a playlist and the service, and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * False when the service or playlist is missing; otherwise the playlist's isSamePlaylist check
     * against the service's current playlist decides. Controls, broadcasts and blinking all key
     * off this result.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = false;
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingThis = currentPlaylist.isSamePlaylist(servicePlaylist);
        }
        return isPlayingThis;
    }

    /**
     * A null argument gives false, and so does a uri equal to lastHtml. For example, with lastHtml
     * null and html "a", the result is true.
     */
    private boolean isNewHtml(String html) {
        return html != null &&!html.equals(lastHtml);
    }

    // True when the cache service has an existing local file for the given cache path.
    private boolean isCachedFile(String path) {
        // A null or empty path returns false without touching the file system; otherwise the cache
        // service maps the cache name to a full path, which is then tested on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The outcome comes back through PlaylistManagerReceiver as an EXPANDED or ERROR
     * broadcast, which also ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131350_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131350/radio_playlist_515450_260045_131350";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Copies the current shuffle choice so a refresh keeps it, while repeat starts OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander's playlist is published through the manager's static slot before
        // startService, so the manager has a target ready when it handles EXPAND.
        Radio131350_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131350_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131350_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131350_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131350_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131350_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Preferences shared under a fixed file name hold the shuffle and repeat choices. This is a
     * different file from getPreferences, which savePosition and refreshList use for scroll
     * position and player state.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the activity playlist's mode first, then the service's mode when no playlist is
     * loaded, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF. It supplies the repeat mode when no playlist exists for the repeat toggle, and
     * when LOADED or EXPANDED broadcasts install a new playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Applies the mode in three places: the activity playlist, the service's playlist (which may
     * be the same object), and the preferences under PLAYLIST_MODE. commit writes synchronously,
     * and a null or empty announce skips the toast, which is how the options menu applies it
     * silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announce) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * editing its playlist, and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announce) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * Moves the playlist cursor first, so even when no adapter item or service exists the
     * selection still changes. With both present, it hands the playlist to the service and starts
     * the play action with the row index. If the service is not yet bound, it binds with the same
     * intent, and onServiceConnected performs the UI update. It relies on recyclerView having been
     * set in onCreate.
     */
    void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio131350.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updatePlayback fetch and show the new now-playing
            // text.
            trackTitle = null;
            if (serviceBound) {
                updatePlayback();
            } else {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The manager reports back through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a NOT_LOADED
     * broadcast triggers expandPlaylist. onCreate passes 86400000 ms (24 hours), or 0 when a
     * track-info dialog was open or a fetch was pending.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.LOAD", null, this, Radio131350_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131350_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row from listIndex. With both a playlist and the service present, it consumes any
     * pending auto-play; without the service, the request waits for onServiceConnected. Example:
     * autoPlayTrack 2 with the service stopped calls playTrack(2) and resets autoPlayTrack to -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter recyclerAdapter;

        if (recyclerView.getAdapter() == null) {
            recyclerAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio131350);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter!= null) {
                recyclerAdapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            boolean matchesGlobal = false;
            if (autoPlayTrack < 0) {
                if (autoPlay) {
                    matchesGlobal = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // A track starts only if the service is stopped, or is paused on a different
                    // playlist. Something already playing from this playlist is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesGlobal)) {
                        playTrack(0);
                    }
                }
                // Cleared whether or not a track started, so a later refresh never restarts
                // playback on its own.
                autoPlay = false;
            } else {
                matchesGlobal = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesGlobal)) {
                    playTrack(autoPlayTrack);
                }
                autoPlay = false;
                autoPlayTrack = -1;
            }
        }
    }

    /**
     * May be called from a task callback off the main thread, so all dialog work is posted to the
     * handler. It clears infoTask and infoItem at once so saved state no longer records a pending
     * fetch, and then fills the trackInfo fields that onPrepareDialog(2) reads.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackInfo2 finalTrackInfo = trackInfo;
            handler.post(new Runnable() {
                public void run() {
                    // Discards the progress dialog entirely rather than only dismissing it, so it
                    // cannot reappear after recreation.
                    removeDialog(3);
                    String trackTitle;
                    String trackShoutcast;
                    String artist;
                    String album;
                    String year;
                    // The empty result is recognised by identity with TrackInfo2.empty(); that
                    // case shows just the item title and no station section.
                    if (finalTrackInfo == null || finalTrackInfo == TrackInfo2.empty()) {
                        trackTitle = finalItem.title;
                        trackShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (finalTrackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Jazz" with song title "Blue" gives "Jazz", a
                            // blank line, then "Blue".
                            trackTitle = finalItem.title + newLine + newLine + finalTrackInfo.getSongTitle();
                        } else {
                            trackTitle = finalItem.title;
                        }
                        trackShoutcast = "";
                        // status is a numeric flag: any value other than 0 shows the online
                        // status.
                        String status = getString(finalTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenerCount = getString(R.string.metadata_current_listeners, finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners);
                        String peakListenerCount = getString(R.string.metadata_peak_listeners, finalTrackInfo.peakListeners);
                        String maxListenerCount = getString(R.string.metadata_max_listeners, finalTrackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, finalTrackInfo.bitrate);
                        // Builds five lines: status, current and unique listeners, peak, maximum,
                        // and bitrate, joined with the platform line separator.
                        trackShoutcast = trackShoutcast + status + newLine + currentListenerCount + newLine + peakListenerCount + newLine + maxListenerCount + newLine + bitrate;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackShoutcast;
                    // Artist, album and year are set empty so onPrepareDialog hides those three
                    // sections for radio items.
                    artist = "";
                    album = "";
                    year = "";
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a managed dialog once created, so onPrepareDialog(2) is
                    // what refreshes its text on every show.
                    showDialog(2);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static slot before starting SAVE, the same
     * handoff expandPlaylist uses.
     */
    void requestSave() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.action.SAVE", null, this, Radio131350_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131350_playlist.json");
        Radio131350_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Brings the given playlist in line with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    // A service playing some other playlist is left alone: return skips the state
                    // copy and the handover.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keeps the service's index only when it still points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first by
                    // identity and then by uri. Example: the service item has uri "u", and the new
                    // playlist holds "u" at row 4, so the cursor becomes 4.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = playlist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(servicePosition)) {
                        playlist.setCurrentIndex(servicePosition);
                    }
                }
                // Copies the playback state so rows can show playing or paused. When the service
                // has no playlist this step is skipped and the playlist is only handed over.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the switch and a device with telephony; isPhoneDevice also
            // counts a missing TelephonyManager as a phone.
            if (canSetRingtone && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131350_activity_title);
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
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service and refreshes the controls, and starts the blink if this playlist is
        // paused. It then reconciles playlists: an empty service receives ours, and a service
        // already on the same playlist has its object adopted so both share one instance. Any
        // pending auto-play runs last, because playTrack needs both the playlist and the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayback();
            // audioService is checked again because the binder's reference lookup is the only
            // source for it here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service edit the same
                        // Playlist object, so cursor and mode changes seen here match the
                        // service's.
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the start intent wins over autoPlay; each is consumed
                    // once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlay = false;
                    } else if (autoPlay) {
                        playTrack(0);
                        autoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio131350_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio131350.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops audioLoader.
            cacheBound = false;
            audioLoader = null;
        }
    };

    /**
     * Before API 23, writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean answer = true;
        if (Build.VERSION.SDK_INT >= 23) {
            answer = Settings.System.canWrite(Radio131350.this);
        }
        return answer;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getPhoneType of 0 is PHONE_TYPE_NONE, such as a tablet without telephony; any other
        // value, or a missing manager, counts as a phone.
        boolean answer = telephonyManager == null || telephonyManager != null && telephonyManager.getPhoneType() != 0;
        return answer;
    }

    /**
     * Records the pending request first so the permission callbacks can finish it. Without storage
     * permission, it shows a rationale dialog when the platform asks for one, or requests the
     * permission directly; the request code is the type, 1 to 3. With permission already granted,
     * it maps the type to a RingtoneManager constant, sets the sound and clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestString = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequestString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType, not type, becomes the request code; both are equal
                                // unless the pending state was cleared in between.
                                ActivityCompat.requestPermissions(Radio131350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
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
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_repeat:
                    // With no playlist the repeat mode comes from getRepeatMode, which is OFF, so
                    // the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service first, then
                        // starts at the playlist's current row, or row 0 when there is no
                        // playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackPos = 0;
                        if (currentPlaylist != null) {
                            trackPos = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackPos);
                        intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                // Groups 1 to 3 first make sure system settings can be written: with the
                // permission they go straight to the storage step, and without it they show the
                // write-settings prompt, which resumes through onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                handled = true;
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                handled = true;
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                handled = true;
                break;
            case 4:
                if (canShare) {
                    AudioItem trackItem = null;
                    String text = "";
                    String errorString = "";
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                    } else {
                        errorString = getString(R.string.error_no_playlist);
                    }

                    if (trackItem != null) {
                        // Share text comes from getNowPlayingText, with the app label as fallback.
                        // A missing playlist gives the no-playlist error, and a missing row with a
                        // playlist gives the could-not-get-item error; either shows as a toast
                        // instead of a share sheet.
                        text = getNowPlayingText(trackItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        if (currentPlaylist != null) {
                            errorString = getString(R.string.error_could_not_get_selected_item);
                        }
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }
                }
                handled = true;
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        // Storing infoItem before showDialog(3) matters: onPrepareDialog for
                        // dialog 3 reads it to choose and start the info task.
                        trackItem.type.isLiveStream();
                        infoItem = trackItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams. The service play intent is wrapped in a PendingIntent and handed to
                    // the download, together with a second PendingIntent that reloads this
                    // playlist file. Each gets a fresh IdGenerator request code, so they stay
                    // distinct and do not replace earlier ones.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = trackItem.title;
                        Intent intent2 = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null,
                                Radio131350.this, AudioService.class);
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131350_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131350_PlaylistManager.createLoadIntent(this, "Radio131350_playlist.json");
                        intent2.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent3 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", trackItem.uri);
                                intent3.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
                                intent3.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                // Plain download of a downloadable, non-live item, with no autoplay.
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent2 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", trackItem.uri);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Pause and stop act only on the row that is current in the service's playlist, so
                // a menu on another row cannot stop unrelated playback.
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 18:
                // Resets the saved playback position to 0. The current track is also stopped
                // first. The list redraws only when something changed, which requires the cache
                // service unless the row is current.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent2 = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", trackItem.uri);
                            startService(intent2);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio131350_activity_title);
        boolean showingTrack = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub controlContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlContainer != null) {
            controlContainer.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controlContainer.setInflatedId(View.NO_ID);
            View inflated = controlContainer.inflate();
            if (inflated == null) {
                controlContainer.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrack = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing track info, so the reload below uses age 0.
            showingTrack = infoItem != null ? true : showingTrack;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra can start playback on arrival.
        autoPlay = false;

        if (!Radio131350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131350_track_types, R.array.Radio131350_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds = !showingTrackInfo && !showingTrack ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131350/radio_playlist_515450_260045_131350";
                expander = expander.fromResources(this, R.array.Radio131350_track_files, R.array.Radio131350_track_titles, R.array.Radio131350_track_descriptions, R.array.Radio131350_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131350_track_types, R.array.Radio131350_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio131350_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * -1 asks for the toolbar theme's text colour; when the theme attribute is absent, accentColor
     * keeps its previous value. The tint uses SRC_IN, which recolours each icon while keeping its
     * shape. The title and time views are looked up into locals here, which leaves the cached
     * fields untouched.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        themedColor = accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio131350.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String text = "";
                // When the service has a track, the share text is "listening to" plus its
                // now-playing text, skipped if that equals the no_track string, followed by the
                // uri for remote items. Otherwise the playlist's current row is used, and the app
                // label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        text = getNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        boolean result = false;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is, plus the playlist's state name and
     * current index, in this activity's private preferences. Nothing is saved before layoutManager
     * exists.
     */
    private void savePosition() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a remote item then
     * appends a space and its uri. With no title only the uri is used, and a null item gives an
     * empty string. Every result is passed through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + item.title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + trackArtist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + trackYear;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = nowPlaying + item.title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText;
                    View text;
                    TextView trackInfoArtistText;
                    TextView trackInfoAlbumText;
                    trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null) {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        trackInfoTitleText.setText(trackTitle);
                    }

                    text = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistDivider = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistDivider != null) {
                            trackInfoArtistDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistDivider != null) {
                            trackInfoArtistDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    text = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumDivider = trackInfoView.findViewById(R.id.album_line);
                    trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumDivider != null) {
                            trackInfoAlbumDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumDivider != null) {
                            trackInfoAlbumDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    text = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearDivider != null) {
                            trackInfoYearDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (trackInfoYearDivider != null) {
                            trackInfoYearDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    text = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastDivider != null) {
                            trackInfoShoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastDivider != null) {
                            trackInfoShoutcastDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    text = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionDivider != null) {
                            trackInfoDescriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would be clamped to the unlaid
                                // content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionDivider != null) {
                            trackInfoDescriptionDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts fetching info for the item picked from the context menu. Live streams use
            // MetadataTask, unless the uri equals lastHtml, in which case empty info is shown
            // without fetching. Other tracks use AssetInfoTask for bundled assets and StreamInfoTask
            // otherwise. Every path ends by removing dialog 3 and, where an item exists, showing
            // dialog 2.
            case 3: {
                final AudioItem trackItem = infoItem;
                if (trackItem != null) {
                    boolean isInternetStream = trackItem.type.isLiveStream();
                    if (isInternetStream) {
                        if (isNewHtml(trackItem.uri)) {
                            infoItem = trackItem;
                            MetadataTask.ResultListener listener = new Radio131350$15(this, trackItem);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        infoItem = trackItem;
                        TrackInfoCallback listener = new Radio131350$16(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri;
                                uri = trackItem.uri;
                                // Asset uris are relative to the playlist folder when it is set;
                                // folder "radio" with uri "a.mp3" opens "radio/a.mp3".
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + trackItem.uri;
                                }
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own title and description.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131350$17(this, trackItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio131350$18(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingIndex;
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingIndex;
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingIndex;
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio131350_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131350_PlaylistManager.isSavingOrExpanding(Radio131350.this)) {
                requestSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding also covers a bind still in progress; resetting both flags lets the next
        // onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        trackTitle = null;
        seekBar = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressRunnable);
            timeCurrent.setVisibility(View.VISIBLE);
        }
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One Toast is reused, so rapid announcements replace the shown text instead of queueing. Null
     * or empty messages are ignored.
     */
    void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void requestWriteSettings(int type, int position) {
        // Records the pending request, then on OK opens the system write-settings screen for this
        // package with request code 50, whose result returns to onActivityResult. Refusing or
        // cancelling clears the pending request.
        pendingType = type;
        pendingIndex = position;
        String permissionRequestString = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequestString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String requestString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(requestString)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Checks in order: external storage must be mounted, a playlist and a valid row must exist,
     * the item must not be a live stream, and a ringtone needs a phone device. Passing all of them
     * hands the item, folder and type to SetRingtoneService; any failure becomes a toast.
     */
    private void setAsSound(int position, int type) {
        String toastMsg = "";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem trackItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    trackItem = currentPlaylist.getItem(position);
                }
                if (trackItem != null) {
                    boolean trackError = trackItem.type.isLiveStream();
                    if (trackError) {
                        toastMsg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                    } else {
                        boolean phoneDevice = isPhoneDevice();
                        if (phoneDevice || type != RingtoneManager.TYPE_RINGTONE) {
                            String folder = currentPlaylist.folder;
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            toastMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                } else {
                    toastMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                toastMsg = getString(R.string.error_no_playlist);
            }
        } else {
            toastMsg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
        }
        if (toastMsg.length() > 0) {
            Toast.makeText(Radio131350.this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm constants are accepted, and any other type throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String getTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it leaves
     * progressPending set for onCreateOptionsMenu to apply.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it, using "0:00" when the position is -1. It
     * reschedules itself one second later only while the service is playing, so ticking stops on
     * its own after a pause or stop. The re-post goes to the seek bar when one exists, otherwise
     * to the time label, which is where onStop and updatePlayback remove it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Next visibility for the blinking time label, flipped on every blink tick.
     */
    private boolean blinkOn = false;

    private void updatePlayControls(boolean showPause) {
        // The pause button appears only when the caller asks for it and the service is playing
        // this playlist; otherwise play is shown. Example: a request to show pause while another
        // playlist plays still shows play.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the Stopped checks
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void updatePlayback() {
        // Does nothing unless the service is bound and playing this playlist. The callback is
        // removed before posting so repeated calls keep a single one-second ticking chain.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean isLoaded = audioService.hasTrack();
                if (isLoaded) {
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        if (timeCurrent != null) {
                            timeCurrent.removeCallbacks(progressRunnable);
                            timeCurrent.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String curText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(curText);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Keeps this screen's playlist in step with the playlist manager's broadcasts.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before currentPlaylist is replaced, because the comparison must use the
            // playlist the service was following.
            boolean serviceFollows = false;
            if ("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
                        serviceFollows = true;
                    }
                }
                // Both modes are read from the old playlist before the swap, so the loaded
                // playlist keeps the user's shuffle choice while repeat becomes OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio131350_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncing, redrawing and saving happen before the handover, so the service
                    // receives a playlist whose cursor already matches its current item.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    requestSave();
                    if (serviceFollows) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlayback();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
                        serviceFollows = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio131350_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (serviceFollows) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefresh();
            } else if ("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.Radio131350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus. Only an expansion error changes anything here: it ends the
                    // refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist row off the main thread and reports whether any
     * record changed, so onPostExecute can redraw. Pinned entries stay pinned only while caching
     * is allowed and the file exists; DOWNLOADED entries become pinned or drop to NONE by the same
     * test. The loop checks isCancelled on each row, so the cancel in onStop stops it early.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio131350 radio;

        @Override
        protected Boolean doInBackground(Void... v) {
            Playlist playlist = radio.currentPlaylist;
            boolean changedCacheProgress = false;
            if (playlist == null || radio.cacheService == null) {
                if (radio.currentPlaylist != null) {
                    AudioCacheService cacheService = this.radio.cacheService;
                }
            } else {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                AudioService player = radio.audioService;
                // With no service bound, only the pinned and downloaded fix-ups run.
                if (player == null) {
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                // Example: with caching disallowed, every pinned row is unpinned,
                                // and every DOWNLOADED row becomes NONE.
                                if (cacheItem.pinned) {
                                    boolean shouldBePinned = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
                                    if (shouldBePinned) {
                                        continue;
                                    }
                                    radio.cacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean shouldBePinned = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
                                    if (shouldBePinned) {
                                        radio.cacheService.setPinned(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCacheProgress = true;
                            }
                        }
                    }

                } else {
                    // With a service, the same fix-ups run, queued rows start downloading, and the
                    // service's current row gets a status mirroring the player. When the service
                    // is on another playlist, matchesGlobal is false and the current-row steps are
                    // skipped for every row.
                    boolean matchesGlobal = playlist.isSamePlaylist(player.getPlaylist());
                    AudioItem serviceItem = matchesGlobal ? player.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);
                            if (radio.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean existingPinned = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
                                    if (!existingPinned) {
                                        radio.cacheService.setPinned(fromUri, false);
                                        changedCacheProgress = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean existingDownloaded = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
                                    if (existingDownloaded) {
                                        radio.cacheService.setPinned(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheProgress = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed and
                                // the item is cacheable and not live. Rows still marked PLAYING or
                                // STREAMING that are not the service's current item are set back
                                // to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    boolean cacheableItem = item.isDownloadable() && !item.type.isLiveStream();
                                    if (cacheableItem) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesGlobal || !isCurrentItem)) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changedCacheProgress = true;
                                }
                            }
                            // From here on only the service's current row is touched: PLAYING or
                            // STREAMING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (!matchesGlobal || !isCurrentItem) {
                                continue;
                            }
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changedCacheProgress = true;
                                continue;
                            }
                            if (!player.isPaused()) {
                                continue;
                            }
                            radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changedCacheProgress = true;
                        }
                    }
                }
            }
            Boolean result = new Boolean(changedCacheProgress);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changedCacheProgress) {
            if (!isCancelled() && changedCacheProgress != null && changedCacheProgress.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
         */
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the transport controls, title and time from the service's local broadcasts.
         * Every broadcast is ignored unless the service is playing this playlist.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, stops the blink and resets the time. Playing restarts the
                // one-second ticking through updatePlayback. Paused shows play and starts the
                // blink. Stopped resets progress and blanks the title unless it already shows
                // no_track. After any state the list redraws so row states follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkRunnable != null && timeCurrent != null) {
                            blinkRunnable.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayControls(true);
                        if (blinkRunnable != null && timeCurrent != null) {
                            blinkRunnable.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkRunnable != null && timeCurrent != null) {
                            blinkRunnable.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, incoming text is blanked unless the
                // title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
