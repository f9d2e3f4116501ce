package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Where the screens whose track-info helpers are standalone files take paths the walk does not:
 * the joined helper for an asset that can't be opened, the one for a lookup with no track, and
 * each playlist manager's cancel that comes before the expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneHelperScreensTest {
    private static final String[] SCREENS = {"131296", "131322", "131336", "131418", "172367", "227545"};

    @BeforeClass
    public static void startStation() throws Exception {
        ScreenFixture.startStation();
    }

    /** The screen opened from the launcher, with the app's services running. */
    private static ScreenFixture<MivorioActivity> open(String id) throws Exception {
        ScreenFixture<MivorioActivity> screen = new ScreenFixture<MivorioActivity>("Radio " + id) {
        };
        screen.open();
        return screen;
    }

    private static int assetRow(ScreenFixture<MivorioActivity> screen) {
        int row = 0;
        while (screen.item(row).type != AudioItem.TrackType.ASSET) {
            row++;
        }
        return row;
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        for (String id : SCREENS) {
            ScreenFixture<MivorioActivity> screen = open(id);
            int asset = assetRow(screen);
            AudioItem item = screen.item(asset);
            item.uri = "missing.wav";
            assertTrue(id, screen.contextItem(asset, 6));
            assertEquals(id, item.title, screen.dialogText(R.id.title_text));
            assertEquals(id, item.description, screen.dialogText(R.id.description_text));
            screen.close();
        }
    }

    @Test
    public void aLookupWithNoTrackEndsWithAToast() throws Exception {
        for (String id : SCREENS) {
            ScreenFixture<MivorioActivity> screen = open(id);
            ShadowToast.reset();
            screen.screen.showDialog(3);
            screen.host.run();
            assertEquals(id, "Unable to get track info", ShadowToast.getTextOfLatestToast());
            screen.close();
        }
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItAsCancelled() throws Exception {
        for (String id : SCREENS) {
            ScreenFixture<MivorioActivity> screen = open(id);
            String prefix = "net.mivorio.dev260045.app515450.Radio" + id + ".PlaylistManager.";
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName("net.mivorio.dev260045.app515450.Radio" + id + "_PlaylistManager");
            IntentService manager = Robolectric.buildIntentService(type).create().get();
            LocalBroadcasts broadcasts = new LocalBroadcasts(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED");
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            LocalBroadcasts.run(manager, new Intent(prefix + "action.EXPAND"));
            assertEquals(id, "[" + prefix + "broadcast.ERROR]", broadcasts.actions().toString());
            assertEquals(id, "CANCELLED_EXPANDING", broadcasts.last(prefix + "broadcast.ERROR")
                    .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
            screen.close();
        }
    }
}
