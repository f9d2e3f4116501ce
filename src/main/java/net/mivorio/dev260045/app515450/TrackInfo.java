package net.mivorio.dev260045.app515450;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
