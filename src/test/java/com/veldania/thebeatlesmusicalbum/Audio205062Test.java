/*
 * Drives the album screen through AppHost as a person would, then checks what the screen shows and
 * what the running AudioService reports. Before each test, the app is launched from its launcher
 * and entry 0 of the launcher's list is tapped. Each test then taps rows, controls, menus and
 * dialogs, and lets the app run until it is quiet. The screen field always holds the current top
 * activity, so it must be taken again from each rotate, because recreating the activity makes a
 * new instance.
 */
package com.veldania.thebeatlesmusicalbum;

import static com.veldania.thebeatlesmusicalbum.AppHost.dialogText;
import static com.veldania.thebeatlesmusicalbum.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * HostContextImpl sends each bindService through host.prepareBind, so runningService returns the
 * same AudioService object that the screen is bound to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContextImpl.class)
public class Audio205062Test {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own stack of
     * activities, map of services and background pool.
     */
    private final AppHost host = new AppHost();
    private Audio205062 screen;

    @Before
    public void openTheScreen() throws InterruptedException {
        // This is set before launch, so the app finds external storage mounted from its first
        // screen onwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.launch();
        // Entry 0 must open Audio205062, or the cast on the next line fails.
        host.open(0);
        screen = (Audio205062) host.top();
    }

    @Test
    public void listsTheAlbumsTracks() {
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone A", text(host.row(0), R.id.row_title));
        assertEquals("Tone B", text(host.row(1), R.id.row_title));
        assertEquals("A short tone bundled with the app",
                text(host.row(1), R.id.row_description));
        // Nothing plays yet: the controls offer play, not pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsThroughAudioServiceAndTheControlsFollow() throws InterruptedException {
        host.row(0).performClick();
        // performClick alone only queues the service start and bind; runUntilQuiet delivers them
        // and lets the player prepare.
        host.runUntilQuiet();
        AudioService service = host.runningService(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", host.text(R.id.track_title));
        // The total time comes from the data chunk's size over the byte rate, as
        // giveMediaDurations reads it from the track's WAV header.
        assertEquals(TimeFormatter.format(service.getDuration()), host.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        host.click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Tone A", host.text(R.id.track_title));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Seeking while paused must move the service's position to exactly the seek bar's
        // progress.
        host.seek(500);
        assertEquals(500, service.getPosition());
        host.click(R.id.play);
        assertTrue(service.isPlaying());

        // option asserts that the screen handled the stop item before the app runs on.
        host.option(R.id.stop);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() throws InterruptedException {
        host.click(R.id.indicator_shuffle);
        host.click(R.id.indicator_repeat);
        AudioService service = host.runningService(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A mode that is on is drawn with the same ColorFilter as the play control, so equal
        // filters mean shuffle is shown as active.
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The options menu sets them too; a new screen shows the stored modes.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Neither click runs the app; the rotate that follows runs it until it is quiet.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen = (Audio205062) host.rotate();
        android.view.Menu menu = screen.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The indicators show them: repeat in the active tint of the controls, shuffle not.
        ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertNotEquals(active, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() throws InterruptedException {
        // contextMenu only taps the entry, so runUntilQuiet is needed before the track info dialog
        // is shown.
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        Dialog dialog = host.shownDialog();
        assertNotNull(dialog);
        assertEquals("Tone A", dialogText(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app",
                dialogText(dialog, R.id.description_text));

        // A rotation keeps what the dialog shows (Robolectric does not bring managed dialogs back).
        screen = (Audio205062) host.rotate();
        // The new screen must rebuild its dialog from these fields, because the managed dialog
        // itself is not brought back.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", screen.trackInfoTitle);
        assertEquals("A short tone bundled with the app", screen.trackInfoDescription);
    }

    @Test
    public void setAsRingtoneReachesSetRingtoneService() throws InterruptedException {
        // Granting storage first keeps the screen from asking for it, so no dialog stands between
        // the tap and the toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(1, R.string.audio_context_menu_ringtone);
        host.runUntilQuiet();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(screen.getString(R.string.ringtone_set_ringtone, "Tone B"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsFirst() throws InterruptedException {
        // With write settings denied, the sound entry first shows the rationale dialog; tapping OK
        // starts the system's write-settings screen for a result.
        host.allowWriteSettings(false);
        host.contextMenu(0, R.string.audio_context_menu_notification_sound);
        host.accept(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Back from the settings screen with the permission: the storage rationale comes next.
        host.allowWriteSettings(true);
        // Setting the rationale flag makes the screen explain the storage permission before it
        // asks, so the second accept finds that dialog.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.accept(R.string.file_save_permission_request);
        host.grantStorage();
        assertEquals(screen.getString(R.string.ringtone_set_notification, "Tone A"), ShadowToast.getTextOfLatestToast());
        // Only the notification sound was set, so the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrackOrTheApp() throws InterruptedException {
        host.contextMenu(1, R.string.audio_context_menu_share);
        // No runUntilQuiet may come between the share and sharedText, because it would take the
        // ACTION_SEND intent off the queue as an activity outside the app.
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), host.sharedText());

        // With nothing played yet, the options menu shares the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                host.sharedText());
    }

    @Test
    public void rotationKeepsThePlaybackState() throws InterruptedException {
        host.row(1).performClick();
        host.runUntilQuiet();
        // Pausing before the rotation checks that the paused state, and not only the track, comes
        // back on the new screen.
        host.click(R.id.pause);
        screen = (Audio205062) host.rotate();
        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The seek bar stays enabled while a track is loaded, even though it is paused.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(host.runningService(AudioService.class).isPaused());
    }
}
