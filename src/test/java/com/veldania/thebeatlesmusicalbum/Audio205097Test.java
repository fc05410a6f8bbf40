/*
 * Robolectric tests of the Audio205097 album screen, driven through AppHost the way a person
 * would. The screen's track list comes through a playlist manager that leaves a JSON file in app
 * storage. Each test opens the album afresh, then checks the list and its refresh spinner, the
 * playback controls against the running AudioService, and the shuffle and repeat modes kept in the
 * AudioActivity preferences. Other tests cover the track info dialog for files, unreadable assets
 * and live streams, the permission steps for setting ringtones and alarms, sharing, and what
 * survives rotation. When a test needs a stream or an unreadable asset, it edits the adapter's
 * items in place.
 */
package com.veldania.thebeatlesmusicalbum;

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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContextImpl.class, AppHost.HostDialogs.class,
        AppHost.HostDialogs.OfAppCompatActivity.class})
public class Audio205097Test {

    // The preferences file shared by the album screens, in which the modes are stored by name
    // under PLAYLIST_MODE and REPEAT_MODE.
    private static final String MODES = "com.veldania.thebeatlesmusicalbum.AudioActivity";

    private final AppHost host = new AppHost();
    // Reassigned after a reopen or rotation, because the old activity no longer holds the views
    // under test.
    private Audio205097 screen;

    @Before
    public void openTheAlbum() throws InterruptedException {
        host.launch();
        // The album is opened from the launcher, and the cast fails at once if another screen is
        // on top.
        host.open(2);
        screen = (Audio205097) host.top();
    }

    // Reads an ImageView's colour filter. An indicator that is on carries the same filter as the
    // play button, and one that is off carries a different one.
    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private TrackListAdapter adapter() {
        // The list's adapter. Tests change its AudioItems directly to make a track a stream or
        // point it at an asset that does not exist.
        return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void listShowsTheAlbumsTracksThroughItsPlaylistManager() throws InterruptedException {
        // Row 0 is the bundled tone and row 1 the one from the media server, as their descriptions
        // show.
        assertEquals("Tone E", text(host.row(0), R.id.row_title));
        assertEquals("A short tone bundled with the app", text(host.row(0), R.id.row_description));
        assertEquals("Tone F", text(host.row(1), R.id.row_title));
        assertEquals("A short tone from the media server", text(host.row(1), R.id.row_description));
        // Loading the list leaves the playlist as Audio205097_playlist.json in the app's files
        // directory.
        assertTrue(screen.getFileStreamPath("Audio205097_playlist.json").exists());

        // Refresh expands the list again with the spinner turning until the manager answers.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click the refresh item's action view is expanded. It collapses only
        // after the host runs the reload, and the second row reads the same as before.
        assertTrue(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.runUntilQuiet();
        assertFalse(host.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Tone F", text(host.row(1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws InterruptedException {
        // Before anything plays, the pause button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        host.row(0).performClick();
        host.runUntilQuiet();
        AudioService service = host.runningService(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The one-second tone's total time reads 0:01.
        assertEquals("0:01", host.text(R.id.time_total));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the service's duration, in the same units as the position, so
        // seeking to 1000 puts the position at 1000 and the current time at 0:01.
        assertEquals(service.getDuration(), seekBar.getMax());
        host.seek(1000);
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", host.text(R.id.time_current));

        // Next and prev move the service's current item, and the title label follows the item
        // after the return to Tone E.
        host.click(R.id.next);
        assertEquals("Tone F", service.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", host.text(R.id.track_title));

        // host.option runs the stop item, after which the title shows the literal text No track.
        host.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() throws InterruptedException {
        // Shuffle on shows audio_shuffle_is_on. Two repeat clicks go from OFF through ONE_TRACK to
        // ALL_TRACKS, so the last toast is repeating_all_songs.
        host.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Both modes are saved under their enum names.
        assertEquals("SHUFFLE", screen.getSharedPreferences(MODES, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(MODES, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // A new start of the screen shows the kept modes in its options menu.
        screen.finish();
        // Running until quiet lets the finished screen go away before the reopen, so host.top()
        // returns the new instance.
        host.runUntilQuiet();
        host.open(2);
        screen = (Audio205097) host.top();
        assertEquals("Tone E", text(host.row(0), R.id.row_title));
        // invalidateOptionsMenu has the screen prepare its menu again, so the check marks reflect
        // the modes read back from preferences.
        screen.invalidateOptionsMenu();
        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The indicators of modes that are on take the tint of the play button.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

        // Choosing repeat off in the menu passes OFF to the running service at once and drops the
        // repeat indicator's on tint.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.runningService(AudioService.class).getRepeatMode());
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescriptionOrTheStreamsFigures() throws InterruptedException {
        // The info dialog's text rows are read from its window's decor view.
        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();
        View info = host.shownDialog().getWindow().getDecorView();
        assertEquals("Tone F", text(info, R.id.title_text));
        assertEquals("A short tone from the media server", text(info, R.id.description_text));
        // The served tone has no tags: their rows stay hidden, as does the stream's.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) host.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A live stream shows the server's figures instead.
        AudioItem item = adapter().getItem(1);
        // Setting the uri and source to STREAM makes the next lookup fetch figures from the local
        // server instead of reading file tags.
        item.uri = "http://localhost:8080/stream";
        item.source = AudioItem.SourceType.STREAM;
        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();
        info = host.shownDialog().getWindow().getDecorView();
        // For a stream, the title row holds the item's title, a blank line, and then the stream's
        // own name.
        assertEquals("Tone F\n\nLive Tone", text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        // The figures begin with the metadata_status_online string and include the maximum
        // listener count. The message argument prints the whole text if either check fails.
        assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains("Max listeners: 32"));
    }

    @Test
    public void trackInfoOfAnAssetThatFailsToOpenClosesTheWaitDialog() throws InterruptedException {
        // An asset name that cannot be opened. The info dialog must still show the item's title
        // and description.
        adapter().getItem(0).uri = "missing.wav";
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_track_info));
        // The wait dialog is shown before the host runs the read, and it must be closed after the
        // failed read.
        Dialog wait = host.shownDialog();
        assertTrue(wait instanceof ProgressDialog);
        host.runUntilQuiet();
        assertFalse(wait.isShowing());
        View info = host.shownDialog().getWindow().getDecorView();
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneReachesSetRingtoneServiceThroughThePermissionDialogs() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings starts out refused, so the alarm choice first asks for it.
        host.allowWriteSettings(false);
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        host.accept(R.string.write_settings_permission_request);
        // The settings screen is started for a result, which receiveResult answers below.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Back from the settings with the permission, the storage permission is asked for.
        host.allowWriteSettings(true);
        // Back with RESULT_OK and writing settings allowed, granting storage sets the alarm. The
        // toast quotes the track's title, and the ringtone default stays unset.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.grantStorage();
        assertEquals("\"Tone E\" is now the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the ringtone is set at once.
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_ringtone));
        // Both permissions are now held, so no dialog is accepted: running the host is enough for
        // the ringtone to be set.
        host.runUntilQuiet();
        assertEquals("\"Tone E\" is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The rationale flag makes the storage request explain itself, so the explanation dialog
        // is accepted before the request is made.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_notification_sound));
        host.accept(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The result is delivered by hand as a denial, and then the same request code comes back
        // granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A later grant does not replay the abandoned choice.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntilQuiet();
        // No SetRingtoneService is running and the notification default stays unset, so the denial
        // dropped the pending choice and the later grant had nothing to replay.
        assertNull(host.runningService(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndTheOptionsMenu() throws InterruptedException {
        screen.onContextItemSelected(host.contextItem(1, R.string.audio_context_menu_share));
        // A row that is not playing is shared with its server URL after the title.
        assertEquals("Listening to Tone F http://localhost:8080/Audio205097/track2.wav", host.sharedText());

        host.row(0).performClick();
        host.runUntilQuiet();
        // Once the bundled track is playing, sharing from the options menu gives only the title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", host.sharedText());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayback() throws InterruptedException {
        // One click sets ONE_TRACK, so the tone is still playing when it is checked after the
        // rotation.
        host.click(R.id.indicator_repeat);
        host.row(0).performClick();
        host.runUntilQuiet();
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();

        // On the new screen instance, the info dialog, the current title, the first row and the
        // playing state must all be as they were before the turn.
        screen = (Audio205097) host.rotate();
        View info = host.shownDialog().getWindow().getDecorView();
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
        assertEquals("Tone E", host.text(R.id.track_title));
        assertEquals("Tone E", text(host.row(0), R.id.row_title));
        assertTrue(host.runningService(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rotationWhileTheTrackInfoIsLoadingStillShowsIt() throws InterruptedException {
        screen.onContextItemSelected(host.contextItem(0, R.string.audio_context_menu_track_info));
        // The rotation comes before the host has run the lookup, and the new screen still ends up
        // showing the info dialog for row 0.
        screen = (Audio205097) host.rotate();
        assertEquals("Tone E", text(host.shownDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
