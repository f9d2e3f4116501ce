package net.mivorio.dev260045.app515450;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page, /7.html on the stream's host and
 * port, and reports it as a {@link TrackInfo2}.
 */
public class MetadataTask extends TrackInfoTask<String> {
    /** No connection, or a reply other than 200. */
    static final int ERROR_NETWORK = -1;
    /** The reply is not a 7.html line. */
    static final int ERROR_NOT_STATUS = -3;
    /** SHOUTcast v1 answers 7.html with the stream itself to a client that is not a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT_MS = 10000;

    /** Called on the UI thread. A failure calls onError(url, code), then onResult(TrackInfo2.empty()). */
    public interface ResultListener {
        void onError(String url, int code);

        void onResult(TrackInfo2 info);
    }

    private final ResultListener listener;
    private String url;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NETWORK;
                }
                String line = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
                TrackInfo2 info = line != null ? TrackInfo2.parse(line) : null;
                if (info == null) {
                    return ERROR_NOT_STATUS;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_NETWORK;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            listener.onResult((TrackInfo2) result);
        } else {
            listener.onError(url, (Integer) result);
            listener.onResult(TrackInfo2.empty());
        }
    }
}
