/*
 * Runs one set of checks against every player screen listed in the launcher's titles. screens
 * reads those titles from the resource XML before any test runs, and each test instance opens its
 * screen through ScreenFixture. Rows are located by track type with rowOf and context entries by
 * their string-resource titles, so the checks hold on screens whose rows or menu groups are
 * ordered differently. check and checkEquals prefix each failure with the screen's title and the
 * job. keeps uses reflection on the screen's own instance fields to see whether a failed station
 * URL was stored.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every screen of the launcher's list walked through its jobs, each opened from the launcher
 * with the station stand-in and the app's services running. Rows are found by their track type
 * and context entries by their titles. The screens without a player are walked by their own tests.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenWalkTest extends ScreenFixture<MivorioActivity> {
    private static final List<String> WITHOUT_PLAYER = Arrays.asList("Radio 131203", "Radio 131303", "Radio 131315");
    /**
     * Port 1 on the loopback address, used as a stream URL whose status lookup fails.
     */
    private static final String DOWN = "http://127.0.0.1:1/stream";

    public ScreenWalkTest(String title) {
        super(title);
    }

    /** R.array.radio_titles, read from the resource files: the runner needs it before the app runs. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // Collects every named string for resolving references, and the items of radio_titles in
        // file order. References are resolved only after all files are parsed, because listFiles
        // gives no fixed order.
        Map<String, String> strings = new HashMap<>();
        List<String> titles = new ArrayList<>();
        DocumentBuilder xml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The path is relative to the working directory, so the runner must start in the module
        // folder; if the folder is missing, listFiles returns null and the loop throws
        // NullPointerException.
        for (File values : new File("src/main/res/values").listFiles()) {
            org.w3c.dom.Document document = xml.parse(values);
            NodeList found = document.getElementsByTagName("string");
            for (int i = 0; i < found.getLength(); i++) {
                strings.put(((Element) found.item(i)).getAttribute("name"), found.item(i).getTextContent());
            }
            found = document.getElementsByTagName("string-array");
            for (int i = 0; i < found.getLength(); i++) {
                if ("radio_titles".equals(((Element) found.item(i)).getAttribute("name"))) {
                    NodeList items = ((Element) found.item(i)).getElementsByTagName("item");
                    for (int j = 0; j < items.getLength(); j++) {
                        // Trimmed so that whitespace around an item's text in the XML does not
                        // become part of the title.
                        titles.add(items.item(j).getTextContent().trim());
                    }
                }
            }
        }
        List<Object[]> screens = new ArrayList<>();
        for (String title : titles) {
            // substring(8) drops the eight-character "@string/" prefix, so "@string/name" is
            // looked up as "name"; a name that is not found gives a null title.
            title = title.startsWith("@string/") ? strings.get(title.substring(8)) : title;
            if (!WITHOUT_PLAYER.contains(title)) {
                screens.add(new Object[] {title});
            }
        }
        return screens;
    }

    private void check(String job, boolean done) {
        assertTrue(title + ": " + job, done);
    }

    private void checkEquals(String job, Object expected, Object actual) {
        assertEquals(title + ": " + job, expected, actual);
    }

    /**
     * Returns the first row with the type, or -1 when none has it.
     */
    private int rowOf(AudioItem.TrackType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the row and picks its context entry of that title. */
    private void contextEntry(String job, int position, int entry) {
        // The wanted title comes from the screen's own resources, and the check fails with the job
        // name when no context item carries it.
        String wanted = screen.getString(entry);
        check(job + ": \"" + wanted + "\" offered", contextItem(position, item -> wanted.equals(String.valueOf(item.getTitle()))));
    }

    private String shared(String job) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // Fails with the job name when nothing was started or the intent is not a send; the text
        // is read only after this check.
        check(job, send != null && Intent.ACTION_SEND.equals(send.getAction()));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the screen keeps the URL in one of its fields, as a station page not to ask again. */
    private boolean keeps(String url) throws IllegalAccessException {
        // Walks from the screen's class up to, but not including, MivorioActivity, so the base
        // class's fields are never searched.
        for (Class<?> type = screen.getClass(); type != MivorioActivity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only instance String fields are compared, and setAccessible lets private ones be
                // read.
                if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    if (url.equals(field.get(screen))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void listOnOpenRefreshSavedOnStopAndLoadedOnReopen() throws Exception {
        // The opened list must have an asset, a file and a stream row, and no row still typed
        // PLAYLIST, which would mean an entry was not expanded.
        check("list on open", rowOf(AudioItem.TrackType.ASSET) >= 0 && rowOf(AudioItem.TrackType.FILE) >= 0
                && rowOf(AudioItem.TrackType.STREAM) >= 0 && rowOf(AudioItem.TrackType.PLAYLIST) < 0);
        File saved = new File(screen.getFilesDir(), screen.getClass().getSimpleName() + "_playlist.json");
        // Deleted first, so that the file existing after refresh proves refresh wrote it.
        saved.delete();
        menu(R.id.refresh);
        check("refresh", saved.exists() && rowOf(AudioItem.TrackType.PLAYLIST) < 0);

        String song = item(rowOf(AudioItem.TrackType.FILE)).title;
        // Deleted again, so that the file existing after stop proves the stop wrote it.
        saved.delete();
        controller.pause().stop().destroy();
        host.run();
        check("saved on stop", saved.exists());
        // The saved copy is marked, so the next open shows whether it was loaded from there.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Replaces the quoted title, for example "Song" with "Saved Song", so the reopened list
        // can only show that title if it came from the file.
        Files.write(saved.toPath(), json.replace('"' + song + '"', "\"Saved " + song + '"').getBytes(StandardCharsets.UTF_8));
        reopen();
        checkEquals("loaded on reopen", "Saved " + song, item(rowOf(AudioItem.TrackType.FILE)).title);
    }

    @Test
    public void playPauseStopTappedRowNextAndPrevious() throws Exception {
        AudioService player = host.service(AudioService.class);
        click(R.id.play);
        check("play", player.isPlaying());
        click(R.id.pause);
        check("pause", player.isPaused());
        click(R.id.stop);
        check("stop", player.isStopped());

        // From the file row, next must move to the index after it and previous must move back to
        // it.
        int file = rowOf(AudioItem.TrackType.FILE);
        row(file).performClick();
        host.run();
        check("a tapped row plays", player.isPlaying() && item(file).title.equals(player.getCurrentItem().title));
        click(R.id.next);
        checkEquals("next", file + 1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        checkEquals("previous", file, player.getPlaylist().getCurrentIndex());

        // The player comes from the same host across the reopen, so the new screen's title must
        // match the service's now-playing text.
        controller.pause().stop().destroy();
        host.run();
        reopen();
        checkEquals("what plays shown on return", player.getNowPlayingText(),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleRepeatAndCurrentTrack() {
        AudioService player = host.service(AudioService.class);
        // Shuffle toggles between SHUFFLE and SEQUENTIAL, and each repeat click moves on:
        // ONE_TRACK, then ALL_TRACKS, then OFF.
        click(R.id.indicator_shuffle);
        checkEquals("shuffle toast", "Shuffle is on", ShadowToast.getTextOfLatestToast());
        checkEquals("shuffle mode", Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        checkEquals("shuffle off", Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        checkEquals("repeat toast", "Repeating the current song", ShadowToast.getTextOfLatestToast());
        checkEquals("repeat mode", Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        checkEquals("repeat all", Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        checkEquals("repeat off", Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        // After stop nothing is current, so this must give the toast.
        menu(R.id.goto_current_track);
        checkEquals("current track with nothing playing", "No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfStreamFileAssetAndAStationThatIsDown() throws Exception {
        int asset = rowOf(AudioItem.TrackType.ASSET);
        contextEntry("track info of the asset", asset, R.string.audio_context_menu_track_info);
        checkEquals("track info of the asset", item(asset).title, dialogText(R.id.title_text));

        int file = rowOf(AudioItem.TrackType.FILE);
        // Registers an artist tag for the file row's URI, so the file's dialog has a tag to show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(file).uri,
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // Removing dialog 2 before each lookup makes the next track-info request build a new
        // dialog instead of reusing the previous one's views.
        screen.removeDialog(2);
        contextEntry("track info of the file", file, R.string.audio_context_menu_track_info);
        checkEquals("track info of the file: title", item(file).title, dialogText(R.id.title_text));
        checkEquals("track info of the file: tags", "The Band", dialogText(R.id.artist_text));

        int stream = rowOf(AudioItem.TrackType.STREAM);
        screen.removeDialog(2);
        contextEntry("track info of the stream", stream, R.string.audio_context_menu_track_info);
        // Idling the main looper lets the posted status reach the dialog before it is read.
        ShadowLooper.idleMainLooper();
        String status = dialogText(R.id.shoutcast_text);
        check("track info of the stream: " + status, status.startsWith("Online")
                && status.contains("Bitrate: " + station.bitrate + " kbps") && dialogText(R.id.title_text).contains(station.title));

        // Pointing the stream row at DOWN makes the lookup fail. The dialog must fall back to the
        // row's title and hide the status, and the screen must keep the URL.
        item(stream).uri = DOWN;
        screen.removeDialog(2);
        contextEntry("track info of a station that is down", stream, R.string.audio_context_menu_track_info);
        checkEquals("a station that is down: its row", item(stream).title, dialogText(R.id.title_text));
        checkEquals("a station that is down: no status", View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        check("a station that is down: its URL kept as bad", keeps(DOWN));
    }

    @Test
    public void shareWhatPlaysAndARow() {
        AudioService player = host.service(AudioService.class);
        click(R.id.play);
        menu(R.id.share);
        String playing = shared("share what plays");
        // Checked by containment, so the words around the title may differ from screen to screen.
        check("share what plays: " + playing, playing.contains(player.getCurrentItem().title));
        int file = rowOf(AudioItem.TrackType.FILE);
        contextEntry("share a row", file, R.string.audio_context_menu_share);
        String row = shared("share a row");
        // A shared row must carry both its title and its URI.
        check("share a row: " + row, row.contains(item(file).title) && row.contains(item(file).uri));
    }

    @Test
    public void downloadPlayStopResetAndDelete() {
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        int file = rowOf(AudioItem.TrackType.FILE);
        String url = item(file).uri;
        // Download and play must leave the entry DOWNLOADED with its copy on disk, and playback
        // must come from the copy rather than a stream.
        contextEntry("download and play", file, R.string.audio_context_menu_download_and_play);
        checkEquals("download", CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        check("download: the copy", new File(cache.getCachePath(url)).exists());
        check("play the download", player.isPlaying() && !player.isStreaming() && item(file).title.equals(player.getCurrentItem().title));
        contextEntry("stop and reset position", file, R.string.audio_context_menu_reset_position);
        check("stop and reset position", player.isStopped());
        // Deleting must remove the copy and put the entry back to READY.
        contextEntry("delete the cached copy", file, R.string.audio_context_menu_delete);
        check("delete the cached copy", !new File(cache.getCachePath(url)).exists());
        checkEquals("delete the cached copy: its state", CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home item must start RadioListActivity and finish this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        check("up", up != null && RadioListActivity.class.getName().equals(up.getComponent().getClassName()) && screen.isFinishing());
    }
}
