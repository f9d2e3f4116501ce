/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop,
 * previous and next commands to a bound AudioService, and mirrors that service's state in the
 * control bar. The playlist is built from resource arrays, or, when it is expandable, loaded or
 * expanded by the playlist manager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop saves the playlist and undoes those steps, so bindings and receivers live
 * only between the two calls. Context menu entries lead to sharing, caching, ringtone setting
 * through a chain of permission checks, or a two-stage track info dialog whose fields survive
 * recreation through the saved instance state.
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
import android.content.res.AssetManager;
import android.graphics.Color;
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

import net.mivorio.dev260045.app515450.AudioService.PlaybackState;
import net.mivorio.dev260045.app515450.CacheItem.CacheState;

public class Radio131418 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
	 * and onSaveInstanceState and onCreate carry them across recreation. A null or empty value
	 * hides the matching heading, divider and text view.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog is up. It is set by the context
	 * menu choice and cleared by showTrackInfo, a cancel or onDestroy. It is parcelled on save,
	 * and a restored value makes onCreate load the playlist file with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI for which hasNewHtml returns false, so the metadata request is skipped and only
	 * the plain item info is shown. Declared volatile so a write on any thread is seen by the
	 * main-thread read.
	 */
	volatile String lastBadHtml;

	/**
	 * When set, track 0 plays once both the playlist and the service are present; a specific
	 * autoPlayTrack takes precedence, and every auto-play path clears this flag.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource track types say the playlist must be expanded by the playlist
	 * manager. It decides between loading through that service and building from resources, and
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; refreshProgressPending
	 * remembers a progress request made before that menu item existed, so onCreateOptionsMenu can
	 * show it later. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean refreshProgressPending;
	private StatusTask playlistLoader;

	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;


	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Stays -1 until onCreate reads the label id; share texts use it to fetch the app label when
	 * no track text is available.
	 */
	int themeIndex = -1;

	boolean showingTrackInfo;
	
	/**
	 * Pending permission request kind (RINGTONE, NOTIFICATION or ALARM) and its target track while
	 * a dialog, the settings screen or the system prompt is open. -1 in both means nothing is
	 * pending, and every refusal, cancel and completion resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;

	private PlayerType sourceType = PlayerType.STREAM;

	/**
	 * Created on first use and then reused by showToast.
	 */
	private Toast statusToast = null;

	/**
	 * Clearing bit 29 of opaque white (0xFFFFFFFF) gives 0xDFFFFFFF, white with alpha 0xDF; this
	 * tint applies until applyToolbarTheme reads the toolbar theme.
	 */
	private int colorTint = Color.WHITE & ~0x20000000;
	private int toolbarTint = Color.WHITE & ~0x20000000;


	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback. serviceStarting is set as soon as
	 * bindService is called, so onStart does not bind twice before the callback arrives. onStop
	 * clears both and unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Fixed switches for the entries onCreateItemContextMenu adds and onContextItemSelected
	 * honours. With these values only track info and share are offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();


	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
	 * whichever of onServiceConnected and updateTrackList first finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Takes the service from the binder's serviceRef; the checks that follow still allow
			// for a null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			isProgressSupported();
			syncPlaybackUi();
			
			// A service that is paused on this playlist shows the elapsed time blinking.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Make sure we have a copy of the playlist
				Playlist newPlaylist = audioService.getPlaylist();
				// A non-empty service playlist replaces ours only when it is the same playlist;
				// the adapter then points at the service's object so both share one current index
				// and state. An empty or absent one is replaced by ours, and a different non-empty
				// one is left alone.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// Adopt the service's copy of the same playlist
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// Give the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// If we have an auto-play track, start playing it
				if (autoPlayTrack >= 0) {
					// Auto-play runs here only when the playlist was ready before the service
					// connected; otherwise updateTrackList does it. A specific track takes
					// precedence over the pending first-track play.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start playing the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}

	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// After pointing the cache service at its data files, starts a CacheSyncTask that
			// reconciles cache records with the current playlist; onStop cancels it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio131418_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio131418.this;
			cacheTask.execute();
			isCachingEnabled();
		}

		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
			isCachingEnabled();
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each tick flips the elapsed time view between visible and invisible. startBlinking and
	 * stopBlinking drive the timer, and stopBlinking leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});

	private CacheSyncTask cacheTask;
	private String statusText;
	private int toolbarColor;


	/**
	 * True only when both the service and a playlist exist and the service holds the same
	 * playlist. Most updates from the service are gated on this, so playback of another playlist
	 * leaves this screen alone.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Constant switches kept as methods
	private static boolean isProgressSupported() {
		return true;
	}

	/**
	 * With false here, every setAutoPlay call in this class passes false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	private static boolean isSeekSupported() {
		return false;
	}

	private static boolean isNowPlayingSupported() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Negative positions are ignored; any other position is played through playTrack.
	 */
	@Override
	public void onItemClick(final int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds share text: the title, then whichever of artist, album and year are non-empty in
	 * parentheses, then the URI for remote items. An untitled item falls back to its URI. For
	 * title Song, artist Band, no album and year 1999 the inner text is Song (Band, 1999). The
	 * result is always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their URI appended after a space, so the shared text carries
				// it.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}



    /**
     * Stores the request kind and track first, so the asynchronous paths (rationale dialog, system
     * prompt, onRequestPermissionsResult) can finish the job later. If storage permission is
     * already granted it calls setRingtone at once and clears the pending pair. The kind doubles
     * as the request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int type, int trackIndex) {
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// There is no permission yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user if needed
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The dialog outlives this call, so the request code is read from the
							// field, which still holds the kind here.
							ActivityCompat.requestPermissions(Radio131418.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// Handle the initial request
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We already have permission
			switch (type) {
			// Maps each request kind to its RingtoneManager type; unknown kinds do nothing.
			case RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio131418_activity_title);
    }

    @Override 
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override 
    protected boolean isParentReachable() { 
        return themeChecker.isReachable(this, "material"); 
    } 

    @Override
	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge under the
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
    	Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.action.LOAD", null,
                this, Radio131418_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131418_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Builds an expander-based playlist with the current shuffle mode, repeat off and this class
     * name as its id, and hands it to the manager as its current playlist. It then asks the
     * service to expand it from the track resource arrays and save the result to the same JSON
     * file. The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Radio131418_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio131418/radio_playlist_515450_260045_131418";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio131418_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131418_track_files);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131418_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131418_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131418_track_types);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131418_playlist.json");
		
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}


	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected knows the track,
	 * and its group id names the action. An invalid position gets no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
		    	menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// Ringtones are offered only on devices with a phone radio.
				if (isPhoneAvailable()) {
					menu.add(AUDIO_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(AUDIO_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(AUDIO_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(AUDIO_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Must handle every possibility before giving it
		// to the super method if we do not handle it

		int itemIndex = menuItem.getItemId();
		// Items without a track position belong to other menus.
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		// Ringtone, notification and alarm first need the write-settings grant, then storage
		// permission; both steps end in setRingtone.
		case AUDIO_RINGTONE_GROUP:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE, itemIndex);
				} else {
					requestWriteSettingsPermission(RINGTONE, itemIndex);
				}
			}
			break;

		case AUDIO_NOTIFICATION_GROUP:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION, itemIndex);
				} else {
					requestWriteSettingsPermission(NOTIFICATION, itemIndex);
				}
			}
			break;

		case AUDIO_ALARM_GROUP:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM, itemIndex);
				} else {
					requestWriteSettingsPermission(ALARM, itemIndex);
				}
			}
			break;

		case AUDIO_SHARE_GROUP:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						String shareText = formatNowPlaying(audioItem);
						// Empty text falls back to the app's label.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
						}
						final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						sendIntent = sharingIntent;
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;

		// Builds the play command to run after the download, wrapped in a PendingIntent with a
		// fresh request code so it is not merged with an earlier one. It carries the playlist id,
		// the manager action prefix, the title and a second PendingIntent, under its own request
		// code, that reloads the playlist file.
		case AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					final Playlist thePlaylist = playlist;
					final String title = audioItem.title;
					final Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
					if (thePlaylist != null) {
						intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", thePlaylist.id);
					}
					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio131418_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
					}
					final Intent loadIntent = Radio131418_PlaylistManager.createLoadIntent(this, "Radio131418_playlist.json");
					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					// A null PendingIntent is reported to the user, and the item still counts as
					// handled.
					if (playIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service gets the download directly; otherwise the cache
					// service is started with the same request in intent extras.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, playIntent);
					} else {
						final Intent startIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", playIntent);
						startService(startIntent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case AUDIO_CACHE_DOWNLOAD_GROUP:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						final Intent startIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
						startService(startIntent);
					}
				}
			}
			break;
			
		case AUDIO_CACHE_CANCEL_GROUP:
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case AUDIO_CACHE_PLAY_GROUP:
		case AUDIO_PLAY_TRACK_GROUP:
			playTrack(itemIndex);
			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case AUDIO_PAUSE_GROUP:
			// Pause and stop act only on the track that this playlist is currently playing in the
			// service.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case AUDIO_STOP_GROUP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Stops playback if the item is the service's current track, and resets the item's saved
		// progress to 0 when the cache service is bound. The list is redrawn only if one of those
		// happened.
		case AUDIO_STOP_AND_CLEAR_GROUP:
			if (audioService != null && playlist != null) {
				boolean didClear = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					}
					didClear = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					didClear = true;
				}
				if (didClear) {
					//Notify that the data set has changed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case AUDIO_CACHE_DELETE_GROUP:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						final Intent startIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
						startService(startIntent);
					}
				}
			}
			break;

		// Records the item and opens the progress dialog; onPrepareDialog then starts the matching
		// fetch task.
		case AUDIO_TRACK_INFO_GROUP:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					boolean isStream = audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(TRACK_INFO_ASYNC_DIALOG);
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		// Every handled group returns true, so the menu event stops here.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131418_activity_title);

		// Swaps the radio control layout into the controls stub before the buttons are looked up.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View viewStubView = viewStub.inflate();
			if (viewStubView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Create click listeners for audio controls
		if (playButton == null) {
			// The buttons may be absent from the layout, so each is looked up only if not yet
			// found and null-checked before use.
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up main view for audio activity
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);

		// use a linear layout manager
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

    	// Read once; a value restored earlier would not be overwritten.
    	if (themeIndex == -1) {
    		themeIndex = AppLabels.getLabelId(this);
    	}


		// atRestart marks a restored in-flight track info request. With it, or with the info
		// dialog showing, the playlist file is loaded with a max age of 0 instead of one day.
		boolean atRestart = false;

    	// Restore activity from a previous instance if possible
    	if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				atRestart = true;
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
			refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    	}

		final Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading, no second load starts. Expandability is recomputed
		// only on a fresh start, and the refresh progress shows when the running load is an
		// expansion. The result still arrives through the receiver registered in onStart.
		if (Radio131418_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Determine if playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131418_track_types, R.array.Radio131418_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				} else {
					playlistExpandable = needRefreshAction = false;
				}
			}
			if (Radio131418_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Determine if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131418_track_types, R.array.Radio131418_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, one day; the zero case applies when
				// showingTrackInfo or atRestart is set.
				long maxAge = !showingTrackInfo && !atRestart ? 24*60*60*1000 : 0;
				loadPlaylistFile(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio131418/radio_playlist_515450_260045_131418";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio131418_track_files,
						R.array.Radio131418_track_titles,
						R.array.Radio131418_track_descriptions,
						R.array.Radio131418_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.id = this.getClass().getName();
				playlist = loadedExpander.build();
				updateTrackList();
			}
		}

        // Routes hardware volume keys to the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	// Remember the current display orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }


	/**
	 * currentTint of -1 means read the text colour of the toolbar theme, and any other value is
	 * used as is. Opaque white is also -1 as an int, so a white text colour takes the theme path.
	 * A theme lookup returning 0 leaves colorTint unchanged. SRC_IN keeps each icon's shape and
	 * replaces its colour.
	 */
	private void applyToolbarTheme(int currentTint) {
		if (currentTint == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				currentTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				colorTint = currentTint;
			}
		} else {
			colorTint = currentTint;
		}
		toolbarTint = colorTint;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarTint = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), colorTint);
		}

		ImageView v1 = (ImageView) findViewById(R.id.play);
		if (v1 != null) {
			v1.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView v2 = (ImageView) findViewById(R.id.pause);
		if (v2 != null) {
			v2.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}
		TextView v3 = (TextView) findViewById(R.id.track_title);
		if (v3 != null) {
			v3.setTextColor(colorTint);
		}
		TextView v4 = (TextView) findViewById(R.id.time_current);
		if (v4 != null) {
			v4.setTextColor(colorTint);
		}
		ImageView v5 = (ImageView) findViewById(R.id.stop);
		if (v5 != null) {
			v5.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Creates the two managed dialogs; their content is filled in onPrepareDialog, which runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface,
								final int which) {
							// Dismissing or cancelling clears showingTrackInfo, so the dialog is
							// not refilled after recreation and the next playlist load uses the
							// one-day max age.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
					.create();

		case TRACK_INFO_ASYNC_DIALOG:
			// Create a progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Indeterminate progress shown while a track info task runs; cancelling it stops the
			// task.
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					boolean needRemove = false;
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						needRemove = true;
					}
					if (needRemove) {
						// Forces onPrepareDialog to be called again
						removeDialog(TRACK_INFO_ASYNC_DIALOG);
					}
				}
			});

			return progressDialog;

		default:
			break;
		}

		final Dialog dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, trackInfoShoutcast,
	 * description) shows its heading, divider and text only when the value is non-empty; otherwise
	 * all three are GONE. For the progress dialog it starts the fetch: MetadataTask for live
	 * streams, AssetInfoTask on an opened file descriptor for assets, StreamInfoTask for other
	 * items.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                		text.setText(trackInfoArtist);
                		text.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                		text.setText(trackInfoAlbum);
                		text.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                		text.setText(trackInfoYear);
                		text.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                		text.setText(trackInfoShoutcast);
                		text.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                		text.setText(trackInfoDescription);
                		text.setVisibility(View.VISIBLE);
                		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
                			// Scrolling is posted so it runs after layout, when the scroll range
                			// is known; it restores the offset saved in onSaveInstanceState.
                			scrollView.post(new Runnable() {
                		        public void run() { 
                		            scrollView.scrollTo(0, trackInfoScrollY);
                		        } 
                		    }); 
                		}
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
			}
			break;

		case TRACK_INFO_ASYNC_DIALOG:
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
                if (item.type.isLiveStream()) {
                	// A stream URI equal to lastBadHtml skips the request and shows the plain item
                	// info with TrackInfo2.empty().
                	if (hasNewHtml(item.uri)) {
                		final AudioItem pendingItem = item;
                		pendingTrackInfoItem = pendingItem;
                		MetadataTask.ResultListener infoHandler = new Radio131418MetadataResultListener(this, pendingItem);
                		MetadataTask metadataTask = new MetadataTask(infoHandler);
                		trackInfoTask = metadataTask;
                		metadataTask.execute(pendingItem.uri);
                	} else {
                		showTrackInfo(item, TrackInfo2.empty());
                	}
                } else {
            		final AudioItem pendingItem = item;
            		pendingTrackInfoItem = pendingItem;
            		TrackInfoCallback infoHandler = new Radio131418TrackInfoLoadedCallback(this, pendingItem);
                    if (item.isAsset()) {
                        AssetManager assetManager = getAssets();
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        trackInfoTask = assetTask;
                        try {
    						String sourceURI = item.uri;
    						// Asset paths are relative to the playlist folder when one is set:
    						// folder radio and URI a.mp3 open radio/a.mp3.
    						String contentPath = playlist != null ? playlist.folder : null;
    						if (contentPath != null && !"".equals(contentPath)) {
    							sourceURI = contentPath + "/" + sourceURI;
                            }
                            AssetFileDescriptor afd = assetManager.openFd(sourceURI);
                            assetTask.execute(afd);
    					} catch (IOException e) {
    						// When the asset cannot be opened, the pending state is cleared and a
    						// fallback runnable is posted for the same item.
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;
    						if (handler != null) {
    							handler.post(new TrackInfoFallbackRunnable(this, pendingItem));
    						}
    					}
                    } else {
                        // Other items are read through their URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
			} else {
				// A dialog restored with no pending item is removed, with a toast, on the next
				// main-loop turn instead of inside onPrepareDialog.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
    		break;

    	default:
    		break;
		}
	}

	/**
	 * Returns true for a non-null URI that differs from lastBadHtml; a null URI always gives
	 * false.
	 */
	private boolean hasNewHtml(String sourceURI) {
		boolean isOkay = false;
		if (sourceURI != null) {
			if (!sourceURI.equals(lastBadHtml)) {
				isOkay = true;
			}
		}
		return isOkay;
	}

	/**
	 * Clears the task state at once, then on the next main-loop turn closes the progress dialog,
	 * fills the info fields and opens the info dialog. Null or TrackInfo2.empty() (compared by
	 * identity) gives only the item title and an empty trackInfoShoutcast. Otherwise
	 * trackInfoShoutcast gets five lines: status, listeners, peak, max and bitrate. Artist, album
	 * and year are always cleared.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 metaInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_ASYNC_DIALOG);
					if (metaInfo == null || metaInfo == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String title = item.title;
						if (metaInfo.getSongTitle().length() > 0) {
							// Two line separators leave a blank line: station Radio and song Tune
							// become Radio, a blank line, then Tune. An empty song title leaves
							// the title unchanged.
							title += System.getProperty("line.separator")
									+ System.getProperty("line.separator")
									+ metaInfo.getSongTitle();
						}
						trackInfoTitle = title;
						// status 0 shows offline; any other value shows online.
						String trackInfo = getString(metaInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfo += System.getProperty("line.separator") + getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners);
						trackInfo += System.getProperty("line.separator") + getString(R.string.metadata_peak_listeners, metaInfo.peakListeners);
						trackInfo += System.getProperty("line.separator") + getString(R.string.metadata_max_listeners, metaInfo.maxListeners);
						trackInfo += System.getProperty("line.separator") + getString(R.string.metadata_bitrate, metaInfo.bitrate);
						trackInfoShoutcast = trackInfo;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
            });
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause only when isPlaying is true and this
	 * playlist is the service's, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the correct play or pause button
		boolean showPlayButton = !(isPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Remembers the request, then asks the user to open the system write-settings screen for this
	 * package. Request code 50 brings the return to onActivityResult, which continues to the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;
		// Ask the user to allow changing system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
					startActivityForResult(i, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestType = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    /**
     * The result code is not read; the grant is re-checked with canWriteSettings. A pending
     * request then proceeds to the storage check, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        case 50: {
        	if (canWriteSettings()) {
        		if (permissionRequestType != -1 && permissionTrackIndex != -1) {
        			requestStoragePermission(permissionRequestType, permissionTrackIndex);
        		}
        	} else {
            	permissionRequestType = -1;
            	permissionTrackIndex = -1;
            }
            break;
        }
    	default:
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows share as an action at all times. The refresh item is kept only when the playlist can
	 * be expanded, and is stored so showRefreshProgress can expand its action view. A progress
	 * request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
    protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
    	super.onDestroy();
	}

	/**
	 * Handled items set didHandle, and anything else goes to the superclass. The only message set
	 * here is for goto_current_track, shown as a long toast.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		String message = null;
		int toastLength = Toast.LENGTH_SHORT;
		boolean didHandle = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
        		// Uses the service's now-playing text, skipping the no_track placeholder and
        		// adding a remote item's URI. Without a service track it formats the playlist's
        		// current item, and empty text falls back to the app label.
        		String shareText = "";
        		if (audioService != null && audioService.hasTrack()) {
        			String trackTitle = audioService.getNowPlayingText();
        			if (trackTitle != null && trackTitle.length() > 0
        					&& !trackTitle.equals(getString(R.string.no_track))) {
        				shareText = getString(R.string.listening_to, trackTitle);
        			}
					AudioItem audioItem = audioService.getCurrentItem();
        			if (audioItem != null && audioItem.isRemote()) {
        				if (shareText.length() > 0) {
        					shareText += " ";
        				}
        				shareText += audioItem.uri;
        			}
        		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			shareText = formatNowPlaying(audioItem);
        		}
        		if (shareText.length() == 0) {
        			shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
        		}
    			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    			sharingIntent.setType("text/plain");
    			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    			startActivity(sharingIntent);
    			didHandle = true;
                break;
            }
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
	            	repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	    			setRepeatMode(repeatMode, null);
	    			didHandle = true;
            	}
            	break;
            }
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
	            	repeatMode = Playlist.RepeatMode.ONE_TRACK;
	    			setRepeatMode(repeatMode, null);
	    			didHandle = true;
            	}
            	break;
            }
            case R.id.repeat_mode_off: {
            	if (playlist != null) {
	            	repeatMode = Playlist.RepeatMode.OFF;
	            	setRepeatMode(repeatMode, null);
	    			didHandle = true;
            	}
    			break;
			}
            case R.id.shuffle_mode_on: {
            	shuffleMode = Playlist.ShuffleMode.SHUFFLE; 
    			setPlaylistMode(shuffleMode, null);
            	break;
            }
            case R.id.shuffle_mode_off: {
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 
    			setPlaylistMode(shuffleMode, null);
            	break;
            }
            case R.id.refresh: {
        		// Saves the scroll position and playback state before the playlist is replaced.
        		savePlaybackState();
        		expandPlaylist();
        		buildEventName();
        		getActivityTitleForAnalytics();
	            didHandle = true;
	    		break;
			}
	        case R.id.stop: {
	        	// Stop goes to the service as a start command, whichever playlist it holds.
	        	if (audioService != null) {
	            	AudioService audioService = this.audioService;
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
	            didHandle = true;
				break;
			}
            case R.id.goto_current_track: {
                message = getString(R.string.no_current_track);
                toastLength = Toast.LENGTH_LONG;
                didHandle = true;
                break;
            }
        }
        if (!didHandle) {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	}
        	return false;
        }
        if (message != null) {
        	Toast.makeText(this, message, toastLength).show();
        }
        return true;
    }


	/**
	 * Saves the scroll row and playback state each time the screen loses the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();

		retainingInstance = false;
	}


	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in this activity's private preferences. No fully visible row (-1) is stored as 0.
	 * updateTrackList reads listIndex back to restore the scroll. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstInView = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstInView == -1) {
				firstInView = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstInView);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the RINGTONE, NOTIFICATION and ALARM kinds; a first grant result of
	 * GRANTED runs setRingtone for the remembered track. An empty result array does nothing, and
	 * the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On return from a stop, an expandable playlist is refreshed: status EXPANDED reruns the
	 * expansion, SAVED reloads the file with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio131418_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 24*60*60*1000;
				loadPlaylistFile(maxAge);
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
	 * Play hands this playlist to the service first, so the service plays this list from its
	 * current index, or from 0 without a playlist. Pause and stop go to the service whichever
	 * playlist it holds.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
	        case R.id.play:
	        	if (audioService != null) {
	        		AudioService audioService = this.audioService;
		        	
		        	audioService.setPlaylist(playlist);
					audioService.playerType = 3;
	
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                if (playlist != null) {
	                	intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", playlist.getCurrentIndex());
	                } else {
	                	intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", 0);
	                }
	                intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
	                startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
	        	}
	        	break;
            case R.id.pause:
	        	if (audioService != null) {
	        		AudioService audioService = this.audioService;
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
				break;
	        case R.id.stop:
	        	if (audioService != null) {
	            	AudioService audioService = this.audioService;
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
				break;
			case R.id.prev:
	        	// When this playlist is the one playing, the service moves the track; otherwise
	        	// only the local current index moves and the list is redrawn.
	        	if (isPlaylistPlaying()) {
	                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(intent);
	        	} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
	        	if (isPlaylistPlaying()) {
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	        	} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle:
            	Playlist.ShuffleMode mode = getPlaylistMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                	mode = Playlist.ShuffleMode.SHUFFLE;
                	message = getString(R.string.audio_shuffle_is_on);
                } else {
                	mode = Playlist.ShuffleMode.SEQUENTIAL;
                	message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(mode, message);
				break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or mode counts as OFF, so
            // the first tap gives ONE_TRACK.
            case R.id.indicator_repeat:
    			// Advance to next repeat mode
    			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			String toastMessage = null;
    			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
    			}
    			setRepeatMode(repeatMode, toastMessage);
            	break;
			}
			
		}
	}


	/**
	 * Reconciles the cache service's records with the playlist off the main thread, reading the
	 * activity's fields through activity. A pinned entry is unpinned unless caching is allowed and
	 * its file exists. A DOWNLOADED entry is pinned if its file exists and otherwise reset to
	 * NONE. With a player present it also resumes QUEUED downloads and corrects PLAYING and
	 * STREAMING marks.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Radio131418 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist thePlaylist = activity.playlist;
			boolean changed = false;
			if (thePlaylist != null && activity.audioCacheService != null) {
				boolean hasFiles = NetworkState.isCacheAllowed();
				boolean resumeQueued = NetworkState.isDownloadAllowed();
				AudioService player = activity.audioService;
				// When another playlist is playing, playingItem is AudioItem.empty() and
				// isPlaylistPlaying is false, so no item here gets a live status and every PLAYING
				// or STREAMING mark becomes STOPPED.
				boolean streamServiceRunning = player != null;
				if (streamServiceRunning) {
					boolean isPlaylistPlaying = thePlaylist.isSamePlaylist(player.getPlaylist());
					AudioItem playingItem = null;
					if (isPlaylistPlaying) {
						playingItem = player.getCurrentItem();
					} else {
						playingItem = AudioItem.empty(); 
					}
					int itemCount = thePlaylist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Checked on each pass, so the cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = thePlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String filename = audioItem.uri;
						final boolean isPlaying = audioItem.isSameAs(playingItem);
						if (activity.audioCacheService.isTracked(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.pinned) {
								boolean useFile = false;
								if (hasFiles) {
									if (activity.audioCacheService != null) {
										String destinationName = cacheItem.fileName;
										if (destinationName != null && destinationName.length() > 0) {
											String path = activity.audioCacheService.getCachePath(destinationName);
											if (new File(path).exists()) {
												useFile = true;
											}
										}
									}
								}
								if (!useFile) {
									activity.audioCacheService.setPinned(filename, false);
									changed = true;
								}
							} 
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean useFile = false;
								if (hasFiles) {
									if (activity.audioCacheService != null) {
										String destinationName = cacheItem.fileName;
										if (destinationName != null && destinationName.length() > 0) {
											String path = activity.audioCacheService.getCachePath(destinationName);
											if (new File(path).exists()) {
												useFile = true;
											}
										}
									}
								}
								if (!useFile) {
									activity.audioCacheService.setStatus(filename, CacheState.NONE);
								} else {
									activity.audioCacheService.setPinned(filename, true);
								}
								changed = true;
							}
							CacheState cacheStatus = cacheItem.state;
							if (resumeQueued && cacheStatus == CacheState.QUEUED) {
								// Resume queued downloads
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if (cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING) {
								// A PLAYING or STREAMING mark survives only on the item the
								// service is playing from this playlist.
								if (!isPlaying || !isPlaylistPlaying) {
									activity.audioCacheService.setStatus(filename, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's status follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other player state the item is
						// skipped and left as it is.
						if (isPlaying) {
							if (isPlaylistPlaying) {
								CacheState cacheStatus = CacheState.STOPPED;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cacheStatus = CacheState.STREAMING;
									} else {
										cacheStatus = CacheState.PLAYING;
									}
								} else if (player.isPaused()) {
									cacheStatus = CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setStatus(filename, cacheStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the pin and file checks run.
					int itemCount = thePlaylist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = thePlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String filename = audioItem.uri;
						if (activity.audioCacheService.isTracked(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.pinned) {
								boolean useFile = false;
								if (hasFiles) {
									if (activity.audioCacheService != null) {
										String destinationName = cacheItem.fileName;
										if (destinationName != null && destinationName.length() > 0) {
											String path = activity.audioCacheService.getCachePath(destinationName);
											if (new File(path).exists()) {
												useFile = true;
											}
										}
									}
								}
								if (!useFile) {
									activity.audioCacheService.setPinned(filename, false);
									changed = true;
								}
							} 
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean useFile = false;
								if (hasFiles) {
									if (activity.audioCacheService != null) {
										String destinationName = cacheItem.fileName;
										if (destinationName != null && destinationName.length() > 0) {
											String path = activity.audioCacheService.getCachePath(destinationName);
											if (new File(path).exists()) {
												useFile = true;
											}
										}
									}
								}
								if (!useFile) {
									activity.audioCacheService.setStatus(filename, CacheState.NONE);
								} else {
									activity.audioCacheService.setPinned(filename, true);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// changed is boxed so onPostExecute can unwrap it; any DOWNLOADED entry always counts
			// as a change.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			// Cancellation is checked again because it may arrive after doInBackground has
			// finished; only a real change redraws the list.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

	/**
	 * Publishes the activity's playlist as the manager's current playlist, then asks the manager
	 * service to write it to the JSON file.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.action.SAVE", null,
                this, Radio131418_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio131418_playlist.json");
		Radio131418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the info dialog fields and the refresh flags under the keys onCreate reads. The
	 * dialog's scroll offset is read from its ScrollView only while the dialog shows; otherwise
	 * the key is absent and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds the player and cache services and registers the
	 * three local receivers, each only if not already done; onStop reverses each step.
	 * syncPlaybackUi acts here only if the service is already connected; otherwise
	 * onServiceConnected does the sync.
	 */
	@Override 
	protected void onStart() { 
		super.onStart(); 
		
		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			final Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return, so a failed bind is retried on the next start
			// and onStop does not unbind it.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		syncPlaybackUi();
	} 
	
	/**
	 * Acts only when this playlist is the one the service holds. It sets the title only while
	 * trackTitleView is null (playTrack and onStop null it to force a refresh), shows 0:00 for a
	 * position of -1, starts the one-second progress updater while playing, and sets the play and
	 * pause buttons.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				// Set the current track and progress
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing first keeps repeated syncs from stacking several updaters.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	// Adopts the loaded playlist for the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both receiver paths set the field playlist to newPlaylist before calling here,
				// so a service playlist matching it only receives the playback state. A service
				// playlist that is not the same list makes this return without calling
				// setPlaylist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at its current item.
					// Otherwise that item is looked up in the new list, first as an item and then
					// by URI, and a resulting -1 is rejected by isValidIndex.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and stops the blink and progress callbacks.
	 */
	@Override 
	protected void onStop() { 
		super.onStop(); 

		if (playlistExpandable && !Radio131418_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// serviceStarting is checked too, because a bind that was requested but has not connected
		// yet still needs unbinding.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so the next syncPlaybackUi looks the views up again and sets the title.
		trackTitleView = null;
		progressSeekBar = null;
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		hideRefreshProgress();

	} 

	/**
	 * -1 means no swatch: the controls keep their background, but the text colour is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}

	}

	private void setTrackTitle(String trackTitle) {
		// statusText mirrors the shown title so it can be saved and restored in onCreate.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// The timer is stopped only when the time view exists, and the view is left visible
		// whatever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looked up if needed, and the time text.
	 */
	private void resetProgress() {
		if (progressSeekBar == null) {
			progressSeekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		if (progressSeekBar != null) {
			progressSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}



    /**
     * Sets the local current index, then gives the service this playlist and asks it to play that
     * index. The item comes from the adapter, so nothing is sent before updateTrackList has
     * created one. A service object that is no longer bound is rebound with the play intent;
     * otherwise the UI syncs at once.
     */
    private void playTrack(final int itemIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
			
		AudioItem playItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(itemIndex);
		}

		if (playItem != null && audioService != null) {
			AudioService audioService = this.audioService;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as available; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephony = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return true;
		}
		int phoneType = telephony.getPhoneType();
		// Return true if phone type is not none
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Updates the control bar from the service's local broadcasts and ignores all of them while
	 * another playlist is playing. STATE_CHANGED also redraws the list, POSITION_CHANGED moves the
	 * time and seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
				final String stateParam = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be a PlaybackState name; any other string
				// throws IllegalArgumentException, and null throws NullPointerException.
				final PlaybackState playerState = PlaybackState.valueOf(stateParam);

				switch (playerState) {
				// Paused shows the play button and blinks the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				// Playing resyncs the title, time and progress updater, shows pause and stops
				// blinking.
				case Playing:
					isSeekSupported();
					isProgressSupported();
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Preparing shows the service's new title, shows pause, and resets the progress to
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopped clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
        			adapter.notifyDataSetChanged();
                }
			} else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar, only the time text changes.
				if (progressSeekBar != null) {
					final int value = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(value);

					setCurrentTimeText(TimeFormatter.format(value));
				} else {
					isProgressSupported();
					final int value = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(value));
				}
			} else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingSupported();
				String text = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty one is blanked while the service is
				// stopped, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (message != null) {
					setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist with the default repeat mode and the current shuffle mode, sync it into the service
	 * and redraw the list; LOADED also saves the list back and refreshes the controls. NOT_LOADED
	 * starts an expansion, and EXPANDED or an ERROR_EXPANDING status hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service follows the new list if it had
				// none or held the old one.
				boolean servicePlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// getPlaylistMode still reads the old playlist at this point, so its shuffle mode
				// carries over to the new one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio131418_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekSupported();
					isProgressSupported();
					syncPlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
					isCachingEnabled();
				}
			} else if ("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio131418_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app515450.Radio131418.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Permission request kinds, also used as request codes for requestPermissions.
	 */
	public static final int RINGTONE = 1;
	public static final int NOTIFICATION = 2;
	public static final int ALARM = 3;
	
	/**
	 * Bundle keys for the refresh flags, shared by onSaveInstanceState and onCreate.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio for the ringtone type. Each failure shows a toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
	    final String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
		    	if (playlist.isValidIndex(trackIndex)) {
		    		item = playlist.getItem(trackIndex);
		    	}
			} else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	return;
			}
	    	if (item != null) {
		    	if (item.type.isLiveStream()) {
		    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
		    				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
		    	}
	    	} else {
		    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
	    	}
			if (!isPhoneAvailable()) {
				if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
	    	Intent intent = new Intent(this, SetRingtoneService.class);
	    	intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", item);
	    	intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    	intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    	startService(intent);
	    } else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other throws
	 * IllegalArgumentException, including when called for the toasts in setRingtone.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int soundTypeResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeResId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeResId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(soundTypeResId);
	}

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String buildEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

	private void showRefreshProgress() {
		boolean needsRefresh = true;
		// Without the menu item, the request is kept in refreshProgressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsRefresh = false;
		}
		refreshProgressPending = needsRefresh;
	}

	/**
	 * Collapses the action view if it exists and drops any pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

    /**
     * Context menu group ids that onContextItemSelected switches on; each item's id carries the
     * track position.
     */
    public static final int AUDIO_RINGTONE_GROUP = 1;
    public static final int AUDIO_NOTIFICATION_GROUP = 2;
    public static final int AUDIO_ALARM_GROUP = 3;
    public static final int AUDIO_SHARE_GROUP = 4;
    public static final int AUDIO_TRACK_INFO_GROUP = 6;
    public static final int AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    public static final int AUDIO_CACHE_DOWNLOAD_GROUP = 12;
    public static final int AUDIO_CACHE_CANCEL_GROUP = 13;
    public static final int AUDIO_CACHE_PLAY_GROUP = 14;
    public static final int AUDIO_PLAY_TRACK_GROUP = 15;
    public static final int AUDIO_PAUSE_GROUP = 16;
    public static final int AUDIO_STOP_GROUP = 17;
    public static final int AUDIO_STOP_AND_CLEAR_GROUP = 18;
    public static final int AUDIO_CACHE_DELETE_GROUP = 19;
    
    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_ASYNC_DIALOG = 3;

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll row and consumes any auto-play request.
	 */
	private void updateTrackList() {
    	if (recyclerView == null) {
    		return;
    	}

        // specify a PlaylistAdapter
		if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131418));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int firstInView = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstInView);
			}
		}

		// Set up initial playback state, the first time around
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, since || binds looser than &&. A service paused on this playlist stays
			// paused, and the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Named preferences file for the repeat and shuffle choices, separate from the activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences audioPreferences = getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", Context.MODE_PRIVATE);
		return audioPreferences;
	}


	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the message only if it is non-empty; the options menu passes null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses a single Toast, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		final int duration = Toast.LENGTH_SHORT;
		if (statusToast == null) {
			statusToast = Toast.makeText(this, "", duration);
		}
		if (statusToast != null) {
			statusToast.setText(message);
			statusToast.show();
		}
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode defaultPlaylistMode = null;
		if (defaultPlaylistMode == null) {
				if (playlist != null) {
					defaultPlaylistMode = playlist.shuffleMode;
				} else if (audioService != null) {
					defaultPlaylistMode = audioService.getShuffleMode();
				} else {
					defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
		}
		return defaultPlaylistMode;
	}

	/**
	 * Sets the shuffle mode on both the activity's and the service's playlist, which may be the
	 * same object, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Refreshes the elapsed time every 1000 ms while the service plays, and stops rescheduling
	 * itself once it does not. With a seek bar present it also moves the bar, and a position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						progressSeekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						progressSeekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isProgressSupported();
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Settings.System.canWrite exists from API 23, so only those devices make the call.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// Target platform version is before Android M,
			// which means permission has already been granted
			return true;
		}
	}
}
