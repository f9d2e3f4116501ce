package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio131135's placeholder tracks set as the phone's sounds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "net.mivorio.dev260045.app515450.SetRingtoneService.";

    private final List<String> results = new ArrayList<>();
    private Application app;
    private Playlist list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio131135/radio_playlist_515450_260045_131135";
        list = expander.fromResources(app, R.array.Radio131135_track_files, R.array.Radio131135_track_titles,
                R.array.Radio131135_track_descriptions, R.array.Radio131135_track_types).build();
    }

    private void set(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", list.getItem(index))
                .putExtra(PREFIX + "AUDIO_FOLDER", list.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesRingtoneNotificationAndAlarmSound() {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            int type = 1 << i;
            set(0, type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, flags[i], MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals("Tone", row.getString(1));
                assertEquals(1, row.getInt(2));
                assertTrue(new File(row.getString(3)).length() > 100);
            }
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void aLiveStreamOrATrackWithoutFileGivesAnError() {
        set(2, RingtoneManager.TYPE_RINGTONE);
        set(1, RingtoneManager.TYPE_ALARM);
        list.folder = "missing";
        set(0, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[ERROR, ERROR, ERROR]", results.toString());
    }
}
