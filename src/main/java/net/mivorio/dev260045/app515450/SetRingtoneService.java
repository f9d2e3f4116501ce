package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE
 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track, an asset of the
 * list's folder (AUDIO_FOLDER) or its cached copy, is registered with the media store, copied to
 * the public Ringtones, Notifications or Alarms folder and made the default sound of that type. RINGTONE_SET or ERROR is broadcast locally; a live stream or a track without a file
 * gives ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "net.mivorio.dev260045.app515450.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            if (item != null && !item.type.isLiveStream()) {
                set = setSound(item, folder, type);
            }
        } catch (IOException | RuntimeException e) {
            // A missing asset, or a media store that refuses the track.
            e.printStackTrace();
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies, registers and sets the track; false when it has no file. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String cached = AudioService.getCachedPath(item);
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(AudioService.getAssetPath(folder, item));
        } else if (cached != null) {
            in = new FileInputStream(cached);
        } else {
            return false;
        }
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file in the public folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(file);
            }
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
