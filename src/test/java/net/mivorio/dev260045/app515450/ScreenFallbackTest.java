package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Where each walked screen's own copies take paths beside ScreenWalkTest's walk: its playlist
 * manager (the asset folder kept when it expands, a cancel before the expansion) and its track
 * info for an asset that cannot be opened and for no item (its $17 and $18 or their standalone
 * helpers). Radio131135 has no such helpers (its own copy only closes the progress dialog), and
 * Radio131135Test checks it in detail.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenFallbackTest extends ScreenFixture<MivorioActivity> {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = ScreenWalkTest.screens();
        screens.removeIf(screen -> "Radio 131135".equals(screen[0]));
        return screens;
    }

    public ScreenFallbackTest(String title) {
        super(title);
    }

    @Test
    public void itsManagerKeepsTheAssetFolderAndACancelBeforeTheExpansionEndsItAsCancelled() throws Exception {
        String name = screen.getClass().getSimpleName();
        String id = name.substring("Radio".length());
        assertEquals(title, name + "/radio_playlist_515450_260045_" + id, host.service(AudioService.class).getPlaylist().folder);

        String pm = "net.mivorio.dev260045.app515450." + name + ".PlaylistManager.";
        IntentService manager = Robolectric.buildIntentService(
                Class.forName(screen.getClass().getName() + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        LocalBroadcasts broadcasts = new LocalBroadcasts(pm + "broadcast.ERROR", pm + "broadcast.PLAYLIST_EXPANDED");
        manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
        LocalBroadcasts.run(manager, new Intent(pm + "action.EXPAND"));
        assertEquals(title, "[" + pm + "broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(title, PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(pm + "broadcast.ERROR")
                .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsRowAndWithoutAnItemTheLookupEndsWithAToast() {
        int asset = 0;
        while (item(asset).type != AudioItem.TrackType.ASSET) {
            asset++;
        }
        item(asset).uri = "missing.wav";
        contextItem(asset, 6);
        assertEquals(title, item(asset).title, dialogText(R.id.title_text));
        assertEquals(title, item(asset).description, dialogText(R.id.description_text));

        screen.showDialog(3);
        host.run();
        assertEquals(title, "Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
