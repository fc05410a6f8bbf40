/*
 * Robolectric tests of the Audio205107 album screen, opened through AppHost and checked against
 * the running AudioService, the status its playlist manager reports, the system ringtone defaults,
 * and the dialogs and toasts it shows. There is no @Before: each test calls open() itself, so a
 * test can register metadata with Robolectric's retriever shadow before the screen exists. Views
 * are reached through screen(), which always reads the host's current top activity, so the helpers
 * stay valid after a reopen or rotation. Besides the person's path, one test sets the screen's
 * trackInfoItem, calls showDialog(3) directly and checks trackInfoTask to cover the stream,
 * bad-URL and failure paths of the track info lookup.
 */
package com.veldania.thebeatlesmusicalbum;

import static com.veldania.thebeatlesmusicalbum.AppHost.dialogText;
import static com.veldania.thebeatlesmusicalbum.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContextImpl.class, AppHost.HostDialogs.class,
        AppHost.HostDialogs.OfAppCompatActivity.class})
public class Audio205107Test {

    // The URL the local media server gives this album's second track. It appears in shared text
    // and is the key for the metadata registered in the tags test.
    private static final String REMOTE = "http://localhost:8080/Audio205107/track2.wav";

    private final AppHost host = new AppHost();

    /** The album screen, opened from the launcher. */
    private Audio205107 open() throws InterruptedException {
        // Launcher first, then the album at entry 3. The cast fails at once if another screen is
        // on top.
        host.launch();
        host.open(3);
        return (Audio205107) host.top();
    }

    private Audio205107 screen() {
        return (Audio205107) host.top();
    }

    private View view(int id) {
        // Searches the current top screen, so the result reflects a reopened or rotated instance.
        return screen().findViewById(id);
    }

    private static PorterDuffColorFilter tint(int color) {
        // The filter an indicator that is on is expected to carry: the given colour applied with
        // SRC_IN. Assertions compare it with the indicator's filter by equality.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void listShowsTheAlbumsTracksThroughItsPlaylistManager() throws Exception {
        open();

        assertEquals("Tone G", text(host.row(0), R.id.row_title));
        assertEquals("A short tone from the media server",
                text(host.row(1), R.id.row_description));
        // Once the list has loaded, the manager reports SAVED for the playlist.
        assertEquals(PlaylistStatus.SAVED, Audio205107_PlaylistManager.getStatus(screen()));

        // Refresh expands the list again, with the spinner until it is done.
        assertTrue(shadowOf(screen()).clickMenuItem(R.id.refresh));
        // The refresh item's spinner is expanded right after the click and collapses only once the
        // host has run the reload, which leaves both rows in place.
        assertTrue(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.runUntilQuiet();
        assertFalse(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void controlsDrivePlaybackThroughAudioService() throws Exception {
        open();
        // The tones last a second: repeating the track keeps each one on while the host's clock runs.
        host.click(R.id.indicator_repeat);
        // Before anything plays, the pause button is hidden.
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        host.row(0).performClick();
        host.runUntilQuiet();
        AudioService service = host.runningService(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone G", host.text(R.id.track_title));
        // The total label must be TimeFormatter's text for the service's duration.
        assertEquals(TimeFormatter.format(service.getDuration()), host.text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The seek bar spans the service's duration, so a seek to 500 puts the position at 500,
        // and play resumes from there.
        assertEquals(service.getDuration(), seekBar.getMax());
        host.seek(500);
        assertEquals(500, service.getPosition());
        host.click(R.id.play);
        assertTrue(service.isPlaying());

        // Next while playing keeps the service playing and moves the title to Tone H. Prev brings
        // back Tone G.
        host.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone H", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Tone G", host.text(R.id.track_title));

        // After stop, the title shows the no_track string and the elapsed time reads 0:00.
        host.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(screen().getString(R.string.no_track), host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void closingThePausedScreenStopsTheBlinkingTime() throws Exception {
        open();
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        host.click(R.id.pause);
        View time = view(R.id.time_current);
        int shown = time.getVisibility();
        // Paused, the time label has changed its visibility after one 500 ms step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        // Pausing, stopping and destroying the screen through its controller must end the
        // blinking, so another 500 ms leaves the label as it was.
        host.topController().pause().stop().destroy();
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeShowAndPersist() throws Exception {
        open();
        // The track title's text colour is used as the "on" colour. Shuffle starts without the
        // matching SRC_IN filter.
        int on = ((TextView) view(R.id.track_title)).getCurrentTextColor();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        assertFalse(tint(on).equals(shuffle.getColorFilter()));

        host.click(R.id.indicator_shuffle);
        // The first repeat click turns repeat on and tints it. The second makes it ALL_TRACKS, as
        // the service then reports.
        host.click(R.id.indicator_repeat);
        assertEquals(tint(on), shuffle.getColorFilter());
        assertEquals(tint(on), repeat.getColorFilter());
        host.click(R.id.indicator_repeat);
        AudioService service = host.runningService(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The options menu sets them too and checks the modes in force.
        shadowOf(screen()).clickMenuItem(R.id.shuffle_mode_off);
        // The menu sets shuffle off and repeat to single. onPrepareOptionsMenu is run on the
        // host's menu so the check marks are current when read.
        shadowOf(screen()).clickMenuItem(R.id.repeat_mode_single);
        screen().onPrepareOptionsMenu(host.optionsMenu());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Leave and come back: the modes stay.
        screen().onBackPressed();
        // Back closes the screen, and running until quiet lets it go before the reopen.
        host.runUntilQuiet();
        host.open(3);
        // The service keeps SEQUENTIAL and ONE_TRACK. The new screen's indicators show repeat on
        // and shuffle off.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(tint(on), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertFalse(tint(on).equals(((ImageView) view(R.id.indicator_shuffle)).getColorFilter()));
    }

    @Test
    public void shareSendsTheTrackFromBothMenus() throws Exception {
        open();

        host.contextMenu(1, R.string.audio_context_menu_share);
        // Row 1 is the served track, so the shared text ends with its URL.
        assertEquals("Listening to Tone H " + REMOTE, host.sharedText());

        host.row(0).performClick();
        host.runUntilQuiet();
        assertTrue(shadowOf(screen()).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone G", host.sharedText());
    }

    @Test
    public void trackInfoShowsTheTracksTitleDescriptionAndTags() throws Exception {
        // The album tag is registered under the remote URL before the screen opens, so the lookup
        // for row 1 finds it.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second Side");
        open();

        host.contextMenu(1, R.string.audio_context_menu_track_info);
        // The wait dialog is the latest one before the host runs the lookup, and it must be closed
        // afterwards.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        host.runUntilQuiet();
        assertFalse(wait.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone H", dialogText(info, R.id.title_text));
        assertEquals("A short tone from the media server", dialogText(info, R.id.description_text));
        assertEquals("Second Side", dialogText(info, R.id.album_text));
        assertNull(dialogText(info, R.id.artist_text));
        // Dismissed so the next lookup can be seen to show the dialog again.
        info.dismiss();

        // The bundled track has no tags: none of the last track's stay.
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        // The same dialog object shows row 0, with no album row left over from Tone H.
        assertEquals("Tone G", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersFiguresAndSkipsABadUrl() throws Exception {
        Audio205107 screen = open();

        // As the context menu does for a live stream entry.
        screen.trackInfoItem = new AudioItem("http://localhost:8080/stream", "Live", "On air", "stream");
        // Setting trackInfoItem and calling showDialog(3) brings up track info for that item
        // without going through a row.
        screen.showDialog(3);
        host.runUntilQuiet();
        Dialog info = ShadowDialog.getLatestDialog();
        String line = System.getProperty("line.separator");
        // The expected title joins the item title and the stream's name with the platform line
        // separator, used twice.
        assertEquals("Live" + line + line + "Live Tone", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The description row keeps the item's own description.
        assertEquals("On air", dialogText(info, R.id.description_text));
        info.dismiss();

        // A URL that cannot give figures is kept and not fetched again.
        AudioItem broken = new AudioItem("not a stream", "Broken", "", "stream");
        for (int i = 0; i < 2; i++) {
            screen.trackInfoItem = broken;
            screen.showDialog(3);
            // A lookup task is started on the first pass only. On the second pass the same broken
            // item starts none, yet the dialog still shows its title and no stream figures.
            assertEquals(i == 0, screen.trackInfoTask != null);
            host.runUntilQuiet();
            assertEquals("Broken", dialogText(info, R.id.title_text));
            assertNull(dialogText(info, R.id.shoutcast_text));
            info.dismiss();
        }

        // With no track to look up, the wait dialog closes with a message.
        screen.showDialog(3);
        // The wait dialog is captured before the host runs. Afterwards both it and the info dialog
        // are closed, and the unable_to_get_track_info toast is shown.
        Dialog wait = ShadowDialog.getLatestDialog();
        host.runUntilQuiet();
        assertFalse(wait.isShowing());
        assertFalse(info.isShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenReachesSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio205107 screen = open();
        // Storage is mounted before the screen opens, and writing settings starts out refused, so
        // the notification choice asks for it first.
        host.allowWriteSettings(false);

        host.contextMenu(0, R.string.audio_context_menu_notification_sound);
        host.accept(R.string.write_settings_permission_request);
        // The settings screen is started for a result, which receiveResult answers.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The device: the user allows it; then storage is asked for and granted.
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Back with RESULT_OK and writing settings allowed, granting storage completes the
        // notification choice.
        host.grantStorage();

        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // The toast quotes the track's title. Only the notification default is set; the ringtone
        // default stays null.
        assertEquals("\"Tone G\" is now the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertTrue(notification != null);
    }

    @Test
    public void alarmSoundExplainsTheStoragePermissionAndNeedsStorage() throws Exception {
        Audio205107 screen = open();
        // With the rationale on and storage removed, each pass accepts the explanation and answers
        // the permission request by hand.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        // Refused, then granted with no storage mounted: nothing is set.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            host.contextMenu(1, R.string.audio_context_menu_alarm_sound);
            host.accept(R.string.file_save_permission_request);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            host.runUntilQuiet();
            // A denial shows no toast. A grant goes on to the storage check, which fails and
            // toasts.
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, ShadowToast.getTextOfLatestToast() != null);
        }
        // The toast names the sound type from the alarm_sound string, and the alarm default stays
        // unset.
        assertEquals("No external storage: unable to set " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // With the permission granted and storage mounted, the same choice sets the alarm at once
        // and leaves the ringtone default alone.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        host.runUntilQuiet();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTrackInfoAndPlayback() throws Exception {
        open();
        // One click sets ONE_TRACK, so the tone is still playing when it is checked after the
        // turn.
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();

        // After the rotation, screen() and view() read the new instance.
        host.rotate();

        assertEquals("Tone G", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone G", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(host.runningService(AudioService.class).isPlaying());
        // The screen's own preferences keep index 0 under currentTrack. The default of -1 would
        // show that nothing had been saved.
        assertEquals(0, screen().getPreferences(0).getInt("currentTrack", -1));
    }
}
