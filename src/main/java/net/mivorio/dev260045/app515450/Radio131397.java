/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound beside it for per-track cache state. onCreate either builds the
 * playlist at once from resource arrays or asks Radio131397_PlaylistManager to load or expand it,
 * and the manager's broadcasts later hand the finished playlist to PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them in reverse. When the player connects, playerConnection and refreshAdapter agree
 * on one shared playlist with the service and start any track asked for in the launch intent.
 * Long-press menus lead to ringtone setting through a chain of permission dialogs, to sharing, and
 * to a track-info dialog that a background task fills in.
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
 * The activity listens for clicks on its own play, pause and stop buttons, and it is also the
 * adapter's item-click and context-menu listener. A row tap therefore reaches onItemClick, and a
 * long-press reaches onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio131397 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Keys for the saved-instance Bundle. onSaveInstanceState writes each of them, and onCreate
	 * reads them back so a visible or pending track-info dialog, the status line and the refresh
	 * state all survive recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in the activity's own private preferences from getPreferences. savePlaybackState writes
	 * them, and refreshAdapter reads LIST_INDEX to scroll the list back to the last viewed row.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Each request code serves as the runtime permission request code, and it is kept in
	 * pendingRequestCode while dialogs are open. Codes 1 to 3 map to RingtoneManager types in
	 * requestStoragePermission and onRequestPermissionsResult. Code 50 is the
	 * startActivityForResult code for the system write-settings screen, which onActivityResult
	 * checks.
	 */
	public static final int RINGTONE_FILE_REQUEST_CODE = 1;
	public static final int NOTIFICATION_SOUND_FILE_REQUEST_CODE = 2;
	public static final int ALARM_SOUND_FILE_REQUEST_CODE = 3;
	public static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. The progress
	 * dialog comes first, and its result is then shown in the track-info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper, and isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is set before the progress dialog opens and
	 * cleared when a result arrives, on cancel, or in onDestroy. It is parcelled into the saved
	 * state so that onCreate can tell a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Restored from saved state and compared against a live item's uri by differsFromLastBadHtml
	 * before a stream-status request is started.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the player exist.
	 * refreshAdapter and playerConnection clear the flag after acting on it.
	 */
	private boolean pendingTrackLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the options menu existed. onCreateOptionsMenu
	 * replays showRefreshAction, and the flag is also saved across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
	 * playlist can be expanded.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private StatusTask cacheConnectionHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet looked up. onCreate fills it from AppLabels.getLabelId.
	 */
	int appTitleId = -1;
	/**
	 * -1 means nothing is pending. These two fields hold the request code and the playlist row
	 * between a permission prompt and its result, because the answer arrives in a different
	 * callback. Every outcome, whether granted, refused or cancelled, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB with alpha 0xDF over white. applyToolbarColor keeps this default when the toolbar theme
	 * attribute cannot be resolved.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStart binds only when both are false, which prevents a second binding,
	 * and onStop unbinds when either one is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean progressVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Read from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
	 * refreshAdapter or playerConnection first has both a playlist and the player uses it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the player when binding completes and settles which Playlist instance both sides
	 * use before any auto-play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so this connection only works with a service
			// that returns that binder type.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateNowPlayingUi();
			// A reconnection to a player that is paused on this playlist resumes the blinking time
			// display. Without it, a paused track would look frozen after rotation.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the player already holds a non-empty copy of the same playlist, the
					// activity adopts the player's instance and passes it to the adapter, so both
					// share one current index and state. A different non-empty playlist in the
					// player is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// The launch intent's track takes precedence over pendingTrackLoad, and returning
				// here clears both so neither can trigger a second start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingTrackLoad = false;
					return;
				}
				if (pendingTrackLoad) {
					playTrack(0);
					pendingTrackLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, the cache service is told its current and preload files, and then a new
	 * CacheSyncTask reconciles the playlist with it. Each connection starts a fresh task, and
	 * onStop cancels the running one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio131397_cache.dat");
			isCacheEnabled();
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio131397.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionHolder = null;
			isCacheEnabled();
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The flag is flipped after it is applied, so the first tick hides the time when
				// progressVisible starts false, and the next tick shows it again.
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Updates the playback position once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Each run reschedules itself after 1000 ms only while the player reports playing.
			// Pausing or stopping therefore ends the loop without an explicit cancel.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has no position. The time then reads
					// "0:00", and the seek bar is given -1 unchanged.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio131397.this.progressRunnable, 1000L);
					}
					return;
				}
				// With no seek bar, only the time text is updated, and the next tick is posted on
				// the time view instead of the seek bar.
				isTimeDisplayEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio131397.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line from a track's tags. Title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". Album "B" and year "1999" with no artist give "Song (B,
	 * 1999)". A remote item gets a space and its uri appended. With no title, only the uri is
	 * used. The text always goes through the listening_to format string, even when it is empty.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items carry the uri so the receiver can open the stream. Local items are
				// shared by title alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(net.mivorio.dev260045.app515450.R.string.listening_to, text);
	}

	/**
	 * The code and row are stored first, because a system prompt answers later in
	 * onRequestPermissionsResult, which reads pendingRequestArg. There are three outcomes. If a
	 * rationale is due, a confirm dialog is shown. If permission is not yet granted, the system
	 * prompt is used. If it is already granted, the ringtone is set at once and the pending values
	 * are cleared.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(net.mivorio.dev260045.app515450.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener. Only the positive button keeps the
						// pending values, because the permission result still needs them. Any
						// other button clears them.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio131397.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode) {
			case RINGTONE_FILE_REQUEST_CODE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_FILE_REQUEST_CODE:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_FILE_REQUEST_CODE:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The maximum age is sent
	 * in milliseconds: onCreate passes 86400000 (one day), or 0 when a track-info dialog is
	 * showing or pending, and onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.LOAD", null,
				this, Radio131397_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131397_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener is attached to both buttons and tells them apart by the button
		// id passed to onClick.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called when a stream-status lookup finishes. The task fields are cleared at once, but the
	 * dialog swap is posted to the handler. That handler was created with the activity, so
	 * removeDialog and showDialog run on its thread.
	 */
	void onShoutcastStatus(final AudioItem item, final TrackInfo2 status) {
		infoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, status);
					// A new result always opens scrolled to the top. The saved trackInfoScrollY
					// only matters when the dialog is rebuilt after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to the activity's playlist and to the player's playlist separately,
	 * because the two can be distinct objects. It is stored under "PLAYLIST_MODE" with a
	 * synchronous commit. The toast appears only for non-empty text, and the options-menu callers
	 * pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Mirrors setPlaylistMode for repeat. The player receives the mode through setRepeatMode
	 * rather than through its playlist field, and it is persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 status) {
		String shoutcastText;
		// A null status, or the one from TrackInfo2.empty(), shows only the item title with
		// no status section.
		if (status != null && status != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song. A status of 0 is reported as offline.
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(status.status != 0
					? net.mivorio.dev260045.app515450.R.string.metadata_status_online
					: net.mivorio.dev260045.app515450.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(net.mivorio.dev260045.app515450.R.string.metadata_current_listeners,
					Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
					.append(getString(net.mivorio.dev260045.app515450.R.string.metadata_peak_listeners,
					Integer.valueOf(status.peakListeners))).append(lineSeparator)
					.append(getString(net.mivorio.dev260045.app515450.R.string.metadata_max_listeners,
					Integer.valueOf(status.maxListeners))).append(lineSeparator)
					.append(getString(net.mivorio.dev260045.app515450.R.string.metadata_bitrate,
					Integer.valueOf(status.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// Live items have no artist, album or year here, so those fields are emptied and
		// onPrepareDialog hides their sections. Only the status text and the item's own
		// description remain.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running and the player is on this
		// activity's playlist. Playback of any other playlist leaves the play button visible.
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev260045.app515450.R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515450.R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * A null uri returns false, so a live item without a uri goes straight to the empty status and
	 * no request is made.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String path) {
		// False without a cache service or with an empty path. Otherwise the path is resolved
		// through getCachePath before the file is checked.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Turns a player position into display text through TimeFormatter. The progress loop and the
	 * POSITION_CHANGED broadcast both use it.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Opens the system screen that grants WRITE_SETTINGS for this package. When the user returns,
	 * onActivityResult sees code 50 and, if permission is now granted, continues to
	 * requestStoragePermission with the stored code and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		showConfirmDialog(getString(net.mivorio.dev260045.app515450.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						return;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so quick repeated shuffle or repeat toggles replace the visible text
	 * instead of queueing a toast each.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// This does nothing until both the player and a new playlist exist. If the player has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the player's playlist still matches the activity's current one, no index
				// repair is needed. When it is a different playlist altogether, the method returns
				// and leaves the player untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The player's current index is reused only if the item at that index is still
					// the item the player is on. Otherwise the playing item is searched for in the
					// new list, first as an item and then by uri. For example, if the player is on
					// X at index 3 and X sits at index 5 in the new list, index 5 becomes current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the adapter can draw the new list with the right
				// play or pause state of the current row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private void applyToolbarColor(int color) {
		// -1 means no swatch colour was given, so the toolbar theme's text colour is used. If that
		// theme attribute is missing, themeColor keeps its previous value. toolbarTextColor is
		// then tinted from themeColor through the same theme.
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app515450.R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		toolbarTextColor = themeColor;
		int theme = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app515450.R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		ImageView playView = (ImageView) findViewById(net.mivorio.dev260045.app515450.R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape but replaces its colour with themeColor.
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(net.mivorio.dev260045.app515450.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app515450.R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(net.mivorio.dev260045.app515450.R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(net.mivorio.dev260045.app515450.R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid row, not a
	 * live stream, and telephony when the type is a ringtone. Each failure shows its own long
	 * toast. On success, SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(net.mivorio.dev260045.app515450.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(net.mivorio.dev260045.app515450.R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String time) {
		// The view is looked up lazily and cached. onStop does not clear this field, unlike
		// trackTitleView and seekBar.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app515450.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the activity's playlist before anything else. When there is no
			// adapter row at that position or no player, this is the only effect.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			// The player is given this playlist with auto-play off, and the play intent names the
			// row through TRACK_INDEX.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateNowPlayingUi read the now-playing text
			// again. That method sets the title only while this field is null.
			trackTitleView = null;
			// If the player was known but is not bound, the play intent is reused to bind, and
			// onServiceConnected refreshes the display.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	private void setTrackTitle(String title) {
		// Kept in statusText so the title survives recreation through onSaveInstanceState and so
		// Stopped handling can compare it with the no_track string.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app515450.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Returns the localized name used in toasts. Only the three RingtoneManager types are
	 * accepted. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = net.mivorio.dev260045.app515450.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = net.mivorio.dev260045.app515450.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = net.mivorio.dev260045.app515450.R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Every loaded or expanded playlist is reset to this mode in PlaylistManagerReceiver, whatever
	 * was saved before.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The base playlist is built and published through the static setCurrentPlaylist before the
	 * service starts, so the manager expands that instance using the four resource arrays. It
	 * saves the result to the JSON file afterwards. The refresh progress shown here is hidden by
	 * the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131397_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131397/radio_playlist_515450_260045_131397";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio131397_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID",
				net.mivorio.dev260045.app515450.R.array.Radio131397_track_files);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID",
				net.mivorio.dev260045.app515450.R.array.Radio131397_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				net.mivorio.dev260045.app515450.R.array.Radio131397_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				net.mivorio.dev260045.app515450.R.array.Radio131397_track_types);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131397_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as its item and context-menu listener.
		// Later calls only give it the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					net.mivorio.dev260045.app515450.R.layout.audio_list_row_radio131397));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the last viewed row.
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int currentPosition = sharedPrefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentPosition);
			}
		}
		// The same start rule applies to both requests. If the player is paused on this same
		// playlist, the request is dropped so resume stays with the user. If it is paused on
		// another playlist, or stopped, the track starts.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Since && binds tighter than ||, this reads as isStopped() || (isPaused() &&
				// !playlistMatch). In any other service state the requested track is dropped and
				// not started.
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingTrackLoad) {
					return;
				}
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(0);
				}
			}
			pendingTrackLoad = false;
		}
	}

	/**
	 * One preferences file shared by the shuffle and repeat settings that setPlaylistMode and
	 * setRepeatMode persist.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The activity's playlist wins, then the player, and SEQUENTIAL is the fallback. The local
	 * mode starts as null, so the first branch always runs.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Records the first fully visible row. -1, meaning no row is fully visible, is stored as 0.
	 * Only with a playlist are its playback state name and current index added. The commit is
	 * synchronous, so the values are on disk before the activity pauses.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, currentPosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for UI updates. Broadcasts and controls only affect this screen while the player
	 * holds the same playlist as the activity.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The view is forced visible because the blinker may stop in its hidden phase.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M there is no runtime check for system settings, so the permission counts as
	 * held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * disables the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view. When the options menu has not been built yet, only
	 * progressStarted is set, and onCreateOptionsMenu calls back in later.
	 */
	private void showRefreshAction() {
		boolean startProgress;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			// Started once the options menu is ready.
			startProgress = true;
		}
		progressStarted = startProgress;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app515450.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * This does nothing unless the player is on this playlist. Removing progressRunnable before
	 * posting it keeps at most one pending tick, however often this runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published through the static holder before the SAVE intent, because the
	 * manager reads it from there rather than from the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.action.SAVE", null,
				this, Radio131397_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131397_playlist.json");
		Radio131397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu entry encodes its action in the group id and the playlist row in the item id.
		// onContextItemSelected decodes both: 6 is track info, then 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share. Ringtone also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0, net.mivorio.dev260045.app515450.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(net.mivorio.dev260045.app515450.R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, net.mivorio.dev260045.app515450.R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, net.mivorio.dev260045.app515450.R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, net.mivorio.dev260045.app515450.R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, net.mivorio.dev260045.app515450.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev260045.app515450.R.string.Radio131397_activity_title);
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
		return getResources().getStringArray(net.mivorio.dev260045.app515450.R.array.activity_000_classes);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This continues the chain that requestWriteSettingsPermission started. Once
		// write-settings is granted, storage permission is asked next with the stored code and
		// row. Otherwise the chain is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always hands over the activity's playlist and starts at its current index, or
			// at 0 without a playlist, so it can switch the player away from another playlist.
			if (id == net.mivorio.dev260045.app515450.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == net.mivorio.dev260045.app515450.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == net.mivorio.dev260045.app515450.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == net.mivorio.dev260045.app515450.R.id.prev) {
					// If the player is on this playlist, it moves to the previous track itself.
					// Otherwise only the local index moves and the list is redrawn, with nothing
					// played.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == net.mivorio.dev260045.app515450.R.id.next) {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == net.mivorio.dev260045.app515450.R.id.indicator_shuffle) {
					// Toggles between the two modes, using the same precedence as getShuffleMode
					// to read the current one.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(net.mivorio.dev260045.app515450.R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(net.mivorio.dev260045.app515450.R.string.audio_shuffle_is_off));
					return;
				}
				if (id == net.mivorio.dev260045.app515450.R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
					// a null mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(net.mivorio.dev260045.app515450.R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(net.mivorio.dev260045.app515450.R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(net.mivorio.dev260045.app515450.R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row. An id of -1 means the menu did not come from a row, so
		// super handles it.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				contextSwitch:
				switch (groupId) {
					case 1:
						// Each sound type asks for write-settings first, unless it is already
						// granted, and then for storage permission. The pending code and row carry
						// the choice through the dialogs.
						if (allowRingtone) {
							if (canWriteSettings()) {
								requestStoragePermission(RINGTONE_FILE_REQUEST_CODE, itemId);
								return true;
							}
							requestWriteSettingsPermission(RINGTONE_FILE_REQUEST_CODE, itemId);
							return true;
						}
						break;
					case 2:
						if (allowNotificationSound) {
							if (canWriteSettings()) {
								requestStoragePermission(NOTIFICATION_SOUND_FILE_REQUEST_CODE, itemId);
								return true;
							}
							requestWriteSettingsPermission(NOTIFICATION_SOUND_FILE_REQUEST_CODE, itemId);
							return true;
						}
						break;
					case 3:
						if (allowAlarmSound) {
							if (canWriteSettings()) {
								requestStoragePermission(ALARM_SOUND_FILE_REQUEST_CODE, itemId);
								return true;
							}
							requestWriteSettingsPermission(ALARM_SOUND_FILE_REQUEST_CODE, itemId);
							return true;
						}
						break;
					case 4:
						if (allowShare) {
							if (playlist != null) {
								// When text is empty, the share falls back to "listening to" plus
								// the app label. A missing item or playlist shows a toast and
								// falls through to return true.
								AudioItem selectedItem = playlist.getItem(itemId);
								if (selectedItem != null) {
									String text = getShareText(selectedItem);
									String shareText = text.length() == 0
											? getString(net.mivorio.dev260045.app515450.R.string.listening_to,
											AppLabels.getLabel(this, appTitleId)) : text;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this,
											net.mivorio.dev260045.app515450.R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							case 11:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										// Two fresh request codes from IdGenerator keep these
										// PendingIntents apart from earlier ones. The system
										// treats PendingIntents with equal intents and request
										// codes as the same, even when their extras differ.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = selectedItem.title;
										Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
												Radio131397_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
										}
										Intent loadIntent = Radio131397_PlaylistManager.createLoadIntent(this,
												"Radio131397_playlist.json");
										playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// The download runs with the play intent attached, so
											// playback can start from the file once it is cached.
											// Without a bound cache service, the same request goes
											// out as a DOWNLOAD intent.
											if (audioCacheService != null) {
												audioCacheService.download(selectedItem.uri, false, true, service);
												break;
											}
											Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
													selectedItem.uri);
											downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
											downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT",
													service);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this,
												net.mivorio.dev260045.app515450.R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								// The labelled break leaves the outer switch and returns true. A
								// plain break, used after a download starts or for groups 14 and
								// 15, reaches the analytics calls below.
								break contextSwitch;
							case 12:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.downloadFile(selectedItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
												selectedItem.uri);
										downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break contextSwitch;
							case 13:
								if (playlist != null && audioCacheService != null) {
									AudioItem selectedItem = playlist.getItem(itemId);
									if (selectedItem != null) {
										audioCacheService.cancelDownload(selectedItem.uri);
										return true;
									}
								}
								break contextSwitch;
							case 14:
							case 15:
								playTrack(itemId);
								break;
							case 16:
								// Pause and stop apply only when the player is on this playlist
								// and the row is its current track. Any other row falls through
								// and does nothing.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break contextSwitch;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break contextSwitch;
							case 18:
								if (audioService != null && playlist != null) {
									boolean changed = false;
									// Resetting progress on the playing row also stops playback.
									// On any other row, only the cached progress is set to 0. The
									// list is redrawn only when something changed.
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.stopPlayback();
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break contextSwitch;
							case 19:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(itemId);
									if (selectedItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(selectedItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI",
												selectedItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break contextSwitch;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (playlist != null) {
				// Opening the progress dialog triggers onPrepareDialog, which starts the info
				// fetch for pendingTrackInfoItem.
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(net.mivorio.dev260045.app515450.R.string.Radio131397_activity_title);
		ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app515450.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(net.mivorio.dev260045.app515450.R.layout.radio_controls);
			// With an inflated id of -1, the inflated controls keep the id given in their own
			// layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev260045.app515450.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515450.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app515450.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The list has a fixed size and a vertical LinearLayoutManager. savePlaybackState and
		// refreshAdapter read and set positions through that manager.
		recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app515450.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleId == -1) {
			appTitleId = AppLabels.getLabelId(this);
		}
		boolean trackInfoPending;
		// A track-info dialog counts as pending if it was showing or if a fetch item was saved.
		// That choice sets the load age used further down.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingTrackLoad = false;
		// When the manager is idle, an expandable playlist is loaded in the background, and a
		// fixed one is built at once from the four resource arrays and shown. When the manager is
		// busy, the activity waits for its broadcasts and, if it is expanding, shows progress.
		if (!Radio131397_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app515450.R.array.Radio131397_track_types,
					net.mivorio.dev260045.app515450.R.array.Radio131397_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 is passed while a track-info dialog is showing or pending, and
				// 86400000 ms, one day, otherwise.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131397/radio_playlist_515450_260045_131397";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_files,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_titles,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_descriptions,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		} else {
			// After recreation, playlistExpandable comes from the saved state. Only on a fresh
			// start while the manager is busy is it worked out from the resources.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_types,
						net.mivorio.dev260045.app515450.R.array.Radio131397_track_files);
			}
			if (Radio131397_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515450.R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColor for the theme's text colour until onToolbarSwatchReady
		// supplies a real one.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app515450.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(net.mivorio.dev260045.app515450.R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(net.mivorio.dev260045.app515450.R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the running fetch and
						// removes the dialog, so onPrepareDialog starts afresh next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(net.mivorio.dev260045.app515450.R.menu.radio_list_options_menu, menu);
		// The share item always shows as an action with its icon when enabled, and is removed when
		// not.
		if (showShareAction) {
			MenuItem item = menu.findItem(net.mivorio.dev260045.app515450.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(net.mivorio.dev260045.app515450.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(net.mivorio.dev260045.app515450.R.id.share);
		}
		// The refresh item stays only when needRefresh is set. Keeping a reference to it lets show
		// and hide expand or collapse its action view.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(net.mivorio.dev260045.app515450.R.id.refresh);
			if (progressStarted) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(net.mivorio.dev260045.app515450.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515450.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the player reference dropped, so no late result runs against
		// a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case net.mivorio.dev260045.app515450.R.id.goto_current_track:
				Toast.makeText(this, net.mivorio.dev260045.app515450.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case net.mivorio.dev260045.app515450.R.id.refresh:
				// The visible row is saved before the playlist is rebuilt, so refreshAdapter can
				// scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case net.mivorio.dev260045.app515450.R.id.repeat_mode_all:
				// Repeat choices count as handled only when a playlist exists. Otherwise super
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case net.mivorio.dev260045.app515450.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case net.mivorio.dev260045.app515450.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case net.mivorio.dev260045.app515450.R.id.share:
				String text = "";
				// The share text prefers the player's now-playing text, skipping the no_track
				// placeholder, and appends the uri of a remote item. With no track in the player,
				// the playlist's current item is used, if it has one.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(net.mivorio.dev260045.app515450.R.string.no_track))) {
						text = getString(net.mivorio.dev260045.app515450.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getShareText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(net.mivorio.dev260045.app515450.R.string.listening_to,
						AppLabels.getLabel(this, appTitleId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case net.mivorio.dev260045.app515450.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items change the mode and still report not handled, so super also
				// sees them.
				handled = false;
				break;
			case net.mivorio.dev260045.app515450.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case net.mivorio.dev260045.app515450.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause. retainingInstance is reset after
		// onRetainCustomNonConfigurationInstance may have set it.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text show only when its field is non-empty, and
			// are hidden otherwise. The title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(net.mivorio.dev260045.app515450.R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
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
				View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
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
				View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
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
				View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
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
				View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch starts here rather than where the dialog is opened, so a dialog restored
			// after recreation starts its own fetch again.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live items ask MetadataTask for the stream status unless their uri
				// matches lastBadHtml, in which case the empty status is shown directly. Asset
				// items read tags from the packaged file, and all others use StreamInfoTask.
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.ResultListener statusListener = new Radio131397$15(this, item);
						MetadataTask statusTask = new MetadataTask(statusListener);
						// Each task is stored in infoTask, so the progress dialog's cancel
						// listener and onDestroy can cancel it.
						infoTask = statusTask;
						statusTask.execute(new String[]{item.uri});
						return;
					}
					onShoutcastStatus(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback trackInfoListener = new Radio131397$16(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						// Asset paths are prefixed with the playlist folder when it is set and
						// non-empty. For example, folder "Radio" and uri "a.mp3" give
						// "Radio/a.mp3".
						String audioFolder = playlist != null ? playlist.folder : null;
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							// Show what is known about the track without its tags.
							handler.post(new Radio131397$17(this, item));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Radio131397$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The row comes from pendingRequestArg, which is stored before the prompt. Only the first
		// grant result is checked. The pending values are cleared after every result, including
		// unknown codes passed to super.
		switch (requestCode) {
			case RINGTONE_FILE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_FILE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_FILE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, the manager's stored status decides the next step. EXPANDED
		// starts another expand, and SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio131397_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		// Marks a configuration-change restart. onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is saved only while a fetch is under way, and its presence is what
		// onCreate uses to reopen the progress dialog.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app515450.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is tried again on the
			// next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// The receivers are registered only while their fields are null. onStop unregisters them
		// and nulls the fields, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The display is refreshed at once in case the player is already connected from an earlier
		// binding.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio131397_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled before unbinding, since its loop reads the activity's
		// services.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinding also happens while a bind is only requested, because bindService has already
		// registered the connection.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached view references are dropped so onStart re-resolves them. The blinker and progress
		// loop are stopped so nothing ticks while the activity is invisible.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int topColor, int textColor) {
		// A top colour of -1 leaves the controls' background as it was. The text colour is always
		// passed on, and applyToolbarColor treats -1 as a request for the theme colour.
		if (topColor != -1) {
			toolbarColor = topColor;
			LinearLayout toolbarView = (LinearLayout) findViewById(net.mivorio.dev260045.app515450.R.id.music_controls);
			if (toolbarView != null) {
				toolbarView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev260045.app515450.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			// updateService is decided before the playlist field is replaced, so it compares the
			// player's playlist with the old activity playlist. The player is updated only if it
			// had no playlist or the same one.
			boolean updateService = false;
			if (loaded) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				// Repeat and shuffle are read before the swap, so shuffle carries over from the
				// old playlist or the player, and repeat is reset to OFF.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131397_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters here. The player gets a synced copy first, then the list is
					// redrawn and the playlist saved, and finally the UI reads the player's state.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlayingUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			if ("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or failed saved playlist makes the manager build a fresh one from
				// resources.
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio131397_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// Expansion has finished, so the refresh progress is hidden whether or not a
				// playlist arrived.
				hideRefreshAction();
				return;
			}
			if (!"net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app515450.Radio131397.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not
					// the name of a constant. Only ERROR_EXPANDING changes the screen, by hiding
					// the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the player is on another playlist, so this screen
			// never shows someone else's track.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Enum.valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button, and resets the time to
					// "0:00" with blinking stopped.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(net.mivorio.dev260045.app515450.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the frozen time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after each state change so the rows can show the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar, only the time text follows the broadcast position. An extra
				// that is missing reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				isTimeDisplayEnabled();
				int position = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(position));
				return;
			}
			if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// stopped is blanked, unless the title already shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(net.mivorio.dev260045.app515450.R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(net.mivorio.dev260045.app515450.R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
				// The error message replaces the title, so it stays visible until the next state
				// or text change.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache state of each playlist track in line with the player and the cached files.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity, set before execute. doInBackground reads its playlist and both
		 * services from the worker thread.
		 */
		Radio131397 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing runs without both a playlist and a cache service. With a player, playing and
			// queued states are reconciled as well. Without one, only the pinned and downloaded
			// flags are.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				AudioService player = activity.audioService;
				if (player != null) {
					boolean playlistMatches = playlist.isSamePlaylist(player.getPlaylist());
					// When the player is on another playlist, its track is replaced by
					// AudioItem.empty(), which each row's isSameAs is compared against.
					AudioItem playingItem = playlistMatches ? player.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(playingItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item is unpinned when caching is not allowed or its
								// file is gone. An unpinned DOWNLOADED item is pinned when its
								// file exists and caching is allowed, or reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed, but
								// only if they are downloadable and not live. An item still marked
								// PLAYING or STREAMING that is no longer the player's current item
								// becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistMatches || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's status copies the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other player state, the
							// row keeps its status and changed is left as it was.
							if (playlistMatches && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed for onPostExecute, which redraws the list only when a status
			// changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, an unchanged result or a missing list skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
