package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor (the current index) and its shuffle and repeat modes.
 * Lists are made by a {@link PlaylistExpander} from the four parallel resource arrays
 * RadioNNNNNN_track_files/_titles/_descriptions/_types, and saved and loaded by a
 * {@link PlaylistLoader}.
 * <p>
 * Track types, the entries of the _types array (case is ignored): "asset" a file in the list's
 * asset folder, "file" a file on a server, "stream" a live stream, "playlist" an M3U playlist on
 * a server, whose tracks take its place when the list is expanded. Anything else is a file.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skipped. AUTOMATIC: the track ended, so repeat one track and repeat off apply. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /** The owning screen's class name. Lists with the same id are the same playlist. */
    public String id;
    /** The tracks' folder in the assets, "RadioNNNNNN/radio_playlist_515450_260045_NNNNNN". */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    static AudioItem.TrackType parseType(String token) {
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            if (token != null && type.name().equalsIgnoreCase(token.trim())) {
                return type;
            }
        }
        return AudioItem.TrackType.FILE;
    }

    /**
     * True when an entry of the arrays is a remote playlist, so the list has to be expanded (by
     * the screen's playlist manager) before it can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a list is handed to the player. Lists share no state, so there is nothing to
     * prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before, from the first to the last. Returns the new index, -1 when empty. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /**
     * Moves to the next track: a random other one in shuffle mode, else the one after, from the
     * last back to the first. When a track ended (AUTOMATIC), repeat one track stays on it and
     * repeat off ends the list after the last track: then -1 is returned and the cursor stays.
     * Returns the new index, -1 when the list ends or is empty.
     */
    public int next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        boolean ended = mode == AdvanceMode.AUTOMATIC;
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isValidIndex(currentIndex)) {
                currentIndex = random.nextInt(size);
            } else if (size > 1) {
                int other = random.nextInt(size - 1);
                currentIndex = other >= currentIndex ? other + 1 : other;
            }
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (ended && repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /** The same playlist: both have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object, not only the same playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Makes lists. A screen builds its list at once from its resource arrays:
     * {@code new PlaylistExpander(context)}, fields, {@code fromResources(...)}, {@code build()}.
     * A playlist manager expands one on its worker thread:
     * {@code new PlaylistExpander(id, title)}, {@code expand(files, titles, descriptions, types)},
     * {@code build()}; expand fetches each remote playlist and puts its tracks in its place, and
     * cancel() stops it between lines.
     */
    public static class PlaylistExpander {
        /** Becomes the list's folder. */
        public String path;
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public ExpandMode expandMode;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, as they are. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry, and the tracks of each remote playlist in its place. A
         * playlist that cannot be read fails the expansion, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addRemotePlaylist(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Reads an M3U playlist. "#EXTINF:duration,title" gives the next entry its title; a
         * negative duration marks a live stream. Relative entries are resolved against url.
         */
        private void addRemotePlaylist(String url, String description) throws IOException {
            HttpURLConnection connection = HttpUtils.openConnection(url, null, null, 30000, 60000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.startsWith("#EXTINF:-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(url), line).toString(), title,
                                description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a list as JSON to a file in the app's internal storage, with the time of the save,
     * and reads it back: {@code new PlaylistLoader()}, {@code load(context, name)}, then, unless
     * cancelled or failed, {@code timestamp} and {@code getPlaylist(context)}. A missing file
     * throws FileNotFoundException. A manager cancels a job by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the list was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), parseType(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.folder = json.optString("folder", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.link = json.optString("link", null);
                timestamp = json.getLong("timestamp");
                finish();
            } catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The list read by load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("tracks", tracks);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
