/*
 * Runs a radio playlist screen: a RecyclerView of stations plus play, pause and stop controls that
 * send action intents to a bound AudioService. The playlist is either built from resource arrays
 * in onCreate or loaded, expanded and saved by Radio131217_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new currentPlaylist handed to the service. onStart binds
 * the audio and cache services and registers three local receivers, and onStop undoes all of it,
 * so service-dependent paths check audioService or cacheService for null. Track info uses managed
 * dialogs 2 and 3, and ringtone actions pass through write-settings and storage permission checks
 * before SetRingtoneService starts.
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

public class Radio131217 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	// Preferences
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app515450.AudioActivity";

	/**
	 * Bundle key for lastBadHtml; onSaveInstanceState writes it and onCreate reads it back, so
	 * isNewBadHtml compares against the same value after the activity is recreated.
	 */
	private static final String TRACK_INFO_LAST_HTML = "LastBad7Html";

	// The item we're finding track info for.
	private static final String TRACK_INFO_PENDING = "GettingTrackInfo";

	// Current track info.
	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
	/**
	 * Bundle keys for the track info dialog's text sections and its scroll offset;
	 * onSaveInstanceState writes them and onCreate restores them so onPrepareDialog can refill a
	 * dialog that the system re-shows after recreation.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	// Currently selected position in the list
	private static final String ROW_INDEX = "listIndex";

	// State of the player
	private static final String PLAYER_STATE = "playerState";
	// Current track index
	private static final String CURRENT_TRACK = "currentTrack";

	// True if the action bar "refresh" button is in its spinning state
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	// True if the "refresh" action bar button is shown
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Saved with the other refresh flags; onCreate only recomputes playlistExpandable when the
	 * playlist manager is idle or when there is no saved state, so a restart in the middle of a
	 * load keeps the earlier answer.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Status line text
	private static final String STATUS_TEXT = "StatusText";

	// Intent filter actions
	private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED";
	/**
	 * Actions the AudioServiceReceiver listens for; onStart registers all five on the
	 * LocalBroadcastManager, so they arrive only from senders in this process that use the same
	 * local manager.
	 */
	private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515450.broadcast.ERROR";
	/**
	 * Ids for the managed dialogs: showDialog builds each one once through onCreateDialog and
	 * refills it through onPrepareDialog on every show, and removeDialog discards the built
	 * instance.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone request held in pendingRequestType and pendingTrackIndex.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static boolean controlsEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is consulted
	 * only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int colorScheme;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the result of bindService for the cache service, so onStop unbinds only a connection
	 * that was actually made.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache records, started each time the cache service connects and
	 * cancelled in onStop so its loop stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills
	 * its sections and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog: showTrackInfo sets these, onPrepareDialog shows each
	 * non-empty one with its heading and divider and hides the empty ones.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO opens and cleared by
	 * showTrackInfo or a cancel, and saved in the Bundle so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile, so a value written on another thread is seen by the UI thread's reads in
	 * isNewBadHtml and onSaveInstanceState.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list comes from the playlist manager service rather than straight from
	 * resources; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	// Auto-play when the audio service becomes available
	private boolean autoPlayPending;
	/**
	 * Set while the system asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	// UI Elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs or when refresh is removed;
	 * refreshSpinnerOn remembers a spin request that arrived while this was null so the menu can
	 * replay it.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinnerOn;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
	 * playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be visible; its OK and cancel listeners clear it so
	 * a recreated activity does not treat it as showing again.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter; replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
	 * swapped for the service's own instance on connect when both describe the same playlist.
	 */
	private Playlist currentPlaylist;
	private StatusTask pendingCacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// End of UI Elements
	int appNameResId = -1;
	/**
	 * A ringtone request waiting on permission dialogs: type 1 ringtone, 2 notification, 3 alarm,
	 * -1 none; the type doubles as the runtime permission request code, and every completion or
	 * cancel path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast; each call swaps in the new text and shows it again.
	 */
	private Toast toast = null;
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarSecondaryTint = 0xDFFFFFFF;
	/**
	 * serviceBinding is set before bindService so a second onStart while the connection is still
	 * pending does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean progressToggle = false;
	/**
	 * The no-argument Handler attaches to the looper of the thread that builds the activity, the
	 * main thread, so work posted from showTrackInfo runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
	 * onServiceConnected plays it, whichever first has both a playlist and a service, and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new AudioServiceConnection();

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text between visible and invisible, so while paused it
			// blinks; stopBlinking forces it visible again.
			if (timeCurrentView != null) {
				if (progressToggle) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				progressToggle = !progressToggle;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays: it writes the position to the seek bar when
	 * one is cached and to the time text, reposting itself on whichever view it used.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 from getPosition means no position is known, so the text falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The chain reposts only while the service reports playing, so a pause or stop
					// ends it until updatePlaybackUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isTimeEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by whichever of album, artist and year
	 * are non-empty in parentheses, e.g. title Song, no album, artist A, year 1999 gives "Song (A,
	 * 1999)". The result is always passed through R.string.listening_to, with an empty argument
	 * when item is null.
	 */
	private String describeItem(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String nowPlayingItemTitle;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingItemTitle = title + " (";
					if (hasAlbum) {
						nowPlayingItemTitle = nowPlayingItemTitle + album;
						if (hasArtist) {
							nowPlayingItemTitle = nowPlayingItemTitle + ", " + artist;
						}
						if (hasYear) {
							nowPlayingItemTitle = nowPlayingItemTitle + ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingItemTitle = nowPlayingItemTitle + artist;
						if (hasYear) {
							nowPlayingItemTitle = nowPlayingItemTitle + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingItemTitle = nowPlayingItemTitle + year;
					}
					nowPlayingItemTitle = nowPlayingItemTitle + ")";
				} else {
					nowPlayingItemTitle = title;
				}

				// Remote items also carry their uri after a space, e.g. "Song (A) " followed by
				// the stream address.
				if (item.isRemote()) {
					if (nowPlayingItemTitle.length() > 0) {
						nowPlayingItemTitle += " ";
					}
					nowPlayingItemTitle += item.uri;
				}
				nowPlaying = nowPlayingItemTitle;
			} else {
				// Without a title the item's uri alone is used, and an empty uri leaves the
				// argument empty.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request before anything async runs, because the rationale dialog and
	 * onRequestPermissionsResult read it back later. Without storage permission it shows a
	 * rationale or asks directly, using the type as request code; with permission it sets the
	 * sound at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {

		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; the
				// permission is requested again once the user confirms.

				showConfirmDialog(getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Uses the field rather than the type parameter because
										// this listener runs later; the request code 1, 2 or 3
										// lets onRequestPermissionsResult pick the sound type.
										ActivityCompat.requestPermissions(
												Radio131217.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Back or an outside tap also abandons the request.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			// Permission has already been granted
			switch (type) {

				// Maps the menu group id to the RingtoneManager type: 1 ringtone, 2 notification,
				// 3 alarm; any other value sets nothing.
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
			// The request finished here without waiting, so nothing stays pending.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to LOAD the JSON file, passing maxAgeMillis as an extra;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
	 * follows.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent bgIntent = new Intent("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.action.LOAD", null,
				this, Radio131217_PlaylistManager.class);

		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131217_playlist.json");
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(bgIntent);
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on the which argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener)
				.setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * May be called off the UI thread, since all view work is posted to handler. Clearing infoTask
	 * and pendingItem first means a later cancel or onSaveInstanceState no longer sees a fetch in
	 * progress.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String info = "";
					// A reference comparison, so only the exact object returned by empty() counts
					// as no data. Otherwise the title gains the song title after a blank line, and
					// the stream statistics become the shoutcast section, with the status line
					// reading online when status is non-zero.
					if (result == null || result == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + eol + eol + result.getSongTitle() : item.title;
						info =
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
										getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoShoutcast = info;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the screen's playlist and to the service's playlist, which may be the
	 * same object, then stores the enum name under PLAYLIST_MODE; commit writes synchronously
	 * before returning.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String toastMessage) {
		// Set the shuffle mode
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = order;
		}
		Playlist playlist;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		// Save order of playback to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit blocks until written, so the mode is on disk even if the process dies
				// right after.
				editor.commit();
			}
		}

		// Show a toast message if one is supplied
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the mode through the service's setter, mirrors it on the screen's playlist and stores
	 * the enum name under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		// Save repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a toast message if one is supplied
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows pause only when the service is playing this screen's playlist; in every other case
	 * play is shown instead, so exactly one of the two is visible once both views are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean playingOurTrack = playing && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingOurTrack ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingOurTrack ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; onPrepareDialog uses it to choose
	 * between fetching live-stream metadata and showing empty info straight away.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the path
	 * is mapped through getCachePath and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Records the request, then asks the user; OK opens the system screen for granting
	 * write-settings to this package, and onActivityResult resumes the request when that screen
	 * returns.
	 */
	private void requestWriteSettings(int type, int trackIndex) {

		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		// Get confirmation that user wants to give us permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Launch settings activity to allow user to grant permissions
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI scheme tells the settings screen which app's
								// permission page to open.
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case Dialog.BUTTON_NEGATIVE:

								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							default:

								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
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

	// Points the audio service at the given playlist, keeping the current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// Hands the playlist to the service. If the service already holds a different playlist, it
		// returns without touching the service; if it holds the same playlist in another instance,
		// the current track index is looked up again in the new instance first.
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match currentPlaylist, its track must be
				// located in the new instance before the swap.
				if (!audioServicePlaylist.matches(currentPlaylist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The audio service's index may be out of date; look the track up again.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The stored index is trusted only if the item at it is the one the service is
					// playing; e.g. index 4 now pointing at another row triggers a lookup by item,
					// then by uri, and only a valid result is applied.
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Try to keep player state
				playlist.playbackState = audioService.getState();
			}
			// The service's playback state has already been copied onto the new list, so handing
			// it over keeps the player's state.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Fixed switches for this screen: seek bar off, time text on, now-playing text on, caching
	 * off; isCachingEnabled returning false is what setAutoPlay receives in onServiceConnected.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Colours the control bar's play, pause and stop icons and its title and time text.
	 */
	private void applyToolbarTint(int foregroundColor) {
		// -1 means no explicit colour: the text colour of the toolbar_theme attribute is used, and
		// if that attribute is missing the previous tint stays.
		if (foregroundColor == -1) {
			// Take the title color from the toolbar theme
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarTint = foregroundColor;
			}
		} else {
			toolbarTint = foregroundColor;
		}
		toolbarSecondaryTint = toolbarTint;
		// The secondary tint starts as the main tint and is replaced by the theme's tinted variant
		// when the theme resolves.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarSecondaryTint = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, theme), toolbarTint);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its colour with the tint.
			playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTint);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTint);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService only after every check passes: external storage mounted, a
	 * playlist, a valid row, a non-live item, and telephony when the type is ringtone. Each
	 * failure shows a long toast and returns.
	 */
	private void setRingtone(int playlistIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {

				// Get data about currently-selected item
				AudioItem item;
				if (currentPlaylist.isValidIndex(playlistIndex)) {
					item = currentPlaylist.getItem(playlistIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices reporting no phone type cannot take a ringtone, though notification
					// and alarm sounds still go ahead.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, its playlist folder and the ringtone type travel as extras; the
					// service's outcome comes back on the RINGTONE_SET or ERROR action registered
					// in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily and caches it; if the layout lacks it the text is dropped.
	 */
	private void setTimeText(String text) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then starts playback only when the adapter has a row at index and
	 * the service is bound; the playlist is handed over with autoplay off and the index sent as
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem row = null;
		if (adapter != null) {
			row = (AudioItem) adapter.getItem(index);
		}
		if (row != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Jump to it and start playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi look it up again and
			// refill it with the service's now-playing text.
			trackTitleView = null;

			// Bind to the service if not bound yet.
			if (!serviceBound) {
				// If not yet bound, the same play intent is used to bind; onServiceConnected then
				// refreshes the UI, so updatePlaybackUi is skipped here.
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Keeps the text in statusText so it survives recreation under STATUS_TEXT and so the audio
	 * receiver can compare it with the no_track string.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Returns the display name used in the ringtone error toasts.
	 */
	private String ringtoneTypeName(int type) {

		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				// setRingtone passes only the three RingtoneManager types, which are exactly the
				// cases handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	/**
	 * Returns "radio_event", the lower-cased type name with _event appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resources in the background: a skeleton with the current order,
	 * repeat off and the class name as id is placed in the manager's current-playlist slot, then
	 * an EXPAND request carries the four resource arrays, the file name and SAVE_AFTER_EXPANDING.
	 */
	private void expandPlaylist() {

		Intent bgIntent = new Intent("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131217_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131217/radio_playlist_515450_260045_131217";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Stored before startService so it is already in place when the EXPAND intent is
		// delivered.
		Radio131217_PlaylistManager.setCurrentPlaylist(expander.build());

		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131217_track_files);
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131217_track_titles);
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131217_track_descriptions);
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131217_track_types);
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131217_playlist.json");
		// The spinner below is hidden again by the receiver on PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(bgIntent);

		// "Refreshing..."
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * saved row and handles any pending auto-play.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio131217));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// getPreferences is this activity's own file, separate from the named file used for
		// shuffle and repeat; the row defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(ROW_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both a playlist and a bound service; if either is missing the request
		// stays pending for onServiceConnected.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped or paused on another playlist, so a
				// paused track from this same list is not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track request is consumed even when playback was skipped.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by any code opening the
	 * same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				SHARED_PREFS_NAME,
				MODE_PRIVATE);
	}

	/**
	 * order starts null, so the lookup always runs: the screen's playlist wins, then the service,
	 * then SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode order = null;

		if (order == null) {
			if (currentPlaylist != null) {
				return currentPlaylist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Saves the first fully visible row with the player state name and current index; nothing is
	 * saved when the layout manager is missing.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is -1, e.g. when no row is fully visible, so 0 is stored instead.
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(ROW_INDEX, firstPos);

					if (currentPlaylist != null) {
						// Save the player state
						editor.putString(PLAYER_STATE, currentPlaylist.playbackState.name());
						// Save the current track index
						editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}

					// Synchronous write, since this runs from onPause and before a refresh
					// rebuilds the list.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; receivers
	 * and controls use it to ignore playback of other lists.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Leaves the time text visible so a stop in the middle of a blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkAnimator != null && timeCurrentView != null) {
			blinkAnimator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23 writing system settings needs the user's explicit grant; older releases allow it
	 * without one.
	 */
	private boolean canWriteSettings() {
		// On API 23 (M) and newer, writing system settings needs explicit permission
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE hides the ringtone
	 * menu entry and makes setRingtone refuse the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not been built yet, the request is remembered in refreshSpinnerOn and
	 * onCreateOptionsMenu calls this again once refreshItem exists.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinnerOn = false;
		} else {
			refreshSpinnerOn = true;
		}
	}

	/**
	 * Zeros the seek bar when one is found and resets the time text to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Always clears the remembered request, so a later menu build does not start spinning again.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinnerOn = false;
	}

	/**
	 * Refreshes title, time and play and pause buttons from the service, but only when it is
	 * playing this screen's playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				// The title is refilled only after its cached view was dropped; otherwise the
				// audio receiver keeps it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a repeated call from adding a second polling chain on
					// the time view.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Places the screen's playlist in the manager's current-playlist slot, then asks the manager
	 * service to SAVE it to the JSON file.
	 */
	private void savePlaylist() {
		Intent bgIntent = new Intent("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.action.SAVE", null,
				this, Radio131217_PlaylistManager.class);
		bgIntent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131217_playlist.json");
		Radio131217_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(bgIntent);
	}

	private void startBlinking() {
		if (blinkAnimator != null) {
			blinkAnimator.start();
		}
	}

	/**
	 * Negative positions such as NO_POSITION are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position) {

		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131217_activity_title);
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

	/**
	 * Asks the shared helper whether the parent screen can be reached for the given key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen, the outcome is judged by querying canWriteSettings
	 * rather than resultCode; a granted permission resumes the stored request only if both pending
	 * values are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Granted, so the request moves on to the storage permission step.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType,
							pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode controls by view id; clicks whose branch needs a bound
	 * service do nothing without one.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Plays the playlist's current index, or 0 with no playlist, after handing the
				// playlist to the service.
				if (audioService != null) {
					// Tell the service about our playlist before playing the selected track.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);

					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing this list; otherwise
				// they just move the local cursor and redraw rows.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}

				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the order read through
				// getPlaylistOrder.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the default
				// OFF is the starting point.
				switch (currentPlaylist != null ? currentPlaylist.repeatMode : getDefaultRepeatMode()) {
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
				return;
			}
		}
	}

	/**
	 * Decodes the group and item ids set in onCreateItemContextMenu, and the cache group ids 11 to
	 * 19, into track actions.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// An item id of -1 is not a row from this menu, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Info only records the item and opens the progress dialog; onPrepareDialog then starts
		// the fetch.
		if (groupId == 6) {
			if (currentPlaylist != null) {
				AudioItem trackItem = currentPlaylist.getItem(index);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingItem = trackItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent serviceIntent = null;

		// A plain break inside the inner switch falls through to the analytics calls and returns
		// true, while break groups leaves the outer switch and returns true at the end.
		groups:
		switch (groupId) {

			// The three sound types share one path: with write-settings already granted they go to
			// the storage permission step, otherwise the user is sent to grant it first.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// Already has permission to change system settings.
						setRingtoneWithPermission(1, index);
					} else {
						// Let the user grant permission to change system settings.
						requestWriteSettings(1, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
					return true;
				}
				break;

			// Shares the row's description as plain text through a chooser-less ACTION_SEND; with
			// no playlist or no item a toast is shown instead.
			case 4:
				if (shareAllowed) {
					if (currentPlaylist != null) {
						AudioItem nowAudioItem = currentPlaylist.getItem(index);
						if (nowAudioItem != null) {
							String nowPlaying = describeItem(nowAudioItem);
							// Falls back to naming the app when the description is empty.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
							}

							serviceIntent = new Intent(Intent.ACTION_SEND);
							serviceIntent.setType("text/plain");
							serviceIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (serviceIntent != null) {
						startActivity(serviceIntent);
						return true;
					}
				}
				break;

			default:
				// Group ids 11 to 19 are cache and playback actions; any other id goes to the
				// superclass.
				switch (groupId) {

					// Plays a downloadable, non-live row after downloading it: a PendingIntent for
					// the AudioService PLAY action rides along with the download request and fires
					// when the file is ready.
					case 11: // Play from cache
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(index);
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								// Fresh request codes keep these PendingIntents distinct; with
								// flags 0 an existing match would be returned with its old extras.
								int requestCode = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String title = cacheItem.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX",
										Radio131217_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
								}
								// Ensure that the playlist is loaded first
								Intent loadIntent = Radio131217_PlaylistManager.createLoadIntent(this,
										"Radio131217_playlist.json");
								// A nested PendingIntent that loads the playlist file, so the play
								// request can have the list loaded first.
								playIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// The bound cache service takes the request directly;
									// otherwise a DOWNLOAD intent with AUTOPLAY starts the
									// service.
									if (cacheService != null) {
										cacheService.download(cacheItem.uri, false, true, pendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", cacheItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;

					// Downloads without playing, through the bound service when available and
					// through a DOWNLOAD intent with AUTOPLAY false otherwise.
					case 12: // Download to cache
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(index);
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(cacheItem.uri);
									return true;
								}
								serviceIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", cacheItem.uri);
								serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
								startService(serviceIntent);
								return true;
							}
						}
						break groups;

					case 13: // Remove from cache
						// Needs the bound cache service; without it the entry does nothing.
						if (currentPlaylist != null && cacheService != null) {
							AudioItem cacheItem = currentPlaylist.getItem(index);
							if (cacheItem != null) {
								cacheService.cancelDownload(cacheItem.uri);
								return true;
							}
						}
						break groups;

					// Both ids play the row through playTrack.
					case 14:
					case 15: // Play
						playTrack(index);
						break;

					case 16: // Pause
						// Pause and stop act only when the row is the service's current track on
						// this playlist.
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;

					case 17: // Stop
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;

					// Resets the row's saved progress to 0; when the row is the service's current
					// track on this playlist, playback is stopped first.
					case 18:
						if (audioService != null && currentPlaylist != null) {
							boolean handled = false;
							if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
									&& currentPlaylist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setProgress(currentPlaylist.getUri(index), 0);
								}
								handled = true;
							} else if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getUri(index), 0);
								handled = true;
							}
							// The rows are redrawn only after something changed.
							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;

					// Deletes the cached file through the bound service, or through a DELETE
					// intent when it is not bound.
					case 19: // Delete cached file
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(index);
							if (cacheItem != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(cacheItem.uri);
									return true;
								}
								serviceIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", cacheItem.uri);
								startService(serviceIntent);
								return true;
							}
						}
						break groups;

					// Unknown ids go to the superclass.
					default:
						return super.onContextItemSelected(item);
				}

				// Reached after a plain break in the inner switch, e.g. a play from cases 14 and
				// 15.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, and either builds the playlist from
	 * resources or asks the playlist manager for it; a load already in progress is left to finish
	 * and report through its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131217_activity_title);

		// The control bar is a ViewStub filled with radio_controls; if inflation yields nothing
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its layout file instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// On click functionality for controls
		playButton = playButton == null ? (ImageButton) findViewById(R.id.play) : playButton;
		// Only play, pause and stop get this activity as click listener here.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = pauseButton == null ? (ImageButton) findViewById(R.id.pause) : pauseButton;
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = stopButton == null ? (ImageButton) findViewById(R.id.stop) : stopButton;
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that content changes will not change its size.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label id is looked up once and kept across later calls.
		if (appNameResId == -1) {
			appNameResId = AppLabels.getLabelId(this);
		}

		// True if track info was being shown or fetched before a restart
		boolean restoringTrackInfo = false;
		// Restores the track info dialog state and refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_PENDING);
			// A saved pending item means a fetch was in progress, which also counts as restoring
			// track info.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The restored status text goes straight back into the title view.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerOn = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// The AutoPlayTrack extra picks a row to start once the service connects; -1 means none.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager service is idle, so this activity decides the playlist source itself.
		if (!Radio131217_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131217_track_types,
					R.array.Radio131217_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A cached list up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old is accepted
				// normally, but 0 is passed while track info is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Build the list from the embedded resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Not expandable: the list is built straight from the four resource arrays with
				// repeat off and the class name as id.
				expander.path = "Radio131217/radio_playlist_515450_260045_131217";
				Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Radio131217_track_files,
						R.array.Radio131217_track_titles, R.array.Radio131217_track_descriptions,
						R.array.Radio131217_track_types);
				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
				configured.shuffleMode = getPlaylistOrder();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				configured.id = getClass().getName();
				currentPlaylist = configured.build();
				refreshList();
			}
		} else {
			// Busy manager: without saved state the expandable flag is recomputed and copied into
			// refreshNeeded by the chained assignment.
			if (savedInstanceState == null) {
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
						R.array.Radio131217_track_types,
						R.array.Radio131217_track_files);
			}
			// An expansion in progress gets the spinner back.
			if (Radio131217_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Enable volume buttons for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its container.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies real ones.
		applyToolbarTint(-1);
	}

	/**
	 * Builds the two managed dialogs: the track info dialog and an indeterminate progress dialog
	 * shown while info is fetched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO:

				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								// Closing either way clears the flag, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling the progress dialog stops the fetch and discards the dialog so it is
				// rebuilt next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							// Cancel task
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// Discarded only when a task was running.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Inflates the options menu, pins share as an always-shown action, and keeps refresh only when
	 * refreshNeeded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show Share button directly
		if (shareVisible) {
			// Share is shown directly on the bar with its icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Once refreshItem exists, any spin request made earlier is replayed.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerOn) {
				showRefreshSpinner();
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

	/**
	 * cancel(true) interrupts the task's worker and, per AsyncTask, stops onPostExecute from
	 * running; the service reference is dropped before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; items not consumed here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		switch (item.getItemId()) {

			// Only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			// Saves the scroll row and playback state before expandPlaylist rebuilds the list.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			// Builds share text from the service's now-playing text when it has a track, otherwise
			// from the playlist's current item, and finally from the app label.
			case R.id.share: {

				// Generate description to share with friends
				String nowPlaying = "";
				if (audioService != null
						&& audioService.hasTrack()) {

					String nowPlayingTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (nowPlayingTitle != null
							&& nowPlayingTitle.length() > 0
							&& !nowPlayingTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
					}

					// If the track source is a link, add it to the shared text
					AudioItem currentItem = audioService.getCurrentItem();
					// Remote sources add their uri after a space.
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (currentPlaylist != null
						&& currentPlaylist.getCurrentIndex() != -1) {
					// describeItem wraps the text in listening_to itself.
					nowPlaying = describeItem(currentPlaylist.getCurrentItem());
				}

				// The app label becomes the fallback when nothing else produced text.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				consumed = true;

				break;
			}

			// consumed stays false for both shuffle items, so after setting the order the
			// superclass also sees the item.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;

			default:
				break;
		}

		if (!consumed) {

			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves scroll and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Refills a managed dialog each time it is shown: the info dialog gets its sections, and the
	 * progress dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// Fills nothing unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {

					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View viewContainer;
					View viewContainer2;

					// Artist
					viewContainer = trackInfoView.findViewById(R.id.artist_heading);
					viewContainer2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section is shown with its heading and divider only when its text is
					// non-empty; album, year, shoutcast and description below follow the same
					// rule.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.VISIBLE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.GONE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					viewContainer = trackInfoView.findViewById(R.id.album_heading);
					viewContainer2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.VISIBLE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.GONE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					viewContainer = trackInfoView.findViewById(R.id.year_heading);
					viewContainer2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.VISIBLE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.GONE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					viewContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewContainer2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.VISIBLE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.GONE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					viewContainer = trackInfoView.findViewById(R.id.description_heading);
					viewContainer2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.VISIBLE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll happens after the current layout pass, when the
							// description's height is known.
							if (scroll != null) {
								// Restore the previous scroll position
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					} else {
						if (viewContainer != null) {
							viewContainer.setVisibility(View.GONE);
						}
						if (viewContainer2 != null) {
							viewContainer2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses the fetch by item kind: live streams get metadata unless their uri matches
			// lastBadHtml, assets are read through a file descriptor, and everything else is read
			// as a stream.
			case DIALOG_GETTING_TRACK_INFO: {

				// With no pending item there is nothing to fetch; the handler post at the end runs
				// instead.
				final AudioItem item = pendingItem;
				if (item != null) {

					if (item.type.isLiveStream()) {

						// A uri equal to lastBadHtml skips the network fetch and shows empty info
						// at once.
						if (isNewBadHtml(item.uri)) {

							pendingItem = item;
							// The reporter receives this activity and the item.
							MetadataTask.ResultListener reporter = new Radio131217$15(this, item);
							MetadataTask task = new MetadataTask(reporter);
							infoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// TrackInfo2.empty() makes showTrackInfo show just the item's title.
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}

					pendingItem = item;
					TrackInfoCallback reporter = new Radio131217$16(this, item);
					// Asset items are read through an AssetFileDescriptor from the app's assets.
					if (item.isAsset()) {

						AssetInfoTask task = new AssetInfoTask(reporter);
						infoTask = task;
						try {
							// Assets may sit in a sub folder of the audio folder
							String fileName = item.uri;
							String directory = currentPlaylist != null ? currentPlaylist.folder : null;
							// Joins folder and file, e.g. folder radio and uri a.mp3 give
							// radio/a.mp3; a null or empty folder leaves the uri alone.
							String path = directory != null && !"".equals(directory)
									? directory + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// openFd failed, so the fetch is abandoned and a follow-up is posted
							// to the handler.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio131217$17(this, item));
							}
							return;
						}
					}

					// Other items are read from their uri by StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(reporter);
					infoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				if (handler != null) {
					handler.post(new Radio131217$18(this));
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed as request codes; only the first result is
	 * checked because one permission was requested. Pending state is cleared in all cases, grant
	 * or denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists re-sync on restart, using the status the manager last recorded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio131217_PlaylistManager.readStatus(this);
			// EXPANDED re-runs the expansion, and SAVED reloads the file with the one-day limit.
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

	/**
	 * Marks that a configuration-change instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and refresh flags for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is pending, so a missing key later means no fetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(TRACK_INFO_PENDING, pendingItem);
		}
		savedInstanceState.putString(TRACK_INFO_LAST_HTML, lastBadHtml);
		savedInstanceState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerOn);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, then refreshes
	 * the playback UI from whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// The START intent carries PLAYER_TYPE 3; onServiceConnected completes the binding.
			serviceBinding = true;

			Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns false when the service cannot be bound, so cacheBound then stays
		// false.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, and onStop nulls them, so paired start and stop
		// calls never register twice.
		if (audioReceiver == null) {
			IntentFilter myFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			myFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			myFilter.addAction(BROADCAST_POSITION_CHANGED);
			myFilter.addAction(BROADCAST_TRACK_CHANGED);
			myFilter.addAction(BROADCAST_ERROR);
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, myFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter myFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			myFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, myFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter myFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			myFilter.addAction("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			myFilter.addAction("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			myFilter.addAction("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			myFilter.addAction("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, myFilter);
			}
		}

		// Restores title, time and buttons if the service reference survived from before.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds both services,
	 * unregisters receivers, and stops blinking, polling and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist
		if (playlistExpandable && !Radio131217_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}

		// Stop update task
		if (cacheTask != null) {
			// Cancelling ends CacheSyncTask's loop at its next isCancelled check.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Disconnect audio service
		if (serviceBound || serviceBinding) {
			// Unbinds even a binding still pending, and clears both flags so onStart binds again.
			unbindService(audioConnection);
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
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Stops the blink and removes any queued progress poll so nothing runs while stopped.
		stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		hideRefreshSpinner();
	}

	/**
	 * Called with the toolbar palette; a background of -1 means none, leaving the control bar
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
		// The control bar background follows the toolbar colour.
		if (bgColor != -1) {
			colorScheme = bgColor;

			LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (controlGroup != null) {
				controlGroup.setBackgroundColor(colorScheme);
			}
		}

		applyToolbarTint(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	/**
	 * Applies the playlist manager's results to the screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Adopts the manager's loaded playlist, hands it to the service, redraws the list,
			// saves it back to the file, and refreshes the playback UI.
			if ("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before currentPlaylist is replaced, so it compares the service's list
				// with the one shown until now; a service with no playlist also counts.
				boolean partOfMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read while currentPlaylist still holds the old list, so the new list keeps the
				// user's shuffle choice.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist playlist = Radio131217_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {

					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// The sync runs before refreshList so auto-play sees the service holding this
					// list.
					syncServicePlaylist(currentPlaylist);

					refreshList();

					savePlaylist();

					// The screen's list is handed to the service even when syncServicePlaylist
					// left it untouched.
					if (partOfMyPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeEnabled();
					// Get current position, title, etc. from the audio service
					updatePlaybackUi();

					// A paused track from this list makes the time text blink.
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}

			// Nothing could be loaded, so the list is rebuilt from resources.
			if ("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same hand-over as a load, without saving back, and the spinner is hidden whether or
			// not a playlist arrived.
			if ("net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean partOfMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist playlist = Radio131217_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {

					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					refreshList();

					if (partOfMyPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}

				// Remove loading animation
				hideRefreshSpinner();
				return;
			}

			// Only ERROR broadcasts reach the status check; SAVED is ignored.
			if (!"net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app515450.Radio131217.PlaylistManager.broadcast.ERROR".equals(action)) {

				String errorCode = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (errorCode != null) {
					// valueOf requires the STATUS extra to name a PlaylistStatus constant exactly.
					switch (PlaylistStatus.valueOf(errorCode)) {

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// A failed expansion only stops the spinner.
						case ERROR_EXPANDING:
							// Remove loading animation
							hideRefreshSpinner();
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
			isCachingEnabled();
		}
	}

	/**
	 * Mirrors the service's broadcasts onto the title, time and buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen does not show a
			// foreign track.
			if (!isPlaybackActive()) {
				return;
			}

			// Maps the service's state name onto the controls, then redraws rows so each row's
			// state indicator is updated.
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button early and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped blanks the title unless it already shows no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing refreshes title and time and restarts the polling chain through
					// updatePlaybackUi.
					case Playing:
						isSeekBarEnabled();
						isTimeEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// SEEK_POSITION defaults to 0; the seek bar is moved only when one is cached.
			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				isTimeEnabled();
				int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}

			// Empty text becomes the no_track string.
			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				isNowPlayingTextEnabled();
				String status = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				// While stopped, new text is blanked unless the title already shows no_track, e.g.
				// a late title update after stop clears instead of reappearing.
				if (status != null && status.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				} else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
				return;
			}

			// An ERROR broadcast puts its message in the title line.
			if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Completes the audio binding started in onStart or playTrack.
	 */
	private class AudioServiceConnection implements ServiceConnection {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isTimeEnabled();

			// Get current position, title, etc. from the audio service
			updatePlaybackUi();

			// A paused track from this list resumes blinking on reconnect.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Decides whose playlist instance wins: a non-empty service list for the same playlist
			// replaces the screen's, so both share one object; an empty or missing service list
			// takes the screen's.
			if (currentPlaylist != null && audioService != null) {
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() != 0) {
					// A different non-empty service list is left alone.
					if (currentPlaylist.isSamePlaylist(runningPlaylist)) {
						currentPlaylist = runningPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(runningPlaylist);
						}
					}
				} else {
					// The service has nothing to play, so it takes this screen's list.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();

				// An explicit track wins over a generic auto-play request, and both are then
				// cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		/**
		 * Called when the connection is lost unexpectedly; only the bound flag is cleared.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	}

	/**
	 * Completes the cache binding and starts a CacheSyncTask against this activity.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The cache files are set on the service before the sync task reads its records.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Radio131217_cache.dat");
			// The task keeps a reference to this activity to read its playlist and services.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio131217.this;
			cacheTask.execute();
			isCachingEnabled();
		}

		/**
		 * Marks the cache unbound and drops the pending cache status.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheTask = null;
			isCachingEnabled();
		}
	}

	/**
	 * Walks the playlist in the background, bringing cache records in line with files on disk and
	 * the player's state; returns whether anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio131217 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				AudioService player = activity.audioService;
				if (player != null) {
					boolean myPlaylist = playlist.isSamePlaylist(player.getPlaylist());
					// The player's current item matters only when it plays this playlist;
					// otherwise AudioItem.empty() stands in for comparison.
					AudioItem currentItem = myPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();
					changed = false;
					// Checking isCancelled each pass lets onStop end the walk early.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String location = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only tracked uris have records to reconcile.
							if (activity.cacheService.isTracked(location)) {
								CacheItem record = activity.cacheService.getCacheItem(location);
								// A pinned record stays pinned only while caching is allowed and
								// its file exists.
								if (record.pinned) {
									if (!(cacheAvailable && activity.cachedFileExists(record.fileName))) {
										activity.cacheService.setPinned(location, false);
										changed = true;
									}
								} else if (record.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED record is pinned when its file is
									// usable, otherwise reset to NONE.
									if (cacheAvailable && activity.cachedFileExists(record.fileName)) {
										activity.cacheService.setPinned(location, true);
									} else {
										activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = record.state;
								// QUEUED downloadable, non-live items are downloaded when
								// auto-download is allowed.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!myPlaylist || !isCurrentItem)) {
									// Rows marked playing or streaming that are no longer the
									// player's current item become STOPPED.
									activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (myPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(location, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the pin reconciliation runs.
					int listSize = playlist.size();
					changed = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String location = item.uri;
							if (activity.cacheService.isTracked(location)) {
								CacheItem record = activity.cacheService.getCacheItem(location);
								// Any record that reaches the end of this block changed.
								if (record.pinned) {
									if (cacheAvailable && activity.cachedFileExists(record.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(location, false);
								} else {
									// Unpinned records other than DOWNLOADED are skipped.
									if (record.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.cachedFileExists(record.fileName)) {
										activity.cacheService.setPinned(location, true);
									} else {
										activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws rows only when records changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Requires a non-null result, since the Boolean is unboxed in this test.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
