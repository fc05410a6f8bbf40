// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat, with the
// field and method names the app uses: an android.app.Fragment that calls the subclass's a()
// (onCreatePreferences) from onCreate and shows the current screen's preferences as rows.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, set before a() runs. */
    protected PreferenceManager a_4;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** Whether a screen has been set. */
    protected boolean b;
    /** Whether the list view exists. */
    protected boolean c_3;
    /** Message 1 binds the current screen's preferences to the list view. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private LinearLayout list;

    /** onCreatePreferences */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    /** findPreference */
    public Preference a(CharSequence key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.b(key);
    }

    private void bindPreferences() {
        if (list == null || a_4.c == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : a_4.c.preferences) {
            list.addView(preference.makeRow(list));
        }
    }
}
