package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Radio131156, Radio131165, Radio131188, Radio131267 and Radio131282 take their own paths
 * beside ScreenWalkTest's walk: each one's playlist manager and its track-info runnables for an
 * asset that cannot be opened and for no item (ShowTrackInfoRunnable, UnableToGetInfoRunnable;
 * Radio131165ShowTrackInfoRunnable, UnableToGetTrackInfoRunnable; EmptyTrackInfoRunnable,
 * TrackInfoErrorRunnable; Radio131267ShowTrackInfoRunnable; TrackInfoRunnable). Each list expands
 * to: 0 Station tone (asset), 1 Song of the day (file), 2 On air (stream), then the station's
 * playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio131156To131282Test extends ScreenFixture<MivorioActivity> {
    private final String id;
    private final String pm;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"131156"}, {"131165"}, {"131188"}, {"131267"}, {"131282"}});
    }

    public Radio131156To131282Test(String id) {
        super("Radio " + id);
        this.id = id;
        pm = "net.mivorio.dev260045.app515450.Radio" + id + ".PlaylistManager.";
    }

    @Test
    public void itsManagerKeepsTheAssetFolderAndACancelBeforeTheExpansionEndsItAsCancelled() throws Exception {
        assertEquals("Radio" + id + "/radio_playlist_515450_260045_" + id,
                host.service(AudioService.class).getPlaylist().folder);

        Class<? extends IntentService> type = Class.forName("net.mivorio.dev260045.app515450.Radio" + id + "_PlaylistManager")
                .asSubclass(IntentService.class);
        IntentService manager = Robolectric.buildIntentService(type).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        LocalBroadcasts broadcasts = new LocalBroadcasts(pm + "broadcast.ERROR", pm + "broadcast.PLAYLIST_EXPANDED");
        manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
        handle.invoke(manager, new Intent(pm + "action.EXPAND"));
        assertEquals("[" + pm + "broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(pm + "broadcast.ERROR")
                .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsRowAndWithoutAnItemTheLookupEndsWithAToast() {
        item(0).uri = "missing.wav";
        contextItem(0, 6);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals("The station's tone, from the app", dialogText(R.id.description_text));

        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
