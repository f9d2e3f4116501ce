/*
 * Runs an audio playlist screen: it binds to AudioService for playback and AudioCacheService for
 * cached files, lists the tracks in a RecyclerView, and mirrors the player in a control bar with
 * play, pause and stop buttons, a seek bar and a time label. Playback changes come back as local
 * broadcasts, which AudioServiceReceiver turns into button, title and time updates.
 * PlaylistManagerReceiver swaps in playlists that Radio131224_PlaylistManager loads, expands or
 * saves off the UI thread. Activity and service share Playlist objects, and each place that hands
 * a playlist to the service also sets its playerType to 3. Bindings and receivers are made in
 * onStart and dropped in onStop, so code that touches audioService or audioCacheService must allow
 * for null.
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

public class Radio131224 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it from AppLabels, and the
	 * share paths use it for fallback text.
	 */
	int appLabelId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Static, so every instance of this activity uses one helper; here it only answers
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Inflated in onCreateDialog for dialog 2; onSaveInstanceState reads its scroll view to keep
	 * the reading position across recreation.
	 */
	private View trackInfoView;
	/**
	 * Written when state is saved and read back in onCreate. onPrepareDialog scrolls to it after
	 * layout, and showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * The track info fields are filled by setTrackInfo, survive recreation through the saved
	 * bundle, and are shown by onPrepareDialog; a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. If it is non-null in the saved state, onCreate treats
	 * the progress dialog as still wanted. It is cleared when the fetch ends, fails or is
	 * cancelled.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with an item's uri by isNewHtml; a live stream whose uri equals it gets empty track
	 * info with no metadata fetch. It is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable accepts the track arrays; it decides whether the playlist
	 * comes through the playlist manager (load, expand, save) or is built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoPlayTrack is pending, the next service connection or adapter
	 * update plays track 0 and then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The pending set-as action (1 ringtone, 2 notification, 3 alarm) and its track row, held
	 * across the permission dialogs and results; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;

	/**
	 * One Toast reused by showMessage, with its text replaced before each show.
	 */
	private Toast toast = null;

	private int controlColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;
	private int controlsBackgroundColor;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Taken from bindService's return value in onStart and set again when the connection arrives;
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;

	/**
	 * These flags gate both which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The refresh action can be asked to animate before the options menu exists;
	 * startProgressWhenActionReady records that request so onCreateOptionsMenu can start the
	 * animation later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown; onPrepareDialog fills dialog 2 only when
	 * it is set, and onCreate restores it.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped by each blinkTimer tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkOn = false;

	private int displayRotation = -1;
	private static boolean firstRun = true;

	/**
	 * Created with no arguments, so it posts to the looper of the thread that constructs the
	 * activity; showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheSyncTask;
	private StatusTask statusTask;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected or updateAdapter first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, reconciles the activity's playlist with the one the service holds and then
	 * starts any requested auto play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Refreshes title, time and buttons at once, instead of waiting for the next broadcast
			// from the service.
			refreshTrackState();

			// A paused player on this playlist gets a blinking time label, the same as when a
			// Paused broadcast arrives.
			if (audioService != null && isPlayingThisPlaylist() &&
				    audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					// Player doesn't have a playlist. Tell it about the current playlist.
					audioService.setPlaylist(playlist);
					// playerType 3 and setAutoPlay(false) accompany every playlist this activity
					// gives the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					// Tracks are indexed differently now. Update currently selected track.
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// An explicit track wins over the generic pending flag. For example, AutoPlayTrack
				// 4 calls playTrack(4), then resets to -1 so a later reconnect does not start it
				// again.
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
		public final void onServiceDisconnected(ComponentName component)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service gets its current file set and a preload before CacheSyncTask
			// starts reconciling the playlist against it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio131224_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio131224.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			statusTask = null;
		}
	};

	/**
	 * Applies the service's state, position, now-playing text and error broadcasts to the control
	 * bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts about a different playlist are ignored, so playback started from another
			// screen does not change these controls.
			if (!isPlayingThisPlaylist())
			{
				// This one doesn't apply to us.
				return;
			}

			if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");

				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is absent.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// While preparing, the pause button shows, blinking stops and the seek bar and
					// time go back to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
					{
						// onStop drops the seekBar reference, so it is looked up again here.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Remove the no track message, but leave other status messages.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Playing re-reads the service state, which also restarts the once-a-second
					// progressUpdater.
					case Playing:
					{
						refreshTrackState();
						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused shows the play button and starts the time label blinking until
					// another state stops it.
					case Paused:
						updatePlayButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every row is redrawn so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action))
			{
				// The time label is updated from the broadcast position even when no seek bar
				// exists.
				if (seekBar != null)
				{
					int seekPosition =
							intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition =
							intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text becomes the no_track message; during Stopped with another
				// status showing, the title is cleared instead.
				String s = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					// Remove the no track message, but leave other status messages.
					s = "";
				}

				setTrackTitle(s);
			}
			else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action) &&
					"net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");

				if (s != null)
				{
					setTrackTitle(s);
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
			final String action = intent.getAction();

			if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's results and installs the manager's current playlist into the
	 * activity, the adapter and, when it applies, the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because the check compares the service's
				// playlist with the old one; a service with no playlist counts as playing this
				// one.
				final boolean isPlayingThisPlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// Read before the swap, so the loaded playlist takes the shuffle mode of the old
				// playlist (or the service, or SEQUENTIAL) and repeat OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio131224_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync with the service first so the current index and state are carried over,
					// then redraw, then ask the manager to save this playlist.
					syncPlaylist(playlist);
					updateAdapter();
					savePlaylistToDisk();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshTrackState();

					if (audioService != null && isPlayingThisPlaylist() &&
						    audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Any load failure falls back to expanding the playlist again from its resource
				// arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that no save is requested and the refresh
				// animation stops even when the manager has no playlist to give.
				final boolean isPlayingThisPlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio131224_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					updateAdapter();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect, stopping the refresh animation; a status
				// name valueOf does not know throws IllegalArgumentException.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick shows or hides the time label according to blinkOn and then flips it. The timer
	 * starts on pause, and every stop call also makes the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the service position, shows it, and posts itself again after 1000 ms for as long as
	 * the service reports playing, so the chain ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
 	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 shows 0:00; the -1 itself is still handed to the seek bar.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Takes the playlist's shuffle mode first, then the service's, and SEQUENTIAL only when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			// Get shuffle mode from current playlist or audio service.
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			// Get default shuffle mode.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The default repeat mode for new or reloaded playlists and for the repeat cycle when there is
	 * no playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, stores it under
	 * PLAYLIST_MODE with a synchronous commit, and shows the message only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showMessage(message);
		}
	}

	/**
	 * Shuffle and repeat modes are kept here, apart from the activity-private preferences that
	 * hold the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The service is told through setRepeatMode rather than by writing its playlist's field; the
	 * mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showMessage(message);
		}
	}

	/**
	 * Looks the view up lazily because onStop and playTrack may have dropped references; when the
	 * view does not exist the text is discarded.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the value is still saved with the
	 * instance state and compared with no_track.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
	 * current index, in activity-private preferences; updateAdapter scrolls back to listIndex.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service and a playlist that isSamePlaylist finds equal to the
	 * service's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts dropped, then appends the uri for
	 * remote items. For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". An item with no title yields just its uri, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				text = title;

				String artist = item.artist;
				String album = item.album;
				// The third part in the parentheses is the item's year, whatever the local name
				// says.
				String albumArtist = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveAlbumArtist = (albumArtist != null && albumArtist.length() > 0);

				if (haveArtist || haveAlbum || haveAlbumArtist)
				{
					text += " (";

					if (haveArtist)
					{
						text += artist;

						if (haveAlbum)
						{
							text += ", " + album;

							if (haveAlbumArtist)
							{
								text += ", " + albumArtist;
							}
						}
						else if (haveAlbumArtist)
						{
							text += ", " + albumArtist;
						}
					}
					else if (haveAlbum)
					{
						text += album;

						if (haveAlbumArtist)
						{
							text += ", " + albumArtist;
						}
					}
					else
					{
						text += albumArtist;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131224_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * After the base class handles the delayed ad load, a content ad is loaded into
	 * contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int i = v.getId();
			if (i == R.id.play)
			{
				// The service is given this playlist and a play action for its current index, or
				// index 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio131224.this, audioService.getClass());

					intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));

					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (i == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio131224.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio131224.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i == R.id.prev)
			{
				// When the service plays this playlist it moves the track; otherwise only the
				// local selection moves and the list redraws, with no playback started.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
							Radio131224.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (i == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio131224.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (i == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
				// resolves.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (i == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
				// mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Each entry's item id carries the row position and its group id the action: 6 track info, 1
	 * ringtone (only on devices with phone hardware), 2 notification, 3 alarm, 4 share. An invalid
	 * position adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed)
				{
					if (hasPhone())
					{
						menu.add(1, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationAllowed)
				{
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed)
				{
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the row index from onCreateItemContextMenu; -1 and unknown groups go to the
	 * base class, and every handled group returns true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Only the item is recorded and the progress dialog shown; onPrepareDialog for
				// dialog 3 starts the fetch that matches the item type.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							// Save the item displaying the dialog so we can still get it
							// if the user rotates the device.
							gettingTrackInfo = audioItem;

							// Show a progress dialog while the track info is fetched.
							showDialog(3);
						}
					}
					break;

				// Groups 1 to 3 go straight to requestSetAs when system settings are writable, and
				// through the write-settings dialog first when they are not.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestSetAs(1, itemIndex);
						}
						else
						{
							requestWriteSettings(1, itemIndex);
						}
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSetAs(2, itemIndex);
						}
						else
						{
							requestWriteSettings(2, itemIndex);
						}
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSetAs(3, itemIndex);
						}
						else
						{
							requestWriteSettings(3, itemIndex);
						}
					}
					break;

				// Shares the listening text for the chosen row as plain text; with no playlist or
				// item a toast explains and nothing is sent.
				case 4:
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null)
							{
								String text = buildListeningText(audioItem);

								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Downloads the item and plays it afterwards. The play intent carries the track
				// index, playlist id, manager prefix, title and a PendingIntent for a LOAD of the
				// playlist file. Each PendingIntent gets its own IdGenerator request code, so the
				// two do not replace each other.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Play the item when download finishes.
							Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}

							playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
									Radio131224_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
							}

							Intent loadIntent = Radio131224_PlaylistManager.createLoadIntent(this,
									"Radio131224_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);

							// With no bound cache service, the same download is requested by
							// starting AudioCacheService with a DOWNLOAD intent carrying the play
							// PendingIntent.
							if (playPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									// Tell the service to try downloading.
									Intent downloadIntent = new Intent(
											"net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);

									downloadIntent.putExtra(
											"net.mivorio.dev260045.app515450.extra.FROM_URI",
											audioItem.uri);

									downloadIntent.putExtra(
											"net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);

									downloadIntent.putExtra(
											"net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playPendingIntent);

									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Downloads without playing; live streams and items that are not downloadable are
				// skipped.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								// Tell the service to try downloading.
								Intent intent = new Intent(
										"net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra(
										"net.mivorio.dev260045.app515450.extra.FROM_URI",
										audioItem.uri);

								intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY",
										false);

								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; there is no intent-based fallback here.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Deletes the cached file, through the bound service when there is one or else
				// through a DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
										audioItem.uri);

								startService(intent);
							}
						}
					}
					break;

				case 14:
				case 15:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pauses only when the row is the current track of the playlist the service is
				// playing.
				case 16:
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(), null,
										Radio131224.this, audioService.getClass());

								startService(intent);
							}
						}
					}
					break;

				case 17:
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(), null,
										Radio131224.this, audioService.getClass());

								startService(intent);
							}
						}
					}
					break;

				// Rewinds a row: for the current track of the playing playlist it stops playback
				// and resets the saved progress to 0; for other rows it only resets progress,
				// which needs the cache service. The list redraws only if one of these happened.
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean rewound = false;

							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();

								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
								}

								rewound = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
								rewound = true;
							}

							if (rewound)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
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
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the control bar, the list, the playlist (loaded through the manager or built
		// from resources) and the colors; service binding waits for onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131224_activity_title);

		// The stub takes the radio controls layout; when inflate returns null the stub is hidden
		// and the button lookups below find nothing.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// These won't all be defined unless the controlStub was inflated and not removed.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// No null check here, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean startTrackInfoDialog = false;

		// Get saved state.
		if (savedInstanceState != null)
		{
			// A saved track info dialog, or an item whose info was still being fetched, both ask
			// for the dialog again.
			startTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startTrackInfoDialog;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				startTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// Get track number from intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// See if we were called from notification.
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio131224_PlaylistManager.isLoading(this))
		{
			// Decided from the type and file arrays each time the manager is not already loading,
			// so a change in those arrays changes how the playlist is produced.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131224_track_types, R.array.Radio131224_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Passes 0 ms as the maximum age when a track info dialog must come back,
				// otherwise 86400000 ms, which is 24 hours.
				loadPlaylist((showingTrackInfo || startTrackInfoDialog) ? 0L : 86400000L);
			}
			else
			{
				// Create normal playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131224/radio_playlist_515450_260045_131224";

				// Builds the playlist straight from the resource arrays, with the shuffle and
				// repeat modes from getShuffleMode and getRepeatMode and the class name as its id.
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio131224_track_files,
					R.array.Radio131224_track_titles,
					R.array.Radio131224_track_descriptions,
					R.array.Radio131224_track_types);

				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();

				playlist = trackExpander.build();

				// Generate the layout hierarchy.
				updateAdapter();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will bring the playlist; only a fresh start
			// works out whether the refresh action is needed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131224_track_types, R.array.Radio131224_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already running restarts the refresh animation for this new instance.
			if (Radio131224_PlaylistManager.isExpanding(this))
			{
				// Expansion in progress.
				startRefreshAnimation();
			}
		}

		// Make sure audio that's streaming goes to the proper stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// The current rotation is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Set initial colors.
		applyColor(-1);
	}

	/**
	 * Saves list position and playback state so updateAdapter can restore them, and clears the
	 * retaining flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Start and bind to audio service.
			serviceBinding = true;

			// The START action and player type 3 go with the bind; onServiceConnected later
			// reconciles the playlists.
			Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null,
					Radio131224.this, AudioService.class);

			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop sets them to null after unregistering, so
		// each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Fills in title, time and buttons if the service is already connected from an earlier
		// start.
		refreshTrackState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Synchronize playlist.
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Radio131224_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio131224_PlaylistManager.isSaving(this))
			{
				savePlaylistToDisk();
			}
		}

		if (cacheSyncTask != null)
		{
			// The sync task reads activity fields, so it is cancelled before the cache service is
			// unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null trackTitleView makes refreshTrackState rewrite the title from the service on the
		// next start.
		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeCurrentView != null)
		{
			// Removes the pending progressUpdater and leaves the time label visible after any
			// blinking.
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			controlsBackgroundColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (gettingTrackInfo != null)
		{
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll position is written only while the track info dialog is up; otherwise onCreate
		// falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// This removes but doesn't hide.
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				startRefreshAnimation();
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
		boolean processed = true;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					processed = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio131224.this, audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the list position before the playlist is rebuilt by expansion.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
			{
				String text = "";

				// Text comes from the service's now-playing text plus the uri of a remote item,
				// else from the playlist's current item, and finally from the app label when still
				// empty.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (text.length() > 0)
							{
								text += " ";
							}

							text += audioItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildListeningText(audioItem);
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;

			default:
				processed = false;
				break;
		}

		if (!processed)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Custom dialog.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the info dialog by OK or by cancel clears the flag, so
								// it is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling stops the fetch and removes dialog 3, so it is built fresh
						// the next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider line and text together, or hides all
				// three when its value is null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = gettingTrackInfo;

			if (audioItem != null)
			{
				// Live streams fetch metadata unless their uri equals lastBadHtml, in which case
				// empty info is shown at once.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						gettingTrackInfo = audioItem;

						MetadataTask.ResultListener streamListener = new Radio131224$15(this, audioItem);

						MetadataTask streamTask = new MetadataTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}

				gettingTrackInfo = audioItem;

				TrackInfoCallback fileListener = new Radio131224$16(this, audioItem);

				// Assets are opened from the app's assets with the playlist folder as a prefix;
				// other items are read from their uri by StreamInfoTask.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetTask;

					try
					{
						String url = audioItem.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// For example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
						// or empty folder uses the uri as it is.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch state is cleared and
						// Radio131224$17 is posted to the handler.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							handler.post(new Radio131224$17(this, audioItem));
						}
						return;
					}
				}

				StreamInfoTask fileTask = new StreamInfoTask(fileListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no item recorded, Radio131224$18 is posted to the handler.
			if (handler != null)
			{
				handler.post(new Radio131224$18(this));
			}
		}
	}

	/**
	 * Aligns argPlaylist with the service's playlist and then hands it to the service. If the
	 * service holds a different playlist, by isSamePlaylist, the method returns without handing it
	 * over. When the service has no playlist, the handover happens without syncing.
	 */
	private void syncPlaylist(Playlist argPlaylist)
	{
		if (audioService != null && argPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.prepare();

				// The content check uses the playlist field; each caller here passes that same
				// field as argPlaylist.
				if (!audioPlaylist.matches(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(argPlaylist))
					{
						return;
					}

					// Tracks are indexed differently now. Update currently selected track.
					int serviceTrackIndex = audioPlaylist.getCurrentIndex();

					// If the service's own index still points at its current item, that same
					// number is used in the new playlist. Otherwise the item is looked up, first
					// by identity and then by uri. For example, a current item now at row 3 is
					// found by indexOf and selected as 3.
					if (serviceTrackIndex == -1 ||
							!AudioItem.areSame(audioPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						// Lost index. Find currently playing song in new playlist.
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							// Look up by item first.
							serviceTrackIndex = argPlaylist.indexOf(audioItem);
							if (serviceTrackIndex == -1)
							{
								// Item lookup failed. Fall back to URL.
								serviceTrackIndex = argPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					if (argPlaylist.isValidIndex(serviceTrackIndex))
					{
						argPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// Synchronize state.
				argPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(argPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file that exists at the
	 * service's cache path.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and the player off the UI thread, returning
	 * whether any entry changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio131224 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheAllowed = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				AudioService player = activity.audioService;
				if (player != null)
				{
					boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// Rows count as playing only together with playlistIsPlaying, so when another
					// playlist plays, no row here is marked as playing.
					AudioItem currentItem = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();
					int playlistCount = currentPlaylist.size();

					for (int position = 0; position < playlistCount && !isCancelled(); ++position)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean trackIsPlaying = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A pinned entry is unpinned when caching is not allowed or its
								// file no longer exists.
								if (cacheItem.pinned)
								{
									// This is a file we explicitly cached. Make sure it still exists.
									if (!(cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Previously downloaded file that isn't pinned yet.
									if (cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPinned(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when downloads are
								// allowed; entries still marked playing or streaming that are not
								// the live track become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playlistIsPlaying || !trackIsPlaying))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The live track gets STREAMING or PLAYING, or PAUSED when paused;
							// when it is neither playing nor paused its status stays as it is.
							if (playlistIsPlaying && trackIsPlaying)
							{
								// Update playing or paused status.
								CacheItem.CacheState playState;

								if (player.isPlaying())
								{
									if (player.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!player.isPaused())
									{
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(url, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the pinned and downloaded entries are reconciled;
					// entries already consistent are skipped and do not count as changes.
					int playlistCount = currentPlaylist.size();

					for (int position = 0; position < playlistCount && !isCancelled(); ++position)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							String url = audioItem.uri;

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.pinned)
								{
									if (cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setPinned(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPinned(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// Skipped after cancellation, which onStop requests before the cache service goes
			// away.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and references dropped before the base class tears the activity
		// down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Before the menu exists, the request is only remembered for onCreateOptionsMenu; once the
	 * refresh item exists, its action view is expanded.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenActionReady = (refreshMenuItem == null);

		if (!startProgressWhenActionReady)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation()
	{
		// Collapses the refresh action and drops any remembered request to start it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	private void showMessage(String message)
	{
		// Show message if we have one.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built from the same path and id as onCreate, using the
	 * current shuffle mode and repeat OFF, then asks it to expand from the resource arrays and
	 * save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio131224_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131224/radio_playlist_515450_260045_131224";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio131224_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131224_track_files);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131224_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131224_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131224_track_types);

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131224_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylistToDisk()
	{
		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist just before the service starts.
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.action.SAVE", null,
				this, Radio131224_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131224_playlist.json");

		Radio131224_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131224.PlaylistManager.action.LOAD", null,
				this, Radio131224_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131224_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the adapter the first time, otherwise swaps in the new playlist, then scrolls to the
	 * row saved by savePosition and starts any pending auto play.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio131224));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start autoplay if requested.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// Parsed as isStopped() or (isPaused() and not this playlist); for example, a
				// service paused on this playlist is left alone, while one paused elsewhere
				// switches to the requested track.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}

				// The request is used up even when playback was not started, so it never fires
				// later.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Selects the index in the playlist and, when the adapter has an item there and a service
	 * object exists, hands the playlist to the service and sends a play action for that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio131224.this, audioService.getClass());

				intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
				startService(intent);

				// So we don't show a stale track title on activity resume.
				trackTitleView = null;

				// With a service object but no live binding, binding again with the play intent
				// lets onServiceConnected refresh state once it connects.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshTrackState();
				}
			}
		}
	}

	private boolean hasPhone()
	{
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only acts while this playlist is the one being played; the title is rewritten only when the
	 * view reference was dropped, such as after onStop or playTrack.
	 */
	private void refreshTrackState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();

				if (seekPosition != -1)
				{
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Removing before posting keeps a single progressUpdater chain instead of
						// stacking one per call.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * A color of -1 takes the toolbar theme's text color, and keeps the previous controlColor when
	 * no theme is found. themedColor is computed from it, but only controlColor is applied to the
	 * buttons and labels.
	 */
	private void applyColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}

		themedColor = controlColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(controlColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(controlColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		// Below Android M, writing system settings needs no runtime check, so this is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
	 * the ringtone type needs phone hardware. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

				if (audioItem != null)
				{
					String errorMessage;
					if (audioItem.type.isLiveStream())
					{
						errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					String errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the notification, ringtone and alarm types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Remembers the request, then either asks for storage permission, with a rationale dialog when
	 * the platform suggests one, or, when permission is already held, maps codes 1 to 3 to
	 * ringtone, notification and alarm at once. The request code doubles as the permission request
	 * code, so onRequestPermissionsResult can tell them apart.
	 */
	private void requestSetAs(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
										ActivityCompat.requestPermissions(Radio131224.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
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
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks first, then opens the system write-settings screen for this package with request code
	 * 50; onActivityResult checks again when it returns.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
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
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			// Once settings are writable, the pending action resumes through requestSetAs, which
			// may still ask for storage permission; if they are not, the pending action is
			// dropped.
			case 50:
				if(canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSetAs(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 use the remembered track row; the pending request is cleared afterwards in
		// every case, granted or not.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when playing this activity's playlist and play shows otherwise, so at
		// most one of the two is visible.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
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
	 * With real metadata, compared by reference against TrackInfo2.empty(), the title becomes the
	 * item title, a blank line and the song title. For example, "Station" and "Tune" give
	 * "Station", a blank line, then "Tune". A status block lists online or offline, listeners,
	 * peak, maximum and bitrate. Artist, album and year are always cleared, so those sections stay
	 * hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		String shoutcast;

		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String s1 = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0
					? audioItem.title + s1 + s1 + trackInfo.getSongTitle() : audioItem.title);

			shoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(s1)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(s1)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(s1)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * A null uri counts as not new, so it never triggers a metadata fetch.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state at once and does the dialog work on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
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
					// The progress dialog is removed before the info dialog opens, and
					// showingTrackInfo must be set before showDialog(2) because onPrepareDialog
					// fills the view only when it is true.
					removeDialog(3);

					setTrackInfo(audioItem, trackInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}
}
