// Stand-in for the support library's android.support.v7.preference.Preference, with the members the
// app calls: a key, a title and a summary read from the preference XML, shown as
// one row (title, summary) of the stand-in PreferenceFragmentCompat.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private View row;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        CharSequence keyText = text(context, attrs, "key");
        key = keyText == null ? null : keyText.toString();
        title = text(context, attrs, "title");
        summary = text(context, attrs, "summary");
    }

    /** An android: attribute's text, given as a resource or as plain text; null if absent. */
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (row != null) {
            ((TextView) row.findViewById(android.R.id.text2)).setText(summary);
        }
    }

    /** The preference no longer has a row. */
    public void onDetached() {
        row = null;
    }

    View makeRow(ViewGroup parent) {
        row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        setSummary(summary);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        return row;
    }

    void onClick() {
    }
}
