/*
 * Robolectric tests of the PodcastPreferences screen. The first test reads the play-mode row and
 * expects the default mode. It then picks the dialog's second item and expects that value in the
 * default SharedPreferences, on the row and from getDefaultPlayMode. The second test expects
 * tapping the toolbar's up button to finish the activity.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static View playModeRow(PodcastPreferences activity) {
        ViewGroup content = activity.findViewById(R.id.podcast_pref_content);
        // Goes down two levels from the content container to reach the layout that holds the
        // preference rows, so any change to the fragment's view nesting breaks this lookup.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The play-mode row is taken to be the first preference row.
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDefaultPlayModeAndStoresTheChosenEntry() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        View row = playModeRow(activity);
        assertEquals("Default play mode", text(row, android.R.id.text1));
        assertEquals("Stream", text(row, android.R.id.text2));
        // Nothing has been stored yet, so this reads the default mode.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 is checked because the stored, or default, value matches the first entry,
        // "Stream".
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        // Runs the work queued on the main thread by the choice before the stored value and the
        // row are read.
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        // The row is looked up again instead of reusing row, so the check holds even if the list
        // was rebuilt.
        assertEquals("Download", text(playModeRow(activity), android.R.id.text2));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upFinishesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which reaches the up arrow without
        // relying on its position.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
