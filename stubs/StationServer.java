/*
 * Station stand-in: the radio stations, file hosts and SHOUTcast status page the app talks to
 * can't be had, so this one small HTTP server on 127.0.0.1 stands in for them.
 * - /NAME       a file of its folder (.wav, .mp3, .m3u, .html), 404 otherwise; /NAME?rate=N
 *               sends it at N bytes a second, as a slow file host does;
 * - /stream     a live stream: one of its audio files in a loop, at the file's byte rate
 *               (SHOUTcast v1 style, icy-name/icy-br headers), counting the connected listeners;
 * - /7.html     the SHOUTcast v1 status line computed from its own state:
 *               CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 *               Like SHOUTcast v1 it gives the stream instead to a client that is not a browser
 *               (no "Mozilla" in its User-Agent).
 * Start: java stubs/StationServer.java   (from the project root)
 * Settings (system properties): station.port (8765), station.dir (stubs/station),
 * station.stream (song.wav, a WAV file of the folder), station.title (the stream's file name),
 * station.max (32), station.bitrate (kbps; from the WAV file's byte rate).
 * Tests call StationServer.startShared() (or new StationServer(0, dir) for a free port) and url("/...").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StationServer {

    private static final Map<String, String> TYPES = Map.of(
            "wav", "audio/wav", "mp3", "audio/mpeg", "m3u", "audio/x-mpegurl", "html", "text/html");

    private static StationServer shared;

    private final HttpServer server;
    private final Path dir;
    private final byte[] stream;
    private final int byteRate;
    public final int port;
    public final int maxListeners;
    public final int bitrate;
    public final String title;

    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean serving;

    public StationServer(int port, Path dir) throws IOException {
        this.dir = dir;
        String streamName = System.getProperty("station.stream", "song.wav");
        stream = Files.readAllBytes(dir.resolve(streamName));
        // WAV header: the byte rate is the little-endian int at offset 28
        byteRate = (stream[28] & 0xff) | (stream[29] & 0xff) << 8 | (stream[30] & 0xff) << 16 | (stream[31] & 0xff) << 24;
        bitrate = Integer.getInteger("station.bitrate", byteRate * 8 / 1000);
        maxListeners = Integer.getInteger("station.max", 32);
        title = System.getProperty("station.title", streamName);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        serving = true;
    }

    /** Starts the server once per JVM, on station.port with station.dir. */
    public static synchronized StationServer startShared() throws IOException {
        if (shared == null) {
            shared = new StationServer(Integer.getInteger("station.port", 8765),
                    Paths.get(System.getProperty("station.dir", "stubs/station")));
        }
        return shared;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public synchronized int currentListeners() {
        return currentListeners;
    }

    public synchronized int peakListeners() {
        return peakListeners;
    }

    public int uniqueListeners() {
        return uniqueAddresses.size();
    }

    public void stop() {
        serving = false;
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        if (path.equals("/stream") || path.equals("/7.html") && (agent == null || !agent.contains("Mozilla"))) {
            stream(ex);
        } else if (path.equals("/7.html")) {
            send(ex, "text/html", status().getBytes(StandardCharsets.UTF_8), 0);
        } else {
            String name = path.substring(1);
            Path file = dir.resolve(name);
            String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
            if (name.contains("/") || type == null || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            } else {
                String query = ex.getRequestURI().getQuery();
                int rate = query != null && query.startsWith("rate=") ? Integer.parseInt(query.substring(5)) : 0;
                send(ex, type, Files.readAllBytes(file), rate);
            }
        }
    }

    private String status() {
        synchronized (this) {
            return "<html><body>" + currentListeners + "," + (serving ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + title + "</body></html>";
        }
    }

    /** Sends the body at once, or paced at rate bytes a second when rate is above 0. */
    private static void send(HttpExchange ex, String type, byte[] body, int rate) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int chunk = rate > 0 ? Math.max(1, rate / 10) : body.length;
            for (int pos = 0; pos < body.length; pos += chunk) {
                out.write(body, pos, Math.min(chunk, body.length - pos));
                out.flush();
                if (rate > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    /** Streams the audio file in a loop, paced at its byte rate, while the listener stays. */
    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", title);
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        int chunk = Math.max(1, byteRate / 10);
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            for (int pos = 0; serving; ) {
                int n = Math.min(chunk, stream.length - pos);
                out.write(stream, pos, n);
                out.flush();
                pos = (pos + n) % stream.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer s = startShared();
        System.out.println("Station stand-in on " + s.url("/") + " (stream: /stream, status: /7.html)");
    }
}
