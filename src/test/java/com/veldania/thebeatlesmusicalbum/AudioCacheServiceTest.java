/*
 * Tests AudioCacheService against a local HTTP server that serves files from stubs/server/media.
 * Instead of relying on automatic service starts, the test takes each intent passed to
 * startService and round-trips it through a Parcel. It then hands the intent to a
 * ServiceController built once per service class, with rising start ids. A receiver registered in
 * setUp records every cache broadcast. await repeats delivery and main-looper idling until a
 * broadcast with the wanted action shows up or ten seconds pass, and the tests then check files on
 * disk and the service's item state.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A path relative to the working directory: the server serves it, and the tests read it
     * directly to compare bytes.
     */
    private static final String MEDIA = "stubs/server/media";

    private HttpServer server;
    private Application app;
    /**
     * Keyed by service class name, so a service is created once and later intents reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never cleared within a test, so await also matches broadcasts that arrived earlier in the
     * same test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        // url builds addresses from server.getAddress().getPort(), the port actually bound, so no
        // fixed port is needed here.
        server = MediaServer.start(MEDIA, 0);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_ERROR,
                AudioCacheService.BROADCAST_ACTION_DELETED, AudioCacheService.BROADCAST_ACTION_SAVED,
                AudioCacheService.BROADCAST_ACTION_LOADED, FileDownloader.BROADCAST_ACTION_CANCELLED }) {
            filter.addAction(action);
        }
        // Intents carrying the DEFAULT category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so broadcasts are recorded only when await idles it.
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no delay for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cache() {
        // Throws NullPointerException if no intent has been delivered yet, since the controller is
        // created on first delivery.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    private void send(String action, String extra, String value) {
        // Explicit intent, so it is routed by component class name in deliverStartedServices.
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        app.startService(intent);
    }

    /**
     * The host's part: hands each started intent, parcelled as Android does, to its service, created
     * once.
     */
    private void deliverStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Parcel parcel = Parcel.obtain();
            // Writing and reading the intent back marshals its extras as they would be across
            // processes, instead of passing the same object along.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Lets the service read extras with the test's class loader after unmarshalling.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Flags are 0, and start ids count up from 1 across every delivery in the test.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the services and the main looper until a broadcast of action arrives. */
    private Intent await(String action) throws Exception {
        // Polls in real time with a 10 s deadline and 10 ms pauses, because downloads run on real
        // threads and the server is real.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        fail("No broadcast " + action);
        // Unreachable, since fail throws; it is there for the compiler.
        return null;
    }

    private String download(String uri) throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // The DOWNLOADED broadcast names the local file in EXTRA_TO_PATH.
        return await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadPutsTheTrackUnderTheCachePath() throws Exception {
        String uri = url("/Audio205097/track2.wav");
        String path = download(uri);

        // The separator check makes sure the file is inside the cache directory, not just named
        // with the same prefix.
        assertTrue(path, path.startsWith(cache().getCachePath() + File.separator));
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "Audio205097/track2.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(uri));
    }

    @Test
    public void htmlAnswerIsRefusedAndLeavesNoFile() throws Exception {
        String uri = url("/7.html");
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        await(AudioCacheService.BROADCAST_ACTION_ERROR);

        assertEquals(CacheState.ERROR, cache().getStatus(uri));
        assertFalse(cache().isCached(uri));
        // Refusing the HTML answer also leaves the cache directory empty.
        assertEquals(0, new File(cache().getCachePath()).list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/stream");
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        await(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);
        // Called on the service instance directly rather than through an intent.
        cache().cancelDownload(uri);
        // The stream plays for minutes: only the cancel ends the download within await's time.
        await(FileDownloader.BROADCAST_ACTION_CANCELLED);

        // A cancelled download keeps its item in CANCELLED state but leaves no partial file.
        assertEquals(CacheState.CANCELLED, cache().getStatus(uri));
        assertEquals(0, new File(cache().getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemUnavailable() throws Exception {
        String uri = url("/Audio205135/track2.wav");
        String path = download(uri);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        await(AudioCacheService.BROADCAST_ACTION_DELETED);

        assertFalse(new File(path).exists());
        // The item is kept after the delete but is no longer cached.
        assertTrue(cache().hasItem(uri));
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = url("/Audio205135/track2.wav");
        String path = download(uri);
        List<Runnable> deletes = new ArrayList<>();
        // Queued AsyncTask work is collected instead of run, so the delete can be finished after
        // the service is gone.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        deliverStartedServices();
        services.get(AudioCacheService.class.getName()).destroy();
        // Runs the queued delete only after the service's destroy.
        deletes.forEach(Runnable::run);
        await(AudioCacheService.BROADCAST_ACTION_DELETED);

        assertFalse(new File(path).exists());
    }

    @Test
    public void saveThenLoadGivesBackTheSameItems() throws Exception {
        String uri = url("/Audio205107/track2.wav");
        String path = download(uri);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        await(AudioCacheService.BROADCAST_ACTION_SAVED);
        // Corrupts the in-memory item after saving, so the asserts can only pass if the load
        // replaced it.
        cache().setProgressStatus(uri, 50, CacheState.ERROR);
        cache().setAvailable(uri, false);
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        await(AudioCacheService.BROADCAST_ACTION_LOADED);

        CacheItem item = cache().getItem(uri);
        assertEquals(path, item.path);
        assertTrue(item.available);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The loaded item has progress 0, not the 50 set before the load.
        assertEquals(0, item.progress);
    }

    @Test
    public void missingCacheFileLoadsAsAnEmptyMap() throws Exception {
        String uri = url("/Audio205097/track2.wav");
        download(uri);
        // Loading a file that does not exist still sends LOADED, and leaves the service with no
        // items.
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing.dat");
        await(AudioCacheService.BROADCAST_ACTION_LOADED);

        assertFalse(cache().hasItem(uri));
    }
}
