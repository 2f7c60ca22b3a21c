// Stand-in for the support library's android.support.v7.widget.Toolbar (25.3.1): the framework
// toolbar, which an activity takes as its action bar with setActionBar(toolbar).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
