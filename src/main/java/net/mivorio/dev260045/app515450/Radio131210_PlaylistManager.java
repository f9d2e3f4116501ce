/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is tracked as a PlaylistStatus that is both held in a field and persisted to private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can query it from any
 * Context. onHandleIntent dispatches on the intent action to loadPlaylist, the inline expand step
 * or savePlaylist, and reports each outcome through LocalBroadcastManager. The static
 * currentPlaylist links the steps: a successful load stores it, expand reads and replaces it, and
 * save writes it out. Cancellation arrives through onStartCommand on the main thread, which flags
 * the running loader or expander, and the worker checks those flags after each step.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlists in a background thread, using {@link Playlist.PlaylistLoader}
 * and {@link Playlist.PlaylistExpander}.
 * <p/>
 * If <code>startService()</code> is called to issue non-concurrent requests in
 * different threads, the {@link android.content.Intent}s queue up and are handled
 * serially.
 * <p/>
 * Callers can request status updates by registering a receiver for different
 * types of broadcast messages:<br> 
 * 	<ul>
 * 		<li><code>getActionPrefix() + "broadcast.PLAYLIST_LOADED"</code></li>
 * 		<li><code>getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"</code></li>
 * 		<li><code>getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"</code></li>
 * 		<li><code>getActionPrefix() + "broadcast.PLAYLIST_SAVED"</code></li>
 * 		<li><code>getActionPrefix() + "broadcast.ERROR"</code></li>
 * 	</ul>
 */
public class Radio131210_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share ACTION_PREFIX, which getActionPrefix exposes so receivers
     * can build the broadcast names; extras use a separate prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515450.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Key and file name of the private preferences where setStatus stores the status by its enum
     * name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS = "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager";
    
    /**
     * Set only to true, by an ACTION_CANCEL in onStartCommand on the main thread, and read by the
     * worker thread; once set it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Loader and expander of the request in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; each new request replaces them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    
    /**
     * Playlist shared by every instance and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
        
    /**
     * Build an {@link android.content.Intent} for a playlist load action
     * @param context The {@link android.content.Context} to which to bind
     * @param filename Asset containing the playlist
     * @return An {@link android.content.Intent} that can be sent to {@link Context#startService(android.content.Intent)} or
     * {@link Context#bindService(android.content.Intent, android.content.ServiceConnection, int)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Zero in order to disable max age check
        return intent;
    }    
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    /**
     * Returns the loaded playlist, or null when the file is missing, reading fails, the loader was
     * cancelled or failed, or the playlist is stale; the status tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // now is read before load() runs, so the time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A playlist is built only when load() returns with the loader neither cancelled
                // nor failed. Otherwise null is returned and the status set by the caller is left
                // unchanged.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadTimeMillis = now - playlistLoader.timestamp;
                    // With maxAgeMillis of 86400000 and a timestamp two days before now,
                    // loadTimeMillis is 172800000, so the status becomes STALE and null is
                    // returned; a negative age, from a timestamp after now, is stale too, and a
                    // maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (loadTimeMillis < 0 || loadTimeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                 setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException. It reads preferences rather than the
	 * field, so it works without a running instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
		return status;
	}
        
    /**
     * Sends BROADCAST_ERROR carrying the current status name, so callers set the failure status
     * first; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }    
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}		

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. The early return keeps the success path from reaching that error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);                    
                    return;
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }   
	
    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so the
     * stored status is in place before the caller goes on to broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }    
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}		
	
    /**
     * These helpers test the persisted status, so they reflect the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper source) {
        return readStatus(source) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper source) {
		PlaylistStatus status = readStatus(source);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper source) {
		PlaylistStatus status = readStatus(source);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}	
	
    /**
     * Constructs a new playlist manager instance 
     */
    public Radio131210_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio131210_PlaylistManager.class.getSimpleName());
    }   

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster exists for every result
        // report.
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
        // A saving loader is left alone so a save in progress is not cut short; otherwise a
        // pending or running loader is marked CANCELLED, and a pending or running expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back; an expander left cancelled
                    // by an earlier request on this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null playlist means NOT_FOUND, ERROR_LOADING, STALE, or a failed load
                        // with the status still LOADING; the status extra tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							Radio131210_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);  
				Playlist currentPlaylist = Radio131210_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// The four array resource ids default to 0 when missing, and getStringArray
					// then throws Resources.NotFoundException, so callers supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is wanted only when the flag is set and the filename is not empty; a
					// missing filename passes this check and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								// The asset folder goes with the list, so its asset tracks still
								// play after expanding.
								playlistExpander.path = currentPlaylist.folder;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel, before or during expand(), wins over the result.
					if (!cancelled && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist before the
								// broadcast, so a later ACTION_SAVE writes this version.
								Radio131210_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFilename);
							}							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a loaded playlist; with none, the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio131210_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent works through the queue,
            // so a cancel takes effect at once instead of waiting behind the running request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }                  
                // stopSelf() asks the system to stop the service, which leads to onDestroy
                // cancelling the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass and is queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
