/*
 * Shows a radio playlist in a RecyclerView and offers a track-info dialog for each row. When the
 * track resources mark the list expandable, the screen sends intents to
 * Radio131203_PlaylistManager and reacts to its local broadcasts through PlaylistManagerReceiver:
 * a missing saved copy triggers an expand, and the list is saved again on stop. Otherwise the
 * playlist is built in place. Choosing a row's track-info entry sets gettingTrackInfo and opens
 * progress dialog 3, whose onPrepareDialog starts a background task; showTrackInfo fills the
 * track-info fields from a result and opens dialog 2. The screen writes those fields and the
 * refresh flags to the saved instance state, and onCreate reads them back.
 */
package net.mivorio.dev260045.app515450;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * This screen lists a radio playlist built from string-array resources. Radio131203_PlaylistManager
 * loads, saves and expands the playlist through intents and local broadcasts, and a row's long
 * press shows its track info through Radio131203$15..$18. The screen offers no player.
 */
public class Radio131203 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * One helper shared by every instance of this screen; isParentReachable passes it this
     * activity and the string "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * True when the track resources make the list expandable. It decides whether the manager is
     * used at all, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The kept refresh item, or null before the options menu exists or when no refresh action is
     * shown; spinner requests made while it is null are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so that onCreateOptionsMenu
     * can start the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set to true only on the expandable
     * paths in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Stays null until it is built in onCreate or delivered by a broadcast, so the menu code
     * checks it before use.
     */
    private Playlist playlist;
    /**
     * Created while the activity is constructed, so its looper is the main thread's and posted
     * work runs there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The values shown by dialog 2, kept in fields so that the dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is non-null from the menu choice until a result, a
     * failure or a cancel.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value is not fetched again and gets empty info instead;
     * volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Asks the manager service to load the saved JSON file; the answer comes back as one of the
     * actions PlaylistManagerReceiver listens for, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Radio131203_PlaylistManager.ACTION_LOAD, (Uri) null, this, Radio131203_PlaylistManager.class);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_FILENAME, "Radio131203_playlist.json");
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from resources on every call; nothing is cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A null result or one that is TrackInfo2.empty() by reference gives a dialog with only the
     * item title and description. The fetch fields are cleared first, so a later cancel of dialog
     * 3 finds no task to stop.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        gettingTrackInfo = null;
        pendingTask = null;
        // The dialog work is posted to the handler, so it runs on the activity's thread whichever
        // thread the fetch result arrives on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closing and discarding the progress dialog means the next showDialog(3) creates
                // a new one.
                removeDialog(3);
                if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        // With an item title "Jazz FM" and a song "Blue", the title becomes "Jazz
                        // FM", a blank line, then "Blue".
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines are built from the stream data: status, current and unique
                    // listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(
                            trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                    ) + lineSeparator + getString(
                            R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners
                    ) + lineSeparator + getString(
                            R.string.metadata_peak_listeners,
                            trackInfo.peakListeners
                    ) + lineSeparator + getString(
                            R.string.metadata_max_listeners,
                            trackInfo.maxListeners
                    ) + lineSeparator + getString(
                            R.string.metadata_bitrate,
                            trackInfo.bitrate
                    );
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always cleared, so onPrepareDialog hides those three
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result always opens at the top; only a value restored from saved state
                // keeps an old position.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Once created, dialog 2 is reused, and onPrepareDialog refills it on every
                // showing.
                showDialog(2);
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131203_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // The adapter adds player and cache entries to a row's menu; onCreateContextMenu takes
        // them out again, since this screen handles none of them.
        registerForContextMenu(recyclerView);
        // True when the saved state held an item whose fetch was still running when the state was
        // saved.
        boolean showingTrackInfo3 = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as it stands.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo3 = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If the playlist manager is idle, the track resources decide the path. An expandable
        // list is loaded through the manager; any other is built in place.
        if (!Radio131203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131203_track_types, R.array.Radio131203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old: 86,400,000 ms. The limit becomes 0
                // when a track-info dialog was open or being fetched at save time.
                long maxAgeMillis = ((!showingTrackInfo) && (!showingTrackInfo3)) ? Radio131203_PlaylistManager.DEFAULT_MAX_AGE : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Nothing is loaded or saved on this path: the list comes straight from the four
                // string arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131203/radio_playlist_515450_260045_131203";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio131203_track_files,
                        R.array.Radio131203_track_titles, R.array.Radio131203_track_descriptions, R.array.Radio131203_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The same id, path and modes are used in expandPlaylist, so both ways of building
                // give matching playlists.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are only recomputed on a fresh start, and the
            // result arrives later as a broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131203_track_types, R.array.Radio131203_track_files);
            }
            // On a new instance refreshMenuItem is still null here, so updateRefreshProgress only
            // sets startProgressWhenReady and the spinner starts in onCreateOptionsMenu.
            if (Radio131203_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
    }

    /**
     * Only the refresh item is kept, and only when a refresh is possible: the other entries
     * belong to the player, which this screen doesn't have.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // The loop runs backwards so that removals don't shift items not yet visited. For [a,
        // refresh, b], i=2 removes b, i=1 keeps refresh and i=0 removes a.
        for (int i = menu.size() - 1; i >= 0; i--) {
            if (menu.getItem(i).getItemId() != R.id.refresh) {
                menu.removeItem(menu.getItem(i).getItemId());
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This starts a spinner that was requested before the menu existed, for example while
            // the manager was expanding at creation.
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The menu item id carries the track position; group 6 is Track info. It opens progress
     * dialog 3, and onPrepareDialog starts the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position was stored as the item id by onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex != -1 && item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // This must be set before showDialog(3), because onPrepareDialog reads it to
                    // choose the task.
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            // A group 6 choice is consumed even when the playlist or item is missing, so nothing
            // else handles it.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no fetch is pending the key is left out, so onCreate reads null and leaves
        // showingTrackInfo3 false.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's last status decides what happens on return: EXPANDED expands again, SAVED
        // reloads with the default age, and any other status keeps the current list.
        if (playlistExpandable) {
            PlaylistStatus status = Radio131203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Radio131203_PlaylistManager.DEFAULT_MAX_AGE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // A new view is inflated for each dialog creation, replacing the one
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so saved state and onCreate's
                                // max-age choice no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is stopped; removing the dialog makes the next
                        // request build a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows a section of the track-info dialog with its value, or hides its heading, line and text
     * when the value is empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // A null value and an empty value both hide the section.
        boolean shown = (value != null) && (value.length() > 0);
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            if (shown) {
                // When the section is hidden, its old text is left in place but not shown.
                text.setText(value);
            }
            text.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the view only while the flag is set; otherwise the dialog keeps its previous
            // content.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll happens after the current pass, once the refilled text
                    // has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the listeners created below get a fixed item.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                // A live stream is fetched only when its uri differs from lastBadHtml; a null uri
                // or a repeat of that uri skips straight to showTrackInfo with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        MetadataTask metadataTask = new MetadataTask(new Radio131203$15(this, trackItem));
                        pendingTask = metadataTask;
                        // The metadata task takes the stream uri as its only argument.
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = trackItem;
                // Asset tracks and other non-live tracks share this one callback type and differ
                // only in the task that runs.
                TrackInfoCallback infoListener = new Radio131203$16(this, trackItem);
                // Asset tracks are opened relative to playlist.folder. For example, folder "music"
                // and uri "a.mp3" give "music/a.mp3", and a null or empty folder gives "a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String str = trackItem.uri;
                        String name = playlist != null ? playlist.folder : null;
                        String path = name != null && !"".equals(name) ? name + "/" + str : str;
                        // openFd throws IOException when the asset can't be opened, and that leads
                        // to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // The fields are cleared so that cancelling the dialog and onDestroy find
                        // no task.
                        pendingTask = null;
                        gettingTrackInfo = null;
                        // The failure is posted to the handler with the item through
                        // Radio131203$17.
                        handler.post(new Radio131203$17(this, trackItem));
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are read from their uri by
                // StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to fetch, such as after a cancel, the progress dialog is closed with a
            // toast.
            handler.post(new Radio131203$18(this));
        }
    }

    /**
     * This screen has no player, so a tap opens nothing; a long press offers the track info.
     */
    @Override
    public void onItemClick(int position) {
    }

    /**
     * Each entry's id is the position and its group is the action; they must match
     * onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // For a null playlist or an invalid position, no header and no entries are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 with the position as id is the pair that onContextItemSelected decodes.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    /**
     * Reached after a row has built its menu: the adapter's player and cache entries (groups 11 to
     * 19) go, since this screen handles none of them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Removes the nine groups from 11 to 19 inclusive.
        for (int group = 11; group <= 19; group++) {
            menu.removeGroup(group);
        }
    }

    /**
     * Expands the refresh item's action view as the spinner when the item exists; otherwise it
     * records the request so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshProgress() {
        boolean progressAnimatorStarted;

        if (refreshMenuItem != null) {
            progressAnimatorStarted = true;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressAnimatorStarted = false;
        }
        // True only when the spinner could not be started here.
        this.startProgressWhenReady = !progressAnimatorStarted;
    }

    /**
     * Also drops any deferred request, so a later menu build starts no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not as an intent
     * extra; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Radio131203_PlaylistManager.ACTION_SAVE, (Uri) null, this, Radio131203_PlaylistManager.class);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_FILENAME, "Radio131203_playlist.json");
        Radio131203_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The receiver is registered only if null, and onStop unregisters it and sets it back to null,
     * so registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Radio131203_PlaylistManager.ACTION_PLAYLIST_LOADED);
            filter.addAction(Radio131203_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(Radio131203_PlaylistManager.ACTION_PLAYLIST_SAVED);
            filter.addAction(Radio131203_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(Radio131203_PlaylistManager.ACTION_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expanding saves by itself through EXTRA_SAVE_AFTER_EXPANDING, so no save is started
        // while the manager is saving or expanding.
        if ((playlistExpandable) && (!Radio131203_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The spinner stops whenever the screen stops, even if the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops any running fetch and clears both fetch fields so that no later work refers to
        // this screen's item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        super.onDestroy();
    }

    /**
     * The manager gets a minimal playlist carrying this screen's path, modes and id, plus the four
     * resource ids to rebuild from. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        // The intent targets the manager through the application context.
        Intent intent = new Intent(Radio131203_PlaylistManager.ACTION_EXPAND, (Uri) null, getApplicationContext(), Radio131203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131203/radio_playlist_515450_260045_131203";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Only the path, modes and id are set here; the manager rebuilds the tracks from the
        // resource ids sent below.
        Playlist minimalPlaylist = expander.build();
        Radio131203_PlaylistManager.setCurrentPlaylist(minimalPlaylist);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio131203_track_files);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio131203_track_titles);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio131203_track_descriptions);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio131203_track_types);
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_FILENAME, "Radio131203_playlist.json");
        // Asks the manager to save after expanding, which is why onStop skips its own save while
        // the manager is expanding.
        intent.putExtra(Radio131203_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Starts the spinner now, or defers it if the refresh item doesn't exist yet.
        updateRefreshProgress();
    }

    private boolean isDifferentHtml(String html) {
        // A null uri counts as not different, so no metadata fetch starts for it.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * The adapter is created on the first call only. Later calls just hand it the current
     * playlist.
     */
    private void refreshAdapter() {
        // Guards against a call made before onCreate has found the view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The screen passes itself three times, presumably once for each listener role the
            // adapter needs.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131203));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * A loaded or expanded playlist replaces the local one, always with repeat off and sequential
     * order. A loaded one is saved back; only an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            if (Radio131203_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)) {
                // The manager hands its result through a shared static, not through the intent.
                newPlaylist = Radio131203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    refreshAdapter();
                    savePlaylist();
                }
            } else if (Radio131203_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no saved copy could be loaded, the list is rebuilt from the resources.
                expandPlaylist();
            } else if (Radio131203_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                newPlaylist = Radio131203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    refreshAdapter();
                }
                // The spinner stops even when the manager delivers no playlist.
                stopRefreshAnimation();
            } else if (Radio131203_PlaylistManager.ACTION_ERROR.equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other non-null string.
                String statusStr = intent.getStringExtra(Radio131203_PlaylistManager.EXTRA_STATUS);
                if (statusStr != null && PlaylistStatus.valueOf(statusStr) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }
}
