/*
 * Robolectric tests that drive the Audio205069 album screen the way a person would, through an
 * AppHost that launches the app, opens the screen, taps rows and buttons, and reads back views,
 * dialogs, toasts and shared text. The @Before method opens a fresh screen for each test. The
 * tests then check the playback controls against the AudioService the host reports as running, and
 * the shuffle and repeat modes against the preferences file the album screens share. They also
 * cover the context-menu jobs for sharing, track info and setting ringtones or alarms. Time moves
 * only when the main Looper is idled, either until the host is quiet or by a fixed step, so
 * blinking labels and one-second tones are checked without real waiting.
 */
package com.veldania.thebeatlesmusicalbum;

import static com.veldania.thebeatlesmusicalbum.AppHost.dialogText;
import static com.veldania.thebeatlesmusicalbum.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The AppHost shadows listed here are installed for every test in the class, so context and dialog
 * calls made by the screen during a test go through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContextImpl.class, AppHost.HostDialogs.class,
        AppHost.HostDialogs.OfAppCompatActivity.class})
public class Audio205069Test {

    // JUnit 4 builds a new test instance for each test, so each test gets its own host and no host
    // state carries over from one test to the next.
    private final AppHost host = new AppHost();
    // Reassigned whenever the screen is reopened or rotated, because the old activity instance no
    // longer holds the views the assertions read.
    private Audio205069 screen;

    @Before
    public void openFromTheLauncher() throws InterruptedException {
        // The launcher is started first and the album is opened from it, the route a person takes.
        // The cast of the top activity fails at once if another screen came up.
        host.launch();
        host.open(1);
        screen = (Audio205069) host.top();
    }

    // ---> The screen as a person uses it <---

    /** The options menu, prepared as it is when opened. */
    private Menu optionsMenu() {
        // The screen's onPrepareOptionsMenu is run on the host's menu so that checked items
        // reflect the modes in force, which the reopen test relies on.
        Menu menu = host.optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** A mode as the album screens keep it. */
    private String savedMode(String key) {
        // The file is named after AudioActivity, not this screen, so the modes saved here sit with
        // those of the other album screens. A missing key reads as null, which the equality checks
        // would then report.
        return screen.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private AudioService player() {
        // Looked up again on each call, so each assertion sees whatever AudioService instance is
        // running at that moment.
        return host.runningService(AudioService.class);
    }

    private static void later(long millis) {
        // Advances the main Looper's clock by the given milliseconds and runs whatever comes due
        // in that span, which is how the blinking time label is stepped half a second at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---> Jobs <---

    @Test
    public void listShowsTheAlbumsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio205069_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio205069_track_descriptions);
        // The adapter must hold exactly two rows, and each row's title and description must match
        // the entry at the same index in the two string arrays.
        assertEquals(2, screen.playlistView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(host.row(i), R.id.row_title));
            assertEquals(descriptions[i], text(host.row(i), R.id.row_description));
        }
    }

    @Test
    public void tapPlaysTheTrackThroughAudioServiceAndTheControlsFollow() throws InterruptedException {
        // Running until quiet after the tap lets the service start and prepare the track before
        // any state is read.
        host.row(0).performClick();
        host.runUntilQuiet();

        assertTrue(player().isPlaying());
        assertEquals("Tone C", player().getCurrentItem().title);
        assertEquals("Tone C", host.text(R.id.track_title));
        // Play and pause share one spot. Exactly one of them is visible, and the visible one is
        // the opposite of the service state: pause shows while playing.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next and prev are checked right after the click with no idling, so the title label must
        // change synchronously with the service's current item.
        host.click(R.id.next);
        assertEquals("Tone D", player().getCurrentItem().title);
        assertEquals("Tone D", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Tone C", host.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // By now the one-second tone has run for more than 300 ms of the host's clock. Reporting a
        // user move of the seek bar to 100 must bring the position below that earlier value.
        int position = player().getPosition();
        assertTrue(position > 300);
        // Back to the start of the one-second tone.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        // Only the main Looper is idled, which is enough for the seek started by the listener to
        // reach the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getPosition() < position);

        // Stop goes through onOptionsItemSelected with a bare RoboMenuItem, so only its id
        // matters. Afterwards the title falls back to the no_track string and the elapsed time to
        // 0:00.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runUntilQuiet();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() throws InterruptedException {
        // The play button's tint stands for "on". Shuffle starts with a different filter and takes
        // the play button's filter once it is switched on.
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        host.click(R.id.indicator_shuffle);
        // One click both saves the mode name under PLAYLIST_MODE and hands the mode to the running
        // service.
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // The repeat button goes round OFF, ONE_TRACK, ALL_TRACKS.
        host.click(R.id.indicator_repeat);
        // One click from OFF gives ONE_TRACK and the repeating_current_song toast. Two more clicks
        // pass through ALL_TRACKS and come back to OFF.
        assertEquals("ONE_TRACK", savedMode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        assertEquals("OFF", savedMode("REPEAT_MODE"));
        // The options menu sets them too.
        assertTrue(optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals("ONE_TRACK", savedMode("REPEAT_MODE"));

        // Opened again, the screen shows the kept modes.
        screen.finish();
        // Running until quiet lets the finished screen go away before the album is opened again,
        // so host.top() then returns the new instance.
        host.runUntilQuiet();
        host.open(1);
        screen = (Audio205069) host.top();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The repeat indicator is checked by the resource its drawable came from, which must be
        // the repeat-one icon for ONE_TRACK.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        Menu menu = optionsMenu();
        // These check marks come from onPrepareOptionsMenu on the reopened screen, reading the
        // modes kept across the reopen.
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheTrackFromTheOptionsAndContextMenus() throws InterruptedException {
        // The context item for row 1 shares that row without playing it. The text is the
        // listening_to string filled with the row's title.
        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, "Tone D"), host.sharedText());

        // Once row 0 is playing, the options-menu share uses the playing track, so the shared
        // title switches to Tone C.
        host.row(0).performClick();
        host.runUntilQuiet();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, "Tone C"), host.sharedText());
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() throws InterruptedException {
        // Asking for track info first shows a wait dialog. The info dialog appears once the host
        // has run the lookup.
        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone D", dialogText(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
        // A plain tone has no tags, and a file no stream figures.
        assertNull(dialogText(dialog, R.id.artist_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        // The first dialog shown in this test is the ProgressDialog wait dialog, and it must
        // already be closed when the info dialog shows.
        Dialog wait = ShadowDialog.getShownDialogs().get(0);
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());

        // Closed, then asked for another track, it shows that one.
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same dialog object shows again, now filled with row 0's title, so the screen reuses
        // the info dialog rather than building a new one.
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
    }

    @Test
    public void setAsRingtoneReachesSetRingtoneServiceWithTheTrack() throws Exception {
        // With storage mounted and the write permission granted up front, no permission dialog is
        // accepted in this test before the file is checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_ringtone));
        host.runUntilQuiet();

        // The bytes behind the new default ringtone URI must equal row 1's bundled asset, and the
        // alarm default must stay unset.
        assertArrayEquals(SetRingtoneServiceTest.read(screen.getAssets().open("Audio205069/track2.wav")),
                SetRingtoneServiceTest.read(screen.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE))));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsAlarmAsksForWriteSettingsThenStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With writing settings refused, the screen asks first. Accepting that dialog starts the
        // system screen for managing write settings, aimed at this package.
        host.allowWriteSettings(false);

        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        host.accept(R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // The person allows writing settings; the storage permission is explained and asked next,
        // with the type as request code.
        host.allowWriteSettings(true);
        // The rationale flag makes the storage request show its explanation dialog first.
        // receiveResult replays the settings screen returning RESULT_OK.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.accept(R.string.file_save_permission_request);
        // After the explanation is accepted, the storage permission is requested with code 3 for
        // this alarm choice. Granting it lets the file be written.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.grantStorage();

        // Row 0's asset now backs the alarm default, and the ringtone default stays unset.
        assertArrayEquals(SetRingtoneServiceTest.read(screen.getAssets().open("Audio205069/track1.wav")),
                SetRingtoneServiceTest.read(screen.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM))));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayback() throws InterruptedException {
        // Row 1 is played and then paused before the rotations, so the state that must survive is
        // paused, not playing.
        host.row(1).performClick();
        host.runUntilQuiet();
        host.click(R.id.pause);

        // Turned while the track info is being read, and again once it shows.
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_track_info));
        // Each rotation creates a new activity, so screen is taken from what host.rotate returns.
        // The first rotation comes before the lookup has been run.
        screen = (Audio205069) host.rotate();
        screen = (Audio205069) host.rotate();

        // The info dialog requested for row 0 must show after both turns, while the playing track
        // stays row 1's Tone D.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals("Tone D", host.text(R.id.track_title));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    // ---> Rules of the screen's own code <---

    @Test
    public void timeLabelBlinksWhilePausedNotWhilePlaying() throws InterruptedException {
        // Repeat is turned on before playing so the one-second tone is still playing through the
        // three 500 ms steps below.
        host.click(R.id.indicator_repeat); // one track over and over: it keeps playing
        host.row(0).performClick();
        host.runUntilQuiet();
        View time = screen.findViewById(R.id.time_current);
        // While playing, the label is visible at 0, 500 and 1000 ms.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            later(500);
        }

        host.click(R.id.pause);
        // Once paused, the label flips every 500 ms: it differs from its first value after one
        // step and matches it again after two.
        int shown = time.getVisibility();
        later(500);
        assertTrue(shown != time.getVisibility());
        later(500);
        assertEquals(shown, time.getVisibility());

        // Play stops the blinking, and the label is visible at each of the three later checks.
        host.click(R.id.play);
        assertTrue(player().isPlaying());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            later(500);
        }
    }
}
