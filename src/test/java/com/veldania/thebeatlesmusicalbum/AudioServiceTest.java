/*
 * Robolectric tests of the audio service as the album screens drive it, with every media source
 * reported as a two-second tone. Setup binds the service, gives it the two-track Audio205062
 * playlist and sets the start index to 0. Each test then sends actions through onStartCommand and
 * idles the main looper so the player's prepare and completion callbacks run. Results are read
 * back from the STATE_CHANGED broadcasts, in send order, and from the service's getters.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String PREFIX = "com.veldania.thebeatlesmusicalbum.";

    private Application app;
    /**
     * The instance reached through the binder's serviceRef, which is the one the actions are sent
     * to.
     */
    private AudioService service;
    private Playlist playlist;

    /**
     * The device's part: every data source is a 2 s tone. Then the screens' part: bind with the
     * START intent and hand over album Audio205062 (two bundled tracks).
     */
    @Before
    public void setUp() {
        twoSecondTones();
        app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // Builds and creates the service with the START intent so that onBind below gets the same
        // intent the screens send.
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
        playlist = albumPlaylist();
        service.setPlaylist(playlist);
        // The index played when a play intent carries no usable track index, as the last test
        // shows with an index of -1.
        service.trackIndex = 0;
        service.setAutoStart(false);
    }

    /** The device's part: every data source is a 2 s tone. */
    static void twoSecondTones() {
        // Every data source reports a duration of 2000 ms, which the duration and completion
        // checks depend on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static Playlist albumPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = "Audio205062/playlist_test";
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio205062_track_files,
                R.array.Audio205062_track_titles, R.array.Audio205062_track_descriptions,
                R.array.Audio205062_track_types).build();
    }

    /** Sends an action as the screens do, then lets the player prepare. */
    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative index leaves the extra out, which is how pause, next and stop are sent.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        // Flags 0 and start id 1, as for a first start request.
        service.onStartCommand(intent, 0, 1);
        // Runs the tasks queued on the main looper, such as the prepared callback, so the state
        // after preparation is reached before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // Each state broadcast must be addressed to the app's own package, not sent to
                // every app.
                assertEquals(app.getPackageName(), intent.getPackage());
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPreparesAndPlaysTheTrack() {
        send(service, service.getPlayAction(), 0);

        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(playlist.getItem(0).title, service.getTrackTitle());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // The 2000 ms duration comes from the media info provider set in twoSecondTones.
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pauseThenPlayResumes() {
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 0);

        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAtTheLastTrackStopsOrWraps() {
        send(service, service.getPlayAction(), 1);
        send(service, service.getNextAction(), -1);
        // Under the default repeat mode, next from track 1, the last of two, stops playback and
        // leaves the position at -1.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        send(service, service.getNextAction(), -1);
        // With ALL_TRACKS the same step wraps to track 0 and keeps playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void oneTrackReplaysOnCompletion() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 0);
        // Moving the clock 2500 ms passes the end of the 2000 ms tone, so completion fires and
        // ONE_TRACK prepares the same item again.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void badIndexBroadcastsErrorAndNoIndexPlaysTrackIndex() {
        // An explicit index of -1 is treated like a missing one, so the track index 0 set in setUp
        // is played.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", -1), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Preparing", "Playing"), states());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service, service.getStopAction(), -1);
        // Clearing the recorded broadcasts makes the error below the first one in the list.
        shadowOf(app).clearBroadcastIntents();

        // Index 5 is past the end of the two-track album.
        send(service, service.getPlayAction(), 5);

        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
