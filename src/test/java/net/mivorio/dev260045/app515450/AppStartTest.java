/*
 * Boots the app under Robolectric and checks two things its manifest sets up: the launcher
 * activity, whose screen text, read through ScreenPrinter, must contain every title of
 * R.array.radio_titles, and the decode format that Glide ends up with.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherFromTheManifestListsTheScreens() throws Exception {
        Activity launcher = ScreenPrinter.startLauncher();
        assertTrue(launcher instanceof RadioListActivity);
        String shown = ScreenPrinter.text(launcher);
        for (String title : launcher.getResources().getStringArray(R.array.radio_titles)) {
            assertTrue(shown, shown.contains(title));
        }
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        // Glide 3 decodes to RGB_565 unless a module says otherwise; it keeps the format private.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        // Without setAccessible the read of the private field throws IllegalAccessException.
        format.setAccessible(true);
        // Glide.get builds the Glide singleton on its first call, and only then are the module's
        // options applied, so the field is read from that instance.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
