/*
 * Robolectric tests of the six playlist managers' LOAD, EXPAND and CANCEL actions. Each manager is
 * paired with the album arrays it expands and with accessors for the playlist it publishes.
 * Intents are run by calling onHandleIntent directly, so broadcasts can be checked as soon as it
 * returns. LOAD before any save reports NOT_FOUND. EXPAND with saving reports EXPANDED and then
 * SAVED, and a later LOAD reads back an equal playlist, or reports STALE once the file is older
 * than the allowed age. Unreadable files report ERROR_LOADING, and a CANCEL before or during an
 * expand reports CANCELLED_EXPANDING and saves nothing.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The six playlist managers' LOAD, EXPAND (with save) and CANCEL, handled as their intents arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.veldania.thebeatlesmusicalbum.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each manager with the album whose arrays it expands; 057 has none of its own. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String name;
        final String album;
        /**
         * Sets the playlist the manager exposes, as an album screen does before an expand; null
         * clears it.
         */
        final Consumer<Playlist> publish;
        /**
         * Reads the playlist the manager exposes after an action.
         */
        final Supplier<Playlist> current;

        Manager(Class<? extends IntentService> type, String album, Consumer<Playlist> publish,
                Supplier<Playlist> current) {
            this.type = type;
            // For example Audio205062_PlaylistManager becomes Audio205062, the name used in the
            // action and broadcast strings.
            this.name = type.getSimpleName().replace("_PlaylistManager", "");
            this.album = album;
            this.publish = publish;
            this.current = current;
        }
    }

    /**
     * The 205057 manager expands the Audio205135 arrays, and the 205097 manager uses its
     * loaded-playlist accessors instead of the current-playlist ones.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio205057_PlaylistManager.class, "Audio205135",
                Audio205057_PlaylistManager::setCurrentPlaylist, Audio205057_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio205062_PlaylistManager.class, "Audio205062",
                Audio205062_PlaylistManager::setCurrentPlaylist, Audio205062_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio205069_PlaylistManager.class, "Audio205069",
                Audio205069_PlaylistManager::setCurrentPlaylist, Audio205069_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio205097_PlaylistManager.class, "Audio205097",
                Audio205097_PlaylistManager::setLoadedPlaylist, Audio205097_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio205107_PlaylistManager.class, "Audio205107",
                Audio205107_PlaylistManager::setCurrentPlaylist, Audio205107_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio205135_PlaylistManager.class, "Audio205135",
                Audio205135_PlaylistManager::setCurrentPlaylist, Audio205135_PlaylistManager::getCurrentPlaylist),
    };

    private Intent action(Manager m, String action) {
        // For example PACKAGE + "Audio205062.PlaylistManager.action.LOAD".
        return new Intent(PACKAGE + m.name + ".PlaylistManager.action." + action);
    }

    /** The album's array of the kind: files, titles, descriptions or types. */
    private int array(Manager m, String kind) {
        // For example Audio205062 and "files" look up the array Audio205062_track_files;
        // getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(m.album + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent expand(Manager m, String fileName) {
        // Passes the four album arrays and asks for a save, so a successful expand is followed by
        // a SAVED broadcast.
        return action(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist an album screen publishes before it sends EXPAND. */
    private Playlist template(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the "Audio" prefix: Audio205062 gives the id
        // Audio205062/playlist_680923_612854_205062.
        builder.playlistId = m.album + "/playlist_680923_612854_" + m.name.substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = PACKAGE + m.album;
        return builder.build();
    }

    /** Runs an intent as the service's worker thread does. */
    private static void handle(Manager m, IntentService service, Intent intent) throws Exception {
        // Looks up the method declared on the manager's own class and runs it on the test thread,
        // so the work is done before handle returns.
        Method onHandleIntent = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Checks the broadcast sent so many before the last one (0: the last). */
    private void assertBroadcast(Manager m, int before, String broadcast, PlaylistStatus status) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // before 0 picks the last broadcast and before 1 the one just before it.
        Intent sent = all.get(all.size() - 1 - before);
        // The manager's name is the assertion message, so a failure shows which of the six it was.
        assertEquals(m.name, PACKAGE + m.name + ".PlaylistManager.broadcast." + broadcast, sent.getAction());
        if (status != null) {
            assertEquals(m.name, status.name(), sent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadExpandSaveAndLoadAgainInEveryManager() throws Exception {
        for (Manager m : MANAGERS) {
            final String fileName = m.name + "_playlist.json";
            IntentService service = Robolectric.buildService(m.type).create().get();

            // The file has not been written yet, so LOAD reports NOT_FOUND.
            handle(m, service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", fileName));
            assertBroadcast(m, 0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            // EXPAND works from the published template, so it must be in place before the intent
            // runs.
            m.publish.accept(template(m));
            handle(m, service, expand(m, fileName));
            // SAVED is the last broadcast and EXPANDED the one before it.
            assertBroadcast(m, 1, "PLAYLIST_EXPANDED", null);
            assertBroadcast(m, 0, "PLAYLIST_SAVED", null);
            Playlist expanded = m.current.get();
            String[] files = app.getResources().getStringArray(array(m, "files"));
            assertEquals(m.name, files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(m.name, files[i], expanded.getItem(i).uri);
            }
            // The folder is the album name at the start of the playlist id.
            assertEquals(m.album, expanded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(PACKAGE + m.album, expanded.ownerClass);
            assertTrue(new File(app.getFilesDir(), fileName).exists());

            // Clearing the published playlist means the next check can only pass if LOAD read the
            // saved file.
            m.publish.accept(null);
            handle(m, service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", fileName));
            assertBroadcast(m, 0, "PLAYLIST_LOADED", null);
            assertSamePlaylist(expanded, m.current.get());

            // After a 5 ms sleep the file is older than the 2 ms maximum age passed below, so LOAD
            // reports STALE.
            Thread.sleep(5);
            handle(m, service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", fileName)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L));
            assertBroadcast(m, 0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        }
    }

    @Test
    public void unreadablePlaylistFileIsReportedAsALoadingError() throws Exception {
        for (Manager m : MANAGERS) {
            final String fileName = m.name + "_unreadable.json";
            // Text that is not a playlist makes LOAD fail while reading, which is reported as
            // ERROR_LOADING rather than NOT_FOUND.
            Files.write(new File(app.getFilesDir(), fileName).toPath(), "not a playlist".getBytes("UTF-8"));
            IntentService service = Robolectric.buildService(m.type).create().get();

            handle(m, service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", fileName));

            assertBroadcast(m, 0, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void cancelBeforeAnExpandBeginsIsReportedOnce() throws Exception {
        Manager m = MANAGERS[1];
        m.publish.accept(template(m));
        Audio205062_PlaylistManager service = Robolectric.buildService(Audio205062_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, as an incoming intent would, before the expand is
        // handled.
        service.onStartCommand(action(m, "CANCEL"), 0, 1);

        handle(m, service, expand(m, "cancelled.json"));

        // Only one broadcast is sent: the error, with no EXPANDED or SAVED after it.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertBroadcast(m, 0, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled status can also be read back later through readStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio205062_PlaylistManager.readStatus(app));
    }

    /**
     * Compares two playlists field by field and item by item, since a loaded playlist is a
     * different instance from the one that was saved.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertTrue(actual.matches(expected));
        assertEquals(expected.folder, actual.folder);
        assertEquals(expected.source, actual.source);
        assertEquals(expected.ownerClass, actual.ownerClass);
        assertEquals(expected.repeatMode, actual.repeatMode);
        assertEquals(expected.shuffleMode, actual.shuffleMode);
        assertTrue(actual.hasSameOrder(expected));
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertTrue(expected.getItem(i).isSameTrack(actual.getItem(i)));
            assertEquals(expected.getItem(i).description, actual.getItem(i).description);
        }
    }

    /** Sends CANCEL, as onStartCommand gets it, while the expand reads its last array. */
    public static class CancelledWhileExpanding extends Audio205135_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio205135_track_types) {
                        // Sending CANCEL from inside getStringArray, when the track types array is
                        // read, delivers it while the expand is running; start id 2 marks it as a
                        // second request.
                        onStartCommand(new Intent(PACKAGE + "Audio205135.PlaylistManager.action.CANCEL"), 0, 2);
                    }
                    return real.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        Manager m = MANAGERS[5];
        Playlist base = template(m);
        m.publish.accept(base);
        Audio205135_PlaylistManager service =
                Robolectric.buildService(CancelledWhileExpanding.class).create().get();

        // Called directly, so the CANCEL sent from getResources arrives on this same thread in the
        // middle of the expand.
        service.onHandleIntent(expand(m, "cancelled.json"));

        assertBroadcast(m, 0, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The published playlist is still the same template instance, not a partly expanded copy.
        assertSame(base, m.current.get());
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
    }
}
