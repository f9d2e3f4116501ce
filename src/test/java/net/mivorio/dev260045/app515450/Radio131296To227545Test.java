package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Radio131296, Radio131322, Radio131336, Radio131418, Radio172367 and Radio227545 take
 * their own paths beside ScreenWalkTest's walk: each one's playlist manager and its standalone
 * helpers for an asset that cannot be opened and for a lookup with no item. Each list expands to:
 * 0 Tone (asset), 1 Song (file), 2 Live (stream), then the station's playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio131296To227545Test extends ScreenFixture<MivorioActivity> {
    private final String id;
    private final String pm;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"131296"}, {"131322"}, {"131336"}, {"131418"}, {"172367"}, {"227545"}});
    }

    public Radio131296To227545Test(String id) {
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
        LocalBroadcasts broadcasts = new LocalBroadcasts(pm + "broadcast.ERROR", pm + "broadcast.PLAYLIST_EXPANDED");
        manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
        LocalBroadcasts.run(manager, new Intent(pm + "action.EXPAND"));
        assertEquals("[" + pm + "broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(pm + "broadcast.ERROR")
                .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsRowAndWithoutAnItemTheLookupEndsWithAToast() {
        item(0).uri = "missing.wav";
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app", dialogText(R.id.description_text));

        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
