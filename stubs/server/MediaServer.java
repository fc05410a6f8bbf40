package com.veldania.thebeatlesmusicalbum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote audio host (not part of the app; a test source root). Serves, on the
 * loopback interface only:
 * - every file under the folder, with the content type its name gives (e.g. /Audio205097/track2.wav);
 * - /stream, a live stream that plays live/Live Tone.wav in a loop, in real time (a WAV header, then the
 *   samples over and over; each connection ends after STREAM_LOOPS plays);
 * - /7.html, SHOUTcast v1 stats for that stream: current,status,peak,max,unique,bitrate,title, computed from
 *   the server's own open stream connections and the track it streams.
 * Run: java stubs/server/MediaServer.java stubs/server/media 8080. Tests call start(folder, 0) and stop(0).
 */
public class MediaServer {

    static final String STREAM_TRACK = "live/Live Tone.wav";
    static final int MAX_LISTENERS = 32;
    static final int STREAM_LOOPS = 300;

    private final Path root;
    // One entry per open stream connection: the client's address.
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    private MediaServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("MediaServer: http://localhost:" + server.getAddress().getPort() + "/ serves " + args[0]);
    }

    /** Starts a server for folder on the loopback port (0: a free one; see getAddress()). */
    public static HttpServer start(String folder, int port) throws IOException {
        final MediaServer media = new MediaServer(Paths.get(folder).toAbsolutePath().normalize());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/stream")) {
                    media.serveStream(exchange);
                } else if (path.equals("/7.html")) {
                    media.serveStats(exchange);
                } else {
                    media.serveFile(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        // A stream holds its thread for as long as it plays, so each exchange gets one.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "MediaServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        final Path track = root.resolve(STREAM_TRACK);
        final byte[] wav = Files.readAllBytes(track);
        final int[] layout = wavLayout(wav);
        final int dataStart = layout[0], dataLength = layout[1], byteRate = layout[2];
        final InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", contentType(track));
            exchange.sendResponseHeaders(200, 0);
            // The header announces all the plays as one data chunk.
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(4, dataStart - 8 + dataLength * STREAM_LOOPS);
            header.putInt(dataStart - 4, dataLength * STREAM_LOOPS);
            out.write(wav, 0, dataStart);
            // A tenth of a second of samples at a time, in real time.
            final int chunk = Math.max(1, byteRate / 10);
            for (int i = 0; i < STREAM_LOOPS; i++) {
                for (int pos = 0; pos < dataLength; pos += chunk) {
                    int length = Math.min(chunk, dataLength - pos);
                    out.write(wav, dataStart + pos, length);
                    out.flush();
                    Thread.sleep(1000L * length / byteRate);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        final Path track = root.resolve(STREAM_TRACK);
        final boolean online = Files.isReadable(track);
        final int bitrate = online ? wavLayout(Files.readAllBytes(track))[2] * 8 / 1000 : 0;
        final String name = track.getFileName().toString();
        final String title = online ? name.substring(0, name.lastIndexOf('.')) : "";
        final int current, unique, peak;
        synchronized (this) {
            current = listeners.size();
            unique = new HashSet<InetAddress>(listeners).size();
            peak = peakListeners;
        }
        send(exchange, 200, "text/html", "<html><body>" + current + "," + (online ? 1 : 0) + "," + peak + ","
                + MAX_LISTENERS + "," + unique + "," + bitrate + "," + title + "</body></html>");
    }

    /** Returns {offset of the samples, their length, bytes per second} of a RIFF WAVE file. */
    private static int[] wavLayout(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int pos = 12; pos + 8 <= wav.length; pos += 8 + ((buffer.getInt(pos + 4) + 1) & ~1)) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                byteRate = buffer.getInt(pos + 16);
            } else if (id.equals("data")) {
                return new int[] { pos + 8, Math.min(buffer.getInt(pos + 4), wav.length - pos - 8), byteRate };
            }
        }
        throw new IllegalArgumentException("Not a WAVE file");
    }

    private static String contentType(Path file) {
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return type != null ? type : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
