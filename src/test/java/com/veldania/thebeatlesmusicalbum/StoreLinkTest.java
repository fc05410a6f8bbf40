/*
 * Checks that Market141414.runIntent opens the store's web page when no store app is installed.
 * Only an app that views http links is installed, and the started activity's data must be the
 * details URL for this package.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /** Installs an app that views links of the scheme. */
    private static void installViewer(Activity activity, String scheme) throws Exception {
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        // The component is registered first, so that the VIEW filter added below resolves http
        // intents to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    // The store app's link, when a store is installed, is LauncherTest.tappingTheStoreLinkOpensTheStore.
    @Test
    public void withoutAStoreAppTheWebPageOpens() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, the test passes only if the intent that was started is one
        // that an installed activity can handle.
        shadowOf(activity.getApplication()).checkActivities(true);
        installViewer(activity, "http");
        new Market141414().runIntent(activity);
        // Only the next started activity is read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.veldania.thebeatlesmusicalbum",
                intent.getDataString());
    }
}
