/*
 * Robolectric tests of AndromoActivity's toolbar, Preferences item and Up navigation. Screen
 * supplies the overrides an album screen needs: layout, toolbar on, parent class names and menu.
 * Each test starts a fresh Screen through the full activity setup and checks the title and action
 * bar flags, or checks the Intent the activity starts after a menu item is selected.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** An album screen's overrides, as the five screens write them. */
    public static class Screen extends AndromoActivity {

        /**
         * Static, so every Screen instance shares one checker.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        @Override
        protected void setContentView() {
            // Uses the real album layout so the base class finds its toolbar.
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability of the parent screens is decided by the shared checker for the
            // "material" case.
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            // Inflates this screen's own menu first, then lets the base class add its items
            // through the three-argument overload.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets a newly created, started
     * and resumed Screen.
     */
    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

    @Test
    public void toolbarIsTheActionBarWithTheTitle() {
        // The string resource is expected to read "Album One"; the toolbar must show it and the
        // action bar must have Up enabled.
        screen.setToolbarTitle(R.string.Audio205062_activity_title);
        assertEquals("Album One", screen.toolbar.getTitle());
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void preferencesItemOpensPodcastPreferences() {
        Menu menu = screen.toolbar.getMenu();
        MenuItem preferences = null;
        // Finds the item by its title rather than its id and keeps the last match; if none
        // matches, preferences stays null.
        for (int i = 0; i < menu.size(); i++) {
            if ("Preferences".contentEquals(menu.getItem(i).getTitle())) {
                preferences = menu.getItem(i);
            }
        }
        assertTrue(screen.onOptionsItemSelected(preferences));
        // Robolectric records started activities, so the next one must be PodcastPreferences.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // RoboMenuItem with android.R.id.home stands for a tap on the Up arrow.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP returns to the launcher's existing instance, and the screen itself must be
        // finishing.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
