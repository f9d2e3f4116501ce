package net.mivorio.dev260045.app515450;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its AssetFileDescriptor, which it closes; the callback gets
 * null when they can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource refuses what it can't read
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
