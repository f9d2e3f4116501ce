package net.mivorio.dev260045.app515450;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries by key (the track's URL). The files live in one directory on the
 * external storage; an entry keeps its file's name there. AudioCacheService keeps one map per
 * file name, which AudioCacheLoader and AudioCacheSaver read and write as JSON.
 */
public class AudioCacheMap {

    /** Told the outcome of deleting an entry's file. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A map that belongs to no service. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /** Told every state change (setState). */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int bytes) {
        obtain(key).progress = bytes;
    }

    /** The entry for key, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** An entry with a file. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /** Any entry. */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The file of the entry for key, "" for an entry without one. A key that is no entry is taken
     * as a file name (CacheItem.fileName) in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A new file in the cache directory for key: the name from the URL, after a hash of the
     * whole URL so files of the same name from two places differ.
     */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Takes over other's entries, which win over entries of the same key here. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** Writes the entries (state, pinned, file name) as JSON. */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("pinned", item.pinned).put("fileName", item.fileName));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map written by write. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.fileName = entry.optString("fileName", null);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
