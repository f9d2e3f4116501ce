/*
 * Drives Radio131135 through ScreenFixture. Each test opens the screen from the launcher and works
 * it with clicks, options items and context items on list rows. It then checks the AudioService
 * and AudioCacheService reached through host, the files in the screen's files folder, preferences,
 * toasts, started intents and the latest dialog. host.run after each action lets the services
 * finish what the action started before anything is read. Context items are chosen by group
 * number, so these tests depend on this screen's menu groups.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio131135's jobs, each from the launcher. Its list expands to: 0 Tone (asset), 1 Song (file),
 * 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131135Test extends ScreenFixture<Radio131135> {
    /**
     * Prefix of the playlist manager's broadcast actions, used to tell a load of the saved list
     * from a fresh expansion.
     */
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131135.PlaylistManager";

    private AudioService player;

    public Radio131135Test() {
        super("Radio 131135");
    }

    /**
     * JUnit runs the superclass's open first, so host is already set when this looks up the player
     * service.
     */
    @Before
    public void player() {
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next started intent from the shadow's queue, so two shares in one test
     * read two separate intents.
     */
    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsExpandedFromTheStationOnOpenSavedOnStopAndLoadedNextTime() throws Exception {
        String shown = ScreenPrinter.text(screen);
        assertTrue(shown, shown.contains("Tone") && shown.contains("Song"));
        // Three built-in tracks plus two rows from the station's playlist.
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio131135_PlaylistManager.readStatus(screen));
        // Stopping the screen is what writes the saved list; host.run lets that finish before the
        // file is checked.
        controller.pause().stop().destroy();
        host.run();
        assertTrue(new File(screen.getFilesDir(), "Radio131135_playlist.json").exists());

        // Listens for both a load and an expansion, so a single PLAYLIST_LOADED proves the
        // reopened screen read the saved file and did not expand again.
        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + ".broadcast.PLAYLIST_LOADED", PM + ".broadcast.PLAYLIST_EXPANDED");
        Radio131135 again = reopen();
        assertEquals("[" + PM + ".broadcast.PLAYLIST_LOADED]", broadcasts.actions().toString());
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Deleting the saved list first means its presence afterwards proves that refresh wrote
        // it.
        new File(screen.getFilesDir(), "Radio131135_playlist.json").delete();
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio131135_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Radio131135_playlist.json").exists());
    }

    @Test
    public void playPauseResumeAndStopShowThePlayersState() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of main-looper time must move the shown position from 0:00 to 0:01.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 600 ms into the pause the current time must be hidden, because it blinks while paused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Stop clears the shown title.
        assertEquals("", text(R.id.track_title));
        click(R.id.play);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Progress is in milliseconds, so one second of playback must give at least 1000.
        assertTrue("the seek bar follows the position", ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void aTappedRowPlaysAndPrevNextMoveThroughTheList() {
        // Row 1 is Song. From there, next goes to index 2, Live, and two previous steps go back
        // through Song to Tone at index 0.
        row(1).performClick();
        host.run();
        assertEquals("Song", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Live", player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleRepeatAndCurrentTrackAnswerWithToasts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        // The shuffle choice is stored under PLAYLIST_MODE in the AudioActivity preferences, by
        // its enum name.
        assertEquals("SHUFFLE", screen.getSharedPreferences("net.mivorio.dev260045.app515450.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        // One click on the repeat indicator gives ONE_TRACK; the menu item then sets ALL_TRACKS
        // directly rather than cycling.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        menu(R.id.goto_current_track);
        // Nothing has played in this test, so asking for the current track gives a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatus() {
        // Group 6 is track info. Row 2 is the live stream, whose dialog joins the row title and
        // the station's title with a blank line between them.
        assertTrue(contextItem(2, 6));
        // Idling the main looper lets the posted work fill in the station status before the dialog
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + station.title, dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Bitrate: " + station.bitrate + " kbps"));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        // Registers an artist tag for the song's URL with Robolectric's metadata retriever, so the
        // dialog has a tag to show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/song.wav"),
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        assertTrue(contextItem(1, 6));
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A song from the station", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetIsReadFromTheApp() {
        assertTrue(contextItem(0, 6));
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        // For an asset no metadata task may be left on the screen.
        assertNull(screen.metadataTask);
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgain() {
        // Port 1 on the loopback address makes the status lookup fail. The screen must then keep
        // the URL in lastBadHtml and show the row title without a status.
        player.getPlaylist().getItem(2).uri = "http://127.0.0.1:1/stream";
        assertTrue(contextItem(2, 6));
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() {
        click(R.id.play);
        // Sharing from the menu sends only the playing title, while sharing row 1 through group 4
        // also appends the row's URL.
        menu(R.id.share);
        assertEquals("Listening to Tone", sharedText());
        contextItem(1, 4);
        assertEquals("Listening to Song " + station.url("/song.wav"), sharedText());
    }

    @Test
    public void downloadThenPlayPlaysTheCachedCopy() {
        // Group 11 downloads row 1 and plays it: the copy must be cached, and playback must come
        // from that copy rather than a stream.
        assertTrue(contextItem(1, 11));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = station.url("/song.wav");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(new File(cache.getCachePath(url)).exists());
        assertEquals("Song", player.getCurrentItem().title);
        assertTrue(player.isPlaying() && !player.isStreaming());

        // Group 18 stops the player, and group 19 deletes the cached copy and puts its entry back
        // to READY.
        assertTrue(contextItem(1, 18));
        assertTrue(player.isStopped());
        assertTrue(contextItem(1, 19));
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        // Moves FileDownloader onto a worker thread, so the test can wait for each state with
        // waitFor while the download is still running.
        host.onWorkerThread(FileDownloader.class);
        String url = station.url("/song.wav?rate=2000");
        player.getPlaylist().getItem(1).uri = url;
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 starts the download and group 13 cancels it. The partial file must then be
        // removed while the state stays CANCELLED.
        assertTrue(contextItem(1, 12));
        host.waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextItem(1, 13));
        host.waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        host.waitFor(() -> !new File(cache.getCachePath(url)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
    }

    /**
     * Measures and lays out the list at exactly 480 by 200 pixels, so the first visible position
     * reflects the kept scroll position.
     */
    private static void showOneRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
    }

    @Test
    public void listPositionIsKept() throws Exception {
        RecyclerView list = list();
        // After scrolling to row 3 and stopping, the screen's own preferences must hold 3 under
        // listIndex and "Stopped" under playerState.
        list.scrollToPosition(3);
        showOneRow(list);
        controller.pause().stop().destroy();
        assertEquals(3, screen.getPreferences(0).getInt("listIndex", -1));
        assertEquals("Stopped", screen.getPreferences(0).getString("playerState", null));

        // The reopened list, laid out at the same size, must start at row 3 again.
        list = reopen().findViewById(R.id.recycler);
        showOneRow(list);
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void themeAdsAndUp() {
        // Opaque white as ARGB. The title text and the play button's SRC_IN tint must both use it,
        // and the ad layout must stay hidden.
        int white = 0xFFFFFFFF;
        assertEquals(white, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());

        // The up button must start RadioListActivity and finish this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(RadioListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
