/*
 * Shows a playlist of radio and audio tracks in a RecyclerView with play, pause and stop controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or, when those
 * arrays are expandable, loaded, expanded and saved as a JSON file by Radio227547_PlaylistManager,
 * which hands the result back through a static field and a local broadcast. Services are bound and
 * three local receivers registered in onStart, and all of them are released in onStop, so
 * service-dependent work must tolerate audioService and audioCacheService being null. Broadcasts
 * from the audio service and a one-second progressRunnable keep the title, time, seek bar and
 * buttons current. Row context menus lead to a track info flow (progress dialog 3, then info
 * dialog 2), ringtone setting behind a settings-then-storage permission chain, sharing and
 * download actions.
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

public class Radio227547 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean initialized = true;
	/**
	 * Created in onCreate; the layout manager's first fully visible position is stored as
	 * "listIndex" by savePreferences and scrolled back to by updateList.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist on screen. It stays null until it is built from resources or delivered by the
	 * playlist manager, and may be swapped for the service's own instance when both describe the
	 * same playlist, so every use checks it for null.
	 */
	private Playlist currentPlaylist;
    /**
     * Computed from the track type and file arrays; when true the playlist comes through the
     * manager service, is saved in onStop and reloaded in onRestart, and the refresh menu item is
     * kept.
     */
    private boolean playlistExpandable;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
	 * onServiceDisconnected, which only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService so onStart does not bind a second time while a
	 * connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart and again when the connection arrives,
	 * so onStart binds the cache service at most once per start.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started once the cache service connects and cancelled in onStop so it does not run against
	 * an unbound service.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
    private int toolbarColor;
    private int textColor = -536870913;
    private int themeColor = -536870913;

	/**
	 * -1 means the label has not been looked up yet; onCreate fills it, and the share actions use
	 * it for the fallback text.
	 */
	int appLabelCode = -1;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track placeholder when playback stops.
     */
    private String statusText;
    /**
     * Keeps the refresh menu item; it follows playlistExpandable and is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Records a request to start the refresh spinner made before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressPending;
	/**
	 * Null until the options menu is created, and also null when the refresh item was removed from
	 * the menu.
	 */
	private MenuItem refreshItem;

	private PlayerType streamMode = PlayerType.STREAM;
	private StatusTask serviceTracker;
	/**
	 * Reused by showToast so a quick series of mode changes replaces the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Flipped by blinkRunner on each tick so the time text blinks while playback is paused.
	 */
	private boolean timeVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Raised when the activity is about to be recreated for a configuration change and lowered
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; dialog
	 * changes from task callbacks go through it.
	 */
	private final Handler handler = new Handler();

	// Track info dialog state
	int scrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means dialog 3 is pending. It is parcelled
	 * into the saved state so onCreate can see that a fetch was under way.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task; kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile so a write from another thread is seen here; hasNewHtml skips the metadata
	 * fetch for a uri equal to this value.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is up; both of its dismiss paths lower it, and onCreate uses it to tell
	 * whether track info was being shown.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
	 * (A, 1999)", with the uri appended when isRemote() is true. Without a title only the
	 * uri is used. The result always goes through R.string.listening_to, even when item is null.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			// title
			String title;
			title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				// album, artist, year
				String album;
				String artist;
				String year;
				album = item.album;
				artist = item.artist;
				year = item.year;
				// A field counts as present only when it is non-null and non-empty, so an empty
				// album behaves like a missing one.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The present fields are joined in the order album, artist, year with ", " between
				// them; for example artist "B" and year "1999" alone give " (B, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// uri
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			// uri
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The format is applied even to an empty text, so callers' length checks see the formatted
		// string rather than the raw description.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * All three start false: the context menu adds no ringtone, notification or alarm entries, and
	 * the matching context actions do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the share entry in row context menus; shareVisible decides whether the
     * options menu keeps its share item.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio227547_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean retVal = false;
		return retVal;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		boolean retVal = false;
		retVal = false;
		return retVal;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent under the "material" key can be reached from
		// here.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean retVal = true;
		retVal = true;
		return retVal;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds; 86400000 ms is 24 hours. The outcome arrives as PLAYLIST_LOADED, handled by
	 * taking the manager's playlist, or PLAYLIST_NOT_LOADED, handled by expanding the playlist
	 * afresh.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.LOAD", null, this, Radio227547_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227547_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a seed playlist with the current shuffle mode, repeat off and this class name as id,
     * puts it in the manager's static slot, then asks the manager to expand it from the four
     * resource arrays and save the result. The spinner started here is stopped by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio227547_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio227547/radio_playlist_515450_260045_227547";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the class name as id, the same id given to the playlist built directly in onCreate.
        expander.id = Radio227547.this.getClass().getName();
        Playlist playlist = expander.build();
        Radio227547_PlaylistManager.setCurrentPlaylist(playlist);
        
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILES_RES_ID", R.array.Radio227547_track_files);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio227547_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio227547_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio227547_track_types);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227547_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, so a later load can
        // find it.
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
	 * branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet = "net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean error = "net.mivorio.dev260045.app515450.SetRingtoneService.ERROR".equals(action);

			// Ringtone set
			if (ringtoneSet) {
			}
			// Error
			else if (error) {
			}
		}
	}

    /**
     * Lower-cases the type name, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed to the service before the play intent so the track
					// index in the intent refers to this playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					
					// Play this track now.
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio227547.this, audioService.getClass());
					// With no playlist the index defaults to 0.
					int trackIndex = 0;
					if (currentPlaylist != null) {
						trackIndex = currentPlaylist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					// Send tracking info
					String eventName = getEventName();
					String title = getActivityTitleForAnalytics();
					
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio227547.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio227547.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local selection moves and the list is redrawn so the highlight follows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Radio227547.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(Radio227547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist,
				// otherwise the local playlist advances with MANUAL mode.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio227547.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(Radio227547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL, and the toast text reports the new state.
                if (Radio227547.this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Radio227547.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    Radio227547.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode is taken as OFF, so a tap sets ONE_TRACK on the service and in the
                // preferences.
                switch (currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        Radio227547.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        Radio227547.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        Radio227547.this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
		}
	}

	// region onContextItemSelected() 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-menu items are added with the track position as the item id and the action as
		// the group id (see onCreateItemContextMenu).
		int savedItemId = item.getItemId();
		// An id of -1 carries no track position and is passed to the base class.
		if ( savedItemId != -1 ) {
			int groupId = item.getGroupId();
			boolean sendTracking = false;
			switch (groupId) {
				// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
				// starts the fetch for gettingTrackInfo.
				case 6: { // Track info
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(savedItemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1: { // Set ringtone
					// With WRITE_SETTINGS already granted the flow goes straight to the
					// storage-permission step; otherwise the system settings screen opens first
					// and onActivityResult resumes with the saved request code and position.
					if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, savedItemId);
                        }
                        else {
                            requestWriteSettingsWithPermission(1, savedItemId);
                        }
                    }
					break;
				}
				case 2: { // Set notification sound
					if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, savedItemId);
                        }
                        else {
                            requestWriteSettingsWithPermission(2, savedItemId);
                        }
					}
					break;
				}
				case 3: { // Set alarm sound
					if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, savedItemId);
                        }
                        else {
                            requestWriteSettingsWithPermission(3, savedItemId);
                        }
                    }
					break;
				}
				case 4: { // Share
					if (shareAllowed) {
						Intent intent = null;
						// Make sure we have a playlist.
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(savedItemId);
							if (audioItem != null) {
								// Share this item.
								String text = describeNowPlaying(audioItem);
								
								// Falls back to the app's label when the description comes back
								// empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelCode));
								}

								// Send an intent with this text
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Builds a PLAY intent carrying the track index, player type, playlist id, manager
				// action prefix and optional title, plus a nested PendingIntent that reloads the
				// playlist JSON. It is wrapped in a PendingIntent for the cache service to fire
				// once the download completes.
				case 11: { // Download and play
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(savedItemId);
						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
							// Each PendingIntent here gets its own request code from IdGenerator
							// so the two do not match each other or an earlier pair.
							int requestCode = IdGenerator.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							// Create the pending intent to play this item once it is downloaded
							Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.PLAY", null, Radio227547.this, AudioService.class);
							intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", savedItemId);
							intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_MANAGER_PREFIX", Radio227547_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("net.mivorio.dev260045.app515450.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Radio227547_PlaylistManager.createLoadIntent(this, "Radio227547_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent == null) {
								Toast.makeText(Radio227547.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							else {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same uri and autoplay PendingIntent starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								sendTracking = true;
							}
						}
					}
					break;
				}
				// Downloads without playing; live streams and local items are skipped, as above.
				case 12: { // Download
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(savedItemId);
						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app515450.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound service; without it nothing happens.
				case 13: { // Cancel download
					if (currentPlaylist != null && audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(savedItemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Both groups play the track at the selected position and mark the action for
				// tracking.
				case 14:
				case 15: { // Play
					playTrack(savedItemId);
					sendTracking = true;
					break;
				}
				// Pauses only when the service plays this playlist and the row is its current
				// track; autoplay is switched off first.
				case 16: { // Pause
					if (audioService != null && currentPlaylist != null) {
						boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if (playingCurrent && currentPlaylist.isCurrentIndex(savedItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Radio227547.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: { // Stop
					if (audioService != null && currentPlaylist != null) {
						boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if (playingCurrent && currentPlaylist.isCurrentIndex(savedItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Radio227547.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// If the row is the track in play, playback stops before its stored progress is
				// set to 0; otherwise only the stored progress is reset. The list is redrawn only
				// when something changed.
				case 18: { // Reset progress
					if (audioService != null && currentPlaylist != null) {
						boolean changed = false;
						boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if (playingCurrent && currentPlaylist.isCurrentIndex(savedItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(currentPlaylist.getUri(savedItemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(savedItemId), 0);
							changed = true;
						}
						if (changed) {
	                        RecyclerView.Adapter adapter = recycler.getAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
						}
					}
					break;
				}
				// Deletes the cached file for the row, through the bound service or a DELETE
				// intent when unbound.
				case 19: { // Delete
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(savedItemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
		                        audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev260045.app515450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app515450.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the base class, which decides whether the item is consumed.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (sendTracking) {
				// Send tracking info
				String eventName = getEventName();
				String title = getActivityTitleForAnalytics();
			}
			// Every handled group reports the item as consumed, even when its checks made it do
			// nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	// endregion onContextItemSelected() 
	private void playTrack(int index) {
		// Set the playlist position.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
        item = (AudioItem) adapter.getItem(index);
        }

		if (item != null) {

			// Start the play service.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				// Autoplay is switched off before the play intent is sent.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio227547.this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app515450.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached view makes refreshPlaybackUi rewrite the title from the
				// service, since it only sets the title when this view is null.
				trackTitleView = null;

				// If the service is not bound yet, binding now lets onServiceConnected refresh the
				// controls; when bound, they are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsWithPermission. If
        // the permission is now granted and a request is pending, the storage step continues with
        // the saved request code and item position; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	// region onBackPressed() 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	// endregion onBackPressed() 


	// region onCreate() 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio227547_activity_title);

        // Fills the controls stub with the radio controls layout; NO_ID keeps the inflated view's
        // own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up again wherever a field is still null.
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

        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The label id is looked up only once per instance.
        if (appLabelCode == -1) {
            appLabelCode = AppLabels.getLabelId(this);
        }

        // Restore the saved state; restoringTrackInfo tells if track info was being shown or fetched
        boolean restoringTrackInfo;
        // Restores the track info dialog state, title text and menu flags saved by
        // onSaveInstanceState; restoringTrackInfo becomes true if the dialog was shown or a fetch
        // item was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An optional track to play once the service and playlist are ready; -1 means none.
            // onServiceConnected or updateList consumes it and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file (24-hour
        // maximum age, or 0 when track info is being restored), and any other playlist is built
        // from the resource arrays and shown at once.
        if (!Radio227547_PlaylistManager.isLoading(this)) {
            
            playlistExpandable = Playlist.isExpandable(Radio227547.this, R.array.Radio227547_track_types, R.array.Radio227547_track_files);
            if (playlistExpandable) {
                this.needsRefresh = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio227547/radio_playlist_515450_260045_227547";
				Playlist.PlaylistExpander expander2 = expander.fromResources(
					this,
					R.array.Radio227547_track_files,
					R.array.Radio227547_track_titles,
					R.array.Radio227547_track_descriptions,
					R.array.Radio227547_track_types
				);
				expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = Radio227547.this.getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                // Same id as the expanded playlist, so both paths give the playlist the same
                // identity.
                expander2.id = Radio227547.this.getClass().getName();
                currentPlaylist = expander2.build();
                updateList();
            }
        }
        else {
            // The manager is already working, so its result will arrive through the receiver
            // registered in onStart; on a fresh start the flags are recomputed, and the spinner
            // shows if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio227547_track_types, R.array.Radio227547_track_files);
                this.needsRefresh = playlistExpandable;
            }
            if (Radio227547_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	 	AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
	}
	// endregion onCreate() 

	// region onCreateDialog() 
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Both the OK button and cancelling lower showingTrackInfo so the dialog is not
			// restored after recreation.
			case 2: { // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                 Dialog dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
						)
						.create();
				return dlg;
			}
			// Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
			// builds it again and onPrepareDialog starts a new fetch.
			case 3: { // Getting track info
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					}
				);
				return dlg;
			}
		}
		dialog = super.onCreateDialog(id);
		return dialog;
	}
	// endregion onCreateDialog() 


	// region onCreateOptionsMenu() 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean retVal = false;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed when share is not
        // visible.
        if (shareVisible) {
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

        // The refresh item is kept only while a refresh is possible; a spinner request made before
        // the menu existed starts now.
        if (needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		retVal = super.onCreateOptionsMenu(menuInflater, menu, false);

		return retVal;
	}
	// endregion onCreateOptionsMenu() 

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	 	AdHelper.loadContentAd(this, contentAdLayout);
	}

	// region onDestroy() 
	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so its callback does not act on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		this.audioService = null;
		super.onDestroy();
	}
	// endregion onDestroy() 


	// region onOptionsItemSelected() 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	boolean retVal = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: { // Current Track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
			}
			// Shares the service's now-playing text when it has a track (skipping the no_track
			// placeholder) plus a remote uri; otherwise the playlist's current item; otherwise the
			// app label.
			case R.id.share: { // Share Track
                String text = "";
                // Share the current playing track if there is one.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Example: now-playing "Song" and a remote item give the listening_to text, a
                    // space, then the uri.
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Share this item.
                    text = describeNowPlaying(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelCode));
                }

                // Send an intent with this text
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                retVal = true;
                break;
			}
			// Scroll position is saved before expanding so updateList can restore it when the
			// expanded playlist arrives.
			case R.id.refresh: { // Refresh
                savePreferences();
                expandPlaylist();

                // Send tracking info
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
				retVal = true;
				break;
			}
			case R.id.stop: { // Stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio227547.this, audioService.getClass());
					startService(intent);
				}
				retVal = true;
				break;
			}
            // Shuffle items return false so the base class still sees the selection.
            case R.id.shuffle_mode_off: { // Sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			}
            case R.id.shuffle_mode_on: { // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			}
            case R.id.repeat_mode_off: { // Repeat Off
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
				break;
			}
            case R.id.repeat_mode_single: { // Repeat Track
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
				break;
			}
            case R.id.repeat_mode_all: { // Repeat All
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
				break;
			}
		}
		// Items not handled here, or handled with false, are offered to the base class.
		if (! retVal) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}
	// endregion onOptionsItemSelected() 

	@Override
	protected void onPause() {
		super.onPause();
        // Stores the scroll position and playback details each time the screen leaves the
        // foreground.
        savePreferences();

		retainingInstance = false;
	}

	// region onPrepareDialog() 
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: { // Track info
				// Filled only while showingTrackInfo is true and the view exists; each section
				// below is shown only when its text is non-empty and hidden entirely otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// Empty or missing titles show the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					{
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					// Album
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					// Year
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					// Shoutcast
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					// Description
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll runs after the new text is laid out;
									// scrollY is 0 for a new dialog and the saved offset after
									// recreation.
									scroll.post(new Runnable() { 
										@Override
										public void run() { 
											scroll.scrollTo(0, scrollY); 
										} 
									});
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3: { // Getting track info
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// Live streams fetch metadata unless the uri equals lastBadHtml, in which case
					// empty info is shown at once; other items read tags from an asset or a
					// stream.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							gettingTrackInfo = item;
							MetadataTask.ResultListener callback = new Radio227547$15(this, item);
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						gettingTrackInfo = item;
						TrackInfoCallback callback = new Radio227547$16(this, item);

						// Assets are opened from the playlist's folder when it has one; for
						// example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String uri = item.uri;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (folder != null && ! "".equals(folder)) {
									uri = folder + "/" + uri;
								}
								final AssetFileDescriptor afd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Radio227547$17(this, item));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Radio227547$18(this));
					}
				}
			}
		}

	}
	// endregion onPrepareDialog() 


	// region onPrepareOptionsMenu() 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean retVal = false;

		retVal = super.onPrepareOptionsMenu(menu);

		return retVal;
	}
	// endregion onPrepareOptionsMenu() 

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 match the storage-permission requests for ringtone,
		// notification and alarm; pendingRingtoneType holds the playlist position saved by
		// setRingtoneWithPermission.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // For expandable playlists the manager's stored status decides the next step: EXPANDED
        // expands again, SAVED reloads the JSON file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio227547_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Private store for the shuffle and repeat modes written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause lowers the flag again.
		retainingInstance = true;
		Object retVal = super.onRetainCustomNonConfigurationInstance();
		return retVal;
	}

	// region onSaveInstanceState() 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);


		// The fetch item is saved only while a fetch is pending, so onCreate can tell a pending
		// fetch from none.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The keys here must match the ones read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is shown; otherwise the last stored
		// scrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

	}
	// endregion onSaveInstanceState() 

	private boolean playFirstPending;

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds the audio service with a START intent; serviceBinding is raised first so a second
		// onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app515450.audio.action.START", null, Radio227547.this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so registrations stay paired.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515450.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515450.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.ERROR");

			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date if the service is already connected.
		refreshPlaybackUi();
	}

	// region onStop() 
	@Override
	protected void onStop() {
		super.onStop();
        // Saves the playlist unless the manager is already saving it.
        if (playlistExpandable && !Radio227547_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// Unbinds even when only a bind request is pending, and clears both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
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
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		// Stops the progress updates and leaves the time visible in case blinking hid it.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
			timeCurrentView.setVisibility(View.VISIBLE);
		}

        stopRefreshSpinner();
	}
	// endregion onStop() 

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the controls keep their background and only the text color is
        // applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Ignores every broadcast unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio227547.this.isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("net.mivorio.dev260045.app515450.broadcast.STATE_CHANGED".equals(action)) {
                // stateName must name a PlaybackState constant; Enum.valueOf throws for a missing
                // or unknown name.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.STATE");
                int requestPlayerType = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets seek bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            Radio227547.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio227547.this.updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio227547.this.setTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and clears a real title, leaving the
                    // no_track placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio227547.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio227547.this.setTimeText("0:00");
                        Radio227547.this.updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio227547.this.statusText != null && !Radio227547.this.statusText.equals(Radio227547.this.getString(R.string.no_track))) {
                            Radio227547.this.setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        Radio227547.this.updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    // Playing restarts the one-second progress updates through refreshPlaybackUi
                    // and stops blinking.
                    case Playing:
                        Radio227547.this.refreshPlaybackUi();
                        Radio227547.this.updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row state indicators follow playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio227547.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515450.extra.SEEK_POSITION", 0);
                    Radio227547.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; while stopped with a real title
                // already shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio227547.this.getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (Radio227547.this.statusText != null && !Radio227547.this.statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Radio227547.this.setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515450.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is sent.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Radio227547.this.setTrackTitle(errorText);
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
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * -1 means no request pending; pendingRingtoneType holds the playlist position of the chosen
     * item.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Saves the request, then asks for external storage permission if it is missing, with an
     * explanation dialog when Android says one is due. The answer arrives in
     * onRequestPermissionsResult; with permission already granted the sound is set at once and the
     * pending pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button requests the permission; the negative
                            // button clears the pending request just as cancelling does.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio227547.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having phone service when no telephony manager is available or the phone type
        // is not NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which value.
     */
    private void showConfirmDialog(String warningText, DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(warningText)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for ringtones that the device has phone service; each
     * failure shows its own toast.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(itemId)) {
                    audioItem = currentPlaylist.getItem(itemId);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService does the work and reports through RINGTONE_SET or
                            // ERROR broadcasts.
                            Intent intent = new Intent(Radio227547.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio227547.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio227547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the request and asks the user to allow changing system settings; OK opens the system
     * screen for this package with request code 50, any other choice clears the pending request.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515450"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M no runtime check exists, so settings count as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Tells if the audio service is using this activity's playlist.
	 * 
	 * @return true if the audio service has this playlist; otherwise, false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean retVal = false;
		
		if (audioService != null && currentPlaylist != null) {
			
			// isSamePlaylist decides whether the service's playlist is this one; with no service
			// or no playlist the result is false.
			Playlist playingPlaylist = audioService.getPlaylist();
			
			// The service is using another playlist.
			if (!currentPlaylist.isSamePlaylist(playingPlaylist)) {
				return false;
			}
			
			retVal = true;
			
		}
		return retVal;
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playback state and current
	 * index when a playlist exists; commit writes synchronously.
	 */
	protected void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {

                        // Save general info
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Updates the time every second while playing, using the seek bar when present and the time
	 * view otherwise; it stops rescheduling once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {

				// Update the time
				if (seekBar != null) {
					int playtime = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (playtime != -1) {
						seekBar.setProgress(playtime);
						Radio227547.this.setTimeText(TimeFormatter.format(playtime));
					}
					else {
						seekBar.setProgress(playtime);
						Radio227547.this.setTimeText("0:00");
					}

					// If still playing, then call this again in another second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1 * 1000L);
					}
				}
				else {
					int playtime = audioService.getPosition();
					if (playtime != -1) {
						Radio227547.this.setTimeText(TimeFormatter.format(playtime));
					}
					else {
						Radio227547.this.setTimeText("0:00");
					}

					// If still playing, then call this again in another second
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1 * 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; it is read here and the controls
			// refreshed.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					// A paused service playing this playlist makes the time start blinking.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, that
                // instance replaces currentPlaylist so its index and state show in the list; a
                // service with no or an empty playlist is given this one.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested autoplay track wins over playFirstPending, and both are cleared so
                // the start is not repeated.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

    private int autoPlayTrack = -1;

    /**
     * Handles the playlist manager's results: load and expand deliver a playlist, NOT_LOADED
     * triggers an expand, and errors may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            boolean playlistLoaded = "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean playlistNotLoaded = "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistSaved = "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistExpanded = "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			boolean error = "net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistLoaded || playlistExpanded) {

                // Tells if the audio service should get the new playlist
                boolean replaceCurrentPlaylist = false;
                // Decided before currentPlaylist is replaced: the service takes the new playlist
                // only if it has none or plays the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    replaceCurrentPlaylist = true;
                }
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement, so the new playlist keeps the shuffle mode of the old
                // one or of the service.
                Playlist.ShuffleMode playlistMode = Radio227547.this.getPlaylistMode();

                Playlist playlist = Radio227547_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    syncWithPlayingPlaylist(currentPlaylist);

                    Radio227547.this.updateList();
                    // A freshly loaded playlist is saved back; an expanded one was already saved
                    // by the manager because the expand request asked for it.
                    if (playlistLoaded) {
                        Radio227547.this.savePlaylist();
                    }
                    if (replaceCurrentPlaylist) {
                         Radio227547.this.audioService.setPlaylist(currentPlaylist);
                         Radio227547.this.audioService.playerType = 3;
                    }
                    if (playlistLoaded) {
                        Radio227547.this.refreshPlaybackUi();

                        if (Radio227547.this.audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                                if (Radio227547.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (Radio227547.this.blinkRunner != null) {
                                        Radio227547.this.blinkRunner.start();
                                    }
                                }
                            }
                        }
                    }
                }
                // An expand result stops the refresh spinner even when no playlist was delivered.
                if (playlistExpanded) {
                    Radio227547.this.stopRefreshSpinner();
                }
			}
			else if (playlistNotLoaded) {
                Radio227547.this.expandPlaylist();
            }
			else if (!playlistSaved && error) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
				// the spinner.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio227547.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
				}
			}
		}
	}

	/**
	 * Copies the selection and state of the audio service's playlist to the given
	 * playlist and hands it to the audio service.
	 */
	private void syncWithPlayingPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from currentPlaylist but is the same
				// playlist, the selection is carried over; a service playing a different playlist
				// is left as it is.
				if (!audioPlaylist.matches(currentPlaylist)) {
					if (!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int selectedPosition = audioPlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item the service
					// reports as current; otherwise that item is searched for in the new playlist
					// by identity, then by uri, and -1 results when it is missing.
					if (selectedPosition == -1 || !AudioItem.areSame(
						audioPlaylist.getItem(selectedPosition),
						audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedPosition = playlist.indexOf(selectedItem);
							if (selectedPosition == -1) {
								selectedPosition = playlist.indexOfUri(selectedItem.uri);
							}
						}
						else {
							selectedPosition = -1;
						}
					}
					// The index is applied only when valid, so a missing item leaves the new
					// playlist's selection alone.
					if (playlist.isValidIndex(selectedPosition)) {
						playlist.setCurrentIndex(selectedPosition);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache files are set and preloaded before the sync task starts, since the task
			// reads cache state through this service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio227547_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnecting clears only the bound flag and serviceTracker; audioCacheService keeps
			// its reference.
			serviceTracker = null;
		}
	};

    /**
     * Each tick flips the time view between visible and invisible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * True only when the cache service is bound and a file exists at the cache path for the given
     * name.
     */
    private boolean isVisibleAudio(String uri) {
        boolean result = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File file = new File(audioCacheService.getCachePath(uri));
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes live stream info skip the
     * metadata fetch.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean playing) {
        int playVisibility;
        int pauseVisibility;
        // The pause button shows only when playing and the service plays this playlist; any other
        // case shows play.
        if (playing && isPlayingCurrentPlaylist()) {
            // Show the pause button
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        else {
            // Show the play button
            playVisibility = View.VISIBLE;
            pauseVisibility = View.GONE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when the view is missing, so it survives recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this playlist; without a track the time shows
        // "0:00".
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playtime = audioService.getPosition();
                setTimeText(playtime != -1 ? TimeFormatter.format(playtime) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first means repeated calls never leave two progress chains running.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updateList() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the
        // list's listeners.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio227547));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another playlist; && binds
                // tighter than ||, so a stopped service plays whatever playlist it had.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay request nothing more is done and the flags stay as
                // they are.
                if (!playFirstPending) {
                    return;
                }
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Clears the fetch state and, on the handler's thread, swaps the progress dialog for the info
     * dialog with its scroll reset to the top; it may be called from task callbacks.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio227547.this.removeDialog(3);
                    setTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    Radio227547.this.showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The shared empty info, compared by identity, counts as no info. With info, the title
        // becomes the item title, two line separators and the song title when there is one.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Without a menu item the request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Takes the mode from the playlist first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode retVal = null;
        if (retVal == null) {
            if (currentPlaylist != null) {
                retVal = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            }
            else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Applies the mode to this playlist and the service's playlist, stores it under PLAYLIST_MODE,
     * and shows a toast only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service, sets it on this playlist and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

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
     * The playlist goes to the manager through its static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515450.Radio227547.PlaylistManager.action.SAVE", null, this, Radio227547_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.FILENAME", "Radio227547_playlist.json");
        Radio227547_PlaylistManager.setCurrentPlaylist(Radio227547.this.currentPlaylist);

        startService(intent);
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which
     * onContextItemSelected reads back; the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Make sure we have a playlist.
        if (currentPlaylist != null) {
        
            // Check if position is valid.
            if (currentPlaylist.isValidIndex(position)) {
            
                // Build the menu title.
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // Add the menu items.
                if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    public void onItemClick(int position) {

		// Make sure the position is valid
		if (position < 0) {
			return;
		}
	
		// Start playing the track now, and send tracking info
		playTrack(position);
		String eventName = getEventName();
		String title = getActivityTitleForAnalytics();
    }

    private void applyToolbarColor(int textColor) {

        // If the textColor is the default, then get it from the attributes.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // Get a shade of that color
        this.themeColor = this.textColor;
        // themeColor becomes a tinted shade of the text color when a toolbar theme exists, or the
        // text color itself otherwise.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text.
        ImageView imageButton = ((ImageView) findViewById(R.id.play));
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = ((ImageView) findViewById(R.id.pause));
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.textColor);
        }
        imageButton = ((ImageView) findViewById(R.id.stop));
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean result = false;
            // Fields are read once into locals so the loop works on one playlist and service.
            Playlist currentPlaylist = Radio227547.this.currentPlaylist;
            AudioService audioService = Radio227547.this.audioService;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The cancel check runs before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean equalsCurrent = item.isSameAs(current);
                            // Unpin items whose cached file is gone, and pin downloaded
                            // items that are still in the cache.
                            if (audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    // A pinned item is unpinned when caching is not allowed or its
                                    // file is gone; an unpinned downloaded item is pinned if its
                                    // file is present and caching is allowed, and reset to NONE
                                    // otherwise.
                                    if (!(cacheAllowed && isVisibleAudio(cacheItem.fileName))) {
                                        audioCacheService.setPinned(audioUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && isVisibleAudio(cacheItem.fileName)) {
                                        audioCacheService.setPinned(audioUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is remote and not live.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current one becomes STOPPED.
                                    if (!playingCurrent || !equalsCurrent) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The item in play gets STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (playingCurrent && equalsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and download records are reconciled.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            // Unpin items whose cached file is gone, and pin downloaded
                            // items that are still in the cache.
                            if (audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && isVisibleAudio(cacheItem.fileName))) {
                                        audioCacheService.setPinned(audioUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && isVisibleAudio(cacheItem.fileName)) {
                                        audioCacheService.setPinned(audioUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                 AudioCacheService audioCacheService = Radio227547.this.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the list only when the task finished uncancelled and changed something.
            if (!isCancelled()) {
                if (result) {
                    if (recycler != null) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
