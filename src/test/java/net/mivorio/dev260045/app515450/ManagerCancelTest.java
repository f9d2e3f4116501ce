package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Where these screens' managers take their own path, which the walk (ScreenWalkTest) does not
 * reach: a cancel that arrives before the expansion ends it cancelled, with one error broadcast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagerCancelTest extends ScreenFixture<MivorioActivity> {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"131149"}, {"131173"}, {"131195"}, {"131217"}, {"131224"}});
    }

    private final String number;

    public ManagerCancelTest(String number) {
        super("Radio " + number);
        this.number = number;
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItCancelled() throws Exception {
        String pm = "net.mivorio.dev260045.app515450.Radio" + number + ".PlaylistManager";
        LocalBroadcasts broadcasts = new LocalBroadcasts(pm + ".broadcast.ERROR", pm + ".broadcast.PLAYLIST_EXPANDED");
        host = new ServiceHost(); // a manager that has expanded nothing yet
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.startService(new Intent(pm + ".action.CANCEL", null, screen, Class.forName(screen.getClass().getName() + "_PlaylistManager")));
        host.run();
        assertEquals("[" + pm + ".broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(pm + ".broadcast.ERROR")
                .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
    }
}
