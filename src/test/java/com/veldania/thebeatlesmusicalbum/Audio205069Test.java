package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContextImpl.class, AppHost.HostDialogs.class})
public class Audio205069Test {

    private final AppHost host = new AppHost();
    private Audio205069 screen;

    @Before
    public void openFromTheLauncher() throws InterruptedException {
        host.launch();
        host.open(1);
        screen = (Audio205069) host.top();
    }

    // ---> The screen as a person uses it <---

    private View row(int position) {
        return ((ViewGroup) screen.playlistView.getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.runUntilQuiet();
    }

    /** The row's context menu item of the group (the action), as a long press builds it. */
    private MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The options menu, prepared as it is when opened. */
    private Menu optionsMenu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** A mode as the album screens keep it. */
    private String savedMode(String key) {
        return screen.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** The person's choice on the write-settings screen. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the permission dialog that shows the message. */
    private void accept(int message) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService player() {
        return host.runningService(AudioService.class);
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    // ---> Jobs <---

    @Test
    public void listShowsTheAlbumsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio205069_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio205069_track_descriptions);
        assertEquals(2, screen.playlistView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    @Test
    public void tapPlaysTheTrackThroughAudioServiceAndTheControlsFollow() throws InterruptedException {
        row(0).performClick();
        host.runUntilQuiet();

        assertTrue(player().isPlaying());
        assertEquals("Tone C", player().getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone D", player().getCurrentItem().title);
        assertEquals("Tone D", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        int position = player().getPosition();
        assertTrue(position > 300);
        // Back to the start of the one-second tone.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getPosition() < position);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runUntilQuiet();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() throws InterruptedException {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // The repeat button goes round OFF, ONE_TRACK, ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", savedMode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("OFF", savedMode("REPEAT_MODE"));
        // The options menu sets them too.
        assertTrue(optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals("ONE_TRACK", savedMode("REPEAT_MODE"));

        // Opened again, the screen shows the kept modes.
        screen.finish();
        host.runUntilQuiet();
        host.open(1);
        screen = (Audio205069) host.top();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheTrackFromTheOptionsAndContextMenus() throws InterruptedException {
        screen.onContextItemSelected(contextItem(1, 4));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone D"), sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        host.runUntilQuiet();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone C"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() throws InterruptedException {
        screen.onContextItemSelected(contextItem(1, 6));
        host.runUntilQuiet();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone D", dialogText(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
        // A plain tone has no tags, and a file no stream figures.
        assertNull(dialogText(dialog, R.id.artist_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        Dialog wait = ShadowDialog.getShownDialogs().get(0);
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());

        // Closed, then asked for another track, it shows that one.
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.onContextItemSelected(contextItem(0, 6));
        host.runUntilQuiet();
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
    }

    @Test
    public void setAsRingtoneReachesSetRingtoneServiceWithTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.onContextItemSelected(contextItem(1, 1));
        host.runUntilQuiet();

        assertArrayEquals(read(screen.getAssets().open("Audio205069/track2.wav")),
                read(screen.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE))));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsAlarmAsksForWriteSettingsThenStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);

        screen.onContextItemSelected(contextItem(0, 3));
        accept(R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // The person allows writing settings; the storage permission is explained and asked next,
        // with the type as request code.
        allowWriteSettings(true);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        accept(R.string.file_save_permission_request);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntilQuiet();

        assertArrayEquals(read(screen.getAssets().open("Audio205069/track1.wav")),
                read(screen.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM))));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayback() throws InterruptedException {
        row(1).performClick();
        host.runUntilQuiet();
        click(R.id.pause);

        // Turned while the track info is being read, and again once it shows.
        screen.onContextItemSelected(contextItem(0, 6));
        rotate();
        rotate();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals("Tone D", text(R.id.track_title));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void rotate() throws InterruptedException {
        host.topController().recreate();
        host.runUntilQuiet();
        screen = (Audio205069) host.top();
    }

    // ---> Rules of the screen's own code <---

    @Test
    public void timeLabelBlinksWhilePausedNotWhilePlaying() throws InterruptedException {
        click(R.id.indicator_repeat); // one track over and over: it keeps playing
        row(0).performClick();
        host.runUntilQuiet();
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            later(500);
        }

        click(R.id.pause);
        int shown = time.getVisibility();
        later(500);
        assertTrue(shown != time.getVisibility());
        later(500);
        assertEquals(shown, time.getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            later(500);
        }
    }
}
