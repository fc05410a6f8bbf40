// Stand-in for the support library's android.support.v7.preference.PreferenceManager: the default
// SharedPreferences, the current PreferenceScreen and the inflation of a preference XML
// (a PreferenceScreen holding ListPreference or plain Preference elements).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    public PreferenceScreen preferenceScreen;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Inflates the preference XML into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            PreferenceScreen screen = root;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                AttributeSet attrs = Xml.asAttributeSet(parser);
                if (parser.getDepth() == 1) {
                    if (screen == null) {
                        screen = new PreferenceScreen(context, attrs);
                    }
                } else if ("ListPreference".equals(parser.getName())) {
                    screen.preferences.add(new ListPreference(context, attrs));
                } else {
                    // Other tags, nested ones too, become plain Preferences here; the support
                    // inflater builds the named class and keeps nesting.
                    screen.preferences.add(new Preference(context, attrs));
                }
            }
            return screen;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
    }
}
