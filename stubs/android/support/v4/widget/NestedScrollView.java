// Stand-in for the support library's android.support.v4.widget.NestedScrollView (25.3.1): the
// framework ScrollView with nested scrolling on.
package android.support.v4.widget;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView implements ScrollingView {

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
