package net.mivorio.dev260045.app515450;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.StationServer;

/**
 * A screen opened from the launcher with the station stand-in and the app's services running,
 * and the ways a person works its list rows and track-info dialog.
 */
abstract class ScreenFixture<T extends Activity> {
    static StationServer station;

    final String title;
    ServiceHost host;
    ActivityController<T> controller;
    T screen;

    ScreenFixture(String title) {
        this.title = title;
    }

    @Before
    public void open() throws Exception {
        // Here and not before the class: a parameterized runner runs that outside the sandbox too.
        station = StationServer.startShared();
        host = new ServiceHost();
        reopen();
    }

    /** Opens the screen from the launcher and runs what it starts. */
    @SuppressWarnings("unchecked")
    T reopen() throws Exception {
        controller = (ActivityController<T>) ScreenPrinter.openController(ScreenPrinter.startLauncher(), title);
        screen = controller.get();
        host.run();
        return screen;
    }

    /** Stops the screen, so its receivers don't hear the next test's broadcasts. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Clicks the screen's view and runs what that starts. */
    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Picks the options item and runs what that starts. */
    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    View row(int position) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context item of that group; false when it isn't offered. */
    boolean contextItem(int position, int group) {
        return contextItem(position, item -> item.getGroupId() == group);
    }

    /** Long-presses the row and picks the first context item that matches; false when none is offered. */
    boolean contextItem(int position, Predicate<MenuItem> which) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (which.test(item)) {
                screen.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }
}
