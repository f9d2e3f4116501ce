package net.mivorio.dev260045.app515450;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind to it (START), hand it their list with setPlaylist and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. It plays the list's tracks one after another with
 * a MediaPlayer: a cached copy when the cache holds one, an asset from the list's folder, or the
 * URL. What it does is told by local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shown in a notification that opens the
 * playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing with its list. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.audio.action.";
    static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app515450.broadcast.";
    static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hooks; null while none runs. */
    private static volatile AudioService instance;

    /** Written by the screens, which always play lists; not read here. */
    public int playerType;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private MediaPlayer player;
    private boolean autoPlay;
    /** Where the current track was stopped, so playing it again goes on from there. */
    private int resumePosition;
    /** The playlist a PLAY waits for, loaded by its manager; null when none is awaited. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by the playlist managers, on their worker thread, when a saved list was loaded. A PLAY
     * that waits for this playlist plays its track from it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, with the list as it was before it
     * was expanded. The player keeps playing what it plays: the screen hands it the expanded list,
     * and setPlaylist then keeps the current track, so nothing is to be done here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives the player a list, or none. When it is the same playlist as the one playing, the
     * current track goes on and the new list's cursor and state are set to it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            int index = newPlaylist.indexOf(currentItem);
            if (newPlaylist.isSamePlaylist(playlist) && newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = state;
        }
        playlist = newPlaylist;
        if (autoPlay && state == PlaybackState.Stopped && newPlaylist != null) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    /** When set, a list handed over while the player is stopped starts playing its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The item being played, paused or prepared; null when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from a cached file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is being played, paused or prepared. */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The title of what plays; empty when nothing does. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the current track in milliseconds, -1 when it is not known. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Stops, and the track starts from its beginning when it is played again. */
    public void stopPlayback() {
        stop();
        resumePosition = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            Playlist list = playlist;
            // A list with no current track plays from its first one.
            int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : 0));
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            pendingPlaylistId = null;
            if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (list != null && list.getItem(index) != null && list.getItem(index).isSameAs(currentItem)
                    && state != PlaybackState.Stopped) {
                // The track already is the current one: it goes on, or resumes when paused.
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                play(list.previous());
            }
        } else if (getNextAction().equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                play(list.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index of the list from its start, or from where it was stopped. Without
     * such a track the player stops.
     */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        if (!item.isSameAs(currentItem)) {
            resumePosition = 0;
        }
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = getCachedPath(item);
            streaming = cached == null && !item.isAsset();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(getAssetPath(list.folder, item));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.player_unable_to_play, nowPlayingText));
        }
    }

    /**
     * The cached copy of the item, when the screens' cache ("audio_cache.dat") keeps one (pinned)
     * whose file exists; otherwise null.
     */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || item.uri == null || !cache.getItem(item.uri).pinned) {
            return null;
        }
        String path = cache.getPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    /** The item's path in the assets: the list's folder and the item's name, or the bare name. */
    static String getAssetPath(String folder, AudioItem item) {
        return folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    /** Stops playing; a file track keeps its position for the next play. */
    private void stop() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && currentItem != null && !currentItem.type.isLiveStream()) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        pendingPlaylistId = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
    }

    /** Stops and tells the screens why. */
    private void fail(String message) {
        releasePlayer();
        resumePosition = 0;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /** Waits for a playlist the service does not hold: its manager loads it, see onPlaylistLoaded. */
    private void awaitPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        stop();
        playlist = null;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        currentItem = null;
        nowPlayingText = title != null ? title : "";
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.player_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition(resumePosition);
    }

    /** The track ended: the list's repeat and shuffle modes choose the next one, or the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        resumePosition = 0;
        Playlist list = playlist;
        int next = list != null ? list.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stopPlayback();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.player_unable_to_play, nowPlayingText));
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, keeps the list's playbackState equal to it, tells the screens and shows it
     * in the notification: in the foreground while a track is prepared or played.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The now-playing text; a tap opens the list's screen on the current track. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null && list.id != null) {
            Intent open = new Intent().setClassName(this, list.id)
                    .putExtra("AutoPlayTrack", list.getCurrentIndex())
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
