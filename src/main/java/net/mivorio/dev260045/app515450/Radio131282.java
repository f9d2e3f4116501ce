/*
 * Shows one radio playlist in a list, sends playback commands to a bound AudioService, and uses a
 * bound AudioCacheService for cached downloads. onCreate either asks Radio131282_PlaylistManager
 * to load or expand the playlist, with the result arriving by local broadcast, or builds the
 * playlist from resource arrays at once. onStart binds both services and registers three local
 * receivers, and onStop releases them, so the bound flags and receiver fields must stay paired.
 * Play/pause buttons, the time text and the blinking paused display follow the service's
 * broadcasts. Track context menus set ringtones after permission steps, share text, fetch track
 * info in background tasks and manage cached downloads.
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
 * Serves as the click listener for its own transport buttons and as the adapter's row-click and
 * row-context-menu listener, so button presses and list rows all lead into onClick, onItemClick
 * and onCreateItemContextMenu.
 */
public class Radio131282 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;

	int accentColor = -1;
	/**
	 * A value of -1 means no request is waiting. The two pending fields carry a ringtone request
	 * across the permission dialog, the system permission prompt and the write-settings screen.
	 * The type holds the context menu group (1, 2 or 3), not the ringtone type, and group 3
	 * becomes ringtone type 4 when applied.
	 */
	private int pendingRequestType = -1; // Ringtone, notification, or alarm
	private int pendingRequestTrack = -1; // Index of track in playlist to send to ringtone service

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * The tint used for the control buttons and texts until applyThemeColor replaces it with a
	 * color from the toolbar theme or the toolbar swatch.
	 */
	private int currentColor = 0xdfffffff;
	private int toolbarColorValue = currentColor; // The normal color for gradient drawable tinting

	/**
	 * Start false, so the ringtone, notification and alarm entries are left out of the track
	 * context menu; onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra. It is used by
	 * whichever comes first: the service connecting or refreshList running with both a playlist
	 * and a service. It is then reset to -1 so the track starts once. When autoPlayPending is true
	 * and no index is set, track 0 is played.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	private boolean playlistExpandable; // True if the playlist is expandable
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;
	private SeekBar seekBar = null;
	private TextView timeCurrentView = null;
	private TextView trackTitleView = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * startRefreshing sets this when the refresh menu item does not exist yet, and
	 * onCreateOptionsMenu calls startRefreshing again to replay it. It is also kept across
	 * recreation in the instance state.
	 */
	private boolean showProgress; // Start the refresh animation once the refresh menu item exists

	private boolean needRefresh; // True to show refresh option
	private Playlist playlist;

	/**
	 * The track info fields below are written by fetchTrackInfo, shown by onPrepareDialog for
	 * dialog 2, and saved and restored through the instance state so the dialog survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	// Track info
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it. Both are cleared when the
	 * result arrives, when the progress dialog is cancelled or when the asset cannot be opened. A
	 * non-null pendingItem is saved so that recreation can resume the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewUrl to decide whether a live stream needs a new metadata request.
	 */
	volatile String lastUrl;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in by onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView; // The view of the info dialog that needs to be refreshed

	/**
	 * serviceBound becomes true only in onServiceConnected. The separate serviceBinding flag
	 * covers the gap between bindService and the connection, so onStart does not bind twice.
	 */
	private AudioService audioService; // The service that runs this player
	private boolean serviceBound; // True if we're bound to the service
	private AudioCacheService audioCacheService;
	private boolean cacheBound; // True if we're bound
	private CacheSyncTask cacheTask;

	private StatusTask audioLoader;

	/**
	 * Handles the player service connection. On connect it takes the service instance from the
	 * binder, brings the UI up to date, and then either hands the service this playlist or adopts
	 * the service's copy. Finally it starts any autoplay request that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may yield null, so the steps below check audioService before using
			// it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			syncUiWithService();
			// A paused matching session blinks the time display.
			if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service holds no playlist or an empty one, it is given ours with player type
			// 3 and autoplay off. If it holds the same playlist, the activity takes the service's
			// instance, so both share one current index and playback state, and the adapter is
			// pointed at it. Otherwise the service keeps the list it has.
			if ((playlist != null) && (audioService != null)) {
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
					if (playlist.isSamePlaylist(serviceList)) {
						// Use the service playlist
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				// For example, launching with AutoPlayTrack=2 starts track 2 here once connected.
				// The index is then reset so refreshList does not start it a second time.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the cache file, preloads this activity's cache data and starts a
	 * CacheSyncTask that reconciles cache states with the playlist. onStop cancels that task
	 * before unbinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The file is set before preload and before the sync task, so the task reads state
			// from the selected cache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio131282_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio131282.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioLoader = null;
		}
	};

	/**
	 * Each tick toggles the time text between visible and invisible. It is started when this
	 * playlist's session is paused. Other states and onStop stop it and set the view back to
	 * VISIBLE, so the text is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. It reposts itself on the seek bar
	 * when one exists, otherwise on the time view, and stops reposting once the service is no
	 * longer playing. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Does nothing once onDestroy has cleared audioService, which ends the polling loop.
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text as title, then artist, album and year in parentheses, then the uri for
	 * remote items. For example, title "Song", artist "A", no album and year "1999" gives "Song
	 * (A, 1999)". An item with an empty title gives just its uri. The result always passes through
	 * the listening_to format string.
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			final String s = audioItem.title;
			if ((s != null) && (s.length() > 0)) {
				listeningText = s;
				final String artistPart = audioItem.artist;
				final String albumPart = audioItem.album;
				final String yearPart = audioItem.year;
				final boolean artistOkay = ((artistPart != null) && (artistPart.length() > 0));
				final boolean albumOkay = ((albumPart != null) && (albumPart.length() > 0));
				final boolean yearOkay = ((yearPart != null) && (yearPart.length() > 0));
				if (artistOkay || albumOkay || yearOkay) {
					listeningText += " (";
					if (artistOkay) {
						listeningText += artistPart;
						if (albumOkay) {
							listeningText += ", " + albumPart;
						}
						if (yearOkay) {
							listeningText += ", " + yearPart;
						}
					}
					else {
						if (albumOkay) {
							listeningText += albumPart;
							if (yearOkay) {
								listeningText += ", " + yearPart;
							}
						}
						else {
							if (yearOkay) {
								listeningText += yearPart;
							}
						}
					}
					listeningText += ")";
				}
				// Only reached when there is a title: remote items get their uri after a space,
				// e.g. "Song (A) " followed by the stream address.
				if (audioItem.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			}
			else {
				// Without a title, artist, album and year are not used; only the uri is shown, if
				// there is one.
				final String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					listeningText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If a rationale is
	 * needed, the dialog's OK requests it, otherwise it is requested directly. Either way the
	 * request code equals the menu type, and onRequestPermissionsResult finishes the request. If
	 * the permission is already granted, types 1, 2 and 3 map to ringtone types 1, 2 and 4 and are
	 * applied at once.
	 */
	private void handleRingtonePermission(final int type, final int track) {
		pendingRequestType = type;
		pendingRequestTrack = track;
		// Ringtones, notification sounds, and alarm sounds all only require one permission: WRITE_EXTERNAL_STORAGE
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Cancel, dismiss or any other button clears both pending fields, so a later
			// write-settings result does not re-run a dropped request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Radio131282.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					}
				}}, new DialogInterface.OnCancelListener() { public final void onCancel(final DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Types other than 1 to 3 set nothing but still clear the pending fields.
			switch (type) {
			case 1:
				setRingtone(track, 1);
				break;
			case 2:
				setRingtone(track, 2);
				break;
			case 3:
				setRingtone(track, 4);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist, accepting a saved
	 * version no older than maxAge milliseconds.
	 */
	private void requestPlaylistLoad(final long maxAge) {
		// onCreate passes 24 hours (86,400,000 ms), or 0 while restoring the track info dialog or
		// an info fetch; onRestart passes 24 hours. The manager answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		final Intent loadIntent = new Intent("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.LOAD", null, this, Radio131282_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131282_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use, or otherwise gives the existing adapter the current
	 * playlist. It then restores the scroll position saved by savePlaybackState and starts any
	 * pending autoplay once a playlist and a service are both present.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131282);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Activity-private preferences, not the shared state file used for shuffle and repeat
		// modes.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				// Start the requested track unless this playlist is already paused in the service
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// paused on a different playlist. A service paused on this playlist, or playing
				// anything, is left alone, but the autoplay request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE, separate from the activity preferences that hold the list position.
	 */
	private SharedPreferences getPreferencesState() {
		return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the mode into both the local playlist and the service's playlist, which may be one
	 * instance, then stores it. commit() writes synchronously. The options menu passes a null
	 * message, so no toast appears there.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		// Stored by the enum constant name, so renaming a ShuffleMode constant would break reading
		// values saved earlier.
		final SharedPreferences prefs = getPreferencesState();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode while the local playlist field is set
	 * directly. Persistence and the toast work as in setShuffleMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPreferencesState();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row, the playback state and the current index. Runs on pause
	 * and before a manual refresh, and refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list; that is stored as 0.
			int prefsItem = firstVisibleItem == -1 ? 0 : firstVisibleItem;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", prefsItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// Returns true if the current playlist is currently playing, false if it isn't or the service is not running
	private boolean isPlayingPlaylist() {
		// False whenever the service is not connected or no playlist exists, so receivers and
		// button handlers that depend on this ignore the service until both exist.
		boolean isIt = false;
		if ((audioService != null) && (playlist != null)) {
			isIt = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isIt;
	}

	/**
	 * Requires a bound cache service, a non-empty name and an existing file at the cache path.
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCacheFilePresent(final String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when no telephony service is available. Otherwise it returns true only when the
	 * phone type is not PHONE_TYPE_NONE, so a device without a phone radio yields false and the
	 * ringtone entry is not shown.
	 */
	private boolean isWifiOrNotPhone() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Records the request and offers the system write-settings screen. OK opens it with request
	 * code 50, and onActivityResult case 50 continues with the storage permission step if the
	 * grant was given.
	 */
	private void showWriteSettingsDialog(final int type, final int track) {
		pendingRequestType = type;
		pendingRequestTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() { public final void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The package URI makes the settings screen open on this app's own entry.
				final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
				intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
				startActivityForResult(intent, 50);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				pendingRequestType = -1;
				pendingRequestTrack = -1;
				break;
			default:
				pendingRequestType = -1;
				pendingRequestTrack = -1;
				break;
			}
		}}, new DialogInterface.OnCancelListener() { public final void onCancel(final DialogInterface dialog) {
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Refresh the display based on what the service is currently doing
	private void syncUiWithService() {
		// Does nothing unless the service is playing this playlist. With a track loaded it shows
		// the position and starts the one-second updater. The updater is removed before it is
		// posted again, so repeated syncs never run two loops.
		if ((audioService != null) && (isPlayingPlaylist())) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				final String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeString);
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// The title is refreshed only when trackTitleView is null; playTrack and
					// onStop clear that reference for exactly this reason.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText keeps the title so onSaveInstanceState can restore it. The view is looked up on
	 * first use and again after a caller clears the reference.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lazy lookup, because the time view lives in the controls layout inflated from the ViewStub
	 * in onCreate.
	 */
	private void setTimeText(final String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * A null url gives false. When no url has been recorded yet (lastUrl null), any non-null url
	 * gives true.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastUrl);
	}

	/**
	 * One Toast is reused, so rapid taps on shuffle or repeat replace its text instead of queuing
	 * several toasts. Empty messages are ignored.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing and holds this playlist; otherwise
	 * the play button shows. So another playlist playing in the service still leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Accepts only ringtone types 1, 2 and 4 and throws IllegalArgumentException for any other
	 * value; the callers in this class pass only these.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Validates before handing the work to SetRingtoneService: external storage must be mounted,
	 * the index must be valid and the item must not be a live stream. Type 1 is refused where
	 * isWifiOrNotPhone is false. Each refusal shows a long toast instead.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// A live stream can't be used as a ringtone.
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isWifiOrNotPhone() && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist folder for resolving assets,
						// and the ringtone type; its RINGTONE_SET or ERROR broadcast is delivered
						// to SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lower-cases the literal, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty template playlist and publishes it through the manager's static setter
	 * before starting the manager, which then fills it from the four resource arrays and saves it
	 * afterwards. The PLAYLIST_EXPANDED broadcast installs the result and stops the refresh
	 * animation that is started here.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131282_PlaylistManager.class);
		final Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.path = "Radio131282/radio_playlist_515450_260045_131282";
		template.expandMode = Playlist.ExpandMode.AUTOMATIC;
		template.shuffleMode = currentPlaylistMode();
		template.repeatMode = Playlist.RepeatMode.OFF;
		template.id = getClass().getName();
		// Must happen before startService, because the manager reads the current playlist when it
		// handles the EXPAND action.
		Radio131282_PlaylistManager.setCurrentPlaylist(template.build());

		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131282_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131282_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131282_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131282_track_types);

		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131282_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshing();
	}

	/**
	 * The playlist travels through the manager's static setter, not the intent, so the setter has
	 * to run before the service starts.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.action.SAVE", null, this, Radio131282_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131282_playlist.json");
		Radio131282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Makes index the current track and reads the row through the adapter, which requires
	 * recyclerView to be set up. When the item and the service both exist, it gives the service
	 * this playlist and sends a play intent carrying the index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Throws if called before onCreate has assigned recyclerView.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem listItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if ((listItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null; // Force it to search the display again
			// If the connection was lost, playback is still started. The UI sync waits for
			// onServiceConnected after the rebind and is skipped here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			syncUiWithService();
		}
	}

	// Adopts the service's current track and state into the newly loaded playlist and hands it to the service
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service's list already matches the local one, only the playback state is copied.
		// Otherwise, if the service plays the same playlist as the new one, the current index is
		// recovered. For example, service index 4 no longer pointing at the playing item, which
		// sits at index 6 in the new list, leads indexOf to 6. A different playlist causes an
		// early return, so the service keeps its list.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// prepare() is called before the match checks; matches and isSamePlaylist are
				// separate tests, and only a non-matching list goes through index recovery.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the playing item is searched by identity and
					// then by uri.
					int newIndex = serviceList.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newIndex = newPlaylist.indexOf(playingItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Runs for both the matching and the recovered case, so the new list always
				// carries the service's current state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected reads both. Invalid indexes produce an empty menu. The ringtone entry
	 * also needs a device for which isWifiOrNotPhone is true.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int currentTrack) {
		if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, currentTrack, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isWifiOrNotPhone()) {
				contextMenu.add(1, currentTrack, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, currentTrack, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, currentTrack, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, currentTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant is now present,
	 * the stored request continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Both pending values must be set, so a result with nothing pending does nothing.
		case 50:
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
					handleRingtonePermission(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only calls the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. Play starts the playlist's current index, or 0 without a playlist.
	 * Pause and stop go to the service. Prev and next go to the service only while it plays this
	 * playlist; otherwise they move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent startService = new Intent(audioService.getPlayAction(), null, Radio131282.this, audioService.getClass());
					// The player type is sent in the intent as well as set on the service field.
					startService.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startService.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
					startService(startService);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseService = new Intent(audioService.getPauseAction(), null, Radio131282.this, audioService.getClass());
					startService(pauseService);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopService = new Intent(audioService.getStopAction(), null, Radio131282.this, audioService.getClass());
					startService(stopService);
				}
			}
			else if (id == R.id.prev) {
				// While another playlist or none is playing, prev only changes which row is
				// current and nothing is played.
				if (isPlayingPlaylist()) {
					final Intent prevService = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevService);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextService);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
				// cycle starts at OFF, so the first tap selects ONE_TRACK.
				final Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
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
	 * The item id is the track index and the group id the action. Handled groups return true even
	 * when their flag blocks the action; unknown groups and item id -1 go to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item id -1 does not name a track, so it goes straight to the default handling.
		final int currentTrack = item.getItemId();
		if (currentTrack == -1) {
			return super.onContextItemSelected(item);
		}
		Intent shareIntent = null;
		switch (item.getGroupId()) {
		case 1: // set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					handleRingtonePermission(1, currentTrack);
				}
				else {
					showWriteSettingsDialog(1, currentTrack);
				}
			}
			break;
		case 2: // set notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					handleRingtonePermission(2, currentTrack);
				}
				else {
					showWriteSettingsDialog(2, currentTrack);
				}
			}
			break;
		case 3: // set alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					handleRingtonePermission(3, currentTrack);
				}
				else {
					showWriteSettingsDialog(3, currentTrack);
				}
			}
			break;
		case 4: // share what you're listening to
			if (shareAllowed) {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						String shareText = buildListeningText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:     // Show track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:     // Download track to cache and play it
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(currentTrack);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent that the cache service fires
					// once the download finishes. Each PendingIntent gets a fresh request code
					// from IdGenerator, so a later download does not reuse or overwrite an earlier
					// one's intent.
					final int requestCode = IdGenerator.next();
					final Playlist listForBroadcast = playlist;
					final String track = audioItem.title;
					final Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
					if (listForBroadcast != null) {
						playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", listForBroadcast.id);
					}
					playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131282_PlaylistManager.getActionPrefix());
					if ((track != null) && !track.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", track);
					}
					// Lets the audio service load the playlist before it starts playing
					final Intent loadIntent = Radio131282_PlaylistManager.createLoadIntent(this, "Radio131282_playlist.json");
					// A second PendingIntent lets the audio service ask the playlist manager to
					// load the saved playlist, since the activity may be gone when playback
					// starts.
					playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// Started once the download has finished
					final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// With the cache service bound, the download is called directly; otherwise the
					// same request goes out as a DOWNLOAD intent carrying the autoplay
					// PendingIntent.
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12:     // Download track to cache
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(currentTrack);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:     // Cancel download
			if ((playlist != null) && (audioCacheService != null)) {
				final AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:     // Play
		case 15:
			playTrack(currentTrack);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:     // Pause
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:     // Stop
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// If this track is the service's current track in this playlist, playback stops and its
		// saved progress returns to 0. Otherwise only the saved progress is reset, and that needs
		// a bound cache service. Rows are redrawn only when something changed.
		case 18:     // Reset
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(currentTrack), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					// Without a bound cache service nothing changes in this branch, so no redraw
					// happens.
					audioCacheService.setProgress(playlist.getUri(currentTrack), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:     // Delete audio file from cache
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						final Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated from the stub before the buttons are looked up, the
	 * recycler is prepared before refreshList can use it, and the saved state is restored before
	 * the playlist load decides its maximum age.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131282_activity_title);
		// The controls layout is inflated into the ViewStub, and its views (play, pause, stop,
		// time, title) are found through findViewById afterwards.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(0xFFFFFFFF);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio131282.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio131282.this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio131282.this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Ends up true when the track info dialog was showing or an info fetch was in progress;
		// that selects a maximum age of 0 for the playlist load below.
		boolean refreshList = false;
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		// Restores the keys written by onSaveInstanceState. A pending item left from a fetch makes
		// onPrepareDialog start the fetch again when dialog 3 is shown.
		if (savedInstanceState != null) {
			refreshList = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshList;
			lastUrl = savedInstanceState.getString("LastBad7Html");

			// A track info request was in progress
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				refreshList = true;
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

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reads the requested autoplay track. autoPlayPending starts false, so only an explicit
		// index can trigger autoplay from the launching intent.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded by the manager, possibly
		// followed by expansion on PLAYLIST_NOT_LOADED. A fixed playlist is built here from the
		// resource arrays and shown at once. When the manager is busy, its finished broadcast
		// delivers the list.
		if (!Radio131282_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131282_track_types, R.array.Radio131282_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Normally 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms. It is 0 when restoring
				// the track info dialog or fetch.
				final long maxAge = !showingTrackInfo && !refreshList ? 24 * 60 * 60 * 1000L : 0L;
				requestPlaylistLoad(maxAge);
			}
			else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131282/radio_playlist_515450_260045_131282";
				final Playlist.PlaylistExpander template = expander.fromResources(this, R.array.Radio131282_track_files, R.array.Radio131282_track_titles, R.array.Radio131282_track_descriptions, R.array.Radio131282_track_types);
				template.expandMode = Playlist.ExpandMode.AUTOMATIC;
				template.shuffleMode = currentPlaylistMode();
				template.repeatMode = Playlist.RepeatMode.OFF;
				template.id = getClass().getName();
				this.playlist = template.build();
				refreshList();
			}
		}
		else { // The manager is currently busy loading or expanding the playlist
			// On recreation these flags came from the saved state; a fresh start computes them
			// here.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131282_track_types, R.array.Radio131282_track_files);
			}
			if (Radio131282_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation is read once at creation.
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the text color of the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
	 * Cancelling dialog 3 cancels the task and removes the dialog, so the next showDialog(3)
	 * builds a fresh one and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		// OK and cancel both clear showingTrackInfo, so the dialog is not restored after
		// recreation.
		case 2:     // Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface p1, final int p2) {
					showingTrackInfo = false;
				}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface p1) {
					showingTrackInfo = false;
				}}).create();
			break;
		case 3:     // Getting track info dialog
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// removeDialog runs only when a task exists; without one the cancelled dialog stays
			// cached.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface p1) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}});
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Removes the share item when sharing is disabled and the refresh item when no refresh is
	 * needed. It keeps the refresh item so startRefreshing can expand its action view, replaying a
	 * refresh requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// needRefresh is set in onCreate for expandable playlists, so only those keep the refresh
		// entry.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				startRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument super overload adds the shared items.
		return super.onCreateOptionsMenu(menuInflater, menu, false); // Add common items
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a fetch still running, so its callback finds no pending work, and clears the service
	 * reference before the default teardown.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			// Cancel the operation if it is in progress
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items handled here return true. The shuffle items set handled to false after acting, so
	 * super also receives them, and so do repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before the playlist is replaced, so refreshList can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Prefers the service's now-playing text unless it is the no_track placeholder, and
		// appends the uri for remote items. Without a track in the service it uses the playlist's
		// current item. The app label is the last fallback.
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				// Comparing with the no_track string keeps "listening to" from being shared with
				// the placeholder text.
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else {
				if ((playlist != null) && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildListeningText(audioItem);
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopService);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the saved track info fields. Dialog 3 starts the fetch that will
	 * later call fetchTrackInfo through a callback or a posted runnable.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of artist, album, year, shoutcast and description shows its heading, divider and
		// text only when non-empty, and hides all three otherwise. An empty title falls back to
		// track_has_no_title.
		if (id == 2) { // Track info dialog
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					final String s = trackInfoTitle;
					titleText.setText(s != null && s.length() > 0 ? s : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				}
				else {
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				}
				else {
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				}
				else {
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				}
				else {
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would have nothing to scroll.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else {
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
		}
		else if (id == 3) { // Fetching details dialog
			// A missing pending item posts TrackInfoErrorRunnable instead of starting any task.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams get a new metadata request only when the uri differs from
					// lastUrl; the same uri goes straight to fetchTrackInfo with empty metadata,
					// which shows the title and description only.
					if (isNewUrl(audioItem.uri)) {
						this.pendingItem = audioItem;
						final RadioDialogListener callback = new RadioDialogListener(Radio131282.this, audioItem);
						final MetadataTask artworkTask = new MetadataTask(callback);
						pendingTask = artworkTask;
						artworkTask.execute(new String[]{audioItem.uri});
					}
					else {
						fetchTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else {
					this.pendingItem = audioItem;
					TrackInfoCallback metadataCallback = new Radio131282TrackInfoCallback(this, audioItem);
					// Assets are read through a file descriptor, other items by uri through
					// StreamInfoTask.
					if (audioItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						pendingTask = assetTask;
						try {
							// The playlist folder is put before the asset name: folder "music" and
							// uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
							// uri unchanged.
							String assetFile = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								assetFile = folder + "/" + assetFile;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[]{descriptor});
						}
						catch (final IOException ioException) {
							// The pending fields are cleared, so a later recreation does not retry
							// the failed asset, and TrackInfoRunnable is posted to report it.
							ioException.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						final StreamInfoTask metadataTask = new StreamInfoTask(metadataCallback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type from handleRingtonePermission. A grant applies the pending
	 * track with ringtone type 1, 2 or 4; a denial leaves it unset.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int trackIndex = pendingRequestTrack;
				setRingtone(trackIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int trackIndex = pendingRequestTrack;
				setRingtone(trackIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int trackIndex = pendingRequestTrack;
				setRingtone(trackIndex, 4); // Ringtone type for alarm sounds is 4
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including ones passed to super.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Only for expandable playlists. An EXPANDED status expands again; SAVED reloads with a
	 * 24-hour maximum age, so the saved copy is used unless it is older than that.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			// Other statuses, for example a load already in progress, trigger nothing here.
			final PlaylistStatus status = Radio131282_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) { // Reload if the saved playlist has expired
					requestPlaylistLoad(24 * 60 * 60 * 1000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets the flag just before the configuration is retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate restores. The scroll position is read from the scroll view only
	 * while the info dialog shows; otherwise the old trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoView exists only after dialog 2 has been created once.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131282_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final String[] values = getResources().getStringArray(R.array.activity_000_classes);
		return values;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Binds the player service, binds the cache service and registers the three local receivers.
	 * The UI sync at the end is a no-op until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is still connecting; onStop clears
		// it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startService = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, Radio131282.this, AudioService.class);
			startService.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			bindService(startService, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, so it is true before cacheConnection connects and
		// onStop then unbinds even a pending bind.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// The null checks keep a receiver from being registered twice; onStop unregisters each one
		// and sets it back to null.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the buttons and time up to date when the service is already connected from
		// earlier.
		syncUiWithService();
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds both services, unregisters the receivers
	 * and resets the views, so onStart can set everything up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so two saves of the playlist do not
		// overlap.
		if (playlistExpandable && !Radio131282_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before the cache service is unbound, because the task reads the service
		// through the activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Also unbinds while the connection is still pending, so a connection that never completed
		// is released as well.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		stopRefreshing();
	}

	/**
	 * A background of -1 keeps the current controls background; the foreground color still goes to
	 * applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	/**
	 * With -1, the color is the text color of the toolbar theme; if the theme attribute is
	 * missing, currentColor stays unchanged. The play, pause and stop icons are tinted with
	 * SRC_IN, and the title and time texts get the same color.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
				currentColor = color;
			}
		}
		else
			currentColor = color;

		// The tinted variant needs the toolbar theme; without it, it equals currentColor.
		toolbarColorValue = currentColor;
		final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarColorValue = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, resId), currentColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(currentColor);
		}
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(currentColor);
		}
		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets showProgress so
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private void startRefreshing() {
		boolean shouldCheckAgain = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			shouldCheckAgain = false;
		}
		else {
			shouldCheckAgain = true;
		}
		showProgress = shouldCheckAgain;
	}

	/**
	 * Clears showProgress even without a menu item, so a later menu creation does not start the
	 * animation.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showProgress = false;
	}

	/**
	 * Called by the fetch callbacks, possibly off the UI thread. The pending fields are cleared at
	 * once so recreation does not restart the fetch. The dialog work is posted to the handler,
	 * which runs it on the UI thread.
	 */
	void fetchTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Show the result on the UI thread
			final Runnable runnable = new Runnable() {
				public final void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// The comparison with TrackInfo2.empty() is by identity. Real metadata adds
					// the song title after two line separators, e.g. "Station" + separator +
					// separator + "Song", plus five status lines: online state, listeners, peak,
					// maximum and bitrate.
					if ((metadata != null) && (metadata != TrackInfo2.empty())) {
						final String lineFeed = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineFeed + lineFeed + metadata.getSongTitle() : audioItem.title;
						final String str1 = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String str2 = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						final String str3 = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						final String str4 = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						final String str5 = getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcastInfo = str1 + lineFeed + str2 + lineFeed + str3 + lineFeed + str4 + lineFeed + str5;
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}};
			handler.post(runnable);
		}
	}

	/**
	 * Runs on a background thread and reconciles each tracked cache entry with the playlist and
	 * player. It unpins entries whose file is gone, pins downloaded entries whose file exists and
	 * downloads queued ones. It marks stray playing entries as stopped and sets the current item's
	 * state. It returns whether anything changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio131282 activity;

		@Override
		protected final Object doInBackground(final Object[] dummy) {
			// Reads activity fields from the background thread; onStop cancels the task, and the
			// loops stop at the next item once cancelled.
			final Playlist list = activity.playlist;
			boolean updated = false;
			if ((list != null) && (activity.audioCacheService != null)) {
				final boolean cachingEnabled = NetworkState.isCacheAllowed();
				final boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
				AudioService player = activity.audioService;
				// With a player, play states are reconciled too; without one, only the pin and
				// download markers are.
				if (player != null) {
					final boolean playlistMatches = list.isSamePlaylist(player.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so no
					// list item counts as current.
					final AudioItem currentItem = playlistMatches ? player.getCurrentItem() : AudioItem.empty();
					final int itemCount = list.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem listItem = list.getItem(i);
						if (listItem != null) {
							final String url = listItem.uri;
							final boolean currentListItem = listItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned entry stays pinned only while caching is allowed and
								// its file exists.
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file exists becomes pinned; if the
									// file is gone or caching is disallowed, its state goes back
									// to NONE.
									if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									}
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									updated = true;
								}
								// Reads the state as fetched before the updates above.
								final CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistMatches || !currentListItem)) {
									// Only the current item of the playing playlist can be playing
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. When stopped it keeps its state.
							if (playlistMatches && currentListItem) {
								CacheItem.CacheState state;
								if (player.isPlaying()) {
									state = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									// Neither playing nor paused: the entry is skipped, and its
									// updated flag stays as set earlier.
									if (!player.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, state);
								updated = true;
							}
						}
					}
				}
				else {
					// Same pin and download reconciliation as above, with no play states. An entry
					// counts as updated only when a pin or state was written.
					final int itemCount = list.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem listItem = list.getItem(i);
						if (listItem != null) {
							final String url = listItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean goes to onPostExecute, which skips the redraw when cancelled or
			// unchanged.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * True from the bindService call until onStop clears it; checked together with serviceBound.
	 */
	private boolean serviceBinding;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the audio service's state, position, title, track and error broadcasts, but ignores
	 * all of them unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Keeps another playlist's playback from changing this screen's controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
				final String result = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold the exact name of a PlaybackState constant; a
				// null or unknown name throws.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(result);

				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((blinker != null) && (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// A stop resets the seek bar and time to 0, shows play and stops the blinking. The
				// title is cleared unless it already shows the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinker != null) && (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// With the title already at no_track, the placeholder stays instead of being
					// blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					syncUiWithService();
					updatePlayPauseButtons(true);
					if ((blinker != null) && (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Pausing starts the blinking time display; Playing and Preparing stop it again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so each row's state is redrawn.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when one is already attached; the time text always
				// follows.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows the no_track placeholder. Non-empty text arriving
				// while the service is stopped blanks the title, unless the title already shows
				// the placeholder.
				String setText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				if ((setText != null) && (setText.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setText = "";
					}
				}
				else {
					setText = getString(R.string.no_track);
				}
				setTrackTitle(setText);
			}
			else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message leaves the
				// title unchanged.
				final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
	 * keeps the old shuffle mode, forces repeat to OFF and is handed to the service. A missing
	 * saved list starts expansion, and only expansion errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// list or holds the same playlist as the old local one, so the new list is passed
				// to the service below.
				final boolean servicePlaylistWasEqual = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the old list's shuffle mode carries over to
				// the new list.
				final Playlist.ShuffleMode shuffleMode = Radio131282.this.currentPlaylistMode();
				final Playlist managerList = Radio131282_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved again right away. The expanded branch below skips
					// this, because expansion already asked the manager to save.
					Radio131282.this.savePlaylist();
					// servicePlaylistWasEqual implies audioService was non-null when computed.
					if (servicePlaylistWasEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncUiWithService();
					// Restarts the blinking if the service was already paused on this playlist
					// when it arrived.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expand process in the manager
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, minus the save and the blink check.
				final boolean servicePlaylistWasEqual = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio131282.this.currentPlaylistMode();
				final Playlist managerList = Radio131282_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (servicePlaylistWasEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no playlist, so the animation always stops
				// after expansion.
				stopRefreshing();
			}
			else if (!"net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; load and save errors are left without
				// a visible reaction here.
				final String statusString = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Null whenever unregistered; onStart registers and onStop unregisters these through
	 * broadcastManager.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate, before onStart registers any receiver with it.
	 */
	private LocalBroadcastManager broadcastManager;
}
