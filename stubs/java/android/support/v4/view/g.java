// Stand-in for the support library's MenuItemCompat, under the name the app calls
// (android.support.v4.view.g): expands / collapses a menu item's action view through the framework.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
