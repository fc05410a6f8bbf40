// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat, with the
// fields the app uses: an android.app.Fragment that calls the subclass's onCreatePreferences from
// onCreate and shows the current screen's preferences as rows.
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

/**
 * Unlike the support class, this extends android.app.Fragment, not the support Fragment.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, set before onCreatePreferences runs. */
    protected PreferenceManager preferenceManager;
    /** The context the preferences are inflated with. */
    protected Context styledContext;
    /** Whether a screen has been set. */
    protected boolean havePrefs;
    /** Whether the list view exists. */
    protected boolean initDone;
    /** Message 1 binds the current screen's preferences to the list view. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private LinearLayout list;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        // rootKey is always null here; the support class passes the ARG_PREFERENCE_ROOT argument.
        onCreatePreferences(savedInstanceState, null);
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
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null
                ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (list == null || preferenceManager.preferenceScreen == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : preferenceManager.preferenceScreen.preferences) {
            list.addView(preference.makeRow(list));
        }
    }
}
