package net.mivorio.dev260045.app515450;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StationServer;

/**
 * The start command (see the README): starts the app at its launcher under Robolectric and prints
 * what it shows, with the station stand-in and the services running; with -Dscreen=TITLE it opens that screen from the launcher and prints it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StationServer.startShared();
        ServiceHost host = new ServiceHost();
        Activity launcher = ScreenPrinter.startLauncher();
        System.out.println(ScreenPrinter.text(launcher));
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            Activity shown = ScreenPrinter.open(launcher, screen);
            host.run();
            System.out.println(ScreenPrinter.text(shown));
        }
    }
}
