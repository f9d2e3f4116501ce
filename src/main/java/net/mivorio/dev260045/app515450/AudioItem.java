package net.mivorio.dev260045.app515450;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track the uri is a file name inside the playlist's
 * folder of the assets; otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the types arrays name it in lower case (see Playlist). */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** A file on a server, which can be downloaded into the cache. */
        FILE,
        /** A live stream: never cached, its track info comes from the station. */
        STREAM,
        /** A playlist on a server, replaced by its tracks when the list is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no other item, not even another empty one. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file on a server, which may be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    /** The uri is a network URL worth sharing or showing. */
    public boolean isRemote() {
        return !isAsset() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: both have the same uri. Null and empty items match nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
