// Stand-in for the support library's android.support.v7.app.AppCompatActivity: a plain
// android.app.Activity with the members the app calls, handed on to the framework (fragments,
// a Toolbar as action bar).
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** Needs a theme without a window action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework's action bar, wrapped; null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call; the support library keeps one.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
