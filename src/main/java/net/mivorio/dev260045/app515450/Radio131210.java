/*
 * An Android activity that shows a radio playlist, binds to an audio playback service and an audio
 * cache service, and keeps a small controls strip in step with playback. At creation it either
 * builds the playlist straight from array resources or asks a playlist manager service to load a
 * saved JSON copy. Loaded or expanded playlists come back as local broadcasts; the receiver
 * installs them, syncs them into the bound audio service and redraws the RecyclerView. Play,
 * pause, stop and skip commands go to the audio service as started-service intents, and its state,
 * position and now-playing broadcasts drive the buttons, title and elapsed-time text. Binding and
 * receiver registration happen in onStart and are undone in onStop, and a per-row context menu
 * leads to track info, sharing, cache actions and, through permission steps, setting a track as a
 * system sound.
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
 * The activity acts as its own click listener for the transport buttons and as the playlist
 * adapter's row-click and context-menu listener, so rows and buttons both come back into methods
 * of this class.
 */
public class Radio131210 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable, which asks it whether the
	 * parent screen is reachable for the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * -1 means not yet set; onCreate fills it from AppLabels.getLabelId, and the share paths pass
	 * it to AppLabels.getLabel when they have no track text.
	 */
	int themeAccentColor = -1;
	/**
	 * Together with permissionTrackIndex this carries a pending sound request across the
	 * explanation dialog, the system write-settings screen and the runtime permission callback.
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 in either field means nothing
	 * is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the same
	 * Toast instead of queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Both colours keep this fixed start value until applyToolbarColor overwrites them from the
	 * theme or from the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int tintedColor = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; onStop uses it
	 * with serviceStarting to decide whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bindService call is issued and not yet answered, so onStart does not bind a
	 * second time; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * With these start values the ringtone, notification and alarm entries are left out of the
	 * context menu and their branches in onContextItemSelected do nothing, while sharing is
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The last text given to setTrackTitle; it is saved in the instance state and compared with
	 * the no_track string when playback stops or the now-playing text changes.
	 */
	private String statusText;
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted by the track-info
	 * code run on the UI thread whichever thread calls them.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to start playing once both the playlist and the service are available, read from the
	 * "AutoPlayTrack" intent extra; -1 means none. Whichever of onServiceConnected and
	 * refreshTrackList sees both first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * Connection for the audio service. The activity's playlist may arrive before or after this
	 * callback, so both this method and the playlist receiver try to hand the playlist to the
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service;
			// the null checks below cover the case where that reference gives nothing back.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service already holds this playlist in the paused state, the elapsed-time
			// text resumes blinking so a reconnect after rotation looks the same as before.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			// The playlist may still be loading asynchronously; in that case the PLAYLIST_LOADED
			// receiver performs the handover later.
			if (playlist == null || audioService == null) {
				return;
			}
			Playlist svcPlaylist = audioService.getPlaylist();
			// An empty or missing service playlist is replaced by this activity's list; player
			// type 3 and autoplay off are the same values every handover in this class uses.
			if (svcPlaylist == null || svcPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(svcPlaylist)) {
				// When the service already holds the same playlist, the activity adopts the
				// service's object and points the adapter at it, so the current index and playback
				// state shown in the rows are the service's own.
				playlist = svcPlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(svcPlaylist);
				}
			}
			// A specific row requested through the intent wins over the play-first request, and
			// both flags are cleared so the request fires once.
			if (autoPlayTrack >= 0) {
				playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirstPending = false;
			} else if (autoPlayFirstPending) {
				playTrackAt(0);
				autoPlayFirstPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Connection for the cache service. On connect it names the current cache file, preloads the
	 * older per-activity cache file and starts a CacheSyncTask to reconcile cache records with
	 * this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			String oldCacheFile = "Radio131210_cache.dat";
			audioCacheService.preload(oldCacheFile);
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio131210.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Drops the pending status task reference so nothing keeps using a service that is
			// gone.
			pendingStatusTask = null;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private StatusTask pendingStatusTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingAudioItem;
	TrackInfoTask currentTrackInfoTask;
	volatile String lastBadHtml;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. It is started when
	 * playback is paused and stopped, with the view forced visible, on preparing, playing,
	 * stopping and in onStop.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean playlistExpandable;
	private boolean autoPlayFirstPending;
	private boolean retainingConfig;
	/**
	 * Polls the service once a second while it is playing, writing the position to the seek bar
	 * when one has been looked up and always to the elapsed-time text. A position of -1 shows
	 * "0:00", and the runnable stops rescheduling itself as soon as the service is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
				return;
			}
			// Without a seek bar only the time text is updated, and the next tick is posted on the
			// time view instead.
			int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTimeText(formatTime(pos));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				timeCurrentView.postDelayed(this, 1000);
			}
		}
	};
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean refreshActionNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Builds the share text for a row. With title "Morning", artist "Ann" and year "1999" but no
	 * album it yields "Morning (Ann, 1999)"; a remote item then gets a space and its uri appended.
	 * An item without a title falls back to its uri alone, and a null item gives an empty string;
	 * in every case the result is wrapped in the listening_to resource string.
	 */
	private String buildListeningText(AudioItem item) {
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				listening = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and the parts are joined with ", " in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					listening = listening + " (";
					if (hasArtist) {
						listening = listening + artist;
						if (hasAlbum) {
							listening = listening + ", " + album;
						}
						if (hasYear) {
							listening = listening + ", " + year;
						}
					} else if (hasAlbum) {
						listening = listening + album;
						if (hasYear) {
							listening = listening + ", " + year;
						}
					} else if (hasYear) {
						listening = listening + year;
					}
					listening = listening + ")";
				}
				if (item.isRemote()) {
					if (listening.length() > 0) {
						listening = listening + " ";
					}
					listening = listening + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listening = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[]{listening});
	}

	/**
	 * Continues a sound request once system-settings writing is allowed. If storage permission (0
	 * means granted) is missing it either explains first or asks directly, leaving the request
	 * code and row in the fields for onRequestPermissionsResult; if it is present it maps code 1,
	 * 2 or 3 to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and clears the
	 * fields.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 is the positive and -2 the negative dialog button; only the positive
						// answer goes on to the runtime request, and every other outcome,
						// including cancelling the dialog, clears the pending request.
						switch (which) {
							case -2: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							case -1: {
								String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
								ActivityCompat.requestPermissions(Radio131210.this, permissions, permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// The result arrives in onRequestPermissionsResult under the same request code,
				// which looks up the row from permissionTrackIndex.
				String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}
		// Request code 3 maps to TYPE_ALARM, whose value is 4; getSoundTypeName expects 1, 2 or 4,
		// not the request code.
		switch (requestCode) {
			case 1: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the largest acceptable
	 * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.action.LOAD", null, this, Radio131210_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131210_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the button value, and the cancel
	 * listener covers back-press or touching outside the dialog.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener conf, DialogInterface.OnCancelListener dismissed) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, conf).setNegativeButton(android.R.string.cancel, conf).setOnCancelListener(dismissed).create().show();
	}

	/**
	 * Finishes a track-info lookup: clears the task and pending item, then on the UI handler
	 * removes the progress dialog (id 3), fills the track-info fields and shows dialog 2. Only the
	 * title, the station statistics and the item's description are filled; artist, album and year
	 * are set empty so those sections are hidden.
	 */
	void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTrackInfoTask = null;
		pendingAudioItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String albumString = "";
					String shoutcastString = "";
					// TrackInfo2.empty() is compared by identity, so only the shared empty
					// instance counts as "no data"; any other info object is formatted.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after two line
						// separators, so the dialog shows the station name and the current song on
						// separate lines.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Status 0 selects the offline string and any other value the online one;
						// the listener, peak, maximum and bitrate lines are then appended one per
						// line, and the combined block becomes the shoutcast section.
						albumString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						albumString = albumString + lineSep + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners});
						albumString = albumString + lineSep + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners});
						albumString = albumString + lineSep + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
						shoutcastString = albumString + lineSep + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position resets to the top for a fresh lookup;
					// onSaveInstanceState overwrites it only while the dialog is showing.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, then stores
	 * the mode name under "PLAYLIST_MODE" in the shared audio preferences. commit writes
	 * synchronously, and a null or empty message skips the toast, which the options-menu path
	 * uses.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, so a later reader must convert it back with valueOf and
				// keep the enum constant names unchanged.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode for the repeat mode, except that the service receives it
	 * through setRepeatMode and the name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only when playback is running and the service's playlist is this
	 * activity's; otherwise the play button shows. Both buttons are looked up lazily and cached in
	 * their fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip
	 * the network metadata lookup for a uri recorded there.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(int timeMs) {
		return TimeFormatter.format(timeMs);
	}

	/**
	 * Explains why the app needs to modify system settings, and on OK opens the system screen for
	 * this package with request code 50, where onActivityResult picks up the stored request code
	 * and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					case -1: {
						// MANAGE_WRITE_SETTINGS with a package: URI opens the per-app toggle
						// directly rather than the general settings list.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's playlist in step with a newly loaded one, carrying over the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service keeps its own playlist object; when a newer copy of the same list arrives,
		// the current position must move over or the service would jump to another track or lose
		// it.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// If the service's list already matches the activity's current playlist, no index
				// search is done and only the playback state and the handover below happen.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's own current index is trusted only when the item at that index
					// is the one the service is playing; otherwise the playing item is searched in
					// the new list first by item equality and then by uri, and -1 means it is not
					// present.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index outside the new list, such as -1, leaves the new list's current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows show playing or paused
				// correctly before the next state broadcast.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Looks up the elapsed-time view on first use; if the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Passing -1 means no swatch colour: the text colour of the theme's toolbar_theme attribute is
	 * used instead, and if that attribute is missing primaryColor keeps its old value. tintedColor
	 * is then derived from primaryColor, and primaryColor is applied to the play, pause and stop
	 * icons and to the title and time texts.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
				primaryColor = color;
				toolbarColor = color;
			}
		} else {
			primaryColor = toolbarColor;
		}
		// tintedColor starts equal to primaryColor and is replaced only when a toolbar theme
		// resource exists.
		tintedColor = primaryColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		if ((trackTitleView = (TextView)findViewById(R.id.time_current)) != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		if ((imageView = (ImageView)findViewById(R.id.stop)) != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a row to SetRingtoneService after checks, each failure giving a long toast: external
	 * storage must be in the "mounted" state, the playlist and row must exist, live streams are
	 * refused, and ringtones are refused on devices without telephony. The service receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		AudioItem audioItem;
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (playlist != null) {
				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					// The live-stream message names the sound type through getSoundTypeName, which
					// throws for any type other than 1, 2 or 4.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is stored even when the view is missing so the text can still be saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Selects the row in the playlist, then, only if the adapter has that row and the service is
	 * connected, gives the service this playlist and starts it with a play intent for that index.
	 * Without a connected service only the index changes.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is assumed non-null here; onCreate sets it before any playback can be
		// requested.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi look it up again and re-read
			// the now-playing text, since that method sets the title only when the field is null.
			trackTitleView = null;
			// If not yet bound, the activity binds with the same intent. serviceStarting
			// keeps onStart from binding a second time before onServiceConnected runs.
			if (!serviceBound) {
				serviceStarting = true;
				this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Values 1, 2 and 4 are RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case 1: {
				stringId = R.string.ringtone;
				break;
			}
			case 2: {
				stringId = R.string.notification_sound;
				break;
			}
			case 4: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return this.getString(stringId);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Requests a fresh playlist built from the track array resources. The skeleton playlist (path,
	 * automatic expansion, current shuffle mode, repeat off, class name as id) is handed to the
	 * manager through its static setCurrentPlaylist before the service starts, and the result
	 * returns as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Context context = this.getApplicationContext();
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.action.EXPAND", null, context, Radio131210_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131210/radio_playlist_515450_260045_131210";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist expansionPlaylist = expander.build();
		// Must come before startService, because the service picks the playlist up from this
		// static slot rather than from the intent.
		Radio131210_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131210_track_files);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131210_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131210_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131210_track_types);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131210_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// Shows the refresh item's action view now, or, when the menu is not built yet, sets
		// refreshProgressPending so onCreateOptionsMenu does it later.
		this.stopRefreshAnimation();
	}

	/**
	 * Points the list at the current playlist, restores the saved scroll row and then handles any
	 * pending auto-play request. It is safe to call repeatedly: the adapter is created once and
	 * afterwards only given the new playlist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter receives this activity three times, as context, row-click listener and
		// context-menu listener.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131210);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// "listIndex" is written by savePlaybackState; 0 is used when nothing has been saved.
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play fires only when the service is stopped, or paused on a different playlist, so
		// reopening the activity does not restart or interrupt a track already playing from this
		// list.
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(svcPlaylist);
				// This parses as isStopped() || (isPaused() && !samePlaylist), because && binds
				// tighter than ||. The pending request is cleared whether or not it played, so it
				// fires at most once.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirstPending = false;
			} else if (autoPlayFirstPending) {
				// Same rule as above for the play-first request, starting at row 0.
				Playlist svcPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(svcPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				autoPlayFirstPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Prefers the activity's playlist, then the service, then SEQUENTIAL. It returns the
	 * playlist's field as is, so a playlist whose shuffle mode is null gives null.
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
	 * Records the first fully visible row, the playlist's playback state name and its current
	 * index in the activity's private preferences. -1, returned when no row is completely visible
	 * (an empty list, or one row taller than the screen), is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playlist.playbackState is assumed non-null here, as name() is called on
						// it directly.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true whenever the service holds the same playlist as this activity, whether or not
	 * audio is actually playing; false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist svcList = audioService.getPlaylist();
			return playlist.isSamePlaylist(svcList);
		}
		return false;
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings switch, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Expands the refresh item's action view and clears the deferred flag; when the menu item does
	 * not exist yet the request is remembered instead.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh item's action view and clears any deferred request.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Refreshes the controls only when the service holds this playlist: title from the now-playing
	 * text if the title view has not been cached, elapsed time, and the play or pause button.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && this.isCurrentPlaylistPlaying()) {
			int pos;
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}
				pos = audioService.getPosition();
				if (pos != -1) {
					this.setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					this.setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the runnable before posting keeps exactly one progressUpdater chain
					// running, however many times this method is called.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the playlist to the manager through the static slot and asks it to write the JSON
	 * file; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.action.SAVE", null, this, Radio131210_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131210_playlist.json");
		Radio131210_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		Radio131210.getAnalyticsEventName();
		String activityTitle = this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action and the row position as its item id;
	 * onContextItemSelected decodes the same pair. Group 6 is track info, 1 ringtone, 2
	 * notification, 3 alarm and 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; the header falls back to a
			// generic title otherwise.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with telephony, matching the refusal in
		// setTrackAsSound.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio131210_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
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
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
	 * result code is ignored and the permission is checked again directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSystemSettings()) {
					// If writing is now allowed and a request is still recorded, it continues with
					// the storage permission step; if writing is still refused, the request is
					// dropped.
					if (permissionRequestCode == -1 || permissionTrackIndex == -1) break;
					this.ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
					break;
				}
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index (0 when there is no
	 * playlist). Previous and next go to the service only when it holds this playlist; otherwise
	 * they just move the local current row and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int vid = v.getId();
		if (vid == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service must be connected for play, pause and stop; without it those buttons do
			// nothing.
			intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			this.startService(intent);
			Radio131210.getAnalyticsEventName();
			String activityTitle = this.getActivityTitleForAnalytics();
		} else if (vid == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			this.startService(intent);
		} else if (vid == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			this.startService(intent);
		} else if (vid == R.id.prev) {
			// When the service holds this playlist the service moves the track and the list
			// updates from its broadcasts.
			if (this.isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else if (playlist != null) {
				// Moving locally does not start playback; it only changes which row is current for
				// the next play.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vid == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vid == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a toast; a null mode counts as not
			// sequential and switches to SEQUENTIAL.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (vid == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no mode the
			// cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row position. Groups 11 to 19 act on the
	 * cache service and playback for that row, 1 to 4 on system sounds and sharing, 6 on track
	 * info; any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The sound groups first need permission to write system settings and then storage
		// permission, each of which can pause the flow at a dialog or system screen.
		int groupId = item.getGroupId();
		if (groupId != 6) {
			if (groupId != 4) {
				if (groupId != 1) {
					if (groupId != 2) {
						if (groupId != 3) {
							switch (groupId) {
								default: {
									return super.onContextItemSelected(item);
								}
								// Deleting a cached copy calls the bound cache service directly,
								// or starts it with a DELETE intent when it is not bound.
								case 19: {
									if (playlist == null) break;
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(audioItem.uri);
										} else {
											intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
											intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
											this.startService(intent);
										}
									}
									break;
								}
								// Resetting progress on the row the service is currently on stops
								// playback first, so the cached position is not written back
								// immediately; the list is redrawn only when something changed.
								case 18: {
									if (audioService == null || playlist == null) break;
									boolean refreshList = false;
									// "Current" here means the service holds this playlist and the
									// row is its current index.
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.stopPlayback();
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(itemId), 0);
										}
										refreshList = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(itemId), 0);
										refreshList = true;
									}
									if (refreshList) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
									break;
								}
								// Stop and pause (group 16) act only on the row the service is
								// currently on; other rows are ignored.
								case 17: {
									if (audioService == null || playlist == null) break;
									if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) break;
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									this.startService(intent);
									break;
								}
								case 16: {
									if (audioService == null || playlist == null) break;
									if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) break;
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									this.startService(intent);
									break;
								}
								// Both groups play the row through playTrackAt.
								case 14:
								case 15: {
									this.playTrackAt(itemId);
									Radio131210.getAnalyticsEventName();
									this.getActivityTitleForAnalytics();
									break;
								}
								// Cancelling a download needs the bound cache service; there is no
								// intent fallback for it.
								case 13: {
									if (playlist == null || audioCacheService == null) break;
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem == null) break;
									audioCacheService.cancelDownload(audioItem.uri);
									break;
								}
								// Only downloadable, non-live items are queued, directly or
								// through a DOWNLOAD intent with autoplay off.
								case 12: {
									if (playlist == null) break;
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
									if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri);
									} else {
										intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
										intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
										this.startService(intent);
									}
									break;
								}
								// Download-then-play: a play intent for this row is wrapped in a
								// PendingIntent that the cache service fires when the download
								// completes, together with a second PendingIntent that can reload
								// the saved playlist.
								case 11: {
									if (playlist == null) break;
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
									// Each PendingIntent gets a fresh request code because
									// PendingIntents that differ only in extras would otherwise be
									// treated as the same one and share the first extras.
									int requestId = IdGenerator.next();
									Playlist pl = playlist;
									String title = audioItem.title;
									intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemId);
									intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
									if (pl != null) {
										intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", pl.id);
									}
									intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131210_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
									}
									// The load intent lets the audio service rebuild the playlist
									// from the saved JSON when this activity is no longer around.
									Intent loadIntent = Radio131210_PlaylistManager.createLoadIntent(this, "Radio131210_playlist.json");
									intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									// A null PendingIntent aborts with an error toast before any
									// download starts.
									PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
									if (pendingIntent == null) {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										break;
									}
									// The bound cache service receives the PendingIntent directly;
									// otherwise the same request goes as a DOWNLOAD intent with
									// AUTOPLAY true.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									} else {
										intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
										intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
										intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
										this.startService(intent);
									}
									Radio131210.getAnalyticsEventName();
									this.getActivityTitleForAnalytics();
									break;
								}
							}
						} else if (alarmEnabled) {
							// Alarm, notification and ringtone share one path and differ only in
							// request code 3, 2 or 1.
							if (this.canWriteSystemSettings()) {
								this.ensureStoragePermission(3, itemId);
							} else {
								this.requestWriteSettingsPermission(3, itemId);
							}
						}
					} else if (notificationEnabled) {
						if (this.canWriteSystemSettings()) {
							this.ensureStoragePermission(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
				} else if (ringtoneEnabled) {
					if (this.canWriteSystemSettings()) {
						this.ensureStoragePermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
			} else if (shareEnabled) {
				// The share intent stays null on any error, so nothing is launched after the error
				// toast.
				intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildListeningText(audioItem);
						if (text.length() == 0) {
							int themeColor = themeAccentColor;
							String message = AppLabels.getLabel(this, themeColor);
							text = this.getString(R.string.listening_to, new Object[]{message});
						}
						// A plain-text ACTION_SEND lets the user pick any app that accepts text.
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
		} else if (playlist != null) {
			// Track info starts by storing the row and showing progress dialog 3; onPrepareDialog
			// for that dialog starts the lookup task.
			AudioItem audioItem = this.playlist.getItem(itemId);
			if (audioItem != null) {
				boolean live = audioItem.type.isLiveStream();
				pendingAudioItem = audioItem;
				this.showDialog(3);
			}
		}
		// Every handled group returns true, even when a flag or missing service made it do
		// nothing.
		return true;
	}

	/**
	 * Sets up the views, restores saved state, reads auto-play requests from the launch intent and
	 * then chooses where the playlist comes from: an operation already running in the manager, a
	 * saved-file load, or an immediate build from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131210_activity_title);
		// The controls come from a ViewStub; if inflation yields nothing the stub is hidden and
		// the button lookups below find nothing.
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		View controls = null;
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 (NO_ID) lets the inflated layout keep its own id rather than taking the stub's.
			controlsStub.setInflatedId(-1);
			controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is attached to this activity's onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener((View.OnClickListener)this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener((View.OnClickListener)this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener((View.OnClickListener)this);
		}
		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
		boolean togglePlay = false;
		// -1 marks the field as unset; it is set once per instance.
		if (themeAccentColor == -1) {
			themeAccentColor = AppLabels.getLabelId(this);
		}
		// Restores the track-info dialog fields and refresh flags saved by onSaveInstanceState; a
		// restored pending item means a lookup was in progress before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				togglePlay = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack is -1 when absent, which means no row is requested.
		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean openedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstPending = false;
		// While the manager is busy the activity does not start another load and waits for its
		// broadcast; only a fresh start recomputes whether the playlist is expandable.
		if (Radio131210_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				int resId = R.array.Radio131210_track_types;
				int fileList = R.array.Radio131210_track_files;
				playlistExpandable = Playlist.isExpandable(this, resId, fileList);
				refreshActionNeeded = playlistExpandable;
			}
			// An expansion in progress shows the refresh progress again after recreation.
			if (Radio131210_PlaylistManager.isExpanding(this)) {
				this.stopRefreshAnimation();
			}
		} else {
			int resId = R.array.Radio131210_track_types;
			int fileList = R.array.Radio131210_track_files;
			// Expandable playlists go through the manager and its saved file; others are built
			// synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, resId, fileList);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is reused; a
				// showing or interrupted track-info lookup passes 0 instead.
				long maxAge = showingTrackInfo ? 0 : (togglePlay ? 0 : 86400000);
				this.startPlaylistLoad(maxAge);
			} else {
				// Same settings as expandPlaylist, but the expander is filled from resources here,
				// so the playlist exists before onCreate returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131210/radio_playlist_515450_260045_131210";
				expander = expander.fromResources(this, R.array.Radio131210_track_files, R.array.Radio131210_track_titles, R.array.Radio131210_track_descriptions, R.array.Radio131210_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				this.refreshTrackList();
			}
		}
		// 3 is the music stream, so the hardware volume keys control playback volume on this
		// screen.
		this.setVolumeControlStream(3);
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		// The rotation is recorded at creation for later comparison.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 applies theme colours until a toolbar swatch arrives in onToolbarSwatchReady.
		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while it
	 * is fetched. Both are managed dialogs, so onPrepareDialog fills them each time they are shown
	 * and the activity recreates them after rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						   .setTitle(R.string.track_info_dialog_title)
						   .setView(trackInfoView)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing showingTrackInfo on OK or cancel stops the dialog from being
						// filled or saved again after the next recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			// Cancelling the progress dialog cancels the running lookup with interruption and
			// clears its state; without a running task the cancel does nothing more.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTrackInfoTask != null) {
							currentTrackInfoTask.cancel(true);
							currentTrackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu, keeping share as an always-visible action with its icon and keeping
	 * refresh only when the playlist is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather than the
				// overflow menu.
				shareItem.setShowAsAction(2);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is cached only here; the refresh progress methods act on it or defer
		// when it is still null.
		if (refreshActionNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now.
			if (refreshProgressPending) {
				this.stopRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument variant, passing false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adHeader = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adHeader);
	}

	/**
	 * Cancels a running lookup and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat choices need a playlist and apply silently, while the shuffle choices also pass the
	 * item on to the superclass. Refresh saves the list position before rebuilding the playlist,
	 * and share composes text from the service, then the playlist, then the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode mode;
		Playlist.ShuffleMode shuffleMode2;
		String message;
		Intent shareIntent;
		boolean itemHandled = false;
		switch (item.getItemId()) {
			// A null message makes setRepeatMode skip its toast, which suits the menu where the
			// chosen item already shows the mode.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					mode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(mode, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, null);
					itemHandled = true;
				}
				break;
			}
			// itemHandled stays false, so onOptionsItemSelected of the superclass still receives
			// these items.
			case R.id.shuffle_mode_off: {
				shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode2, null);
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode2, null);
				itemHandled = false;
				break;
			}
			// The scroll position is saved first so refreshTrackList can restore it when the
			// rebuilt playlist arrives.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				Radio131210.getAnalyticsEventName();
				String activityTitle = this.getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				itemHandled = true;
				break;
			}
			// This item always reports that there is no current track.
			case R.id.goto_current_track: {
				message = this.getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.share: {
				message = "";
				// The now-playing text is used unless it equals the no_track string; a remote
				// current item then has its uri appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrack = this.getString(R.string.no_track);
						if (!trackTitle.equals(noTrack)) {
							message = this.getString(R.string.listening_to, new Object[]{trackTitle});
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track the playlist's current row is described through
					// buildListeningText.
					AudioItem item2 = playlist.getCurrentItem();
					message = buildListeningText(item2);
				}
				// With no text at all the app label filled into listening_to is shared instead.
				if (message.length() == 0) {
					int themeColor = themeAccentColor;
					String subject = AppLabels.getLabel(this, themeColor);
					message = this.getString(R.string.listening_to, new Object[]{subject});
				}
				shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(shareIntent);
				itemHandled = true;
				break;
			}
		}
		// Unhandled items fall through to the superclass.
		if (!itemHandled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	/**
	 * Saves the scroll row and playback state each time the activity leaves the foreground, and
	 * resets the retaining-config marker.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingConfig = false;
	}

	/**
	 * Fills the managed dialogs before each showing: dialog 2 gets the stored track-info fields,
	 * and dialog 3 starts the lookup for pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set and its view has been inflated.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title falls back to track_has_no_title.
					String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
					title.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, separator line, text) is shown only when its text is
				// non-empty and hidden entirely otherwise; the artist, album, year, shoutcast and
				// description blocks below follow the same rule.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling earlier would
						// have no content height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 chooses the lookup by item kind: live streams read station metadata, asset
			// files read from an AssetFileDescriptor, and other files from their uri. The running
			// task is stored in currentTrackInfoTask so cancel and onDestroy can stop it.
			AudioItem item = pendingAudioItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network lookup and shows the dialog at
					// once with empty station data.
					if (differsFromLastBadHtml(item.uri)) {
						pendingAudioItem = item;
						Radio131210$15 listener = new Radio131210$15(this, item);
						MetadataTask metadataTask = new MetadataTask(listener);
						currentTrackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						// TrackInfo2.empty() makes fetchTrackInfo show only the title and
						// description.
						this.fetchTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingAudioItem = item;
					Radio131210$16 listener = new Radio131210$16(this, item);
					// Asset paths are resolved inside the playlist's folder when it has one, so
					// uri "a.mp3" with folder "radio" opens "radio/a.mp3".
					if (!item.isAsset()) {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						currentTrackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						currentTrackInfoTask = assetInfoTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
						} catch (IOException e2) {
							// If the asset cannot be opened the lookup state is cleared and the
							// follow-up runs on the UI handler instead of a task.
							e2.printStackTrace();
							currentTrackInfoTask = null;
							pendingAudioItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Radio131210$17(this, item));
							}
						}
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Radio131210$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu) ? true : false;
	}

	/**
	 * Runs after the system permission prompt. An empty result array, which happens when the
	 * prompt is interrupted, or a denied first result leaves the request unperformed; the stored
	 * fields are cleared on every path, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// 0 is PERMISSION_GRANTED; the row comes from permissionTrackIndex stored when the
				// request began.
				if (grantResults.length <= 0 || grantResults[0] != 0) break;
				this.setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != 0) break;
				this.setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != 0) break;
				this.setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On returning to a stopped activity, an expandable playlist is refreshed from the manager's
	 * last status: EXPANDED repeats the expansion and SAVED reloads the file when it is at most 24
	 * hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			// Any other status leaves the current playlist as it is.
			PlaylistStatus status = Radio131210_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long twentyFourHours = 86400000;
				this.startPlaylistLoad(twentyFourHours);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState((Bundle) savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True from a configuration-change handover until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog fields, the pending lookup item, the refresh flags and the
	 * status text so onCreate can rebuild the same screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		View trackInfo;
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfo = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfo != null) {
				trackInfoScrollY = trackInfo.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the three local receivers; onStop undoes each step, so
	 * broadcasts are handled only while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action with player type 3 creates the service if needed; serviceStarting
		// blocks a second bind until the connection callback runs.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			this.bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns whether the bind request was accepted, so a refused bind leaves
			// the flag false and onStop will not unbind.
			cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if the field is null; onStop sets the
		// fields back to null after unregistering.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = this.new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = this.new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Updates the controls at once in case the service is already bound from an earlier start.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager works avoids writing over a file it is about to
		// produce.
		if (playlistExpandable && !Radio131210_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		// cancel(true) makes the sync loop stop at its next isCancelled check and suppresses its
		// list redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// A bind still in progress also has to be unbound, which is why serviceStarting is checked
		// as well.
		if (serviceBound || serviceStarting) {
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver((BroadcastReceiver)audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver((BroadcastReceiver)setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver((BroadcastReceiver)playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping cached views forces fresh lookups after restart, and the time view is left
		// visible so it is not stuck hidden mid-blink.
		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Collapses the refresh action view so a stopped activity does not keep it expanded.
		this.startRefreshAnimation();
	}

	/**
	 * -1 as the dominant swatch means no colour was found; the controls background is then left
	 * unchanged while the tinted swatch is still applied, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantSwatch, int tintedSwatch) {
		if (dominantSwatch != -1) {
			toolbarColor = dominantSwatch;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		this.applyToolbarColor(tintedSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service's playlist is
	 * this activity's; otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state;
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				state = AudioService.PlaybackState.valueOf(playerStateName);
				switch (state) {
					// Preparing shows the pause button and the new now-playing text and resets the
					// time to 0:00 before any position arrives.
					case Preparing: {
						if (audioService != null) {
							Radio131210.this.setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Radio131210.this.setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						Radio131210.this.updatePlaybackUi();
						Radio131210.this.updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused starts the blinking time display; other states stop it and leave the
					// time visible.
					case Paused: {
						Radio131210.this.updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					// Stopped resets seek bar and time, shows play, and blanks the title unless it
					// already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)Radio131210.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Radio131210.this.setCurrentTimeText("0:00");
						Radio131210.this.updatePlayPauseButtons(false);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Leaving no_track in place keeps the "nothing playing" message visible
						// after a stop.
						if (statusText != null) {
							String noTrack = Radio131210.this.getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								Radio131210.this.setTrackTitle("");
							}
						}
						break;
					}
				}
				// Every state change redraws the rows so the playing row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					Radio131210.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					Radio131210.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows no_track; a text that arrives while the service
				// is stopped blanks the title unless it already reads no_track.
				String title = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = Radio131210.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(Radio131210.this.getString(R.string.no_track))) {
					title = "";
				}
				Radio131210.this.setTrackTitle(title);
			} else if (!"net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; its message replaces the title when
				// present.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio131210.this.setTrackTitle(errorMessage);
				}
			}
		}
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
	 * Installs playlists produced by the manager. LOADED and EXPANDED both replace the activity's
	 * playlist, carry over the shuffle mode, sync the service and redraw the list; NOT_LOADED
	 * falls back to an expansion, and ERROR reacts only to expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// refreshService is decided against the old playlist before the field is replaced,
				// so the service is updated only if it held nothing or the list that is being
				// replaced.
				boolean refreshService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						refreshService = true;
					} else {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (svcPlaylist.isSamePlaylist(playlist)) {
							refreshService = true;
						}
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getShuffleMode runs before the field changes, so the previous playlist's shuffle
				// mode carries over while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = Radio131210.this.getShuffleMode();
				Playlist loadedPlaylist = Radio131210_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshTrackList so any auto-play in
					// refreshTrackList sees the service's carried-over position.
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					// The loaded list is saved again so the file matches the modes just applied.
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist resumes the blinking time display after
					// the reload.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file means the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the loaded case, without saving, since the expansion was requested
				// with SAVE_AFTER_EXPANDING.
				boolean refreshService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						refreshService = true;
					} else {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (svcPlaylist.isSamePlaylist(playlist)) {
							refreshService = true;
						}
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio131210.this.getShuffleMode();
				Playlist expandedPlaylist = Radio131210_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh action view is collapsed whether or not a playlist arrived.
				startRefreshAnimation();
			} else if (!"net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the screen, by collapsing the refresh action view.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING: {
						startRefreshAnimation();
						break;
					}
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
	 * Reconciles the cache service's records with files on disk and with what the player is doing,
	 * off the UI thread. It returns whether any record changed so onPostExecute can redraw the
	 * list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; every field read in the background goes
		 * through it.
		 */
		Radio131210 owner;

		CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			int size;
			int currentIndex;
			File file;
			boolean isCurrentItem;
			boolean touched = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.audioCacheService != null) {
				// keepCache decides whether downloaded files may stay pinned, and autoDownload
				// whether queued items start downloading now.
				boolean keepCache = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				AudioService player = owner.audioService;
				if (player != null) {
					// When the player holds a different playlist, AudioItem.empty() stands in for
					// the current item so no row here counts as current.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(player.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					size = playlist.size();
					// isCancelled is checked on every row so onStop can end the scan early.
					for (currentIndex = 0; currentIndex < size && !isCancelled(); ++currentIndex) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem == null) continue;
						String url = audioItem.uri;
						isCurrentItem = audioItem.isSameAs(currentItem);
						if (owner.audioCacheService.isTracked(url)) {
							CacheItem item = owner.audioCacheService.getCacheItem(url);
							boolean fileExists = false;
							// A pinned record stays pinned only when caching is allowed and its
							// file exists; a missing file name or missing file unpins it.
							if (item.pinned) {
								if (keepCache) {
									if (owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										file = new File(owner.audioCacheService.getCachePath(item.fileName));
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										owner.audioCacheService.setPinned(url, false);
										touched = true;
									}
								} else {
									owner.audioCacheService.setPinned(url, false);
									touched = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record whose file exists becomes pinned while
								// caching is allowed; otherwise it is reset to NONE.
								if (keepCache) {
									if (owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										file = new File(owner.audioCacheService.getCachePath(item.fileName));
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (fileExists) {
										owner.audioCacheService.setPinned(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								touched = true;
							}
							// Queued downloads start only for downloadable, non-live items, and a
							// PLAYING or STREAMING mark on any row the player is not on is reset
							// to STOPPED.
							CacheItem.CacheState state = item.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (!(!audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
									owner.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								// This clears marks left behind when playback moved on or the
								// service was restarted.
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								touched = true;
							}
						}
						// Only the player's current row on this playlist goes past here; it is
						// marked STREAMING or PLAYING while playing and PAUSED while paused, and
						// any other state leaves its mark alone.
						if (!isCurrentPlaylist || !isCurrentItem) continue;
						// Marking the current row always counts as a change, so the list is
						// redrawn.
						if (player.isPlaying()) {
							touched = true;
							if (player.isStreaming()) {
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								continue;
							}
							owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							continue;
						}
						if (!player.isPaused()) continue;
						touched = true;
						owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
					}
				} else {
					// Without a player only the pinned and downloaded checks run, following the
					// same rules as above.
					size = playlist.size();
					for (currentIndex = 0; currentIndex < size && !isCancelled(); ++currentIndex) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem == null) continue;
						String url = audioItem.uri;
						if (!owner.audioCacheService.isTracked(url)) continue;
						CacheItem item = owner.audioCacheService.getCacheItem(url);
						boolean fileExists = false;
						if (item.pinned) {
							if (keepCache) {
								if (owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
									file = new File(owner.audioCacheService.getCachePath(item.fileName));
									if (file.exists()) {
										fileExists = true;
									}
								}
								if (fileExists) continue;
								owner.audioCacheService.setPinned(url, false);
								touched = true;
								continue;
							}
							owner.audioCacheService.setPinned(url, false);
							touched = true;
							continue;
						}
						if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
						if (keepCache) {
							if (owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
								file = new File(owner.audioCacheService.getCachePath(item.fileName));
								if (file.exists()) {
									fileExists = true;
								}
							}
							if (fileExists) {
								owner.audioCacheService.setPinned(url, true);
							} else {
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
						} else {
							owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
						}
						touched = true;
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			// The Boolean result carries whether any record changed.
			return new Boolean(touched);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread after the scan; the list is redrawn only when the task was not
		 * cancelled, something changed and the recycler still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean touched = (Boolean)result;
			if (!this.isCancelled() && touched.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
