/*
 * Robolectric tests of the launcher Activity000. Its list holds five album names and then a store
 * entry. Tapping an entry starts the matching album screen, or an ACTION_VIEW intent for the
 * market link on the last row.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Activity000 launcher;
    private ListView list;

    @Before
    public void startLauncher() {
        launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is the first child of the activity's content view.
        list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent tap(int position) {
        // Builds the row through the adapter and clicks it with the position also used as the id,
        // then returns the intent the launcher started, if any.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void listsTheFiveAlbumsAndTheStoreLink() {
        String[] expected = {"Album One", "Album Two", "Album Three", "Album Four", "Album Five",
                launcher.getString(R.string.Market141414_title)};
        // Six rows in all: the five albums and then the store title.
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
        }
    }

    @Test
    public void tappingAnAlbumOpensItsScreen() {
        // Row 2 opens Audio205097 and row 4 opens Audio205135.
        assertEquals("com.veldania.thebeatlesmusicalbum.Audio205097", tap(2).getComponent().getClassName());
        assertEquals("com.veldania.thebeatlesmusicalbum.Audio205135", tap(4).getComponent().getClassName());
    }

    @Test
    public void tappingTheStoreLinkOpensTheStore() {
        // Row 5, the last, is the store link.
        Intent intent = tap(5);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.veldania.thebeatlesmusicalbum", intent.getDataString());
    }
}
