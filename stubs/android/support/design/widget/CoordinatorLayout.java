// Stand-in for the design library's android.support.design.widget.CoordinatorLayout (25.3.1): a
// FrameLayout, and the Behavior base class that AppBarLayout.Behavior (and FlingBehavior on it)
// extends. No layout here holds a CoordinatorLayout, so it hands no nested scrolls to behaviours.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Interaction behaviour of a child of a CoordinatorLayout. */
    public static abstract class Behavior<V extends View> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }
    }
}
