// Stand-in for the support library's NestedScrollView (25.3.1, obfuscated as
// android.support.v4.widget.m): the framework ScrollView with nested scrolling on.
package android.support.v4.widget;

import android.content.Context;
import android.support.v4.view.q;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class m extends ScrollView implements q {

    public m(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
