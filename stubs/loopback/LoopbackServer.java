// Stand-in for the internet radio and file servers that the track data names: one small HTTP
// server on loopback. It serves audio files from a folder (/audio/NAME), an M3U playlist of them
// (/list.m3u), a live stream that loops those files and counts its listeners (/stream), and the
// stream's SHOUTcast v1 status page (/7.html) computed from that state. "?slow=1" makes /audio and
// /list.m3u answer slowly; /page.html is a plain web page.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class LoopbackServer {
    /** The port that the track data names. */
    public static final int PORT = 8741;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final HttpServer server;
    private final File folder;
    private final boolean shoutcast;
    private int listeners, peakListeners, totalListeners;
    private volatile String songTitle = "";

    /** shoutcast false: /7.html answers with an ordinary page instead of the status body. */
    public LoopbackServer(int port, File folder, boolean shoutcast) throws IOException {
        this.folder = folder;
        this.shoutcast = shoutcast;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public LoopbackServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int getListeners() {
        return listeners;
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = "slow=1".equals(exchange.getRequestURI().getQuery());
        try {
            if (path.startsWith("/audio/")) {
                File file = new File(folder, path.substring("/audio/".length()));
                if (!file.isFile() || !file.getParentFile().equals(folder)) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found");
                } else {
                    sendFile(exchange, file, slow);
                }
            } else if (path.equals("/list.m3u")) {
                if (slow) Thread.sleep(10000);
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (File file : audioFiles()) {
                    m3u.append("#EXTINF:-1,").append(file.getName()).append('\n')
                            .append("http://localhost:").append(getPort()).append("/audio/")
                            .append(file.getName()).append('\n');
                }
                send(exchange, HttpURLConnection.HTTP_OK, "audio/x-mpegurl", m3u.toString());
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html") && shoutcast) {
                int cur, peak, unique;
                synchronized (this) {
                    cur = listeners;
                    peak = peakListeners;
                    unique = totalListeners;
                }
                // The second field, stream status, is always 1 here, while a SHOUTcast server
                // reports 0 when no source is connected.
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>" + cur + ",1," + peak + ","
                        + MAX_LISTENERS + "," + unique + "," + BITRATE + "," + songTitle + "</body></html>");
            } else if (path.equals("/page.html") || path.equals("/7.html")) {
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body><h1>Welcome</h1></body></html>");
            } else {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static String contentType(File file) {
        String name = file.getName();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "audio/wav";
    }

    private void sendFile(HttpExchange exchange, File file, boolean slow) throws IOException, InterruptedException {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = slow ? 256 : body.length;
        for (int i = 0; i < body.length; i += chunk) {
            out.write(body, i, Math.min(chunk, body.length - i));
            out.flush();
            if (slow) Thread.sleep(200);
        }
    }

    /** Loops the folder's files to the listener until it hangs up. */
    private void stream(HttpExchange exchange) throws IOException, InterruptedException {
        File[] files = audioFiles();
        synchronized (this) {
            listeners++;
            // Every connection counts as a unique listener here; SHOUTcast counts distinct client
            // addresses.
            totalListeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Loopback radio");
            // A plain HTTP 200 with a chunked body, whereas a SHOUTcast v1 server answers ICY 200
            // OK; no icy-metaint is sent even when asked, so song titles reach clients only
            // through /7.html.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; files.length > 0; i = (i + 1) % files.length) {
                songTitle = files[i].getName();
                out.write(Files.readAllBytes(files[i].toPath()));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException hungUp) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the server on PORT until the process ends; the argument is the audio folder. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/loopback/audio");
        new LoopbackServer(PORT, folder, true).start();
        System.out.println("serving " + folder.getAbsolutePath() + " on http://localhost:" + PORT + "/");
    }
}
