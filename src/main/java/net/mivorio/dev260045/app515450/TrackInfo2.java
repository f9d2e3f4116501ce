package net.mivorio.dev260045.app515450;

/**
 * The status of a live stream from its SHOUTcast v1 status page (7.html), whose one line reads
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    /** 1 while the station is on the air, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    private TrackInfo2(String songTitle) {
        this.songTitle = songTitle;
    }

    /** No status: callers compare with it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title the station plays; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html reply, e.g. {@code <html><body>12,1,45,100,10,128,Artist - Title</body></html>}.
     * The song title may hold commas. Returns null when the reply is not such a line.
     */
    static TrackInfo2 parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
