package net.mivorio.dev260045.app515450;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the downloader and the playlist expander.
 */
public class HttpUtils {

    /** Told how a download goes; onProgress returns true to stop it. */
    public interface ProgressListener {
        int getProgressInterval();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET connection. A null accept header or user agent leaves that header out.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of mimeTypes
     * (compared without case). "text/html; charset=utf-8" is text/html.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file, reporting progress every getProgressInterval bytes
     * and once at the end. An error status throws (FileNotFoundException for 404). A stopped or
     * failed download deletes the part written, so no partial file passes for a finished one.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes - reported >= listener.getProgressInterval()) {
                    reported = bytes;
                    if (listener.onProgress(bytes)) {
                        return;
                    }
                }
            }
            complete = !listener.onProgress(bytes);
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
