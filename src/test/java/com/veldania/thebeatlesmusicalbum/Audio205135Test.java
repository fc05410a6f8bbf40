/*
 * Drives the Audio205135 screen under Robolectric through the AppHost helper. Each test launches
 * the app, opens the screen into the screen field, acts on rows, buttons and menus, and checks the
 * running AudioService, the views, dialogs, shared text and ringtone settings. host.runUntilQuiet
 * follows each action that starts background work, so its results have landed before the asserts.
 * Small helpers read view visibility, whether a ProgressDialog is up, and the texts of the track
 * info dialog.
 */
package com.veldania.thebeatlesmusicalbum;

import static com.veldania.thebeatlesmusicalbum.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The AppHost shadow classes stand in for the context and dialog behaviour in every test of this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContextImpl.class, AppHost.HostDialogs.class,
        AppHost.HostDialogs.OfAppCompatActivity.class})
public class Audio205135Test {

    // The URL of row 1's track (Tone J): metadata and exceptions are registered against it, and
    // the context-menu share text ends with it.
    private static final String REMOTE_TRACK = "http://localhost:8080/Audio205135/track2.wav";

    // JUnit makes a new instance per test, so each test gets its own AppHost.
    private final AppHost host = new AppHost();
    // Reassigned after each rotation, because the helpers must read the recreated activity, not
    // the destroyed one.
    private Audio205135 screen;

    @Before
    public void openTheScreen() throws Exception {
        host.launch();
        host.open(4);
        // The cast throws ClassCastException if the top activity after opening is not this screen.
        screen = (Audio205135) host.top();
    }

    // INVISIBLE and GONE both count as hidden here; an id missing from the layout throws
    // NullPointerException.
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean waitDialogShown() {
        // ShadowDialog keeps dialogs after they are dismissed, so isShowing decides whether a wait
        // dialog is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The track info dialog's texts: the title, then each shown section's text. */
    private String trackInfo() {
        View view = host.shownDialog().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder(text(view, R.id.title_text));
        // Sections are appended in this fixed order and hidden ones are skipped, so artist and
        // year set without an album give "Tone J | Quartet | 1965 | ...".
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            if (view.findViewById(id).getVisibility() == View.VISIBLE) {
                texts.append(" | ").append(text(view, id));
            }
        }
        return texts.toString();
    }

    @Test
    public void listShowsTheAlbumsTracksAndRefreshSpinsWhileItExpands() throws Exception {
        assertEquals("Tone I", text(host.row(0), R.id.row_title));
        assertEquals("A short tone bundled with the app", text(host.row(0), R.id.row_description));
        assertEquals("Tone J", text(host.row(1), R.id.row_title));
        assertEquals("A short tone from the media server", text(host.row(1), R.id.row_description));
        assertEquals("Live Tone", text(host.row(2), R.id.row_title));
        assertEquals("A tone played live by the media server", text(host.row(2), R.id.row_description));
        // Expanded, then saved for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio205135_PlaylistManager.getStatus(screen));
        // Before any refresh, the refresh item's action view (the spinner) is collapsed.
        assertFalse(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // The click expands the spinner, and it stays expanded until the background refresh ends
        // in runUntilQuiet.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.runUntilQuiet();
        assertFalse(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The refreshed list still has the live stream in row 2.
        assertEquals("Live Tone", text(host.row(2), R.id.row_title));
    }

    @Test
    public void tapPlaysTheTrackThroughAudioServiceAndTheControlsFollow() throws Exception {
        // Each track repeats until another is chosen, so that the clock cannot end it.
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        AudioService service = host.runningService(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone I", service.getCurrentItem().title);
        assertEquals("Tone I", host.text(R.id.track_title));
        // The bundled tone's total length as the screen formats it.
        assertEquals("0:01", host.text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // The seek is made while paused and reaches the service as a position of 600.
        host.seek(600);
        assertEquals(600, service.getPosition());
        // Next and prev step through the list order: row 0 to row 1 and back.
        host.click(R.id.next);
        assertEquals("Tone J", service.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Tone I", service.getCurrentItem().title);
        // Stopping from the options menu also resets the title and current-time views.
        host.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKeptAcrossRestarts() throws Exception {
        // One click on each indicator gives SHUFFLE and ONE_TRACK; the menu item then moves repeat
        // to ALL_TRACKS.
        host.click(R.id.indicator_shuffle);
        host.click(R.id.indicator_repeat);
        AudioService service = host.runningService(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Pausing and stopping, then restarting, mimics leaving the screen and coming back; the
        // modes must come back from storage.
        host.topController().pause().stop();
        host.runUntilQuiet();
        host.topController().restart().start().resume();
        host.runUntilQuiet();
        // The service is fetched again rather than reusing the earlier reference.
        service = host.runningService(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = host.optionsMenu();
        // Called directly so the menu's checked states are refreshed from the restored modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesATrackFromTheContextMenuAndThePlayingTrackFromTheOptionsMenu() throws Exception {
        host.contextMenu(1, R.string.audio_context_menu_share);
        // A context-menu share of a remote track puts its title and URL in the text.
        assertEquals("Listening to Tone J " + REMOTE_TRACK, host.sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the options share falls back to listening_to formatted with the
        // app name.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), host.sharedText());
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The playing bundled track is shared by title alone, with no URL.
        assertEquals("Listening to Tone I", host.sharedText());
    }

    @Test
    public void trackInfoShowsATracksTagsAndTheLiveStreamsFigures() throws Exception {
        // No album is set, so the album section is hidden and missing from the expected text.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1965");
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        assertEquals("Tone J | Quartet | 1965 | A short tone from the media server", trackInfo());
        ((AlertDialog) host.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Row 2 is the live stream, so the dialog also shows the server's figures.
        host.contextMenu(2, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        // The stream's song title, then the server's figures (its listeners vary).
        String info = trackInfo();
        assertTrue(info, info.startsWith("Live Tone\n\nLive Tone | Stream is online\nListeners: "));
        assertTrue(info, info.endsWith("\nMax listeners: 32\nBitrate: 64 kbps | A tone played live by the media server"));
    }

    @Test
    public void trackInfoFailureClosesTheWaitDialog() throws Exception {
        // The retriever throws for this data source, which has no headers.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_TRACK, null),
                new IllegalArgumentException("no such file"));
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        assertFalse(waitDialogShown());
        // After the failure, the dialog still opens with only the row's own title and description.
        assertEquals("Tone J | A short tone from the media server", trackInfo());
    }

    @Test
    public void setsATrackAsSoundThroughSetRingtoneServiceAfterThePermissionDialogs() throws Exception {
        // Storage is mounted and the permission granted, so the first request needs no dialogs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(0, R.string.audio_context_menu_notification_sound);
        host.runUntilQuiet();
        // Only the chosen type is set: notification gets a URI and ringtone stays null.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // A live stream has no file to copy.
        host.contextMenu(2, R.string.audio_context_menu_ringtone);
        host.runUntilQuiet();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both write-settings and storage denied, the request goes through each permission
        // step in turn.
        host.allowWriteSettings(false);
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        host.runUntilQuiet();
        // Accepting the write-settings explanation dialog leads on to the device's settings
        // screen.
        host.accept(R.string.write_settings_permission_request);
        host.runUntilQuiet();
        // The device's settings screen allows writing, then the storage permission is granted.
        host.allowWriteSettings(true);
        // Delivers the settings screen's result to the activity by hand.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // The alarm is still unset, because the storage permission is still denied at this point.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        host.grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsThePlaybackAndTheTrackInfo() throws Exception {
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        String info = trackInfo();
        // rotate returns the recreated activity, which must replace the old reference before any
        // view is read.
        screen = (Audio205135) host.rotate();
        assertEquals("Tone I", host.text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // The open track info dialog survives rotation with identical text.
        assertEquals(info, trackInfo());
        ((AlertDialog) host.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Turned while the bundled track's info is being read: it is read again.
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        screen = (Audio205135) host.rotate();
        assertFalse(waitDialogShown());
        // The bundled track has no tags, so only its title and description show.
        assertEquals("Tone I | A short tone bundled with the app", trackInfo());
    }

    @Test
    public void timeBlinksWhilePausedNotWhilePlaying() throws Exception {
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        // While playing, every sample sees the time visible.
        assertEquals(setOf(View.VISIBLE), timeVisibilities());

        host.click(R.id.pause);
        // While paused, the time toggles, so both visibilities turn up within the window.
        assertEquals(setOf(View.VISIBLE, View.INVISIBLE), timeVisibilities());

        host.click(R.id.play);
        assertEquals(setOf(View.VISIBLE), timeVisibilities());
    }

    private static Set<Integer> setOf(Integer... values) {
        return new HashSet<Integer>(Arrays.asList(values));
    }

    /** The current time's visibilities over a second and a half. */
    private Set<Integer> timeVisibilities() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }
}
