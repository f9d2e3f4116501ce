package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio131173's own path that the walk (ScreenWalkTest) does not reach: its Radio131173$15, a
 * second copy of the live-stream listener beside MetadataListener, which the screen itself uses.
 * Its list expands to: 0 Tone (asset), 1 Song (file), 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131173Test extends ScreenFixture<Radio131173> {

    public Radio131173Test() {
        super("Radio 131173");
    }

    @Test
    public void itsOtherLiveListenerKeepsABadStationAndShowsTheStatus() {
        Radio131173$15 listener = new Radio131173$15(screen, item(2));
        listener.onError("http://127.0.0.1:1/stream", -1);
        listener.onError("http://127.0.0.1:2/stream", -2);
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        listener.onResult(TrackInfo2.empty());
        host.run();
        assertEquals("Live", dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);
    }
}
