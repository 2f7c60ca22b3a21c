/*
 * Tunes how a collapsing app bar reacts to flings from a nested scrolling child. onNestedPreScroll
 * runs on each drag step and records whether that step moved down. onNestedFling reads that flag
 * to flip the fling's sign when the two disagree, and recomputes the consumed flag from the
 * child's scroll state. It then hands everything to the base AppBarLayout behavior. The flag is
 * the only state the two callbacks share.
 */
package ecommerce.plobalapps.shopify.buy3.util;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ScrollingView;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * True when the latest pre-scroll step had a positive dy; every step overwrites it, so it
     * reflects only the last one.
     */
    private boolean userScrolledDown;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, float velocityX, float velocityY, boolean consumed) {
        // If users previously scrolled down to show contents of view and they move down to hide content of the view then rebound on fling
        if ((velocityY > 0 && !userScrolledDown) || (velocityY < 0 && userScrolledDown)) {
            // Example: a velocityY of 800 after a last drag with negative dy becomes -800.
            velocityY = velocityY * -1;
        }

        if (target instanceof NestedScrollView)
            consumed = canScrollChild((NestedScrollView) target, consumed);
        else if (target instanceof RecyclerView)
            consumed = canRecyclerScroll((RecyclerView) target);
        else if (target instanceof ScrollingView)
            consumed = (target.getScrollY() < 0);

        return super.onNestedFling(coordinatorLayout, abl, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Set after the base call, so it describes the step just handled and is ready for the
        // fling that may follow.
        userScrolledDown = dy > 0;
    }

    private boolean canScrollChild(NestedScrollView child, boolean consumed) {
        if (child.getChildCount() > 0) {
            if (child.getChildAt(0) instanceof RecyclerView)
                return canRecyclerScroll((RecyclerView) child.getChildAt(0));
            else if (child.getChildAt(0) instanceof ScrollingView)
                return child.getScrollY() < 0;
        }

        return consumed;
    }

    private boolean canRecyclerScroll(RecyclerView target) {
        // The list counts as scrolled away once the first visible row is past adapter position 2;
        // at position 3 this returns true.
        return target.getChildAdapterPosition(target.getChildAt(0)) > 2;
    }

}
