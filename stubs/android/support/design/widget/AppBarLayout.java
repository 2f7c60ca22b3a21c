// Stand-in for the design library's android.support.design.widget.AppBarLayout (25.3.1): a
// vertical LinearLayout whose Behavior slides the bar up as the content scrolls up, and all the
// way either way on a fling.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public static class Behavior extends CoordinatorLayout.Behavior<AppBarLayout> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** Moves the bar by dy within its height; returns the part of dy used. */
        private int offsetBy(AppBarLayout bar, int dy) {
            float from = bar.getTranslationY();
            float to = Math.max(-bar.getHeight(), Math.min(0, from - dy));
            bar.setTranslationY(to);
            return (int) (from - to);
        }

        /**
         * This slides the whole bar, ignoring the children's scroll flags, which the library
         * honours.
         */
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
            if (dy > 0)
                consumed[1] = offsetBy(child, dy);
        }

        /**
         * A fling up hides the bar; a fling down shows it again unless the content consumed the
         * fling (it still has rows above to scroll through).
         */
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            float to = velocityY > 0 ? -child.getHeight() : consumed ? child.getTranslationY() : 0;
            if (to == child.getTranslationY())
                return false;
            child.animate().translationY(to).start();
            return true;
        }
    }
}
