/*
 * Tests of three AsyncTask loaders; every callback is added to one shared list, so both the
 * content and the order are checked. StreamInfoLoader runs against live loopback HTTP servers:
 * MediaServer with its stats, a plain HTML page, a malformed address and a port with nothing
 * listening. LocalInfoLoader and RemoteInfoLoader get their tags from
 * ShadowMediaMetadataRetriever, which holds them per asset data source or per URL.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /** Records the stream callbacks in their order. */
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * Successes add a LoadResult and errors add a "url code" string, so the assertions tell the
     * two apart by type.
     */
    private final StreamInfoLoader.ItemCallback callback = new StreamInfoLoader.ItemCallback() {
        @Override
        public void onLoaded(LoadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    /**
     * get waits up to 20 seconds for doInBackground and throws on timeout; idling the main looper
     * then runs the main-thread work the finished task posted, so callbacks are recorded before
     * any assertion.
     */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamLoaderReadsTheServersFigures() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = MediaServer.start("stubs/server/media", 0);
        try {
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            await(new StreamInfoLoader(callback).execute(stream));
        } finally {
            server.stop(0);
        }
        assertEquals(1, calls.size());
        LoadResult result = (LoadResult) calls.get(0);
        // Live Tone.wav: 8000 bytes a second; no one is listening.
        assertEquals(1, result.online);
        assertEquals(0, result.currentListeners);
        assertEquals(MediaServer.MAX_LISTENERS, result.maxListeners);
        // 8000 bytes a second is 64000 bits a second, which is 64 kbit/s.
        assertEquals(64, result.bitrate);
        assertEquals("Live Tone", result.getDescription());
    }

    @Test
    public void streamLoaderReportsTheUrlAndCodeThenTheEmptyResult() throws Exception {
        // A reachable loopback server that answers 200 with an HTML page, not with stream stats.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        int closedPort;
        // The socket is bound to a free port and closed at once, so connections to that port are
        // expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String notStats = "http://localhost:" + other.getAddress().getPort() + "/live";
        String unreachable = "http://localhost:" + closedPort + "/live";
        try {
            await(new StreamInfoLoader(callback).execute(notStats));
            await(new StreamInfoLoader(callback).execute("no stream"));
            await(new StreamInfoLoader(callback).execute(unreachable));
        } finally {
            other.stop(0);
        }
        // -1 and -3 are kept by the screens; -2 (I/O) may work when asked again.
        assertEquals(notStats + " -1", calls.get(0));
        // assertSame: each failure is followed by the one shared empty result, not merely an equal
        // one.
        assertSame(LoadResult.empty(), calls.get(1));
        assertEquals("no stream -3", calls.get(2));
        assertSame(LoadResult.empty(), calls.get(3));
        assertEquals(unreachable + " -2", calls.get(4));
        assertSame(LoadResult.empty(), calls.get(5));
        assertEquals(6, calls.size());
    }

    @Test
    public void tagLoadersHandTheTagsToTheListener() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor tagged = assets.openFd("Audio205062/track1.wav");
        // As the device reads the file: artist and year set, no album tag.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        // The tags are registered under a data source built from the same descriptor, offset and
        // length that the loader is given.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1965");
        String url = "http://localhost:8080/Audio205097/track2.wav";
        // This URL only has an album tag registered with the shadow.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote");

        await(new LocalInfoLoader(listener).execute(tagged));
        // track2.wav has no metadata registered, and the listener receives null (checked below).
        await(new LocalInfoLoader(listener).execute(assets.openFd("Audio205062/track2.wav")));
        await(new RemoteInfoLoader(listener).execute(url));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Quartet", info.artist);
        // A tagged file with no album tag gives an empty string, while a file with no tags at all
        // gives a null TrackInfo.
        assertEquals("", info.album);
        assertEquals("1965", info.year);
        assertNull(calls.get(1));
        assertEquals("Remote", ((TrackInfo) calls.get(2)).album);
        assertEquals(3, calls.size());
    }
}
