// Stand-in for the support library's android.support.v7.widget.Toolbar: the framework's
// android.widget.Toolbar under the support name that layouts use.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework Toolbar; the support one extends ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
