/*
 * Sends SetRingtoneService the intent for a playlist track and a sound type, then checks the
 * result in RingtoneManager's defaults, the media store and the local broadcasts. The playlist
 * comes from the Radio131135 resource arrays and supplies the extras. The broadcast listener made
 * in setUp records actions in order, so each test checks both the count and the order of results.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio131135's placeholder tracks (0 asset, 1 file, 2 live stream) set as the phone's sounds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "net.mivorio.dev260045.app515450.SetRingtoneService.";

    private Application app;
    private Playlist list;
    private LocalBroadcasts results;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only these two actions are recorded; actions() gives them back as a list that the tests
        // compare in order.
        results = new LocalBroadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio131135/radio_playlist_515450_260045_131135";
        list = expander.fromResources(app, R.array.Radio131135_track_files, R.array.Radio131135_track_titles,
                R.array.Radio131135_track_descriptions, R.array.Radio131135_track_types).build();
    }

    /** Sets track index as sound type, as Radio131135.setSound starts the service. */
    private void set(int index, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", list.getItem(index))
                .putExtra(PREFIX + "AUDIO_FOLDER", list.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service instance is built here rather than through ServiceHost, and each call is
        // expected to be handled before the next query or call.
        LocalBroadcasts.run(Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get(), intent);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSound() throws Exception {
        // The file track has a cached copy; the asset is read from the app.
        String uri = list.getUri(1);
        // Track 1 gets a 3-byte pinned cached copy, which the size check below expects exactly.
        ServiceHost.cachedCopy(uri);
        int[] tracks = {0, 1, 0};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // 1 << i gives 1, 2 and 4: RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, matching the folder and flag at the same index.
            int type = 1 << i;
            set(tracks[i], type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.TITLE, flags[i], MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals(list.getItem(tracks[i]).title, row.getString(1));
                assertEquals(1, row.getInt(2));
                long size = new File(row.getString(3)).length();
                // The cached track must be exactly 3 bytes, while the asset track only has to
                // exceed 1000; the message shows the real size.
                assertTrue(String.valueOf(size), tracks[i] == 1 ? size == 3 : size > 1000);
            }
        }
        // Puts null under the name that cachedCopy registered its cache with.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertEquals(Collections.nCopies(3, PREFIX + "RINGTONE_SET"), results.actions());
    }

    @Test
    public void aLiveStreamOrATrackWithoutFileGivesAnError() throws Exception {
        set(2, RingtoneManager.TYPE_RINGTONE);
        set(1, RingtoneManager.TYPE_ALARM);
        // Track 2 is the live stream and track 1 has no cached copy in this test; a wrong folder
        // should leave the asset track 0 without a file too.
        list.folder = "missing";
        set(0, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "ERROR", PREFIX + "ERROR"), results.actions());
    }
}
