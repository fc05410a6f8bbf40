// Stand-in for the support library's android.support.v7.preference.PreferenceScreen: the root of the
// preference XML, holding its preferences in order.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class PreferenceScreen extends Preference {

    final ArrayList<Preference> preferences = new ArrayList<>();

    PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The preference with that key; null if none. */
    public Preference findPreference(CharSequence key) {
        // Direct children only; the support class also searches subgroups.
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public void onDetached() {
        super.onDetached();
        for (Preference preference : preferences) {
            preference.onDetached();
        }
    }
}
