package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the album screens: sets the subclass's content and its Toolbar as action bar, adds the
 * common "Preferences" options item and goes Up to the parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Item id of the common "Preferences" options item (the screens' own items use R.id values). */
    private static final int MENU_PREFERENCES_ID = 0x100;

    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether an activity's parent, from its getParentClassNamesArray(), is an activity of
     * this app, once per activity class.
     */
    public static class ParentChecker {

        /**
         * Keyed by class name, so the parent lookup runs only once per activity class.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(Activity activity, String navStyle) {
            String name = activity.getClass().getName();
            Boolean result = reachable.get(name);
            if (result == null) {
                // The cast means only AndromoActivity instances can be passed in.
                result = findParent((AndromoActivity) activity) != null;
                reachable.put(name, result);
            }
            return result;
        }

        /** The first named parent that the app declares, other than the activity itself; or null. */
        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    // An activity named as its own parent is skipped, so Up never restarts the
                    // same screen.
                    if (name.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // getActivityInfo throws NameNotFoundException for a component the app
                        // does not declare. Only whether the lookup succeeds matters here.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app: try the next name.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set first, or findViewById cannot find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        if (isParentReachable() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the activity's content view; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Toolbar colours taken from an image, -1 (Color.WHITE) for none. No image gives a swatch
     * here, so this base never calls it; the screens colour their controls from the theme.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int activeColor) {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Adds the common items below the subclass's own: "Preferences" opens PodcastPreferences.
     *
     * @param showAsAction true to show the common items on the action bar when there is room
     * @return true, so that the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        // CATEGORY_SECONDARY orders this item after the subclass's own items, which use the
        // default category.
        MenuItem preferences = menu.add(Menu.NONE, MENU_PREFERENCES_ID, Menu.CATEGORY_SECONDARY,
                R.string.options_menu_preferences);
        preferences.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREFERENCES_ID) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing parent forward instead of stacking a new
        // one, and this screen then finishes.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Any other item, and Up when no declared parent exists, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
