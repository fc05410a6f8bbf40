/*
 * Robolectric tests of SetRingtoneService that run its work on the test thread. setAs starts the
 * service with an item, the asset folder and a ringtone type, then returns the first broadcast,
 * which must be limited to the app's package. A bundled track must become the default ringtone
 * with the same bytes as its asset. An unknown track must broadcast ERROR and leave the alarm
 * unset.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extras and the expected broadcast actions are all built from this prefix, so it must
     * match the keys the service reads and sends.
     */
    private static final String PREFIX = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and returns its broadcast. */
    private Intent setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio205062")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work and its broadcast
        // are done before this method goes on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Only the first broadcast is checked.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName(), broadcast.getPackage());
        return broadcast;
    }

    /** All of the stream's bytes; the stream is closed (the album screens' tests compare files with it too). */
    static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when readAllBytes throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void setsTheCopiedTrackAsRingtone() throws IOException {
        AudioItem item = AudioServiceTest.albumPlaylist().getItem(0);

        assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_RINGTONE).getAction());

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Comparing the asset's bytes with the content behind the ringtone URI shows the whole
        // file was copied.
        assertArrayEquals(read(app.getAssets().open("Audio205062/" + item.uri)),
                read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void unknownTrackBroadcastsError() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", "asset");

        assertEquals(PREFIX + "ERROR", setAs(item, RingtoneManager.TYPE_ALARM).getAction());
        // A null URI shows that no alarm was set after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
