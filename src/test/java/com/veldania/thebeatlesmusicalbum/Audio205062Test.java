package com.veldania.thebeatlesmusicalbum;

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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContextImpl.class)
public class Audio205062Test {

    private final AppHost host = new AppHost();
    private Audio205062 screen;

    @Before
    public void openTheScreen() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.launch();
        host.open(0);
        screen = (Audio205062) host.top();
    }

    private View row(int position) {
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.runUntilQuiet();
    }

    /** Long-presses the row and picks the context menu entry, as a user does; the app has not run on yet. */
    private void contextMenu(int position, int titleRes) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void listsTheAlbumsTracks() {
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short tone bundled with the app",
                ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // Nothing plays yet: the controls offer play, not pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsThroughAudioServiceAndTheControlsFollow() throws InterruptedException {
        row(0).performClick();
        host.runUntilQuiet();
        AudioService service = host.runningService(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.runUntilQuiet();
        assertEquals(500, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntilQuiet();
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() throws InterruptedException {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        AudioService service = host.runningService(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The options menu sets them too; a new screen shows the stored modes.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        host.topController().recreate();
        host.runUntilQuiet();
        screen = (Audio205062) host.top();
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
        contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntilQuiet();
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone bundled with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // A rotation keeps what the dialog shows (Robolectric does not bring managed dialogs back).
        host.topController().recreate();
        host.runUntilQuiet();
        screen = (Audio205062) host.top();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", screen.trackInfoTitle);
        assertEquals("A short tone bundled with the app", screen.trackInfoDescription);
    }

    @Test
    public void setAsRingtoneReachesSetRingtoneService() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        host.runUntilQuiet();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(screen.getString(R.string.ringtone_set_ringtone, "Tone B"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsFirst() throws InterruptedException {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Back from the settings screen with the permission: the storage rationale comes next.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.file_save_permission_request),
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntilQuiet();
        assertEquals(screen.getString(R.string.ringtone_set_notification, "Tone A"), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrackOrTheApp() throws InterruptedException {
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing played yet, the options menu shares the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlaybackState() throws InterruptedException {
        row(1).performClick();
        host.runUntilQuiet();
        click(R.id.pause);
        host.topController().recreate();
        host.runUntilQuiet();
        screen = (Audio205062) host.top();
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(host.runningService(AudioService.class).isPaused());
    }
}
